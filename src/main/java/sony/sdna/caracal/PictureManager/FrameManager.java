/*
 * Keeps the strip of small preview frames for one video. It opens the file through two JniFfmpeg
 * handles, one for the small frames and one for the large picture, sets the frame spacing from the
 * frame count, and places SmallFrame views at positions around the current frame. Each view is
 * added both to the Activity's layout through FrameManagerInterface and to the shared list. Its
 * bitmap comes from the BMPSaveBox cache or from a SmallFrameGetter queued on a one-thread
 * SmallFrameExecutor. RenewFile must run before createView so that mNowFrame, mInterval and
 * mMaxFrame describe the open file, and the move, zoom and big-picture helpers read and change
 * these public fields directly.
 */
package sony.sdna.caracal.PictureManager;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.RelativeLayout;

import java.util.LinkedList;

import sony.sdna.caracal.BMPSaveBox;
import sony.sdna.caracal.CaracalLog;
import sony.sdna.caracal.Global;
import sony.sdna.caracal.SmallFrame;
import sony.sdna.jniffmpeg.JniFfmpeg;

/**
 * 
 * 小さい画像の一覧を管理するクラス
 * フレーム番号、表示間隔、動画ファイルを管理する。
 *
 */
public class FrameManager {
	private final String LOG_TAG = "FrameManager";
	
	/**
	 * Path of the open video; the empty string means no file, so any non-null path counts as a
	 * change in RenewFile.
	 */
	public String mFilepath = "";
	/**
	 * mNowFrame is the frame at the centre slot (position 3), mInterval the frame distance between
	 * neighbouring slots, and mMaxFrame the frame count reported by the decoder.
	 */
	public long mNowFrame = 0L;
	public long mInterval = 16L;
	public long mMaxFrame = 10000L;
	
	protected BMPSaveBox mSaveBox = new BMPSaveBox();
	protected JniFfmpeg mFFMpeg = null;
	protected JniFfmpeg mFFMpegForBig = null;
	
	protected SmallFrameExecutor mExecutor = null;
	protected BigPicExecutor mExecutorForBig = null;
	
	public FrameManagerInterface mFM;
	public LinkedList<SmallFrame> mFrameList;
	public MoveManager mMoveManager;
	public ZoomManager mZoomManager;
	public BigPicManager mBigPicManager;
	public Context mContext;
	
	/**
	 * コンストラクタ
	 * @param context	呼び出し元Activity
	 * @param list		小さい画像オブジェクトを入れるフレームリスト
	 */
	public FrameManager(Context context, LinkedList<SmallFrame> list) {
		CaracalLog.v(LOG_TAG, "FrameManager");
		
		if(mFFMpeg == null){
			mFFMpeg = new JniFfmpeg();
			mFFMpeg.init();
			
			mFFMpegForBig = new JniFfmpeg();
			mFFMpegForBig.init();
		}
		
		// The context must implement FrameManagerInterface, otherwise this cast throws
		// ClassCastException.
		mFM = (FrameManagerInterface) context;		//Activityオブジェクトをインターフェース変数にキャストしておく
		
		mFrameList = list;	//list の実態はActivityからもらってきている
		mExecutor = new SmallFrameExecutor(1);		//1スレッド限定
		mExecutorForBig = new BigPicExecutor(1);	//1スレッド限定
		
		mMoveManager = new MoveManager(this, mFM);	//左右パンニング担当のクラス
		mZoomManager = new ZoomManager(this, mFM);	//Zoom担当のクラス
		mBigPicManager = new BigPicManager(this, mFM);	//Big画像切り替え担当のクラス
		
		mContext = context;
	}
	
	protected void finalize() throws Throwable {
		CaracalLog.v(LOG_TAG, "finalize");
		super.finalize();
	}
	
