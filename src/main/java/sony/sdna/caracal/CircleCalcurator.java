/*
 * Turns points moving around a center into a signed running total. Callers must call setCenter,
 * then setStartPos, then getTotalMoveDistance for each new point. Each step is measured from the
 * previous point and then replaces it.
 */
package sony.sdna.caracal;

public class CircleCalcurator {
	int mCenterX = 0;
	int mCenterY = 0;
	double mPrevSin = 0;
	double mPrevCos = 0;
	float mPrevX = 0;
	float mPrevY = 0;
	double mRadius = 0;
	double totalMoveDistance = 0;
	
	private final String LOG_TAG = "CircleCalcurator";
	
	public void setCenter(int centerX, int centerY){
		mCenterX = centerX;
		mCenterY = centerY;
		CaracalLog.v(LOG_TAG, "centerX:" + mCenterX + " centerY:" + mCenterY);
	}
	
	public void setStartPos(float startX, float startY){
		mPrevSin = getSin(startX, startY);
		mPrevCos = getCos(startX, startY);
		mPrevX = startX;
		mPrevY = startY;
		mRadius = pythagoreanTheorem(startX - mCenterX, startY - mCenterY);
		CaracalLog.v(LOG_TAG, "startX:" + startX + " startY:" + startY);
		CaracalLog.v(LOG_TAG, "mPrevSin:" + mPrevSin + " mPrevCos:" + mPrevCos + " mRadius: " + mRadius);
	}
	
	public double getTotalMoveDistance(float x, float y){
		double sin = getSin(x, y);
		double cos = getCos(x, y);
		double moveDistanceX = mRadius * (sin - mPrevSin);
		double moveDistanceY = mRadius * (cos - mPrevCos);
		
		// The step is the chord between the previous and current directions at the start radius,
		// divided by a quarter of the view width and capped at 0.8. Example: radius 100 moving
		// from 0 to 90 degrees gives a chord of 141.4, and width 800 gives 141.4/200 ≈ 0.71.
		double diff = (double) (Global.gViewWidth / 4);
		double moveDistance = pythagoreanTheorem(moveDistanceX, moveDistanceY)/diff;
		if(moveDistance > 0.8){
			moveDistance = 0.8;
		}
		
		//外積で回転方向を決定
		double gaiseki = (mPrevX - mCenterX) * (y - mCenterY) - (mPrevY - mCenterY) * (x - mCenterX);

		// In that example the cross product is 100*100 = 10000, so the step counts as -0.71.
		if(gaiseki > 0.0){
			moveDistance *= -1;
		}
		
		totalMoveDistance += moveDistance;
		mPrevSin = sin;
		mPrevCos = cos;
		mPrevX = x;
		mPrevY = y;
		CaracalLog.v(LOG_TAG, "totalMoveDistance:" + totalMoveDistance);
		return totalMoveDistance;
	}
	
	/**
	 * Center and radius survive; the previous direction becomes zero, so call setStartPos before
	 * the next step.
	 */
	public void reset(){
		totalMoveDistance = 0;
		mPrevSin = 0;
		mPrevCos = 0;
		mPrevX = 0;
		mPrevY = 0;
	}
	
	
	private double getSin(float x, float y){
		return (y - mCenterY) / pythagoreanTheorem(x - mCenterX, y - mCenterY);
	}
	
	private double getCos(float x, float y){
		return (double)(x - mCenterX) / pythagoreanTheorem(x - mCenterX, y - mCenterY);
	}
	
	private double pythagoreanTheorem(double x, double y){
		return Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2));
	}

}
