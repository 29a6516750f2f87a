/*
 * Shows one image at a time in a full-screen panel and lets the user zoom, pan and step between
 * images by touch or by on-screen buttons. Each constructor inflates the layout, creates a picture
 * manager that receives this panel, and wires the prev, default and next buttons. Stepping asks
 * the manager for the next or previous frame behind a progress dialog and the mNowChanging flag;
 * setImage later closes the dialog, swaps the bitmap and clears the flag. Zoom and pan are held as
 * layout margins on the image view, and the mPrev margins keep the values from the last finished
 * gesture so each new gesture is measured from them.
 */
package sony.sdna.caracal.PicturePreview;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationSet;
import android.view.animation.CycleInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.symerel.framegrabber.R;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import sony.sdna.caracal.CaracalLog;
import sony.sdna.caracal.Global;
import sony.sdna.caracal.SavedFileInfo;

public class PreviewPanel extends RelativeLayout implements View.OnTouchListener
{
    private final String LOG_TAG = "PicturePreview";

    Handler mHandler;
    ImageView mPrevButton;
    ImageView mNextButton;
    ImageView mDefaultButton;

    RelativeLayout.LayoutParams mParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
    Timer mTimer;
    private ProgressDialog mDialog = null;


    /**
     * NONE is idle, EXPAND is a long-press zoom, SHIFT is a swipe that changes frame, and MOVE
     * pans an already zoomed image.
     */
    enum State {NONE, EXPAND, SHIFT, MOVE};
    enum PanelType { FRAME_VIEW, PICTURE_VIEW };
    private State mState = State.NONE;
    private float mStartX = 0;
    private float mStartY = 0;

    private ImageView mImageView;

    double mAspect = 1.0;
    String mPackageName;

    /* マージン取得用 */
    int mLeftMargin = 0;
    /**
     * expandFrame clamps every margin to zero or below, so negative values enlarge the image past
     * the panel; all four at zero means no zoom or pan, which onTouch and setDefaultButtonVisible
     * test for.
     */
    int mTopMargin = 0;
    int mRightMargin = 0;
    int mBottomMargin = 0;

    /* 直前のイベント時のマージン取得用 */
    int mPrevLeftMargin = 0;
    /**
     * Copied from the current margins on ACTION_UP and in resetMargin, so they hold the layout in
     * force when the next gesture starts.
     */
    int mPrevTopMargin = 0;
    int mPrevRightMargin = 0;
    int mPrevBottomMargin = 0;



    Vibrator vibrator;

    /* Picture Get Manager インターフェース */
    PictureGetInterface mManager = null;
    PreviewPanelInterface mInterface = null;

    /**
     * Set while a frame request is pending, so further prev or next requests are ignored until
     * setImage clears it or the manager refuses the request.
     */
    boolean mNowChanging = false;
    /**
     * The bitmap now on screen, kept so it can be recycled when setImage replaces it.
     */
    Bitmap bmpOldBmp = null;

    boolean isInited = false;

    /**
     * @param context                        コンテキスト
     * @param listener
     * @param filePath
     * @param interval
     */
    public PreviewPanel(Context context, PreviewPanelInterface listener, String filePath, long interval) {
        super(context);
        /* リスナーの保管 */
        mInterface = listener;
        addView(LayoutInflater.from(context).inflate(R.layout.previewpanel, null));

        /* 表示領域の取得 */
        mImageView = (ImageView)findViewById(R.id.zoom_picture);

        /* タッチ処理の検知 */
        this.setOnTouchListener(this);
        mHandler = new Handler();
        mPackageName = context.getPackageName();



        // This constructor takes a file path and an interval; the second builds a
        // PictureGetManager2 from a saved-file list instead.
        mManager = new PictureGetManager(filePath, interval, this);

        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

        // The dialog stays up until setImage dismisses it; while mDialog is non-null,
        // setButtonVisible hides both arrows, so createButtonSet leaves them hidden here.
        mDialog = new ProgressDialog(this.getContext());
        mDialog.setIndeterminate(true);
        mDialog.setMessage(getContext().getText(R.string.loading));
        mDialog.setCancelable(false);
        mDialog.show();

        createButtonSet(PanelType.FRAME_VIEW);




    }


