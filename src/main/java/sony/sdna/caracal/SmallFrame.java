/*
 * One thumbnail view on the seven-slot arc, holding its slot mPos, its frame number and its
 * timestamp. The constructor inflates the layout, optionally plays an entry animation, shows the
 * loading marker and the label, and places the view using Global.gParamCal. During a rotation,
 * onMove lays the view out at a fractional position without changing mPos. onLeave rounds the
 * total movement into mPos and has the manager delete the frame once it lies outside 0–6. onZoomIn
 * and onZoomOut jump slots away from or toward the centre.
 */
package sony.sdna.caracal;

import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.symerel.framegrabber.R;

import sony.sdna.caracal.PictureManager.FrameManager;
import sony.sdna.jniffmpeg.JniFfmpeg;

/**
 * フレームのレイアウトのクラス
 * <p>
 * フレームのLayoutに関する制御を行う。
 * このクラスは画面に表示される画像の数分存在し、それぞれ自分の状態を保持している。
 */
public class SmallFrame {

	private FrameManager mManager;
	private int mPos = 0;
	private RelativeLayout mLayout;
	private long mFrameNum = 0;
	private long mDuration = 0;
	/**
	 * This params object is reused by every calcPos call instead of allocating one per animation
	 * step.
	 */
	private RelativeLayout.LayoutParams m_calcPos_params = new RelativeLayout.LayoutParams(0,0);

	/**
	 * コンストラクタ
	 * @param manager マネージャー
	 * @param pos 通し番号の位置
	 * @param num フレーム番号
	 * @param duration 長さ
	 * @param effect フェードインなどを有効にするか
	 */
	public SmallFrame(FrameManager manager,int pos,long num,
			long duration, boolean effect){
		mManager = manager;
		mPos = pos;
		mFrameNum = num;
		mDuration = duration;
		// Inflated with no parent, so the caller must add getLayout() to a container itself.
		mLayout = (RelativeLayout)LayoutInflater.from(mManager.mContext)
				.inflate(R.layout.smallframe, null)
				.findViewById(R.id.RelativeLayout01);
		if(effect){
			AlphaAnimation alpha = new AlphaAnimation(0,1);
			ScaleAnimation scale = new ScaleAnimation(0,1,0,1);
			TranslateAnimation translate = new TranslateAnimation(50,0,50,0);
			AnimationSet anim = new AnimationSet(false);
			anim.addAnimation(alpha);
			anim.addAnimation(scale);
			anim.addAnimation(translate);
			anim.setDuration(150);
			mLayout.startAnimation(anim);
		}
		// The loading marker starts visible until setImageBitmap supplies the thumbnail; hiding it
		// is left to the caller.
		setLoadingVisible(true);
		setFrameNumText();
		setLayoutParams();
	}
	
	/**
	 * フレームを削除する
	 */
	public void deleteFrame(){
		AlphaAnimation alpha = new AlphaAnimation(1,0);
		ScaleAnimation scale = new ScaleAnimation(1,0,1,0);
		TranslateAnimation translate = new TranslateAnimation(0,50,0,50);

		AnimationSet anim = new AnimationSet(false);
		anim.addAnimation(alpha);
		anim.addAnimation(scale);
		anim.addAnimation(translate);
		anim.setDuration(150);

		mLayout.startAnimation(anim);
		// deleteView is called right after the fade-out starts, not when it finishes.
		mManager.deleteView(this);
	}

	/**
	 * イメージのサムネールを表示する
	 * @param bitmap イメージのbitmap
	 */
	public void setImageBitmap(Bitmap bitmap){
		ImageView imageview = (ImageView)mLayout.findViewById(R.id.ImageView01);
		if(imageview!=null)imageview.setImageBitmap(bitmap);
	}

	/**
	 * ロード中のクルクルマークの有効設定
	 * @param enable trueで有効、falseで無効
	 */
	public void setLoadingVisible(boolean enable){
		ImageView imageview = (ImageView)mLayout.findViewById(R.id.waitView);
        if(imageview!=null){
        	if(enable){
        		imageview.setVisibility(View.VISIBLE);
        	}else{
        		imageview.setVisibility(View.INVISIBLE);
        	}
        }
	}

