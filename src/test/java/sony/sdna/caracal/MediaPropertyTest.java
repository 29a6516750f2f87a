/*
 * Checks the properties dialog, the duration limit and the per-codec support rating. The dialog
 * fills eight text fields from the file, or shows unknowns apart from name, folder and an
 * unsupported rating once the duration reaches 30 minutes. checkDuration allows anything under
 * 1800000 ms. judgeSupport, reached by reflection, rates a codec and frame size as good, supported
 * or not supported.
 */
package sony.sdna.caracal;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.widget.TextView;

import com.symerel.framegrabber.R;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** J6: a video's properties, and the duration and support rules it rests on. */
@RunWith(RobolectricTestRunner.class)
public class MediaPropertyTest {

	/**
	 * Field order: name, folder, date, container, codec, size, frame rate, support rating.
	 */
	private static final int[] FIELDS = {R.id.TextView01, R.id.TextView0201, R.id.TextView0301, R.id.TextView0401,
			R.id.TextView0501, R.id.TextView0601, R.id.TextView0701, R.id.TextView0801};

	/**
	 * Shows the dialog for a path and duration and returns the eight field texts in FIELDS order.
	 */
	private static String[] shown(Caracal c, String path, long duration) {
		c.showMovieProperty(path, duration);
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		String[] s = new String[FIELDS.length];
		for (int i = 0; i < s.length; i++) s[i] = ((TextView) d.findViewById(FIELDS[i])).getText().toString();
		return s;
	}

	@Test
	public void propertyDialogShowsTheVideoOrUnknownsFromThirtyMinutes() throws Exception {
		TestSupport.hostAgreed();
		File clip = TestSupport.clip("mpeg4.mp4");
		Caracal c = Robolectric.buildActivity(Caracal.class).setup().get();
		String u = c.getString(R.string.unknown);
		assertArrayEquals(new String[] {"mpeg4.mp4", clip.getParent(), "2011/05/06 07:08:09", "MP4", "MPEG-4",
				"160x120", "25.00", c.getString(R.string.support_good)}, shown(c, clip.getPath(), 2000));
		// At 1800000 ms nothing is read from the file: only name and folder are filled, with not
		// supported as the rating.
		assertArrayEquals(new String[] {"mpeg4.mp4", clip.getParent(), u, u, u, u, u,
				c.getString(R.string.support_not_supported)}, shown(c, clip.getPath(), 1800000));
		// With a decimal comma the rate keeps its decimals.
		Locale locale = Locale.getDefault();
		// The default locale is restored in finally, so a failed assert does not leave later tests
		// with a German decimal comma.
		Locale.setDefault(Locale.GERMANY);
		try {
			assertEquals("25,00", shown(c, clip.getPath(), 2000)[6]);
		} finally {
			Locale.setDefault(locale);
		}
	}

	@Test
	public void durationIsAllowedUnderThirtyMinutes() {
		// Zero and negative durations pass. The bound is strict, so 1799999 ms passes and 1800000
		// ms, 30 minutes, fails.
		assertTrue(MediaProperty.checkDuration(0));
		assertTrue(MediaProperty.checkDuration(-5));
		assertTrue(MediaProperty.checkDuration(1799999));
		assertFalse(MediaProperty.checkDuration(1800000));
		assertFalse(MediaProperty.checkDuration(3600000));
	}

	@Test
	public void supportRatingBoundsPerCodec() throws Exception {
		MediaProperty mp = MediaProperty.getInstance(RuntimeEnvironment.getApplication());
		// judgeSupport is private, so it is called by reflection with codec, width, height and two
		// flags that must both be true.
		Method judge = MediaProperty.class.getDeclaredMethod("judgeSupport", String.class, int.class, int.class, boolean.class, boolean.class);
		judge.setAccessible(true);
		// MPEG-4 is good within 864x576 in either orientation, supported up to 1920x1088 and
		// unsupported beyond or at zero size. H.263 is good only within 864x576. AVC is supported
		// up to 1920x1088 either way. Any other codec is unsupported.
		Object[][] cases = {
				{"MPEG-4", 864, 576, true, true, R.string.support_good},
				{"MPEG-4", 576, 864, true, true, R.string.support_good},
				{"MPEG-4", 865, 576, true, true, R.string.support_supported},
				{"MPEG-4", 864, 577, true, true, R.string.support_supported},
				{"MPEG-4", 1920, 1088, true, true, R.string.support_supported},
				{"MPEG-4", 1921, 1088, true, true, R.string.support_not_supported},
				{"MPEG-4", 1920, 1089, true, true, R.string.support_not_supported},
				{"MPEG-4", 160, 0, true, true, R.string.support_not_supported},
				{"MPEG-4", 160, 120, false, true, R.string.support_not_supported},
				{"MPEG-4", 160, 120, true, false, R.string.support_not_supported},
				{"H.263", 864, 576, true, true, R.string.support_good},
				{"H.263", 865, 576, true, true, R.string.support_not_supported},
				{"AVC", 160, 120, true, true, R.string.support_supported},
				{"AVC", 1088, 1920, true, true, R.string.support_supported},
				{"AVC", 1921, 1088, true, true, R.string.support_not_supported},
				{"AVC", 0, 120, true, true, R.string.support_not_supported},
				{"vp8", 160, 120, true, true, R.string.support_not_supported}};
		for (Object[] k : cases) {
			// The codec and size form the assert message, so a failure names the case.
			assertEquals(k[0] + " " + k[1] + "x" + k[2], RuntimeEnvironment.getApplication().getString((Integer) k[5]),
					judge.invoke(mp, k[0], k[1], k[2], k[3], k[4]));
		}
	}
}
