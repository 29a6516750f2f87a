/*
 * Shows saved images full screen in one of two modes: a frame preview that steps through a video
 * file at a given interval, or a photo preview of a list of saved pictures. Both are drawn by a
 * PreviewPanel built in onCreate from intent extras. The position lives in the static KeepValue
 * fields, where Long.MIN_VALUE and Integer.MIN_VALUE mean unset. onCreate fills them only when
 * they are unset, and back, delete and a successful jump reset them, so the next launch starts
 * again from the extras. In photo mode the options menu shows properties, shares, deletes or jumps
 * to the source video; delete and jump end the activity with a result intent.
 */
package sony.sdna.caracal.PicturePreview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.symerel.framegrabber.R;

import java.io.File;
import java.util.ArrayList;

import sony.sdna.caracal.CaracalAlertDialog;
import sony.sdna.caracal.CaracalLog;
import sony.sdna.caracal.Global;
import sony.sdna.caracal.History.HistoryDatabaseHelper;
import sony.sdna.caracal.SavedFileInfo;

public class PicturePreviewActivity extends Activity implements PreviewPanel.PreviewPanelInterface
{
	private final String LOG_TAG						=	"PicturePreview";

	/**
	 * Message code passed to CaracalAlertDialog when a jump to the source video is refused.
	 */
	private static final	int		ErrorJump		=	Integer.MIN_VALUE;

	private PreviewPanel		mPreviewPanel	=	null;
	/**
	 * Frame step handed to the frame-preview panel; it is overwritten by the "interval" extra
	 * whenever extras exist.
	 */
	private long				mInterval		=	1;
	private long				mNowFrame		=	0;
	private String				mFilePath		=	null;

	/**
	 * Filled in order from the saved-path extras, so position i matches entry i of each of the
	 * three parallel lists.
	 */
	private ArrayList<SavedFileInfo>	mFileInfoList =	new ArrayList<SavedFileInfo>();
	private int mIndex = 0;
	private final int ID_PREVIEW_ACTIVITY_RESULT = 1;

	/**
	 * Set in onCreate; when true, dispatchKeyEvent swallows the menu key so frame preview never
	 * shows the options menu.
	 */
	private boolean mIsFramePreview = false;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		boolean isInit = Global.setDefaultParam(this);
		CaracalLog.v(LOG_TAG, "onCreate");

