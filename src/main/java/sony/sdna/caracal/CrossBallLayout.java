/*
 * Builds a square touch control entirely from code: a cross image in the middle, four ball images
 * above, left, right and below it, and a movable center ball layered over the whole square. The
 * constructor derives every size from one side length, creates the image views, assembles the
 * nested layouts and starts with the cross and its balls hidden. Callers take the root layout,
 * move the center ball by margins and switch among SetLayout* states that swap the ball images,
 * their visibility and their margins. Each Pre state restores the 10 px ball margins that the
 * matching non-Pre state zeroes, and startAnimation plays a short pulse on one ball, optionally
 * with a vibration.
 */
package sony.sdna.caracal;

import android.content.Context;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.animation.AnimationSet;
import android.view.animation.CycleInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.symerel.framegrabber.R;

public class CrossBallLayout {
	private RelativeLayout crossBallLayout;
	private RelativeLayout mCenterBallBase;
	private RelativeLayout mCenterBall;
	/**
	 * Kept as a field so SetCenterBallPos can change its left/top margins and reapply it; those
	 * margins place the center ball relative to the root's top-left corner.
	 */
	private RelativeLayout.LayoutParams mCenterBallParam;
	private RelativeLayout.LayoutParams mCrossParam;
	private RelativeLayout.LayoutParams mLeftBallParam;
	private RelativeLayout.LayoutParams mRightBallParam;
	private RelativeLayout.LayoutParams mZoomInBallParam;
	private RelativeLayout.LayoutParams mZoomOutBallParam;
	private ImageView mCross;
	private ImageView mLeftView;
	private ImageView mRightView;
	private ImageView mZoomInView;
	private ImageView mZoomOutView;
	/**
	 * Stays 0 until the constructor derives these sizes; every layout param below depends on them.
	 */
	private int mSignBallSize = 0;
	private int mCenterBallSize = 0;
	private int mCrossSize = 0;
	private int mDefaultMargin = 0;
	private int mSize;
	private Context mContext;
	/**
	 * Obtained once in the constructor and used only by startAnimation.
	 */
	Vibrator vibrator;

	/**
	 * With size 200 the balls are 50, the center ball 40, the cross 200 - 2*50 = 100 and the
	 * default margin (200 - 40) / 2 = 80, so the rows are 50 + 100 + 50 = 200 high. Integer
	 * division floors: size 203 gives 50, 40, 103 and 81. The sizes must be set before
	 * InitMemberFunc, and InitMemberFunc must run before SetCrossBallLayout, which adds and hides
	 * these views.
	 */
	public CrossBallLayout(Context context, int size) {
		mContext = context;
		mSize = size;
		vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
		mSignBallSize = mSize / 4;
		mCenterBallSize = mSize / 5;
		mCrossSize = mSize - mSignBallSize * 2;
		mDefaultMargin = (mSize - mCenterBallSize) / 2;
		InitMemberFunc(context);
		SetCrossBallLayout(context);
	}
	
	public RelativeLayout getCrossBallLayout() {
		return crossBallLayout;
	}

	/**
	 * Each ball sits in a square slot of mSignBallSize with a 10 px margin on every side, so its
	 * image is inset. The non-Pre states zero one ball's margin so that ball fills its whole slot,
	 * which is what makes it look enlarged.
	 */
	private void InitMemberFunc(Context context) {
		mZoomInView = new ImageView(context);
		mZoomInView.setImageResource(R.drawable.zoom_in_ball);
		mZoomInView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		mZoomInBallParam = new RelativeLayout.LayoutParams(mSignBallSize, mSignBallSize);
		mZoomInBallParam.setMargins(10, 10, 10, 10);

		mZoomOutView = new ImageView(context);
		mZoomOutView.setImageResource(R.drawable.zoom_out_ball);
		mZoomOutView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		mZoomOutBallParam = new RelativeLayout.LayoutParams(mSignBallSize, mSignBallSize);
		mZoomOutBallParam.setMargins(10, 10, 10, 10);

		mRightView = new ImageView(context);
		mRightView.setImageResource(R.drawable.right_ball);
		mRightView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		mRightBallParam = new RelativeLayout.LayoutParams(mSignBallSize, mSignBallSize);
		mRightBallParam.setMargins(10, 10, 10, 10);

		mLeftView = new ImageView(context);
		mLeftView.setImageResource(R.drawable.left_ball);
		mLeftView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		mLeftBallParam = new RelativeLayout.LayoutParams(mSignBallSize, mSignBallSize);
		mLeftBallParam.setMargins(10, 10, 10, 10);

		mCross = new ImageView(context);
		mCross.setImageResource(R.drawable.cross);
		mCross.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		mCrossParam = new RelativeLayout.LayoutParams(mCrossSize, mCrossSize);
		// The cross keeps a fixed 15 px inset inside its square; no state method changes it.
		mCrossParam.setMargins(15, 15, 15, 15);

		mCenterBallParam = new RelativeLayout.LayoutParams(mCenterBallSize,
				mCenterBallSize);
		// Centers the ball in the square: with size 200 it spans 80 to 120 on both axes, the same
		// position as GetDefaultMargin.
		mCenterBallParam.setMargins((mSize - mCenterBallSize) / 2,
				(mSize - mCenterBallSize) / 2, 0, 0);

		// An empty RelativeLayout that callers reach through getCenterBallBase; it is placed at
		// the center and never moved by SetCenterBallPos.
		mCenterBallBase = new RelativeLayout(context);
	}

