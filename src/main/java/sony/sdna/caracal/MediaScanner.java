/*
 * Collects the absolute path of every file ending in ".mp4" or ".3gp" under the external storage
 * directory tree, then hands the paths to the media scanner service one at a time. scan() fills
 * pathList with a recursive walk and then connects. The connect callback starts the first scan,
 * and each completion callback starts the next one, with nowScanNum as the shared cursor. When the
 * cursor reaches the end of the list, or resumeScan() has set isResumed, the next callback
 * disconnects and drops the connection.
 */
package sony.sdna.caracal;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;

//MediaScannerとのやりとりを行う
//sdcard内部をrecursiveに探索を行い、見つかったファイルを1つずつスキャンする

public class MediaScanner {
	private final String LOG_TAG = "MediaScanner";
	private final File ROOT_DIR = new File(Environment.getExternalStorageDirectory().getPath());
	MediaScannerConnection connection;
	ArrayList<String> pathList = new ArrayList<String>();
	/**
	 * Index of the next path to hand to the scanner; each scanFile call that starts a scan
	 * advances it by one.
	 */
	int nowScanNum = 0;
	/**
	 * Once true, the next callback disconnects instead of starting another file; a scan already in
	 * progress still completes.
	 */
	boolean isResumed = false;
	
	public MediaScanner(Context context){
		CaracalLog.v(LOG_TAG, "MediaScannerCreated");
		connection = new MediaScannerConnection(context, new MediaScannerConnection.MediaScannerConnectionClient() {
			
			@Override
			public void onScanCompleted(String path, Uri uri) {
				CaracalLog.v(LOG_TAG, "onScanCompleted  " + path);
				// Starting the next file only from this completion callback makes the scans run
				// strictly one after another.
				scanFile();
			}
			
			@Override
			public void onMediaScannerConnected() {
				CaracalLog.v(LOG_TAG, "onMediaScannerConnected");
				// connect() is asynchronous, so the first scan can only start here, once the
				// service is bound.
				scanFile();
			}
		});
	}
	
	//スキャン開始
	public void scan(){
		
		CaracalLog.v(LOG_TAG, "scanStart");
		// The whole tree is walked on the calling thread before connecting, so pathList is
		// complete before any callback reads it.
		recursiveSearch(ROOT_DIR, pathList);
		CaracalLog.v(LOG_TAG, "ConnectStart");
		connection.connect();
		
	}
	
	//スキャンを中断する（次のファイルからスキャンしない）
	public void resumeScan(){
		isResumed = true;
	}
	
	//次のファイルをスキャンする
	//全て終わったか中断された場合は切断する
	private void scanFile(){
		// With an empty list, the first callback (on connect) goes straight to disconnecting.
		if(nowScanNum < pathList.size() && !isResumed){
		
		// A null MIME type lets the scanner infer the type from the file itself.
		connection.scanFile(pathList.get(nowScanNum), null);
		CaracalLog.v(LOG_TAG,"Scan Start! " + pathList.get(nowScanNum));
		
		nowScanNum++;
		
		}else {
			CaracalLog.v(LOG_TAG,"disconnected");
			connection.disconnect();
			connection = null;
			
		}
	}
	
	//再帰的に動画ファイルを探し出す
	private void recursiveSearch(File dirPath,ArrayList<String> p){
		
		String[] files = dirPath.list();
		// list() returns null for an unreadable path or a non-directory, which ends this branch of
		// the walk.
		if (files == null) return;
	
			for (int i = 0; i < files.length; i++) {
				File sdir = new File(dirPath, files[i]);
				if (sdir.isDirectory())
				{
					recursiveSearch(sdir, p);
				
				}
				else{
					// The extension check is case-sensitive, so "clip.MP4" is not collected.
					if(checkSuffix(sdir.getName(), "mp4") || checkSuffix(sdir.getName(), "3gp") )
						p.add(sdir.getAbsolutePath());
				}
				
			}
		
	}
	
	//対象ファイルのサフィックスをチェックする
	private boolean checkSuffix(String filename, String suffix) {
		if ((filename != null) && (suffix != null)) {
			// "mp4","3gp"等
			
			boolean judge = false;
			// Only the text after the last dot counts, so "a.b.mp4" yields "mp4"; a name with no
			// dot is rejected.
			int idx = filename.lastIndexOf(".");
			if ( idx != -1 ) {
				// 拡張子を取ってくる
				String sf = filename.substring(idx+1);
				if ( sf.compareTo(suffix) == 0) {
					judge = true;
				}
			}

			if ( judge == true ) {
				return true;
			}
		}
		
		return false;
	}
    
	//デストラクタ
    protected void finalize() throws Throwable {  
  
    	
    	CaracalLog.v(LOG_TAG, "finalize!");
       
        super.finalize();  
    }  
}
