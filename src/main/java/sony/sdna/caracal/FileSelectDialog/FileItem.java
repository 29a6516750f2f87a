/*
 * One video row for the file dialog. It holds the path and duration, inflates the fileitem layout
 * sized from Global.gViewHeight, and shows the file name, the duration as h:mm:ss and a
 * placeholder thumbnail. setThumbnail puts a bitmap in place of the image, and clearThumbnail
 * restores the placeholder. eraseFileItem clears the image and drops the ImageView; it also runs
 * from finalize.
 */
package sony.sdna.caracal.FileSelectDialog;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.symerel.framegrabber.R;

import java.io.File;

import sony.sdna.caracal.Global;

public class FileItem {
	private String mFilePath;
	private long mDuration;
	private StringBuilder formattime = new StringBuilder();
	ViewGroup mView;
	ImageView mThumbnail;
	TextView mTitle;
	TextView mDurationView;
	private Context mContext = null;

	
	public FileItem(String filepath, long duration, DialogBuilder builder){
		mFilePath = filepath;
		mDuration = duration;
		
		// The builder's overridden getContext supplies the application context used for inflation
		// and resources.
		mContext = builder.getContext().getApplicationContext();
		mView = (ViewGroup)LayoutInflater.from(mContext).inflate(R.layout.fileitem, null);
		LinearLayout ll = (LinearLayout)mView.findViewById(R.id.LinearLayout01);
		// The row height and the square thumbnail are each a tenth of Global.gViewHeight; for
		// example, 1000 gives 100 pixels.
		ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Global.gViewHeight/10));	

		mThumbnail = (ImageView) mView.findViewById(R.id.ImageViewThumbnail);
		mThumbnail.getLayoutParams().width = Global.gViewHeight/10;
		mThumbnail.getLayoutParams().height = Global.gViewHeight/10;
		mThumbnail.setImageDrawable(mContext.getResources().getDrawable(R.drawable.dummythumbnail));
	
		mTitle = (TextView) mView.findViewById(R.id.TextViewTitle);
		File file = new File(mFilePath);
	    mTitle.setText(file.getName());
	    
	    mDurationView = (TextView) mView.findViewById(R.id.TextViewDuration);
	    mDurationView.setText(getTimeString(mDuration));
	}
	
	@Override
	protected void finalize() throws Throwable{
		eraseFileItem();
		super.finalize();
	}
	
	/**
	 * After this runs mThumbnail is null, so setThumbnail and clearThumbnail must not be called
	 * afterwards.
	 */
	public void eraseFileItem(){
		if (mThumbnail != null){
			Drawable def = mThumbnail.getDrawable();
			if (def != null){
				mThumbnail.setImageDrawable(null);
			}
			mThumbnail = null;
		}		
	}
	
	private String getTimeString(long duration){
		// One StringBuilder is reused, so it is emptied before each format.
		formattime.delete(0,formattime.length());
		if(duration > 0){
			// Milliseconds are truncated to whole seconds. For example, 3725000 gives 3725 s, so
			// hour 1, min (3725-3600)/60 = 2 and sec 5, which formats as "1:02:05". Hours are not
			// padded, and zero or negative durations show "--:--:--".
			int dur = (int)(duration/1000);
			int hour = dur/3600;
			int min = (dur-hour*3600)/60;
			int sec = dur-hour*3600-min*60;
			formattime.append(hour).append(":").append(setFormat(min)).append(":").append(setFormat(sec));	
		}else{
			formattime.append("--:--:--");
		}
		return formattime.toString();

	}
	private String setFormat(int num){
		// Pads one digit with a leading zero: 5 becomes "05", while 12 stays "12".
		return (Integer.toString(num).length() == 1 ? "0"+Integer.toString(num) : Integer.toString(num)); 
	}
	
	public void setThumbnail(Bitmap bmp){
		// The old drawable is cleared before the new bitmap is set.
		mThumbnail.setImageDrawable(null);
		mThumbnail.setImageBitmap(bmp);
	}
	
	public String getFilePath(){
		return mFilePath; 
	}
	
	public long getDuration(){
		return mDuration;
	}
	
	public View getView(){
		return mView;
	}
	
	public void clearThumbnail(){
		mThumbnail.setImageDrawable(null);
		mThumbnail.setImageDrawable(mContext.getResources().getDrawable(R.drawable.dummythumbnail));
	}
	
}
