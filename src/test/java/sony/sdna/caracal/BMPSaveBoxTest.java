/*
 * Checks the picture cache that is keyed by frame number. A keyframe picture stays until a true
 * picture arrives, and after that neither kind replaces it. Past fifty entries, the least recently
 * used one is dropped.
 */
package sony.sdna.caracal;

import static org.junit.Assert.*;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The small frames' picture cache. */
@RunWith(RobolectricTestRunner.class)
public class BMPSaveBoxTest {

	private static Bitmap bmp() {
		return Bitmap.createBitmap(4, 3, Bitmap.Config.RGB_565);
	}

	@Test
	public void keyframePictureIsUpgradedByTheTrueOneOnly() {
		BMPSaveBox box = new BMPSaveBox();
		Bitmap key = bmp(), truePic = bmp();
		box.add(7, key, false);
		assertEquals(Global.save_state.keyframe_pic, box.getSavedState(7));
		box.add(7, bmp(), false);
		assertSame(key, box.get(7));
		box.add(7, truePic, true);
		assertEquals(Global.save_state.true_pic, box.getSavedState(7));
		box.add(7, bmp(), false);
		assertSame(truePic, box.get(7));
		assertEquals(Global.save_state.not_exist, box.getSavedState(8));
	}

	@Test
	public void oldestIsDroppedPastFiftyAndAReadRefreshes() {
		BMPSaveBox box = new BMPSaveBox();
		for (int i = 0; i < 50; i++) box.add(i, bmp(), false);
		// Fifty adds fill the cache. Reading frame 0 makes frame 1 the least recently used, so the
		// fifty-first add evicts 1 and keeps 0.
		box.get(0);
		box.add(50, bmp(), false);
		assertNotNull(box.get(0));
		assertNull(box.get(1));
	}
}
