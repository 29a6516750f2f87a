/*
 * Shows the saved-image history as a grid of SavedBall items and lets the user open, delete or
 * pick an entry. On the first window focus change, the rows are read through
 * HistoryDatabaseHelper, capped by the history_list_key preference, and added one item per 100 ms
 * by a runnable that reposts itself. Global.gNowAnimation stays true meanwhile, which pauses the
 * ThumbnailExecutor workers. showPreviewActivity passes the rows to PicturePreviewActivity. Its
 * result either removes a deleted entry and opens the next one, or returns the chosen FilePath and
 * FrameNo to this activity's caller.
 */
package sony.sdna.caracal.History;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.symerel.framegrabber.R;

import java.util.ArrayList;

import sony.sdna.caracal.CaracalLog;
import sony.sdna.caracal.ExGridView.ExGridView;
import sony.sdna.caracal.Global;
import sony.sdna.caracal.PicturePreview.PicturePreviewActivity;
import sony.sdna.caracal.SavePanel.SavedBall;
import sony.sdna.caracal.SavedFileInfo;
import sony.sdna.caracal.ShowPreviewInterface;

//////////////////////////////////////////////////////////////////////////////////
// 画像保存履歴Activity
//////////////////////////////////////////////////////////////////////////////////
public class HistoryActivity extends Activity implements ShowPreviewInterface
{
	private final String LOG_TAG = "History";
	
	private ExGridView mGridView;				// 履歴グリッドビュ
	/**
	 * Holds every history row read, which may exceed historyAmount; grid positions and preview
	 * indexes both refer to this list.
	 */
	private ArrayList<SavedFileInfo> mSaveInfoList = new ArrayList<SavedFileInfo>();	// 保存ファイル情報リスト
	/**
	 * Replaced in createSavedBallList by the preference value, so 50 applies only until then.
	 */
	private int historyAmount = 50;				// 履歴表示数

	private Handler mHandler = new Handler();
	private Runnable mSavedBallRunnable = null;
	
	private int mMaxSavedBallCount = 0;	// 表示する最大画像数
	private int mNowSavedBallCount = 0; // 表示されている画像数
	private final int ID_PREVIEW_ACTIVITY_RESULT = 1;	// プレビュー画面のリクエストコード
	/**
	 * Set after the first focus change, so the history is loaded and animated once and not again
	 * on each return from the preview.
	 */
	private boolean isInited = false;
	
	TextView textView2;
	
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate(savedInstanceState);
		Global.setDefaultParam(this);  // プロジェクト全体のデフォルトパラメータを設定
		CaracalLog.v(LOG_TAG, "onCreate");

		//
		// レイアウト設定
		//
		
		// 全体のリニアレイアウト
		LinearLayout base = new LinearLayout( this );
		base.setOrientation( LinearLayout.VERTICAL );
		base.setBackgroundResource( R.color.black );
		// Must come before setContentView, because Android rejects window features requested after
		// content is set.
		requestWindowFeature( Window.FEATURE_NO_TITLE );	// タイトルバーを非表示にする
		this.setContentView( base );
		
		// タイトルバーのリニアレイアウト
		LinearLayout basev = new LinearLayout( this );
		basev.setOrientation( LinearLayout.HORIZONTAL );
		base.addView( basev, android.view.ViewGroup.LayoutParams.FILL_PARENT, 100 );	// タイトルバーの高さを100pxにする
		
		// タイトルバーの一番左にあるバーてん３つのイメージ
		ImageView img_timeBar = new ImageView( this );
		img_timeBar.setImageResource( android.R.drawable.ic_menu_more );
		basev.addView( img_timeBar, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.FILL_PARENT );
		
		// タイトルバーのタイトル文字
		TextView textView1 = new TextView( this );
		textView1.setText( getString( R.string.hist_title ) + " " );
		textView1.setTextSize( 30.0f );
		textView1.setGravity( Gravity.CENTER_VERTICAL );
		textView1.setTextColor( Color.WHITE );
		basev.addView( textView1, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.FILL_PARENT );
		
