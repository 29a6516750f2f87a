/*
 * A square play/pause toggle, one fifth of Global.gViewHeight on each side, that drives the
 * VideoView held by the given VideoPanel. A click asks the video whether it is playing, then
 * starts or pauses it, swaps the icon and plays a short pulse. The panel calls setButtonToPause
 * and setButtonToPlay to match the icon to playback without changing it.
 */
package sony.sdna.caracal.Player;

import android.content.Context;
import android.view.View;
import android.view.animation.AnimationSet;
import android.view.animation.CycleInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.symerel.framegrabber.R;

import sony.sdna.caracal.Global;

public class PlayButton extends RelativeLayout {

	/**
	 * This is a top window of control panel
	 */
	VideoPanel mVideoPanel = null;

	ImageView mButtonView = null;

	public PlayButton(Context context, VideoPanel root) {
		super(context);

		mVideoPanel = root;

		// set button icon setting
		mButtonView = new ImageView(context);
		mButtonView.setImageResource(R.drawable.pause);
		RelativeLayout.LayoutParams bparams = new RelativeLayout.LayoutParams(
				Global.gViewHeight * 1 / 5, Global.gViewHeight * 1 / 5);
		addView(mButtonView, bparams);

		mButtonView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no VideoView, the click does nothing and no animation plays.
				if (null != mVideoPanel.mVideoView) {
					// check status of video. and update.
					if (!mVideoPanel.mVideoView.isPlaying()) {
						mVideoPanel.mVideoView.start();
						mButtonView.setImageResource(R.drawable.pause);
					} else {
						mVideoPanel.mVideoView.pause();
						mButtonView.setImageResource(R.drawable.play);
					}
					mButtonView.startAnimation(getBallAnimation());
				}
			}
		});
	}

	/**
	 * The set lasts 400 ms as two 200 ms steps. Under CycleInterpolator(1f) each step swings once
	 * around a scale of 1: first from 0.8 to 1.2, then from 0.9 to 1.1. The pivot is the centre of
	 * this layout, measured when the method is called. AnimationSet(false) keeps each step's own
	 * interpolator.
	 */
	private AnimationSet getBallAnimation() {
		AnimationSet aset = new AnimationSet(false);

		ScaleAnimation smallAnim = new ScaleAnimation(1f, 0.8f, 1f, 0.8f,
				getWidth() / 2, getHeight() / 2);
		smallAnim.setInterpolator(new CycleInterpolator(1f));
		smallAnim.setDuration(200);
		smallAnim.setStartOffset(0);
		aset.addAnimation(smallAnim);

		ScaleAnimation bigAnim = new ScaleAnimation(1f, 0.9f, 1f, 0.9f,
				getWidth() / 2, getHeight() / 2);
		bigAnim.setInterpolator(new CycleInterpolator(1f));
		bigAnim.setDuration(200);
		bigAnim.setStartOffset(200);
		aset.addAnimation(bigAnim);

		return aset;
	}

	public void setButtonToPause() {
		// update icon
		mButtonView.setImageResource(R.drawable.pause);
	}

	public void setButtonToPlay() {
		// update icon
		mButtonView.setImageResource(R.drawable.play);
	}
}
