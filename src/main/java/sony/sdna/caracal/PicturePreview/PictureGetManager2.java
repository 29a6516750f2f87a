/*
 * Previews saved image files from mFileInfoList, stepping through them with the index kept in
 * KeepValue.index. It uses no decoder handle and no worker thread. The constructor and each step
 * decode the file on the calling thread and set it on the panel directly. getMaxMaterialCount caps
 * how far steps go, using mHistoryAmount when it is set. erasePictureGetManager has nothing to
 * release and only returns the index.
 */
package sony.sdna.caracal.PicturePreview;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.ArrayList;

import sony.sdna.caracal.Global;
import sony.sdna.caracal.SavedFileInfo;

public class PictureGetManager2 implements PictureGetInterface {
    ArrayList<SavedFileInfo> mFileInfoList;
    PreviewPanel mPanel;
    /**
     * A negative value means no cap on how many items can be stepped through.
     */
    int mHistoryAmount = -1;

    //コンストラクタ
    PictureGetManager2(ArrayList<SavedFileInfo> fileInfoList, PreviewPanel panel, int historyAmount) {
        mFileInfoList = fileInfoList;
        mPanel = panel;
        mHistoryAmount = historyAmount;

        //現在位置の画像を描画してあげます
        if (mFileInfoList.size() > 0) {
            BitmapFactory.Options bitmapOption = new BitmapFactory.Options();
            bitmapOption.inPreferredConfig = Bitmap.Config.ARGB_8888;
            bitmapOption.inJustDecodeBounds = true;
            // Reads only the image size, to pick a sample size before the real load.
            BitmapFactory.decodeFile(mFileInfoList.get(KeepValue.index).savedFilePath, bitmapOption);
            // Because && binds tighter than ||, this is the same either-orientation test used for
            // video frames: sample size 2 halves each side of a large image.
            if (bitmapOption.outWidth > Global.HD_HEIGHT
                    && bitmapOption.outHeight > Global.HD_WIDTH
                    || bitmapOption.outHeight > Global.HD_HEIGHT
                    && bitmapOption.outWidth > Global.HD_WIDTH) {
                bitmapOption.inSampleSize = 2;
            } else {
                bitmapOption.inSampleSize = 1;
            }

            Bitmap bmp = Global.getBitmapAvoidOOM(mFileInfoList.get(KeepValue.index).savedFilePath,
                    bitmapOption.inPreferredConfig, bitmapOption.inSampleSize);
            mPanel.setImage(bmp);
        }
    }

    @Override
    public long erasePictureGetManager() {
        return KeepValue.index;
    }

    @Override
    public boolean getNextFrame() {
        boolean isSuccess;
        // With 10 files and mHistoryAmount 5 the limit is 5, so the index can reach 4 at most.
        if (KeepValue.index < getMaxMaterialCount() - 1) {
            // The index is moved first, so the decode below loads the newly selected file.
            KeepValue.index++;
            mPanel.doNextAnimation();

            BitmapFactory.Options bitmapOption = new BitmapFactory.Options();
            bitmapOption.inPreferredConfig = Bitmap.Config.ARGB_8888;
            bitmapOption.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(mFileInfoList.get(KeepValue.index).savedFilePath, bitmapOption);
            if (bitmapOption.outWidth > Global.HD_HEIGHT
                    && bitmapOption.outHeight > Global.HD_WIDTH
                    || bitmapOption.outHeight > Global.HD_HEIGHT
                    && bitmapOption.outWidth > Global.HD_WIDTH) {
                bitmapOption.inSampleSize = 2;
            } else {
                bitmapOption.inSampleSize = 1;
            }

            Bitmap bmp = Global.getBitmapAvoidOOM(mFileInfoList.get(KeepValue.index).savedFilePath,
                    bitmapOption.inPreferredConfig, bitmapOption.inSampleSize);
            mPanel.setImage(bmp);
            mPanel.setButtonVisible();
            isSuccess = true;
        } else {
            isSuccess = false;
        }
        return isSuccess;
    }

    @Override
    public boolean getPrevFrame() {
        boolean isSuccess;
        // Stops at index 0; otherwise the steps mirror getNextFrame.
        if (KeepValue.index > 0) {
            KeepValue.index--;
            mPanel.doPrevAnimation();

            BitmapFactory.Options bitmapOption = new BitmapFactory.Options();
            bitmapOption.inPreferredConfig = Bitmap.Config.ARGB_8888;
            bitmapOption.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(mFileInfoList.get(KeepValue.index).savedFilePath, bitmapOption);
            if (bitmapOption.outWidth > Global.HD_HEIGHT
                    && bitmapOption.outHeight > Global.HD_WIDTH
                    || bitmapOption.outHeight > Global.HD_HEIGHT
                    && bitmapOption.outWidth > Global.HD_WIDTH) {
                bitmapOption.inSampleSize = 2;
            } else {
                bitmapOption.inSampleSize = 1;
            }

            Bitmap bmp = Global.getBitmapAvoidOOM(mFileInfoList.get(KeepValue.index).savedFilePath,
                    bitmapOption.inPreferredConfig, bitmapOption.inSampleSize);
            mPanel.setImage(bmp);
            mPanel.setButtonVisible();
            isSuccess = true;
        } else {
            isSuccess = false;
        }
        return isSuccess;
    }

    @Override
    public String getCurrentFilePath() {
        // Returns null when the index is past the end of the list, for example index 0 on an empty
        // list.
        return KeepValue.index < mFileInfoList.size() ? mFileInfoList.get(KeepValue.index).savedFilePath : null;
    }

    @Override
    public long getOriginalFrameNum() {
        return mFileInfoList.get(KeepValue.index).originalFrameNumber;
    }

    @Override
    public String getOriginalVideoPath() {
        return mFileInfoList.get(KeepValue.index).originalVideoPath;
    }

    @Override
    public boolean isFirstPos() {
        return KeepValue.index == 0;
    }

    @Override
    public boolean isLastPos() {
        // Matches the bound in getNextFrame, so it is true exactly when no further forward step is
        // allowed.
        return KeepValue.index == getMaxMaterialCount() - 1;
    }

    //素材の数
    private int getMaxMaterialCount() {
        // With 10 files: mHistoryAmount 5 gives 5, and -1 gives 10. With 3 files and
        // mHistoryAmount 5 the result is 3.
        return (mFileInfoList.size() >= mHistoryAmount
                && mHistoryAmount >= 0) ? mHistoryAmount : mFileInfoList.size();
    }
}
