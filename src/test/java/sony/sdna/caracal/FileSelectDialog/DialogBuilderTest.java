/*
 * Covers the video list opened from the start screen. A tap shows a spinner until a list dialog of
 * the provider's videos replaces it, with title, h:mm:ss duration and a thumbnail per row.
 * Thumbnails are cached as files in THUMB_DIR, and choosing from the menu later deletes cache
 * files no row uses. A tap on a row opens the video, and a long press shows its properties.
 * Further cases cover thumbnail work that is still running when the list closes, removing rows
 * through ExListView's adapter, and missing external storage.
 */
package sony.sdna.caracal.FileSelectDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.symerel.framegrabber.R;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import stubs.Launcher;
import sony.sdna.caracal.Caracal;
import sony.sdna.caracal.ExListView.ExListView;
import sony.sdna.caracal.ExListView.ListLine;
import sony.sdna.caracal.SavePanel.SavedBall;
import sony.sdna.caracal.TestSupport;

/** J3 (and J6 from the list): the video list opened by a tap on the start screen. */
@RunWith(RobolectricTestRunner.class)
public class DialogBuilderTest {
	/**
	 * The thumbnail cache inside the app's data directory. The tests clear it and check files in
	 * it by name.
	 */
	private static final File THUMB_DIR = new File("/data/data/com.symerel.framegrabber/thumb");

	/** Copies and scans the clips into the media provider, as a device would have them. */
	private static void scanned(String... names) throws Exception {
		// Each clip is copied and scanned, so it gets a provider row with its duration, as on a
		// device.
		for (String name : names) {
			MediaStore.scanFile(RuntimeEnvironment.getApplication().getContentResolver(), TestSupport.clip(name));
		}
	}

	private static void tapStartScreen(Caracal caracal) {
		// Only an ACTION_DOWN at (100,100) is sent. The start screen opens the list on the down
		// alone, as the spinner assert right after the tap shows.
		long now = SystemClock.uptimeMillis();
		caracal.findViewById(R.id.RelativeLayoutBottom)
				.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
	}