	/**
	 * 動画ファイルを閉じ、エクゼキュータを破棄する
	 */
	public void deleteFrameManager(){
		CaracalLog.v(LOG_TAG, "deleteFrameManager");
		
		// Ends any rotation animation in progress before the decoders are closed.
		mMoveManager.resumeRotate();
		if(mFFMpeg != null){
			mFFMpeg.close();		//ファイルを閉じる
			mFFMpeg.finish();		//finishを呼ぶ!!
		}
		
		if(mFFMpegForBig != null){
			mFFMpegForBig.close();	//ファイルを閉じる
			mFFMpegForBig.finish();	//finishを呼ぶ!!
		}
		
		//エクゼキュータを殺す
		if(mExecutorForBig != null){
			mExecutorForBig.eraseExecutor();
			mExecutorForBig = null;
		}
		
		if(mExecutor != null){
			mExecutor.eraseExecutor();	//エクゼキュータを抹殺
			mExecutor = null;
		}
	}
	
	/**
	 * ファイルが変わっていれば開き直し、フレームを更新する
	 * @param files		読み込むファイル
	 * @param frameNum	最初に表示するフレーム（範囲外なら中央から）
	 * @return			ファイルの読み込みに成功したかどうか
	 */
	public boolean RenewFile(String files, long frameNum) {
		CaracalLog.v(LOG_TAG, "RenewFile, " + files);
		boolean isChangedFile = false;
		
		//ファイルが変わったか確認
		if(files != null && mFilepath.compareTo(files) != 0){
			CaracalLog.v(LOG_TAG, "diferent filePath");
			mSaveBox.RemoveAll();
			mFM.removeSavedBall();
			mFFMpeg.close();
			mFFMpegForBig.close();
			
			//ファイルオープン
			if(mFFMpeg.open(files, 1) < 0){
				mFilepath = "";
				return false;
			}
			if(mFFMpegForBig.open(files) < 0){
				mFilepath = "";
				mFFMpeg.close();
				return false;
			}
			
			isChangedFile = true;
		}
		mFilepath = files;
		
		mMaxFrame = mFFMpeg.getFrameNum();
		if(isChangedFile){
			// The interval doubles until 12 intervals reach the frame count; for 300 frames it
			// goes 1, 2, 4, 8, 16, 32 and stops because 32*12 = 384. It is only recomputed for a
			// new file, otherwise the current interval is kept.
			mInterval = 1;
			while(mInterval * 12 < mMaxFrame){
				mInterval *= 2;
			}
		}
		
		if(frameNum >= 0 && frameNum < mMaxFrame){
			mNowFrame = frameNum;
		}
		else{
			// An out-of-range start picks the middle rounded down to a multiple of the interval:
			// 300 frames with interval 32 give 300/32 = 9, 9/2 = 4, and 4*32 = 128.
			mNowFrame = mInterval * (mMaxFrame/mInterval/2);
		}
		
		mFM.OnFileChanged(mNowFrame, mInterval, mMaxFrame, isChangedFile);
		
		// Slots 0 to 6 put mNowFrame at slot 3 with three neighbours on each side; createView
		// skips frames that are already listed.
		for(int i=0 ; i<7 ; i++){
			createView(i, false);
		}
		
		//本番画像を取ってくる
		getTruePicture();
		
		Global.gIsCreatedFFMpeg = true;
		
		mBigPicManager.changeBigView(true);
		return true;
	}
	
	/**
	 * 小さい画像オブジェクト生成
	 * @param position			位置（0始まり）
	 * @param isChangedFile		動画ファイルの方は変わったか？
	 */
	public void createView(int position, boolean isChangedFile){
		// -9999999L tells the three-argument form to derive the frame number from the position.
		createView(position, isChangedFile, -9999999L);
	}
	