	/**
	 * フレーム時間数を表示する
	 * 表示形式は、
	 * 時間設定では、MM:SS.mm<br>
	 * フレーム設定では、< 数 ><br>
	 * (例）<br>
	 * 時間表示・・・00:12.32<br>
	 * フレーム表示・・・< 10004 ><br>
	 * となる
	 */
	public void setFrameNumText(){
        // The default is "TimeStump"; any stored value other than the two compared leaves the
        // label empty.
        String listMode = PreferenceManager.getDefaultSharedPreferences(mManager.mContext).getString("index_list_key", "TimeStump");
        String text = "";
        if(listMode.compareTo("FrameNumber")==0){
        	text = String.format("< %d >",mFrameNum);
        }else if(listMode.compareTo("TimeStump")==0){
	        // mDuration is in AV_TIME_BASE ticks. Minutes and seconds come from whole seconds. The
	        // leftover ticks are divided by AV_TIME_BASE_MSEC and then by 10 to get the two-digit
	        // fraction after the dot.
	        long minute = mDuration/JniFfmpeg.AV_TIME_BASE/60;
	        long second = mDuration/JniFfmpeg.AV_TIME_BASE%60;
	        long milli = (mDuration%JniFfmpeg.AV_TIME_BASE)/JniFfmpeg.AV_TIME_BASE_MSEC/10;
	        text = String.format("%02d:%02d.%02d ",minute,second,milli);
        }
        TextView textview = (TextView)mLayout.findViewById(R.id.TextView01);
        if(textview!=null)textview.setText(text);
	}

