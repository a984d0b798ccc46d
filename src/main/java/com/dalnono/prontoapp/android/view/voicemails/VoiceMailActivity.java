/*
 * Plays one voice message streamed from a URL and shows who left it, with buttons to play or
 * pause, call the sender back, delete the message or go back. onCreate builds the views and calls
 * prepareInfo, which reads the message from the launching intent, resolves the contact and starts
 * asynchronous preparation of a MediaPlayer. Playback state is shared through isPlaying,
 * isPrepared and voicemailLengthInMilliseconds, and a handler polls the player each second to move
 * the seek bar. Every exit path goes through cleanupPlayer, which releases the player, sets the
 * result and finishes the activity.
 */
package com.dalnono.prontoapp.android.view.voicemails;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dalnono.prontoapp.android.R;
import com.dalnono.prontoapp.android.model.CGPContact;
import com.dalnono.prontoapp.android.svc.Core;
import com.dalnono.prontoapp.android.svc.Presence;
import com.dalnono.prontoapp.android.svc.VoiceMail;
import com.dalnono.prontoapp.android.svc.VoiceMessage;
import com.dalnono.prontoapp.android.util.DebugLog;
import com.dalnono.prontoapp.android.view.BaseCallAwareActivity;
import com.dalnono.prontoapp.android.view.telephony.CallLegActivity;

import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;

