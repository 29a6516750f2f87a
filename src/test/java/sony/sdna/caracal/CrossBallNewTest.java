package sony.sdna.caracal;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.symerel.framegrabber.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVibrator;

import sony.sdna.caracal.PictureManager.FrameManager;

/** J8: stepping and zooming with the cross ball. */
@RunWith(RobolectricTestRunner.class)
public class CrossBallNewTest {

	private Caracal mCaracal;
	private View mBall;

	private void touch(int action, float dx, float dy) {
		MotionEvent e = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, dx, dy, 0);
		shadowOf(mBall).getOnTouchListener().onTouch(mBall, e);
		e.recycle();
	}

	private void drag(float dx, float dy) {
		touch(MotionEvent.ACTION_DOWN, 0, 0);
		touch(MotionEvent.ACTION_MOVE, dx, dy);
	}

	/** Releases the ball and waits for the last animation to end. */
	private void release() throws Exception {
		touch(MotionEvent.ACTION_UP, 0, 0);
		TestSupport.waitFor(() -> !Global.gNowZoomAnimation && !Global.gNowAnimation, 10000);
	}

	/** Keeps idling for a while (long enough for several more steps) to see that nothing moves on. */
	private static void hold(long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		TestSupport.waitFor(() -> System.currentTimeMillis() > end, ms + 5000);
	}

	private void vibration(boolean on) {
		PreferenceManager.getDefaultSharedPreferences(mCaracal).edit().putBoolean("timescale_check_key", on).commit();
		ShadowVibrator.reset();
	}

	private void assertStrip(long now, long interval) {
		FrameManager fm = mCaracal.mFrameManager;
		assertEquals(now, fm.mNowFrame);
		assertEquals(interval, fm.mInterval);
		int expected = 0;
		for (int pos = 0; pos < 7; pos++) {
			long f = now + (pos - 3) * interval;
			if (f >= 0 && f < fm.mMaxFrame) expected++;
		}
		assertEquals(expected, mCaracal.mFrameList.size());
		for (SmallFrame s : mCaracal.mFrameList) {
			assertEquals(now + (s.getPos() - 3) * interval, s.getFrameNum());
		}
	}

	private FrameManager open() throws Exception {
		TestSupport.hostAgreed();
		mCaracal = TestSupport.openShared(TestSupport.clip("mpeg4.mp4"));
		ViewGroup base = (ViewGroup) mCaracal.findViewById(R.id.RelativeLayoutBase);
		ViewGroup cross = (ViewGroup) base.getChildAt(base.getChildCount() - 1);
		mBall = cross.getChildAt(cross.getChildCount() - 1);
		return mCaracal.mFrameManager;
	}

	@Test
	public void stepsRightAndLeftToTheEndsAndZoomsInAndOut() throws Exception {
		FrameManager fm = open();
		assertStrip(24, 8);

		Vibrator vibrator = (Vibrator) mCaracal.getSystemService(Context.VIBRATOR_SERVICE);

		// Right: one interval after another until the last reachable frame, then it stays; each
		// step vibrates when the option is on.
		vibration(true);
		drag(100, 10);
		TestSupport.waitFor(() -> fm.mNowFrame == 48, 10000);
		hold(600);
		release();
		assertStrip(48, 8);
		assertEquals(50, shadowOf(vibrator).getMilliseconds());

		// Left: back to frame 0 and no further, without vibration when the option is off.
		vibration(false);
		drag(-100, 0);
		TestSupport.waitFor(() -> fm.mNowFrame == 0, 10000);
		hold(600);
		release();
		assertStrip(0, 8);
		assertEquals(0, shadowOf(vibrator).getMilliseconds());

		// Up: the interval halves down to 1 and stops there.
		vibration(true);
		drag(10, -60);
		TestSupport.waitFor(() -> fm.mInterval == 1 && !Global.gNowZoomAnimation, 10000);
		hold(1000);
		release();
		assertStrip(0, 1);
		assertEquals(50, shadowOf(vibrator).getMilliseconds());

		// Down: the interval doubles.
		vibration(false);
		drag(0, 60);
		TestSupport.waitFor(() -> fm.mInterval != 1, 10000);
		assertEquals(2, fm.mInterval);
		release();
		assertStrip(0, 2);
		assertEquals(0, shadowOf(vibrator).getMilliseconds());
	}

	@Test
	public void aDragPastHalfTheWidthStillStepsAndACancelledTouchStopsIt() throws Exception {
		FrameManager fm = open();
		drag(100, 0);
		touch(MotionEvent.ACTION_MOVE, Global.gViewWidth, 0);
		TestSupport.waitFor(() -> fm.mNowFrame >= 32, 10000);
		touch(MotionEvent.ACTION_CANCEL, 0, 0);
		long at = fm.mNowFrame;
		hold(600);
		assertStrip(at, 8);
	}
}