	/**
	 * 小さい画像オブジェクト生成
	 * @param position			位置（0始まり）
	 * @param isChangedFile		動画ファイルの方は変わったか？
	 * @param frameno			フレーム番号（動画ファイル上の）。-9999999L なら位置から求める
	 */
	public void createView(int position, boolean isChangedFile, long frameno){
		CaracalLog.v(LOG_TAG, "createView("+position+", "+frameno+")");
		try{
			// With mNowFrame 128 and interval 32, position 0 gives frame 32, position 3 gives 128,
			// and position 7 gives 256.
			if(frameno == -9999999L) frameno = mNowFrame+mInterval*(position-3);
			
			// Frames before 0, past the end, or already in the list are skipped without creating a
			// view.
			if(0<=frameno && frameno<mMaxFrame && !checkExistFrame(frameno)){	//負の値＆ファイル容量オーバーの処理
				SmallFrame sframe = new SmallFrame(this, position, frameno, mFFMpeg.getDuration(frameno), isChangedFile);
				
				if(mFM != null) mFM.addFrame(sframe.getLayout());
				mFrameList.add(sframe);
				CaracalLog.v(LOG_TAG, "FrameCount:"+mFrameList.size());
				
				Global.save_state state = mSaveBox.getSavedState(frameno); 
				if(state == Global.save_state.not_exist){	//いまだコピーしていない画像を取得しにいく
					// An uncached frame is pushed on top of the stack, so the most recently
					// created view is fetched first.
					mExecutor.execute(new SmallFrameGetter(sframe, frameno, true, this), true);
				}
				else if(state == Global.save_state.keyframe_pic){	//keyframe画像だけ設定する（本番画像は次に取りにいく）
					sframe.setImageBitmap(mSaveBox.get(frameno));
				}
				else{
					sframe.setImageBitmap(mSaveBox.get(frameno));
					sframe.setLoadingVisible(false);
				}
				String str = "\tCreated frameNum:"+frameno+" position:"+position;
				CaracalLog.i(LOG_TAG, str);
			}
		}
		catch(Exception e){
			CaracalLog.e(LOG_TAG, e.getMessage());
		}
	}
	
	/**
	 * Queues a bottom-of-stack fetch for every listed frame whose cache state is not yet true_pic.
	 */
	public void getTruePicture(){
		for(int i=0 ; i<mFrameList.size() ; i++){
			SmallFrame sframe = mFrameList.get(i);
			long fnum = sframe.getFrameNum();
			if(mSaveBox.getSavedState(fnum) != Global.save_state.true_pic)
				mExecutor.execute(new SmallFrameGetter(sframe, fnum, false, this), false);
		}
	}
	
	/**
	 * 小画像オブジェクトを消し去る
	 * @param frame		消し去る対象のSmallFrame
	 */
	public void deleteView(SmallFrame frame){
		CaracalLog.v(LOG_TAG, "deleteView("+frame.getFrameNum()+")");
		if(mFM != null){
			mFM.removeFrame(frame.getLayout());
		}
		// The layout goes from the screen only when the interface is set, but the frame always
		// leaves the list.
		mFrameList.remove(frame);
	}
	
	
	/**
	 * {@link #mFrameList}に 当該フレームを持つSmallFrameが存在するか確認する
	 * 
	 * @param frameNum	確認対象のフレーム番号
	 * @return	当該フレームのSmallFrameが存在するか
	 */
	public boolean checkExistFrame(long frameNum){
		// Linear scan comparing frame numbers, not positions.
		for(int i=0 ; i<mFrameList.size() ; i++){
			if(mFrameList.get(i).getFrameNum() == frameNum) return true;
		}
		return false;
	}
	
	public void setBigPicBitmap(Bitmap bmp, boolean truePict){
		if(mFM != null) mFM.setBigPicBitmap(bmp, truePict);
	}
	
	
	/**
	 * FrameManagerの親インターフェース。
	 * Activityはこのインターフェースを必ず継承する。
	 */
	public interface FrameManagerInterface{
		void OnSaveError(int errorCode);
		void OnPositionUpdated(long nowFrameNum, long interval, long maxFrame);
		void OnSavePictCreated(String fileName, String savedFilePath, String videoPath, long frameNumber);
		void OnFileChanged(long nowFrameNum, long interval, long maxFrame, boolean isChangedFiles);
		void addFrame(RelativeLayout frame);
		void removeFrame(RelativeLayout frame);
		void removeSavedBall();
		void setBigPicBitmap(Bitmap bitmap, boolean isDone);
		void saveHistory(String picturePath, String videoPath, long frameNum, String videoDate, long createdTime);
	}
}
