/*
 * Exercises saving the current frame. setUp has the host agree and opens a shared copy of
 * mpeg4.mp4; the tests then tap the top area to open the save panel and press save. They check the
 * JPEG written, its EXIF date, the MediaStore description, the history table and db.xml, the toast
 * and the vibration. They also cover the next free name, failure when a file blocks the folder,
 * cancelling through back and a question, and the grid holding the newest 50 in preview order.
 * Save results are awaited with TestSupport.waitFor, which idles the main looper while polling.
 */
package sony.sdna.caracal;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.ExifInterface;
import android.os.Environment;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.symerel.framegrabber.R;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import sony.sdna.caracal.History.HistoryDatabaseHelper;
import sony.sdna.caracal.SavePanel.SavePanel;
import sony.sdna.caracal.SavePanel.SavedBall;

/** J10, J11: saving the current frame, and the rules the save panel rests on. */
@RunWith(RobolectricTestRunner.class)
public class SaveFrameTest {

	/**
	 * The activity opened in setUp, showing the clip's frames.
	 */
	private Caracal mCaracal;
	private File mDir;

	@Before
	public void setUp() throws Exception {
		TestSupport.hostAgreed();
		mCaracal = TestSupport.openShared(TestSupport.clip("mpeg4.mp4"));
		// The folder on external storage where saved pictures are expected.
		mDir = new File(Environment.getExternalStorageDirectory(), "FrameGrabber");
	}