	/**
	 * The three rows go into a vertical LinearLayout first, and the center ball and its base are
	 * added to the root after it, so they are drawn on top of the cross.
	 */
	private void SetCrossBallLayout(Context context) {
		crossBallLayout = new RelativeLayout(context);
		LinearLayout lBase = new LinearLayout(context);
		lBase.setOrientation(LinearLayout.VERTICAL);
		crossBallLayout.addView(lBase, LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);

		// Top Layout
		LinearLayout topBase = new LinearLayout(context);
		topBase.setOrientation(LinearLayout.HORIZONTAL);
		lBase.addView(topBase, LinearLayout.LayoutParams.MATCH_PARENT, mSignBallSize);

		RelativeLayout top = new RelativeLayout(context);
		LinearLayout.LayoutParams topParams = new LinearLayout.LayoutParams(mSignBallSize,mSignBallSize);
		// Centers the top slot horizontally: (200 - 50) / 2 = 75, so it spans 75 to 125, the same
		// column as the middle of the cross.
		topParams.setMargins((mSize - mSignBallSize) / 2, 0, 0, 0);
		topBase.addView(top, topParams);
		top.addView(mZoomInView, mZoomInBallParam);

		LinearLayout middleBase = new LinearLayout(context);
		middleBase.setOrientation(LinearLayout.HORIZONTAL);
		lBase.addView(middleBase, LinearLayout.LayoutParams.MATCH_PARENT, mCrossSize);

		RelativeLayout left = new RelativeLayout(context);
		LinearLayout.LayoutParams leftParams = new LinearLayout.LayoutParams(mSignBallSize,	mSignBallSize);
		// Centers the left slot vertically within the middle row: (100 - 50) / 2 = 25.
		leftParams.setMargins(0, (mCrossSize - mSignBallSize) / 2, 0, 0);
		middleBase.addView(left, leftParams);
		left.addView(mLeftView, mLeftBallParam);

		RelativeLayout center = new RelativeLayout(context);
		// The cross square is mCrossSize wide, so left, cross and right fill the middle row
		// exactly: 50 + 100 + 50 = 200.
		RelativeLayout.LayoutParams centerParams = new RelativeLayout.LayoutParams(
				mCrossSize, mCrossSize);
		middleBase.addView(center, centerParams);
		center.addView(mCross, mCrossParam);

		RelativeLayout right = new RelativeLayout(context);
		LinearLayout.LayoutParams rightParams = new LinearLayout.LayoutParams(
				mSignBallSize, mSignBallSize);
		rightParams.setMargins(0, (mCrossSize - mSignBallSize) / 2, 0, 0);
		middleBase.addView(right, rightParams);
		right.addView(mRightView, mRightBallParam);

		LinearLayout bottomBase = new LinearLayout(context);
		bottomBase.setOrientation(LinearLayout.HORIZONTAL);
		lBase.addView(bottomBase, LinearLayout.LayoutParams.MATCH_PARENT,mSignBallSize);

		RelativeLayout bottom = new RelativeLayout(context);
		LinearLayout.LayoutParams bottomParams = new LinearLayout.LayoutParams(
				mSignBallSize, mSignBallSize);
		// Same horizontal centering as the top slot, so zoom-in and zoom-out line up vertically.
		bottomParams.setMargins((mSize - mSignBallSize) / 2, 0, 0, 0);
		bottomBase.addView(bottom, bottomParams);
		bottom.addView(mZoomOutView, mZoomOutBallParam);

		// Center Ball
		mCenterBall = new RelativeLayout(context);
		ImageView view = new ImageView(context);
		view.setImageResource(R.drawable.zoomball2);
		view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		// The ball image fills the center ball and the 10 px margin insets it.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		params.setMargins(10, 10, 10, 10);
		mCenterBall.addView(view, params);
		// Uses the shared mCenterBallParam, so later SetCenterBallPos calls move this container
		// directly.
		crossBallLayout.addView(mCenterBall, mCenterBallParam);

		// Center Base
		RelativeLayout.LayoutParams centerBallBaseParam = new RelativeLayout.LayoutParams(mCenterBallSize, mCenterBallSize);
		// Same size and margins as the center ball's starting place, so the base covers the
		// resting position and stays there while the ball moves.
		centerBallBaseParam.setMargins(mDefaultMargin, mDefaultMargin, 0, 0);
		crossBallLayout.addView(mCenterBallBase, centerBallBaseParam);

		// Hiding here also resets the ball margins and images, so the control always starts in its
		// neutral state.
		SetCrossVisible(false);
	}

