/*
 * Animates a zoom of the frame strip by halving or doubling mManager.mInterval and moving the
 * existing frame views over ANIMATION_TIME ms in ANIMATION_INTERVAL steps. Each step comes from a
 * daemon Timer whose task posts to Global.gHandler, so mFrameList and the views change on the UI
 * thread. Global.gNowZoomAnimation is set at the start and cleared only after the last step. Both
 * methods do nothing while it or Global.gNowAnimation is set, so two zooms never overlap. The last
 * step moves every frame to ratio 1 and then reports the new position through
 * mFM.OnPositionUpdated.
 */
package sony.sdna.caracal.PictureManager;

import java.util.Timer;
import java.util.TimerTask;

import sony.sdna.caracal.CaracalLog;
import sony.sdna.caracal.Global;

public class ZoomManager {
	FrameManager mManager;
	FrameManager.FrameManagerInterface mFM;

	ZoomManager(FrameManager manager, FrameManager.FrameManagerInterface fm)
	{
		mManager = manager;
		mFM = fm;
	}

	public void zoomInFrame()
	{
		try {
			// Needs an interval of at least 2; for example 8 becomes 4, while 1 cannot be halved.
			if(mManager.mInterval / 2 >= 1 && !Global.gNowAnimation && !Global.gNowZoomAnimation)
			{
				Global.gNowZoomAnimation = true;
				mManager.mInterval /= 2;
				final Timer timer = new Timer(true);
				TimerTask task = new TimerTask(){
					// ratio is nowTime / 300, and nowTime grows by 30 per tick, so the ticks give
					// 0, 0.1 up to 0.9, and the eleventh tick reaches 1.0 and finishes.
					double ratio = 0.0;
					double nowTime = 0;
					boolean noMoreRun = false;
					@Override
					public void run() {
						Global.gHandler.post(new Runnable(){
							@Override
							public void run() {
								// Runnables already posted before timer.cancel still arrive on the
								// handler; this flag makes them do nothing.
								if(!noMoreRun)
								{
									ratio = nowTime / ANIMATION_TIME;
									if(ratio < 1.0)
									{
										nowTime += ANIMATION_INTERVAL;
										for(int i = 0; i < mManager.mFrameList.size(); i ++)
										{
											final boolean nowDelete = mManager.mFrameList.get(i).onZoomIn(ratio);
											// A true result steps i back so the same index is read
											// again, which keeps the next element from being
											// skipped if the list shrank.
											if(nowDelete)
											{
												i --;
											}

										}
									}
									else
									{
										//タイマーを止めてから、全部を最終位置まで動かす

										noMoreRun = true;
										timer.cancel();

										for(int i = 0; i < mManager.mFrameList.size(); i ++)
										{
											final boolean nowDelete = mManager.mFrameList.get(i).onZoomIn(1);
											if(nowDelete)
											{
												i --;
											}
										}

										// Recreates the even positions 0, 2, 4 and 6 that
										// zoomOutFrame deletes, so the strip fills in between the
										// remaining views.
										mManager.createView(0, true);
										mManager.createView(2, true);
										mManager.createView(4, true);
										mManager.createView(6, true);

										// 本物の画像の取得
										mManager.getTruePicture();

										mFM.OnPositionUpdated(mManager.mNowFrame, mManager.mInterval, mManager.mMaxFrame);


										Global.gNowZoomAnimation = false;
									}
								}
							}
						});
					}
				};

				// Zoom in starts its ticks at once, whereas zoom out waits ANIMATION_TIME before
				// its first tick.
				timer.schedule(task, 0, ANIMATION_INTERVAL);
			}
		} catch (Exception e) {
			CaracalLog.printStackTrace(e);
		}
	}

	public void zoomOutFrame()
	{
		try{
			if(mManager.mInterval <= mManager.mMaxFrame && !Global.gNowAnimation && !Global.gNowZoomAnimation)
			{
				Global.gNowZoomAnimation = true;
				for(int i = 0; i < mManager.mFrameList.size(); i ++)
				{
					final int tempPos = mManager.mFrameList.get(i).getPos();
					// The even positions go before the animation, the inverse of what zoomInFrame
					// creates at its end; i is stepped back for the same reason as in the zoom-in
					// loop.
					if(tempPos == 0 || tempPos == 2 || tempPos == 4 || tempPos == 6)
					{
						mManager.mFrameList.get(i).deleteFrame();
						i --;
					}
				}

				mManager.createView(-1, false);
				// These frame numbers use the old interval, which is doubled only afterwards. With
				// mNowFrame 100 and interval 10, position -2 gets 40 and position 8 gets 160, then
				// the interval becomes 20.
				mManager.createView(-2, false, mManager.mNowFrame + mManager.mInterval * -6);
				mManager.createView(7, false);
				mManager.createView(8, false, mManager.mNowFrame + mManager.mInterval * 6);

				mManager.mInterval *= 2;
				final Timer timer = new Timer(true);
				TimerTask task = new TimerTask(){
					double ratio = 0.0;
					double nowTime = 0;
					boolean noMoreRun = false;
					@Override
					public void run() {
						Global.gHandler.post(new Runnable(){
							@Override
							public void run() {
								if(!noMoreRun)
								{
									ratio = nowTime / ANIMATION_TIME;
									if(ratio < 1.0)
									{
										nowTime += ANIMATION_INTERVAL;
										for(int i = 0; i < mManager.mFrameList.size(); i ++)
										{
											mManager.mFrameList.get(i).onZoomOut(ratio);
										}
									}
									else
									{
										noMoreRun = true;
										timer.cancel();
										for(int i = 0; i < mManager.mFrameList.size(); i ++)
										{
											mManager.mFrameList.get(i).onZoomOut(1);
										}

										mFM.OnPositionUpdated(mManager.mNowFrame, mManager.mInterval, mManager.mMaxFrame);

										Global.gNowZoomAnimation = false;

									}
								}
							}
						});
					}
				};

				timer.schedule(task, ANIMATION_TIME, ANIMATION_INTERVAL);
			}
		}
		catch(Exception e)
		{
			CaracalLog.printStackTrace(e);
		}
	}
	
	//アニメーションの間隔
	private static final long ANIMATION_INTERVAL = 30;
	//アニメーションの時間
	private static final long ANIMATION_TIME = 300;
}