    public PreviewPanel(Context context, PreviewPanelInterface listener, ArrayList<SavedFileInfo> fileInfoList, int historyPreference) {
        super(context);
        /* リスナーの保管 */
        mInterface = listener;
        addView(LayoutInflater.from(context).inflate(R.layout.previewpanel, null));

        /* 表示領域の取得 */
        mImageView = (ImageView)findViewById(R.id.zoom_picture);

        /* タッチ処理の検知 */
        this.setOnTouchListener(this);
        mHandler = new Handler();
        mPackageName = context.getPackageName();



        // Unlike the first constructor, no loading dialog is shown, so the arrows can appear at
        // once if the manager is not at an end.
        mManager = new PictureGetManager2(fileInfoList, this, historyPreference);

        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);


        createButtonSet(PanelType.PICTURE_VIEW);




    }

    private void createButtonSet(PanelType panelType)
    {
        mPrevButton = (ImageView)findViewById(R.id.prev_button);
        mPrevButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                goPrevFrame();
            }
        });

        mDefaultButton = (ImageView)findViewById(R.id.default_button);
        mDefaultButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                resetMargin();
            }
        });

        mNextButton = (ImageView)findViewById(R.id.next_button);
        mNextButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                goNextFrame();
            }
        });

        // The picture view uses its own arrow icons; the frame view keeps those set in the layout.
        if(panelType == PanelType.PICTURE_VIEW) {
            mPrevButton.setImageResource(R.drawable.content_prev);
            mNextButton.setImageResource(R.drawable.content_next);

        }


        setButtonVisible();
        setDefaultButtonVisible();
    }

    /**
     * Builds a 400 ms pulse: two scale animations about the view's centre, to 0.8 then 0.9, the
     * second starting 200 ms in. CycleInterpolator(1) runs each as one sine cycle, so the view
     * swings around its normal size and ends back at it.
     */
    private AnimationSet getVibrateAnimationSet(View view)
    {
        AnimationSet aniSet = new AnimationSet(false);

        ScaleAnimation scaleAni = new ScaleAnimation(1, (float) 0.8, 1, (float) 0.8, view.getWidth() / 2, view.getHeight() / 2);
        scaleAni.setInterpolator(new CycleInterpolator(1));
        scaleAni.setDuration(200);
        scaleAni.setStartOffset(0);
        aniSet.addAnimation(scaleAni);

        ScaleAnimation scaleAni2 = new ScaleAnimation(1, (float) 0.9, 1, (float) 0.9, view.getWidth() / 2, view.getHeight() / 2);
        scaleAni2.setInterpolator(new CycleInterpolator(1));
        scaleAni2.setDuration(200);
        scaleAni2.setStartOffset(200);
        aniSet.addAnimation(scaleAni2);

        return aniSet;

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

        // Runs only on the first focus change; later changes just pass to the superclass.
        if(isInited==false) {

            CaracalLog.v(LOG_TAG, "Aspect:" + mAspect);


            isInited = true;
        }
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Synchronized because the long-press timer runs on another thread and reads and writes
     * mState.
     */
    public synchronized boolean onTouch(View v, MotionEvent event) {
        switch(event.getAction()) {
            case MotionEvent.ACTION_DOWN:     //タッチ開始
                mStartY= event.getY();
                mStartX= event.getX();

                // The timer ticks every 100 ms from 0. pastTime is 0 at the first tick and reaches
                // 500 on the sixth, about 500 ms after the touch; if the state is still NONE then,
                // the zoom mode starts with a 100 ms vibration.
                mTimer = new Timer(true);
                mTimer.schedule(new TimerTask() {
                    int pastTime = 0;
                    public void run() {
                        // Checked and set under the panel's lock, as onTouch sets the state.
                        synchronized (PreviewPanel.this) {
                            if (mState == State.NONE) {
                                if (pastTime >= 500) {
                                    mTimer.cancel();
                                    mState = State.EXPAND;
                                    pastTime = 0;
                                    vibrator.vibrate(100);

                                }
                                pastTime += 100;
                            }
                        }

                    }
                }, 0, 100);


                break;
            case MotionEvent.ACTION_MOVE:     //スライド
                float distanceX = mStartX - event.getX();
                float distanceY = mStartY - event.getY();
                // Either axis moving more than 10 px counts as a drag. With no zoom applied the
                // drag becomes a frame swipe (SHIFT); otherwise it pans the zoomed image (MOVE).
                if ((mState == State.NONE) && ((Math.abs(distanceX) > 10) || (Math.abs(distanceY) > 10))) {
                    // Cancelling here stops a drag from turning into a zoom when the long-press
                    // time later passes.
                    mTimer.cancel();
                    if((mLeftMargin == 0) && (mTopMargin == 0) && (mRightMargin == 0) && (mBottomMargin == 0)) {
                        mState = State.SHIFT;
                    } else {
                        mState = State.MOVE;
                    }
                } else if (mState == State.EXPAND){
                    // Once in EXPAND, only vertical movement matters: dragging up enlarges and
                    // dragging down shrinks.
                    expandFrame(distanceX, distanceY);

                } else if (mState == State.MOVE) {
                    moveFrame(distanceX, distanceY);
                }

                break;
            case MotionEvent.ACTION_UP:     //リリース

                //左右方向への移動だった場合はスライドさせる
                distanceX = mStartX - event.getX();
                if (mState == State.SHIFT) {
                    // The swipe must pass a quarter of Global.gViewWidth. With 1080 px, a finger
                    // moving left more than 270 px makes distanceX positive enough for the next
                    // frame; more than 270 px right gives the previous one.
                    if (distanceX > Global.gViewWidth / 4) {
                        goNextFrame();
                    } else if (distanceX < Global.gViewWidth / 4 * -1) {
                        goPrevFrame();
                    }
                }
                // Saving the margins makes the next zoom or pan continue from this layout instead
                // of jumping back.
                mPrevRightMargin = mRightMargin;
                mPrevLeftMargin = mLeftMargin;
                mPrevTopMargin = mTopMargin;
                mPrevBottomMargin = mBottomMargin;


                mTimer.cancel();
                mState = State.NONE;
                setDefaultButtonVisible();
            // ACTION_UP falls through into default, which only breaks.
            default:
                break;
        }

        // Consuming every event, including ACTION_DOWN, is what makes later MOVE and UP events
        // reach this listener.
        return true;
    }

    /**
     * 上下方向に移動した場合は、収縮動作となる。
     * @param distanceX
     * @param distanceY
     */
    private void expandFrame(float distanceX, float distanceY) {
        // Growth is five times the upward drag, split between the two sides by where the touch
        // lies across the displayed image, so the touched point stays about where it was. Example:
        // image 1000 px wide, no zoom, touch at x=250, drag up 40 px: left becomes -40*5*0.25 =
        // -50 and right -40*5*0.75 = -150. Clamping at zero stops the image shrinking below the
        // panel.
        mLeftMargin = (int) (mPrevLeftMargin + ((-1) * distanceY * 5 * ((mStartX - mPrevLeftMargin) / (getWidth() - mPrevLeftMargin - mPrevRightMargin)) ));
        if(mLeftMargin > 0) mLeftMargin = 0;
        mTopMargin = (int) (mPrevTopMargin + ((-1) * distanceY * 5 * ((mStartY - mPrevTopMargin) / (getHeight() - mPrevTopMargin - mPrevBottomMargin)) ));
        if(mTopMargin > 0) mTopMargin = 0;
        mRightMargin = (int) (mPrevRightMargin + ((-1) * distanceY * 5 * ((1 - (mStartX - mPrevLeftMargin) / (getWidth() - mPrevLeftMargin - mPrevRightMargin)) ) ));
        if(mRightMargin > 0) mRightMargin = 0;
        mBottomMargin = (int) (mPrevBottomMargin + ((-1) * distanceY * 5 * ((1 - (mStartY - mPrevTopMargin) / (getHeight() - mPrevTopMargin - mPrevBottomMargin)) ) ));
        if(mBottomMargin > 0) mBottomMargin = 0;
        mParams.setMargins(mLeftMargin, mTopMargin, mRightMargin, mBottomMargin);
        mImageView.setLayoutParams(mParams);
    }

    /**
     * マージンを変更し表示位置を移動させる。
     * @param distanceX
     * @param distanceY
     */
    private void moveFrame(float distanceX, float distanceY) {
        // Each side moves by the same amount in opposite directions, so the image size stays
        // fixed; no clamping is applied, so the image can be dragged partly off the panel.
        mLeftMargin = mPrevLeftMargin - (int)distanceX;
        mRightMargin = mPrevRightMargin + (int)distanceX;
        mTopMargin = mPrevTopMargin - (int)distanceY;
        mBottomMargin = mPrevBottomMargin + (int)distanceY;
        mParams.setMargins(mLeftMargin, mTopMargin, mRightMargin, mBottomMargin);
        mImageView.setLayoutParams(mParams);
    }

    /**
     * 次のフレームの読み込みを行う。
     */
    private void goNextFrame() {
        // The flag is set before the request, so a second tap or swipe during loading does
        // nothing.
        if (mNowChanging == false) {
            mNowChanging = true;
            mDialog = new ProgressDialog(this.getContext());
            mDialog.setIndeterminate(true);
            mDialog.setMessage(getContext().getText(R.string.loading));
            mDialog.setCancelable(false);
            mDialog.show();
            // A false result means no frame is requested, so the dialog and flag are undone at
            // once; otherwise the arrows are hidden while the dialog is up and setImage finishes
            // the change.
            if(mManager.getNextFrame() == false) {
                mDialog.dismiss();
                mDialog = null;
                mNowChanging = false;
            } else {
                setButtonVisible();
            }
        }
    }

    /**
     * 前のフレームの読み込みを行う。
     */
    private void goPrevFrame() {
        if (mNowChanging == false) {
            mNowChanging = true;
            mDialog = new ProgressDialog(this.getContext());
            mDialog.setIndeterminate(true);
            mDialog.setMessage(getContext().getText(R.string.loading));
            mDialog.setCancelable(false);
            mDialog.show();
            if(mManager.getPrevFrame() == false) {
                mDialog.dismiss();
                mDialog = null;
                mNowChanging = false;
            } else {
                setButtonVisible();
            }
        }
    }

    /**
     * ボタンの表示・非表示を変更する。
     * 最初のフレームの場合は前フレームボタンを非表示、
     * 最後のフレームの場合は次フレームボタンを非表示にする。
     */
    protected void setButtonVisible() {
        // Each arrow shows only if the manager is not at that end and no load is running, since
        // mDialog is non-null during a load.
        if((mManager.isFirstPos() == false) && (mDialog == null)) {
            mPrevButton.setVisibility(View.VISIBLE);
        } else {
            mPrevButton.setVisibility(View.INVISIBLE);
        }
        if((mManager.isLastPos() == false) && (mDialog == null)) {
            mNextButton.setVisibility(View.VISIBLE);
        } else {
            mNextButton.setVisibility(View.INVISIBLE);

        }
    }

    /**
     * 次フレームボタンの振動アニメーションを行う。
     */
    protected void doNextAnimation() {
        mNextButton.startAnimation(getVibrateAnimationSet(mNextButton));
    }

    /**
     * 前フレームボタンの振動アニメーションを行う。
     */
    protected void doPrevAnimation() {
        mPrevButton.startAnimation(getVibrateAnimationSet(mPrevButton));
    }


    /**
     * 初期設定ボタンの表示制御を行う。
     * 初期状態であれば、表示しない。
     */
    private void setDefaultButtonVisible() {
        // The reset button is hidden only when no zoom or pan is applied.
        if((mLeftMargin == 0) && (mRightMargin == 0) && (mTopMargin == 0) && (mBottomMargin == 0)) {
            mDefaultButton.setVisibility(View.INVISIBLE);
        } else {
            mDefaultButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * マージンを0に設定し初期状態へ戻す。
     * アニメーションを行い、ユーザーが変更を確認しやすくしている。
     */
    private void resetMargin() {
        // The prev margins are cleared too, so the next gesture starts from the unzoomed layout;
        // the image then gives one brief pulse to 95% about the panel centre to show the reset.
        mDefaultButton.startAnimation(getVibrateAnimationSet(mDefaultButton));
        mLeftMargin = 0;
        mTopMargin = 0;
        mRightMargin = 0;
        mBottomMargin = 0;
        mParams.setMargins(mLeftMargin, mTopMargin, mRightMargin, mBottomMargin);
        mImageView.setLayoutParams(mParams);
        mPrevBottomMargin = mBottomMargin;
        mPrevTopMargin = mTopMargin;
        mPrevLeftMargin = mLeftMargin;
        mPrevRightMargin = mRightMargin;

        AnimationSet aniSet = new AnimationSet(false);

        ScaleAnimation scaleAni = new ScaleAnimation((float)1.0, (float) 0.95, (float)1.0, (float) 0.95, (float)(getWidth() / 2), (float)(getHeight() / 2));
        scaleAni.setInterpolator(new CycleInterpolator(1));
        scaleAni.setDuration(200);
        scaleAni.setStartOffset(0);
        aniSet.addAnimation(scaleAni);

        mImageView.startAnimation(aniSet);
        setDefaultButtonVisible();

    }

    /**
     * Closes any loading dialog first, so it goes away even when the load failed.
     */
    protected void setImage(Bitmap bitmap) {
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
        if(bitmap != null) {
            mAspect = (double)bitmap.getWidth() / (double)bitmap.getHeight();
            // recycle frees the previous bitmap's pixels, so that bitmap must not be drawn again
            // after this line.
            if(bmpOldBmp != null) bmpOldBmp.recycle();

            mImageView.setImageBitmap(bitmap);

            bmpOldBmp = bitmap;

        } else {

            // A null bitmap means the load failed; the listener, if set, is told, and mNowChanging
            // is still cleared below so stepping stays possible.
            if(mInterface != null) mInterface.OnErrorOccured();

        }
        mNowChanging = false;
    }

    /**
     * Returns the manager's result, or -1 when there is no manager.
     */
    public long erasePreviewPanel() {
        if(mManager != null) {
            return mManager.erasePictureGetManager();
        }
        return -1;
    }

    /**
     * Returns null when there is no manager; getOriginalVideoPath below does the same.
     */
    public String getCurrentFilePath() {
        if(mManager != null) {
            return mManager.getCurrentFilePath();
        }
        return null;
    }

    public String getOriginalVideoPath() {
        if(mManager != null) {
            return mManager.getOriginalVideoPath();
        }
        return null;
    }

    /**
     * Returns -1 when there is no manager.
     */
    public long getOriginalFrameNum() {
        if(mManager != null) {
            return mManager.getOriginalFrameNum();
        }
        return -1;
    }

    /**
     * Lets the panel's owner learn that an image could not be loaded.
     */
    public interface PreviewPanelInterface {
        public void OnErrorOccured();
    }
}
