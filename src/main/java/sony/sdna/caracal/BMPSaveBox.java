/*
 * Keeps a bounded cache of bitmaps keyed by frame number, each flagged as a true picture or not.
 * The list is in recency order, so index 0 is the entry least recently added or fetched, and add
 * evicts that entry first. Every public method holds mExBmpLock, so all threads see one consistent
 * list.
 */
package sony.sdna.caracal;

import android.graphics.Bitmap;

import java.util.ArrayList;

public class BMPSaveBox {
	final private String LOG_TAG = "BMPSaveBox";
	/**
	 * Capacity: add trims right after appending, so the list never stays above 50 entries.
	 */
	final private int BOX_SIZE = 50;
	
	private class ExBmp{
		public Bitmap bmp;
		public long frameNum;
		public boolean isTruePict = false;
		ExBmp(Bitmap bitmap, long frameno, boolean isTruePict){
			this.bmp = bitmap;
			this.frameNum = frameno;
			this.isTruePict = isTruePict;
		}
		
		
		@Override
		protected void finalize() throws Throwable{
			String logstring = "ExBmp " + frameNum + " Finalise";
			CaracalLog.v(LOG_TAG, logstring);
			super.finalize();
		}
		
		
	}
	
	private Object mExBmpLock = new Object();
	ArrayList<ExBmp>  bmpList = new ArrayList<ExBmp>();
	
	/**
	 * Returns true on every path. A repeated frame is not duplicated. A true picture replaces a
	 * non-true entry and moves it to the end, and any other repeat leaves the stored entry
	 * untouched.
	 */
	public boolean add(long frameno, Bitmap bitmap, boolean isTruePict){
		synchronized(mExBmpLock){
			for(int i = 0; i < bmpList.size();i++){
				if(bmpList.get(i).frameNum != frameno){
					continue;
				}
				else{
					if((bmpList.get(i).isTruePict == false) && (isTruePict == true)){
						ExBmp ex = bmpList.remove(i);
						ex.bmp = bitmap;
						ex.isTruePict = true;
						bmpList.add(ex);
					}
					return true;
				}
			}
		
			ExBmp exbmp = new ExBmp(bitmap, frameno, isTruePict);
			bmpList.add(exbmp);
			// 上限を超えたら最も古いものを捨てる
			if(bmpList.size() > BOX_SIZE){
				 bmpList.remove(0);
			}
			return true;
		}
	}
	
	/**
	 * Unlike get, this leaves the recency order unchanged; an unknown frame yields not_exist.
	 */
	public Global.save_state getSavedState(long frameno){
		synchronized(mExBmpLock){
			for(int i = 0; i < bmpList.size();i++){
				if(bmpList.get(i).frameNum != frameno){
					continue;
				}
				else{
					if(bmpList.get(i).isTruePict == true){
						return Global.save_state.true_pic;
					}
					else{
						return Global.save_state.keyframe_pic;
					}
				}
			}
			return Global.save_state.not_exist;
		}
	}
	
	public Bitmap get(long frameno){
		synchronized(mExBmpLock){
			for(int i = 0; i < bmpList.size(); i++){
				if(bmpList.get(i).frameNum == frameno){
					// 参照されたものは末尾へ移して最新扱いにする
					ExBmp exbmp = bmpList.remove(i);
					bmpList.add(exbmp);
					return exbmp.bmp;
				}
			}
			return null;
		}
	}
	
	
	public void RemoveAll(){
		synchronized(mExBmpLock){
			while(bmpList.size() > 0){
				bmpList.remove(0);
			}
		}
	}
}
