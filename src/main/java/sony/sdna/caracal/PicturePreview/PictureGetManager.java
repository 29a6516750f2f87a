/*
 * Shows single decoded frames of the video at mFilePath, stepping by mInterval frames from the
 * position kept in KeepValue.nowFrame. The constructor opens the file with JniFfmpeg and queues
 * the first decode. Each step moves the position, starts the panel animation and queues a
 * PictureGetter on a one-thread PictureGetPool, which keeps only the newest waiting request. The
 * getter decodes into a temp file, loads a bitmap and posts it to the panel's handler for the UI
 * thread. erasePictureGetManager tears this down and returns the last position.
 */
package sony.sdna.caracal.PicturePreview;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import sony.sdna.caracal.CaracalLog;
import sony.sdna.caracal.Global;
import sony.sdna.jniffmpeg.JniFfmpeg;

public class PictureGetManager implements PictureGetInterface {
    private final String LOG_TAG = "PicturePreview";
    PictureGetPool mPool;
    JniFfmpeg mFFMpeg;
    String mFilePath;
    PreviewPanel mPanel;
    long mMaxFrame;
    long mInterval;

    public PictureGetManager(String path, long timeStep, PreviewPanel panel) {
        mFilePath = path;
        // One worker means decodes on mFFMpeg run one at a time, and quick repeated steps drop the
        // requests still waiting.
        mPool = new PictureGetPool(1);
        mFFMpeg = new JniFfmpeg();
        mFFMpeg.init();
        // If open fails, mFFMpeg becomes null and mMaxFrame stays 0, so with a positive interval
        // getNextFrame never steps and each getter shows a null image.
        if (mFFMpeg.open(mFilePath) >= 0) {
            mMaxFrame = mFFMpeg.getFrameNum();
        } else {
            mFFMpeg.finish();
            mFFMpeg = null;
        }
        mInterval = timeStep;
        mPanel = panel;

        // The first decode uses whatever position KeepValue.nowFrame holds from the previous
        // manager.
        mPool.execute(new PictureGetter(KeepValue.nowFrame));
    }

    @Override
    public long erasePictureGetManager() {
        // The pool is stopped first, so no decode still uses mFFMpeg when it is closed.
        if (mPool != null) {
            mPool.eraseExecutor();
            mPool = null;
        }
        if (mFFMpeg != null) {
            mFFMpeg.close();
            mFFMpeg.finish();
            mFFMpeg = null;
        }
        return KeepValue.nowFrame;
    }

    @Override
    public boolean getNextFrame() {
        boolean isSuccess;
        // With mMaxFrame 100, interval 30 and position 60: 90 < 100, so the position becomes 90;
        // the next call tests 120, fails and returns false. isLastPos uses the same test.
        if ((KeepValue.nowFrame + mInterval) < mMaxFrame) {
            mPanel.doNextAnimation();
            CaracalLog.v(LOG_TAG, "goNextFrame???");
            // The position is moved before the getter is built, so the getter receives the new
            // frame number.
            KeepValue.nowFrame += mInterval;
            mPool.execute(new PictureGetter(KeepValue.nowFrame));
            isSuccess = true;
        } else {
            isSuccess = false;
        }
        return isSuccess;
    }

    @Override
    public boolean getPrevFrame() {
        boolean isSuccess;
        // With interval 30, position 20 cannot go back because 20 - 30 is negative; position 30
        // goes to 0.
        if ((KeepValue.nowFrame - mInterval) >= 0) {
            mPanel.doPrevAnimation();
            KeepValue.nowFrame -= mInterval;
            mPool.execute(new PictureGetter(KeepValue.nowFrame));
            isSuccess = true;
        } else {
            isSuccess = false;
        }
        return isSuccess;
    }

    @Override
    public String getCurrentFilePath() {
        return null;
    }

    @Override
    public long getOriginalFrameNum() {
        return 0;
    }

    @Override
    public String getOriginalVideoPath() {
        return mFilePath;
    }

    @Override
    public boolean isFirstPos() {
        // True exactly when getPrevFrame would refuse to step.
        return (KeepValue.nowFrame - mInterval) < 0;
    }

    @Override
    public boolean isLastPos() {
        return (KeepValue.nowFrame + mInterval) >= mMaxFrame;
    }

    private class PictureGetter implements Runnable {
        long mFrameNum;
        Bitmap bitmap;

        public PictureGetter(long frameno) {
            this.mFrameNum = frameno;
        }

        public void run() {
            String tmpFile = String.format("/data/data/%s/preview.bmp",
                    mPanel.mPackageName);
            // Starts negative so a missing decoder falls into the null-bitmap branch.
            int nRet = -1;
            if (mFFMpeg != null) {
                nRet = mFFMpeg.getThumbnailWithFrameNo(mFrameNum, false, tmpFile);
            }

            if (nRet >= 0) {
                BitmapFactory.Options bitmapOption = new BitmapFactory.Options();
                bitmapOption.inPreferredConfig = Bitmap.Config.ARGB_8888;
                // Only the image size is read here, with no pixels allocated.
                bitmapOption.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(tmpFile, bitmapOption);
                // Halves each side when the frame exceeds Global.HD_HEIGHT by Global.HD_WIDTH in
                // either orientation; a halved frame loads with a quarter of the pixels.
                if ((bitmapOption.outWidth > Global.HD_HEIGHT
                        && bitmapOption.outHeight > Global.HD_WIDTH)
                        || (bitmapOption.outHeight > Global.HD_HEIGHT
                        && bitmapOption.outWidth > Global.HD_WIDTH)) {
                    bitmapOption.inSampleSize = 2;
                } else {
                    bitmapOption.inSampleSize = 1;
                }

                if (bitmap != null) {
                    bitmap.recycle();
                    bitmap = null;
                }
                bitmap = Global.getBitmapAvoidOOM(tmpFile,
                        bitmapOption.inPreferredConfig, bitmapOption.inSampleSize);
            } else {
                // A failed decode passes null to setImage.
                bitmap = null;
            }
            CaracalLog.v(LOG_TAG, "Picture set?????");
            //HANDLERをつかってUIスレッドにセット
            mPanel.mHandler.post(new Runnable() {
                public void run() {
                    //画像の更新
                    mPanel.setImage(bitmap);
                    mPanel.setButtonVisible();
                    CaracalLog.v(LOG_TAG, "Picture set!!!!!");
                }
            });
        }
    }

}
