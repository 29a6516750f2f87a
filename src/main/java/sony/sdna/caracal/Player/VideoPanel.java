package sony.sdna.caracal.Player;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.symerel.framegrabber.R;

import java.util.Timer;
import java.util.TimerTask;

import sony.sdna.caracal.CaracalLog;
import sony.sdna.caracal.Global;

/**
 *  VideoPanel is display region for playing video.
 *
 */
public class VideoPanel extends RelativeLayout implements Seekbar.SeekInterface{
	@SuppressWarnings("unused")
	private static final String LOG_TAG = "VideoPanel.java";
	
	/**
	 * if some error happened, ERROR_HAPPENED becomes true.
	 */
	public boolean ERROR_HAPPENED = false;
	
	private ViewGroup mViewGroup;
	public VideoView mVideoView;
	private String mFilePath;

	/**
	 * This is a timer for video on playing
	 */
	private Timer mPlayerTimer = null;
	/**
	 * This is a timer for controlling button of seekbar
	 */
	private Timer mButtonTimer = null;
	/**
	 * This value indicates how long a play button is still seen
	 */
	private int mButtonAppearTime = 0;

	private Seekbar mSeekbar;
	private PlayButton mPlayButton;
	
	private PlayerActivity mContext = null;

	
	/**
	 * holds duration of a video
	 */
	int mDuration = 0;
	
	/**
	 * context must be a PlayerActivity, otherwise the cast throws.
	 */
	public VideoPanel(Context context, String filePath) {
		super(context);

		this.setLayoutParams(
				new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,
						LayoutParams.FILL_PARENT));

		mFilePath = filePath;
		mContext = (PlayerActivity) context;
		
		mViewGroup = (ViewGroup)LayoutInflater.from(mContext).inflate(R.layout.videopanel, null);
		mVideoView = (VideoView)mViewGroup.findViewById(R.id.videoview);
		
		// add seek bar
		mSeekbar = new Seekbar(getContext(), this);
		LinearLayout mLinearLayout03 = (LinearLayout) mViewGroup.findViewById(R.id.LinearLayout03);
		mLinearLayout03.addView(mSeekbar);
		
		// add play button
		mPlayButton = new PlayButton(getContext(),this);
		LinearLayout mLinearLayout02 = (LinearLayout) mViewGroup.findViewById(R.id.LinearLayout02);
		mLinearLayout02.addView(mPlayButton);

		// Controls start hidden; onPrepared shows them.
		mSeekbar.setVisibility(View.GONE);
		mPlayButton.setVisibility(View.GONE);
		// show control panel
		addView(mViewGroup);

