/*
 * Robolectric tests of PlayerActivity and its VideoPanel. They cover starting from the main
 * screen's player menu, playing from the start after prepare, controls that hide after about 2 s,
 * seeking with the bar, play and pause, looping, the property dialog, the back result and the
 * error alert. The VideoView's prepare, completion and error listeners are called by hand with a
 * MediaPlayer from hostPlayer, so what the app does to that player lands on the shadowed VideoView
 * and can be read back from it.
 */
package sony.sdna.caracal.Player;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import com.symerel.framegrabber.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVideoView;

import sony.sdna.caracal.Caracal;
import sony.sdna.caracal.TestSupport;

/** J15: playing the video. */
@RunWith(RobolectricTestRunner.class)
public class VideoPanelTest {

	/** The host's player inside the VideoView: what the app does to it reaches the VideoView. */
	private static MediaPlayer hostPlayer(VideoView v) {
		// Only seekTo, start and pause are forwarded; any other call on this player goes to
		// MediaPlayer itself and does not reach the VideoView.
		return new MediaPlayer() {
			@Override public void seekTo(int msec) { v.seekTo(msec); }
			@Override public void start() { v.start(); }
			@Override public void pause() { v.pause(); }
		};
	}

	@Test
	public void playsFromTheStartWithControlsSeekPauseLoopAndBack() throws Exception {
		TestSupport.hostAgreed();
		Caracal caracal = TestSupport.openShared(TestSupport.clip("mpeg4.mp4"));
		String path = caracal.mFrameManager.mFilepath;
		caracal.onOptionsItemSelected(new RoboMenuItem(R.id.menu_player));
		ShadowActivity.IntentForResult started = shadowOf(caracal).getNextStartedActivityForResult();
		assertEquals(PlayerActivity.class.getName(), started.intent.getComponent().getClassName());

		PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, started.intent).setup().get();
		VideoPanel panel = player.mVideoPanel;
		VideoView video = panel.mVideoView;
		ShadowVideoView sv = shadowOf(video);
		assertEquals(path, sv.getVideoPath());
		// The seek bar and the play/pause button group are found as the first children of two
		// layouts.
		View seekbar = ((ViewGroup) panel.findViewById(R.id.LinearLayout03)).getChildAt(0);
		ViewGroup button = (ViewGroup) ((ViewGroup) panel.findViewById(R.id.LinearLayout02)).getChildAt(0);

		// Prepared: plays from the start and shows the controls for about 2 s.
		sv.setDuration(2000);
		// Seeking to 1200 before prepare lets the position check below prove that the app seeks
		// back to 0.
		video.seekTo(1200);
		sv.getOnPreparedListener().onPrepared(hostPlayer(video));
		long shown = System.currentTimeMillis();
		assertEquals(0, video.getCurrentPosition());
		assertTrue(video.isPlaying());
		assertEquals(View.VISIBLE, seekbar.getVisibility());
		assertEquals(View.VISIBLE, button.getVisibility());
		TestSupport.waitFor(() -> seekbar.getVisibility() == View.GONE && button.getVisibility() == View.GONE, 10000);
		// At least 1900 ms must pass before the controls hide, which allows 100 ms of slack on the
		// 2 s.
		assertTrue(System.currentTimeMillis() - shown >= 1900);

		// A tap shows them again; touching the bar a quarter along seeks to a quarter.
		panel.performClick();
		// Advancing the main looper by 100 ms gives the bar a width to touch.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));	// lays the bar out
		assertEquals(View.VISIBLE, seekbar.getVisibility());
		assertTrue(seekbar.getWidth() > 0);
		MotionEvent e = MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, seekbar.getWidth() / 4f, 5, 0);
		seekbar.dispatchTouchEvent(e);
		// A touch at a quarter of the bar's width on a 2000 ms clip seeks to 2000 / 4 = 500.
		assertEquals(500, video.getCurrentPosition());

		// Play/pause toggles; the end loops to the start.
		button.getChildAt(0).performClick();
		assertFalse(video.isPlaying());
		button.getChildAt(0).performClick();
		assertTrue(video.isPlaying());
		// Completion seeks back to 0 and plays again, so the clip loops.
		sv.getOnCompletionListener().onCompletion(hostPlayer(video));
		assertEquals(0, video.getCurrentPosition());
		assertTrue(video.isPlaying());

		// The property menu shows the clip's properties.
		player.onOptionsItemSelected(new RoboMenuItem(R.id.menu_property));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("mpeg4.mp4", ((TextView) dialog.findViewById(R.id.TextView01)).getText().toString());
		dialog.dismiss();

		// Back returns to the main screen at the frame it came from.
		player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(player.isFinishing());
		Intent result = shadowOf(player).getResultIntent();
		assertEquals(path, result.getStringExtra("FilePath"));
		// Back returns frame 24, where the main screen stood, even though playback has moved on
		// since then.
		assertEquals(24, result.getLongExtra("FrameNo", -1));
		shadowOf(caracal).receiveResult(started.intent, Activity.RESULT_OK, result);
		assertEquals(24, caracal.mFrameManager.mNowFrame);
		// Delivering the result leaves the main screen at 24 with all seven small frames.
		assertEquals(7, caracal.mFrameList.size());
	}

	@Test
	public void anErrorShowsTheAlertAndCloses() throws Exception {
		TestSupport.hostAgreed();
		// The intent is built by hand with a path and a frame, so the main screen is never opened.
		Intent intent = new Intent().putExtra("filepath", TestSupport.clip("avc.3gp").getPath()).putExtra("nowFrame", 24L);
		PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
		VideoView video = player.mVideoPanel.mVideoView;
		// onError must return true, meaning the app reports the error as handled.
		assertTrue(shadowOf(video).getOnErrorListener().onError(hostPlayer(video), MediaPlayer.MEDIA_ERROR_UNKNOWN, 0));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(player.getString(R.string.alert_cannotplayerror), shadowOf(dialog).getMessage().toString());
		// The player stays open until the alert's OK is pressed and the looper is idled.
		assertFalse(player.isFinishing());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(player.isFinishing());
	}
}
