/*
 * Turns drags on the cross ball's centre knob into frame-stepping and zoom commands for the
 * FrameManager. onTouch passes down, move and up events on; onMouseMove sorts the offset from the
 * press point into a NowCrossState using three distance bands, and changeState swaps the layout
 * image and starts a repeating Timer for the chosen direction. Each timer tick is posted to
 * Global.gHandler, so the frames and the layout change on that handler's thread. All directions
 * share the one mTimer field, and cancelMove stops it when the state changes or the finger lifts.
 */
package sony.sdna.caracal;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.Timer;
import java.util.TimerTask;

import sony.sdna.caracal.PictureManager.FrameManager;

/**
 * Cross Ball
 * 
 */

public class CrossBallNew implements View.OnTouchListener {

	// マウス押下時のポジション
	private float mStartX = 0;
	/**
	 * The knob moves by the offset from this press point, not by the raw touch position.
	 */
	private float mStartY = 0;

	// CrossBallの移動範囲を表す定数(上下左右)
	private final int THRESHOLD; //小
	private final int THRESHOLD2; //中
	private final int THRESHOLD3; //大

	// ズームロックされたかどうか
	private boolean isZoomLock = false;

	// 左右ロックされたかどうか
	private boolean isLRLock = false;

	// 現在のクロスボールの状態
	private NowCrossState mState = NowCrossState.CENTER;

	// タイマー（上下左右移動用）
	private Timer mTimer = null;

	// 現在アニメーションを実行中かどうかのフラグ
	private boolean mIsNowZomm = false;
	/**
	 * Each start method checks its flag so repeated state changes don't stack a second timer; only
	 * cancelMove clears the flags.
	 */
	private boolean mIsNowLRMove = false;
	/**
	 * The latest horizontal drag offset, written on every move and read by the frame-step ticks
	 * for their pace, so dragging further speeds stepping up.
	 */
	int mDistanceX = 0;

	// FrameManager
	private FrameManager mManager;
	
	private Caracal mCaracal;
	
	// クロスボールのレイアウト
	private CrossBallLayout mCbLayout;

	/**
	 * Constructor
	 * 
	 * @param context
	 * @param manager
	 * @param centerSize
	 */
	public CrossBallNew(Context context, FrameManager manager, int centerSize) {
		// All three bands scale with Global.gViewWidth, which is zero until Global.setDefaultParam
		// runs. With width 480 they come to 19, 32 and 160 px.
		this.THRESHOLD = Global.gViewWidth / 25; //小
		this.THRESHOLD2 = Global.gViewWidth * 1 / 15; //中
		this.THRESHOLD3 = Global.gViewWidth * 5 / 15; //大
		
		mManager = manager;
		
		// The context must be a Caracal; its mFrameList decides whether zooming out goes on.
		mCaracal = (Caracal)context;

		this.mCbLayout = new CrossBallLayout(context,
				centerSize);
		mCbLayout.getCenterBallBase().setOnTouchListener(this);
	}

