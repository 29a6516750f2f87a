/*
 * Drives the main activity from launch. It covers the refusal message when the host is absent, the
 * licence request, and input that is ignored until the user agrees. It also covers the
 * introduction link and opening videos by share, by new intent and by file path, including the
 * long-clip prompt and a file that is not a video. Each case builds the activity with Robolectric
 * and reads dialogs and started intents through shadows.
 */
package sony.sdna.caracal;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.symerel.framegrabber.R;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import sony.sdna.caracal.Preference.EulaActivity;
import stubs.Launcher;

/** J1 (start), J18 (introduction), J4/J5 (open a video). */
@RunWith(RobolectricTestRunner.class)
public class CaracalTest {

	/**
	 * Sends only an ACTION_DOWN at (10,10) to the view. The asserts after each tap show the views
	 * under test act on the down alone.
	 */
	private static void tap(Caracal c, int id) {
		long t = SystemClock.uptimeMillis();
		c.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
	}

	/**
	 * The menu key goes through the decor view as a down and an up. The main looper is then idled
	 * so the options menu exists before the asserts read it.
	 */
	private static void menuKey(Caracal c) {
		View decor = c.getWindow().getDecorView();
		decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		ShadowLooper.idleMainLooper();
	}

	private static String alert() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/**
	 * Assumes the ImageView holds a BitmapDrawable; any other drawable fails the cast.
	 */
	private static Bitmap picture(View v) {
		return ((BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap();
	}

	/** The host's part without the agreement. */
	private static Caracal startUnagreed() {
		Global.clearAtOnDestroy();
		// Launcher.host() is what separates this start from the refused one in the next test,
		// which skips it and gets the permit message.
		Launcher.host();
		Caracal c = Robolectric.buildActivity(Caracal.class).setup().get();
		c.onWindowFocusChanged(true);
		return c;
	}

	@Test
	public void refusedDeviceShowsPermitMessageAndFinishesWhenDismissed() {
		// The host is not set up here, so the window-focus check shows the permit message instead
		// of asking for the licence.
		Global.clearAtOnDestroy();
		Caracal c = Robolectric.buildActivity(Caracal.class).setup().get();
		c.onWindowFocusChanged(true);
		assertEquals(c.getString(R.string.permit_message), alert());
		assertNull(shadowOf(c).getNextStartedActivity());
		assertFalse(c.isFinishing());
		// The activity must not finish while the message is up; only dismissing the dialog,
		// followed by an idle of the main looper, finishes it.
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		ShadowLooper.idleMainLooper();
		assertTrue(c.isFinishing());
	}

	@Test
	public void startScreenAsksForTheLicenceAndOpensTheFileDialogOnlyOnceAgreed() throws Exception {
		final Caracal c = startUnagreed();
		assertNotNull(c.findViewById(R.id.imageButton1));
		Intent eula = shadowOf(c).getNextStartedActivity();
		assertEquals(EulaActivity.class.getName(), eula.getComponent().getClassName());
		// A second focus gain must not start the licence screen again while the first request is
		// still open.
		c.onWindowFocusChanged(true);
		assertNull(shadowOf(c).getNextStartedActivity());

		// Before agreement, a tap on the screen, the introduction button and the menu key all do
		// nothing: there is no dialog, no intent and no options menu.
		tap(c, R.id.RelativeLayoutBottom);
		tap(c, R.id.imageButton1);
		menuKey(c);
		assertNull(ShadowDialog.getLatestDialog());
		assertNull(shadowOf(c).getNextStartedActivity());
		assertNull(shadowOf(c).getOptionsMenu());

		// Agreement comes back as RESULT_OK with the boolean extra "agree" set to true, after
		// which the menu and the file-list tap work.
		shadowOf(c).receiveResult(eula, Activity.RESULT_OK, new Intent().putExtra("agree", true));
		menuKey(c);
		assertNotNull(shadowOf(c).getOptionsMenu().findItem(R.id.menu_select_file));
		tap(c, R.id.RelativeLayoutBottom);
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		// ProgressDialog is an AlertDialog subclass, so the spinner is excluded explicitly while
		// waiting for the list dialog that replaces it.
		TestSupport.waitFor(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			return d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing();
		}, 10000);
		assertFalse(c.isFinishing());
	}

	@Test
	public void disagreeFinishes() {
		Caracal c = startUnagreed();
		// A RESULT_OK whose "agree" extra is false still finishes the activity.
		shadowOf(c).receiveResult(shadowOf(c).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().putExtra("agree", false));
		assertTrue(c.isFinishing());
	}

	@Test
	public void introductionButtonViewsTheLink() {
		TestSupport.hostAgreed();
		Caracal c = Robolectric.buildActivity(Caracal.class).setup().get();
		tap(c, R.id.imageButton1);
		Intent view = shadowOf(c).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse(c.getString(R.string.introduction_link_url)), view.getData());
	}

