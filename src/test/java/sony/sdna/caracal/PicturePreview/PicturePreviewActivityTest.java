/*
 * Robolectric tests of PicturePreviewActivity for saved pictures: stepping between them, the jump,
 * delete, property and share menu items, and the swipe, long-press zoom, pan and reset gestures.
 * setUp saves frame 40 of a clip twice through the save panel, which gives two JPEG files shown as
 * balls 0 and 1. tapBall opens the preview from a ball and keeps the started intent in mRequest.
 * Tests that check a returned result pass it back to the main activity with receiveResult for that
 * same request.
 */
package sony.sdna.caracal.PicturePreview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.symerel.framegrabber.R;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import sony.sdna.caracal.Caracal;
import sony.sdna.caracal.History.HistoryDatabaseHelper;
import sony.sdna.caracal.SavePanel.SavePanel;
import sony.sdna.caracal.TestSupport;
import stubs.Launcher;

/** J12, J13: the preview of saved pictures and its menu. */
@RunWith(RobolectricTestRunner.class)
public class PicturePreviewActivityTest {

	private Caracal mCaracal;
	private File mVideo;
	private SavePanel mPanel;
	private File mOlder, mNewer;	// balls 1 and 0
	/**
	 * The intent that started the latest preview, reused as the request when its result is handed
	 * back.
	 */
	private Intent mRequest;

	/** The preview keeps its position in static fields, cleared when it is left. */
	@Before
	@After
	public void clearPosition() {
		// Both static fields are set to their type's minimum before and after each test, so no
		// position carries over between tests.
		KeepValue.index = Integer.MIN_VALUE;
		KeepValue.nowFrame = Long.MIN_VALUE;
	}

	/** Two saves of frame 40 of the clip. */
	@Before
	public void setUp() throws Exception {
		TestSupport.hostAgreed();
		mVideo = TestSupport.clip("mpeg4.mp4");
		mCaracal = TestSupport.openShared(mVideo);
		// Moves to frame 40 and waits for the decode, so both saved pictures are of that frame.
		mCaracal.mFrameManager.RenewFile(mVideo.getPath(), 40);
		assertTrue(Launcher.idleUntilDecoded(mCaracal, 30000));
		mPanel = TestSupport.tapTop(mCaracal);
		TestSupport.save(mPanel);
		// Saving the same frame a second time gives the "(1)" name below, and that picture is ball
		// 0.
		TestSupport.save(mPanel);
		File dir = new File(Environment.getExternalStorageDirectory(), "FrameGrabber");
		mOlder = new File(dir, "mpeg4_40.jpg");
		mNewer = new File(dir, "mpeg4_40(1).jpg");
	}

	private PicturePreviewActivity tapBall(int position) {
		// The item's index is passed as both the position and the id.
		mPanel.mExGridView.performItemClick(mPanel.mExGridView.getItemByIndex(position), position, position);
		// Kept in mRequest so that later results can be delivered for the same request.
		mRequest = shadowOf(mCaracal).getNextStartedActivity();
		assertEquals(PicturePreviewActivity.class.getName(), mRequest.getComponent().getClassName());
		return Robolectric.buildActivity(PicturePreviewActivity.class, mRequest).setup().get();
	}

