/*
 * Turns a circular drag into panning along the frame strip. CircleCalcurator converts touch points
 * into a total move amount, mMoveRatio, whose integer part is the number of interval steps since
 * mouseDown. mouseMove shifts FrameManager.mNowFrame by those steps, creates views entering from
 * either side and lets every SmallFrame offset itself. mouseLeave continues the motion as a
 * decaying fling on a Timer whose ticks are posted to Global.gHandler, and resumeRotate or
 * resumeRotate2 settles on a whole step, resets the counters and asks for final pictures. Calls
 * are expected in the order mouseDown, mouseMove, mouseLeave.
 */
package sony.sdna.caracal.PictureManager;

import java.util.Timer;
import java.util.TimerTask;

import sony.sdna.caracal.CaracalLog;
import sony.sdna.caracal.CircleCalcurator;
import sony.sdna.caracal.Global;

public class MoveManager {
	private final String LOG_TAG = "MoveManager";
	private FrameManager mManager;
	FrameManager.FrameManagerInterface mFM;
	
	CircleCalcurator cCalcrator;
	
	/**
	 * Fling tick period in milliseconds.
	 */
	private static final long ANIMATION_INTERVAL = 30L;
	/**
	 * This field is static, so every instance shares the start frame, the timer and mMovedSteps.
	 */
	private static long mFrameNumOnMoveStart = 0L;
	private static Timer rotateTimer = new Timer(true);
	/**
	 * Fractional steps moved since mouseDown; a rising ratio moves toward earlier frames, because
	 * mNowFrame = start - interval * (int)ratio.
	 */
	private double mMoveRatio = 0;
	private static int mMovedSteps = 0;
	/**
	 * The last two ratios; their difference gives the fling speed in mouseLeave.
	 */
	private double mPrevRatio = 0;
	private double mPrevRatio2 = 0;
	/**
	 * True while the drag is pushed past an end of the video; step updates pause until the drag
	 * turns back.
	 */
	private boolean overPos = false;
	
	/**
	 * コンストラクタ
	 * @param manager	呼び出し元のFrameManagerクラス参照
	 * @param fm		呼び出し元のインターフェース参照
	 */
	public MoveManager(FrameManager manager, FrameManager.FrameManagerInterface fm){
		mManager = manager;
		mFM = fm;
		
		cCalcrator = new CircleCalcurator();
	}
	
	/**
	 * 左右回転の画像移動が始まる際に呼ぶメソッド
	 * @param x	始まった位置のX座標
	 * @param y	始まった位置のY座標
	 */
	public void mouseDown(float x, float y){
		cCalcrator.reset();
		cCalcrator.setStartPos(x, y);
		mMoveRatio = cCalcrator.getTotalMoveDistance(x, y);
		
		if(mManager != null){
			// Later frame positions are all derived from this start frame and the integer ratio.
			mFrameNumOnMoveStart = mManager.mNowFrame;
			
			// Views one slot beyond each end (positions 7 and -1) are created up front so a
			// neighbour is ready when the drag starts.
			mManager.createView(7, false);
			mManager.createView(-1, false);
		}
		
		mPrevRatio = cCalcrator.getTotalMoveDistance(x, y);
	}
	
