/*
 * Routes touches from the rotate area to the frame manager's mMoveManager. It returns false, doing
 * nothing, while the zoom ball is held or a zoom animation runs. On a press it first calls
 * resumeRotate if an animation is running, then flags the area as touched and reports the press.
 * Moves are counted in mMoveEventHappenCount; the first move is only counted and later moves are
 * forwarded. On release or cancel, the count decides between mouseLeave and mouseLeaveWithoutMove,
 * and it is then reset.
 */
package sony.sdna.caracal;

import android.view.MotionEvent;

import sony.sdna.caracal.PictureManager.FrameManager;

/*--------------------------------------------------------------------------------*
 *																				 *
 *																				 *
 *  画像の回転処理を行う														   *
 *																				 *
 *																				 *
 *--------------------------------------------------------------------------------*/


public class SelectPanel {
	FrameManager mFrameManager;
	
	private int mMoveEventHappenCount = 0;

	public SelectPanel(FrameManager frameManager) {
		mFrameManager = frameManager;
	}
	
	public boolean selectorTouchEvent(MotionEvent event){
		boolean ret = true;
        
        if(Global.gIsTouchedZoomBall == true || Global.gNowZoomAnimation){
        	ret = false;
        }else{
	        switch(event.getAction()){
	        //押したとき
	        case MotionEvent.ACTION_DOWN:
	        if(Global.gNowAnimation){
		            mFrameManager.mMoveManager.resumeRotate();
	            }
	            Global.gIsTouchedRotateArea = true;
	            mFrameManager.mMoveManager.mouseDown(event.getRawX(),event.getRawY());
	            break;
	        //離したとき
	        case MotionEvent.ACTION_UP:
	        case MotionEvent.ACTION_CANCEL:
	            Global.gIsTouchedRotateArea = false;
	            // One move or none counts as a tap, because the first move is never forwarded to
	            // mouseMove.
	            if(mMoveEventHappenCount>1){
	                mFrameManager.mMoveManager.mouseLeave(event.getRawX(),event.getRawY());
	            }else{
	                mFrameManager.mMoveManager.mouseLeaveWithoutMove();
	            }
	            // Resetting here makes each new gesture start counting from zero.
	            mMoveEventHappenCount = 0;
	            break;
	        //ドラッグしているとき
	        case MotionEvent.ACTION_MOVE:
	        	
	        	// The first MOVE after a press is skipped, and the return value stays true unless
	        	// mouseMove is called.
	        	if(mMoveEventHappenCount>0){
	    	        ret = mFrameManager.mMoveManager.mouseMove(event.getRawX(),event.getRawY(),false);

	        	}
	        	mMoveEventHappenCount++;

	            break;
	        }
        }
        
        return ret;
	}
}
