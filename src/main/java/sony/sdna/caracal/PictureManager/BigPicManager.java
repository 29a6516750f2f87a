/*
 * Produces the large picture for the current frame and saves frames as JPEG files, using the
 * FrameManager's decoder mFFMpegForBig on its mExecutorForBig worker threads. changeBigView shows
 * a bitmap already held in mSaveBox at once and queues a TopPictGetter to decode the frame.
 * Decoded bitmaps are posted to the main thread through Global.gHandler and applied only if that
 * frame is still mNowFrame. getPicForSave queues a SavePictGetter, which writes a uniquely named
 * JPEG, registers it with MediaStore, records it through mFM.saveHistory and reports success or
 * the error code on the main thread.
 */
package sony.sdna.caracal.PictureManager;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.symerel.framegrabber.R;

import java.io.File;
import java.util.Date;

import sony.sdna.caracal.CaracalLog;
import sony.sdna.caracal.Global;
import sony.sdna.caracal.SavePanel.SaveButton;

public class BigPicManager {

    private final String LOG_TAG = "BigPicManager";

    private static final Uri IMAGE_URI = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

    FrameManager mManager;
    FrameManager.FrameManagerInterface mFM;

    public BigPicManager(FrameManager mana, FrameManager.FrameManagerInterface iFM){
        CaracalLog.v(LOG_TAG, "BigPicManager");
        mManager = mana;
        mFM = iFM;
    }

    public void changeBigView(boolean isInit) {
        CaracalLog.v(LOG_TAG, "changeBigView");
        try {
            // Frames outside 0..mMaxFrame inclusive are ignored, in both the init and non-init
            // case.
            if(mManager.mNowFrame >= 0 && mManager.mNowFrame <= mManager.mMaxFrame){
                Global.save_state state = mManager.mSaveBox.getSavedState(mManager.mNowFrame);

                // On init a decode is queued whether or not a saved bitmap exists, and a saved one
                // is shown first while the decode runs. Without init, only the saved bitmap is
                // shown and nothing is queued.
                if(isInit) {
                    if (state == Global.save_state.not_exist) {
                        TopPictGetter runner = new TopPictGetter(mManager.mNowFrame, false);
                        mManager.mExecutorForBig.execute(runner);
                    } else {
                        mManager.setBigPicBitmap(mManager.mSaveBox.get(mManager.mNowFrame),false);

                        TopPictGetter runner = new TopPictGetter(mManager.mNowFrame, false);
                        mManager.mExecutorForBig.execute(runner);
                    }
                }
                else{
                    if (state != Global.save_state.not_exist) {
                        mManager.setBigPicBitmap(mManager.mSaveBox.get(mManager.mNowFrame),false);
                    }
                }
            }
        }catch (Exception e){
            CaracalLog.printStackTrace(e);
        }
    }

    public void getPicForSave(SaveButton saveButton, boolean isSR, boolean isDeblockDering, boolean isNR,
                              boolean isATR, boolean isTaste) {
        CaracalLog.v(LOG_TAG, "getPicForSave");

        //フレーム番号が範囲内だったらexecutorに渡す
        if (mManager.mNowFrame >= 0 && mManager.mNowFrame <= mManager.mMaxFrame) {
            // The save job goes in front of any pending view job, since execute places each new
            // job first and keeps at most one older entry.
            mManager.mExecutorForBig.execute(new SavePictGetter(mManager.mNowFrame, isSR, isDeblockDering,
                    isNR, isATR, isTaste));
        }
    }

     public void cancaelSavingPicForDiva(){
         // Forwards the cancel request to the decoder that both viewing and saving use.
         mManager.mFFMpegForBig.setCancelForDivaOutput();
    }

    private class TopPictGetter implements Runnable
    {
        long mFrameNum;
        /**
         * Holds the latest decoded image; it is recycled before each new decode result is stored.
         */
        Bitmap bitmap;
        boolean mIsGotWithKeyFrame;

        public TopPictGetter(long frameno, boolean isKeyFrame) {
            mIsGotWithKeyFrame = isKeyFrame;
            mFrameNum = frameno;
        }

