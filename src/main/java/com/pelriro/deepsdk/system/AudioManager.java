/*
 * Shared wrapper around the platform audio service for STREAM_MUSIC. The constructor looks up the
 * service through the DeepSDK application context, records the stream's maximum index and preloads
 * a short notification sound into a SoundPool. The volume-changing methods apply the change with
 * the system volume UI shown, then play that sound as feedback. A session id is generated on first
 * request and reused afterwards.
 */
package com.pelriro.deepsdk.system;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.os.Build;

import com.pelriro.deepsdk.DeepSDK;
import com.pelriro.deepsdk.R;
import com.pelriro.deepsdk.common.Singleton;

public class AudioManager {
    public static final String TAG = AudioManager.class.getSimpleName();

    private static final Singleton<AudioManager> instanceHolder = new Singleton<AudioManager>() {
        @Override
        protected AudioManager create() {
            return new AudioManager();
        }
    };
    private android.media.AudioManager audioManager;

    public static AudioManager getInstance() {
        return instanceHolder.get();
    }

    /**
     * -1 marks that no session id has been generated yet.
     */
    private int sessionId = -1;

    private SoundPool soundPool;
    private int soundId;

    public int maxVolume;

    /**
     * The first call asks the platform for a new audio session id. Later calls return the cached
     * value, so every caller shares one session.
     */
    public int getSessionId() {
        if(sessionId == -1) {
            sessionId = this.audioManager.generateAudioSessionId();
        }
        return sessionId;
    }

    private AudioManager() {
        // Requires DeepSDK to already hold an application context when the first instance is
        // created.
        audioManager = (android.media.AudioManager) DeepSDK.getInstance().getApplicationContext().getSystemService(Context.AUDIO_SERVICE);

        maxVolume = this.audioManager.getStreamMaxVolume(android.media.AudioManager.STREAM_MUSIC);

        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build();
        soundPool = new SoundPool.Builder()
                .setAudioAttributes(audioAttributes)
                .build();

        // load returns a sound id at once while decoding continues in the background. A play call
        // made before loading finishes may produce no sound.
        soundId = soundPool.load(DeepSDK.getInstance().getApplicationContext(), R.raw.meet, 1);
    }

    public int getRealVolume() {
        return this.audioManager.getStreamVolume(android.media.AudioManager.STREAM_MUSIC);
    }

    /**
     * Passes the argument unchanged to setStreamVolume as the STREAM_MUSIC index, then plays the
     * feedback sound.
     */
    public void setPercentageVolume(int percentage) {
        this.audioManager.setStreamVolume(android.media.AudioManager.STREAM_MUSIC, percentage, android.media.AudioManager.FLAG_SHOW_UI);
        play();
    }

    /**
     * Steps the current music index by one. For example, at index 7, up sets 8 and down sets 6.
     * The feedback sound is then played.
     */
    public void adjustVolume(boolean upDown) {
        this.audioManager.setStreamVolume(android.media.AudioManager.STREAM_MUSIC, getRealVolume() + (upDown ? 1 : -1), android.media.AudioManager.FLAG_SHOW_UI);
        play();
    }

    /**
     * ADJUST_MUTE is used only on API level 23 (M) and above. On older devices this method does
     * nothing.
     */
    public void mute() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            this.audioManager.adjustStreamVolume(android.media.AudioManager.STREAM_MUSIC, android.media.AudioManager.ADJUST_MUTE, android.media.AudioManager.FLAG_SHOW_UI);
        }
    }

    /**
     * Plays the preloaded sound at full left and right volume, priority 1, with no loop and normal
     * rate.
     */
    public void play() {
        soundPool.play(soundId, 1, 1, 1, 0, 1);
    }
}
