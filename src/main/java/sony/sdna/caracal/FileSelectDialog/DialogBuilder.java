/*
 * Builds an alert dialog that lists every video in external MediaStore, sorted by path, with one
 * FileItem per row. A tap sends the file's path and duration to the callback's setFilePath, and a
 * long press sends them to showMovieProperty. Thumbnails load lazily. Scroll events call
 * shownListItem, which computes a window of the visible rows plus margins, has ThumbnailCreator
 * delete thumbnails for rows that left the window and load those inside it, and records the window
 * for the next comparison. eraceDialogBuilder erases the creator and all of its thumbnails.
 */
package sony.sdna.caracal.FileSelectDialog;

import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;

import com.symerel.framegrabber.R;

import java.util.ArrayList;

import sony.sdna.caracal.Caracal;
import sony.sdna.caracal.CaracalLog;
import sony.sdna.caracal.ExListView.ExListView;

public class DialogBuilder extends AlertDialog.Builder{
	private final String LOG_TAG = "FileSelectDialog";
	private FileDialogEventCallback mCallback;
	/**
	 * The window also keeps one row above the first visible row.
	 */
	private final int MARGIN_OF_LIST_TOP = 1;
	/**
	 * The window also keeps eight rows below the last visible row.
	 */
	private final int MARGIN_OF_LIST_END = 8;
	/**
	 * The previous window's bounds; -1 until the first window has been processed.
	 */
	private int mBeforeStartPos = -1;
	private int mBeforeEndPos = -1;
	public ThumbnailCreator mCreator;
	private ArrayList<FileItem> mFileItemList = new ArrayList<FileItem>();
	private Context mContext = null;
	/**
	 * Guards mLastScrollState, which is shared by the two scroll callbacks.
	 */
	private Object mScrollStatusMutex = new Object();
	private int mLastScrollState = OnScrollListener.SCROLL_STATE_IDLE;
	public interface FileDialogEventCallback{
		void setFilePath(String path, long dur);
		void showMovieProperty(String path, long duration);
	}