		// プレビュー画面をもう一度表示 (フレームプレビュー/フォトプレビュー) の対応
		{
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				// The original-frame and original-video lists are read by the same index i, so
				// each must hold at least as many entries as this list, or get(i) throws.
				ArrayList<String> saveFilePathList = (ArrayList<String>)extras.get("SavedFilePathList");
				if (saveFilePathList != null) {
					int size = saveFilePathList.size();
					for (int i = 0; i < size; i++) {
						SavedFileInfo info = new SavedFileInfo();
						info.originalFrameNumber = ((ArrayList<Long>)extras.get("OriginalFrameNumList")).get(i);
						info.originalVideoPath = ((ArrayList<String>)extras.get("OriginalVideoPathList")).get(i);
						info.savedFilePath = saveFilePathList.get(i);
						mFileInfoList.add(info);
					}
					CaracalLog.v(LOG_TAG, "size:" + mFileInfoList.size());
				}
				// A missing "index", "interval" or "nowFrame" key reads as 0, so a launch with
				// only some extras starts at index or frame 0.
				mIndex = extras.getInt("index");
				mInterval	=	extras.getLong("interval");
				mNowFrame	=	extras.getLong("nowFrame");
				mFilePath	=	extras.getString("filepath");
			}
		}

		// A "filepath" extra selects frame preview. Without it the photo branch runs, even when
		// the list is empty, because mFileInfoList is never null.
		if (mFilePath != null) {
			// A frame already held in KeepValue wins over the extra: with nowFrame 120 held and
			// the extra at 0, the panel resumes at 120.
			if (KeepValue.nowFrame == Long.MIN_VALUE) {
				KeepValue.nowFrame = mNowFrame;	//	リソース回収後に再度当クラス生成された場合
			}
			mPreviewPanel = new PreviewPanel(this, this, mFilePath, mInterval);
			mIsFramePreview = true;
		} else if (mFileInfoList != null) {
			if (KeepValue.index == Integer.MIN_VALUE) {
				KeepValue.index = mIndex;	//	リソース回収後に再度当クラス生成された場合
			}
			// The index is seeded before this check. When setDefaultParam returns true, the photo
			// preview clears it again and finishes before any panel is built. The frame preview
			// path does not check it.
			if (isInit) {
				CaracalLog.v(LOG_TAG, "onCreate call finish");
				KeepValue.index = Integer.MIN_VALUE;
				finish();
				return;
			}
			int historyAmount = -1;
			//	履歴からの表示の場合、履歴もタッチ出来るようにする
			if (getIntent().getFlags() == Intent.FLAG_GRANT_READ_URI_PERMISSION) {
				historyAmount = getIntent().getExtras().getInt("HistoryAmount", -1);
			}
			mPreviewPanel = new PreviewPanel(this, this, mFileInfoList, historyAmount);
			mIsFramePreview = false;
		}

		// The window feature request must come before setContentView; Android throws if a feature
		// is requested after content is set.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		//	フルスクリーン表示なのでアクションバーを消す
		requestWindowFeature(Window.FEATURE_NO_TITLE);	//アクションバーを消すためこの位置にあること

		mPreviewPanel.setBackgroundResource(R.color.black);

 		setContentView(mPreviewPanel);

	}

	@Override
	protected void onDestroy()
	{
		CaracalLog.v(LOG_TAG, "onDestroy");

		if (mPreviewPanel != null) {
			// Stops the panel before super.onDestroy, so its work does not outlive the activity.
			mPreviewPanel.erasePreviewPanel();	//	OSがこの段階でActivityを開放する場合があるので、スレッド側で正常に回収されないことの対応のため主動で終了
		}

		super.onDestroy();
	}


	@Override
	public boolean dispatchKeyEvent(KeyEvent ev) {
		// Only the ACTION_DOWN of back runs this; the key still goes on to super, which finishes
		// the activity with whatever result was set here.
		if (ev.getKeyCode() == KeyEvent.KEYCODE_BACK && ev.getAction() == KeyEvent.ACTION_DOWN) {
			// With flags equal to exactly FLAG_FROM_BACKGROUND, the caller gets the current frame
			// and path back under "FrameNo2" and "FilePath2".
			if (getIntent().getFlags() == Intent.FLAG_FROM_BACKGROUND) {
				Intent intent = new Intent();
				intent.putExtra("FrameNo2", KeepValue.nowFrame);
				intent.putExtra("FilePath2", mFilePath);
				setResult(Activity.RESULT_OK, intent);
			}
			// Clears the saved position so a later launch fills it again from its own extras.
			KeepValue.nowFrame = Long.MIN_VALUE;
			KeepValue.index = Integer.MIN_VALUE;
		}
		/* フレームプレビューの場合、メニューを表示しないようにする */
		if (ev.getKeyCode() == KeyEvent.KEYCODE_MENU && mIsFramePreview) {
			return true;
		}
		return super.dispatchKeyEvent(ev);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.preview, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		try
		{
			// Any exception from the handlers below is logged and the item still counts as
			// handled.
			switch(item.getItemId())
			{
				case R.id.menu_property:
					showPictureProperty(mPreviewPanel.getCurrentFilePath());
					break;

				case R.id.menu_jump:
					jumpToPictureFrame(mPreviewPanel.getCurrentFilePath(), mPreviewPanel.getOriginalVideoPath(), (int)mPreviewPanel.getOriginalFrameNum());
					break;

				case R.id.menu_delete:
					deletePictureFile(mPreviewPanel.getCurrentFilePath());
					break;

				case R.id.menu_share:
					sharePictureFile(mPreviewPanel.getCurrentFilePath());
					break;

				default:
					return super.onOptionsItemSelected(item);
			}
		}
		catch(Exception e)
		{
			CaracalLog.e(LOG_TAG, e.getMessage());
		}

		return true;
	}

	private void	showPictureProperty(String filePath)
	{
		if(filePath != null)
		{
			// 鑑賞日取得
			HistoryDatabaseHelper dbhelper = new HistoryDatabaseHelper(this);
			String	date = dbhelper.getDateProperty(filePath);

			// 画像サイズ取得
			BitmapFactory.Options	options = new BitmapFactory.Options();
			// Only the bounds are decoded, so no pixels are loaded; a 1920x1080 JPEG gives
			// "1920x1080", and a file that cannot be decoded leaves both sizes at -1, giving
			// "-1x-1".
			options.inJustDecodeBounds = true;
			options.inDither = true;
			BitmapFactory.decodeFile(filePath, options);
			String	resolution = String.format("%dx%d", options.outWidth, options.outHeight);

			AlertDialog.Builder	builder = new AlertDialog.Builder(this);
			File				file = new File(filePath);

			builder.setTitle(R.string.property);

			ViewGroup layout = (ViewGroup)LayoutInflater.from(this).inflate(R.layout.pictureproperty, null);
			((TextView)layout.findViewById(R.id.TextView01)).setText(file.getName());
			((TextView)layout.findViewById(R.id.TextView0201)).setText(resolution);
			((TextView)layout.findViewById(R.id.TextView0301)).setText(date);
			builder.setView(layout);

			// OKボタン
			builder.setPositiveButton(this.getString(R.string.dialog_btn_ok), null);

			AlertDialog dialog = builder.create();
			dialog.show();
		}
	}

	private void	deletePictureFile(String filePath)
	{
		if(filePath != null)
		{
			// Asks for confirmation first; the actual removal happens in OnDeleteFile when OK is
			// pressed.
			AlertDialog.Builder	builder = new AlertDialog.Builder(this);

			builder.setTitle(R.string.menu_delete);
			builder.setIcon(android.R.drawable.ic_dialog_info);
			builder.setMessage(R.string.dialog_delete_message);

			// ファイル削除ボタン
			builder.setPositiveButton(this.getString(R.string.dialog_ok), new OnDeleteFile(this, filePath));
			builder.setNegativeButton(this.getString(R.string.dialog_cancel), null);
			AlertDialog dialog = builder.create();
			dialog.show();
		}
	}

	private void	sharePictureFile(String filePath)
	{
		if (filePath != null) {
			try {
				CaracalLog.v(LOG_TAG, "share:" + filePath);
				Uri Inmage = Images.Media.EXTERNAL_CONTENT_URI;
				String Items[] = { MediaStore.Images.ImageColumns.DATA, BaseColumns._ID };
				String where = MediaStore.Images.ImageColumns.DATA + " LIKE ?";
				String whereArgs[] = { filePath };
				// Looks up the MediaStore row for this file so the picture can be shared as a
				// content URI instead of a file path.
				Cursor cursor = getContentResolver().query(Inmage, Items, where, whereArgs, null);
				if (cursor != null) {
					try {
						CaracalLog.v(LOG_TAG, "count=" + cursor.getCount());
						// 該当データがあれば取得
						if (cursor.getCount() > 0) {
							// Only the first matching row is used. An _ID of 42 becomes the
							// external images URI with "/42" appended, which is sent as
							// image/jpeg.
							cursor.moveToFirst();
							int key = cursor.getColumnIndex(BaseColumns._ID);
							int Id = cursor.getInt(key);
							Uri sUri = ContentUris.withAppendedId(Inmage, Id);
							Intent intent = new Intent();
							intent.setAction(Intent.ACTION_SEND);
							intent.putExtra(Intent.EXTRA_STREAM, sUri);
							intent.setType("image/jpeg");
							startActivity(intent);
						}
					} finally {
						// Runs even when building or starting the share intent throws, so the
						// cursor is always closed once it has been opened.
						cursor.close();
					}
				}
			} catch (Exception e) {
				CaracalLog.e(LOG_TAG, e.getMessage());
			}
		}
	}

	private void	jumpToPictureFrame(String pictureFilePath, String	orignalFilePath, long originalFrameNum)
	{
		// Without both paths the menu item does nothing and no dialog is shown.
		if (pictureFilePath != null && orignalFilePath != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setTitle(R.string.menu_jump);
			builder.setIcon(android.R.drawable.ic_dialog_info);
			builder.setMessage(R.string.dialog_jump_message);

			// ジャンプボタン
			builder.setPositiveButton(this.getString(R.string.dialog_ok),
										new OnJumpFile(pictureFilePath, orignalFilePath, originalFrameNum)
									);
			builder.setNegativeButton(this.getString(R.string.dialog_cancel), null);
			AlertDialog dialog = builder.create();
			dialog.show();
		}
	}

	private void	AlertJumpError()
	{
		CaracalAlertDialog.show(this, ErrorJump);
	}

    // エラー発生時
    @Override
    public	void	OnErrorOccured()
    {
        // Called by PreviewPanel through PreviewPanelInterface; the activity finishes only after
        // the user dismisses the alert.
        CaracalAlertDialog.show(
            this,
            this.getString(R.string.alert_fileerror),
            new DialogInterface.OnDismissListener()
            {
                @Override
                public void onDismiss(DialogInterface dialogView)
                {
                    finish();
                }
            }
        );
    }

	//--------------------------------------------------------
	// インナークラス

	// 画像ファイル削除
	private class	OnDeleteFile implements DialogInterface.OnClickListener
	{
		private Context		mCtx;
		private String		mDeleteFilePath;

		public	OnDeleteFile(Context ctx, String	filePath)
		{
			mCtx = ctx;
			mDeleteFilePath = filePath;
		}

		@Override
		public void onClick(DialogInterface dialogView, int which)
		{
			// The dialog's cancel button has no listener of its own, so this check keeps anything
			// other than the positive button from deleting.
			if(which == DialogInterface.BUTTON_POSITIVE &&
			   mCtx != null && mDeleteFilePath != null)
			{
				// ギャラリーデータベースから情報を削除
				Uri		pictureUri = Images.Media.EXTERNAL_CONTENT_URI;
				String	idString = BaseColumns._ID;
				String	colums[] = { idString };
				String	where = MediaStore.Images.ImageColumns.DATA + " = ?";
				String	selectionArgs[] = { mDeleteFilePath };
				Cursor	cursor = getContentResolver().query(pictureUri, colums, where, selectionArgs, null);
				if(cursor != null)
				{
					// A file with no gallery row skips this step, but the history entry and the
					// file itself are still removed below.
					if(cursor.getCount() != 0)
					{
						cursor.moveToFirst();

						// 画像ＩＤとデータベースの状態を確認する
						int	idIndex = cursor.getColumnIndex(idString);
						// A negative column index means _ID was not returned, and getInt would
						// fail on it.
						if(idIndex >= 0)
						{
							// ギャラリー側データベースを削除
							ContentResolver	cr = getContentResolver();
							Uri				deleteUri = ContentUris.withAppendedId(pictureUri, cursor.getInt(idIndex));
							cr.delete(deleteUri, null, null);
						}
					}

					cursor.close();
				}

				// 履歴情報消去
				HistoryDatabaseHelper	dbhelper = new HistoryDatabaseHelper(mCtx);
				dbhelper.deleteHistory(mDeleteFilePath);
				
				// ファイルを削除
				File	file = new File(mDeleteFilePath);
				file.delete();
				Intent intent = new Intent();
				// The index is read before KeepValue is reset on the next lines; swapping the
				// order would always report Integer.MIN_VALUE as the deleted index.
				intent.putExtra("DeletedIndex", KeepValue.index);
				KeepValue.nowFrame = Long.MIN_VALUE;
				KeepValue.index = Integer.MIN_VALUE;
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		}
	}

	// 元の動画へ飛ぶ
	private class	OnJumpFile implements DialogInterface.OnClickListener
	{
		private String		mPictureFilePath;
		private String		mJumpFilePath;
		private long		mJumpFrameNo;

		public	OnJumpFile(String pictureFilePath,	String	jumpFilePath, long frameNo)
		{
			mPictureFilePath = pictureFilePath;
			mJumpFilePath = jumpFilePath;
			mJumpFrameNo = frameNo;
		}

		@Override
		public void onClick(DialogInterface dialogView, int which)
		{
			// The jump happens only if the video still exists and the picture is not older than
			// it, as checked below.
			if (which == DialogInterface.BUTTON_POSITIVE && mJumpFilePath != null) {
				boolean isJumpOk = false;
				// JUMP先の動画が存在するか
				File fileMovie = new File(mJumpFilePath);
				if (fileMovie != null && fileMovie.exists()) {
					// 動画よりも画像ファイルが最近に保存されているか
					try{
						File filePicture = new File(mPictureFilePath);
						if (filePicture == null) {
							CaracalLog.e(LOG_TAG, "not exists picture file(" + mPictureFilePath + ")");
						} else {
							// lastModified returns 0 for a missing picture, so a deleted picture
							// is always older than an existing video and the jump is refused.
							long pictureModified = filePicture.lastModified();
							long movieModified = fileMovie.lastModified();
							// Equal timestamps pass; a picture saved at 1000 ms from a video
							// modified at 1500 ms fails.
							if (pictureModified < movieModified) {
								CaracalLog.e(LOG_TAG, "picture is older than original movie(" + mJumpFilePath + ")");
							} else {
								isJumpOk = true;
							}
						}
					} catch(SecurityException e) {
						CaracalLog.e(LOG_TAG, e.getMessage());
					}
				} else {
					CaracalLog.e(LOG_TAG, "not exists jump file(" + mJumpFilePath + ")");
				}
				if (!isJumpOk) {
					// Shows the ErrorJump alert; the preview stays open and KeepValue is
					// unchanged.
					AlertJumpError();
				} else {
					KeepValue.nowFrame = Long.MIN_VALUE;
					KeepValue.index = Integer.MIN_VALUE;
					Intent intent = new Intent();
					// The caller gets the video path and frame under "FilePath" and "FrameNo",
					// separate from the "FilePath2" and "FrameNo2" keys that back-key exit
					// returns.
					intent.putExtra("FilePath", mJumpFilePath);
					intent.putExtra("FrameNo", mJumpFrameNo);
					setResult(Activity.RESULT_OK, intent);
					finish();
				}
			}
		}
	}
}
