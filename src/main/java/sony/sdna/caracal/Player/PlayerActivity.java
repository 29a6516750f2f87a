package sony.sdna.caracal.Player;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.WindowManager;

import com.symerel.framegrabber.R;

import sony.sdna.caracal.CaracalLog;
import sony.sdna.caracal.Global;
import sony.sdna.caracal.MediaProperty;

/**
 * PlayActivity dose play video
 */
public class PlayerActivity extends Activity {

	private final String LOG_TAG = "PlayerActivity";

	/**
	 * This is video play panel
	 */
	VideoPanel mVideoPanel = null;

	/**
	 * holds a path of video file.
	 */
	private String mPath = null;
	
	/**
	 * holds the frame number passed by the caller
	 */
	private long  mFrameNum = 0;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// set default parameters
		Global.setDefaultParam(this);
		// get parameters from the intent.
		Bundle extras = getIntent().getExtras();

		// Without extras, mPath stays null and mFrameNum stays 0.
		if (extras != null) {
			// frame number
			mFrameNum = extras.getLong("nowFrame");
			
			// Path
			mPath = extras.getString("filepath");
		}
		
		// full screen
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// no title bar
		this.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);

		// initialize flag
		KeepValue.position = 0;
		// A fresh activity always starts at position 0; mFrameNum is only handed back on BACK and
		// is never used to seek.
		KeepValue.paused = false;
		
		// allocate video panel
		mVideoPanel = new VideoPanel(this,
				mPath);
		// display main view
		setContentView(mVideoPanel);
	}
	
	/**
	 * Close player activity and return to caller activity.
	 */
	public void finishPlayerAndReturn() {
		// Stops the panel timers and stores the position state before the error dialog.
		if(null!=mVideoPanel){
			mVideoPanel.OnBackToMain();
		}
		// Used only for playback errors; the activity finishes once the dialog is dismissed, by OK
		// or otherwise.
		AlertDialog.Builder errorDialog = new AlertDialog.Builder(this);
		errorDialog.setTitle(R.string.app_name);
		errorDialog.setIcon(android.R.drawable.ic_dialog_alert);
		errorDialog.setMessage(R.string.alert_cannotplayerror);
		errorDialog.setPositiveButton(getString(R.string.dialog_btn_ok), null);
		AlertDialog ad = errorDialog.create();
	    ad.setOnDismissListener(new DialogInterface.OnDismissListener() {
	    	public void onDismiss(DialogInterface dialog) {
	    		finish();
			}
	    });
		ad.show();
	}
	
	/** {@inheritDoc} */
	public boolean dispatchKeyEvent(KeyEvent event) {
		// The result is set for every BACK event, down and up. It returns the received path and
		// frame number unchanged.
		if(event.getKeyCode() == KeyEvent.KEYCODE_BACK){
			if(null!=mVideoPanel){
				Intent data = new Intent();
				data.putExtra("FilePath", mPath);
				data.putExtra("FrameNo", mFrameNum);
				setResult(RESULT_OK,data);
			}
		}
	
		// Default BACK handling still runs and finishes the activity with the result set above.
		return super.dispatchKeyEvent(event);
	}
	
	/** {@inheritDoc} */
	public boolean onCreateOptionsMenu(Menu menu) { 
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.player,menu);
		return true;
	}

	/** {@inheritDoc} */
	public boolean onOptionsItemSelected(MenuItem item){
		try{
			switch (item.getItemId()){
			case R.id.menu_property:{

				// display media property
				MediaProperty mp = MediaProperty.getInstance(this);
				// getDuration is 0 until the video is prepared.
				mp.showMovieProperty(mPath, mVideoPanel.getDuration());
			}
			break;

			default:{
				return super.onOptionsItemSelected(item);
			}
			}
		}catch(Exception e){
			// Any failure is logged, including a null mVideoPanel, and the item still counts as
			// handled.
			CaracalLog.e(LOG_TAG, e.getMessage());
		}
		return true;
	}

	/** {@inheritDoc} */
	protected void onResume() {
		CaracalLog.d(LOG_TAG, "onResume");
		// Starts a new seekbar refresh timer each time the activity resumes; onPause cancels it.
		mVideoPanel.OnBackFromHome();
		super.onResume();
	}

	/** {@inheritDoc} */
	protected void onPause() {
		CaracalLog.d(LOG_TAG, "onPause");
		// Saves position and paused state in KeepValue so onPrepared can resume from them.
		mVideoPanel.OnBackToMain();
		super.onPause();
	}
}
