/*
 * Holds static state shared across the app: screen size, a Handler, animation and touch flags, and
 * a ParamCaluclater. setDefaultParam fills it once from a Context and returns false on later calls
 * until clearAtOnDestroy resets the guard. It also decodes bitmaps and retries at a coarser sample
 * size when memory runs out.
 */
package sony.sdna.caracal;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.view.Display;
import android.view.WindowManager;

/******************************************************************************/
/**
 * Global.java <br>
 * 全クラス共通の変数宣言
 */
/******************************************************************************/
public class Global {
	private static final String LOG_TAG = "Caracal";

	public final static int FP = -1;
	public final static int WC = -2;

	public static String PACKAGE_NAME;
	public static String VERSION_NAME;

	public static ParamCaluclater gParamCal;
	private static boolean gIsInitialize = false;
	/**
	 * Zero until setDefaultParam runs; width is always the shorter display side.
	 */
	public static int gViewWidth = 0;
	public static int gViewHeight = 0;
	public static Handler gHandler = null;

	// フレーム送り移動中かどうかのフラグ
	public static boolean gNowAnimation = false;
	public static boolean gNowZoomAnimation = false;

	/**
	 * CrossBallNew refuses touches until this is true.
	 */
	public static boolean gIsCreatedFFMpeg = false;

	public static boolean gIsTouchedZoomBall = false;
	public static boolean gIsTouchedRotateArea = false;

	public enum save_state {
		true_pic, keyframe_pic, not_exist
	}

	public enum getkind {
		SmallKeyFrame, SmallNormal, BigKeyFrame, BigNormal
	}

	public static final int DIVA_CANCELLED = -99;

	public static final int HD_WIDTH = 1920;
	public static final int HD_HEIGHT = 1080 + 8;
	public static final int MAX_SUPPORT_WIDTH = 864;
	public static final int MAX_SUPPORT_HEIGHT = 576;

	/**
	 * Resets the animation, FFmpeg and zoom-ball flags; gIsTouchedRotateArea is not touched.
	 */
	private static void Init() {
		gNowAnimation = false;
		gNowZoomAnimation = false;
		gIsCreatedFFMpeg = false;
		gIsTouchedZoomBall = false;
	}

	public static boolean setDefaultParam(Context cur) {
		boolean ret = true;

		if (!gIsInitialize) {
			Init();
			PACKAGE_NAME = cur.getPackageName();
			// A Handler made here binds to the calling thread's Looper, so posts through gHandler
			// run on that thread.
			gHandler = new Handler();

			try {
				PackageManager manager = cur.getPackageManager();
				if (manager != null) {
					PackageInfo info = manager.getPackageInfo(PACKAGE_NAME,
							PackageManager.GET_ACTIVITIES);
					VERSION_NAME = info.versionName;
					
					ApplicationInfo appInfo = manager.getApplicationInfo(PACKAGE_NAME, 0);
					// Logging is switched on for debuggable builds; nothing here switches it off.
					if((appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) == ApplicationInfo.FLAG_DEBUGGABLE) {
						//true表示debug版本
						CaracalLog.setEnable(true);
					}
				}
			} catch (PackageManager.NameNotFoundException e) {
				VERSION_NAME = "";
			}

			CaracalLog.i(LOG_TAG, "Global PACKAGE_NAME: " + PACKAGE_NAME);
			CaracalLog.i(LOG_TAG, "Global VERSION_NAME: " + VERSION_NAME);
			WindowManager windowmanager = (WindowManager) cur
					.getSystemService(Context.WINDOW_SERVICE);
			Display disp = windowmanager.getDefaultDisplay();

			// The shorter side becomes the width whichever way the device is held, so an 800x480
			// landscape display gives width 480 and height 800.
			if (disp.getHeight() > disp.getWidth()) {
				gViewWidth = disp.getWidth();
				gViewHeight = disp.getHeight();
			} else {
				gViewWidth = disp.getHeight();
				gViewHeight = disp.getWidth();
			}

			// The calculator gets the full width but only half the height.
			gParamCal = new ParamCaluclater(gViewWidth, gViewHeight / 2);

			CaracalLog.i(LOG_TAG, "Global WindowSize: " + gViewWidth + ", "
					+ gViewHeight);
			gIsInitialize = true;
		} else {
			ret = false;
		}

		return ret;
	}

	public static void clearAtOnDestroy() {
		gIsInitialize = false;
	}

	/** 
	 * @param filepath ファイルパス
	 * @param config Bitmapコンフィグ
	 * @param scaleW 使用メモリをスケダウンさせる値(2の乗数を推奨)
	 * @return Bitmap
	 */
	public static Bitmap getBitmapAvoidOOM(String filepath, Bitmap.Config config,
			int scaleW) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inPreferredConfig = config;

		opt.inSampleSize = calcScaleNum(scaleW);//２の乗数を渡した方が処理が軽い
		opt.inJustDecodeBounds = false;
		Bitmap ret = null;
		// An OutOfMemoryError retries with scaleW doubled, one power of two coarser each time; any
		// other exception gives null.
		try {
			ret = BitmapFactory.decodeFile(filepath, opt);
		} catch (OutOfMemoryError e) {
			/*次の値を与えて根気よく粘る*/
			ret = getBitmapAvoidOOM(filepath, config, scaleW * 2);
		} catch (Exception e) {
			//デコード失敗時はnullを返す
			ret = null;
		}
		return ret;
	}

	private static int calcScaleNum(int scaleW) {
		double base = 2.0;
		int num = 0;

		// Returns the largest power of two below scaleW, at least 1: scaleW 4 gives 2, 5 gives 4,
		// and 2 or less gives 1.
		while (Math.pow(base, num) < scaleW) {
			num++;
		}
		num -= 1;
		num = (num < 0) ? 0 : num;

		return (int) Math.pow(base, num);
	}
}
