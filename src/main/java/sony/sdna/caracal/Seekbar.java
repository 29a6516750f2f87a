package sony.sdna.caracal;

import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * シークバー
 * <p>
 * シークバーのマーカーの位置を制御する。
 */
public class Seekbar {

	private RelativeLayout mLayout = null;
	private ImageView mThumb = null;
	private RelativeLayout.LayoutParams mParams;

	/**
	 * コンストラクタ
	 * @param layout シークバーを持つルートレイアウト
	 * @param thumb マーカー
	 */
	public Seekbar(RelativeLayout layout, ImageView thumb) {
		mLayout = layout;
		mThumb = thumb;
		// One MATCH_PARENT params object is reused for every update. Its margins alone set where
		// the marker shows.
		mParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
	}

	/**
	 * レイアウトの位置を計算する
	 * @param maxPosition データの最大サイズ
	 * @param startPos 左端の番号
	 * @param endPos 右端の番号
	 */
	private void setMargin(long maxPosition, long startPos, long endPos) {
		// Before the layout is measured its width is 0, so the global view width is used instead.
		int width = mLayout.getWidth() > 0 ? mLayout.getWidth() : Global.gViewWidth;
		// Margins are fractions of maxPosition, which must be nonzero.
		int startLeftMg = (int)(width * (startPos / (double)maxPosition));
		int endRightMg = (int)(width * ((maxPosition - endPos)/(double)maxPosition));
		mParams.setMargins(startLeftMg, 0, endRightMg, 0);
		mThumb.setLayoutParams(mParams);
		mLayout.invalidate();
	}

	/**
	 * シークバーのレイアウトを最新の値に更新する
	 * @param nowPosition 現在のフレーム番号
	 * @param divPosition あるフレームとあるフレームの差
	 * @param capasity 最大フレーム数
	 */
	public void renewSeekbar(long nowPosition, long divPosition, long capasity) {
		// The window spans three steps on each side of nowPosition. The left edge is pulled in one
		// step at a time until it is not negative. With now 5 and step 4: -7, then -3, then 1. It
		// stops at nowPosition at the latest.
		long startPosition = nowPosition - 3 * divPosition;

		int localCount = 0;
		while (startPosition < 0 && startPosition < nowPosition) {
			++localCount;
			startPosition = nowPosition - (3 - localCount) * divPosition;
		}
		
		localCount = 0;
		// The right edge is pulled in the same way until it does not exceed capasity.
		long endPosition = nowPosition + 3 * divPosition;
		while (endPosition > capasity && endPosition > nowPosition) {
			++localCount;
			endPosition =   nowPosition + (3 - localCount) * divPosition;
		}
		setMargin(capasity, startPosition, endPosition);
	}

	/**
	 * シーク位置からマーカーの位置を設定する
	 * @param capacity データの最大数
	 * @param nowPos データの現在の番号
	 */
	public void setPosition(long capacity, long nowPos) {
		// The marker is 20 px wide and centred on the proportional position.
		int marginLeft = (( (int)(mLayout.getWidth() * (nowPos / (double)capacity) ) ) - 10);
		int marginRight = mLayout.getWidth() - ( ( (int)(mLayout.getWidth() * (nowPos / (double)capacity) ) ) + 10 );
		mParams.setMargins(marginLeft, 0, marginRight, 0);
		mThumb.setLayoutParams(mParams);
		mLayout.invalidate();
	}


	/**
	 * シークバー Interface
	 * <p>
	 * シークバー Interface
	 * シークバーの変更があったときのイベントを表す
	 */
	public interface SeekInterface{
		/**
		 * シーク時のイベントを表す
		 * @param position 開始位置からの割合
		 */
		public void OnSeek(double position);
	}

}
