/*
 * Follows a saved picture back to its frame through the history screens. Three pictures are saved
 * at frame 40 of one clip, one file is deleted, the history limit is set to 1, and another clip is
 * opened. The history grid then shows one entry, and its preview request lists only the files
 * still on disk, newest first. A jump confirmed in the preview passes a result through the history
 * activity, which finishes, back to the main activity, which reopens the first clip at frame 40.
 */
package sony.sdna.caracal.History;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.symerel.framegrabber.R;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import sony.sdna.caracal.Caracal;
import sony.sdna.caracal.ExGridView.ExGridView;
import sony.sdna.caracal.PicturePreview.PicturePreviewActivity;
import sony.sdna.caracal.PicturePreview.PreviewPanel;
import sony.sdna.caracal.SavePanel.SavePanel;
import sony.sdna.caracal.TestSupport;
import stubs.Launcher;

/** J16: the history of saved pictures. */
@RunWith(RobolectricTestRunner.class)
public class HistoryActivityTest {

	@Test
	public void historyListsExistingPicturesNewestFirstAndAJumpReturnsToTheFrame() throws Exception {
		TestSupport.hostAgreed();
		File video = TestSupport.clip("mpeg4.mp4");
		Caracal caracal = TestSupport.openShared(video);
		// Moves the open clip to frame 40, which becomes part of each saved file name.
		caracal.mFrameManager.RenewFile(video.getPath(), 40);
		assertTrue(Launcher.idleUntilDecoded(caracal, 30000));
		SavePanel panel = TestSupport.tapTop(caracal);
		// Three saves of the same frame are named mpeg4_40.jpg, mpeg4_40(1).jpg and
		// mpeg4_40(2).jpg, as the asserts below show.
		for (int i = 0; i < 3; i++) TestSupport.save(panel);
		File dir = new File(Environment.getExternalStorageDirectory(), "FrameGrabber");
		// Deleting the middle file checks that the history lists only pictures that still exist.
		assertTrue(new File(dir, "mpeg4_40(1).jpg").delete());
		PreferenceManager.getDefaultSharedPreferences(caracal).edit().putString("history_list_key", "1").commit();
		// Meanwhile the user opens another clip.
		Intent share = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(TestSupport.clip("avc.3gp")));
		// A different clip is opened before the jump, so the jump has to switch the file back as
		// well as the frame.
		caracal.onNewIntent(share);
		assertTrue(Launcher.idleUntilDecoded(caracal, 30000));

		shadowOf(caracal).clickMenuItem(R.id.menu_select_history);
		Intent request = shadowOf(caracal).getNextStartedActivity();
		ActivityController<HistoryActivity> hc = Robolectric.buildActivity(HistoryActivity.class, request).setup();
		// Focus and a one-second idle let the history activity fill its grid before the views are
		// read.
		hc.windowFocusChanged(true);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		HistoryActivity history = hc.get();
		// The layout is read by position: child 2 of the base is the grid, and child 2 of child 0
		// is the count label.
		ViewGroup base = (ViewGroup) ((ViewGroup) history.findViewById(android.R.id.content)).getChildAt(0);
		ExGridView grid = (ExGridView) base.getChildAt(2);
		assertEquals(1, grid.getItemCount());
		assertEquals(history.getString(R.string.hist_left) + " 1 " + history.getString(R.string.hist_right),
				((TextView) ((ViewGroup) base.getChildAt(0)).getChildAt(2)).getText().toString());

		grid.performItemClick(grid.getItemByIndex(0), 0, 0);
		Intent previewRequest = shadowOf(history).getNextStartedActivity();
		String newest = new File(dir, "mpeg4_40(2).jpg").getPath();
		// The deleted (1) file is left out, and the two remaining paths come newest first.
		assertEquals(Arrays.asList(newest, new File(dir, "mpeg4_40.jpg").getPath()),
				previewRequest.getStringArrayListExtra("SavedFilePathList"));
		PicturePreviewActivity preview = Robolectric.buildActivity(PicturePreviewActivity.class, previewRequest).setup().get();
		PreviewPanel p = (PreviewPanel) ((ViewGroup) preview.findViewById(android.R.id.content)).getChildAt(0);
		// The history limit of 1 holds the preview on the first picture.
		assertEquals(View.INVISIBLE, p.findViewById(R.id.next_button).getVisibility());
		p.findViewById(R.id.next_button).performClick();
		assertEquals(newest, p.getCurrentFilePath());

		shadowOf(preview).clickMenuItem(R.id.menu_jump);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// Each result is handed on by hand: preview to history, which finishes, then history to
		// the main activity, which reopens the clip at frame 40.
		shadowOf(history).receiveResult(previewRequest, Activity.RESULT_OK, shadowOf(preview).getResultIntent());
		assertTrue(history.isFinishing());
		shadowOf(caracal).receiveResult(request, Activity.RESULT_OK, shadowOf(history).getResultIntent());
		assertEquals(video.getPath(), caracal.mFrameManager.mFilepath);
		assertEquals(40, caracal.mFrameManager.mNowFrame);
	}
}
