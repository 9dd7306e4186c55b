/*
 * Plays a notification sound once or an alarm sound in a loop, and vibrates when the ringer is in
 * vibrate mode. At most one MediaPlayer and one Vibrator are kept in fields, so a new sound first
 * stops and releases the previous player. Sound is played only when a sound URI exists and the
 * notification stream volume is above zero. Vibration is checked on its own, so both can run
 * together. stopSound ends both, which is the only way a looping alarm stops.
 */
package de.quavatra.realtime.app.alarm;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;

import de.quavatra.realtime.app.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class InstructionSoundPlayer {

    /* private (static) constants */

    private static final String TAG = InstructionSoundPlayer.class.getSimpleName();

    /**
     * Vibrator timing pattern: wait 0 ms, vibrate 500 ms, pause 500 ms; when repeated from index 0
     * this gives a one-second on/off cycle.
     */
    private static final long[] VIBRATE_PATTERN = {0, 500, 500};

    /* public (static) constants */

    public static final int VIBRATE_DURATION_IN_MILLIS = 500;

    /* public methods */

    public void playNotificationSound(Context context) {
        if (Log.D) Log.d(TAG, "playNotificationSound()");

        // Notification sounds play once; the alarm below loops until stopSound is called.
        playSoundFromUri(context, getNotificationSoundUri(context), false);
    }

    public void playAlarmSound(Context context) {
        if (Log.D) Log.d(TAG, "playAlarmSound()");

        playSoundFromUri(context, getAlarmSoundUri(), true);
    }

    /* private attributes */

    private MediaPlayer mediaPlayer;
    private Vibrator vibrator;

    /* private (internal helper) methods */

    private void playSoundFromUri(Context context, Uri nullableUri, boolean loop) {
        if (Log.D) Log.d(TAG, "playSoundFromUri()");

        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        // A volume of zero skips the sound but not the vibration check below, because the two
        // conditions are tested independently.
        int streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
        if (nullableUri != null && streamVolume != 0) {
            // An IOException from setting the source or preparing is logged and swallowed, so
            // vibration still runs after a failed sound.
            try {
                doPlaySoundFromUri(context, nullableUri, loop);
            } catch (IOException e) {
                if (Log.E) Log.e(TAG, "playSoundFromUri()", e);
            }
        }
        if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
            doPlayVibration(context, loop);
        }
    }

    private void doPlaySoundFromUri(Context context, Uri nullableUri, boolean loop) throws IOException {
        if (Log.D) Log.d(TAG, "doPlaySoundFromUri()");

        // Only one player is held at a time; the old one is stopped and released before the field
        // is overwritten.
        if (mediaPlayer != null) {
            if (Log.W) Log.w(TAG, "doPlaySoundFromUri() - MediaPlayer already exists. Stopping!");

            doStopSound();
        }
        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(context, nullableUri);

            mediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
            mediaPlayer.setLooping(loop);

            mediaPlayer.prepare();
        } catch (IOException e) {
            // Releasing the player and clearing the field on failure keeps a half-initialised
            // player out of the field, so a later doStopSound does not call stop on it.
            mediaPlayer.release();
            mediaPlayer = null;
            throw e;
        }
        // prepare() is synchronous, so the player is ready to start here.
        mediaPlayer.start();

        // MediaPlayer does not report completion while looping, so this listener only releases
        // players that play once, for example the notification sound.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (Log.D) Log.d(TAG + ".OnCompletionListener", "onCompletion()");

                doStopSound();
            }
        });
    }

    private void doPlayVibration(Context context, boolean repeat) {
        if (Log.D) Log.d(TAG, "doPlayVibration()");

        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // Repeat index 0 restarts the pattern from its start until cancel; -1 plays the pattern
        // once.
        int repeatFrom = repeat ? 0 : -1;
        vibrator.vibrate(VIBRATE_PATTERN, repeatFrom);
    }

    public void stopSound() {
        if (Log.D) Log.d(TAG, "stopSound()");

        doStopSound();
        doStopVibration();
    }

    private void doStopSound() {
        if (Log.D) Log.d(TAG, "doStopSound()");

        if (mediaPlayer != null) {
            // The listener is detached first so it can no longer call back into doStopSound for a
            // player that is being released here.
            mediaPlayer.setOnCompletionListener(null);

            mediaPlayer.stop();

            mediaPlayer.reset();

            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    private void doStopVibration() {
        if (Log.D) Log.d(TAG, "doStopVibration()");

        if (vibrator != null) {
            vibrator.cancel();
            vibrator = null;
        }
    }

    private Uri getNotificationSoundUri(Context context) {
        if (Log.D) Log.d(TAG, "getNotificationSoundUri()");

        // Preference order for the notification sound: notification default, then alarm default,
        // then ringtone default.
        List<Integer> alarmTypeCatalog = new ArrayList<>();
        alarmTypeCatalog.add(RingtoneManager.TYPE_NOTIFICATION);
        alarmTypeCatalog.add(RingtoneManager.TYPE_ALARM);
        alarmTypeCatalog.add(RingtoneManager.TYPE_RINGTONE);

        // use the first default sound that is not stored on external media
        Uri nullableNotificationUri = null;
        for (Integer catalogType : alarmTypeCatalog) {
            // The default can be null, for example when it is set to silent; isRingtoneInternal
            // rejects null, so the loop moves on to the next type.
            Uri candidateUri = RingtoneManager.getActualDefaultRingtoneUri(context, catalogType);
            if (isRingtoneInternal(candidateUri)) {
                nullableNotificationUri = candidateUri;
                break;
            }
        }
        // If all three are null or stored on external media, the first valid ringtone is used; if
        // that is also null, playSoundFromUri plays no sound.
        if (nullableNotificationUri == null) {
            nullableNotificationUri = RingtoneManager.getValidRingtoneUri(context);
        }

        return nullableNotificationUri;
    }

    private boolean isRingtoneInternal(Uri nullableUri) {
        // Any URI whose text starts with the external media content prefix counts as external and
        // is skipped; any other non-null URI is accepted.
        return nullableUri != null && !nullableUri.toString().startsWith("content://media/external");
    }

    @SuppressWarnings("deprecation")
    private Uri getAlarmSoundUri() {
        if (Log.D) Log.d(TAG, "getAlarmSoundUri()");

        // Unlike the notification path, these default URIs are not filtered by storage location;
        // fallback order is alarm, then notification, then ringtone.
        Uri nullableNotificationUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        if (nullableNotificationUri == null) {
            nullableNotificationUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        }
        if (nullableNotificationUri == null) {
            nullableNotificationUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        }
        return nullableNotificationUri;
    }
}
