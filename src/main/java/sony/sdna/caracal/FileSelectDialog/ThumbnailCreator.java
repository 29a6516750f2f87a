/*
 * Builds video thumbnails for a list of FileItem entries and caches each one as a JPEG in the
 * app's thumb directory. The constructor starts a one-thread ThumbnailExecutor and a JniFfmpeg
 * decoder, then gathers each cached file that matches no current item into mThumbFiles.
 * getThumbnail and deleteThumbnail queue ThumbnailGetter and ThumbnailEraser jobs for an index
 * range. The worker decodes a frame or loads the cached file, then posts the result to
 * Global.gHandler, which applies it to the item. eraseThumbaliCreator closes the whole chain.
 */
package sony.sdna.caracal.FileSelectDialog;

import android.graphics.Bitmap;

import java.io.File;
import java.util.ArrayList;

import sony.sdna.caracal.CaracalLog;
import sony.sdna.caracal.Global;
import sony.sdna.caracal.MediaProperty;
import sony.sdna.jniffmpeg.JniFfmpeg;

///////////////////////////////////////////////////////////////////////////////////////////////////////////
// サムネイルを作成
///////////////////////////////////////////////////////////////////////////////////////////////////////////
public class ThumbnailCreator
{
	private final String LOG_TAG = "FileSelectDialog";	// ログ取得用タグ
	
	private ArrayList<FileItem> mFileItemList;			// 動画ファイルリスト
	/**
	 * Starts as every file in mDir minus the thumbnails of current items; whatever is still listed
	 * at eraseThumbaliCreator(true) is deleted from disk.
	 */
	private ArrayList<String> mThumbFiles = null;		// サムネイルのファイルパスリスト

	File mDir;								// サムネイルファイルを保存するディレクトリ
	ThumbnailExecutor mThumbExecutor;		// サムネイル作成スレッド
	/**
	 * One decoder is shared by every ThumbnailGetter; the executor has a single thread, so only
	 * one job opens and closes it at a time.
	 */
	protected JniFfmpeg mFFMpeg;			// ffmpeg Jniインターフェース
	
	public ThumbnailCreator( ArrayList<FileItem> fileItemList )
	{
		mThumbExecutor = new ThumbnailExecutor(1);
		
		// ffmpeg初期化
		mFFMpeg = new JniFfmpeg();
		mFFMpeg.init();
		
		mFileItemList = fileItemList;
		mThumbFiles = new ArrayList<String>();
		
		// サムネイル保存ディレクトリ作成
		mDir = new File(String.format("/data/data/%s/thumb", Global.PACKAGE_NAME));
		if( mDir.exists() == false )
		{
			mDir.mkdirs();
			CaracalLog.d(LOG_TAG, "ThumbnailCreator: thumbnail dir created " + mDir.toString());
		}
		
		// 既存サムネイルのうち、現在のファイルリストにないものを削除対象にする
		File[] list = mDir.listFiles();
		
		int i;
		// Every existing file starts as a deletion candidate, and the next loop takes back those
		// still wanted.
		for( i=0; i<list.length; i++ )
		{
			mThumbFiles.add(list[i].getPath());  // 削除リストに追加
		}
		for( i=0; i<mFileItemList.size(); i++ )
		{
			String orgFilePath = mFileItemList.get(i).getFilePath();
			File file = new File(orgFilePath);
			// The cache name joins the file name and its byte length, so a changed file with the
			// same name gets a new thumbnail: clip.mp4 of 1024 bytes maps to clip.mp41024.jpg.
			// getThumbnail builds the same path, so both must stay in step for cached files to
			// match.
			String thumbName = file.getName() + file.length();
			String tmpFile = String.format("%s/%s.jpg", mDir.getPath(), thumbName);
			mThumbFiles.remove(tmpFile);
		}
	}
	
	public void resetThumbExecutor()
	{
		// Drops only jobs still queued; a job already running finishes and still posts its result.
		mThumbExecutor.deleteAll();
	}
	
	/**
	 * The worker is stopped first, so no job still uses mFFMpeg or mThumbFiles. Afterwards
	 * mFFMpeg, mFileItemList and mThumbFiles are null, so the object cannot be used again. Files
	 * on disk are removed only when isDeleted is true.
	 */
	public void eraseThumbaliCreator( boolean isDeleted)
	{
		mThumbExecutor.eraseExecutor();
		
		mFFMpeg.close();
		mFFMpeg.finish();
		mFFMpeg = null;
		
		mFileItemList = null;
		if( isDeleted == true )
		{
			try
			{
				// サムネイル画像削除
				for( int i=0; i<mThumbFiles.size(); i++ )
				{
					File file = new File(mThumbFiles.get(i));
					CaracalLog.d(LOG_TAG, "ThumbnailCreator: delete thumbnail " + file.getPath());
					file.delete();
				}
			}
			catch (SecurityException e)
			{
				CaracalLog.e( LOG_TAG, "ThumbnailCreator: " + e.getMessage() );
			}
			catch (Throwable e)
			{
				CaracalLog.printStackTrace(e);
			}
		}
		mThumbFiles.clear();
		mThumbFiles = null;
	}
	
