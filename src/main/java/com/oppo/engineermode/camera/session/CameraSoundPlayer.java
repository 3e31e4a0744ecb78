/*
 * Plays the camera shutter and video sounds through a SoundPool on the system stream. loadSounds
 * queues both clips once and keeps their sample ids under keys 0 and 1. onLoadComplete maps
 * finished sample ids back to those keys in loadedSounds, and playSound plays a key only while the
 * ringer is in normal mode. release tears everything down, after which playSound does nothing.
 */
package com.oppo.engineermode.camera.session;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.oppo.engineermode.camera.R;
import com.oppo.engineermode.camera.log.CameraLog;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class CameraSoundPlayer implements SoundPool.OnLoadCompleteListener {
    private static final String TAG = "CameraSound";

    private static final int MAX_STREAMS = 10;

    private Context context;
    private SoundPool soundPool = null;
    /**
     * Key 0 is the shutter clip and key 1 the video clip; the values are SoundPool sample ids.
     */
    private HashMap<Integer, Integer> soundPoolMap = null;
    private AudioManager audioManager = null;
    private HashMap<Integer, Boolean> loadedSounds = new HashMap<>();

    public CameraSoundPlayer(Context context) {
        this.soundPool = new SoundPool(MAX_STREAMS, AudioManager.STREAM_SYSTEM, 1);
        this.soundPool.setOnLoadCompleteListener(this);
        this.context = context;
        this.audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
    }

    public void loadSounds() {
        if (soundPoolMap == null) {
            soundPoolMap = new HashMap<>();
            soundPoolMap.put(0, soundPool.load(context, R.raw.camera_shutter, 0));
            soundPoolMap.put(1, soundPool.load(context, R.raw.camera_video, 0));
        }
    }

    /**
     * soundId is a key of soundPoolMap, not a sample id; any key other than 0 or 1 gets null,
     * which fails when unboxed for play.
     */
    public void playSound(int soundId) {
        if (soundPoolMap != null && AudioManager.RINGER_MODE_NORMAL == getRingerMode()) {
            soundPool.play(soundPoolMap.get(soundId), 1.0f, 1.0f, 0, 0, 1.0f);
        }
    }

    /**
     * Without an AudioManager the mode is reported as normal, so sounds are not muted.
     */
    public int getRingerMode() {
        if (null != audioManager) {
            return audioManager.getRingerMode();
        } else {
            return AudioManager.RINGER_MODE_NORMAL;
        }
    }

    public void release() {
        if (null != soundPoolMap) {
            soundPoolMap.clear();
            soundPoolMap = null;
        }
        if (null != soundPool) {
            soundPool.setOnLoadCompleteListener(null);
            soundPool.release();
            soundPool = null;
        }
        loadedSounds.clear();
        audioManager = null;
    }

    @Override
    public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
        if (status != 0) {
            CameraLog.error(TAG, "onLoadComplete, load sound fail for soundId: " + sampleId + ", status: " + status);
        }
        if (soundPoolMap == null) {
            CameraLog.error(TAG, "onLoadComplete, mSoundPoolMap is null, so return");
            return;
        }
        // Reverse lookup: the key whose stored sample id equals sampleId is marked in
        // loadedSounds.
        Set<Map.Entry<Integer, Integer>> entries = soundPoolMap.entrySet();
        for (Map.Entry<Integer, Integer> entry : entries) {
            if (sampleId == entry.getValue()) {
                loadedSounds.put(entry.getKey(), true);
            }
        }
    }
}
