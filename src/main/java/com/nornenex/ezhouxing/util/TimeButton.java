/*
 * A Button that can lock itself for 60 seconds and count down in its text. A click runs the
 * caller's listener, then start records the end time in the instance and in the static endTimes
 * map keyed by view id, disables the button and runs tick. tick updates the text on the main
 * thread about once a second until the time is up. A new button with the same id can pick the
 * countdown up again from endTimes.
 */
package com.nornenex.ezhouxing.util;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import java.util.HashMap;
import java.util.Map;

/**
 * 获取短信验证码的按钮：点击后倒计时60秒，期间不可点击
 */
public class TimeButton extends Button {

	private static final long LENGTH = 60 * 1000;

	/**
	 * End time (elapsedRealtime) of each running countdown by view id, so the button of a
	 * recreated screen can pick it up again in restoreState.
	 */
	private static final Map<Integer, Long> endTimes = new HashMap<Integer, Long>();

	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean startCountdown;
	private CharSequence normalText;
	private long endTime;

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			long left = endTime - SystemClock.elapsedRealtime();
			if (left <= 0) {
				endTimes.remove(getId());
				setText(normalText);
				setEnabled(true);
			} else {
				// Rounds up, e.g. 59,001 ms left shows 60 and 1 ms shows 1, so 0 never shows.
				setText((left + 999) / 1000 + "秒后重新获取");
				// Waits at most a second, less for the last part, so the end lands on time.
				handler.postDelayed(this, Math.min(left, 1000));
			}
		}
	};

	public TimeButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * true: the next click starts the countdown after the caller's listener; false: it does not.
	 */
	public void setStartCountdown(boolean startCountdown) {
		this.startCountdown = startCountdown;
	}

	/**
	 * The caller's listener runs first; the countdown starts afterwards if it set startCountdown.
	 */
	@Override
	public void setOnClickListener(final OnClickListener l) {
		super.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (l != null) {
					l.onClick(v);
				}
				if (startCountdown) {
					start(SystemClock.elapsedRealtime() + LENGTH);
				}
			}
		});
	}

	/**
	 * savedInstanceState is null on a first creation. On a recreated screen a countdown that is
	 * still running goes on from where it is.
	 */
	public void restoreState(Bundle savedInstanceState) {
		Long end = endTimes.get(getId());
		if (savedInstanceState != null && end != null && end > SystemClock.elapsedRealtime()) {
			start(end);
		}
	}

	private void start(long end) {
		// The text at start is kept and put back when the countdown ends.
		normalText = getText();
		endTime = end;
		endTimes.put(getId(), end);
		setEnabled(false);
		// Removes a pending tick so a repeated start does not run two chains.
		handler.removeCallbacks(tick);
		tick.run();
	}
}
