package com.larvalabs.sidekick.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.larvalabs.sidekick.Util;

import java.util.Vector;

/**
 * Static sound helper; the queue, id table and enabled flag are shared by the whole process.
 */
public class GameSounds {

	private static Vector              soundQueue = new Vector();
	private static int[]         soundIDs;
	private static boolean       soundsEnabled = true;

	public static final int      VOLUME_MAX = 100;
	public static final int      VOLUME_STANDARD_SFX = 70;

	public static void loadSounds(int[] newSoundIDs) {
		soundIDs = newSoundIDs;
		resume();
	}

	/**
	 * Starts a fresh player on each call and returns it so the caller can stop a looping sound.
	 * The player is released when it completes. Returns null when sounds are off or creation
	 * fails; errors are only logged.
	 */
	public static MediaPlayer playSound(Context context, int whichSound, boolean loop) {

		MediaPlayer mediaPlayer = null;
		try {

			if (isSoundsEnabled()) {
				try {
					mediaPlayer = MediaPlayer.create(context, whichSound);
					AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	        // Volume follows the ringer stream level as a share of its maximum, so a ringer set to
	        // 0 plays the effect silently.
	        float streamVolume = (float) audioManager.getStreamVolume(AudioManager.STREAM_RING)
	                / audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
	        mediaPlayer.setVolume(streamVolume, streamVolume);
					mediaPlayer.setLooping(loop);
					mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						public void onCompletion(MediaPlayer player) {
							player.release();
						}
					});
					mediaPlayer.start();
				} catch (Exception e) {
					Util.debug("Error in loadsound" + e.toString());
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			Util.debug("ex in playing sound " + e.toString());
		}
		return mediaPlayer;
	}

    /**
     * Stops and releases the player. Any failure, including a null player, is logged and
     * swallowed.
     */
    static void stopPlayer(MediaPlayer mediaPlayer) {
        try {
            mediaPlayer.stop();
            mediaPlayer.release();
        } catch (Exception e) {
            Util.debug("Ex in stop sound " + e.toString());
            e.printStackTrace();
        }
    }

	public static void resume() {
	}

	public static void suspend() {
	}

	public static boolean isSoundsEnabled() {
		return soundsEnabled;
	}

	public static void setSoundsEnabled(boolean soundsEnabled) {
		GameSounds.soundsEnabled = soundsEnabled;
	}

}