	public RelativeLayout getCenterBallBase() {
		return mCenterBallBase;
	}

	/**
	 * Any later SetLayout* call sets the cross image again and overwrites this one.
	 */
	public void setCrossImage(int imageResId) {
		if (mCross != null) {
			mCross.setImageResource(imageResId);
		}
	}

	/**
	 * Right and bottom margins are always 0; passing GetDefaultMargin() for both puts the ball
	 * back at the center.
	 */
	public void SetCenterBallPos(int leftMargin, int topMargin) {
		mCenterBallParam.setMargins(leftMargin, topMargin, 0, 0);
		mCenterBall.setLayoutParams(mCenterBallParam);
	}

	public int GetDefaultMargin() {
		return mDefaultMargin;
	}

	/**
	 * Showing changes only visibility. Hiding also resets the four ball margins to 10 and their
	 * images to the normal ones, but leaves the cross image as it was.
	 */
	public void SetCrossVisible(boolean isVisible) {
		if (isVisible) {
			mRightView.setVisibility(View.VISIBLE);
			mLeftView.setVisibility(View.VISIBLE);
			mZoomInView.setVisibility(View.VISIBLE);
			mZoomOutView.setVisibility(View.VISIBLE);
			mCross.setVisibility(View.VISIBLE);
		} else {
			mRightView.setVisibility(View.INVISIBLE);
			mLeftView.setVisibility(View.INVISIBLE);
			mZoomInView.setVisibility(View.INVISIBLE);
			mZoomOutView.setVisibility(View.INVISIBLE);
			mCross.setVisibility(View.INVISIBLE);

			mRightBallParam.setMargins(10, 10, 10, 10);
			mRightView.setLayoutParams(mRightBallParam);

			mLeftBallParam.setMargins(10, 10, 10, 10);
			mLeftView.setLayoutParams(mLeftBallParam);

			mZoomInBallParam.setMargins(10, 10, 10, 10);
			mZoomInView.setLayoutParams(mZoomInBallParam);

			mZoomOutBallParam.setMargins(10, 10, 10, 10);
			mZoomOutView.setLayoutParams(mZoomOutBallParam);

			mLeftView.setImageResource(R.drawable.left_ball);
			mRightView.setImageResource(R.drawable.right_ball);
			mZoomInView.setImageResource(R.drawable.zoom_in_ball);
			mZoomOutView.setImageResource(R.drawable.zoom_out_ball);
		}
	}
	
	/**
	 * Shows the four balls, restores their margins and the plain cross image. It does not change
	 * the ball images or the cross's visibility.
	 */
	public void SetLayoutCenter() {
		mZoomInView.setVisibility(View.VISIBLE);
		mZoomOutView.setVisibility(View.VISIBLE);
		mRightView.setVisibility(View.VISIBLE);
		mLeftView.setVisibility(View.VISIBLE);
		mRightBallParam.setMargins(10, 10, 10, 10);
		mRightView.setLayoutParams(mRightBallParam);
		mLeftBallParam.setMargins(10, 10, 10, 10);
		mLeftView.setLayoutParams(mLeftBallParam);
		mZoomInBallParam.setMargins(10, 10, 10, 10);
		mZoomInView.setLayoutParams(mZoomInBallParam);
		mZoomOutBallParam.setMargins(10, 10, 10, 10);
		mZoomOutView.setLayoutParams(mZoomOutBallParam);
		mCross.setImageResource(R.drawable.cross);
	}
	