	public void getThumbnail( int from, int to )
	{
		if( from < 0 ) from = 0;				// インデックス範囲外の処理 ( 小さい側 )
		int nFileNum = mFileItemList.size();
		// Out-of-range bounds are clamped: with 10 items, from -3 and to 20 become 0 and 9; with
		// an empty list, to becomes -1 and no job is queued.
		if( to >= nFileNum ) to = nFileNum-1;	// インデックス範囲外の処理 ( 大きい側 )
		
		for( int i=from; i<=to; i++ )
		{
			String orgFilePath = mFileItemList.get(i).getFilePath();
			File file = new File(orgFilePath);
			String thumbName = file.getName() + file.length();
			String tmpFile = String.format("%s/%s.jpg", mDir.getPath(), thumbName);
			// Jobs queue behind any already waiting, in index order, and run one at a time.
			mThumbExecutor.execute( new ThumbnailGetter( mFileItemList.get(i), tmpFile ) );
		}
	}
	
	public void deleteThumbnail( int from, int to )
	{
		if( from < 0 ) from = 0;				// インデックス範囲外の処理 ( 小さい側 )
		int nFileNum = mFileItemList.size();
		if( to >= nFileNum ) to = nFileNum-1;	// インデックス範囲外の処理 ( 大きい側 )
		
		for( int i=from; i<=to; i++ )
		{
			// Erasers share the queue with getters, so a clear runs only after the getters queued
			// before it.
			mThumbExecutor.execute( new ThumbnailEraser( mFileItemList.get(i) ) );
		}
	}
	
	
	///////////////////////////////////////////////////////////////////////////////////////////////////////////
	// サムネイル画像を消すクラス
	///////////////////////////////////////////////////////////////////////////////////////////////////////////
	class ThumbnailEraser implements Runnable
	{
		private FileItem mItem;
		public ThumbnailEraser( FileItem item )
		{
			mItem = item;
		}

		@Override
		public void run( )
		{
			// Only the item's in-memory thumbnail is cleared, on the handler's thread; the JPEG on
			// disk stays for later reuse.
			Global.gHandler.post( new Runnable()
			{
				@Override
				public void run()
				{
					mItem.clearThumbnail();
				}
			} );
		}
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////////////////////
	// サムネイルを作成するクラス
	///////////////////////////////////////////////////////////////////////////////////////////////////////////
	class ThumbnailGetter implements Runnable
	{
		private FileItem mItem = null;
		private String mThumnailPath;
		
		public ThumbnailGetter( FileItem item, String thumbnailPath )
		{
			mItem = item;
			mThumnailPath = thumbnailPath;
		}
		
		protected void finalize() throws Throwable
		{
			super.finalize();
		}

		@Override
		public void run( )
		{
			int nRet = 0;
			try
			{
				File file = new File(mThumnailPath);
				// A cached JPEG skips decoding; nRet stays 0, so the file is still loaded below.
				if( file.exists() == false )
				{
					if( MediaProperty.checkDuration( mItem.getDuration() ) == true )
					{
						// サムネイル作成
						nRet = mFFMpeg.open( mItem.getFilePath(), 2 );
						if( nRet >= 0 )
						{
							if( mFFMpeg != null )
							{
								// 総フレーム数/2 の位置の画像をサムネイルにする
								nRet = mFFMpeg.getThumbnailWithFrameNo( mFFMpeg.getFrameNum()/2, true, 100, mThumnailPath );
								mFFMpeg.close();
							}
							else
							{
								nRet = -1;
							}
						}
						if( nRet >= 0 )
						{
							CaracalLog.d(LOG_TAG, "ThumbnailGetter: create thumbnail " + mThumnailPath);
						}
						else
						{
							CaracalLog.e(LOG_TAG, "ThumbnailGetter: create thumbnail error " + mThumnailPath);
						}
					}
					else
					{
						CaracalLog.e(LOG_TAG, "ThumbnailGetter: create thumbnail duration over " + mThumnailPath);
						nRet = -1;
					}
				}
				else 
				{
					CaracalLog.d(LOG_TAG, "ThumbnailCreator: thumbnail exists " + mThumnailPath);
					// A cached thumbnail found in use is taken off the deletion list.
					mThumbFiles.remove(mThumnailPath);
				}

				if( nRet >= 0 )
				{
					final Bitmap bitmap = Global.getBitmapAvoidOOM( mThumnailPath, Bitmap.Config.RGB_565, 1 );
					
					// The bitmap is decoded on this worker thread, and only the setThumbnail call
					// is posted, so the item changes on the handler's thread.
					Global.gHandler.post( new Runnable()
					{
						@Override
						public void run( )
						{
							mItem.setThumbnail( bitmap );
						}
					} );
				}
			}
			catch( Exception e )
			{
				CaracalLog.e( LOG_TAG, "ThumbnailGetter: " + e.toString() );
				CaracalLog.printStackTrace(e);
			}
			catch (Throwable e)
			{
				CaracalLog.printStackTrace(e);
			}
		}
	}
}
