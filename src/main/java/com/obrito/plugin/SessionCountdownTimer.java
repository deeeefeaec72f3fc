/*
 * Counts down a ten-minute session in half-second ticks, writing the remaining time as mm:ss into
 * the card controller's right footer, and calls resumeAfterPause on that controller when the time
 * runs out. The two static values are read only when a timer is constructed.
 */
package com.obrito.plugin;

import android.os.CountDownTimer;

import java.util.concurrent.TimeUnit;

class SessionCountdownTimer extends CountDownTimer {

    static long tickIntervalMs = 500L;
    static long sessionDurationMs = TimeUnit.MINUTES.toMillis(10L);

    SessionCountdownTimer() {
        super(sessionDurationMs, tickIntervalMs);
    }

    @Override
    public void onTick(long remainingMillis) {
        // Whole minutes are taken off first so the seconds stay below 60. For example, 125000 ms
        // gives 2 minutes, leaving 5000 ms, which displays as "02:05". Under a minute, 59000 ms
        // displays as "00:59".
        long minutes = TimeUnit.MILLISECONDS.toMinutes(remainingMillis);
        if (minutes > 0L) {
            remainingMillis -= TimeUnit.MINUTES.toMillis(minutes);
        } else {
            minutes = 0L;
        }

        final long seconds = TimeUnit.MILLISECONDS.toSeconds(remainingMillis);
        final String text = String.format("%02d:%02d", minutes, seconds);

        DigitalCardController.getInstance().updateRightFooter(text);
    }

    @Override
    public void onFinish() {
        DigitalCardController.getInstance().resumeAfterPause();
    }
}
