/*
 * Gives Java access to native video libraries that are loaded when the class initialises. The
 * public methods either return a field or forward to a native call that opens a file, extracts a
 * frame to an image file, queries a property or writes EXIF text. No Java code here assigns the
 * metadata fields, such as size, duration, frame rate, codec and key-frame arrays, so they hold
 * whatever the native side stores. Every thumbnail overload funnels into nativeGetThumbnail,
 * turning a time or frame number into a position and unit and passing -1 or false for options not
 * given.
 */
package sony.sdna.jniffmpeg;

import android.util.Log;

import java.text.DecimalFormat;

public class JniFfmpeg {

    private int mFormatCtx;
    private int mCodecCtx;
    private long mDuration;
    private int mWidth;
    private int mHeight;
    private long mFrameNum;
    private int mFrameRateNum;
    private int mFrameRateDen;
    private String mFormat;
    private String mDate;
    private int mTimeBaseNum;
    private int mTimeBaseDen;
    private String mCodec;
    private int mVideoStream;
    private long[] mKeyFrameNo;
    private long[] mKeyFramePts;
    private long mPrePosition;
    private long mPreFrameNo;
    private long mPreIndex;
    private int mSeekToTop;
    private int mProfile;
    private int mMutex = 0;
    private int mCancel = 0;

    static {
    	// The four libraries load in this order. A LinkageError is only logged, so the class still
    	// initialises and a later native call fails instead.
    	try {
    		System.loadLibrary("sonydnaffmpeg");
       		System.loadLibrary("sonydiva");
       		System.loadLibrary("sonypfdivawrapper");
    		System.loadLibrary("sonydnajni");

    	}catch (LinkageError e) {
            Log.e("ISA", e.getMessage());
    	}
    }
    
    /**
     * Positions passed to the native side count AV_TIME_BASE units per second, so a position of
     * 1,000,000 with unit 1 means one second.
     */
    public static int AV_TIME_BASE = 1000000;
    public static int AV_TIME_BASE_MSEC = 1000;
    
    public int init() {
    	return nativeInit();
    }
    public int finish() {
    	return nativeFinish();
    }
    
    public int open(String filename) {
    	return nativeOpen(filename, 0);
    }
    
    public int open(String filename, int videoCodecType) {
    	return nativeOpen(filename, videoCodecType);
    }
    
    public int close() {
    	return nativeClose();
    }

    public int getThumbnail(long position, boolean activeOnly, String save_name) {
		// A frame unit of 1 makes position a plain time value; width, height and all processing
		// options are passed as -1 or false.
		return nativeGetThumbnail(position, 1L, activeOnly, -1, -1, save_name, -1, false,  false,  false, false, false, -1, -1);
    }

    public int getThumbnail(long position, boolean activeOnly, int width, int height, String save_name) {
    	return nativeGetThumbnail(position, 1L, activeOnly, width, height, save_name, -1, false,  false,  false, false, false, -1, -1);
    }

    public int getThumbnail(long position, boolean activeOnly, int height, String save_name) {
    	return nativeGetThumbnail(position, 1L, activeOnly, -1, height, save_name, -1, false,  false,  false, false, false, -1, -1);
    }

    public int getThumbnailWithFrameNo(long frameNo, boolean activeOnly, String save_name) {
        // Multiplies the frame number by the frame-rate denominator and AV_TIME_BASE and passes
        // the numerator as the unit, so position/unit gives the frame time. At 30000/1001 fps,
        // frame 300 gives 300,300,000,000 over 30000, which is 10,010,000 units, about 10.01 s.
        return nativeGetThumbnail((frameNo * mFrameRateDen * AV_TIME_BASE), mFrameRateNum, activeOnly, -1, -1, save_name, -1, false,  false,  false, false, false, -1, -1);
    }

    public int getThumbnailWithFrameNo(long frameNo, boolean activeOnly, String save_name, int width, boolean isSR, boolean isDeblockDering, boolean isNR, boolean isATR, boolean isTaste) {
        // いずれかの処理が有効な場合のみスレッド数（最大4）を指定する
        int cpuCoreNum = -1;

        // Threads are requested only when a processing option is on, and are capped at 4: 8 cores
        // give 4, 2 cores give 2. Otherwise -1 goes to both thread arguments.
        if (isSR || isDeblockDering || isNR || isATR || isTaste) {
            int proc = Runtime.getRuntime().availableProcessors();
            cpuCoreNum = (proc <= 4) ? (proc) : (4);
        }

        return nativeGetThumbnail((frameNo * mFrameRateDen * AV_TIME_BASE), mFrameRateNum, activeOnly, -1, -1, save_name, width, isSR, isDeblockDering, isNR, isATR, isTaste, cpuCoreNum, cpuCoreNum);
    }