		// タイトルバーの履歴数表示
		textView2 = new TextView( this );
		textView2.setTextSize( 15.0f );
		textView2.setGravity( Gravity.CENTER_VERTICAL );
		textView2.setTextColor( Color.WHITE );
		basev.addView( textView2, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.FILL_PARENT );
		
		// タイトルバー下とフレーム下のラインのイメージ
		ImageView img_line = new ImageView( this );
		img_line.setImageResource( R.drawable.save_panel_line );
		img_line.setScaleType( ImageView.ScaleType.CENTER_CROP );
		LinearLayout.LayoutParams params_line = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 5);
		params_line.bottomMargin = 10;
		base.addView( img_line, params_line );
		
		// グリッドビュー
		mGridView = new ExGridView( this, 5 );
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.weight = 1.0f;
		base.addView( mGridView, params );
		
		final Activity activity = this;
		
		// ボタンを一つずつ追加していくときの再帰呼び出し用ローカルクラス
		mSavedBallRunnable = new Runnable()
		{
			@Override
			public void run()
			{
				// Adds the item at mNowSavedBallCount and reposts itself. With 3 entries, the runs
				// at 200, 300 and 400 ms add items 0 to 2, and the run at 500 ms clears
				// Global.gNowAnimation.
				if( mNowSavedBallCount < mMaxSavedBallCount )
				{
					SavedBall savedBall = new SavedBall( activity, mSaveInfoList.get( mNowSavedBallCount ).savedFilePath, mNowSavedBallCount );
					mGridView.setItem( savedBall, false );
					mNowSavedBallCount++;
					mHandler.postDelayed( mSavedBallRunnable, 100 );
				}
				else
				{
					Global.gNowAnimation = false;
				}
			}
		};
	}

	@Override
	public boolean dispatchKeyEvent( KeyEvent event )
	{
		if( event.getKeyCode() == KeyEvent.KEYCODE_BACK )
		{
			// Leaving clears the flag, so paused thumbnail workers can resume even if items are
			// still being added.
			Global.gNowAnimation = false;
			CaracalLog.v(LOG_TAG, "back button pushed");
		}
		return super.dispatchKeyEvent( event );
	}

	protected void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		CaracalLog.v(LOG_TAG, "onActivityResult(" + requestCode + ", " + resultCode + ")");
		if( resultCode == RESULT_OK && requestCode == ID_PREVIEW_ACTIVITY_RESULT ) // 履歴の処理
		{
			// DeletedIndex is -1 unless the preview deleted an entry; any other OK result is
			// treated as a pick.
			int deletedIndex = data.getIntExtra( "DeletedIndex", -1 );
			if( deletedIndex >= 0 )
			{
				mGridView.removeItemByIndex( deletedIndex );
				// The grid and the list drop the same index, so their positions stay aligned.
				mSaveInfoList.remove( deletedIndex );
				int maxCount = mSaveInfoList.size();
				if( maxCount > historyAmount )
					maxCount = historyAmount;
				
				// 先頭削除後に左側にずらした前提
				// 履歴の最後の位置にテンポラリを追加
				if( maxCount == historyAmount )
				{
					SavedBall savedBall = new SavedBall( this, mSaveInfoList.get( maxCount-1 ).savedFilePath, maxCount - 1 );
					mGridView.setItem( savedBall, false );
				}
				textView2.setText( getString( R.string.hist_left ) + " " + maxCount + " " + getString( R.string.hist_right ) );
				
				// 履歴の最後まで消したとき以外は、次のプレビュー画面を表示させる
				if( deletedIndex < maxCount )
				{
					showPreviewActivity( deletedIndex );
				}
				
			}
			else
			{
				// プレビュー画面から選択された場合は、呼び出し元に選択画像のFilePathとFrameNoを渡す
				String filePath = data.getStringExtra( "FilePath" );
				// FrameNo is -1 when the preview sent none.
				long nFrameNo = data.getLongExtra( "FrameNo", -1 );
				Intent intent = new Intent();
				intent.putExtra( "FilePath", filePath );
				intent.putExtra( "FrameNo", nFrameNo );
				// The result goes back to the activity that started this one, and this screen
				// closes.
				setResult( RESULT_OK, intent );
				finish();
			}
		}
	}

	public void onWindowFocusChanged( boolean hasFocus )
	{
		CaracalLog.v(LOG_TAG, "onWindowFocusChanged");
		super.onWindowFocusChanged( hasFocus );
		if( isInited == false )
		{
			createSavedBallList();
			isInited = true;
		}
	}
	
	// 保存したすべてのボタンを一つずつ表示しながら追加していく
	private void createSavedBallList()
	{
		// 履歴表示数設定
		historyAmount = Integer.parseInt( PreferenceManager.getDefaultSharedPreferences( this ).getString( "history_list_key", "50" ) );

		// 履歴を取得
		HistoryDatabaseHelper dbhelper = new HistoryDatabaseHelper( this );
		// getHistory fills mSaveInfoList, and the count shown is capped at historyAmount: 80 rows
		// with the default of 50 show 50.
		dbhelper.getHistory( mSaveInfoList );
		int maxCountBuf = mSaveInfoList.size();
		if( maxCountBuf > historyAmount )
			maxCountBuf = historyAmount;
		mMaxSavedBallCount = maxCountBuf;
		textView2.setText( getString( R.string.hist_left ) + " " + mMaxSavedBallCount + " " + getString( R.string.hist_right ) );

		// リストからセーブされたファイルパスを取得して追加していく
		mNowSavedBallCount = 0;
		// Set before the first run so thumbnail workers pause from the start; the last run of
		// mSavedBallRunnable clears it.
		Global.gNowAnimation = true;
		mHandler.postDelayed( mSavedBallRunnable, 200 );
	}
	
	// 画像プレビュー画面に遷移する
	public void showPreviewActivity( int index )
	{
		Intent intent = new Intent(HistoryActivity.this, PicturePreviewActivity.class);
		
		ArrayList<Long> originalFrameNumList = new ArrayList<Long>();
		ArrayList<String> originalVideoPathList = new ArrayList<String>();
		ArrayList<String> savedFilePathList = new ArrayList<String>();
		
		// All rows are sent, not only the displayed ones, as parallel lists matched by position,
		// together with HistoryAmount and the start index.
		for( int j=0; j<mSaveInfoList.size(); j++ )
		{
			originalFrameNumList.add( mSaveInfoList.get(j).originalFrameNumber );
			originalVideoPathList.add( mSaveInfoList.get(j).originalVideoPath );
			savedFilePathList.add( mSaveInfoList.get(j).savedFilePath );
		}
		intent.putExtra( "OriginalFrameNumList", originalFrameNumList );
		intent.putExtra( "OriginalVideoPathList", originalVideoPathList );
		intent.putExtra( "SavedFilePathList", savedFilePathList );
		// setFlags replaces any flags already on the intent with this one.
		intent.setFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION );
		
		intent.putExtra( "HistoryAmount", historyAmount );
		intent.putExtra( "index", index );
		
		intent.setAction( Intent.ACTION_VIEW );
		// The request code lets onActivityResult tell this result apart from others.
		startActivityForResult( intent, ID_PREVIEW_ACTIVITY_RESULT );
	}

	@Override
	protected void onStart()
	{
		CaracalLog.v(LOG_TAG, "onStart");
		super.onStart();
	}
	
	@Override
	protected void onPause()
	{
		CaracalLog.v(LOG_TAG, "onPause");
		super.onPause();
	}
	
	@Override
	protected void onDestroy()
	{
		CaracalLog.v(LOG_TAG, "onDestroy");
		// Stops adding balls to this closing screen, and clears the flag as the last run would.
		mHandler.removeCallbacks( mSavedBallRunnable );
		Global.gNowAnimation = false;
		super.onDestroy();	
	}
	
	@Override
	protected void onResume()
	{
		CaracalLog.v(LOG_TAG, "onResume");
		super.onResume();
	}
}