	/** Waits for the list dialog that follows the spinner; returns its list view. */
	private static ListView listShown(ProgressDialog spinner) throws Exception {
		// The list dialog is the first dialog shown after the spinner, so waiting for the latest
		// dialog to change is enough. The spinner must be closed by then.
		TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != spinner, 10000);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertFalse(spinner.isShowing());
		return findList(dialog.getWindow().getDecorView());
	}

	/**
	 * Depth-first search of the dialog's view tree for the first ListView. Returns null if there
	 * is none.
	 */
	private static ListView findList(View v) {
		if (v instanceof ListView) return (ListView) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			ListView l = findList(((ViewGroup) v).getChildAt(i));
			if (l != null) return l;
		}
		return null;
	}

	private static String text(ListView list, int row, int id) {
		return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
	}

	/**
	 * Returns -1 while the row still shows no bitmap, so waitFor keeps polling until the thumbnail
	 * is set.
	 */
	private static int thumbHeight(ListView list, int row) {
		Drawable d = ((ImageView) list.getChildAt(row).findViewById(R.id.ImageViewThumbnail)).getDrawable();
		return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap().getHeight() : -1;
	}

	/**
	 * The cache name is the file name, then its byte length, then .jpg. For example, a 12345-byte
	 * avc.3gp would be avc.3gp12345.jpg.
	 */
	private static File thumbOf(String name) {
		return new File(THUMB_DIR, name + new File("src/test/resources/media/" + name).length() + ".jpg");
	}

	@Test
	public void tapListsVideosByPathWithThumbnailsAndOpensTheChosenOne() throws Exception {
		TestSupport.hostAgreed();
		THUMB_DIR.mkdirs();
		for (File f : THUMB_DIR.listFiles()) f.delete();	// the data dir is the host's and outlives a run
		// A cache file for a video that is not in the list; it must survive the first listing and
		// be gone after the second.
		File stale = new File(THUMB_DIR, "gone.mp4123.jpg");
		Files.write(stale.toPath(), new byte[] { 1 });
		scanned("mpeg4.mp4", "avc.3gp");	// rows by id would put mpeg4.mp4 first
		File broken = new File(Environment.getExternalStorageDirectory(), "Movies/broken.mp4");
		Files.write(broken.toPath(), new byte[] { 1, 2, 3 });	// indexed with no duration
		MediaStore.scanFile(RuntimeEnvironment.getApplication().getContentResolver(), broken);

		Caracal caracal = Robolectric.buildActivity(Caracal.class).setup().get();
		tapStartScreen(caracal);
		ProgressDialog spinner = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(spinner.isShowing());
		assertEquals(caracal.getString(R.string.message_in_progress), shadowOf(spinner).getMessage().toString());

		ListView list = listShown(spinner);
		// Three rows, sorted by name. A clip of 2000 ms shows as 0:00:02. The broken file, indexed
		// with no duration, shows --:--:-- and never gets a 100-high thumbnail.
		assertEquals(3, list.getChildCount());
		assertEquals("avc.3gp", text(list, 0, R.id.TextViewTitle));
		assertEquals("broken.mp4", text(list, 1, R.id.TextViewTitle));
		assertEquals("mpeg4.mp4", text(list, 2, R.id.TextViewTitle));
		assertEquals("0:00:02", text(list, 0, R.id.TextViewDuration));
		assertEquals("--:--:--", text(list, 1, R.id.TextViewDuration));
		assertEquals("0:00:02", text(list, 2, R.id.TextViewDuration));
		// The middle frame, 100 high, written to the cache for each video row on screen.
		TestSupport.waitFor(() -> thumbHeight(list, 0) == 100 && thumbHeight(list, 2) == 100, 20000);
		assertTrue(thumbOf("avc.3gp").isFile());
		assertTrue(thumbOf("mpeg4.mp4").isFile());

		// A click on row 2, mpeg4.mp4, closes the list and decodes that clip into seven frames.
		list.performItemClick(list.getChildAt(2), 2, 2);
		assertTrue(Launcher.idleUntilDecoded(caracal, 30000));
		assertEquals(7, caracal.mFrameList.size());
		assertTrue(caracal.mFrameManager.mFilepath.endsWith("/mpeg4.mp4"));

		// Choosing again from the menu replaces the old dialog: the unused thumbnail goes.
		shadowOf(caracal).clickMenuItem(R.id.menu_select_file);
		listShown((ProgressDialog) ShadowDialog.getLatestDialog());
		// The second listing deletes only the stale file; the two thumbnails still in use stay in
		// the cache.
		assertFalse(stale.exists());
		assertTrue(thumbOf("avc.3gp").isFile());
		assertTrue(thumbOf("mpeg4.mp4").isFile());
	}

	@Test
	public void longPressShowsTheProperties() throws Exception {
		TestSupport.hostAgreed();
		scanned("mpeg4.mp4", "avc.3gp");
		Caracal caracal = Robolectric.buildActivity(Caracal.class).setup().get();
		tapStartScreen(caracal);
		ListView list = listShown((ProgressDialog) ShadowDialog.getLatestDialog());

		// Row 1 is mpeg4.mp4 in the sorted list. A long press shows its properties under the
		// property title and does not open the video.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 1);
		AlertDialog property = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(caracal.getString(R.string.property), shadowOf(property).getTitle().toString());
		assertEquals("mpeg4.mp4", ((TextView) property.findViewById(R.id.TextView01)).getText().toString());
		assertTrue(caracal.mFrameList.isEmpty());
	}

	@Test
	public void closingTheListWaitsForTheThumbnailBeingMade() throws Exception {
		TestSupport.hostAgreed();
		File clip = TestSupport.clip("avc.3gp");
		Caracal caracal = Robolectric.buildActivity(Caracal.class).setup().get();
		ArrayList<FileItem> items = new ArrayList<FileItem>();
		// A single item for avc.3gp with a 2000 ms duration is enough to run the creator outside
		// the dialog.
		items.add(new FileItem(clip.getPath(), 2000, new DialogBuilder(caracal, null)));
		ThumbnailCreator creator = new ThumbnailCreator(items);
		thumbOf("avc.3gp").delete();
		TestSupport.SlowDecoder slow = new TestSupport.SlowDecoder();
		slow.init();
		// The creator's own decoder is finished before the slow decoder replaces it.
		creator.mFFMpeg.finish();
		creator.mFFMpeg = slow;
		// Starts the thumbnail for item 0; the test waits until the slow decoder reports it is
		// working.
		creator.getThumbnail(0, 0);
		TestSupport.waitFor(() -> slow.working, 5000);
		// Closing while the decode runs must wait for it. The decoder must not be closed mid-work,
		// and the thumbnail file must still be written.
		creator.eraseThumbaliCreator(false);
		assertFalse(slow.closedWhileWorking);
		assertTrue(thumbOf("avc.3gp").isFile());
	}

	/**
	 * Measures and lays out at exactly 320x480, so the ListView creates its child rows and
	 * getChildCount reflects the adapter.
	 */
	private static void layout(View v) {
		v.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
		v.layout(0, 0, 320, 480);
	}

	@Test
	public void rowsLeaveTheListThroughItsAdapter() throws Exception {
		TestSupport.hostAgreed();
		Caracal caracal = Robolectric.buildActivity(Caracal.class).setup().get();
		ExListView list = new ExListView(caracal, 1);
		SavedBall[] balls = new SavedBall[3];
		// Each of the three SavedBall views ends up in its own row, as the child count of 3 shows.
		for (int i = 0; i < balls.length; i++) list.setItem(balls[i] = new SavedBall(caracal, "/x/p" + i + ".jpg", i), false);
		layout(list);
		assertEquals(3, list.getChildCount());

		// A row whose last view goes is dropped.
		((ListLine) balls[1].getParent()).removeItem(balls[1]);
		layout(list);
		assertEquals(2, list.getChildCount());
		assertSame(balls[2].getParent(), list.getChildAt(1));

		list.removeAll();
		layout(list);
		assertEquals(0, list.getChildCount());
	}

	@Test
	public void tapWithoutStorageAlerts() throws Exception {
		TestSupport.hostAgreed();
		// With the external storage marked removed, the tap shows alert_sdcard instead of the
		// spinner.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		Caracal caracal = Robolectric.buildActivity(Caracal.class).setup().get();
		tapStartScreen(caracal);
		assertEquals(caracal.getString(R.string.alert_sdcard),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
