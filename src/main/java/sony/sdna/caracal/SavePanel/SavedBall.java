/*
 * Shows a grid item: a small thumbnail of a saved picture under a ball image. It drops in with a
 * bouncing animation when created. On click it pulses and asks the host context, as a
 * ShowPreviewInterface, to show the preview for its index. mIndex follows the item's position:
 * renewIndex shifts it down when an earlier ball is deleted, and renewIndex2 shifts it up when a
 * ball is inserted at or before it. eraceSavedBall drops the host reference.
 */
package sony.sdna.caracal.SavePanel;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.animation.AnimationSet;
import android.view.animation.CycleInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.symerel.framegrabber.R;

import sony.sdna.caracal.CaracalLog;
import sony.sdna.caracal.Global;
import sony.sdna.caracal.ShowPreviewInterface;

public class SavedBall extends RelativeLayout {
	private final String LOG_TAG="SavePanel";

	ShowPreviewInterface inter;
	Bitmap mBmp = null;
	String mPicturePath = null;
	int mIndex;

	//画像表示エリア
	public SavedBall(Context context, String picturePath, int indexPreference) {
		super(context);

		mIndex = indexPreference;

		// This first decode only reads the picture's dimensions into options, so the shrink factor
		// can be chosen before any pixels load.
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true; // true->trueにするとnullで返すが画像サイズやMIMEタイプは取得可能
		options.inDither = true;
		BitmapFactory.decodeFile(picturePath, options);

		// 100x100程度に収まる縮小率を求める
	    int pictWidth = 100;
	    int pictHeight = 100;
	    // Integer division gives the larger per-axis factor needed to reach about 100 px. A
	    // 1920x1080 picture yields 19 and 10, so scale is 19; a picture under 100 px on both sides
	    // yields 0.
	    int scaleW = options.outWidth/pictWidth;
	    int scaleH = options.outHeight/pictHeight;
		int scale = Math.max(scaleW, scaleH);
		mBmp = Global.getBitmapAvoidOOM(picturePath, Bitmap.Config.RGB_565, scale);
		// The context must implement ShowPreviewInterface, or this cast throws ClassCastException.
		inter = (ShowPreviewInterface) context;
		mPicturePath = picturePath;

		//ImageView 生成
		ImageView imageView = new ImageView(context);
		//ImageViewにBitmapをのせる
		imageView.setImageBitmap(mBmp);
		//ImageViewを配置するRelativeLayout.LayoutParamsを生成
		RelativeLayout.LayoutParams params2 = new LayoutParams(Global.gViewWidth/5, Global.gViewWidth/5);
		params2.setMargins(15, 15, 15, 15);
		params2.addRule(RelativeLayout.CENTER_IN_PARENT);
		this.addView(imageView, params2);

		ImageView ball = new ImageView(context);
		ball.setImageResource(R.drawable.ball);
		//ImageViewを配置するRelativeLayout.LayoutParamsを生成
		RelativeLayout.LayoutParams params3 = new LayoutParams(Global.gViewWidth/5, Global.gViewWidth/5);
		params3.setMargins(5, 5, 5, 5);
		this.addView(ball,params3);

		this.startAnimation(getFallAnimationSet());
	}


	public void eraceSavedBall(){
		  inter = null;
	}

	public String getPicturePath(){
		return mPicturePath;
	}


	/**
	 * Passes the index as it stands after any renewIndex or renewIndex2 shifts.
	 */
	public void onItemClicked(View v) {
		CaracalLog.v(LOG_TAG,"onClick");
		this.startAnimation(this.getVibrateAnimationSet());
		CaracalLog.v(LOG_TAG,"Show Index:"+mIndex);
		inter.showPreviewActivity(mIndex);
	}


	/**
	 * Stretches the whole source into a new ARGB_8888 bitmap of exactly dst_w by dst_h, without
	 * keeping the aspect ratio.
	 */
	public static Bitmap resizeBitmap(Bitmap orgImg, int dst_w, int dst_h) {
		//作成先のイメージ領域を確保
		Bitmap dstImg = Bitmap.createBitmap(dst_w, dst_h, Bitmap.Config.ARGB_8888);
		//キャンバスを取得
		Canvas canvas = new Canvas(dstImg);
		//BitmapDrawable 作成
		BitmapDrawable  b_d = new BitmapDrawable (orgImg);
		//dst_Rect 作成
		b_d.setBounds(0, 0, dst_w, dst_h);
		//リサイズ＆描写
		b_d.draw(canvas);
		return dstImg;
	}


	/**
	 * Only indices above the deleted one shift down. With mIndex 4 and deletedIndex 2 the index
	 * becomes 3; a ball at index 2 or lower keeps its value.
	 */
	public void renewIndex(int deletedIndex) {
		CaracalLog.v(LOG_TAG,"Try update Index:"+mIndex+" deletedIndex:"+deletedIndex);
		//填ったボールのIndexが消すボールのIndexより大きい場合、Indexを変更する
		if(mIndex > deletedIndex) {
			CaracalLog.v(LOG_TAG,"Updated Index:"+mIndex);
			mIndex--;
		}
	}

	// 指定Index以降のボールのIndexを1つ後ろにずらす
	public void renewIndex2(int index) {
		// Equal indices shift too, so inserting at index 2 moves the balls at 2 and 3 to 3 and 4.
		if(mIndex >= index) {
			CaracalLog.v(LOG_TAG,"Updated Index:"+mIndex);
			mIndex++;
		}
	}

	//落ちてくViewのonoffアニメーションセット
	private AnimationSet getFallAnimationSet() {
		// Passing false lets each child keep its own interpolator. The pieces start 100 ms apart:
		// a 100 px drop, then moves of 20 px up, 20 px down, 10 px up and 10 px down, for 500 ms
		// in all.
		AnimationSet as = new AnimationSet(false);

		//落ちる
		TranslateAnimation fall = new TranslateAnimation(
				0,
				0,
				-100,
				0);
		fall.setDuration(100);
		as.addAnimation(fall);

		//バウンド
		TranslateAnimation bound1 = new TranslateAnimation(
				0,
				0,
				0,
				-20);
		bound1.setDuration(100);
		bound1.setStartOffset(100);
		as.addAnimation(bound1);

		TranslateAnimation bound2 = new TranslateAnimation(
				0,
				0,
				0,
				20);
		bound2.setDuration(100);
		bound2.setStartOffset(200);
		as.addAnimation(bound2);

		//バウンド
		TranslateAnimation bound3 = new TranslateAnimation(
				0,
				0,
				0,
				-10);
		bound3.setDuration(100);
		bound3.setStartOffset(300);
		as.addAnimation(bound3);

		TranslateAnimation bound4 = new TranslateAnimation(
				0,
				0,
				0,
				10);
		bound4.setDuration(100);
		bound4.setStartOffset(400);
		as.addAnimation(bound4);

		return as;
	}

	//onクリックアニメーションセット
	private AnimationSet getVibrateAnimationSet() {
		// アニメーション実行
		AnimationSet as = new AnimationSet(false);
		// Pivots come from the view's size at click time, so the pulse is centred on the laid-out
		// ball.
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

		return as;
	}
}
