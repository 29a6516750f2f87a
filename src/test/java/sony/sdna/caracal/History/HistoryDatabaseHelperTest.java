/*
 * Fills the history with 111 saves and re-saves one path. It checks that each path keeps one row
 * with the latest date, only the 110 newest rows remain, and getHistory orders them newest first.
 * It then checks that db.xml, rewritten on delete, lists only rows whose file still exists.
 */
package sony.sdna.caracal.History;

import static org.junit.Assert.*;

import android.os.Environment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sony.sdna.caracal.SavedFileInfo;

/** The history rules J10, J13 and J16 rest on. */
@RunWith(RobolectricTestRunner.class)
public class HistoryDatabaseHelperTest {

	private static String path(int i) {
		return new File(Environment.getExternalStorageDirectory(), "pics/" + i + ".jpg").getPath();
	}

	@Test
	public void onePathOneRowNewest110KeptAndDbXmlListsExistingNewestFirst() throws Exception {
		HistoryDatabaseHelper db = new HistoryDatabaseHelper(RuntimeEnvironment.getApplication());
		new File(path(0)).getParentFile().mkdirs();
		// Save time i makes path(i) newer as i grows. The 111th insert pushes the oldest row,
		// path(1), out of the 110 kept.
		for (int i = 1; i <= 111; i++) {
			new File(path(i)).createNewFile();
			db.insertHistory(path(i), "/v.mp4", i, "d" + i, i);
		}
		// Saving path(50) again at time 200 updates its single row, so it becomes the newest and
		// takes the date "again".
		db.insertHistory(path(50), "/v.mp4", 50, "again", 200);
		ArrayList<SavedFileInfo> list = new ArrayList<SavedFileInfo>();
		db.getHistory(list);
		assertEquals(110, list.size());
		assertEquals(path(50), list.get(0).savedFilePath);
		assertEquals(path(111), list.get(1).savedFilePath);
		assertEquals(path(2), list.get(109).savedFilePath);
		assertEquals("again", db.getDateProperty(path(50)));
		assertEquals("d2", db.getDateProperty(path(2)));
		// A path with no row gives an empty date string, not null.
		assertEquals("", db.getDateProperty(path(1)));

		assertTrue(new File(path(111)).delete());
		// Deleting row 110 and the file of 111 leaves 108 listed rows. With two opening lines and
		// one closing line that makes 111 lines, and entries 2 to 109 run from path(50) through
		// path(109) down to path(2).
		db.deleteHistory(path(110));
		String xml = new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "framegrabber/db.xml").toPath()));
		String[] lines = xml.split("\n");
		assertEquals(2 + 108 + 1, lines.length);
		assertTrue(lines[2].contains("file=\"" + path(50) + "\" original_file=\"/v.mp4\" original_frameno=\"50\""));
		assertTrue(lines[3].contains("file=\"" + path(109) + "\""));
		assertTrue(lines[109].contains("file=\"" + path(2) + "\""));
	}
}