public class VoiceMailActivity extends BaseCallAwareActivity
        implements View.OnTouchListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnErrorListener {

    /**
     * Intent extra key holding the Parcelable VoiceMessage that prepareInfo reads.
     */
    public static final String VOICE_MESSAGE = "pronto.voicemail.voicemessage";
    public static final int VOICE_MESSAGE_PLAYER = 81772;

    private String peer;
    private VoiceMessage mes;
    private String url;
    private CGPContact theContact;
    private MediaPlayer mediaPlayer;
    private ProgressDialog progressDialog;
    private ImageButton buttonPlayPause;
    private SeekBar voicemailProgress;
    /**
     * Read once in onPrepared; it stays zero until then, which is why seeking is gated on
     * isPrepared.
     */
    private int voicemailLengthInMilliseconds;
    /**
     * Set as soon as playback is requested, before preparation finishes, so it records the wanted
     * state rather than the player's actual state.
     */
    private boolean isPlaying;
    /**
     * Becomes true only in onPrepared; it decides whether startPlaying calls start() or
     * prepareAsync().
     */
    private boolean isPrepared;
    private ImageView peerImage;
    /**
     * Created with the activity on the main thread, so the progress updates posted to it run on
     * the UI thread.
     */
    private final Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.voice_mail);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getResources().getString(R.string.voiceMailBuffering));
        progressDialog.setCancelable(true);

        peerImage = (ImageView) findViewById(R.id.callPeerInfoImage);
        buttonPlayPause = (ImageButton) findViewById(R.id.voicemail_play_stop);
        voicemailProgress = (SeekBar) findViewById(R.id.voicemailPlayProgress);
        // Progress is set as a whole percentage of the duration, so 0 means the start of the
        // message.
        voicemailProgress.setMax(99);
        voicemailProgress.setOnTouchListener(this);

        prepareInfo();
        setOnClickListeners(new int[] {R.id.voicemailNewCall, R.id.voicemailDelete, R.id.voicemail_play_stop, R.id.back_button});

        subscribeToProntoEvent(Core.Broadcast.contactUpdated);
        subscribeToProntoEvent(Core.Broadcast.presenceChanged);
    }

    private void prepareInfo() {
        isPlaying = false;
        isPrepared = false;

        // A missing extra, a null parcelable or a null contact each end the activity with
        // RESULT_CANCELED before any player is created.
        if (getIntent().hasExtra(VOICE_MESSAGE)) {
            mes = getIntent().getExtras().getParcelable(VOICE_MESSAGE);
            if (mes == null) {
                setResult(Activity.RESULT_CANCELED, null);
                finish();
                return;
            }

            url = VoiceMail.getVoiceMessageUrl(mes);
            peer = mes.getPeer();
            theContact = CGPContact.findContact(peer);
            // A peer with no stored contact gets a dummy, so the name, photo and presence views
            // still have something to show.
            if (theContact == null) {
                theContact = CGPContact.createDummy(peer, null);
            }
            if (theContact != null) {
                updateContactInfo();
                showPresence();
                initializeMediaPlayer(url);
                DebugLog.debug("VoiceMail prepareInfo");
                // Controls stay off until onPrepared turns them on; the play request made in
                // initializeMediaPlayer is already pending by then.
                enableMediaControls(false);
            } else {
                setResult(Activity.RESULT_CANCELED, null);
                finish();
                return;
            }
        } else {
            setResult(Activity.RESULT_CANCELED, null);
            finish();
            return;
        }
    }

    private void showPresence() {
        Presence.putIntoTextView(this, (TextView) findViewById(R.id.contactPresence), theContact.findPresence(true), false);
    }

    private void updateContactInfo() {
        theContact.loadPhoto(peerImage);
        ((TextView) findViewById(R.id.callPeerInfoName)).setText(theContact.getNonNullRealName());
        String d = DateFormat.getDateInstance(DateFormat.FULL).format(new Date(mes.getCallTime()));
        ((TextView) findViewById(R.id.callDate)).setText(d);
    }

    private void initializeMediaPlayer(String url) {
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnBufferingUpdateListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        try {
            mediaPlayer.setDataSource(url);
            // only a player with its source can play
            startPlaying();
        } catch (IllegalArgumentException e) {
            DebugLog.err("VoiceMail: ", e);
        } catch (IllegalStateException e) {
            DebugLog.err("VoiceMail: ", e);
        } catch (IOException e) {
            DebugLog.err("VoiceMail: ", e);
        }
    }

    private void primarySeekBarProgressUpdater() {
        if (mediaPlayer != null) {
            // For example, at 30,000 ms into a 120,000 ms message this gives (30000 / 120000) *
            // 100 = 25.
            voicemailProgress.setProgress((int) (((float) mediaPlayer.getCurrentPosition() / voicemailLengthInMilliseconds) * 100)); // this math construction give a percentage of "was playing"/"song length"
            // Reschedules itself only while the player is running; after a pause the chain stops,
            // and startPlaying starts it again.
            if (mediaPlayer.isPlaying()) {
                Runnable notification = new Runnable() {
                    public void run() {
                        primarySeekBarProgressUpdater();
                    }
                };
                handler.postDelayed(notification, 1000);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onProntoBroadcast(Context context, Intent intent) {
        if (intent.getAction().equals(Core.Broadcast.contactUpdated)) {
            // A broadcast without contactPK reads as 0.
            if ((theContact != null) && (intent.getLongExtra(Core.Extra.contactPK, 0) == theContact.getPk())) {
                // Re-read by primary key; a null result means the contact is gone, so the screen
                // closes.
                theContact = CGPContact.getByPK(theContact.getPk());
                if (theContact == null) {
                    setResult(Activity.RESULT_CANCELED, null);
                    finish();
                } else {
                    updateContactInfo();
                    showPresence();
                }
            }
        } else if (Core.Broadcast.presenceChanged.equals(intent.getAction())) {
            if ((theContact != null) && (intent.getLongExtra(Core.Extra.contactPK, 0) == theContact.getPk())) {
                showPresence();
            }
        }
    }

    @Override
    protected void onDestroy() {
        progressDialog.dismiss();
        cleanupPlayer(Activity.RESULT_OK);
        super.onDestroy();
    }

    @Override
        public boolean onTouch(View v, MotionEvent event) {
        if ((v.getId() == R.id.voicemailPlayProgress) && isPrepared) {
            /** Seekbar onTouch event handler. Method which seeks MediaPlayer to seekBar primary progress position*/
            SeekBar sb = (SeekBar) v;
            // Integer division comes first, so with a 45,678 ms message and progress 50 the seek
            // goes to 456 * 50 = 22,800 ms.
            int playPositionInMillisecconds = (voicemailLengthInMilliseconds / 100) * sb.getProgress();
            mediaPlayer.seekTo(playPositionInMillisecconds);
        }
        // Returning false leaves the touch to the SeekBar itself, so the thumb still moves under
        // the finger.
        return false;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        buttonPlayPause.setImageResource(R.drawable.media_playback_start);
        DebugLog.debug("VoiceMail Completion");
        /** MediaPlayer onCompletion event handler. Method which calls then song playing is complete*/
        if (isPlaying) {
            stopPlaying();
            voicemailProgress.setProgress(0);
            mediaPlayer.seekTo(0);
        }
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        /** Method which updates the SeekBar secondary progress by current song loading from URL position*/
        if (voicemailProgress.getSecondaryProgress() != percent) {
            voicemailProgress.setSecondaryProgress(percent);
        }
    }

    @Override
    public boolean onError(MediaPlayer mr, int what, int extra) {
        DebugLog.err("VoiceMail player error " + what + " " + extra, null);
        // Releases the player and closes the screen with RESULT_CANCELED.
        cleanupPlayer(Activity.RESULT_CANCELED);
        return false;
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.back_button:
            cleanupPlayer(Activity.RESULT_OK);
            break;
        case R.id.voicemail_play_stop:
            if (isPlaying) {
                stopPlaying();
            } else {
                startPlaying();
            }
            break;
        case R.id.voicemailNewCall:
            // The call is started before the player is released and this screen closes with
            // RESULT_OK.
            CallLegActivity.startNewCall(this, peer, true);
            cleanupPlayer(Activity.RESULT_OK);
            break;
        case R.id.voicemailDelete:
            // Deletes the message, then closes with RESULT_OK.
            VoiceMail.deleteVoiceMessage(mes);
            cleanupPlayer(Activity.RESULT_OK);
            break;
        }
    }

    private void startPlaying() {
        isPlaying = true;
        buttonPlayPause.setImageResource(R.drawable.media_playback_stop);
        // Resume path: the player is already prepared, so it starts at its current position and
        // the progress polling restarts.
        if (isPrepared) {
            mediaPlayer.start();
            primarySeekBarProgressUpdater();
        } else {
            progressDialog.show();
            // Prepares asynchronously so streaming from the URL does not block the UI thread; the
            // dialog stays up until onPrepared hides it.
            mediaPlayer.prepareAsync();
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // The duration is only available once the player has been prepared.
                    voicemailLengthInMilliseconds = mediaPlayer.getDuration(); // gets the song length in milliseconds from URL
                    progressDialog.hide();
                    mp.start();
                    enableMediaControls(true);
                    isPrepared = true;
                    primarySeekBarProgressUpdater(); // call the method to start the SeekBar progress updater
                }
            });
        }
    }

    private void stopPlaying() {
        isPlaying = false;
        buttonPlayPause.setImageResource(R.drawable.media_playback_start);
        // Uses pause rather than stop so the player stays prepared and startPlaying can resume
        // with start() at the same position.
        if (mediaPlayer.isPlaying()) {
            DebugLog.debug("VoiceMail stopPlaying -stop()");
            mediaPlayer.pause();
        }
    }

    /**
     * Shared exit for the back, new-call, delete and error paths and for onDestroy: stops and
     * releases the player, then finishes with the given result.
     */
    private void cleanupPlayer(int result) {
        buttonPlayPause.setImageResource(R.drawable.media_playback_start);
        if (mediaPlayer != null) {
            try {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                mediaPlayer.release();
            }
            finally {
                mediaPlayer = null;
            }
        }
        DebugLog.debug("VoiceMailActivity release player");
        setResult(result);
        finish();
    }

    private void enableMediaControls(boolean enable) {
        voicemailProgress.setEnabled(enable);
        buttonPlayPause.setEnabled(enable);
    }
}