		this.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// A non-null mButtonTimer means the controls are showing, so a tap toggles them.
				if(mButtonTimer == null){
					showControl();
				}else{
					hiddenControl();
				}
			}
		});

		mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

				@Override
				public void onPrepared(MediaPlayer mediaPlayer) {
					CaracalLog.d("VideoPanel", "onPrepared");
					try{
						// resume from the saved position
						mediaPlayer.seekTo((int)KeepValue.position);
						mediaPlayer.start();
						// Show controller
						showControl();
						// If playback was paused on leaving, it is paused again right after
						// starting and the icon is switched to play.
						if(KeepValue.paused){
							mediaPlayer.pause();
							mPlayButton.setButtonToPlay();
						}else{
							mPlayButton.setButtonToPause();
						}
						// Cached for the properties menu; stays 0 if prepare never succeeds or an
						// earlier call throws.
						mDuration = mVideoView.getDuration();
					} catch(IllegalStateException e){
						CaracalLog.e("VideoPanel", "Try to play exception: " + e.getMessage());
					}
				}
		});

		mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {

			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				CaracalLog.d("VideoPanel", "onError");
				// The guard makes the dialog show only once even if several errors arrive.
				// Returning true marks the error as handled, so VideoView runs neither its own
				// error handling nor the completion callback.
				if(!ERROR_HAPPENED){
					 mContext.finishPlayerAndReturn();
					 ERROR_HAPPENED = true;
				}
				return true;
			}
	    });
		
		mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

	    	@Override
			public void onCompletion(MediaPlayer mp) {
	    		CaracalLog.e("VideoPanel", "onCompletion");
	    		if(null != mVideoView){
	    			// Playback loops: the saved position is cleared and play restarts from 0.
	    			KeepValue.position = 0;
	    			mVideoView.seekTo(0);
	    			mVideoView.start();
					showControl();
	    		}else{
	    			// finish Player Activity
	    			mContext.finishPlayerAndReturn();
	    		}
			}
	    });
		
		// Failures found later while preparing arrive through onError, not this catch.
		try{
			/** 
			 * set path to play media
			 */
			mVideoView.setVideoPath(mFilePath);
			
		}catch(Exception e){
			CaracalLog.e("VideoPanel","error = "+e.toString());
		}
	}
	
	/**
	 * show play panel on screen
	 */
	private void showControl(){

		mSeekbar.setVisibility(View.VISIBLE);
		mPlayButton.setVisibility(View.VISIBLE);

		// Only one hide timer exists at a time; repeated calls only make the views visible again.
		if(null == mButtonTimer){
			/** a timer for hiding the controls after a while */
			mButtonTimer = new  Timer(true);
			// Ticks every 100 ms on a daemon thread and posts each tick to Global.gHandler. After
			// 20 ticks, about 2 s, the controls hide.
			mButtonTimer.schedule(
					new TimerTask() {
						public void run() {
				            Global.gHandler.post(new Runnable() {
				            	@Override
				                public void run() {
				            		try{
						                mButtonAppearTime += 100;
						                if(mButtonAppearTime>=2000){
						                	hiddenControl();
						                }
				            		}catch(Exception e){
				            			CaracalLog.e("VideoPanel", e.toString());
				            		}
			                }
						});
					}
				},0 ,100);
		}
	}

	/**
	 * This method stopping a timer of seek bar refreshing and hide the seek bar.
	 */
	private void hiddenControl(){
		// stop seekbar notifying.
		if(null != mButtonTimer){
			mButtonTimer.cancel();
			// Clearing the field lets the next showControl start a fresh timer.
			mButtonTimer = null;
		}

		mSeekbar.setVisibility(View.GONE);
		mPlayButton.setVisibility(View.GONE);
		// Reset so the next showing lasts the full 2 s.
		mButtonAppearTime = 0;
	}
	
	/** {@inheritDoc} */
	protected void finalize() throws Throwable {
	   CaracalLog.e("VideoPanel", "finalizeVideoPanel");
	   super.finalize();
	}
	
	/** {@inheritDoc} */
	// when seek bar was moved, a method seeing a new point is called.
	@Override
	public void OnSeek(double sPosX) {
		// sPosX is a fraction of the bar width; e.g. 0.25 of a 60000 ms video seeks to 15000 ms.
		int msec = (int) (mVideoView.getDuration() * sPosX);
		mVideoView.seekTo(msec);
		// Restarts the 2 s hide countdown while the user drags.
		mButtonAppearTime = 0;	
	}
	
	/**
	 * Stop play.
	 */
	public void OnBackToMain(){
		CaracalLog.e("VideoPanel","OnBackToMain");
		
		hiddenControl();
		// The timer is cancelled but the field is kept; OnBackFromHome replaces it.
		if(mPlayerTimer != null){
			mPlayerTimer.cancel();
		}
		if(mVideoView != null){
			// Once an error has been flagged, the saved position is 0.
			KeepValue.position = (ERROR_HAPPENED)?0:mVideoView.getCurrentPosition();
			// Stored so onPrepared restores the play or pause state.
			KeepValue.paused = !(mVideoView.isPlaying());
		}
	}
	
	/**
	 * Restart to play video.
	 */
	public void OnBackFromHome(){

		// Creates a new timer on every call. Every 100 ms while playing, it moves the thumb to the
		// current position.
		mPlayerTimer = new  Timer(true);
		mPlayerTimer.schedule(
				new TimerTask() {
					public void run() {
			            Global.gHandler.post(new Runnable() {
			            	@Override
			                public void run() {
			            		try{
			            			if(null != mVideoView){
			            				if(mVideoView.isPlaying()){
				            				// notify duration to seek bar
					            			long nowPos = mVideoView.getCurrentPosition();
					            			// Positions before KeepValue.position are ignored, so
					            			// the thumb only moves once playback reaches the
					            			// resume point, even after seeking back before it.
					            			if(nowPos>=KeepValue.position){
					            				mSeekbar.setPosition(mVideoView.getDuration(), nowPos);
					            			}
			            				}
			            			}
			            		}catch(Exception e){
			            			CaracalLog.e("VideoPanel", e.toString());
			            		}
			            	}
			        	});
			    }
			},0,100);
	}

	/**
	 * Returns 0 until onPrepared has run.
	 */
	public  int getDuration(){
		return mDuration;
	}
}
