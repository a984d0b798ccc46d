/*
 * Plays the incoming call alert: the looping call-waiting sound, or, depending on the ringer mode,
 * either the vibration pattern or the default ringtone on the ring stream. startRing and stopRing
 * are synchronized and share the player and vibrator fields, which are non-null only while
 * ringing. stopRing must be called to stop and release them.
 */
package com.dalnono.prontoapp.android.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Vibrator;

import com.dalnono.prontoapp.android.R;

/**
 * Rings for an incoming call: the phone's ringtone as the ringer mode allows,
 * or the call-waiting beeps when another call is on.
 */
public class Ringer {
    /**
     * Starts at once, vibrates 1 s, pauses 1 s; vibrate repeats from index 1, so the on/off cycle
     * loops until cancel.
     */
    private static final long[] vibratePattern = new long[] {0, 1000, 1000};

    private Context theContext;
    private MediaPlayer thePlayer = null;
    private Vibrator theVibrator = null;

    public Ringer(Context ctx) {
        theContext = ctx;
    }

    public synchronized void startRing(boolean callWaiting) {
        // A second start while ringing is ignored. In silent mode neither field is set, so nothing
        // plays and a later call runs again.
        if (thePlayer != null || theVibrator != null) {
            return;
        }
        try {
            if (callWaiting) {
                thePlayer = MediaPlayer.create(theContext, R.raw.callwaiting);
            } else {
                int mode = ((AudioManager) theContext.getSystemService(Context.AUDIO_SERVICE)).getRingerMode();
                if (mode == AudioManager.RINGER_MODE_VIBRATE) {
                    theVibrator = (Vibrator) theContext.getSystemService(Context.VIBRATOR_SERVICE);
                    theVibrator.vibrate(vibratePattern, 1);
                } else if (mode == AudioManager.RINGER_MODE_NORMAL) {
                    thePlayer = new MediaPlayer();
                    thePlayer.setDataSource(theContext, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
                    thePlayer.setAudioStreamType(AudioManager.STREAM_RING);
                    thePlayer.prepare();
                }
            }
            if (thePlayer != null) {
                thePlayer.setLooping(true);
                thePlayer.start();
            }
        } catch (Exception err) {
            DebugLog.err("failed to start ringing", err);
            // After a failed setup or start the player is released and cleared, so the next
            // startRing can try again.
            if (thePlayer != null) {
                thePlayer.release();
                thePlayer = null;
            }
        }
    }

    public synchronized void stopRing() {
        if (thePlayer != null) {
            thePlayer.stop();
            thePlayer.release();
            thePlayer = null;
        }
        if (theVibrator != null) {
            theVibrator.cancel();
            theVibrator = null;
        }
    }
}