        @Override
        protected void finalize() throws Throwable {
            String msg = mFrameNum + ":Finalize!!";
            CaracalLog.v(LOG_TAG, msg);
            super.finalize();
        }

        public void run() {
            //フレーム番号が範囲内の時のみ
            if(mManager.checkExistFrame(mFrameNum)) {

                //一時ファイルのパス
                final String tmpFile = String.format("/data/data/%s/bbb.jpg", Global.PACKAGE_NAME);

                // With mIsGotWithKeyFrame set, a first RGB_565 image is decoded with the second
                // decoder argument true and posted with false. The ARGB_8888 pass below follows
                // it.
                if (mIsGotWithKeyFrame) {
                    int nRet = mManager.mFFMpegForBig.getThumbnailWithFrameNo(mFrameNum, true, Global.gViewHeight / 2, tmpFile);

                    //ファイルとれてたら画像を変換する
                    if (bitmap != null) {
                        bitmap.recycle();
                        bitmap = null;
                    }
                    try {
                        // A negative decoder return is treated as failure, and null is then posted
                        // to setBigPicBitmap.
                        if (nRet >= 0) {
                            bitmap = Global.getBitmapAvoidOOM(tmpFile, Bitmap.Config.RGB_565, 1);
                        } else {
                            bitmap = null;
                        }
                        Global.gHandler.post(new Runnable() {
                            public void run() {
                                // Compared on the main thread, so a result for a frame the user
                                // has already left is dropped.
                                if (mFrameNum == mManager.mNowFrame) {
                                    mManager.setBigPicBitmap(bitmap, false);
                                }
                            }
                        });
                    } catch (Exception e) {
                        CaracalLog.e(LOG_TAG, e.toString());
                    }
                }

                int nRet = mManager.mFFMpegForBig.getThumbnailWithFrameNo(mFrameNum, false, Global.gViewHeight / 2, tmpFile);

                try {

                    if (bitmap != null) {
                        bitmap.recycle();
                        bitmap = null;
                    }
                    //ファイルとれてたら画像を変換する
                    if (nRet >= 0) {
                        bitmap = Global.getBitmapAvoidOOM(tmpFile, Bitmap.Config.ARGB_8888, 1);
                    } else {
                        bitmap = null;
                    }

                    Global.gHandler.post(new Runnable() {
                        public void run() {
                            if (mFrameNum == mManager.mNowFrame) {
                                mManager.setBigPicBitmap(bitmap, true);
                            }
                        }
                    });
                } catch(Exception e){
                    CaracalLog.e(LOG_TAG, e.toString());
                }

            }
        }
    }

    private class SavePictGetter implements Runnable
    {
        long mFrameNum;

        /**
         * Filled by savePict and read by the posted success callback.
         */
        String mPicturePath = "", mPictName = "";
        boolean mIsSR, mIsDeblockDering, mIsNR, mIsATR, mIsTaste;

        SavePictGetter(long frameno, boolean isSR, boolean isDeblockDering, boolean isNR,
                       boolean isATR, boolean isTaste) {
            mFrameNum = frameno;

            mIsSR = isSR;
            mIsDeblockDering = isDeblockDering;
            mIsNR = isNR;
            mIsATR = isATR;
            mIsTaste = isTaste;
        }

        public void run() {

            if(mManager.checkExistFrame(mFrameNum)){
                CaracalLog.v("Thread", "SavePict NowSaving:" + mFrameNum);
                // Built from mManager.mFilepath, the source video, whose file name supplies the
                // picture's name prefix.
                File file = new File( mManager.mFilepath );
                savePict(file, mFrameNum);
            }
        }

