/*
 * Drives a growing and shrinking circle on a background thread. Each pass sets a target size of
 * start plus one step per section, moves currentSize toward it in dp-scaled steps, sleeps, and
 * pushes the result to VoiceAnimView. Closeness to the target decides step size and delay. The
 * loop ends once isRecord is cleared by setIsRecord(false) or release. The size is then reset to
 * zero.
 */
package com.brirebex.musicclient.widget;

import android.content.Context;

import com.brirebex.musicclient.common.MRadarUtil;
import com.brirebex.musicclient.lite.R;

public class VoiceAnimThread extends Thread {

    private static final String TAG = "VoiceAnimThread";

    private int size = 0;
    private int section = 0;
    /**
     * Base size: the search circle dimension plus 50dp.
     */
    private int start;
    private int single = 20;
    private int currentSize = 0;

    private int jian1 = 4;
    private int jian2 = 8;
    private int jia1 = 10;
    private int jia2 = 15;
    private int jia3 = 20;

    private volatile boolean isRecord = true;
    private VoiceAnimView mVoiceAnimView;

    private static final int TIME_FAST = 40;
    private static final int TIME_SLOWLY = 80;
    private static final int TIME_TOO_SLOWLY = 120;

    public VoiceAnimThread(VoiceAnimView view, Context context) {
        mVoiceAnimView = view;
        start = context.getResources().getDimensionPixelSize(R.dimen.main_search_circle_size)
                + MRadarUtil.dip2px(context, 50);
        single = MRadarUtil.dip2px(context, single);
        jian1 = MRadarUtil.dip2px(context, jian1);
        jian2 = MRadarUtil.dip2px(context, jian2);
        jia1 = MRadarUtil.dip2px(context, jia1);
        jia2 = MRadarUtil.dip2px(context, jia2);
        jia3 = MRadarUtil.dip2px(context, jia3);
    }

    @Override
    public void run() {
        super.run();

        int time = 0;
        while (isRecord) {
            try {
                size = start + (single * section);
                // It counts as near when within two steps of the target. For example, with a 20 px
                // step, a gap of 30 px is near and a gap of 45 px is not.
                boolean isChangeSlowly = Math.abs(currentSize - size) < 2 * single;

                if (currentSize > size) {
                    // 如果要画的圆比当前的小，则递减
                    int jian = (isChangeSlowly) ? jian1 : jian2;
                    currentSize -= jian;
                } else {
                    int jia = jia2;
                    if (currentSize <= start) {
                        // On the first pass currentSize is 0, so it jumps straight to start. Below
                        // start it grows by jia3.
                        jia = (currentSize == 0) ? start : jia3;
                    } else {
                        // Low sections that are near the target grow by the small jia1. All other
                        // growth uses jia2.
                        if (section < 3 && isChangeSlowly) {
                            jia = jia1;
                        }
                    }
                    currentSize += jia;
                }
                // Near the target, delays are 120 ms below section 4 and 80 ms from section 4 up.
                // Otherwise the delay is 40 ms.
                if (isChangeSlowly) {
                    if (section < 4) {
                        time = TIME_TOO_SLOWLY;
                    } else {
                        time = TIME_SLOWLY;
                    }
                } else {
                    time = TIME_FAST;
                }

                Thread.sleep(time);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mVoiceAnimView.setSize(currentSize);
        }
        currentSize = 0;
        mVoiceAnimView.setSize(currentSize);
    }

    public void setIsRecord(boolean isRecord) {
        this.isRecord = isRecord;
    }

    public void setSection(int sec) {
        this.section = sec;
    }

    public void release() {
        this.isRecord = false;
    }

}
