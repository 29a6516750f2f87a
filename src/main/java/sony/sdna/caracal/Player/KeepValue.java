package sony.sdna.caracal.Player;

/**
 * Static, so both values outlive a VideoPanel; onCreate resets them and onPause refills them.
 */
class KeepValue {
	/**
	 * holds the playback position of video, in ms.
	 */
	static long position = 0;
	
	/**
	 * holds the status of a video is paused or not.
	 */
	static boolean paused = false;
}