        //サムネイル保存
        private void savePict(File videoPath, long frameno){

            String appName = mManager.mContext.getString(R.string.app_name_2);
            // Pictures go to a folder named after the app_name_2 string at the top of external
            // storage.
            final String SD_FILEPATH = Environment.getExternalStorageDirectory().getPath() + "/" + appName + "/";

            CaracalLog.v(LOG_TAG, "savePict");

            boolean isSaveed = false;
            String filename = videoPath.getName();
            long filesize = 0L;
            File dir = new File(SD_FILEPATH);


            if(!dir.exists())
            {
                dir.mkdirs();
                CaracalLog.d(LOG_TAG, dir.toString() + " create");
            }

            // Names follow <video name without extension>_<frame>.jpg, with (1), (2) and so on
            // appended until a free name is found. For example, clip.mp4 at frame 120 gives
            // clip_120.jpg, then clip_120(1).jpg.
            mPictName = getPreffix(filename) + "_" + frameno + ".jpg";
            File file = new File(SD_FILEPATH, mPictName);
            int i = 1;

            // 写真のファイル名が存在している場合、"(idx)" を付け加える。
            while(file.exists())
            {
                mPictName = getPreffix(filename) + "_" + frameno + "(" + i + ").jpg";
                file = new File(SD_FILEPATH, mPictName);
                i++;
            }
            mPicturePath = SD_FILEPATH + mPictName;

            //調整パラメーター復元ver
            int ret = mManager.mFFMpegForBig.getThumbnailWithFrameNo( mFrameNum, false, mPicturePath, 100,
                    mIsSR, mIsDeblockDering, mIsNR, mIsATR, mIsTaste);

            // A non-zero return from the encode or from setExifInfo deletes the file and leaves
            // isSaveed false; ret then carries that step's code to OnSaveError.
            if(ret != 0) {
                CaracalLog.e(LOG_TAG, "error writing jpeg compress");
                file.delete();
            }
            else {
                ret = mManager.mFFMpegForBig.setExifInfo(mManager.mFilepath, mPicturePath);
                if(ret != 0) {
                    CaracalLog.e(LOG_TAG, "error writing exif information");
                    file.delete();
                }
                else {
                    isSaveed = true;
                    // The size is read after the EXIF write, so MediaStore gets the final length.
                    filesize = file.length();
                }
            }

            if(isSaveed)
            {
                String strDate = mManager.mFFMpegForBig.getDate();
                ContentResolver cr = mManager.mContext.getContentResolver();
                // The capacity of 7 matches the seven values put below.
                ContentValues values = new ContentValues(7);
                values.put(MediaStore.Images.Media.TITLE, getPreffix(mPictName));
                values.put(MediaStore.Images.Media.DISPLAY_NAME,  mPictName);
                values.put(MediaStore.Images.Media.SIZE,  filesize);
                values.put(MediaStore.Images.Media.MIME_TYPE,"image/jpeg");
                values.put(MediaStore.Images.Media.DATE_TAKEN,(new Date()).getTime());
                values.put(MediaStore.Images.Media.DATA, SD_FILEPATH + mPictName);
                final String originalVideoPath = videoPath.getAbsolutePath();
                // The source video path and frame number are stored in the image description as
                // two lines.
                final String description = "OriginalSource:" + originalVideoPath + "\nFrameNumber:" + frameno;
                values.put(MediaStore.Images.Media.DESCRIPTION, description);
                cr.insert(IMAGE_URI, values);

                // The history entry gets the decoder's date string, plus the current time in
                // milliseconds as its save date.
                mFM.saveHistory(SD_FILEPATH + mPictName, originalVideoPath, frameno, strDate, (new Date()).getTime());

                try {
                    Global.gHandler.post(new Runnable() { //メインスレッドで通知
                        public void run() {
                            if(mPicturePath != "") {
                                mFM.OnSavePictCreated(mPictName, mPicturePath, originalVideoPath, frameno);
                            }
                        }
                    });
                }catch (Exception e){
                    CaracalLog.e(LOG_TAG, e.toString());
                }
            }
            else
            {
                // ret is copied into a final local so the posted Runnable can use it.
                final int errorCode = ret;
                try {
                    Global.gHandler.post(new Runnable() { //メインスレッドで通知
                        public void run() {
                            mFM.OnSaveError(errorCode);
                        }
                    });
                }catch (Exception e){
                    CaracalLog.e(LOG_TAG, e.toString());
                }
            }
        }

        /**
         * Strips only the last extension: "a.b.mp4" gives "a.b", a name with no dot is returned
         * unchanged, and null gives null.
         */
        private String getPreffix( final String fileName) {
            if( fileName == null)
                return null;
            int point = fileName.lastIndexOf(".");
            if( point != -1) {
                return fileName.substring(0, point);
            }
            return fileName;
        }
    }
}
