/*
 * Builds a black vertical panel, sized to half the view height inside a RelativeLayout, holding a
 * save button, a divider line and an ExGridView of SavedBall items. The panel slides by changing
 * its top margin: mParentHeight means closed and 0 means open. stateChangeSavePanel first removes
 * balls whose image files are empty, then steps the margin on a timer until the slide ends and
 * isOpen flips. While it slides, mNowAnimation makes further toggles do nothing.
 */
package sony.sdna.caracal.SavePanel;

import android.content.Context;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.symerel.framegrabber.R;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import sony.sdna.caracal.ExGridView.ExGridView;
import sony.sdna.caracal.Global;

public class SavePanel extends LinearLayout{
	public SavePanel(Context context) {
		super(context);
		setOrientation(LinearLayout.VERTICAL);
		mParentHeight = Global.gViewHeight/2;

		mExGridView = new ExGridView(getContext(),5);
		mSaveButton = new SaveButton(context);

		this.addView(mSaveButton);

		ImageView line = new ImageView(context);
		line.setScaleType(ImageView.ScaleType.CENTER_CROP);
		line.setImageResource(R.drawable.save_panel_line);

		addView(line, LayoutParams.MATCH_PARENT, 10);

		addView(mExGridView,LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		setBackgroundResource(R.color.black);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,mParentHeight);
		params.setMargins(0, mParentHeight, 0, 0);
		this.setLayoutParams(params);
	}

	public void eraceSavePanel(){
		mExGridView.removeAll();
		mExGridView = null;
	}

	public boolean mNowAnimation = false;
	public boolean isOpen = false;
	public ExGridView mExGridView;
	public SaveButton mSaveButton;
	int mParentHeight;

	// 画像ファイルが空になったボールを取り除く
	private void checkSaveBallExist(){
		String picturePath;
		int i;

		File file;
		for (i = 0; i < mExGridView.getItemCount(); i++) {
			SavedBall savedBall = (SavedBall)mExGridView.getItemByIndex(i);
			picturePath=savedBall.getPicturePath();
			file = new File(picturePath);
			if (file.length() == 0) {
				mExGridView.removeItem(savedBall);
				i--;
			}
		}
	}

	public void stateChangeSavePanel() {
		//アニメーション実行中はボタン操作を受け付けない
		if (!mNowAnimation) {
			mNowAnimation = true;

            checkSaveBallExist();
			// Opening first jumps to the closed margin and closing to 0; the timer overwrites
			// either value from its first tick.
			if (!isOpen) {
                updateParams(mParentHeight);
			} else {
				updateParams(0);
			}

			// A daemon Timer fires every 20 ms and posts each step to Global.gHandler. nowTime
			// grows by 20 up to 200, so ratio reaches exactly 1.0 on the tenth tick. With
			// mParentHeight 600, the third tick of an opening slide gives ratio 0.3 and a margin
			// of 420.
			final Timer timer = new Timer(true);
			timer.schedule(new TimerTask() {
				double ratio = 0;
				double nowTime = 0;
				@Override
				public void run() {
					Global.gHandler.post(new Runnable() {
						@Override
						public void run() {
							// Steps that were already posted after the slide ends find
							// mNowAnimation false and change nothing.
							if (mNowAnimation) {
								ratio = (nowTime += 20) / 200;
								int marginTop = (isOpen ? (int) (mParentHeight * ratio)
										: (int) (mParentHeight * (1 - ratio)));

								updateParams(marginTop);
								if (ratio==1) {
									timer.cancel();
									isOpen = !isOpen;
									mNowAnimation = false;
								}
							}
						}
					});
				}
			}, 0, 20);
		}
	}

	RelativeLayout.LayoutParams params;
    private void updateParams(int marginTop){
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, mParentHeight);
        params.setMargins(0, marginTop, 0, 0);
        this.setLayoutParams(params);
        this.invalidate();
    }
}
