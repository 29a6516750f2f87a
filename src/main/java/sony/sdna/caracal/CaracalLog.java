/*
 * Every output method, printStackTrace included, does nothing until setEnable(true) is called. The
 * flag is one static value shared by every caller in the process.
 */
package sony.sdna.caracal;

/**
 * Log出力用のラッパー
 * setEnableで出力可否をフラグで制御する
 */
public class CaracalLog {
	/**
	 * Starts false, so logging is off by default.
	 */
	private static boolean mIsEnable = false;
	
	public static void setEnable(boolean isEnable){
		mIsEnable = isEnable;
	}
	
	public static void v(String tag, String msg){
		if(mIsEnable){
			android.util.Log.v(tag, msg);
		}
	}
	
	public static void d(String tag, String msg){
		if(mIsEnable){
			android.util.Log.d(tag, msg);
		}
	}
	
	public static void i(String tag, String msg){
		if(mIsEnable){
			android.util.Log.i(tag, msg);
		}
	}
	
	public static void w(String tag, String msg){
		if(mIsEnable){
			android.util.Log.w(tag, msg);
		}
	}
	
	public static void e(String tag, String msg){
		if(mIsEnable){
			android.util.Log.e(tag, msg);
		}
	}
	
	public static void printStackTrace(Throwable e){
		if(mIsEnable){
			e.printStackTrace();
		}
	}
}
