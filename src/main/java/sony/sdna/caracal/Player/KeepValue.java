package sony.sdna.caracal.Player;

/**
 * Static, so both values outlive a VideoPanel; onCreate resets them and onPause refills them.
 */
class KeepValue {
	/**
	 * holds the frameNum of video.
	 */
	static long frameNum = 0;
	
	/**
	 * holds the status of a video is paused or not.
	 */
	static boolean paused = false;
}
