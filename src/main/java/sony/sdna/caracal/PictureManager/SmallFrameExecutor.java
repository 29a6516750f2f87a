/*
 * Runs queued tasks on worker threads in last-in, first-out order. execute pushes onto a Stack
 * guarded by its own monitor and wakes a worker, which pops the top and runs it outside the lock.
 * Tasks added with front false go to the bottom and run last. Workers take nothing while
 * Global.gNowAnimation is set, and eraseExecutor clears the stack and interrupts the first worker.
 */
package sony.sdna.caracal.PictureManager;

import java.util.Stack;

import sony.sdna.caracal.CaracalLog;
import sony.sdna.caracal.Global;

/**
 * スレッドプール。
 * 
 * スタックに積まれたRunnableを、ワーカースレッドがスタックの上から順に実行する。
 *
 */
public class SmallFrameExecutor {
	private final String LOG_TAG = "SmallFrameExecutor";
	
	private Stack<Runnable> mStack;
	private PoolWorker[] mThreads;
	
	/**
	 * コンストラクタ
	 * @param threadCount	スレッドプールの数（シングルスレッドなら 1 を指定）
	 */
	public SmallFrameExecutor(int threadCount){
		mStack = new Stack<Runnable>();
		
		mThreads = new PoolWorker[threadCount];
		for(int i=0 ; i<threadCount ; i++){
			mThreads[i] = new PoolWorker();
			mThreads[i].start();
		}
	}
	
	/**
	 * 保管されているスタックを全て削除し、ワーカースレッドに割り込みをかけて終了させる
	 */
	public void eraseExecutor(){
		deleteAll();
		mThreads[0].interrupt();
		mThreads = null;
	}
	
	/**
	 *　スレッドプール実行。バッファに貯めはじめる。
	 * @param r		実行するスレッド
	 * @param front	保管されているスタックの一番上に追加するか（false なら一番下に追加）
	 */
	public void execute(Runnable r, boolean front){
		try{
			synchronized(mStack){
				if (front) {
					mStack.push(r);
				} else {
					// Index 0 is the bottom, since pop takes from the end.
					mStack.add(0, r);
				}

				// Past 25 entries, each queued SmallFrameGetter whose isAlive() returns false is
				// dropped, and i steps back after every removal.
				if(mStack.size() > 25) {
					CaracalLog.v(LOG_TAG, "25 over! Now size:"+mStack.size());
					for(int i=0 ; i<mStack.size() ; i++){
						if(!((SmallFrameGetter)mStack.get(i)).isAlive()){
							mStack.remove(i);
							i--;
						}
					}
					CaracalLog.v(LOG_TAG, "Delete End");
				}

				// Wakes one worker waiting on the stack.
				mStack.notify();
			}
		}
		catch(Exception e){
		}
	}
	
	/**
	 * 保管されているRunnableを全て削除する(現在実行中のものを除く)
	 */
	public void deleteAll() {
		try {
			synchronized (mStack) {
				mStack.clear();
				mStack.notify();
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * バッファの中に入っている該当Runnableに対しRun（起動）を行うクラス
	 * 
	 *
	 */
	private class PoolWorker extends Thread{
		public void run(){
			boolean needDie = false;
			Runnable r = null;
			
			while(!needDie){
				// No task is taken while an animation runs. The worker re-checks every 100 ms, and an
				// interrupt meanwhile ends it.
				if(!Global.gNowAnimation){
					synchronized(mStack){
						while(mStack.isEmpty()){
							try{
								mStack.wait();
							}
							catch (InterruptedException e) {
								CaracalLog.printStackTrace(e);
								needDie = true;
								break;
							}
						}
						if(needDie) break;
						
						r = mStack.pop();
					}
					try{
						// The task runs outside the lock so execute is not blocked, and a
						// RuntimeException is only logged so the worker keeps going.
						r.run();
					}
					catch(RuntimeException e){
						CaracalLog.e(LOG_TAG, e.toString());
					}
				}
				else{
					try {
						synchronized (mStack) {
							mStack.wait(100);
						}
					} catch (InterruptedException e) {
						CaracalLog.printStackTrace(e);
						needDie = true;
					}
				}
			}
			CaracalLog.v(LOG_TAG, "bye-bye");
		}
	}
}