	public DialogBuilder(Context context, FileDialogEventCallback callback) {
		super(context);
		
		CaracalLog.v(LOG_TAG, "DialogBuilder: DialogBuilder");	
		mCallback = callback;
		// getContext is overridden to return this stored application context, and FileItem
		// inflates its row with it.
		setContext(context.getApplicationContext());
		
		this.setTitle(R.string.select_dialog);
	    // A capacity of 1 puts exactly one FileItem view in each row, so a list position is also
	    // an index into mFileItemList.
	    ExListView dialogView = new ExListView(context,1);
	    // ViewGroup.LayoutParamsの生成
	    ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	    // setLayoutParams()を使用してビューにViewGroup.LayoutParamsを設定
	    dialogView.setLayoutParams(params);
		
	    dialogView.setOnItemClickListener(new OnItemClickListener(){
	    	public void onItemClick(AdapterView<?> parent, View view,
	    			int position, long id) {
	    		// Rows and mFileItemList entries are added together and in the same order, which
	    		// keeps position and index aligned.
	    		CaracalLog.v(LOG_TAG, "DialogBuilder: onClick: " + mFileItemList.get(position).getFilePath());
	       		if (mCallback != null)
	       		{
	       			mCallback.setFilePath(mFileItemList.get(position).getFilePath(), mFileItemList.get(position).getDuration());
	       		}
			}
	    });
	    dialogView.setOnItemLongClickListener(new OnItemLongClickListener(){
	    	public boolean onItemLongClick(AdapterView<?> parent, View view,
	    			int position, long id) {
	    		CaracalLog.v(LOG_TAG, "DialogBuilder: onLongClick: " + mFileItemList.get(position).getFilePath());

	    		if (mCallback != null)
	       		{
	       			mCallback.showMovieProperty(mFileItemList.get(position).getFilePath(), mFileItemList.get(position).getDuration());
	       		}		    		
	    		// Returning true consumes the long press, so no click is delivered after it.
	    		return true;
			}
	    });
	    dialogView.setOnScrollListener(new OnScrollListener(){
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				CaracalLog.v(LOG_TAG, "onScroll() firstVisibleItem:" + firstVisibleItem + ", visibleItemCount:" + visibleItemCount + ", totalItemCount:" + totalItemCount);
				synchronized (mScrollStatusMutex) {
					// Acts on the last state reported by onScrollStateChanged. IDLE falls through
					// to TOUCH_SCROLL, so both refresh thumbnails, while a fling loads nothing
					// until its state ends.
					switch (mLastScrollState) {
					case OnScrollListener.SCROLL_STATE_IDLE:
						
					case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
						shownListItem(view);
						break;
						
					case OnScrollListener.SCROLL_STATE_FLING:
						//no operation
						break;
						
					default:
						break;		
					}
				}
			}
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				CaracalLog.v(LOG_TAG, "onScrollStateChanged() scrollState:" + scrollState);
				synchronized (mScrollStatusMutex) {
					switch (scrollState)
					{
					case OnScrollListener.SCROLL_STATE_IDLE:
						
					case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
						shownListItem(view);
						break;
									
					case OnScrollListener.SCROLL_STATE_FLING:
						//no operation
						break;
						
					default:
						break;
					}
					
					// The new state is stored only after handling, so the switch above acts on the
					// incoming state.
					mLastScrollState = scrollState;
				}
			}
	    	
	    });
	    
	    Uri video_uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
	    String sortOrderKey = MediaStore.Video.Media.DATA + " ASC";
	    String[] projection = new String[] {
	    		MediaStore.Video.Media.DATA, MediaStore.Video.Media.DURATION
	    };
	    // The context must be the Caracal activity for this cast. With a null cursor no view is
	    // set on the dialog.
	    Cursor cur = ((Caracal)context).getContentResolver().query(video_uri, projection, null, null, sortOrderKey);

	    if(cur == null){
	    	CaracalLog.v(LOG_TAG, "DialogBuilder: error managedQuery");
	    }else{
		    cur.moveToFirst();
		    
		    FileItem fi = null;
		    // Rows missing either column are skipped, but the cursor still advances so the loop
		    // covers every row.
		    for(int i = 0; i < cur.getCount(); i++){
			    String str;
			    long duration;
			    
			    int colIdxName = cur.getColumnIndex(MediaStore.Images.Media.DATA);
			    int colIdxDur = cur.getColumnIndex(MediaStore.Video.Media.DURATION);

				if (colIdxName >= 0 && colIdxDur >= 0) {
					
					str = cur.getString(colIdxName);
					duration = cur.getLong(colIdxDur);
					
					//add file item to the list view
					fi = new FileItem(str, duration, this);
					dialogView.setItem(fi.getView(), false);
					
					mFileItemList.add(fi);

				}
		    	cur.moveToNext();
		    }
		    cur.close();
		    
		    
		    this.setView(dialogView);

		    CaracalLog.v(LOG_TAG, "DialogBuilder: DialogBuilder end");			
	    }
	}
	
	private synchronized void shownListItem(AbsListView view){
		int getStartPos = -1;
		int getEndPos = -1;
		int deleteStartPos = -1;
		int deleteEndPos = -1;
		
		boolean isJudged = false;
		
		// Example with 30 items and rows 4 to 9 visible: the start is 4-1=3 and the end is 9+8=17.
		int currentStart = view.getFirstVisiblePosition() - MARGIN_OF_LIST_TOP;
		if (currentStart < 0){
			currentStart = 0;
		}
		
		//keep thumbnails for some items beyond the visible range
		int currentEnd = view.getLastVisiblePosition() + MARGIN_OF_LIST_END;
		// The end is clamped to the last index; with an empty list it becomes -1.
		if (currentEnd >= mFileItemList.size()){
			currentEnd = mFileItemList.size() - 1;
		}
		
		//no change list position
		if ((currentStart == mBeforeStartPos) && (currentEnd == mBeforeEndPos)){
			return;
		}
		
		// Top case: the old window began at 0 and the new one still does, so only rows past a
		// shrunken end are deleted.
		if (mBeforeStartPos == 0){
			//user scroll to list top
			if (currentStart == 0){
				if (mBeforeEndPos <= currentEnd){
					getStartPos = currentStart;
					getEndPos = currentEnd;
					deleteStartPos = -1;
					deleteEndPos = -1;
				}else{
					getStartPos = currentStart;
					getEndPos = currentEnd;
					deleteStartPos = currentEnd + 1;
					deleteEndPos = mBeforeEndPos;
				}
				
				isJudged = true;
			}
			
			
		}else if (mBeforeEndPos == mFileItemList.size() - 1){
			//user scroll to list end
			if (currentEnd == mFileItemList.size() - 1){
				// End case: both windows reach the last item, so only rows before a start that
				// moved down are deleted.
				if (currentStart <= mBeforeStartPos){
					getStartPos = currentStart;
					getEndPos = currentEnd;
					deleteStartPos = -1;
					deleteEndPos = -1;
				}else{
					getStartPos = currentStart;
					getEndPos = currentEnd;
					deleteStartPos = mBeforeStartPos;
					deleteEndPos =  currentStart - 1;
				}
				
				isJudged = true;
			}
		}
		

		// Moving down clears rows above the new start. Moving up, or keeping the start, clears rows
		// below the new end.
		// With no overlap the whole old window is cleared. On the first call, -1 to -1 is passed
		// as the delete range.
		if (!isJudged){
			// First call, rows 0 to 5 visible: the window 0..13 fails both tests against -1..-1,
			// so 0..13 is loaded. Scrolling to rows 4 to 9 gives 3..17; the start moved down
			// within the old window, so 3..17 is loaded and 0..2 is deleted.
			if ((mBeforeStartPos < currentStart) && (currentStart <= mBeforeEndPos)){
				getStartPos = currentStart;
				getEndPos = currentEnd;
				deleteStartPos = mBeforeStartPos;
				deleteEndPos =  currentStart - 1;
				
			}else if ((mBeforeStartPos >= currentStart) && (currentEnd >= mBeforeStartPos)){
				getStartPos = currentStart;
				getEndPos = currentEnd;
				deleteStartPos = currentEnd + 1;
				deleteEndPos = mBeforeEndPos;
			}else{
				getStartPos = currentStart;
				getEndPos = currentEnd;
				deleteStartPos = mBeforeStartPos;
				deleteEndPos = mBeforeEndPos;
			}
		}
		
		CaracalLog.v(LOG_TAG, "getStartPos:"+getStartPos+ ", getEndPos:"+getEndPos+ ", :deleteStartPos" +deleteStartPos +  ", :deleteEndPos" +deleteEndPos+  ", :currentStart"+ currentStart+ ", :currentEnd"+ currentEnd+ ", :mBeforeStartPos"+ mBeforeStartPos+ ", :mBeforeEndPos"+ mBeforeEndPos);
		try{
			// The creator is made lazily over the whole item list. On later calls
			// resetThumbExecutor runs first whenever an executor exists.
			if (mCreator == null){
				mCreator = new ThumbnailCreator(mFileItemList);
			}else{				
				if (mCreator.mThumbExecutor != null){
					mCreator.resetThumbExecutor();
					CaracalLog.v(LOG_TAG, "DialogBuilder: shownListItem() mCreator.mThumbExecutor.deleteAll()");
				}
			}
			mCreator.deleteThumbnail(deleteStartPos, deleteEndPos);
			mCreator.getThumbnail(getStartPos, getEndPos);
			
			// The window is recorded only after both calls succeed, so after an exception the next
			// scroll compares against the old window.
			mBeforeStartPos = currentStart;
			mBeforeEndPos = currentEnd;
		}catch(java.lang.Exception e){
			CaracalLog.e(LOG_TAG, "DialogBuilder: " + e.toString());
			CaracalLog.printStackTrace(e);		
		}
	}
	
	public void eraceDialogBuilder(){
		CaracalLog.v(LOG_TAG, "DialogBuilder: eraceDialogBuilder");

		try{
			// The creator is erased with true and dropped; a later shownListItem would build a new
			// one.
			if (mCreator != null)
			{
				//delete all thumbnails
				mCreator.eraseThumbaliCreator(true);
				mCreator = null;
			}
		}catch(Throwable e){
			CaracalLog.printStackTrace(e);
		}
	}
	
	public void setContext(Context context){
		mContext = context;
	}
	
	public Context getContext(){
		return mContext; 
	}
}
