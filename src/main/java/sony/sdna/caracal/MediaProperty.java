/*
 * Shows a dialog with a movie file's name, folder, date, format, codec, size and frame rate, plus
 * a rating of how well it is supported. showMovieProperty probes the file through JniFfmpeg only
 * when checkDuration allows. It then fills the layout's text views, with "unknown" where a value
 * is missing, and asks judgeSupport for the rating text. getInstance stores its Context in a
 * static field that every string, inflater and dialog lookup uses, so it must be called before
 * showMovieProperty.
 */
package sony.sdna.caracal;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import com.symerel.framegrabber.R;

import java.io.File;

import sony.sdna.jniffmpeg.JniFfmpeg;

public class MediaProperty {
	
	final private int SUPPORT_GOOD          = 1;
	final private int SUPPORT_SUPPORTED     = 2; 
	final private int SUPPORT_NOT_SUPPORTED = 3;
	
	final private String CODEC_MPEG4V = "MPEG-4";
	final private String CODEC_H263 = "H.263";
	final private String CODEC_AVC = "AVC";
	
	/**
	 * Replaced on every getInstance call, though the instance itself is created only once.
	 */
	private static Context m_sCtx;
	
	// singleton
	private static MediaProperty instance;
	
	public MediaProperty() {
	}
	
	private String judgeSupport(String codec, int width, int height, boolean profile, boolean seektotop) {
		// Sides are ordered so portrait and landscape rate alike: 480x640 is checked as 640x480.
		int sw = (width > height) ? width : height;
		int sh = (width > height) ? height : width;
		
		int support = SUPPORT_NOT_SUPPORTED;
		// Each codec also needs the profile and seek-to-top flags. MPEG-4 is good up to 864x576
		// and supported up to the HD size, such as 1280x720. H.263 is only ever good, up to
		// 864x576. AVC is only supported, up to HD. Any other codec, including an empty one, is
		// not supported.
		if (codec.equals(CODEC_MPEG4V) && profile && seektotop) {
			if (sw <= Global.HD_WIDTH && sh <= Global.HD_HEIGHT) {
				if (sw <= Global.MAX_SUPPORT_WIDTH && sh <= Global.MAX_SUPPORT_HEIGHT) {
					if (sw > 0 && sh > 0) {
						support = SUPPORT_GOOD;
					}
				} else {
					support = SUPPORT_SUPPORTED;
				}
			}
	    } else if (codec.equals(CODEC_H263) && profile && seektotop) {
	    	if (sw > 0 && sh > 0 && sw <= Global.MAX_SUPPORT_WIDTH && sh <= Global.MAX_SUPPORT_HEIGHT) {
        		support = SUPPORT_GOOD;
        	}
	    } else if (codec.equals(CODEC_AVC) && profile && seektotop) {
	    	if (sw > 0 && sh > 0 && sw <= Global.HD_WIDTH && sh <= Global.HD_HEIGHT) {
	    		support = SUPPORT_SUPPORTED;
	    	}
		}
		
		String ret = null;
		switch (support)
		{
		case SUPPORT_GOOD:
			ret = m_sCtx.getString(R.string.support_good);
			break;
		case SUPPORT_SUPPORTED:
			ret = m_sCtx.getString(R.string.support_supported);
			break;
		case SUPPORT_NOT_SUPPORTED:
		default:
			ret = m_sCtx.getString(R.string.support_not_supported);
			break;
		}
		
		return ret;
	}
	
	public static MediaProperty getInstance(Context ctx) {
		m_sCtx = ctx;
			if (instance == null)
			{
				instance = new MediaProperty();
			}
		return instance;
	}
	
	public void showMovieProperty(String filePath, long duration) {
    	AlertDialog.Builder dlg = new AlertDialog.Builder(m_sCtx);
    	dlg.setTitle(R.string.property);
    	
    	String format	= "";
    	String codec	= "";
    	String date	= "";
    	int width	= 0;
    	int height	= 0;
    	boolean isprofile = false;
        boolean isseek = false;
        String framerate = "";
    	
    	// Files of 30 minutes or more skip the probe, so their fields show unknown and the rating
    	// is not supported.
    	if (checkDuration(duration)) {
    		JniFfmpeg ffmpeg = new JniFfmpeg();     	
    		ffmpeg.init();
        	
    		ffmpeg.getProperty(filePath);
        	format	= ffmpeg.getFormat();
        	codec	= ffmpeg.getCodec();
        	date	= ffmpeg.getDate();
        	width	= ffmpeg.getWidth();
        	height	= ffmpeg.getHeight();
        	isprofile	= ffmpeg.getProfile();
        	isseek  = ffmpeg.getSeekToTop();
            framerate = ffmpeg.getFrameRate();
        		
    		ffmpeg.finish();
    	}
    	
    	File f = new File(filePath);
    	
    	LayoutInflater factory = LayoutInflater.from(m_sCtx); 
    	ViewGroup view = (ViewGroup)factory.inflate(R.layout.movieproperty, null);
    	
    	TextView tv01 = (TextView)view.findViewById(R.id.TextView01);
    	tv01.setText(f.getName());
    	TextView tv0201 = (TextView)view.findViewById(R.id.TextView0201);
    	tv0201.setText(f.getParent());
    	TextView tv0301 = (TextView)view.findViewById(R.id.TextView0301);
    	if ( date.length() == 0 ) { date = m_sCtx.getString(R.string.unknown); }
    	tv0301.setText(date);
    	TextView tv0401 = (TextView)view.findViewById(R.id.TextView0401);
    	if (format.length() == 0) { format = m_sCtx.getString(R.string.unknown); }
    	tv0401.setText(format);
    	TextView tv0501 = (TextView)view.findViewById(R.id.TextView0501);
    	tv0501.setText(codec.length() == 0 ? m_sCtx.getString(R.string.unknown) : codec);
    	TextView tv0601 = (TextView)view.findViewById(R.id.TextView0601);
    	// The size is shown only when both sides are non-zero.
    	if (width != 0 && height != 0) {
    		tv0601.setText(width + "x" + height);
    	} else {
    		tv0601.setText(m_sCtx.getString(R.string.unknown));
    	}
    	TextView tv0701 = (TextView)view.findViewById(R.id.TextView0701);
    	if ( framerate.equals("") ) { framerate = m_sCtx.getString(R.string.unknown); }
    	tv0701.setText(framerate);
    	TextView tv0801 = (TextView)view.findViewById(R.id.TextView0801);
       	String result = judgeSupport(codec, width, height, isprofile, isseek);
    	tv0801.setText(result);
    	
    	dlg.setView(view); 
    	dlg.setPositiveButton(m_sCtx.getString(R.string.dialog_btn_ok), null);
    	AlertDialog dialog = dlg.create();
    	dialog.show();
    }
	
	/**
	 * Duration is in milliseconds; true means the file may be probed. 1,799,999 ms is 29 minutes
	 * and passes, 1,800,000 ms is 30 and fails, and any full hour fails through hour. Zero or
	 * negative durations pass.
	 */
	public static boolean checkDuration(long duration) {
		boolean nRet = true;
		
		if (duration > 0) {
			int dur_sec = (int)(duration / 1000);
			int min = dur_sec / 60;
			int hour = min / 60 ;
			// min becomes the minutes within the hour, so 90 minutes gives hour 1 and min 30.
			min = min - hour * 60;			
			if (hour != 0 || min >= 30) {
				nRet = false;
			}
		}
		
		return nRet;
	}
}
