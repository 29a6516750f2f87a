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

/**
 * Save button whose click plays a short pulse and asks the hosting activity for the big picture.
 * The context must be a Caracal, or the cast in onClick throws ClassCastException.
 */
public class SaveButton extends ImageView implements View.OnClickListener {
	private Context mContext;
	Vibrator vibrator;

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
			ScaleAnimation bottomOfBackgroundImage1 = new ScaleAnimation(1.0f,
					0.8f, 1.0f, 0.8f, this.getWidth() / 2, this.getHeight() / 2);
			// CycleInterpolator(1) runs one full sine cycle, so the view dips to 0.8, swings to
			// 1.2 and ends back at 1.0 within 200 ms. The second pulse starts at 200 ms.
			bottomOfBackgroundImage1.setInterpolator(new CycleInterpolator(1f));
			bottomOfBackgroundImage1.setDuration(200);
			bottomOfBackgroundImage1.setStartOffset(0);
			as.addAnimation(bottomOfBackgroundImage1);

			ScaleAnimation bottomOfBackgroundImage2 = new ScaleAnimation(1.0f,
					0.9f, 1.0f, 0.9f, this.getWidth() / 2, this.getHeight() / 2);
			bottomOfBackgroundImage2.setInterpolator(new CycleInterpolator(1f));
			bottomOfBackgroundImage2.setDuration(200);
			bottomOfBackgroundImage2.setStartOffset(200);
			as.addAnimation(bottomOfBackgroundImage2);
			startAnimation(as);

			((Caracal) mContext).getBigPic(this);

		}
	}
}