	@Test
	public void sharedVideoShowsSevenFramesAroundTheCentre() throws Exception {
		TestSupport.hostAgreed();
		Caracal c = TestSupport.openShared(TestSupport.clip("mpeg4.mp4"));
		// The 2-second clip gives interval 8 and centre frame 24, so positions 0 to 6 map to
		// frames 0, 8, …, 48. The 160x120 frames scaled to a height of 128 give 160*128/120 =
		// 170.67, rounded to a width of 171.
		assertEquals(8, c.mFrameManager.mInterval);
		assertEquals(24, c.mFrameManager.mNowFrame);
		assertEquals(7, c.mFrameList.size());
		for (SmallFrame f : c.mFrameList) {
			assertEquals(8 * f.getPos(), f.getFrameNum());
			Bitmap b = picture(f.getLayout().findViewById(R.id.ImageView01));
			assertEquals(128, b.getHeight());
			assertEquals(171, b.getWidth());
		}
		assertEquals(Global.gViewHeight / 2, picture(c.findViewById(R.id.ImageViewBig)).getHeight());
	}

	@Test
	public void anotherClipByNewIntentAndALongClipAsksFirst() throws Exception {
		TestSupport.hostAgreed();
		Caracal c = TestSupport.openShared(TestSupport.clip("mpeg4.mp4"));
		String avc = TestSupport.clip("avc.3gp").getPath();
		String mp4 = TestSupport.clip("mpeg4.mp4").getPath();
		// onNewIntent with another share replaces the open video without restarting the activity.
		c.onNewIntent(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(avc))));
		assertTrue(Launcher.idleUntilDecoded(c, 30000));
		assertEquals(avc, c.mFrameManager.mFilepath);
		assertEquals(7, c.mFrameList.size());

		// A duration of 1800000 ms is 30 minutes, the first length MediaProperty.checkDuration
		// rejects, so opening asks with alert_durationover first.
		c.setFilePath(mp4, 1800000);
		assertEquals(c.getString(R.string.alert_durationover), alert());
		// The negative button keeps the current clip. The same request answered with the positive
		// button opens the long clip anyway.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(avc, c.mFrameManager.mFilepath);
		c.setFilePath(mp4, 1800000);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(Launcher.idleUntilDecoded(c, 30000));
		assertEquals(mp4, c.mFrameManager.mFilepath);
	}

	@Test
	public void notAVideoBringsBackTheStartScreen() throws Exception {
		TestSupport.hostAgreed();
		File f = new File(TestSupport.clip("mpeg4.mp4").getParentFile(), "text.mp4");
		// Try-with-resources closes the writer so the text is on disk before the activity reads
		// the file.
		try (FileWriter w = new FileWriter(f)) {
			w.write("not a video");
		}
		Intent intent = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f));
		// A file named .mp4 that holds text fails to open: the start screen stays, no frames are
		// made and alert_fileerror is shown.
		Caracal c = Robolectric.buildActivity(Caracal.class, intent).setup().get();
		assertNotNull(c.findViewById(R.id.imageButton1));
		assertTrue(c.mFrameList.isEmpty());
		assertEquals(c.getString(R.string.alert_fileerror), alert());
	}
}
