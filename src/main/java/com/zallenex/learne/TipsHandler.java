/*
 * Cycles a TextSwitcher through randomly chosen tips: showTips stores the list and restarts the
 * loop, and handleMessage shows one tip and schedules the next after the delay.
 */
package com.zallenex.learne;

import android.os.Handler;
import android.os.Message;
import android.widget.TextSwitcher;

import java.util.ArrayList;
import java.util.Random;

public class TipsHandler extends Handler {
    /**
     * Seeded from the clock, so the order of picks differs between runs.
     */
    private static final Random RANDOM = new Random(System.currentTimeMillis());
    ArrayList<String> tipsArray;
    TextSwitcher mTipsSwitcher;
    int index;
    int delay;

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == 0 && tipsArray != null) {
            mTipsSwitcher.setText(tipsArray.get(RANDOM.nextInt(tipsArray.size())));
            index++;
            sendEmptyMessageDelayed(0, delay);
        }
    }

    public void showTips(TextSwitcher tipSwitcher, ArrayList<String> tipsArray, int delay) {
        this.tipsArray = tipsArray;
        mTipsSwitcher = tipSwitcher;
        this.delay = delay;
        // Dropping any pending message keeps repeated showTips calls to a single loop.
        removeMessages(0);
        sendEmptyMessage(0);
    }
}
