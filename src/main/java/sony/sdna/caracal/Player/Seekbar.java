/*
 * A 15 px horizontal strip with a thumb image that is placed only by its left and right margins. A
 * touch turns x into a fraction of the width, sends it to SeekInterface.OnSeek and moves the thumb
 * there. setPosition and setMargin both write the shared mParams, so the last call decides where
 * the thumb is drawn.
 */
package sony.sdna.caracal.Player;

import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.symerel.framegrabber.R;

/**
 *  Seekbar displays the slider of play.
 */
public class Seekbar extends LinearLayout {
	public interface SeekInterface {
		public void OnSeek (double sPosX);
	}
	private final int FP = LinearLayout.LayoutParams.FILL_PARENT;
	private LinearLayout.LayoutParams mParams = new LinearLayout.LayoutParams(FP, FP);
	SeekInterface mSeekInterface = null;
	private ImageView mThumb;
	
	public Seekbar(Context context, SeekInterface seekInterface) {
		super(context);
		
		mSeekInterface = seekInterface;

		LinearLayout base = new LinearLayout(context);
		base.setOrientation(HORIZONTAL);
		base.setBackgroundColor(Color.argb(200, 255, 255, 255));
		addView(base,FP,15);
		
		mThumb = new ImageView(context);
		mThumb.setImageResource(R.drawable.seekbar);
		mThumb.setScaleType(ImageView.ScaleType.FIT_XY);
		mParams.setMargins(0, 0, 0, 0);
		mThumb.setLayoutParams(mParams);
		base.addView(mThumb);

		this.setOnTouchListener(
				new OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {

						// notify movement of seek
						if(null != mSeekInterface){
							// The fraction is not clamped, so a drag past an edge can give a value
							// below 0 or above 1. For example, x=300 on a 600 px bar gives 0.5.
							double position = event.getX()/ Seekbar.this.getWidth();
							mSeekInterface.OnSeek(position);
							// The view width is passed as the scale, so here the position is in
							// pixels.
							setPosition(Seekbar.this.getWidth(),(long) event.getX());
						}
						return true;
					}
				}
		);
	}
	
	/**
	 * 
	 * @param width
	 * @param minPosition
	 * @param maxPosition
	 */
	private void setMargin(long width,long minPosition,long maxPosition){
		// Maps minPosition and maxPosition from the range 0..width onto this view's pixels. For
		// example, width 1000, min 200, max 700 and a 500 px view give left 100 and right 150.
		int left = (int)(getWidth()*((double)minPosition/(double)width));
		int right = (int)(getWidth()*((double)(width-maxPosition)/(double)width));

		mParams.setMargins(left, 0, right, 0);
	    mThumb.setLayoutParams(mParams);
	    invalidate();
	}
	

	/**
	 * This method updates current position.
	 * @param nowPosition
	 * @param dvalue
	 * @param width
	 */
	public void renewSeekbar(long nowPosition,long dvalue,long width){
		
		/** calculate and determine min position and max position*/
		long position = nowPosition-(dvalue*3);
		// The span is ±3·dvalue, clamped to 0..width. For example, now 100 and dvalue 50 give -50,
		// which becomes 0, and max 250.
		if(position<0) position = 0;
		
		long max = nowPosition+(dvalue*3);
		if(max>width) max = width;

		setMargin(width,position,max);
	}
	
	/**
	 * set position of current position. 
	 * @param width
	 * @param nowPosition
	 */
	public void setPosition(long width,long nowPosition){
		
		// Centres a 20 px thumb on the scaled point. For example, a 400 px view, width 1000 and
		// now 500 give left 190 and right 190.
		int left = (int)(getWidth()*((double)nowPosition/(double)width))-10;
		int right = getWidth()-((int)(getWidth()*((double)nowPosition/(double)width))+10);

		mParams.setMargins(left, 0, right, 0);
	    mThumb.setLayoutParams(mParams);
	    invalidate();
	}
}
