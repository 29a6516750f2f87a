/*
 * Robolectric tests of FrameManager.RenewFile, of how SmallFrameExecutor and BigPicExecutor
 * workers end, and of the picture shown for a frame that cannot be decoded. Clips are opened
 * through TestSupport or a SEND intent, and the seven small-frame slots are read back through the
 * activity's mFrameList. After each change of frames, the tests wait with
 * Launcher.idleUntilDecoded before the next change or check.
 */
package sony.sdna.caracal.PictureManager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;

import com.symerel.framegrabber.R;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import sony.sdna.caracal.Caracal;
import sony.sdna.caracal.Global;
import sony.sdna.caracal.SmallFrame;
import sony.sdna.caracal.TestSupport;
import stubs.Launcher;

/** RenewFile's rules, the picture of a frame that cannot be decoded (SmallFrameGetter), and how the decode workers end. */
@RunWith(RobolectricTestRunner.class)
public class FrameManagerTest {

	/**
	 * Places each small frame in a 7-slot array by its position; a slot with no frame stays 0, so
	 * a missing edge frame and frame 0 look alike here.
	 */
	private static long[] frames(Caracal c) {
		long[] f = new long[7];
		for (SmallFrame s : c.mFrameList) f[s.getPos()] = s.getFrameNum();
		return f;
	}

	@Test
	public void sameFileKeepsItsIntervalAndAFrameOutOfRangeFallsBackToTheCentre() throws Exception {
		TestSupport.hostAgreed();
		File clip = TestSupport.clip("avc.3gp");
		Caracal c = TestSupport.openShared(clip);
		FrameManager fm = c.mFrameManager;
		assertEquals(50, fm.mMaxFrame);
		assertEquals(8, fm.mInterval);

		fm.mInterval = 2;
		assertTrue(fm.RenewFile(clip.getPath(), 10));
		assertEquals(2, fm.mInterval);
		// Slot p holds 10 + (p - 3) * 2, so slot 0 is 4 and slot 6 is 16.
		assertArrayEquals(new long[] {4, 6, 8, 10, 12, 14, 16}, frames(c));
		assertTrue(Launcher.idleUntilDecoded(c, 30000));

		for (long outside : new long[] {50, -1}) {
			// Moving to 49 first means each out-of-range request starts from a frame other than
			// the expected 24.
			fm.RenewFile(clip.getPath(), 49);
			fm.RenewFile(clip.getPath(), outside);
			assertEquals(24, fm.mNowFrame);
			// With interval 2 around 24, slot p holds 24 + (p - 3) * 2, which gives 18 through 30.
			assertArrayEquals(new long[] {18, 20, 22, 24, 26, 28, 30}, frames(c));
			assertTrue(Launcher.idleUntilDecoded(c, 30000));
		}
	}

	private static Set<Thread> workers() {
		Set<Thread> s = new HashSet<Thread>();
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			// Worker threads are recognised by their class being nested in one of the two executor
			// classes.
			Class<?> owner = t.getClass().getEnclosingClass();
			if (owner == SmallFrameExecutor.class || owner == BigPicExecutor.class) s.add(t);
		}
		return s;
	}

	@Test
	public void erasingEndsEveryWorkerEvenWhilePaused() throws Exception {
		// Threads alive before the test are subtracted later, so only the workers made here are
		// counted.
		Set<Thread> before = workers();
		// Both flags stay true while the executors are built and erased, matching the paused case
		// in the test name; the finally block puts them back to false for later tests.
		Global.gNowAnimation = true;
		Global.gIsTouchedRotateArea = true;
		try {
			SmallFrameExecutor small = new SmallFrameExecutor(1);
			BigPicExecutor big = new BigPicExecutor(2);
			Set<Thread> mine = workers();
			mine.removeAll(before);
			// Between them, the executors built with 1 and 2 must add exactly three worker
			// threads.
			assertEquals(3, mine.size());
			small.eraseExecutor();
			big.eraseExecutor();
			for (Thread t : mine) {
				t.join(2000);
				assertFalse(t.isAlive());
			}
		} finally {
			Global.gNowAnimation = false;
			Global.gIsTouchedRotateArea = false;
		}
	}

	@Test
	public void aFrameThatCannotBeDecodedShowsTheDummyPicture() throws Exception {
		TestSupport.hostAgreed();
		File clip = TestSupport.clip("mpeg4.mp4");
		try (RandomAccessFile f = new RandomAccessFile(clip, "rw")) {
			// the index (moov) stays, so the clip opens; the pictures (mdat) are blanked
			f.seek(44);
			// A new byte array is all zeros, so this range of the file is overwritten with zeros.
			f.write(new byte[30277 - 44]);
		}
		Intent send = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(clip));
		Caracal c = Robolectric.buildActivity(Caracal.class, send).setup().get();
		assertTrue(Launcher.idleUntilDecoded(c, 30000));
		assertEquals(7, c.mFrameList.size());
		for (SmallFrame s : c.mFrameList) {
			ImageView v = (ImageView) s.getLayout().findViewById(R.id.ImageView01);
			// Every slot's bitmap must come from the dummypic resource rather than from a decode.
			assertEquals(R.drawable.dummypic, shadowOf(((BitmapDrawable) v.getDrawable()).getBitmap()).getCreatedFromResId());
		}
	}
}
