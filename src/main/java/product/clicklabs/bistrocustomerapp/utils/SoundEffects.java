package product.clicklabs.bistrocustomerapp.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.HashMap;

import product.clicklabs.bistrocustomerapp.R;

/**
 * SoundEffects: load and playback sound effects
 *
 */
@SuppressLint("UseSparseArrays")
public class SoundEffects {

	public static final int BUTTON_TAP = 1;


    private static final SoundEffects INSTANCE = new SoundEffects();

    private HashMap<Integer, Integer> soundPoolMap;


    /**
     * Static and set only by init(), so calling playSound before init() throws a
     * NullPointerException.
     */
    public static SoundPool soundPool;
    int priority = 1;   // "The priority of the sound". 0 is the lowest priority.
    int noLoop = 0;   // "The number of times to loop the sound". 0 plays once and stops (-1 means play forever)
    float normalPlaybackRate = 1f;    // 1f is normal speed.

    private float volume;



    private SoundEffects() {}

    /** Returns the singleton INSTANCE of SoundEffects */
    public static SoundEffects getInstance() {
        return INSTANCE;
    }

    /**
     * Populates the SoundPool ready for use.
     */
	public void init(Context context) {
        // up to 4 streams can play at once
        soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 100);
        soundPoolMap = new HashMap<>();
        // load() is asynchronous, so playing the sound before loading finishes produces no sound.
        soundPoolMap.put(BUTTON_TAP, soundPool.load(context, R.raw.button_tap, 1));

        AudioManager mgr = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Volume is read once in init(), so later changes to the system volume are not picked up.
        // SoundPool takes a volume from 0.0 to 1.0, so the stream's step is divided by its maximum.
        volume = (float) mgr.getStreamVolume(AudioManager.STREAM_SYSTEM) / mgr.getStreamMaxVolume(AudioManager.STREAM_SYSTEM);
    }


    /**
     * @param soundID   The numeric ID of the sound - defined as a constant in this class
     */
    public void playSound(int soundID) {

        // soundID is passed straight to play(); soundPoolMap is not consulted.
        soundPool.play(soundID, volume, volume, priority, noLoop, normalPlaybackRate);
    }


}
