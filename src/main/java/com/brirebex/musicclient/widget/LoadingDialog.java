/*
 * Non-cancelable loading dialog that switches between a spinning progress bar and a static result
 * image. show always resets to the spinner and the default text, so setMsg must be called after
 * show to display a result.
 */
package com.brirebex.musicclient.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brirebex.musicclient.lite.R;

public class LoadingDialog extends Dialog {

    private View view;
    private ImageView iv_progress;
    private TextView tv_msg;
    private ProgressBar progressBar;

    public LoadingDialog(Context context, int theme) {
        super(context, theme);
        view = LayoutInflater.from(context).inflate(R.layout.loadingdialog, null);
        setContentView(view);
        tv_msg = (TextView) view.findViewById(R.id.tv_result);
        iv_progress = (ImageView) view.findViewById(R.id.iv_progress);
        progressBar = (ProgressBar) view.findViewById(R.id.progress);
        // Touches outside the dialog do not dismiss it.
        setCanceledOnTouchOutside(false);
    }

    /**
     * Switches to the finished state: the message text plus the static image in place of the
     * spinner.
     */
    public void setMsg(int id){
        tv_msg.setText(id);
        progressBar.setVisibility(View.GONE);
        iv_progress.setVisibility(View.VISIBLE);
    }

    @Override
    public void show() {
        iv_progress.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        tv_msg.setText(R.string.clean_up);
        super.show();
    }
}
