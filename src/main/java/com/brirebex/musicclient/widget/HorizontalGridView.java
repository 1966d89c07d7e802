/*
 * Horizontally scrollable wrapper around an inflated GridView. The grid's width must be set
 * explicitly through refreshGridView so that it lays out all items in one wide row. Column width
 * and spacing are stored when set, because that width calculation uses them. Item clicks are
 * forwarded to a listener set on the wrapper.
 */
package com.brirebex.musicclient.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.HorizontalScrollView;

import com.brirebex.musicclient.lite.R;

public class HorizontalGridView extends HorizontalScrollView implements
        AdapterView.OnItemClickListener {

    private GridView mGridView;
    /**
     * Cached column width and spacing, used only by refreshGridView; both stay 0 until their
     * setters are called.
     */
    private int item_width;
    private AdapterView.OnItemClickListener listener;
    private int hori_space;

    public HorizontalGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated with attach true, so the layout's root becomes this scroll view's child and the
        // grid is looked up inside it.
        View view = inflater.inflate(R.layout.hori_gridview,
                HorizontalGridView.this, true);
        mGridView = (GridView) view.findViewById(R.id.grid_view);
        mGridView.setOnItemClickListener(this);
    }

    public ViewGroup getGridView() {
        return mGridView;
    }

    public void setColumnWidth(int columnWidth) {
        this.item_width = columnWidth;
        mGridView.setColumnWidth(columnWidth);
    }

    public void setHorizontalSpacing(int horizontalSpacing) {
        this.hori_space = horizontalSpacing;
        mGridView.setHorizontalSpacing(horizontalSpacing);
    }

    public void setAdapter(BaseAdapter adapter) {
        mGridView.setAdapter(adapter);
    }

    /**
     * Call after setting column width and spacing. Example: columns of 100, spacing of 10 and 5
     * items give 5*100 + 4*10 = 540 pixels.
     */
    public void refreshGridView(int sum) {
        ViewGroup.LayoutParams params = mGridView.getLayoutParams();
        params.width = item_width * sum + hori_space * (sum - 1);
        mGridView.setLayoutParams(params);
    }

    /**
     * The grid reports clicks to this wrapper, which passes them on only if a listener has been
     * set.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if(listener != null){
            listener.onItemClick(parent, view, position, id);
        }
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener){
        this.listener = listener;
    }

}
