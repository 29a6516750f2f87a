/*
 * Robolectric tests that put video clips and other files on emulated external storage, run
 * MediaScanner.scan, and then read back what the media provider lists. The helper indexed queries
 * the external video table ordered by the stored path and keeps only the file names. Both tests
 * treat scanner.connection becoming null as the end of a scan, and query only after that.
 */
package sony.sdna.caracal;

import static org.junit.Assert.*;

import android.database.Cursor;
import android.provider.MediaStore;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import com.android.internal.os.BackgroundThread;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J19: scanning external storage for videos. */
@RunWith(RobolectricTestRunner.class)
public class MediaScannerTest {

	/** Names of the videos the media provider lists, in path order. */
	private static List<String> indexed() {
		List<String> names = new ArrayList<String>();
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Video.Media.DATA }, null, null, MediaStore.Video.Media.DATA);
		while (c.moveToNext()) names.add(new File(c.getString(0)).getName());
		c.close();
		return names;
	}

	@Test
	public void scanHandsEveryVideoToTheScannerThenCloses() throws Exception {
		TestSupport.hostAgreed();
		File mp4 = TestSupport.clip("mpeg4.mp4");
		TestSupport.clip("avc.3gp");
		File sub = new File(mp4.getParentFile(), "sub");
		sub.mkdirs();
		Files.copy(mp4.toPath(), new File(sub, "deep.mp4").toPath());
		Files.copy(mp4.toPath(), new File(sub, "UPPER.MP4").toPath());
		Files.write(new File(sub, "notes.txt").toPath(), new byte[] { 1 });

		MediaScanner scanner = new MediaScanner(RuntimeEnvironment.getApplication());
		scanner.scan();
		TestSupport.waitFor(() -> scanner.connection == null, 20000);
		// UPPER.MP4 and notes.txt are absent from the expected list, so the test requires that
		// neither is indexed while the nested sub/deep.mp4 is.
		assertEquals(List.of("avc.3gp", "mpeg4.mp4", "deep.mp4"), indexed());
	}

	@Test
	public void resumeScanStopsAfterTheCurrentFile() throws Exception {
		TestSupport.hostAgreed();
		TestSupport.clip("avc.3gp");
		TestSupport.clip("mpeg4.mp4");
		// Holds the scanner's thread so the stop is asked before the first file completes.
		CountDownLatch hold = new CountDownLatch(1);
		// The task occupies the executor until hold.countDown runs, so scanner work posted to the
		// same executor waits until after resumeScan has been called.
		BackgroundThread.getExecutor().execute(() -> {
			try {
				// An interrupt only ends the wait early and is otherwise ignored.
				hold.await();
			} catch (InterruptedException e) {
			}
		});

		MediaScanner scanner = new MediaScanner(RuntimeEnvironment.getApplication());
		scanner.scan();		// the first file is handed over as the connection comes up
		scanner.resumeScan();
		hold.countDown();
		TestSupport.waitFor(() -> scanner.connection == null, 20000);
		// Two clips are on storage, so one indexed entry proves the scan stopped after the file
		// handed over when the connection came up.
		assertEquals(1, indexed().size());
	}
}