	/**
	 * 左右回転の画像移動中位置をアップデートするメソッド
	 * @param x	現在のX座標
	 * @param y	現在のY座標
	 * @param isKeepRatio	true なら座標から移動量を再計算せず、現在の移動量をそのまま使う
	 * 
	 * @return	true なら正常に処理、false なら端に達した場合または例外発生時
	 */
	synchronized
	public boolean mouseMove(float x, float y, boolean isKeepRatio){
		try{
			if(!isKeepRatio) mMoveRatio = cCalcrator.getTotalMoveDistance(x, y);
			if(mManager != null){
				if(!overPos){
					// mMovedSteps moves one step per call toward (int)mMoveRatio. A jump of several
					// steps is followed over several calls, but each call still creates every
					// missing view in the gap.
					int moveAmount = (int)mMoveRatio-mMovedSteps;
					if(moveAmount<0){
						mMovedSteps--;
						// With start 128, interval 32 and ratio -1.4, (int) gives -1 and mNowFrame
						// becomes 160.
						mManager.mNowFrame = mFrameNumOnMoveStart - mManager.mInterval*(int)mMoveRatio;
						mFM.OnPositionUpdated(mManager.mNowFrame, mManager.mInterval, mManager.mMaxFrame);
						for(int i=0 ; i<Math.abs(moveAmount) ; i++){
							// New views enter on the right; for ratio -1 and i = 0 this is
							// position 8 holding frame 160 + 32*4 = 288.
							if(!checkExistFrame((7-(int)mMoveRatio-i))){
								long frameno = mManager.mNowFrame+mManager.mInterval*(4-i);
								int pos = 7-(int)mMoveRatio-i;
								mManager.createView(pos, false, frameno); 
							}
						}
						mManager.mBigPicManager.changeBigView(false);
					}
					else if(moveAmount>0){
						mMovedSteps++;
						mManager.mNowFrame = mFrameNumOnMoveStart - mManager.mInterval*(int)mMoveRatio;
						mFM.OnPositionUpdated(mManager.mNowFrame, mManager.mInterval, mManager.mMaxFrame);
						for(int i=0 ; i<Math.abs(moveAmount) ; i++){
							// Mirror of the branch above: new views enter on the left with frames
							// counted down from mNowFrame.
							if(!checkExistFrame((-1-(int)mMoveRatio+i))){
								long frameno = mManager.mNowFrame-mManager.mInterval*(4-i);
								int pos=-1-(int)mMoveRatio+i;
								mManager.createView(pos, false, frameno); 
							}
						}
						mManager.mBigPicManager.changeBigView(false);
					}
					
					// Every view is offset by the fractional ratio, even when no whole step was
					// crossed.
					for(int i=0 ; i<mManager.mFrameList.size() ; i++){
						mManager.mFrameList.get(i).onMove(mMoveRatio);
					}
				}
				
				// The end is reached when the next step would leave 0 to mMaxFrame-1 and the ratio
				// is still moving that way.
				if((mManager.mNowFrame-mManager.mInterval < 0 && mMoveRatio-mPrevRatio > 0) ||
				  (mManager.mNowFrame+mManager.mInterval >= mManager.mMaxFrame && mMoveRatio-mPrevRatio < 0)){
					// On the first hit the strip is snapped in range by resumeRotate2; later calls
					// only return false.
					if(!overPos){
						Global.gNowAnimation = true;
						resumeRotate2();
						overPos = true;
					}
					if(!isKeepRatio){
						mPrevRatio2 = mPrevRatio;
						mPrevRatio = cCalcrator.getTotalMoveDistance(x, y);
					}
					return false;
				}
				else if(overPos) { mouseDown(x, y); overPos = false;}
			}
			
			
		}
		catch(Exception e){
			CaracalLog.printStackTrace(e);
			if(!isKeepRatio) mPrevRatio = cCalcrator.getTotalMoveDistance(x, y);
			return false;
		}
		
		// The ratio history shifts only for real touch input; fling ticks set mPrevRatio
		// themselves.
		if(!isKeepRatio){
			mPrevRatio2 = mPrevRatio;
			mPrevRatio = cCalcrator.getTotalMoveDistance(x, y);
		}
		return true;
	}
	
	/**
	 * 左右回転の画像移動がタッチアップされた際に呼ぶメソッド
	 * @param x	最終アップデートされたX座標
	 * @param y	最終アップデートされたY座標
	 */
	public void mouseLeave(final float x, final float y){
		mMoveRatio = cCalcrator.getTotalMoveDistance(x, y);

		CaracalLog.v(LOG_TAG, "moveRatio:"+mMoveRatio+"  prevRatio:"+mPrevRatio+"  prevRatio2:"+mPrevRatio2);
		if(!overPos) {
			Global.gNowAnimation = true;
			// If the last event repeated the same point, the older ratio is used so the fling
			// speed is not zero.
			if(mMoveRatio == mPrevRatio && mPrevRatio2 != 0) mPrevRatio = mPrevRatio2;
			
			final double initialRate = mMoveRatio-mPrevRatio;
			CaracalLog.v(LOG_TAG, "initialRate:"+initialRate);

			// A cancelled Timer cannot schedule again, so the old one is cancelled and replaced.
			rotateTimer.cancel();
			rotateTimer = new Timer(true);

			rotateTimer.schedule(
					new TimerTask() {
						double nowSpeed = initialRate;
						@Override
						public void run() {
							// Each tick is posted to Global.gHandler, so mouseMove and the view
							// changes run on that handler's thread.
							Global.gHandler.post(
									new Runnable() {
										@Override
										public void run() {
											if(mManager != null){
												// The fling runs while the first speed exceeds 0.15,
												// the animation flag is still set, the total exceeds
												// 1.5 steps, and either the speed is above 0.1 or
												// the fraction is under 0.9. A speed of 1.0 falls to
												// 0.0995 after 45 ticks of 0.95, about 1.35 s, and
												// then drifts at that speed.
												if(Math.abs(initialRate) > 0.15 && Global.gNowAnimation &&
														(Math.abs(nowSpeed) > 0.1||
														 Math.abs(mMoveRatio-(int)mMoveRatio) < 0.9)
														 && Math.abs(mMoveRatio) > 1.5){
													mMoveRatio += nowSpeed;
													mouseMove(x, y, true);
													mPrevRatio = mMoveRatio;
													if(Math.abs(nowSpeed) > 0.1) nowSpeed *= (0.95);
												}
												else
													resumeRotate();
											}
										}
									}
							);
						}
					}
			,0, ANIMATION_INTERVAL);
		}

	}
	