	/**
	 * レイアウトのパラメーターを入れる。
	 */
	private void setLayoutParams(){
		RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
				Global.gParamCal.getSize(mPos),
				Global.gParamCal.getSize(mPos));
		p.setMargins(Global.gParamCal.getMarginLeft(mPos),
				Global.gParamCal.getMarginTop(mPos), 0, 0);
		mLayout.setLayoutParams(p);
		ImageView imageview = (ImageView)mLayout.findViewById(R.id.ImageView01);
		if(imageview!=null)imageview.setAlpha(
				Global.gParamCal.getAlpha(mPos));
	}

	/**
	 * アニメーション用　レイアウトのパラメーターを計算して入れる。
	 */
	private void calcPos(int basePos,double offset){
	    // Only the fraction is kept, with its sign. For example, 2.3 becomes 0.3, blending toward
	    // the next slot, and -1.4 becomes -0.4, blending toward the previous one.
	    double cutOffset = offset-(int)offset;
	    m_calcPos_params.width = Global.gParamCal.calcSize(basePos,cutOffset);
	    m_calcPos_params.height = Global.gParamCal.calcSize(basePos,cutOffset);
	    m_calcPos_params.setMargins(
	            Global.gParamCal.calcMarginLeft(basePos,cutOffset),
	            Global.gParamCal.calcMarginTop(basePos,cutOffset),0,0);
	    mLayout.setLayoutParams(m_calcPos_params);

	    ImageView imageview = (ImageView)mLayout.findViewById(R.id.ImageView01);
	    if(imageview!=null)imageview.setAlpha(Global.gParamCal.calcAlpha(basePos,cutOffset));
	}

	/**
	 * 回転時の移動
	 * @param divNum 移動する量
	 * @return 新しい位置
	 */
	public int onMove(double divNum){
		// For mPos 3 and divNum 1.6, basePos is 4 and the view is drawn 60% of the way from slot 4
		// to slot 5. mPos itself is unchanged until onLeave.
		int basePos = mPos + (int)divNum;
	    calcPos(basePos,divNum);
	    // During a drag, only frames that go beyond -2..8 are removed; the 0–6 check waits for the
	    // release.
	    delateUnUsedFrame2(basePos);
	    return basePos;
	}

	/**
	 * 回転時に移動が終了したときに呼ばれる
	 * 本フレームがこれ以上表示されるかの判断もここでするようにする
	 * @param leaveNum 移動量
	 * @return フレームの生存状況
	 */
	public boolean onLeave(double leaveNum){
	    // Rounds half away from zero. For example, 1.6 adds 1 and then 1 more, giving +2; -1.5
	    // adds -1 and then -1 more, giving -2; 1.4 adds only 1.
	    double lowNum = leaveNum-(int)leaveNum;
	    mPos += (int)leaveNum;
	    if(lowNum>=0.5){
	        mPos++;
	    }else if(lowNum<=-0.5){
	        mPos--;
	    }
	    // A zero offset snaps the view exactly onto its new slot's layout.
	    calcPos(mPos,0.0);
	
	    return delateUnUsedFrame();
	}

	/**
	 * 不使用となったフレームを破棄する
	 * @return trueで破棄<br>falseで存続
	 */
	private boolean delateUnUsedFrame(){
	    boolean isDelete = false;
	    // Only slots 0–6 are visible; anything else is handed to the manager for removal.
	    if(mPos<0||mPos>6){
	        mManager.deleteView(this);
	        isDelete = true;
	    }
	    return isDelete;
	}
	
	// 移動中に表示範囲から大きく外れたフレームを破棄する
	private void delateUnUsedFrame2(int target){
	    if(target<-2||target>8){
	        mManager.deleteView(this);
	    }
	}

	/**
	 * このフレームの位置情報を返す
	 * @return Pos
	 */
	public int getPos() {
		return mPos;
	}

	/**
	 * このフレームを保持するレイアウトを返す
	 * @return Layout
	 */
	public RelativeLayout getLayout() {
		return mLayout;
	}

	/**
	 * フレームのIndex情報を返す
	 * @return テーブルIndex
	 */
	public long getFrameNum() {
		return mFrameNum;
	}

	/**
	 * 回転時にz軸に関するイベントが来た場合の処理
	 * @param diff　z軸に関する移動量
	 * @return trueで破棄<br>falseで存続
	 */
	public boolean onZoomIn(double diff){
		double shift = 0;
        // Frames right of centre shift positive, frames left of centre shift negative, and slot 3
        // gets no shift, so it never moves.
        if(mPos>3){
            shift = 2*diff;
        }else if(mPos<3){
            shift = -2*diff;
        }
	    // The in-between layout is applied for small shifts, or always for the outer slots 0, 1, 5
	    // and 6; slots 2 and 4 are skipped once |shift| exceeds 1.
	    if((shift <= 1 && shift >= -1)
	           || mPos==0||mPos==1||mPos == 5||mPos ==6 ){
	        onMove(shift);
	    }

	    // This holds when 2 <= |shift| < 3, for example diff 1. Then 0→-2, 1→-1, 2→1, 4→5, 5→7 and
	    // 6→8, so the delete check below keeps only slots 1, 3 and 5.
	    if( (int)Math.abs(shift) == 2 ) {
	        if(mPos<2){
	            mPos=mPos-2;
	        }else if(mPos == 2){
	            mPos--;
	        }else if(mPos == 4){
	            mPos++;
	        }else if(mPos > 4){
	            mPos=mPos+2;
	        }
	    }

	    return delateUnUsedFrame();
	}

	/**
	 * 回転時にz軸に関するイベントが来た場合の処理
	 * @param diff　z軸に関する移動量
	 */
	public void onZoomOut(double diff){
		// Shift signs are the reverse of onZoomIn, so outer frames move toward the centre.
		double shift = 0;
		if(mPos > 3){
			shift = -2*diff;
		}else if(mPos < 3){
			shift = 2*diff;
		}
	    // Here it is frames off the arc that always get the in-between layout, so the removed
	    // neighbours can move back in.
	    if((shift <= 1 && shift >= -1)
	           || mPos < 0||mPos > 6 ){
	        onMove(shift);
	    }
	    // This is the inverse of the zoom-in jump: -2→0, -1→1, 1→2, 5→4, 7→5 and 8→6. Slots 0 and
	    // 6 stay put, and no frame is deleted here.
	    if( (int)Math.abs(shift) == 2 ) {
	        if(mPos<0){
	            mPos=mPos+2;
	        }else if(mPos == 1){
	            mPos++;
	        }else if(mPos == 5){
	            mPos--;
	        }else if(mPos > 6){
	            mPos=mPos-2;
	        }
	    }
	}

}
