/*
 * Robolectric tests of PicturePreviewActivity showing video frames: opening it from the main
 * screen's expand menu, stepping by the interval, returning a frame through back, waiting for a
 * running decode before closing, and reporting an unreadable file. assertShows polls until the
 * shown bitmap matches a reference decode from TestSupport.frame, then checks its size.
 * KeepValue.nowFrame is static, so it is reset before each test.
 */
package sony.sdna.caracal.PicturePreview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.symerel.framegrabber.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import stubs.Launcher;
import sony.sdna.caracal.Caracal;
import sony.sdna.caracal.TestSupport;

/** J14: expanding the current frame. */
@RunWith(RobolectricTestRunner.class)
public class PictureGetManagerTest {

	private PicturePreviewActivity mPreview;
	private String mPath;

	/** The preview keeps its position in a static field. */
	@Before
	public void clearPosition() {
		// Long.MIN_VALUE is written before every test, so no test starts from a frame left behind
		// by another.
		KeepValue.nowFrame = Long.MIN_VALUE;
	}

	/** Waits until the preview shows the given frame at full size. */
	private void assertShows(long frame) throws Exception {
		Bitmap ref = TestSupport.frame(mPath, frame, -1, ".bmp");
		ImageView view = (ImageView) mPreview.findViewById(R.id.zoom_picture);
		// The decode finishes asynchronously, so pixel equality through sameAs is polled for up to
		// 10 s; the drawable may not yet be a BitmapDrawable when polling starts.
		TestSupport.waitFor(() -> view.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) view.getDrawable()).getBitmap().sameAs(ref), 10000);
		Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
		assertEquals(160, shown.getWidth());
		assertEquals(120, shown.getHeight());
	}

	/**
	 * Clicks the button, then waits until the given frame is shown.
	 */
	private void click(int id, long frame) throws Exception {
		mPreview.findViewById(id).performClick();
		assertShows(frame);
	}

	@Test
	public void expandShowsTheFrameStepsByTheIntervalAndBackReturnsToIt() throws Exception {
		TestSupport.hostAgreed();
		Caracal caracal = TestSupport.openShared(TestSupport.clip("mpeg4.mp4"));
		mPath = caracal.mFrameManager.mFilepath;
		// The menu item starts the preview for a result, and its intent carries the current frame,
		// the interval and the path, which are read back below.
		caracal.onOptionsItemSelected(new RoboMenuItem(R.id.menu_expand));
		ShadowActivity.IntentForResult started = shadowOf(caracal).getNextStartedActivityForResult();
		assertEquals(PicturePreviewActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(24, started.intent.getLongExtra("nowFrame", -1));
		assertEquals(8, started.intent.getLongExtra("interval", -1));
		assertEquals(mPath, started.intent.getStringExtra("filepath"));

		mPreview = Robolectric.buildActivity(PicturePreviewActivity.class, started.intent).setup().get();
		assertShows(24);
		// Each next click adds the interval of 8: 24, 32, 40, 48.
		click(R.id.next_button, 32);
		click(R.id.next_button, 40);
		click(R.id.next_button, 48);
		// At 48 the next button is hidden, so no later frame is offered from there.
		assertEquals(View.INVISIBLE, mPreview.findViewById(R.id.next_button).getVisibility());
		click(R.id.prev_button, 40);
		click(R.id.prev_button, 32);
		click(R.id.prev_button, 24);
		// Previous may go below the starting frame: 24 - 8 = 16.
		click(R.id.prev_button, 16);

		// Back is sent as a down and up pair.
		mPreview.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		mPreview.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(mPreview.isFinishing());
		ShadowActivity preview = shadowOf(mPreview);
		assertEquals(Activity.RESULT_OK, preview.getResultCode());
		Intent result = preview.getResultIntent();
		// The preview's result is handed to the main activity as if it came back for the started
		// request.
		shadowOf(caracal).receiveResult(started.intent, preview.getResultCode(), result);
		assertTrue(Launcher.idleUntilDecoded(caracal, 30000));
		assertEquals(16, caracal.mFrameManager.mNowFrame);
		assertEquals(8, caracal.mFrameManager.mInterval);
		// Around 16 with interval 8, slot 0 would be 16 - 24 = -8, which is out of range, so only
		// six small frames exist.
		assertEquals(6, caracal.mFrameList.size());
	}

	@Test
	public void closingWaitsForTheFrameBeingDecoded() throws Exception {
		TestSupport.hostAgreed();
		mPath = TestSupport.clip("mpeg4.mp4").getPath();
		// The intent is built by hand, so this test needs no main activity.
		Intent intent = new Intent().putExtra("filepath", mPath).putExtra("nowFrame", 8L).putExtra("interval", 8L);
		ActivityController<PicturePreviewActivity> controller = Robolectric.buildActivity(PicturePreviewActivity.class, intent).setup();
		mPreview = controller.get();
		assertShows(8);
		// The decoder belongs to the PictureGetManager held by the PreviewPanel, which is the
		// content view's first child.
		PictureGetManager manager = (PictureGetManager) ((PreviewPanel) ((ViewGroup) mPreview.findViewById(android.R.id.content)).getChildAt(0)).mManager;
		TestSupport.SlowDecoder slow = new TestSupport.SlowDecoder();
		slow.init();
		slow.open(mPath);
		// The replacement is initialised and opened on the same path before the original decoder
		// is finished and swapped out.
		manager.mFFMpeg.finish();
		manager.mFFMpeg = slow;
		mPreview.findViewById(R.id.next_button).performClick();
		// Waits until the slow decode has started, so destroy runs while that decode is still
		// working.
		TestSupport.waitFor(() -> slow.working, 5000);
		controller.destroy();
		// closedWhileWorking must stay false: destroying the activity may not close the decoder in
		// the middle of a decode.
		assertFalse(slow.closedWhileWorking);
	}

	@Test
	public void anUnreadableFileShowsTheErrorAndCloses() throws Exception {
		TestSupport.hostAgreed();
		// The ".gone" suffix names a file that does not exist.
		Intent intent = new Intent().putExtra("filepath", TestSupport.clip("avc.3gp").getPath() + ".gone")
				.putExtra("nowFrame", 0L).putExtra("interval", 1L).setFlags(Intent.FLAG_FROM_BACKGROUND);
		mPreview = Robolectric.buildActivity(PicturePreviewActivity.class, intent).setup().get();
		String message = mPreview.getString(R.string.alert_fileerror);
		TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& message.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()), 10000);
		// The activity keeps running while the error alert is up.
		assertFalse(mPreview.isFinishing());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the work posted by the OK click, which finishes the
		// activity.
		ShadowLooper.idleMainLooper();
		assertTrue(mPreview.isFinishing());
	}
}