	private static PreviewPanel panel(Activity a) {
		return (PreviewPanel) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** Picks the menu item and answers OK to its question. */
	private static void menuOk(Activity a, int item) {
		shadowOf(a).clickMenuItem(item);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work posted by the OK click before the caller checks its effects.
		ShadowLooper.idleMainLooper();
	}

	private static String alert() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void aTappedBallIsPreviewedAndTheArrowsStepThroughTheSavedPictures() {
		PreviewPanel p = panel(tapBall(1));
		assertEquals(mOlder.getPath(), p.getCurrentFilePath());
		Bitmap shown = ((BitmapDrawable) ((ImageView) p.findViewById(R.id.zoom_picture)).getDrawable()).getBitmap();
		assertEquals(160, shown.getWidth());
		assertEquals(120, shown.getHeight());
		// Ball 1 is the last picture, so the next arrow is hidden.
		assertEquals(View.INVISIBLE, p.findViewById(R.id.next_button).getVisibility());

		p.findViewById(R.id.prev_button).performClick();
		assertEquals(mNewer.getPath(), p.getCurrentFilePath());
		// Ball 0 is the first picture, so the previous arrow is hidden there.
		assertEquals(View.INVISIBLE, p.findViewById(R.id.prev_button).getVisibility());
		p.findViewById(R.id.next_button).performClick();
		assertEquals(mOlder.getPath(), p.getCurrentFilePath());
	}

	@Test
	public void jumpIsRefusedForAMissingOrNewerVideoAndElseReturnsToTheFrame() throws Exception {
		PicturePreviewActivity a = tapBall(0);
		String other = mCaracal.getString(R.string.alert_other);
		// Making the video a minute newer than the saved picture gets the jump refused with
		// alert_other.
		assertTrue(mVideo.setLastModified(mNewer.lastModified() + 60000));
		menuOk(a, R.id.menu_jump);
		assertEquals(other, alert());
		File moved = new File(mVideo.getPath() + ".moved");
		// A missing video gets the same refusal, and the preview stays open after both refusals.
		assertTrue(mVideo.renameTo(moved));
		menuOk(a, R.id.menu_jump);
		assertEquals(other, alert());
		assertFalse(a.isFinishing());

		assertTrue(moved.renameTo(mVideo));
		// Once the video is back and a minute older than the picture, the jump finishes the
		// preview with the video's path and frame 40.
		assertTrue(mVideo.setLastModified(mNewer.lastModified() - 60000));
		menuOk(a, R.id.menu_jump);
		ShadowActivity sa = shadowOf(a);
		assertTrue(a.isFinishing());
		assertEquals(mVideo.getPath(), sa.getResultIntent().getStringExtra("FilePath"));
		assertEquals(40, sa.getResultIntent().getLongExtra("FrameNo", -1));

		// Moving the main screen to frame 8 first makes the return to 40 observable.
		mCaracal.mFrameManager.RenewFile(mVideo.getPath(), 8);
		shadowOf(mCaracal).receiveResult(mRequest, Activity.RESULT_OK, sa.getResultIntent());
		assertEquals(mVideo.getPath(), mCaracal.mFrameManager.mFilepath);
		assertEquals(40, mCaracal.mFrameManager.mNowFrame);
	}

	@Test
	public void deleteRemovesThePictureAndCaracalReopensOnTheNextOne() throws Exception {
		PicturePreviewActivity a = tapBall(0);
		menuOk(a, R.id.menu_delete);
		// Deleting removes the file, its MediaStore row and its history date, which then reads
		// back as an empty string.
		assertFalse(mNewer.exists());
		Cursor c = a.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null,
				MediaStore.Images.Media.DATA + " = ?", new String[] {mNewer.getPath()}, null);
		assertEquals(0, c.getCount());
		c.close();
		assertEquals("", new HistoryDatabaseHelper(a).getDateProperty(mNewer.getPath()));
		// DeletedIndex reports the deleted ball, 0.
		assertEquals(0, shadowOf(a).getResultIntent().getIntExtra("DeletedIndex", -1));

		shadowOf(mCaracal).receiveResult(mRequest, Activity.RESULT_OK, shadowOf(a).getResultIntent());
		// After the result, the grid holds one ball and the main activity starts a new preview at
		// index 0 that lists the older picture first.
		assertEquals(1, mPanel.mExGridView.getItemCount());
		Intent reopened = shadowOf(mCaracal).getNextStartedActivity();
		assertEquals(0, reopened.getIntExtra("index", -1));
		assertEquals(mOlder.getPath(), reopened.getStringArrayListExtra("SavedFilePathList").get(0));
		// The ball left has moved to index 0.
		PreviewPanel p = panel(tapBall(0));
		assertEquals(0, mRequest.getIntExtra("index", -1));
		assertEquals(mOlder.getPath(), p.getCurrentFilePath());
	}

