/*
 * Checks that the seven small frames' labels follow index_list_key. With FrameNumber they show
 * frame numbers in angle brackets. After switching to TimeStump and cycling the activity through
 * stop and restart, they show minutes, seconds and hundredths.
 */
package sony.sdna.caracal;

import static org.junit.Assert.*;

import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.symerel.framegrabber.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.Launcher;

/** J9: the small frames' labels follow index_list_key. */
@RunWith(RobolectricTestRunner.class)
public class SmallFrameTest {

	private static void index(String mode) {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
				.edit().putString("index_list_key", mode).commit();
	}

	private static String[] labels(Caracal c) {
		String[] s = new String[7];
		// Each label is stored by its frame's position, so the array is in screen order whatever
		// the list order; a position above 6 would throw.
		for (SmallFrame f : c.mFrameList) s[f.getPos()] = ((TextView) f.getLayout().findViewById(R.id.TextView01)).getText().toString();
		return s;
	}

	@Test
	public void labelsShowFrameNumbersOrTimes() throws Exception {
		TestSupport.hostAgreed();
		index("FrameNumber");
		Intent send = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(TestSupport.clip("mpeg4.mp4")));
		ActivityController<Caracal> ctl = Robolectric.buildActivity(Caracal.class, send).setup();
		Caracal c = ctl.get();
		assertTrue(Launcher.idleUntilDecoded(c, 30000));
		// The frames are spaced 8 apart, starting from frame 0.
		assertArrayEquals(new String[] {"< 0 >", "< 8 >", "< 16 >", "< 24 >", "< 32 >", "< 40 >", "< 48 >"}, labels(c));

		// back from the options screen with TimeStump (25 fps: frame 8 is at 0.32 s)
		index("TimeStump");
		// Returning to the screen must reread the preference. Frame 24 at 25 fps is 0.96 s, shown
		// as "00:00.96 " with a trailing space.
		ctl.pause().stop().restart().start().resume();
		assertArrayEquals(new String[] {"00:00.00 ", "00:00.32 ", "00:00.64 ", "00:00.96 ", "00:01.28 ", "00:01.60 ", "00:01.92 "}, labels(c));
	}
}
