/*
 * Runs the app's main screen. It starts on a start layout whose touch area opens a file picker,
 * and switches to a main layout once a video opens through FrameManager. FrameManager then calls
 * back through FrameManagerInterface to add and remove small frame views, move the seekbar, show
 * the big picture and report saves. Video paths arrive from the launching intent's EXTRA_STREAM,
 * the file select dialog, or the results of the preview, history, expand and player activities,
 * and each one ends in FrameManager.RenewFile. A save starts in getBigPic, which sets mSaveLock
 * and runs a slide animation, and ends in OnSavePictCreated or OnSaveError, which clear the lock.
 * mIsAgreed, loaded from preferences and set by the EULA result, gates touches on the start layout
 * and the menu key.
 */
package sony.sdna.caracal;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.symerel.framegrabber.R;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

import sony.sdna.caracal.FileSelectDialog.DialogBuilder;
import sony.sdna.caracal.History.HistoryActivity;
import sony.sdna.caracal.History.HistoryDatabaseHelper;
import sony.sdna.caracal.PictureManager.FrameManager;
import sony.sdna.caracal.PicturePreview.PicturePreviewActivity;
import sony.sdna.caracal.Player.PlayerActivity;
import sony.sdna.caracal.Preference.EulaActivity;
import sony.sdna.caracal.Preference.PreferenceActivityMain;
import sony.sdna.caracal.SavePanel.SaveButton;
import sony.sdna.caracal.SavePanel.SavePanel;
import sony.sdna.caracal.SavePanel.SavedBall;

public class Caracal extends Activity implements FrameManager.FrameManagerInterface, DialogBuilder.FileDialogEventCallback, ShowPreviewInterface{
	
	/**
	 * True after toMainLayout and false after toStartLayout; onPrepareOptionsMenu uses it to
	 * choose between the main and start menu resources.
	 */
	private boolean mIsMain = false;
	/**
	 * Resource id of the menu last inflated. It starts at -1, which matches no resource, so the
	 * first onPrepareOptionsMenu always inflates.
	 */
	private int mCurrentMenu = -1;

	private final String LOG_TAG = "Caracal";
	/**
	 * Limit on saved items. When the grid already holds 50, OnSavePictCreated drops index 49 from
	 * the grid and from mFileInfoList before it inserts the new item at index 0.
	 */
	private final int MAX_SAVEBALL_COUNT = 50;

	private SelectPanel mSelectPanel = null;
	private Seekbar mSeekbar = null;
	private CrossBallNew mTouchListener = null;

	private DialogBuilder mBuilder = null;
	private AlertDialog mDialog = null;

	private SavePanel mSavePanel = null;
	/**
	 * Passed to FrameManager at construction, and emptied one frame at a time through deleteFrame
	 * so that each frame's view also leaves the bottom layout.
	 */
	public LinkedList<SmallFrame> mFrameList = new LinkedList<SmallFrame>();

	private boolean mIsInitialized = false;

	/**
	 * Kept in the same order as the save panel grid, newest at index 0, so a grid index can be
	 * used directly as an index into this list.
	 */
	private ArrayList<SavedFileInfo> mFileInfoList = new ArrayList<SavedFileInfo>();

	/**
	 * Request codes for startActivityForResult; onActivityResult branches on them.
	 */
	private final int ID_PREVIEW_ACTIVITY_RESULT = 1;
	private final int ID_HISTORY_ACTIVITY_RESULT = 2;
	private final int ID_EULA_ACTIVITY_RESULT = 3;
	private final int ID_EXPAND_ACTIVITY_RESULT = 4;
	private final int ID_PLAYER_ACTIVITY_RESULT = 5;
	private final int ID_OPTION_ACTIVITY_RESULT = 6;

	/**
	 * True from getBigPic until OnSavePictCreated or OnSaveError. While it is set, further saves,
	 * preview launches and closing the save panel are ignored, and the wait timer keeps counting.
	 */
	private boolean mSaveLock = false;
	/**
	 * Set on every activity result and cleared again in onResume.
	 */
	private boolean mIsBackFromCaracalActivity = false;
	/**
	 * Starts from the "eula_key" preference and becomes true when the EULA activity returns
	 * agree=true.
	 */
	private boolean mIsAgreed = false;
	/**
	 * Built on first use in stopDivaProcess and reused after that. It is dismissed by the wait
	 * timer once mSaveLock clears.
	 */
	private AlertDialog mDivaCancelDialog = null;
	/**
	 * True from the moment the user confirms a cancel until OnSaveError. It stops the cancel
	 * dialog from being shown again while a cancel is already running.
	 */
	private boolean mIsDivaCancelling = false;