	/**
	 * Switches to the left/right cross with both side balls in their normal image and margin and
	 * the zoom balls hidden. SetLayoutPreRight does exactly the same.
	 */
	public void SetLayoutPreLeft() {
		mCross.setImageResource(R.drawable.cross_lr);
		mZoomInView.setVisibility(View.INVISIBLE);
		mZoomOutView.setVisibility(View.INVISIBLE);
		mLeftView.setImageResource(R.drawable.left_ball);
		mRightView.setImageResource(R.drawable.right_ball);
		mRightView.setVisibility(View.VISIBLE);
		mLeftView.setVisibility(View.VISIBLE);
		mRightBallParam.setMargins(10, 10, 10, 10);
		mRightView.setLayoutParams(mRightBallParam);
		mLeftBallParam.setMargins(10, 10, 10, 10);
		mLeftView.setLayoutParams(mLeftBallParam);
	}
	
	/**
	 * Highlights the left ball with its alternate image and a zero margin, so it grows from 30 to
	 * 50 px at size 200. The right ball's margin is not touched here, so it keeps whatever the
	 * previous state set.
	 */
	public void SetLayoutLeft() {
		mCross.setImageResource(R.drawable.cross_lr);
		mZoomInView.setVisibility(View.INVISIBLE);
		mZoomOutView.setVisibility(View.INVISIBLE);
		mLeftView.setImageResource(R.drawable.left_ball2);
		mRightView.setImageResource(R.drawable.right_ball);
		mRightView.setVisibility(View.VISIBLE);
		mLeftView.setVisibility(View.VISIBLE);
		mLeftBallParam.setMargins(0, 0, 0, 0);
		mLeftView.setLayoutParams(mLeftBallParam);
	}
	
	public void SetLayoutPreRight() {
		mCross.setImageResource(R.drawable.cross_lr);
		mZoomInView.setVisibility(View.INVISIBLE);
		mZoomOutView.setVisibility(View.INVISIBLE);
		mLeftView.setImageResource(R.drawable.left_ball);
		mRightView.setImageResource(R.drawable.right_ball);
		mRightView.setVisibility(View.VISIBLE);
		mLeftView.setVisibility(View.VISIBLE);
		mRightBallParam.setMargins(10, 10, 10, 10);
		mRightView.setLayoutParams(mRightBallParam);
		mLeftBallParam.setMargins(10, 10, 10, 10);
		mLeftView.setLayoutParams(mLeftBallParam);
	}
	
	/**
	 * Mirror of SetLayoutLeft for the right ball; the left ball's margin keeps its previous value.
	 */
	public void SetLayoutRight() {
		mCross.setImageResource(R.drawable.cross_lr);
		mZoomInView.setVisibility(View.INVISIBLE);
		mZoomOutView.setVisibility(View.INVISIBLE);
		mRightView.setImageResource(R.drawable.right_ball2);
		mLeftView.setImageResource(R.drawable.left_ball);
		mRightView.setVisibility(View.VISIBLE);
		mLeftView.setVisibility(View.VISIBLE);
		mRightBallParam.setMargins(0, 0, 0, 0);
		mRightView.setLayoutParams(mRightBallParam);
	}
	
	/**
	 * Zoom counterpart of SetLayoutPreLeft: both zoom balls are shown with normal images and 10 px
	 * margins and the side balls are hidden. SetLayoutPreZoomOut is identical.
	 */
	public void SetLayoutPreZoomIn() {
		mZoomInView.setImageResource(R.drawable.zoom_in_ball);
		mZoomOutView.setImageResource(R.drawable.zoom_out_ball);
		mCross.setImageResource(R.drawable.cross_zoom);
		mRightView.setVisibility(View.INVISIBLE);
		mLeftView.setVisibility(View.INVISIBLE);
		mZoomInView.setVisibility(View.VISIBLE);
		mZoomOutView.setVisibility(View.VISIBLE);
		mZoomInBallParam.setMargins(10, 10, 10, 10);
		mZoomInView.setLayoutParams(mZoomInBallParam);
		mZoomOutBallParam.setMargins(10, 10, 10, 10);
		mZoomOutView.setLayoutParams(mZoomOutBallParam);
	}
	
