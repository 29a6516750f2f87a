/*
 * Runs tasks on a fixed set of worker threads that take work from a shared Stack. The stack holds
 * at most one pending task, because execute discards waiting tasks before pushing. So after the
 * current task only the newest request runs. Workers wait on the stack's monitor and are woken by
 * the notify calls in execute and deleteAll. eraseExecutor clears pending work, then interrupts
 * and joins the worker at index 0, the only one PictureGetManager creates.
 */
package sony.sdna.caracal.PicturePreview;

import java.util.Stack;

import sony.sdna.caracal.CaracalLog;

public class PictureGetPool {
    private final String LOG_TAG = "PicturePreview";
    private PoolWorker[] mThreads;
    private Stack<Runnable> mStack;

    /**
     * コンストラクタ
     *
     * @param numThreads ワーカースレッド数
     */
    PictureGetPool(int numThreads) {
        CaracalLog.v(LOG_TAG, "PictureGetPool::create");
        mStack = new Stack<Runnable>();
        this.mThreads = new PoolWorker[numThreads];
        for (int i = 0; i < numThreads; i++) {
            this.mThreads[i] = new PoolWorker();
            this.mThreads[i].start();
        }
    }

    @Override
    public void finalize() {
        CaracalLog.v(LOG_TAG, "PictureGetPool::finalize");
    }

    //スレッドにinterruptをかける
    public void eraseExecutor() {
        this.deleteAll();
        // A waiting worker gets InterruptedException from wait and returns. A worker busy in a
        // task keeps the interrupt flag set, so its next wait on the now empty stack throws at
        // once and the loop ends after that task.
        this.mThreads[0].interrupt();
        // A running task is waited for, so the caller can release what it uses.
        try {
            this.mThreads[0].join();
        } catch (InterruptedException e) {
            CaracalLog.printStackTrace(e);
        }
        this.mThreads = null;
    }

    //処理の追加（待ち中の処理は捨てて最新のものだけ残す）
    public void execute(Runnable r) {
        try {
            synchronized (mStack) {
                // Waiting tasks are dropped; if three steps are queued while a decode runs, only
                // the third frame is decoded next.
                while (mStack.size() > 0) {
                    mStack.remove(0);
                }
                mStack.push(r);
                mStack.notify();
            }
        } catch (Exception e) {
        }
    }

    //処理の削除
    public void deleteAll() {
        try {
            synchronized (mStack) {
                mStack.clear();
                // A worker woken with an empty stack goes back to waiting in its while loop.
                mStack.notify();
            }
        } catch (Exception e) {
        }
    }

    //アクション用スレッドの実体
    private class PoolWorker extends Thread {
        public void run() {
            boolean isInterrupted = false;
            while (!isInterrupted) {
                Runnable r;
                synchronized (mStack) {
                    //処理要求がこないかぎり待機ループ
                    while (mStack.isEmpty()) {
                        try {
                            mStack.wait();
                        } catch (InterruptedException ie) {
                            CaracalLog.printStackTrace(ie);
                            isInterrupted = true;
                            break;
                        }
                    }
                    if (isInterrupted) {
                        return;
                    }
                    // The task runs outside the lock, so execute and deleteAll are not blocked
                    // during a decode.
                    r = mStack.pop();
                }

                // A RuntimeException from a task is dropped and the worker goes on to the next
                // task.
                try {
                    r.run();  // 処理実体の実行
                } catch (RuntimeException e) {
                }
            }
        }
    }
}