    public int getThumbnailWithFrameNo(long frameNo, boolean activeOnly, int width, int height, String save_name) {
    	return nativeGetThumbnail((frameNo * mFrameRateDen * AV_TIME_BASE), mFrameRateNum, activeOnly, width, height, save_name, -1, false,  false,  false, false, false, -1, -1);
    }

    public int getThumbnailWithFrameNo(long frameNo, boolean activeOnly, int height, String save_name) {
    	return nativeGetThumbnail((frameNo * mFrameRateDen * AV_TIME_BASE), mFrameRateNum, activeOnly, -1, height, save_name, -1, false,  false,  false, false, false, -1, -1);
    }

    public int getProperty(String command) {
    	return nativeGetProperty(command);
    }
    
    public int setExifInfo(String fileName, String exifValue) {
    	return nativeWriteExif(fileName, exifValue);
    }

    public int getWidth() {
    	return mWidth;
    }
    
    public int getHeight() {
    	return mHeight;
    }
    
    public long getDuration() {
    	return mDuration;
    }

    public long getDuration(long frameNo) {
        // Applies the same frame-to-time conversion and returns the result in AV_TIME_BASE units.
        // At 25/1 fps, frame 50 gives 2,000,000. A zero numerator makes this long division throw
        // ArithmeticException.
        return frameNo * mFrameRateDen * AV_TIME_BASE / mFrameRateNum;
    }

    public long getFrameNum() {
    	return mFrameNum;
    }
    
    public String getFormat() {
    	return mFormat;
    }
    
    public String getDate() {
    	return mDate;
    }
    
    public String getFrameRate() {
    	String buf;
    	// A zero denominator yields an empty string instead of a division.
    	if (mFrameRateDen != 0) {
	    	// 小数点以下2桁で表示する
	    	try {
		    	final DecimalFormat df = new DecimalFormat();
	    		// The pattern is read with its plain symbols and formats with the locale's, e.g.
	    		// "23,98" in German. If it is rejected, the catch cuts the plain number to at most 5
	    		// characters, e.g. "29.97" or "25.0".
	    		df.applyPattern("###.00");
	    		// At 30000/1001 the quotient 29.97002997… formats to two decimals as 29.97.
	    		buf = df.format((double)mFrameRateNum / mFrameRateDen);
	    	}
	    	catch (IllegalArgumentException e) {
	    		//パターンが使えない場合は、数値文字列を最大5文字に切り詰める
	    		int stringlen = 5;
	    		buf = String.valueOf((double)mFrameRateNum / mFrameRateDen);
	    		if (buf.length() < stringlen) {
	    			stringlen = buf.length();
	    		}
	    		buf = buf.substring(0, stringlen);
	    	}
    	}
    	else {
    		buf = "";
    	}
    	return buf;
    }
    
    public String getCodec() {
    	return mCodec;
    }
    
    public boolean getProfile() {
    	// Any nonzero value stored by the native side counts as true; getSeekToTop follows the
    	// same rule.
    	if (mProfile != 0) {
    		return true;
    	}
    	else {
    		return false;
    	}
    }

    public boolean getSeekToTop() {
    	if (mSeekToTop != 0) {
    		return true;
    	}
    	else {
    		return false;
    	}
    }

    /**
     * The native return value is discarded.
     */
    public void setCancelForDivaOutput() {
        nativeSetCancelForDivaOutput();
    }
    
    private native int nativeInit();
    private native int nativeFinish();
    private native int nativeOpen(String filename, int videoCodecType);
    private native int nativeClose();
    /**
     * Every caller here passes the same value for threadNum and threadCount; originalWidth is -1
     * everywhere except in the processing overload.
     */
    private native int nativeGetThumbnail(long position, long frameUnit, boolean activeOnly, int width, int height, String save_name, int originalWidth, boolean isSR, boolean isDeblockDering, boolean isNR, boolean isATR, boolean isTaste, int threadNum, int threadCount);
    private native int nativeGetProperty(String command);
    private native int nativeWriteExif(String fileName, String exifValue);
    private native int nativeSetCancelForDivaOutput();

}
