package sony.sdna.caracal.PictureManager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.symerel.framegrabber.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sony.sdna.caracal.Caracal;
import sony.sdna.caracal.Global;
import sony.sdna.caracal.SmallFrame;
import sony.sdna.caracal.TestSupport;

/** J7: browsing frames by turning around the cross ball on the bottom area. */
@RunWith(RobolectricTestRunner.class)
public class MoveManagerTest {

	private Caracal mCaracal;
	private View mBottom;
	private float mCx, mCy;

	private void open() throws Exception {
		TestSupport.hostAgreed();
		mCaracal = TestSupport.openShared(TestSupport.clip("mpeg4.mp4"));
		mBottom = mCaracal.findViewById(R.id.RelativeLayoutBottom);
		// The turning centre is the cross ball's centre, as the user sees it.
		ViewGroup base = (ViewGroup) mCaracal.findViewById(R.id.RelativeLayoutBase);
		RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) base.getChildAt(base.getChildCount() - 1).getLayoutParams();
		mCx = p.leftMargin + p.width / 2f;
		mCy = p.topMargin + p.height / 2f;
	}

	private void touch(int action, double angle) {
		float x = (float) (mCx + 100 * Math.cos(angle)), y = (float) (mCy + 100 * Math.sin(angle));
		MotionEvent e = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
		shadowOf(mBottom).getOnTouchListener().onTouch(mBottom, e);
		e.recycle();
	}

	/** Turns by steps of da radians on a 100 px circle (clockwise on screen when da > 0). */
	private double turn(double from, int steps, double da, boolean release) throws Exception {
		touch(MotionEvent.ACTION_DOWN, from);
		double a = from;
		for (int i = 0; i < steps; i++) touch(MotionEvent.ACTION_MOVE, a += da);
		if (release) {
			touch(MotionEvent.ACTION_UP, a);
			TestSupport.waitFor(() -> !Global.gNowAnimation, 10000);
		}
		return a;
	}

	/** The small frames sit at 0..6 around the current frame, one interval apart, none missing. */
	private void assertStrip(long now) {
		FrameManager fm = mCaracal.mFrameManager;
		assertEquals(now, fm.mNowFrame);
		int expected = 0;
		for (int pos = 0; pos < 7; pos++) {
			long f = now + (pos - 3) * fm.mInterval;
			if (f >= 0 && f < fm.mMaxFrame) expected++;
		}
		assertEquals(expected, mCaracal.mFrameList.size());
		for (SmallFrame s : mCaracal.mFrameList) {
			assertEquals(now + (s.getPos() - 3) * fm.mInterval, s.getFrameNum());
		}
	}

	/** The big picture ends on the decode of the given frame. */
	private void assertBig(long frame) throws Exception {
		Bitmap ref = TestSupport.frame(mCaracal.mFrameManager.mFilepath, frame, Global.gViewHeight / 2, ".jpg");
		ImageView big = (ImageView) mCaracal.findViewById(R.id.ImageViewBig);
		TestSupport.waitFor(() -> big.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) big.getDrawable()).getBitmap().sameAs(ref), 10000);
	}

	private int seekbarLeft() {
		return ((RelativeLayout.LayoutParams) mCaracal.findViewById(R.id.ImageViewSeekBar).getLayoutParams()).leftMargin;
	}

	@Test
	public void turningMovesByWholeIntervalsFlicksRunOnAndStopAtTheEnds() throws Exception {
		open();
		assertStrip(24);
		assertEquals(8, mCaracal.mFrameManager.mInterval);
		int seek = seekbarLeft();

		// A third of a step clockwise: the centre frame slides toward position 2 while the finger is down.
		double a = turn(Math.PI / 2, 6, 0.04, false);
		SmallFrame centre = null;
		for (SmallFrame s : mCaracal.mFrameList) if (s.getPos() == 3) centre = s;
		int left = ((RelativeLayout.LayoutParams) centre.getLayout().getLayoutParams()).leftMargin;
		assertTrue(left < Global.gParamCal.getMarginLeft(3) && left > Global.gParamCal.getMarginLeft(2));
		touch(MotionEvent.ACTION_UP, a);
		TestSupport.waitFor(() -> !Global.gNowAnimation, 10000);
		assertStrip(24);

		// A slow clockwise turn of about 1.2 steps: one interval later; big picture and seekbar follow.
		turn(Math.PI / 2, 12, 0.08, true);
		assertStrip(32);
		assertBig(32);
		assertTrue(seekbarLeft() > seek);

		// Back counter-clockwise: frame 0 appears again at the left edge.
		turn(Math.PI / 2, 12, -0.08, true);
		assertStrip(24);

		// A long counter-clockwise turn stops at frame 0, however far it goes.
		turn(Math.PI / 2, 100, -0.08, true);
		assertStrip(0);
		assertBig(0);

		// A clockwise flick released at about 1.8 steps runs on, slows and stops on a whole step
		// before the end.
		turn(Math.PI / 2, 11, 0.16, true);
		long now = mCaracal.mFrameManager.mNowFrame;
		assertTrue(now > 16 && now < 48);
		assertStrip(now);

		// A fast flick stops at the last reachable frame.
		turn(Math.PI / 2, 4, 0.48, true);
		assertStrip(48);
		assertBig(48);

		// Zoomed in to interval 2, a turn of about 3.2 steps brings in three new frames at the edge.
		for (int i = 0; i < 2; i++) {
			mCaracal.mFrameManager.mZoomManager.zoomInFrame();
			TestSupport.waitFor(() -> !Global.gNowZoomAnimation, 10000);
		}
		turn(Math.PI / 2, 32, -0.08, true);
		assertStrip(42);
		assertBig(42);
	}
}
