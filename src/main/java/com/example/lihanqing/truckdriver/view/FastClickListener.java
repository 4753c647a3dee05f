/*
 * Forwards a click to onFastClick only when at least 500 ms of elapsed realtime have passed since
 * the last click it forwarded.
 */
package com.example.lihanqing.truckdriver.view;

import android.os.SystemClock;
import android.view.View;

/**
 * 防止快速重复点击：与上次点击间隔过短的点击被忽略
 */
public abstract class FastClickListener implements View.OnClickListener {
    private static final long MIN_CLICK_INTERVAL = 500;
    /**
     * Starting at -500 lets the first click through even at elapsedRealtime 0, since 0 - (-500) =
     * 500.
     */
    private long lastClickTime = -MIN_CLICK_INTERVAL;

    @Override
    public void onClick(View view) {
        long now = SystemClock.elapsedRealtime();
        if (now - lastClickTime >= MIN_CLICK_INTERVAL) {
            lastClickTime = now;
            onFastClick(view);
        }
    }

    public abstract void onFastClick(View view);
}
