/*
 * The app's start screen: shows RadioService's published status, one Play/Stop button and the
 * sleep timer's choices. Every control only sends RadioService a command; the service tells the
 * screen nothing but its static fields, so the screen re-reads them once a second while shown.
 */
package com.melmebex.radiokapsoura;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

public class MainActivity extends Activity {
    /**
     * Sleep timer choices in minutes; 0 cancels, as onStartCommand reads a "minutes" of 0.
     */
    private static final int[] MINUTES = {15, 30, 60, 0};

    private final Handler handler = new Handler(Looper.getMainLooper());

    private TextView status;
    private TextView timeLeft;
    private Button toggle;

    /**
     * Run from onResume and removed in onPause, so the fields are polled only while the screen is
     * shown.
     */
    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            show();
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        int pad = (int) (24 * getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);

        status = new TextView(this);
        status.setTextSize(20);
        status.setGravity(Gravity.CENTER);
        root.addView(status);

        // The same button plays and stops, following active: connecting counts as playing, so a
        // second press during connection stops rather than repeats PLAY.
        toggle = new Button(this);
        toggle.setOnClickListener(v -> startService(new Intent(this, RadioService.class)
                .setAction(RadioService.active ? RadioService.STOP : RadioService.PLAY)));
        root.addView(toggle);

        TextView label = new TextView(this);
        label.setText("Χρονοδιακόπτης ύπνου");
        label.setPadding(0, pad, 0, 0);
        root.addView(label);

        LinearLayout choices = new LinearLayout(this);
        for (int min : MINUTES) {
            Button b = new Button(this);
            b.setText(min > 0 ? min + " λεπτά" : "Ακύρωση");
            b.setOnClickListener(v -> startService(new Intent(this, RadioService.class)
                    .setAction(RadioService.TIMER)
                    .putExtra("minutes", min)));
            choices.addView(b, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }
        root.addView(choices);

        timeLeft = new TextView(this);
        root.addView(timeLeft);

        setContentView(root);
    }

    @Override
    protected void onResume() {
        super.onResume();
        poll.run();
    }

    @Override
    protected void onPause() {
        handler.removeCallbacks(poll);
        super.onPause();
    }

    private void show() {
        status.setText(RadioService.state);
        toggle.setText(RadioService.active ? "Stop" : "Play");

        // deadline is 0 without a timer; rounds up so the last second shows 0:01, not 0:00.
        long left = RadioService.deadline - SystemClock.elapsedRealtime();
        if (RadioService.deadline > 0 && left > 0) {
            long s = (left + 999) / 1000;
            timeLeft.setText(String.format(Locale.ROOT, "Απομένουν %d:%02d", s / 60, s % 60));
        } else {
            timeLeft.setText("");
        }
    }
}