	/**
	 * Only the zoom-in margin is zeroed; zoom-out keeps its previous margin.
	 */
	public void SetLayoutZoomIn() {
		mZoomInView.setImageResource(R.drawable.zoom_in_ball2);
		mZoomOutView.setImageResource(R.drawable.zoom_out_ball);
		mCross.setImageResource(R.drawable.cross_zoom);
		mRightView.setVisibility(View.INVISIBLE);
		mLeftView.setVisibility(View.INVISIBLE);
		mZoomInView.setVisibility(View.VISIBLE);
		mZoomOutView.setVisibility(View.VISIBLE);
		mZoomInBallParam.setMargins(0, 0, 0, 0);
		mZoomInView.setLayoutParams(mZoomInBallParam);
	}
	
	public void SetLayoutPreZoomOut() {
		mZoomInView.setImageResource(R.drawable.zoom_in_ball);
		mZoomOutView.setImageResource(R.drawable.zoom_out_ball);
		mCross.setImageResource(R.drawable.cross_zoom);
		mRightView.setVisibility(View.INVISIBLE);
		mLeftView.setVisibility(View.INVISIBLE);
		mZoomInView.setVisibility(View.VISIBLE);
		mZoomOutView.setVisibility(View.VISIBLE);
		mZoomInBallParam.setMargins(10, 10, 10, 10);
		mZoomInView.setLayoutParams(mZoomInBallParam);
		mZoomOutBallParam.setMargins(10, 10, 10, 10);
		mZoomOutView.setLayoutParams(mZoomOutBallParam);
	}
	
	/**
	 * Only the zoom-out margin is zeroed; zoom-in keeps its previous margin.
	 */
	public void SetLayoutZoomOut() {
		mZoomOutView.setImageResource(R.drawable.zoom_out_ball2);
		mZoomInView.setImageResource(R.drawable.zoom_in_ball);
		mCross.setImageResource(R.drawable.cross_zoom);
		mRightView.setVisibility(View.INVISIBLE);
		mLeftView.setVisibility(View.INVISIBLE);
		mZoomInView.setVisibility(View.VISIBLE);
		mZoomOutView.setVisibility(View.VISIBLE);
		mZoomOutBallParam.setMargins(0, 0, 0, 0);
		mZoomOutView.setLayoutParams(mZoomOutBallParam);
	}
	
	public void startZoomInAnim() {
		startAnimation(mZoomInView);
	}

	public void startZoomOutAnim() {
		startAnimation(mZoomOutView);
	}
	
	public void startRightAnim() {
		startAnimation(mRightView);
	}
	
	public void startLeftAnim() {
		startAnimation(mLeftView);
	}
	
	/**
	 * The preference is read on every call, and the vibration lasts 50 ms only when it is true.
	 */
	private void startAnimation(View view) {
		if (PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("timescale_check_key", false)) {
			vibrator.vibrate(50);
		}
		// false gives each child its own interpolator instead of a shared one.
		AnimationSet set = new AnimationSet(false);

		// The pivot is in absolute pixels at the view's current center; a view not yet measured
		// has width 0 and would scale about its top-left corner. CycleInterpolator(1) follows one
		// sine period, so over 200 ms the scale goes 1 to 0.8, back to 1, out to 1.2 and back to
		// 1.
		ScaleAnimation scale = new ScaleAnimation(1f, 0.8f, 1f, 0.8f, view.getWidth()/2, view.getHeight()/2);
		scale.setInterpolator(new CycleInterpolator(1));
		scale.setDuration(200);
		scale.setStartOffset(0);
		set.addAnimation(scale);
		
		// Starts when the first pulse ends and repeats it at half strength (0.9 to 1.1) over 200
		// to 400 ms. Both pulses end at scale 1, so the view is left at its normal size.
		ScaleAnimation scale2 = new ScaleAnimation(1f, 0.9f, 1f, 0.9f, view.getWidth()/2, view.getHeight()/2);
		scale2.setInterpolator(new CycleInterpolator(1));
		scale2.setDuration(200);
		scale2.setStartOffset(200);
		set.addAnimation(scale2);

		view.startAnimation(set);
	}
}
