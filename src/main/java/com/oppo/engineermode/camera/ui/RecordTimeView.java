/*
 * Shows an mm:ss recording timer with a blinking colon. start() launches a background thread that
 * polls the clock. Each time a full second passes, the thread posts messages to a Handler, and the
 * Handler updates the minute and second text and plays a one-second fade of the colon. stop() ends
 * the loop through the volatile running flag, resets the counters and text, and drops queued
 * messages. getRecorTime returns elapsed milliseconds, refreshed on every poll of the loop.
 */
package com.oppo.engineermode.camera.ui;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.oppo.engineermode.camera.R;
import com.oppo.engineermode.camera.log.CameraLog;

public class RecordTimeView extends RelativeLayout {

    private Context context = null;

    private TextView minuteView = null;

    private TextView colonView = null;

    private TextView secondView = null;

    private int elapsedSeconds = 0;
    private int elapsedMinutes = 0;
    private String minuteText = "00";
    private String secondText = "00";

    private long recordTime = 0;
    /**
     * This is volatile so that the timer thread sees the write from stop() and leaves its loop.
     */
    private volatile boolean running = false;
    private ObjectAnimator colonAnimator = null;
    private Thread timerThread = null;

    public RecordTimeView(Context context) {
        super(context);

        this.context = context;
        initViews();
    }

    private void initViews() {
        LayoutInflater.from(context).inflate(R.layout.record_time, this);
        minuteView = (TextView) this.findViewById(R.id.minute_view);
        secondView = (TextView) this.findViewById(R.id.second_view);
        colonView = (TextView) this.findViewById(R.id.colon_view);

        minuteView.setText(minuteText);
        secondView.setText(secondText);
        colonView.setText(":");
    }

    public void start() {
        CameraLog.debug("RecordTimeView", "onStart");
        elapsedSeconds = 0;
        elapsedMinutes = 0;
        running = true;
        // Alpha goes 1 to 0 to 1 over 1000 ms, which gives one blink per second tick.
        colonAnimator = ObjectAnimator.ofFloat(colonView, "alpha", 1f, 0f, 1f);
        colonAnimator.setDuration(1000);
        timerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                long startTime = System.currentTimeMillis();
                while (running) {
                    long currentTime = System.currentTimeMillis();
                    // This is the whole seconds counted plus the time since the last tick. Three
                    // ticks and 450 ms into the next one, it gives 3450.
                    recordTime = (elapsedSeconds * 1000) + (currentTime - startTime);
                    // startTime moves to the tick's time on each tick, so every tick measures the
                    // time since the previous one, not since start().
                    if (currentTime - startTime >= 1000) {
                        elapsedSeconds += 1;
                        // Every 60th second also increments the minutes and sends message 0 before
                        // message 1. At second 60 the minute text becomes 01 just before the
                        // seconds show 00.
                        if (elapsedSeconds % 60 == 0) {
                            elapsedMinutes += 1;
                            Message msg_minute = new Message();
                            msg_minute.what = 0;
                            msg_minute.arg1 = elapsedMinutes;
                            handler.sendMessage(msg_minute);
                        }
                        Message msg = new Message();
                        msg.what = 1;
                        msg.arg1 = elapsedSeconds;
                        handler.sendMessage(msg);
                        startTime = currentTime;
                    }
                }
            }
        });
        timerThread.start();
    }

    public void stop() {
        CameraLog.debug("RecordTimeView", "onStop");
        // Clearing the flag stops the loop at its next check. The thread reference is dropped and
        // the thread is not joined.
        running = false;
        timerThread = null;
        elapsedMinutes = 0;
        elapsedSeconds = 0;
        recordTime = 0;

        secondText = "00";
        minuteText = "00";
        secondView.setText(secondText);
        minuteView.setText(secondText);
        // Pending tick messages are removed so that a queued update cannot overwrite the reset
        // text.
        handler.removeMessages(1);
        handler.removeMessages(0);
    }

    public long getRecorTime() {
        return recordTime;
    }

    /**
     * A Handler created without a Looper is bound to the looper of the thread that constructs this
     * view, so its messages run there.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    // Minutes wrap at 60 and are zero-padded: arg1 5 shows 05, and arg1 61 shows
                    // 01.
                    minuteText = ((msg.arg1 % 60) < 10 ? "0" : "") + (msg.arg1 % 60);
                    minuteView.setText(minuteText);
                    break;
                case 1:
                    int nSecond = msg.arg1;

                    // Seconds use the same padding: 62 gives 62 % 60 = 2, shown as 02.
                    secondText = ((nSecond % 60) < 10 ? "0" : "") + (nSecond % 60);
                    CameraLog.debug("RecordTimeView", "handleMessage, second: " + nSecond);
                    secondView.setText(secondText);
                    // Restarting the animator on each tick produces the once-a-second blink.
                    colonAnimator.start();
                    break;
                default:
                    break;
            }
        }
    };
}
