/*
 * Plays short dial-pad key tones through one shared ToneGenerator. getInstance builds the single
 * instance on first use, and its constructor tries once to create the generator; if that fails the
 * field stays null and every later playSound returns at once, so callers never need to check.
 * playSound uses the pad index directly as the position in KEY_TONES and plays that tone for
 * TONE_LENGTH_MS.
 */
package cc.calravo.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;

/**
 * Key tones of the dial pads. Keys are indexed as on the pads: 0-8 are "1"-"9", 9 is "*", 10 is
 * "0" and 11 is "#". The tones are the standard DTMF tones, made by a ToneGenerator on the DTMF
 * stream.
 */
public class PlaySoundPool {

	private static final String TAG = "PlaySoundPool";

	/**
	 * The order must match the pad indexes in the class comment, because playSound uses the key
	 * index directly as the array position.
	 */
	private static final int[] KEY_TONES = { ToneGenerator.TONE_DTMF_1,
			ToneGenerator.TONE_DTMF_2, ToneGenerator.TONE_DTMF_3,
			ToneGenerator.TONE_DTMF_4, ToneGenerator.TONE_DTMF_5,
			ToneGenerator.TONE_DTMF_6, ToneGenerator.TONE_DTMF_7,
			ToneGenerator.TONE_DTMF_8, ToneGenerator.TONE_DTMF_9,
			ToneGenerator.TONE_DTMF_S, ToneGenerator.TONE_DTMF_0,
			ToneGenerator.TONE_DTMF_P };

	/**
	 * Volume passed to ToneGenerator, as a percentage (0-100) of the DTMF stream's maximum.
	 */
	private static final int TONE_VOLUME = 80;
	/**
	 * Duration passed to startTone; the tone stops on its own after this many milliseconds.
	 */
	private static final int TONE_LENGTH_MS = 150;

	/**
	 * Created by the first getInstance call and kept for the life of the process; the Context
	 * passed on later calls is ignored.
	 */
	private static PlaySoundPool instance;

	private ToneGenerator toneGenerator;

	private PlaySoundPool(Context context) {
		try {
			toneGenerator = new ToneGenerator(AudioManager.STREAM_DTMF, TONE_VOLUME);
		} catch (RuntimeException e) {
			// The audio system may refuse a tone generator; the pads then stay silent.
			Debug.e(TAG, "no tone generator: " + e);
			toneGenerator = null;
		}
	}

	/**
	 * Synchronized so that two threads asking at the same moment cannot each build a generator.
	 */
	public static synchronized PlaySoundPool getInstance(Context context) {
		if (instance == null) {
			instance = new PlaySoundPool(context);
		}
		return instance;
	}

	/**
	 * Plays the tone of one key; an index outside 0-11 plays nothing.
	 */
	public void playSound(int keyIndex) {
		if (toneGenerator == null || keyIndex < 0 || keyIndex >= KEY_TONES.length) {
			return;
		}
		toneGenerator.startTone(KEY_TONES[keyIndex], TONE_LENGTH_MS);
	}
}