	@Test
	public void propertyShowsNameSizeAndVideoDateAndShareSendsTheMediaStoreUri() {
		PicturePreviewActivity a = tapBall(0);
		shadowOf(a).clickMenuItem(R.id.menu_property);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("mpeg4_40(1).jpg", ((TextView) d.findViewById(R.id.TextView01)).getText().toString());
		// The saved picture is 160 by 120, shown as "160x120".
		assertEquals("160x120", ((TextView) d.findViewById(R.id.TextView0201)).getText().toString());
		assertEquals("2011/05/06 07:08:09", ((TextView) d.findViewById(R.id.TextView0301)).getText().toString());

		shadowOf(a).clickMenuItem(R.id.menu_share);
		Intent send = shadowOf(a).getNextStartedActivity();
		// The share intent may come wrapped in a chooser, so the inner intent is unwrapped first.
		if (Intent.ACTION_CHOOSER.equals(send.getAction())) send = send.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/jpeg", send.getType());
		Cursor c = a.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] {MediaStore.Images.Media._ID},
				MediaStore.Images.Media.DATA + " = ?", new String[] {mNewer.getPath()}, null);
		assertTrue(c.moveToFirst());
		// EXTRA_STREAM must be the content Uri of the picture's MediaStore row, built from its
		// _ID.
		assertEquals(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, c.getLong(0)),
				send.getParcelableExtra(Intent.EXTRA_STREAM));
		c.close();
	}

	private static void touch(PreviewPanel p, int action, float x, float y) {
		// Events go straight to the panel's onTouch with zero times.
		p.onTouch(p, MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	/** Where the picture is drawn, in the panel's coordinates, once laid out. */
	private static RectF drawn(PreviewPanel p) {
		// Idling first lets layout run, so the view's position and image matrix are current.
		ShadowLooper.idleMainLooper();
		ImageView v = (ImageView) p.findViewById(R.id.zoom_picture);
		RectF r = new RectF(v.getDrawable().getBounds());
		// The drawable's bounds are mapped through the image matrix and then moved by the view's
		// offset, which gives the picture's rectangle in panel coordinates.
		v.getImageMatrix().mapRect(r);
		r.offset(v.getLeft(), v.getTop());
		return r;
	}

	@Test
	public void aSwipeStepsAndALongPressDragZoomsThenADragPansAndResetUndoes() throws Exception {
		final PreviewPanel p = panel(tapBall(0));
		RectF fitted = drawn(p);	// fills the panel's width, its height kept in proportion
		assertEquals(p.getWidth(), fitted.width(), 1);
		// The 160 by 120 picture keeps its 4:3 shape, so its height is three quarters of its
		// width, within one pixel.
		assertEquals(fitted.width() * 3 / 4, fitted.height(), 1);
		assertTrue(fitted.left >= 0 && fitted.top >= 0 && fitted.bottom <= p.getHeight());
		touch(p, MotionEvent.ACTION_DOWN, 300, 100);
		// A 200 px leftward swipe steps from the newer picture on ball 0 to the older one.
		touch(p, MotionEvent.ACTION_MOVE, 100, 80);
		touch(p, MotionEvent.ACTION_UP, 100, 80);
		assertEquals(mOlder.getPath(), p.getCurrentFilePath());
		touch(p, MotionEvent.ACTION_DOWN, 100, 100);	// straight across, back
		touch(p, MotionEvent.ACTION_MOVE, 300, 100);
		touch(p, MotionEvent.ACTION_UP, 300, 100);
		assertEquals(mNewer.getPath(), p.getCurrentFilePath());

		final Vibrator vibrator = (Vibrator) mCaracal.getSystemService(Context.VIBRATOR_SERVICE);
		touch(p, MotionEvent.ACTION_DOWN, 100, 200);
		// Waits until the vibrator has run for 100 ms, which shows the long press was recognised
		// before the finger moves.
		TestSupport.waitFor(() -> shadowOf(vibrator).getMilliseconds() == 100, 5000);	// the long press is felt
		touch(p, MotionEvent.ACTION_MOVE, 100, 180);
		touch(p, MotionEvent.ACTION_UP, 100, 180);
		ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) p.findViewById(R.id.zoom_picture).getLayoutParams();
		// After the long-press drag, all four margins are negative, so the picture's view reaches
		// past the panel on every side.
		assertTrue(lp.leftMargin < 0 && lp.topMargin < 0 && lp.rightMargin < 0 && lp.bottomMargin < 0);
		RectF zoomed = drawn(p);
		assertTrue(zoomed.width() > fitted.width() && zoomed.height() > fitted.height());
		View reset = p.findViewById(R.id.default_button);
		assertEquals(View.VISIBLE, reset.getVisibility());

		int left = lp.leftMargin, right = lp.rightMargin;
		touch(p, MotionEvent.ACTION_DOWN, 100, 200);
		// Two moves of 15 px each add up to a 30 px drag on both axes.
		touch(p, MotionEvent.ACTION_MOVE, 115, 215);	// a drag on a zoomed picture pans
		touch(p, MotionEvent.ACTION_MOVE, 130, 230);
		touch(p, MotionEvent.ACTION_UP, 130, 230);
		assertEquals(left + 30, lp.leftMargin);
		// A 30 px pan raises the left margin and lowers the right margin by the same 30, so the
		// view's width is unchanged.
		assertEquals(right - 30, lp.rightMargin);

		reset.performClick();
		assertEquals(0, lp.leftMargin);
		assertEquals(0, lp.bottomMargin);
		assertEquals(View.INVISIBLE, reset.getVisibility());
		// Reset must give back exactly the fitted rectangle measured at the start.
		assertEquals(fitted, drawn(p));
	}
}
