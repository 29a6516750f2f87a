/*
 * Runs queued Runnables on a fixed set of worker threads that share one LinkedList, whose monitor
 * guards every queue access and carries the wait/notify signalling. execute keeps the queue short
 * and puts the newest job first, so workers take the latest request before an older one. Workers
 * stall, polling every 100 ms, while Global.gNowAnimation or Global.gIsTouchedRotateArea is set.
 * They exit when interrupted, which eraseExecutor does for all of them.
 */
package sony.sdna.caracal.PictureManager;

import java.util.LinkedList;

import sony.sdna.caracal.CaracalLog;
import sony.sdna.caracal.Global;

public class BigPicExecutor {

    private final String LOG_TAG = "WorkerExecutor";

    private PoolWorker[] mThreads;
    private LinkedList<Runnable> mQueue;

    // 前処理(スレッドの数作る)
    public BigPicExecutor(int nThread){
        mQueue     = new LinkedList<Runnable>();
        mThreads   = new PoolWorker[nThread];

        for (int i=0; i<nThread; i++) {
            mThreads[i] = new PoolWorker();
            mThreads[i].start();
        }
    }

    /**
     * Clears the queue and interrupts every worker. A worker ends at its next wait, paused or not.
     * mThreads is null afterwards.
     */
    public void eraseExecutor() {
        //すべて削除する
        deleteAll();
        //スレッドのやつも消す　undef(止める)
        for (PoolWorker worker : mThreads) {
            worker.interrupt();
        }
        mThreads = null;
    }

    //スレッド処理
    public void execute(Runnable r) {
        try {
            synchronized(mQueue) {
                //先頭の1件だけを残し、残りを末尾から削除する
                while(mQueue.size() > 1) {
                    mQueue.remove(mQueue.size() - 1);
                }
                //最初を追加
                mQueue.addFirst(r);
                // notify wakes a single waiting worker, enough for the one job just added.
                mQueue.notify();
            }
        }
        catch ( Exception e) {

        }
    }

    // リストの削除
    public void deleteAll() {
        try {
            synchronized(mQueue) {
                while(mQueue.size() > 0) {
                    mQueue.remove();
                }
                // A worker woken here finds the queue empty and waits again.
                mQueue.notify();
            }
        }
        catch ( Exception e) {

        }
    }

    private class PoolWorker extends Thread {
        public void run() {
            Runnable r;
            boolean isEnd = false;
            while (!isEnd) {
                //サムネタッチかフレーム移動状態だったら止める
                if( Global.gNowAnimation || Global.gIsTouchedRotateArea )
                {
                    try {
                        // タッチの終了を待つ
                        synchronized(mQueue) {
                            // While paused, the worker re-checks the flags every 100 ms. An
                            // interrupt here ends it, as on an empty queue.
                            mQueue.wait(100);
                        }
                    } catch (InterruptedException ignore) {
                        CaracalLog.printStackTrace(ignore);
                        isEnd = true;
                    }
                }
                //スレッドロック
                else{
                    synchronized(mQueue) {
                        while (mQueue.isEmpty()) {
                            try {
                                mQueue.wait();
                            } catch (InterruptedException ignore) {
                                CaracalLog.printStackTrace(ignore);
                                isEnd = true;
                                break;
                            }
                        }
                        if (isEnd) {
                            return;
                        }

                        r = mQueue.removeFirst();
                    }

                    // キューから取り出した処理を実行する
                    try {
                        // The job runs outside the lock so execute and other workers are not
                        // blocked; a RuntimeException is logged and the worker keeps looping.
                        r.run();
                    } catch (RuntimeException e) {
                        CaracalLog.e(LOG_TAG, e.toString());
                    }
                }
            }
        }
    }
}
