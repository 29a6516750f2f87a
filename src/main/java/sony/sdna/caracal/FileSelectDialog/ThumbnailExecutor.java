/*
 * Runs Runnable jobs on a fixed set of PoolWorker threads, which take them in FIFO order from one
 * LinkedList. The list's monitor guards the list itself and every wait and notify. execute appends
 * a job and wakes one worker, and deleteAll empties the queue. Workers hold off while
 * Global.gNowAnimation or Global.gIsTouchedRotateArea is set, checking again every 100 ms.
 * eraseExecutor ends the worker at index 0 and leaves the executor without threads.
 */
package sony.sdna.caracal.FileSelectDialog;

import java.util.LinkedList;

import sony.sdna.caracal.CaracalLog;
import sony.sdna.caracal.Global;

///////////////////////////////////////////////////////////////////////////////////////////////////////////
// スレッドを制御するクラス
///////////////////////////////////////////////////////////////////////////////////////////////////////////
public class ThumbnailExecutor
{
	private final String LOG_TAG = "FileSelectDialog";	// ログ取得用タグ
	
	int mThreadsNum = 1;								// スレッドの数
	private LinkedList<Runnable> mQueue;				// サムネイル作成の実行待ち行列
	private PoolWorker[] mThreads;						// サムネイル作成スレッド

	public ThumbnailExecutor( int threadCount )
	{
		mThreadsNum = threadCount;
		mQueue = new LinkedList<Runnable>();
		mThreads = new PoolWorker[threadCount];
		
		for( int i=0; i<threadCount; i++ )
		{
			mThreads[i] = new PoolWorker();
			mThreads[i].start();
		}
	}
	
	/* The running job, if any, is waited for, so what it uses can be released afterwards. */
	public void eraseExecutor( )
	{
		deleteAll();
		// Only the first worker is interrupted and joined, which covers the pool of one that
		// ThumbnailCreator builds.
		mThreads[0].interrupt();
		try
		{
			mThreads[0].join();
		}
		catch( InterruptedException e )
		{
			CaracalLog.printStackTrace(e);
		}
		mThreads = null;
	}
	
	public int execCount()
	{
		// Counts queued jobs only, not a job a worker is running.
		return mQueue.size();
	}

	/* サムネイル作成をスレッドに実行させる */
	public void execute( Runnable task )
	{
		try
		{
			/* キューに実行ジョブを追加 */
			synchronized( mQueue )
			{
				mQueue.addLast(task);
				// One notify is enough because each job is taken by exactly one worker.
				mQueue.notify();
			}
		}
		catch( Exception e )
		{}
	}
	
	/* キュー上に残っているサムネイル生成ジョブをすべて削除する */
	public void deleteAll()
	{
		try
		{
			/* すべて削除 */
			synchronized( mQueue )
			{
				while( mQueue.size() > 0 )
					mQueue.remove();
				// A worker woken here finds the queue empty and goes back to waiting.
				mQueue.notify();
			}
		}
		catch( Exception e )
		{}
	}
	
	/* サムネイル作成実行用のスレッド */
	private class PoolWorker extends Thread
	{
		@Override
		public void run()
		{
			Runnable r = null;
			boolean thrdFlag = false;

			while( thrdFlag==false )
			{
				if( Global.gNowAnimation == true || Global.gIsTouchedRotateArea == true )
				{
					try
					{
						// アニメーション中は実行しない(100ms毎に復帰するかチェック)
						LinkedList<Runnable> lQueue = mQueue;
						synchronized( lQueue )
						{
							// The timed wait also ends early on a notify from execute, and the
							// flags are checked again on each pass.
							lQueue.wait( 100 );
						}
						
					}
					catch (InterruptedException e)
					{
						CaracalLog.printStackTrace(e);
						thrdFlag = true;
					}
					continue;
				}
				
				/* 実行待ちキューが空の間は待機し、スレッドが中断されたら終了する */
				synchronized( mQueue )
				{
					// This is a loop rather than an if because deleteAll also notifies while the
					// queue is empty.
					while( mQueue.isEmpty() )
					{
						try
						{
							mQueue.wait();
						}
						catch( InterruptedException e )
						{
							CaracalLog.e( LOG_TAG, "ThumbnailExecutor: " + e.toString() );
							// An interrupt while waiting, here or while paused, ends this
							// thread.
							thrdFlag = true;
							break;
						}
					}
					if( thrdFlag )
						return;
					r = mQueue.removeFirst();
				}
				
				/* 実行待ち行列からジョブを取り出して実行 */
				try
				{
					// The job runs outside the lock, so execute and deleteAll are not blocked
					// meanwhile; a RuntimeException is logged and the worker takes the next job.
					// An interrupt during a job leaves the interrupt status set unless the job
					// clears it, so the next wait throws and the thread ends.
					r.run();
				}
				catch( RuntimeException e )
				{
					CaracalLog.e( LOG_TAG, "ThumbnailExecutor: " + e.toString() );
				}
			}
		}
	}
}
