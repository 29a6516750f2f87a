/*
 * A row that holds at most MAX_CAPACITY child views, with mNowCapacity counting them alongside
 * nViewList. addItem refuses a view once the row is full, which is how ExListView knows to try the
 * next row. When removeItem takes out the last view, the row asks its Remover to delete it.
 */
package sony.sdna.caracal.ExListView;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.symerel.framegrabber.R;

import java.util.ArrayList;

import sony.sdna.caracal.SavePanel.SavedBall;

public class ListLine extends LinearLayout{
	/**
	 * Default of 4; the constructor always replaces it with the caller's maximum.
	 */
	private int MAX_CAPACITY = 4;
	private int mNowCapacity = 0;
	private ArrayList<View> nViewList = new ArrayList<View>();
	private Remover mRemover;
	
	
	public ListLine(Context context, Remover remover, int max){
		super(context);
		MAX_CAPACITY = max;
		findViewById(R.layout.line);
		mRemover = remover;
	}
	
	public boolean addItem(View view){
		if(mNowCapacity < MAX_CAPACITY){
			addView(view);
			nViewList.add(view);
			mNowCapacity++;
			return true;
		}else{
			return false;
		}
	}

	public boolean removeItem(View view){
		for(int i = 0; i < nViewList.size(); i++){
			// Compares by identity; deleteColumn runs only after the view is detached and counted
			// out.
			if(nViewList.get(i) == view){
				this.removeView(view);
				nViewList.remove(view);
				mNowCapacity--;
				if(mNowCapacity == 0){
					mRemover.deleteColumn(this);
				}
				return true;
			}
		}
		return false;
	}
	
	public void removeAll(){
		// Views are always taken from the front and each must be a SavedBall, whose eraceSavedBall
		// runs before it leaves nViewList.
		while(nViewList.size() > 0){
			SavedBall sb = (SavedBall)nViewList.get(0);
			sb.eraceSavedBall();
			nViewList.remove(sb);
		}
	}
}