	/**
	 * 小さい画像の位置関係を標準状態に戻すメソッド
	 */
	public void mouseLeaveWithoutMove(){
		// Returns every view to offset 0, as when the drag ends without moving.
		for(int i=0 ; i<mManager.mFrameList.size() ; i++){
			mManager.mFrameList.get(i).onLeave(0.0);
		}
	}

	/**
	 * 回転中の場合に、アニメーションを即座に止めるメソッド
	 */
	public void resumeRotate(){
		try{
			if(Global.gNowAnimation && mManager != null){
				rotateTimer.cancel();
				for(int i=0 ; i<mManager.mFrameList.size() ; i++){
					// A true result from onLeave is treated as the frame having left the list, so
					// i is stepped back to revisit the same index.
					if(mManager.mFrameList.get(i).onLeave(mMoveRatio)) i--;
				}
				
				// mNowFrame is recomputed only when mouseMove has not yet applied the last whole
				// steps.
				int moveAmount = (int)mMoveRatio-mMovedSteps;
				if(moveAmount<0){
					mManager.mNowFrame = mFrameNumOnMoveStart - mManager.mInterval*(int)mMoveRatio;
				}
				else if(moveAmount>0){
					mManager.mNowFrame = mFrameNumOnMoveStart - mManager.mInterval*(int)mMoveRatio;
				}
				
				// The fraction rounds away from zero: ratio 2.6 first gives start - 2*interval,
				// then 0.6 takes one more interval, ending at start - 3*interval.
				if(mMoveRatio-(int)mMoveRatio <= -0.5) mManager.mNowFrame += mManager.mInterval;
				else if(mMoveRatio-(int)mMoveRatio >= 0.5) mManager.mNowFrame -= mManager.mInterval;
				
				mManager.mBigPicManager.changeBigView(true); 
				
				mPrevRatio = 0;
				mPrevRatio2 = 0;
				Global.gNowAnimation = false;
				mMovedSteps = 0;
				mManager.getTruePicture();
				mFM.OnPositionUpdated(mManager.mNowFrame, mManager.mInterval, mManager.mMaxFrame);
			}
		}
		catch(Exception e){
			CaracalLog.printStackTrace(e);
		}
	}
	
	/**
	 * Stops a drag or fling at an end of the video: it truncates the ratio to whole steps and
	 * pulls mNowFrame back into range.
	 */
	public void resumeRotate2(){
		try{
			if(Global.gNowAnimation && mManager != null){
				rotateTimer.cancel();

				mMoveRatio = (int)mMoveRatio;
				CaracalLog.v(LOG_TAG, "resumeRotate2_moveratio(Before): "+mMoveRatio);

				int moveAmount = (int)mMoveRatio-mMovedSteps;
				if(moveAmount<0){
					mManager.mNowFrame = mFrameNumOnMoveStart - mManager.mInterval*(int)mMoveRatio;
					
					// With start 64, interval 32 and ratio -3, mNowFrame is 160; if mMaxFrame is
					// 150, it steps back to 128 and the ratio becomes -2, so the views match the
					// frame.
					while(mManager.mNowFrame >= mManager.mMaxFrame){
						mManager.mNowFrame -= mManager.mInterval;
						mMoveRatio++;
					}
				}
				else if(moveAmount>0){
					mManager.mNowFrame = mFrameNumOnMoveStart - mManager.mInterval*(int)mMoveRatio;
					
					while(mManager.mNowFrame < 0L){
						mManager.mNowFrame += mManager.mInterval;
						mMoveRatio--;
					}
				}
				
				CaracalLog.v(LOG_TAG, "resumeRotate2_moveratio(After): "+mMoveRatio);

				for(int i=0 ; i<mManager.mFrameList.size() ; i++){
					if(mManager.mFrameList.get(i).onLeave(mMoveRatio)) i--;
				}
				
				mManager.mBigPicManager.changeBigView(true);

				mPrevRatio = 0;
				mPrevRatio2 = 0;
				Global.gNowAnimation = false;
				mMovedSteps = 0;
				mManager.getTruePicture();
				mFM.OnPositionUpdated(mManager.mNowFrame, mManager.mInterval, mManager.mMaxFrame);
			}
		}
		catch(Exception e){
			CaracalLog.printStackTrace(e);
		}
	}
	
	
	/**
	 * 指定の位置に小さい画像が存在するか確認するメソッド
	 * (mouseMoveの中で利用）
	 * 
	 * @param pos	確認する位置
	 * 
	 * @return 当該位置のSmallFrameが存在するか
	 */
	public boolean checkExistFrame(int pos){
		// Matches slot positions, unlike FrameManager.checkExistFrame, which matches frame
		// numbers.
		if(mManager != null){
			for(int i=0 ; i<mManager.mFrameList.size() ; i++){
				if(mManager.mFrameList.get(i).getPos() == pos) return true;
			}
		}
		return false;
	}

	
	public void setCrossBallCenter(int centerX, int centerY){
		cCalcrator.setCenter(centerX, centerY);
	}

}
