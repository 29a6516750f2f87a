/*
 * Loads one thumbnail for a frame strip cell on a worker thread and hands it to the UI thread. run
 * first asks FrameManager whether the frame is still present. It then either takes the bitmap from
 * the save box, if a true picture is already stored, or decodes a 128-size thumbnail through the
 * FFmpeg wrapper into a temp file. If decoding fails it uses a bundled dummy image. The result is
 * set on the SmallFrame and stored in the save box inside a runnable posted to Global.gHandler, so
 * the views are only touched there.
 */
package sony.sdna.caracal.PictureManager;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.symerel.framegrabber.R;

import sony.sdna.caracal.CaracalLog;
import sony.sdna.caracal.Global;
import sony.sdna.caracal.SmallFrame;

/**  コマの更新対象スレッド
 * 
 * GetTruePictureがtrueのときに本物のフレームを取ってくるところはこいつがやるんだよ
 *
 */
public class SmallFrameGetter implements Runnable {
	private final String LOG_TAG = "SmallFrameGetter";
	SmallFrame mSFrame = null;
	long mFrameNum = 0;
	/**
	 * Picks the decode mode, and on success the flag passed to mSaveBox.add: false for keyframes,
	 * true otherwise.
	 */
	boolean mIsKeyframe = false;
	Bitmap bitmap;

	FrameManager mFrameManager;


	SmallFrameGetter(SmallFrame frame, final long frameno, boolean isKeyframe, FrameManager frameManager) {

		CaracalLog.v(LOG_TAG, "SmallFrameGetter(" + frameno + ")");
		this.mSFrame = frame;
		this.mFrameNum = frameno;
		this.mIsKeyframe = isKeyframe;
		this.mFrameManager = frameManager;
	}

	@Override
	protected void finalize() throws Throwable {
		CaracalLog.v(LOG_TAG, "finalize(" + this.mFrameNum + ")");
		super.finalize();
	}

	public void run() {
		CaracalLog.v(LOG_TAG, "run");
		// A cell removed before this task runs is skipped, so no decode is spent on it.
		if(!mFrameManager.checkExistFrame(mFrameNum))
		{
			return;
		}

		//コマ用ファイルパス
		String tmpFile = String.format("/data/data/%s/aaa.jpg", Global.PACKAGE_NAME);

		// nRet stays 0 when the saved bitmap is reused, so the posted runnable takes its success
		// branch.
		int nRet = 0;
		boolean isAlreadySaved = false;
		if(mFrameManager.mSaveBox.getSavedState(mFrameNum) == Global.save_state.true_pic) {
			CaracalLog.v("Thread", "SmallFrame True Pict Already got:" + mFrameNum);
			isAlreadySaved = true;
		} else if (this.mIsKeyframe) {
			//キーフレームを取得
			nRet = mFrameManager.mFFMpeg.getThumbnailWithFrameNo(this.mFrameNum, true, 128, tmpFile);
		} else {
			//通常フレームを取得
			CaracalLog.v("Thread", "SmallFrame GetTruePict:" + mFrameNum);
			nRet = mFrameManager.mFFMpeg.getThumbnailWithFrameNo(this.mFrameNum, false, 128, tmpFile);
			CaracalLog.v("Thread", "SmallFrame GetTruePict Finish!:" + mFrameNum);
		}

		try{
			if(bitmap != null) {
				bitmap.recycle();
				bitmap = null;
			}
			if(isAlreadySaved) {
				bitmap = mFrameManager.mSaveBox.get(mFrameNum);
			} else if(nRet >= 0) {
				bitmap = Global.getBitmapAvoidOOM(tmpFile, Bitmap.Config.RGB_565, 1);
			} else {
				bitmap = BitmapFactory.decodeResource(mFrameManager.mContext.getResources(), R.drawable.dummypic);
			}
			// nRet is reassigned above, so this final copy is what the anonymous runnable may
			// capture.
			final int nRetCopy = nRet;

			//HANDLERをつかってUIスレッドにセット
			Global.gHandler.post(new Runnable() {
				@Override
				public void run() {
					//画像の更新
					if (nRetCopy >= 0) {
						if(mIsKeyframe) {
							//キーフレームのときは、ロード中ではない本物の画像を出している
							mSFrame.setImageBitmap(bitmap);
							mFrameManager.mSaveBox.add(mFrameNum, bitmap, false);
						} else {
							//本物のフレームのときは、本物の画像をさしかえ、ロード中を消す
							mSFrame.setImageBitmap(bitmap);
							mSFrame.setLoadingVisible(false);

							mFrameManager.mSaveBox.add(mFrameNum, bitmap, true);
						}
					} else {
						//取れなかったコマはダミー画像（本物のフレームの取得が最後なのでロード中を消す）
						mSFrame.setImageBitmap(bitmap);
						// On failure the loading indicator stays shown for a keyframe and is
						// hidden for a normal frame.
						mSFrame.setLoadingVisible(mIsKeyframe);
					}
				}
			});
		}catch(Exception e) {
			// When an exception lands here nothing is posted, and the cell keeps the image it
			// already had.
			CaracalLog.e(LOG_TAG, e.toString());
		}
	}
	//コマが生きてるかどうか
	public boolean isAlive() {
		// Same check as the guard at the start of run.
		return mFrameManager.checkExistFrame(mFrameNum);
	}
}
