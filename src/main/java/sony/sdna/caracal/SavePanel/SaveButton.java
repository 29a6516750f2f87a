/*
 * Shows the save image as a full-width button one fifth of the view height tall. A click plays a
 * two-step shrink pulse and asks the hosting Caracal activity for its big picture, but only while
 * Global.gNowAnimation reports that no animation is running.
 */
package sony.sdna.caracal.SavePanel;

import android.content.Context;
import android.os.Vibrator;
import android.view.View;
import android.view.animation.AnimationSet;
import android.view.animation.CycleInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.symerel.framegrabber.R;

import sony.sdna.caracal.Caracal;
import sony.sdna.caracal.Global;

public class SaveButton extends ImageView implements View.OnClickListener {
	private Context mContext;
	Vibrator vibrator;

	/**
	 * The context must be a Caracal, because onClick casts it to that type when forwarding the
	 * click.
	 */
	public SaveButton(Context context) {
		super(context);
		mContext=context;
		setImageResource(R.drawable.save_button);
		setOnClickListener(this);
		LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				(Global.gViewHeight * 1) / 5);
		lparams.setMargins(0, 10, 0, 10);
		this.setLayoutParams(lparams);
		// バイブレータを取得
		vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
	}

	@Override
	public void onClick(View v) {
		// アニメーション実行中かチェック
		if (!Global.gNowAnimation) {

			// アニメーション実行
			AnimationSet as = new AnimationSet(false);
			// Each pulse runs one sine cycle of CycleInterpolator, so it scales away from full
			// size and back, pivoting on the button's centre. The second, milder pulse starts at
			// 200 ms, when the first ends, for 400 ms in all.
			ScaleAnimation firstPulse = new ScaleAnimation(1.0f,
					0.8f, 1.0f, 0.8f, this.getWidth() / 2, this.getHeight() / 2);
			firstPulse.setInterpolator(new CycleInterpolator(1f));
			firstPulse.setDuration(200);
			firstPulse.setStartOffset(0);
			as.addAnimation(firstPulse);

			ScaleAnimation secondPulse = new ScaleAnimation(1.0f,
					0.9f, 1.0f, 0.9f, this.getWidth() / 2, this.getHeight() / 2);
			secondPulse.setInterpolator(new CycleInterpolator(1f));
			secondPulse.setDuration(200);
			secondPulse.setStartOffset(200);
			as.addAnimation(secondPulse);
			startAnimation(as);

			((Caracal) mContext).getBigPic(this);

		}
	}
}