	protected void finalize() throws Throwable {
		CaracalLog.v(LOG_TAG, "finalize");
		super.finalize();
	}
	/**
	 * Created by toMainLayout. SetCrossBallVisibe dereferences it, so it may only be called after
	 * the main layout has been shown.
	 */
	private RelativeLayout mCrossball;
    public FrameManager mFrameManager;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        try{
        	// requestWindowFeature must come before any setContentView, and toStartLayout sets
        	// content further down.
        	super.onCreate(savedInstanceState);
	    	requestWindowFeature(Window.FEATURE_NO_TITLE); 
	    	// On a model that fails isNotPermitModel, the alert's dismissal finishes the activity.
	    	// The rest of onCreate still runs while the alert is shown.
	    	if(isNotPermitModel()){
	    		CaracalAlertDialog.show(this, getString(R.string.permit_message), new DialogInterface.OnDismissListener(){
					@Override
					public void onDismiss(DialogInterface dialogView) {
						finish();
					}
	    		});
	    	}
	    	
	    	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
	    	mIsAgreed = sp.getBoolean("eula_key", false);
	    	mIsInitialized = false;
	
	    	// Runs before toStartLayout, which sizes its button from Global.gViewWidth.
	    	Global.setDefaultParam(this);
	    	
	    	toStartLayout();
	        
			CaracalLog.v(LOG_TAG, "onCreate");
			// The frame manager and selector panel must exist before handleIntent, because
			// showNewFile calls mFrameManager.RenewFile.
			mFrameManager = new FrameManager(this, mFrameList);
			mSelectPanel = new SelectPanel(mFrameManager);
	        
	        Intent intent = this.getIntent();
	        handleIntent(intent);
        }catch(Exception e){
        	// Any exception here is only logged, so the activity can be left partly set up.
        	CaracalLog.v(LOG_TAG, "Caracal onCreate Error");
        }
    }
    
    /**
     * Called when an existing instance receives a new intent; the new stream goes through the same
     * path as a launch intent.
     */
    public void onNewIntent(Intent intent) {
    	CaracalLog.v(LOG_TAG, "onNewIntent");
    	handleIntent(intent);
    }
    
    /**
     * Accepts EXTRA_STREAM as a file URI or a content URI. A content URI is resolved to a path
     * through the DATA column. An empty cursor opens nothing, and any exception is only logged;
     * the cursor is closed either way.
     */
    private void handleIntent(Intent intent) {
    	try{
	    	Bundle bundle = intent.getExtras();
	        if(bundle != null){
	        	Uri uri = (Uri)bundle.get(Intent.EXTRA_STREAM);
	        	if(uri != null){
	        		CaracalLog.v(LOG_TAG, "handleIntent:uri:" + uri.getPath());
		        	String scheme = uri.getScheme();
		        	if(scheme.equals("file")){
		        		String path = uri.getPath();
		        		showNewFile(path);
		        	}else if(scheme.equals("content")){
		        		String[] projection = { MediaStore.Images.Media.DATA };
		        		Cursor cursor = this.getContentResolver().query(uri, projection, null, null, null);
		        		if(cursor != null){
		        			try{
		        				if(cursor.getCount() > 0){
		        					cursor.moveToFirst();
		        					int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
		        					String path = cursor.getString(columnIndex);
		        					showNewFile(path);
		        				}
		        			}finally{
		        				cursor.close();
		        			}
		        		}
		        	}
	        	}
	        }
    	}catch(Exception e){
    		CaracalLog.v(LOG_TAG, "Caracal handleIntent Error");
    	}
    }
    
    @Override
    public void onStart() {
		CaracalLog.v(LOG_TAG, "onStart");
    	// Refreshes the frame number text on each small frame each time the activity becomes
    	// visible again.
    	for(int i = 0; i < mFrameList.size(); i++){
    		mFrameList.get(i).setFrameNumText();
    	}
    	super.onStart();
    }

    @Override
    public void onResume() {
    	CaracalLog.v(LOG_TAG, "onResume");
    	super.onResume();
    	if(mIsBackFromCaracalActivity == true){
    		mIsBackFromCaracalActivity = false;
    	}
    }
    
    @Override
    public void onPause() {
		CaracalLog.v(LOG_TAG, "onPause");
    	// Aborts any crossball drag in progress. The save panel closes only if removeSavePanel's
    	// conditions hold, so it stays open during a locked save.
    	if(mTouchListener != null) mTouchListener.cancelOperation();
    	if(mSavePanel != null && mSavePanel.isOpen){	// SavePanel is activated?
    		removeSavePanel();
    	}
    	super.onPause();
    }

    @Override
    public void onStop() {
		CaracalLog.v(LOG_TAG, "onStop");
    	super.onStop();
    }

    @Override
    public void onDestroy() {
		CaracalLog.v(LOG_TAG, "onDestroy");

		// delete smallframe
    	while(mFrameList.size() > 0){
    		deleteFrame(mFrameList.get(0));
    	}
    	mFrameList = null;
    	
    	if(mSavePanel != null){
    		// Releases the save panel, the dialog builder, the open dialog and the frame manager,
    		// then the shared Global state, before calling super.
    		mSavePanel.eraceSavePanel();
    		mSavePanel = null;
    	}
    	if(mBuilder != null) {
    		mBuilder.eraceDialogBuilder();
    		mBuilder = null;
    	}
    	if(mDialog != null) {
    		mDialog.dismiss();
    		mDialog = null;
    	}
    	if(mFrameManager != null){
    		mFrameManager.deleteFrameManager();
    		mFrameManager = null;
    	}
    	Global.clearAtOnDestroy();
    	System.gc();
    	super.onDestroy();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	CaracalLog.v(LOG_TAG, "onActivityResult(" + requestCode + ", " + resultCode + ")");
    	mIsBackFromCaracalActivity = true;
    	if(resultCode != Activity.RESULT_OK){
    		ShowEulaActivity();				// EULA
    	}else if(requestCode == ID_PREVIEW_ACTIVITY_RESULT){
    		// DeletedIndex at 0 or above means the preview deleted that saved item. Grid and list
    		// lose the same index so they stay aligned.
    		int deletedIndex = data.getIntExtra("DeletedIndex", -1);
            if(deletedIndex != -1){
	    		if(mSavePanel != null){
					mSavePanel.mExGridView.removeItemByIndex(deletedIndex);
		            mFileInfoList.remove(deletedIndex);
		            // The preview reopens at the same index, which now holds the next item. With 3
		            // items and index 1 deleted, the size becomes 2 and 1 < 2, so it reopens.
		            // Deleting index 2 leaves 2 < 2 false, so nothing reopens.
		            if(deletedIndex < mFileInfoList.size()){
		            	showPreviewActivity(deletedIndex);				// Preview Activity
		            }
				}
            }else{
                if(!mIsMain){
                	toMainLayout();
                }
				if(mSavePanel != null && mSavePanel.isOpen && deletedIndex < 0){
	    			removeSavePanel();
				}
				String path = data.getStringExtra("FilePath");
	            // A missing FrameNo gives -1 here, which is the same value showNewFile passes to
	            // RenewFile for a freshly opened file.
	            long nFrameNo = data.getLongExtra("FrameNo", -1);
	            CaracalLog.v(LOG_TAG, "nFrameNo = " + nFrameNo);
	            mFrameManager.RenewFile(path, nFrameNo);
            }
    	}else if(requestCode == ID_HISTORY_ACTIVITY_RESULT){
            if(!mIsMain){
            	toMainLayout();
            }
            String path = data.getStringExtra("FilePath");
            long nFrameNo = data.getLongExtra("FrameNo", 0);
            CaracalLog.v(LOG_TAG, "filePath = " + path + ", nFrameNo = " + nFrameNo);
            mFrameManager.RenewFile(path, nFrameNo);
    	}else if(requestCode == ID_EULA_ACTIVITY_RESULT){
    		boolean isAgreed = data.getBooleanExtra("agree", false);
    		// Declining the EULA closes the app.
    		if(isAgreed == false){
        		finish();					// EULA Disagreed
    		}
    		else mIsAgreed = true;
    	}else if(requestCode == ID_EXPAND_ACTIVITY_RESULT){
            if(!mIsMain){
            	toMainLayout();
            }
            // The expand activity returns its position under the keys "FilePath2" and "FrameNo2",
            // not the keys the other activities use.
            String path = data.getStringExtra("FilePath2");
            long nFrameNo = data.getLongExtra("FrameNo2", 0);
            CaracalLog.v(LOG_TAG, "filePath = " + path + ", nFrameNo = " + nFrameNo);
            mFrameManager.RenewFile(path, nFrameNo);
    	}else if(requestCode == ID_PLAYER_ACTIVITY_RESULT){
            if(!mIsMain){
            	toMainLayout();
            }
            String path = data.getStringExtra("FilePath");
            long nFrameNo = data.getLongExtra("FrameNo", 0);
            mFrameManager.RenewFile(path, nFrameNo);
    	}
    }
    
    @Override
    public void onWindowFocusChanged (boolean hasFocus) {
		CaracalLog.v(LOG_TAG, "onWindowFocusChanged");
		super.onWindowFocusChanged(hasFocus);
		// The EULA check runs on the first focus change after onCreate only, because onCreate
		// resets mIsInitialized to false.
		if(!mIsInitialized){
			ShowEulaActivity();
			mIsInitialized = true;
		}
	}
    
    @Override
    public boolean dispatchKeyEvent(KeyEvent event ) {
    	boolean result = true;
    	// Back with the save panel open is consumed here and never reaches super. During a locked
    	// save, removeSavePanel leaves the panel open. If the wait text is shown, meaning at least
    	// one processing option is on, the user is asked whether to cancel.
    	if(event.getKeyCode() == KeyEvent.KEYCODE_BACK &&
    			event.getAction() == KeyEvent.ACTION_DOWN){
    		CaracalLog.v(LOG_TAG, "dispatchKeyEvent KEYCODE_BACK");
    		if(mSavePanel != null && mSavePanel.isOpen){
    			removeSavePanel();
    			if(mSaveLock == true){
    				TextView waitStringView = (TextView)findViewById(R.id.TextViewWaitString);
    				if(waitStringView.isShown() == true){
    					stopDivaProcess();
    				}
    			}
    		}else result = super.dispatchKeyEvent(event);
    	}else if(event.getKeyCode() == KeyEvent.KEYCODE_MENU &&
    			((mSavePanel !=null && mSavePanel.isOpen)||mIsAgreed == false)){
    		result = true;
    	}else{
    		result = super.dispatchKeyEvent(event);
    	}
    	return result;
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	CaracalLog.v(LOG_TAG, "onCreateOptionsMenu");
    	return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	CaracalLog.v(LOG_TAG, "onPrepareOptionsMenu");
    	int menuResId;
    	if(mIsMain == true){
    		menuResId = R.menu.main;
    	}else{
    		menuResId = R.menu.start;
    	}
    	// The menu is cleared and inflated again only when the layout kind has changed since the
    	// last inflation.
    	if(mCurrentMenu != menuResId){
    		menu.clear();
    		getMenuInflater().inflate(menuResId, menu);
			mCurrentMenu = menuResId;
    	}
    	return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean result = true;
    	try{
	    	switch(item.getItemId()){
			case R.id.menu_save:
				// Save, expand and player need Global.gIsCreatedFFMpeg; without it these items do
				// nothing.
				if(Global.gIsCreatedFFMpeg){
		    		showSavePanel();
		    	}
				break;
			case R.id.menu_expand:
				if(Global.gIsCreatedFFMpeg){
					showExpandActivity();			// expand activity
		    	}
				break;
			case R.id.menu_player:
				if(Global.gIsCreatedFFMpeg){
					showPlayerActitity();			// player activity
				}
				break;
			case R.id.menu_select_file:
				if(mSavePanel != null && mSavePanel.isOpen){	// SavePanel is activated?
	    			// Toggles an open save panel through stateChangeSavePanel directly, before the
	    			// file dialog opens.
	    			mSavePanel.stateChangeSavePanel();
	    		}
				showFileSelectDialog();				// file select dialog
				break;
			case R.id.menu_select_history:
				showHistoryActitity();				// history activity
				break;
			case R.id.menu_option:
				showOptionActivity();
				break;
			default:
				result = super.onOptionsItemSelected(item);
				break;
	    	}
    	}catch(Exception e){
    	}
    	return result;
    }
    
    private void toStartLayout(){
    	setContentView(R.layout.start);
    	// アプリの画面領域のヒットイベント処理
    	final RelativeLayout bottom = (RelativeLayout) findViewById(R.id.RelativeLayoutBottom);
        bottom.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean result = false;
				// Touches on the start screen do nothing until the EULA is agreed.
				if(event.getAction() == MotionEvent.ACTION_DOWN && mIsAgreed == true){
					 showFileSelectDialog();				// file select dialog
					 result = true;
				}
				return result;
			}
    	});
        mIsMain = false;
        ImageButton imageButton;
        
        imageButton = (ImageButton) findViewById(R.id.imageButton1);
        // The button is a third of the view width wide and a twelfth of it high; at a width of 720
        // it is 240 by 60.
        imageButton.getLayoutParams().width = Global.gViewWidth/3;
        imageButton.getLayoutParams().height = Global.gViewWidth/12;
        imageButton.setOnTouchListener( new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean result = false;
				if(event.getAction() == MotionEvent.ACTION_DOWN && mIsAgreed == true){
			    	String videoUrl = getResources().getString(R.string.introduction_link_url);
			        Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(videoUrl));
			        startActivity(intent);
			        result = true;
				}
				return result;
			}
        });
    }
    
    private void toMainLayout(){
	    // Replacing the content view drops the previous layout, together with its crossball and
	    // any save panel attached to it.
	    setContentView(LayoutInflater.from(this).inflate(R.layout.main, null));

		final RelativeLayout top = (RelativeLayout) findViewById(R.id.RelativeLayoutTop);
	    top.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					// Taps are ignored while Global.gNowAnimation is set, that is, during the save
					// slide. Otherwise a tap toggles the save panel. The touch is always consumed.
					if(Global.gNowAnimation == false){
						if(mSavePanel != null && mSavePanel.isOpen){
							removeSavePanel();
		    			} else {
		    				showSavePanel();
		    			}
					}
				}
				return true;
			}
	    });
			

		final RelativeLayout bottom = (RelativeLayout) findViewById(R.id.RelativeLayoutBottom);
	    bottom.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// While the save panel is open, bottom touches are not consumed, so they are not
				// handled by the selector.
				if(mSavePanel != null && mSavePanel.isOpen){
					return false;
				}else{
					return mSelectPanel.selectorTouchEvent(event);
				}
			}
	    });
	    RelativeLayout seekbarLayout = (RelativeLayout) findViewById(R.id.RelativeLayoutSeekBar);
	    ImageView seekbarImage = (ImageView) findViewById(R.id.ImageViewSeekBar);
	    mSeekbar = new Seekbar(seekbarLayout,seekbarImage);
	    
	    RelativeLayout baseLayout = (RelativeLayout) findViewById(R.id.RelativeLayoutBase);
	    if (baseLayout != null){
	    	int radius = Global.gParamCal.getCenterPos()[0];
			int marginY = Global.gParamCal.getCenterPos()[1];
			RelativeLayout.LayoutParams params;
	    	// The crossball's radius is the smaller of the two values from getCenterPos, and its
	    	// centre ends up at (W/2, H - marginY) in both branches. With radius 100 and marginY
	    	// 150 it is 200 wide with its top at H-250. With radius 200 and marginY 150 it is 300
	    	// wide with its top at H-300, so it touches the bottom edge.
	    	if(radius < marginY){
	    		CrossBallNew cb = new CrossBallNew(this, mFrameManager, radius*2);
	    		mCrossball = cb.getCrossBall();
	    		mTouchListener = cb;
	    		params = new RelativeLayout.LayoutParams(radius*2, radius*2);
	    		params.topMargin = Global.gViewHeight - (marginY + radius);
	    		params.leftMargin = Global.gViewWidth/2 - radius;
			}else{
				CrossBallNew cb = new CrossBallNew(this, mFrameManager, marginY*2);
	    		mCrossball = cb.getCrossBall();
	    		mTouchListener = cb;
	    		params = new RelativeLayout.LayoutParams(marginY*2, marginY*2);
	    		params.topMargin = Global.gViewHeight - (marginY + marginY);
	    		params.leftMargin = Global.gViewWidth/2 - marginY;
			}
			baseLayout.addView(mCrossball, params);
			// Gives the move manager the same centre the view was placed at, so touch geometry
			// matches what is drawn.
			mFrameManager.mMoveManager.setCrossBallCenter(Global.gViewWidth/2, Global.gViewHeight - marginY);
	    }
		mIsMain = true;
    }
    
    /**
     * The panel is created once and reused. It is added at full size above
     * the frames, and the cross ball is hidden while it is open.
     */
    private void showSavePanel(){
    	if(mSavePanel == null){
    		mSavePanel = new SavePanel(this);
    	}
		if(mSavePanel != null && !mSavePanel.isOpen && !mSavePanel.mNowAnimation){	// SavePanel is activated?
			final RelativeLayout bottom = (RelativeLayout) findViewById(R.id.RelativeLayoutBottom);
			if(bottom != null) {
				bottom.addView(mSavePanel, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				bottom.bringChildToFront(mSavePanel);
			}
			mSavePanel.stateChangeSavePanel();
			SetCrossBallVisibe(false);
		}
    }
    
    private void removeSavePanel(){
    	// Does nothing while the panel is animating or a save holds the lock. The panel state is
    	// changed before its view is detached, and the crossball is shown again.
    	if(mSavePanel != null && mSavePanel.isOpen && !mSavePanel.mNowAnimation && !mSaveLock){
			final RelativeLayout bottom = (RelativeLayout) findViewById(R.id.RelativeLayoutBottom);
			mSavePanel.stateChangeSavePanel();
			if(bottom != null) {
				CaracalLog.v(LOG_TAG, "dispatchKeyEvent removeSavePanel() Execute");
				bottom.removeView(mSavePanel);
			}
			
			SetCrossBallVisibe(true);
    	}
    }

    private void stopDivaProcess(){
    	// Yes marks the cancel as running and asks the big picture manager to stop; No just closes
    	// the dialog.
    	if(mDivaCancelDialog == null){
	    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.dialog_output_cancelling);
			builder.setPositiveButton( getString(R.string.dialog_yes), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialogView, int which) {
					mIsDivaCancelling = true;
					cancelDivaProcess();
				}
			});
			builder.setNegativeButton( getString(R.string.dialog_no), null);
			mDivaCancelDialog = builder.create();
    	}
    	if(mIsDivaCancelling == false){
    		mDivaCancelDialog.show();
    	}
    }
    
    @Override
	public void showPreviewActivity(final int index){
    	if(mSaveLock == false){
	    	Intent intent = new Intent(this, PicturePreviewActivity.class);
	    	// Splits mFileInfoList into three lists that share one index order, so the preview can
	    	// address items by the grid index passed in.
	    	ArrayList<Long> originalFrameNumList = new ArrayList<Long>();
	    	ArrayList<String> originalVideoPathList = new ArrayList<String>();
	    	ArrayList<String> savedFilePathList = new ArrayList<String>();
	    	for(int j=0; j<mFileInfoList.size(); j++){
	    		originalFrameNumList.add(mFileInfoList.get(j).originalFrameNumber);
	    		originalVideoPathList.add(mFileInfoList.get(j).originalVideoPath);
	    		savedFilePathList.add(mFileInfoList.get(j).savedFilePath);
	    	}
	    	intent.putExtra("OriginalFrameNumList", originalFrameNumList);
	    	intent.putExtra("OriginalVideoPathList", originalVideoPathList);
	    	intent.putExtra("SavedFilePathList", savedFilePathList);
	    	intent.putExtra("index", index);
	    	intent.setAction(Intent.ACTION_VIEW);
	    	startActivityForResult(intent, ID_PREVIEW_ACTIVITY_RESULT);
    	}
    }
    
    private void showExpandActivity(){
    	Intent intent = new Intent(this, PicturePreviewActivity.class);
    	// Opens the same preview activity as saved items do, but with the current frame, interval
    	// and file. Its result comes back under ID_EXPAND_ACTIVITY_RESULT.
    	intent.putExtra("nowFrame", mFrameManager.mNowFrame);
    	intent.putExtra("interval", mFrameManager.mInterval);
    	intent.putExtra("filepath", mFrameManager.mFilepath);
    	intent.setFlags(Intent.FLAG_FROM_BACKGROUND);
    	intent.setAction(Intent.ACTION_VIEW);
    	startActivityForResult(intent, ID_EXPAND_ACTIVITY_RESULT);
    }
    
    private void showPlayerActitity(){
    	Intent intent = new Intent(this, PlayerActivity.class);
    	intent.putExtra("nowFrame", mFrameManager.mNowFrame);
    	intent.putExtra("filepath", mFrameManager.mFilepath);
    	intent.setAction(Intent.ACTION_VIEW);
    	startActivityForResult(intent, ID_PLAYER_ACTIVITY_RESULT);
    }
    
    private void showHistoryActitity(){
    	String strSdCard = Environment.getExternalStorageState();
    	// The history screen opens only when external storage is mounted; otherwise an alert is
    	// shown.
    	if(strSdCard.compareTo(Environment.MEDIA_MOUNTED) != 0){
    		CaracalLog.v(LOG_TAG, "disable SDCard: " + strSdCard);
    		CaracalAlertDialog.show(this, getString(R.string.alert_sdcard));
    	}else{
	    	Intent intent = new Intent(this, HistoryActivity.class);
	    	intent.setAction(Intent.ACTION_VIEW);
	    	startActivityForResult(intent, ID_HISTORY_ACTIVITY_RESULT);
    	}
    }
    
	public void getBigPic(SaveButton buttonArea){
    	// Only the first call starts a save. Later calls are ignored until OnSavePictCreated or
    	// OnSaveError clears the lock.
    	if(mSaveLock == false){
    		SaveAnimationStart(buttonArea); /** Animation를 시작하자 */
    		mSaveLock = true;
    	}
	}
	
	public void deleteFrame(SmallFrame frame){
		// Removes the frame from the shared list and detaches its layout from the bottom view.
		mFrameList.remove(frame);
		removeFrame(frame.getLayout());
	}
    
    private void SetCrossBallVisibe(boolean isVisible){
    	if(isVisible == true) mCrossball.setVisibility(View.VISIBLE);
    	else mCrossball.setVisibility(View.INVISIBLE);
    }

	private void updateBottomZorder(){
    	final RelativeLayout bottom = (RelativeLayout) findViewById(R.id.RelativeLayoutBottom);
		if(bottom != null) {
			// bringChildToFront places each view above the ones brought before it. The frames end
			// stacked bottom to top as positions 0,6,1,5,2,4,3, so position 3 is on top and the
			// outer pairs lie further down. Positions with no frame are skipped.
			int[] sortedPos = {0,6,1,5,2,4,3};
			for(int j = 0; j < sortedPos.length; j++){
				for(int i = 0; i < mFrameList.size(); i++)
				if(mFrameList.get(i).getPos() == sortedPos[j]){
					bottom.bringChildToFront(mFrameList.get(i).getLayout());
					break;
				}
			}
			bottom.invalidate();
    	}
    }

	// implement FrameManagerInterface
    @Override
	public void setFilePath(final String path, long duration){
    	// A duration that checkDuration accepts opens at once. A longer one asks first: OK opens
    	// it anyway, Cancel leaves the current file.
    	if(MediaProperty.checkDuration(duration)){
			showNewFile(path);
		}else{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.app_name);
			builder.setIcon(android.R.drawable.ic_dialog_info);
			builder.setMessage(R.string.alert_durationover);
			builder.setPositiveButton( getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogView, int which) {
				showNewFile(path);
				}
			});
			builder.setNegativeButton( getString(R.string.dialog_cancel), null);
			AlertDialog dialog = builder.create();
			dialog.show();
		}
    }
    
    private void showNewFile(String path){
    	// The file dialog is closed and the main layout shown before RenewFile, because
    	// FrameManager's callbacks such as addFrame and setBigPicBitmap look up views of the main
    	// layout.
    	if(mDialog != null)
    		mDialog.dismiss();
    	toMainLayout();
		if(mFrameManager.RenewFile(path, -1) == false){
			// If RenewFile returns false, the start layout comes back and a file error alert is
			// shown.
			toStartLayout();
			CaracalAlertDialog.show(this, getString(R.string.alert_fileerror));
		}
    }

    @Override
	public void showMovieProperty(String path, long duration){
        MediaProperty mp = MediaProperty.getInstance(this);
    	mp.showMovieProperty(path, duration);
    }
    
    private void showOptionActivity(){
    	Intent intent = new Intent(this, PreferenceActivityMain.class);
    	intent.setAction(Intent.ACTION_VIEW);
    	startActivityForResult(intent, ID_OPTION_ACTIVITY_RESULT);
    }

    @Override
	public void OnFileChanged(long nowPosition, long duration, long maxMargin, boolean isChangedFile) {
    	// Drops all frames before the seekbar is refreshed. Saved-file info is cleared only when
    	// isChangedFile is true.
    	while(mFrameList.size() > 0){
    		deleteFrame(mFrameList.get(0));
    	}
    	SetCrossBallVisibe(true);
		if(mSeekbar != null) mSeekbar.renewSeekbar(nowPosition, duration, maxMargin);
		
		if(isChangedFile) mFileInfoList.clear();
		// Closing the save panel here is still subject to removeSavePanel's lock and animation
		// checks.
		if(mSavePanel != null && mSavePanel.isOpen)removeSavePanel();
	}
	
	private void ShowEulaActivity(){
		// Also used for non-OK activity results, and shows nothing once agreed or on a model that
		// is not permitted.
		if( mIsAgreed == false && isNotPermitModel() == false ){
			Intent intent = new Intent(this, EulaActivity.class);
    		intent.setAction(Intent.ACTION_VIEW);
			startActivityForResult(intent, ID_EULA_ACTIVITY_RESULT);
    	}
	}

	@Override
	public void OnPositionUpdated(long nowPosition, long duration, long maxMargin) {
		// Restacks the frame views for their new positions before the seekbar moves.
		updateBottomZorder();
		if(mSeekbar != null) mSeekbar.renewSeekbar(nowPosition, duration, maxMargin);
	}

	public void SaveAnimationStart(final SaveButton buttonArea) {

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		// The five processing preferences, all false by default, are read once when the save
		// starts and passed to getPicForSave.
		final boolean isSR = pref.getBoolean("diva_sr_key", false);
		final boolean isDeblockDering = pref.getBoolean("diva_deblock_dering_key", false);
		final boolean isNR = pref.getBoolean("diva_nr_key", false);
		final boolean isATR = pref.getBoolean("diva_atr_key", false);
		final boolean isTaste = pref.getBoolean("diva_taste_key", false);
		
		final RelativeLayout topLayout2 = (RelativeLayout) findViewById(R.id.RelativeLayoutTop2);
		final ImageView view = (ImageView) findViewById(R.id.ImageViewBig2);
		final ImageView viewOriginal = (ImageView) findViewById(R.id.ImageViewBig);
		// A copy of the big picture on the RelativeLayoutTop2 overlay is what slides, so the
		// original view is never moved.
		view.setImageDrawable(viewOriginal.getDrawable());
		topLayout2.setVisibility(View.VISIBLE);
		
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
			@Override
			public void run() {
				// Every 50 ms the copy moves down a tenth of half the view height. With a height
				// of 800 it moves 40 px per tick and reaches 400 after 10 ticks, about 500 ms.
				final int maxMargin = Global.gViewHeight / 2;
				final int interval = maxMargin / 10;
				Global.gHandler.post( new Runnable() {
					@Override
					public void run() {
						if (params.topMargin < maxMargin) {
							Global.gNowAnimation = true;
							params.topMargin += interval;
							view.setLayoutParams(params);
						} else {
							// Ticks already posted after the cancel see gNowAnimation false, so
							// getPicForSave is requested only once.
							if(Global.gNowAnimation==true){
								timer.cancel();
								mFrameManager.mBigPicManager.getPicForSave(buttonArea, isSR, isDeblockDering, isNR, isATR, isTaste);
				    		}
							Global.gNowAnimation = false;
						}
					}
				});
			}
		}, 0, 50);
		
		TextView waitTextView = (TextView)findViewById(R.id.TextViewWaitString);
		waitTextView.setText(getString(R.string.save_saving_wait));
		// Without any processing option there is no wait text or elapsed timer. Otherwise a clock
		// starts after 1 s and ticks every second, so 75 seconds shows "01:15".
		if(isSR == false && isDeblockDering == false && isNR == false && isATR == false && isTaste == false){
			waitTextView.setVisibility(View.GONE);
		}else{
			waitTextView.setVisibility(View.VISIBLE);
			
			final TextView timeTextView = (TextView)findViewById(R.id.TextViewWaitTime);
			final Timer timerTime = new Timer();
			timerTime.scheduleAtFixedRate(new TimerTask() {
				long totalSec = 0;
	            public void run() {
	                Global.gHandler.post( new Runnable() {
						@Override
						public void run() {
							totalSec++;
							if(mSaveLock == true)
								timeTextView.setText(String.format("%02d:%02d", totalSec/60, totalSec%60));
							else{
								// The first tick after mSaveLock clears stops the clock, blanks
								// its text and closes a cancel dialog left open.
								timerTime.cancel();
								timeTextView.setText("");
								if(mDivaCancelDialog != null && mDivaCancelDialog.isShowing() == true){
									mDivaCancelDialog.dismiss();
								}
							}
						}
	                });
	            }
	        }, 1000, 1000);
		}
	}

	public void SaveAnimationEnd() {
		final RelativeLayout topLayout2 = (RelativeLayout) findViewById(R.id.RelativeLayoutTop2);
		final ImageView view = (ImageView) findViewById(R.id.ImageViewBig2);
		// Resets the copy's top margin to 0 for the next save and hides the overlay.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
		view.setLayoutParams(params);
		topLayout2.setVisibility(View.GONE);
	}
	
	private void cancelDivaProcess(){
		// The wait text changes to the stopping message, then the big picture manager is asked to
		// cancel. OnSaveError is what ends the lock afterwards.
		TextView waitTextView = (TextView)findViewById(R.id.TextViewWaitString);
		waitTextView.setText(getString(R.string.save_stopping_wait));
		waitTextView.invalidate();
		mFrameManager.mBigPicManager.cancaelSavingPicForDiva();
	}

	@Override
	public void OnSavePictCreated(final String fileName, String savedFilePath, String videoPath, long frameNumber) {
		// The lock is cleared before the grid is updated, which also stops the elapsed clock on
		// its next tick.
		mSaveLock = false;
		SaveAnimationEnd();
			/** gridview add */
			if(mSavePanel.mExGridView != null ){
				String str = getString(R.string.save_saved);
				Toast.makeText(this, String.format(str, fileName), Toast.LENGTH_SHORT).show();
				// Vibration after a save is on by default and lasts 200 ms.
				boolean isVibrate = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("save_check_key", true);
				if(isVibrate == true){
					Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
					vibrator.vibrate(200);
				}
				
				// The oldest item, index 49, is dropped from both the grid and the list before the
				// new one goes in at index 0, which keeps both at 50 items at most and still
				// aligned.
				if( mSavePanel.mExGridView.getItemCount() >= MAX_SAVEBALL_COUNT ){
					mSavePanel.mExGridView.removeItemByIndex(MAX_SAVEBALL_COUNT-1);
					mFileInfoList.remove(MAX_SAVEBALL_COUNT-1);
				}
				SavedBall savedBall = new SavedBall(this, savedFilePath, 0);
				mSavePanel.mExGridView.setItemToIndex(savedBall, 0);
				
				SavedFileInfo info = new SavedFileInfo();
				info.savedFilePath = savedFilePath;
				info.originalFrameNumber = frameNumber;
				info.originalVideoPath = videoPath;
				mFileInfoList.add(0, info);
				
			}
	}
	
    @Override
	public void OnSaveError(int errorCode) {
    	mSaveLock = false;
		SaveAnimationEnd();
		// Global.DIVA_CANCELLED reports a user cancel. Any other code is shown as a save error.
		CaracalAlertDialog.show(this, ((errorCode == Global.DIVA_CANCELLED) ? getString(R.string.alert_savecancelled) : getString(R.string.alert_saveerror)));
		// Clearing this lets the next save's cancel dialog be shown again.
		mIsDivaCancelling = false;
	}

	@Override
	public void setBigPicBitmap(Bitmap bitmap, boolean isDone) {
		ImageView bigView = (ImageView) findViewById(R.id.ImageViewBig);
		if(bigView!=null){
			bigView.setImageBitmap(bitmap);

			TextView text = (TextView) findViewById(R.id.TextViewBigView);
			ImageView wait = (ImageView) findViewById(R.id.waitMain);
			// While isDone is false, the wait icon and text stay over the big picture.
			if(isDone == true){
				wait.setVisibility(View.INVISIBLE);
				text.setVisibility(View.INVISIBLE);
			}else{
				wait.setVisibility(View.VISIBLE);
				text.setVisibility(View.VISIBLE);
			}
		}
    }
	
	@Override
	public void addFrame(RelativeLayout layout){
		final RelativeLayout bottom = (RelativeLayout) findViewById(R.id.RelativeLayoutBottom);
		// Does nothing when the current content has no RelativeLayoutBottom.
		if(bottom != null) {
			bottom.addView(layout);
		}
	}
	
	@Override
	public void removeFrame(RelativeLayout layout){
		final RelativeLayout bottom = (RelativeLayout) findViewById(R.id.RelativeLayoutBottom);
		if(bottom != null) {
			bottom.removeView(layout);
		}
	}

	@Override
	public void removeSavedBall() {
		if(mSavePanel != null) mSavePanel.mExGridView.removeAll();
	}
	
	@Override
	public void saveHistory(String picturePath,String videoPath, long frameNum, String videoDate, long createdTime) {
		// A new helper is created for each insert.
		HistoryDatabaseHelper dbhelper = new HistoryDatabaseHelper(this);
		dbhelper.insertHistory(picturePath,videoPath,frameNum,videoDate,createdTime);
	}

	/**
	 * Returns -1 when external storage is not mounted, 1 when the dialog is already showing
	 * (nothing is done), and 0 otherwise. A hidden, stale dialog is discarded first.
	 */
	private int createFileSelectDialog() {
		int result = 0;
		String strSdCard = Environment.getExternalStorageState();
		if(strSdCard.compareTo(Environment.MEDIA_MOUNTED) != 0){
    		CaracalLog.v(LOG_TAG, "disable SDCard: " + strSdCard);
    		result = -1;
		}else{
			if(mDialog != null) {
				if(mDialog.isShowing()){
					return 1;
				}else{
					resetDialog();
				}
			}
			final ProgressDialog fileListProgressDlg = new ProgressDialog(this);
			fileListProgressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			// The spinner cannot be cancelled, so it stays until the posted task has built and
			// shown the dialog.
			fileListProgressDlg.setCancelable(false);
			fileListProgressDlg.setMessage(getString(R.string.message_in_progress));
			fileListProgressDlg.show();
			final Caracal caracal = this;
			new Thread(new Runnable() {
				public void run() {
					// The worker thread only posts, so DialogBuilder is created and shown on the
					// handler's thread after the spinner is already up.
					fileOpenHandler.post(new Runnable() {
						@Override
						public void run() {
							mBuilder = new DialogBuilder(caracal,caracal);
							mDialog = mBuilder.create();
							if(mDialog != null){
								mDialog.show();
							}
							fileListProgressDlg.dismiss();
						}
					});
				}
			}).start();
		}
		return result;
	}

	private void showFileSelectDialog() {
		int ret = createFileSelectDialog();
		// Only the storage case raises an alert; a dialog that is already showing is left as it
		// is.
		if(ret < 0) CaracalAlertDialog.show(this, getString(R.string.alert_sdcard));
	}
	
	/**
	 * Created during field initialisation, so it is bound to the looper of the thread that builds
	 * the activity.
	 */
	Handler fileOpenHandler = new Handler();
    private void resetDialog(){    	
    	if(mDialog != null){
    		mDialog.dismiss();
    		mDialog = null;
    		// Assumes the builder exists whenever the dialog does, as createFileSelectDialog sets
    		// both together.
    		mBuilder.eraceDialogBuilder();
    		mBuilder = null;
    	}
    }

	private boolean isNotPermitModel(){
		CaracalLog.v(LOG_TAG, Build.MODEL);
		CaracalLog.v(LOG_TAG, Build.MANUFACTURER);
		// Pattern.matches needs the whole string to match. The model is permitted only when both
		// the model and the manufacturer match their string resource patterns; a mismatch in
		// either returns true.
		boolean b1 = Pattern.matches(getString(R.string.permit_model), Build.MODEL);
		boolean b2 = Pattern.matches(getString(R.string.permit_manufacturer), Build.MANUFACTURER);
		return !(b1 && b2);
	}
}