	private void back() {
		// Only a key down is sent; the main screen acts on it alone in these tests.
		mCaracal.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	private void saveWithBack(final SavePanel p, final int balls) throws Exception {
		p.mSaveButton.performClick();
		back();		// ignored while saving
		assertTrue(p.isOpen);
		// The panel must still be open after back. The wait ends when the grid holds the expected
		// number of saved balls, one more per finished save.
		TestSupport.waitFor(() -> p.mExGridView.getItemCount() == balls, 10000);
	}

	@Test
	public void savesTheFrameFullSizeWithExifMediaStoreAndHistory() throws Exception {
		SavePanel p = TestSupport.tapTop(mCaracal);
		assertTrue(p.isOpen);
		assertEquals(Color.BLACK, ((ColorDrawable) p.getBackground()).getColor());
		saveWithBack(p, 1);

		// The name is the clip's base name plus the current frame number, 24 after opening this
		// clip.
		File pic = new File(mDir, "mpeg4_24.jpg");
		BitmapFactory.Options o = new BitmapFactory.Options();
		// Reads only the bounds; 160x120 is the clip's full frame size, so the picture is not
		// scaled.
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(pic.getPath(), o);
		assertEquals(160, o.outWidth);
		assertEquals(120, o.outHeight);
		assertEquals("2011:05:06 07:08:09", new ExifInterface(pic.getPath()).getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL));
		// Finds the picture in MediaStore by file path; its description holds the source video
		// path and the frame number on two lines.
		Cursor cur = mCaracal.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] {MediaStore.Images.Media.DESCRIPTION}, MediaStore.Images.Media.DATA + " = ?",
				new String[] {pic.getPath()}, null);
		assertTrue(cur.moveToFirst());
		String video = TestSupport.clip("mpeg4.mp4").getPath();
		assertEquals("OriginalSource:" + video + "\nFrameNumber:24", cur.getString(0));
		cur.close();
		ArrayList<SavedFileInfo> history = new ArrayList<SavedFileInfo>();
		new HistoryDatabaseHelper(mCaracal).getHistory(history);
		assertEquals(pic.getPath(), history.get(0).savedFilePath);
		assertEquals(video, history.get(0).originalVideoPath);
		assertEquals(24, history.get(0).originalFrameNumber);
		// The save is also recorded in db.xml under framegrabber (lower case, unlike the picture
		// folder), with file, original_file and original_frameno in that order.
		String xml = new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "framegrabber/db.xml").toPath()));
		assertTrue(xml, xml.contains("file=\"" + pic.getPath() + "\" original_file=\"" + video + "\" original_frameno=\"24\""));
		assertEquals(mCaracal.getString(R.string.save_saved, "mpeg4_24.jpg"), ShadowToast.getTextOfLatestToast());
		Vibrator vibrator = (Vibrator) mCaracal.getSystemService(Context.VIBRATOR_SERVICE);
		// With save_check_key at its default of on, a save vibrates for 200 ms.
		assertEquals(200, shadowOf(vibrator).getMilliseconds());

		// The same frame again takes the next free name; no vibration once save_check_key is off.
		vibrator.cancel();
		PreferenceManager.getDefaultSharedPreferences(mCaracal).edit().putBoolean("save_check_key", false).commit();
		saveWithBack(p, 2);
		// A second save of the same frame gets "(1)" before the extension.
		assertTrue(new File(mDir, "mpeg4_24(1).jpg").exists());
		assertFalse(shadowOf(vibrator).isVibrating());

		// Back closes the panel once the save is over; a tap opens and closes it.
		back();
		// The wait also covers the closing animation, so the next tap meets a panel at rest.
		TestSupport.waitFor(() -> !p.isOpen && !p.mNowAnimation, 5000);
		// Each tap toggles the panel: the first opens it, the second closes it.
		assertTrue(TestSupport.tapTop(mCaracal).isOpen);
		assertFalse(TestSupport.tapTop(mCaracal).isOpen);
	}

	@Test
	public void aFailedSaveShowsAnErrorAndAllowsTheNextSave() throws Exception {
		assertTrue(mDir.createNewFile());	// a file where the folder should be
		// Opens the panel from the menu instead of a tap; the panel is the last child of the
		// bottom layout.
		shadowOf(mCaracal).clickMenuItem(R.id.menu_save);
		ViewGroup bottom = (ViewGroup) mCaracal.findViewById(R.id.RelativeLayoutBottom);
		final SavePanel p = (SavePanel) bottom.getChildAt(bottom.getChildCount() - 1);
		TestSupport.waitFor(() -> p.isOpen && !p.mNowAnimation, 5000);
		p.mSaveButton.performClick();
		TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000);
		assertEquals(mCaracal.getString(R.string.alert_saveerror),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// The failed save added no ball to the grid.
		assertEquals(0, p.mExGridView.getItemCount());

		assertTrue(mDir.delete());
		// With the blocking file removed, the next save succeeds, so the failure left the panel
		// usable.
		TestSupport.save(p);
	}

	@Test
	public void backAndYesCancelAProcessedSave() throws Exception {
		// diva_sr_key on gives the processed save that this test cancels.
		PreferenceManager.getDefaultSharedPreferences(mCaracal).edit().putBoolean("diva_sr_key", true).commit();
		final SavePanel p = TestSupport.tapTop(mCaracal);
		TextView wait = (TextView) mCaracal.findViewById(R.id.TextViewWaitString);
		TextView time = (TextView) mCaracal.findViewById(R.id.TextViewWaitTime);

		// Back then No: the save goes on.
		p.mSaveButton.performClick();
		assertTrue(wait.isShown());
		assertEquals(mCaracal.getString(R.string.save_saving_wait), wait.getText().toString());
		back();
		// Back during a save asks whether to cancel instead of closing the panel.
		AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(mCaracal.getString(R.string.dialog_output_cancelling), shadowOf(question).getMessage().toString());
		question.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// No lets the save finish: one ball arrives and the wait message hides.
		TestSupport.waitFor(() -> p.mExGridView.getItemCount() == 1, 10000);
		assertFalse(wait.isShown());

		// Back then Yes, asked while the picture still slides (11 ticks of 50 ms; the question built
		// above shows at once) and so before the save task starts: the native side takes the cancel
		// at its processing step.
		final List<String> shown = new ArrayList<String>();
		time.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
			public void onTextChanged(CharSequence s, int a, int b, int c) {}
			public void afterTextChanged(Editable e) { shown.add(e.toString()); }
		});
		p.mSaveButton.performClick();
		back();
		// The second back shows the same dialog object again, so the reference from the first
		// round still works.
		assertTrue(question.isShowing());
		question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The counter counts real seconds: the main looper is held meanwhile, so the end of the save
		// queues behind its first tick.
		Thread.sleep(2000);
		// The save ends when a new alert replaces the question.
		TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != question, 10000);
		assertEquals(mCaracal.getString(R.string.alert_savecancelled),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// The wait text switched to the stopping message before it was hidden.
		assertEquals(mCaracal.getString(R.string.save_stopping_wait), wait.getText().toString());
		assertFalse(wait.isShown());
		// The watcher saw "00:01", so the counter ticked at least once while stopping.
		assertTrue(shown.toString(), shown.contains("00:01"));
		TestSupport.waitFor(() -> time.getText().length() == 0, 5000);
		// The cancelled save added neither a ball nor a file; only the first save remains.
		assertEquals(1, p.mExGridView.getItemCount());
		assertEquals(1, mDir.list().length);
	}

	@Test
	public void theGridKeepsTheNewest50InStepWithTheFileList() throws Exception {
		SavePanel p = TestSupport.tapTop(mCaracal);
		// Feeds 51 results, i from 0 to 50, straight through the callback with no real save; each
		// frame number equals i.
		for (int i = 0; i <= 50; i++) mCaracal.OnSavePictCreated("p" + i + ".jpg", "/x/p" + i + ".jpg", "/x/v.mp4", i);
		assertEquals(50, p.mExGridView.getItemCount());
		// Clicking the last cell opens the preview at index 49 with the whole path list.
		p.mExGridView.performItemClick(p.mExGridView.getItemByIndex(49), 49, 49);
		Intent preview = shadowOf(mCaracal).getNextStartedActivity();
		assertEquals(49, preview.getIntExtra("index", -1));
		ArrayList<String> paths = preview.getStringArrayListExtra("SavedFilePathList");
		assertEquals(50, paths.size());
		// Newest first: p50 sits at index 0 and p1 at 49, while p0 is dropped. The frame numbers
		// follow, so index 49 holds 1L.
		assertEquals("/x/p50.jpg", paths.get(0));
		assertEquals("/x/p1.jpg", paths.get(49));
		assertEquals(1L, ((ArrayList<?>) preview.getSerializableExtra("OriginalFrameNumList")).get(49));
		// Every grid cell shows the same path as the list entry at its index.
		for (int k = 0; k < 50; k++)
			assertEquals(paths.get(k), ((SavedBall) p.mExGridView.getItemByIndex(k)).getPicturePath());
	}
}