	public RelativeLayout getCrossBall() {
		return mCbLayout.getCrossBallLayout();
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		boolean ret = true;

		// Touches are refused (false is returned) until FFmpeg is created and while a
		// frame-advance animation runs. No drag state starts then, but a release still ends one.
		final int action = event.getAction();
		if (Global.gIsCreatedFFMpeg && (!Global.gNowAnimation
				|| action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {

			final float x = event.getX();
			final float y = event.getY();

			switch (action) {
			case MotionEvent.ACTION_DOWN:

				// マウス押下
				onMouseDown(x, y);

				break;

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:

				// マウス開放
				onMouseUp(); 

				break;

			case MotionEvent.ACTION_MOVE:

				// マウス押下状態で移動(押下時の位置と現在の位置の差分のみを渡す)
				onMouseMove(x - mStartX, y - mStartY);

				break;
			default:
				break;
			}
		} else {

			ret = false;
		}
		
		return ret;
	}

	/**
	 * キャンセル時の動作
	 */
	public void cancelOperation() {
		
		// 状態初期化
		isLRLock = false;
		// Does the same reset as onMouseUp, so a gesture can be ended from outside the touch path.
		isZoomLock = false;
				
		// クロスボールを真ん中に移動・非表示に
		mCbLayout.SetCenterBallPos(mCbLayout.GetDefaultMargin(), mCbLayout.GetDefaultMargin());
		mCbLayout.SetCrossVisible(false);
		
		// 移動を止める
		cancelMove();
		
		Global.gIsTouchedZoomBall = false;
		
	}

	/**
	 * マウス押下
	 * 
	 * @param x
	 * @param y
	 */
	private void onMouseDown(final float x, final float y) {

		mStartX = x;
		mStartY = y;

		// クロスボール表示
		mCbLayout.SetCrossVisible(true);
		
		Global.gIsTouchedZoomBall = true;
	}

	/**
	 * マウス移動
	 * 
	 * @param x
	 * @param y
	 */
	private void onMouseMove(final float x, final float y) {

		mDistanceX = (int) x;
		
		final int margin = mCbLayout.GetDefaultMargin();
		
		// Once LEFT or RIGHT is reached the knob stays on the horizontal axis until release. Any x
		// within THRESHOLD3 keeps RIGHT or LEFT, and zero counts as LEFT; beyond THRESHOLD3
		// nothing changes.
		if (isLRLock) {

			if (Math.abs(x) <= THRESHOLD3) {

				mCbLayout.SetCenterBallPos(margin + (int) x, margin);

				if (x > 0) {
					changeState(NowCrossState.RIGHT);
				} else {
					changeState(NowCrossState.LEFT);
				}
			}

		} else if (isZoomLock) {
			
			// Under zoom lock the knob stays on the vertical axis. Past THRESHOLD2 it keeps
			// zooming, and back inside it falls to a PRE state, which stops the zoom timer.
			if (Math.abs(y) > THRESHOLD2 && Math.abs(y) <= THRESHOLD3) {

				mCbLayout.SetCenterBallPos(margin, margin + (int) y);

				if (y < 0) {
					changeState(NowCrossState.ZOOMIN);
				} else {
					changeState(NowCrossState.ZOOMOUT);
				}

		 } else if(Math.abs(y) <= THRESHOLD2) {
				mCbLayout.SetCenterBallPos(margin, margin + (int) y);

				if (y < 0) {
					changeState(NowCrossState.PRE_ZOOMIN);
				} else {
					changeState(NowCrossState.PRE_ZOOMOUT);
				}
			}

		} else if (Math.abs(x) > THRESHOLD2 && Math.abs(x) <= THRESHOLD3
				&& Math.abs(y) <= Math.abs(x)) {

			// 中
			mCbLayout.SetCenterBallPos(margin + (int) x, margin);

			// With no lock the larger axis wins, and a tie counts as horizontal. With width 480,
			// (50, 20) is RIGHT, (25, 5) is PRE_RIGHT and (10, 10) is CENTER. Offsets past
			// THRESHOLD3 match no branch and leave the knob and state as they were.
			if (x > 0) {
				changeState(NowCrossState.RIGHT);
			} else {
				changeState(NowCrossState.LEFT);
			}

		} else if (Math.abs(y) > THRESHOLD2 && Math.abs(y) <= THRESHOLD3
				&& Math.abs(y) > Math.abs(x)) {

			// 中
			mCbLayout.SetCenterBallPos(margin, margin + (int) y);

			if (y < 0) {
				changeState(NowCrossState.ZOOMIN);
			} else {
				changeState(NowCrossState.ZOOMOUT);
			}

		} else if (Math.abs(x) > THRESHOLD && Math.abs(x) <= THRESHOLD2
				&& Math.abs(y) <= Math.abs(x)) {

			// 小
			mCbLayout.SetCenterBallPos(margin + (int) x, margin);

			if (x > 0) {
				changeState(NowCrossState.PRE_RIGHT);
			} else {
				changeState(NowCrossState.PRE_LEFT);
			}

		} else if (Math.abs(y) > THRESHOLD && Math.abs(y) <= THRESHOLD2
				&& Math.abs(y) > Math.abs(x)) {

			// 小
			mCbLayout.SetCenterBallPos(margin, margin + (int) y);

			if (y < 0) {
				changeState(NowCrossState.PRE_ZOOMIN);
			} else {
				changeState(NowCrossState.PRE_ZOOMOUT);
			}

		} else if (Math.abs(x) <= THRESHOLD && Math.abs(y) <= THRESHOLD) {

			// 範囲内
			mCbLayout.SetCenterBallPos(margin + (int) x, margin + (int) y);

			changeState(NowCrossState.CENTER);
		}
	}

	/**
	 * マウス開放
	 * 
	 */
	private void onMouseUp() {

		// 状態初期化
		isLRLock = false;
		// mState is not reset here; it changes on the next move that picks a different state.
		isZoomLock = false;
				
		// クロスボールを真ん中に移動・非表示に
		mCbLayout.SetCenterBallPos(
				mCbLayout.GetDefaultMargin(),
				mCbLayout.GetDefaultMargin());
		mCbLayout.SetCrossVisible(false);
		
		// 移動を止める
		cancelMove();
		
		Global.gIsTouchedZoomBall = false;
	}

	/**
	 * CrossBallの状態が変化した時に呼ばれる
	 * 
	 * @param state
	 */
	private void changeState(final NowCrossState state) {

		// 状態が変わった場合だけ画像を変更する
		if (mState != state) {

			// 移動をとめる
			cancelMove();

			// A change first stops the running timer. LEFT, RIGHT, ZOOMIN and ZOOMOUT then set
			// their lock and start a new timer, while CENTER and the PRE states only swap the
			// image.
			switch (state) {
			case CENTER:
				mCbLayout.SetLayoutCenter();
				break;

			case LEFT:
				// 左ロックON
				isLRLock = true;
				mCbLayout.SetLayoutLeft();
				onLeft();
				break;

			case RIGHT:
				// 右ロックON
				isLRLock = true;
				mCbLayout.SetLayoutRight();
				onRight();
				break;

			case ZOOMIN:
				// ズームロックON
				isZoomLock = true;
				mCbLayout.SetLayoutZoomIn();
				onZoomIn();
				break;

			case ZOOMOUT:
				// ズームロックON
				isZoomLock = true;
				mCbLayout.SetLayoutZoomOut();
				onZoomOut();
				break;

			case PRE_LEFT:
				mCbLayout.SetLayoutPreLeft();
				break;

			case PRE_RIGHT:
				mCbLayout.SetLayoutPreRight();
				break;

			case PRE_ZOOMIN:
				mCbLayout.SetLayoutPreZoomIn();
				break;

			case PRE_ZOOMOUT:
				mCbLayout.SetLayoutPreZoomOut();
				break;
			}

			// 現在の状態を変更
			mState = state;
		}
	}

	/**
	 * ズームインが選択された時の処理
	 */
	private void onZoomIn() {

		if (!mIsNowZomm) {
			final Timer timer = mTimer = new Timer(true);
			mTimer.schedule(new TimerTask() {

				@Override
				public void run() {
					Global.gHandler.post(new Runnable() {

						@Override
						public void run() {
							// A tick queued before its timer was cancelled does nothing.
							if (mTimer != timer) return;

							// Zooming in repeats every 800 ms, the first tick at once, until
							// mInterval is 1; that tick stops the timer instead.
							if (mManager.mInterval != 1) {
								mCbLayout.startZoomInAnim();
								mManager.mZoomManager.zoomInFrame();
							} else {
								if (mTimer != null) {
									cancelMove();
								}
							}

						}
					});
				}
			}, 0, 800);
			mIsNowZomm = true;
		}
	}

	/**
	 * ズームアウトが選択された時の処理
	 */
	private void onZoomOut() {

		if (!mIsNowZomm) {
			final Timer timer = mTimer = new Timer(true);
			mTimer.schedule(new TimerTask() {

				@Override
				public void run() {
					Global.gHandler.post(new Runnable() {

						@Override
						public void run() {
							// A tick queued before its timer was cancelled does nothing.
							if (mTimer != timer) return;

							// Zooming out stops once the Caracal frame list holds one entry or
							// none.
							if (mCaracal.mFrameList.size() > 1) {
								mCbLayout.startZoomOutAnim();
								mManager.mZoomManager.zoomOutFrame();
							} else {
								cancelMove();
							}

						}
					});
				}
			}, 0, 800);
			mIsNowZomm = true;
		}
	}

	/**
	 * 右が選択された時の処理
	 */
	private void onRight() {

		if (!mIsNowLRMove) {
			mIsNowLRMove = true;
			mTimer = new Timer(true);
			mTimer.schedule(new TimerTask() {

				// Progress of the current step for this timer only; isEndAnim marks that this
				// step's frame change is done.
				double ratio = 0;
				boolean isEndAnim = false;

				@Override
				public void run() {

					Global.gHandler.post(new Runnable() {
						@Override
						public void run() {
							// Ticks already queued when cancelMove runs see the flag cleared and
							// do nothing.
							if(mIsNowLRMove){
							
							// If stepping by mInterval would reach mMaxFrame, the timer is stopped
							// and ratio is pulled back by 0.2. This last tick then moves the
							// frames by zero.
							if (ratio == 0) {
								if ((mManager.mNowFrame + mManager.mInterval) >= mManager.mMaxFrame) {
									cancelMove();
									ratio -= 0.2;
								}
								mManager.createView(7, false);
							}

							ratio += 0.2;
							if (ratio < 1) {
								for (int i = 0; i < mManager.mFrameList.size(); i++) {
									mManager.mFrameList.get(i).onMove(ratio * -1);
								}
							} else if (ratio >= 1 && !isEndAnim) {
								isEndAnim = true;
								mCbLayout.startRightAnim();

								// The frame index changes only here, once per step, after about
								// five 30 ms ticks of sliding.
								mManager.mNowFrame += mManager.mInterval;
								mManager.mBigPicManager.changeBigView(false);
								mManager.mFM.OnPositionUpdated(mManager.mNowFrame, mManager.mInterval, mManager.mMaxFrame);
								
								for (int i = 0; i < mManager.mFrameList.size(); i++) {
									if (mManager.mFrameList.get(i).onLeave(
											ratio * -1)) {
										i--;
									}
								}
							}

							// The next step starts once ratio reaches gViewWidth / (2 *
							// |mDistanceX|), an integer division, but not below 1. With width 480
							// and a 60 px drag that is 4, about 20 ticks per frame. A drag of 160 px
							// or more gives 1, so steps run back to back.
							if (mDistanceX != 0) {
								if(ratio >= Math.max(1, Global.gViewWidth / (Math.abs(mDistanceX) * 2))) {
									ratio = 0;
									isEndAnim = false;
								}
							}
							
							}
						}
					});

				}
			}, 0, 30);
		}
	}

	/**
	 * 左が選択された時の処理
	 */
	private void onLeft() {

		// Mirrors onRight: it steps back by mInterval and stops when that would go below frame 0.
		// It builds with createView(-1, false), slides frames by +ratio and passes a fixed 1 to
		// onLeave.
		if (!mIsNowLRMove) {
			mIsNowLRMove = true;
			mTimer = new Timer(true);
			mTimer.schedule(new TimerTask() {

				double ratio = 0;
				boolean isEndAnim = false;

				@Override
				public void run() {

					Global.gHandler.post(new Runnable() {

						@Override
						public void run() {
							if(mIsNowLRMove){
							
							if (ratio == 0) {
								if ((mManager.mNowFrame - mManager.mInterval) < 0) {
									cancelMove();
									ratio -= 0.2;
								}
								mManager.createView(-1, false);
							}
							
							ratio += 0.2;
							if (ratio < 1) {
								for (int i = 0; i < mManager.mFrameList.size(); i++) {
									mManager.mFrameList.get(i).onMove(ratio);
								}
							} else if (ratio >= 1 && !isEndAnim) {
								isEndAnim = true;
								mCbLayout.startLeftAnim();

								mManager.mNowFrame -= mManager.mInterval;
								mManager.mBigPicManager.changeBigView(false);
								mManager.mFM.OnPositionUpdated(mManager.mNowFrame, mManager.mInterval, mManager.mMaxFrame);
								
								for (int i = 0; i < mManager.mFrameList.size(); i++) {
									if (mManager.mFrameList.get(i).onLeave(1)) {
										i--;
									}
								}
							}
							
							// While mDistanceX is zero, ratio is never reset, so no further step
							// starts after the current one.
							if (mDistanceX != 0) {
								if(ratio >= Math.max(1, Global.gViewWidth / (Math.abs(mDistanceX) * 2))) {
									ratio = 0;
									isEndAnim = false;
								}
							}

							}
						}
					});

				}
			}, 0, 30);
		}
	}

	/**
	 * アニメーション停止
	 */
	private void cancelMove() {

		if (mTimer != null) {
			mTimer.cancel();
			// With mTimer null, zoom ticks already posted fail their timer check and return.
			mTimer = null;
			
			// Only a frame-step run restores the big view and ends the move; both kinds refresh
			// the true picture.
			if (mIsNowLRMove) {
				mManager.mBigPicManager.changeBigView(true);
				mManager.mMoveManager.mouseLeaveWithoutMove();
			}
			
			mManager.getTruePicture();
			mIsNowZomm = false;
			mIsNowLRMove = false;
		}
	}
}
