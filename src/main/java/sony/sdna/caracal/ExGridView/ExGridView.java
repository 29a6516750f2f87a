/*
 * A grid that shows an ordered list of views, with click handling and index bookkeeping for
 * SavedBall items. GridViewAdapter is built over the same ArrayList the grid edits, so every
 * mutation changes the list and then calls notifyDataSetChanged to redraw. A tapped cell is handed
 * back to its own SavedBall through onItemClicked. Inserting or removing by index also tells every
 * SavedBall the affected index, through renewIndex2 or renewIndex.
 */
package sony.sdna.caracal.ExGridView;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import java.util.ArrayList;

import sony.sdna.caracal.SavePanel.SavedBall;

public class ExGridView extends GridView{
	
	/**
	 * Shares mViewList with the grid, so list edits appear on screen only after
	 * notifyDataSetChanged.
	 */
	GridViewAdapter mGBAdapter;
	ArrayList<View> mViewList;
	
	public ExGridView(Context context, int column_num){
		super(context);
		setNumColumns(column_num);
		mViewList = new ArrayList<View>();
		mGBAdapter = new GridViewAdapter(mViewList);
		setAdapter(mGBAdapter);
		setOnItemClickListener(new GridView.OnItemClickListener(){	
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The parent is this grid, and its items come from the adapter, so every view
				// added here must be a SavedBall; a null item is ignored.
				ExGridView egv = (ExGridView)parent;
				SavedBall sb = (SavedBall)egv.getItemAtPosition(position);
				if (sb!= null){
					sb.onItemClicked(sb);
				}
			}
		});

	}
	
	public int getItemCount(){
		return mViewList.size();		
	}

	public View getItemByIndex(int index){
		return mViewList.get(index);
	}

	public void setItem(View view, boolean isSelected){
		mViewList.add(view);
		mGBAdapter.notifyDataSetChanged();
	}

	public void setItemToIndex(View view, int index){
		// Each existing item gets renewIndex2(index) while the list still has its old layout; only
		// then is the view inserted, which shifts later items right.
		for (int  i= 0; i< mViewList.size(); i++){
			((SavedBall)mViewList.get(i)).renewIndex2(index);
		}
    	// ArrayList.add throws IndexOutOfBoundsException when index is negative or greater than
    	// the size.
    	mViewList.add(index, view);
    	mGBAdapter.notifyDataSetChanged();
	}
	
	public void removeItem(View view){
		mViewList.remove(view);
		mGBAdapter.notifyDataSetChanged();
	}
	
	public void removeItemByIndex(int index){
		mViewList.remove(index);
		// The view is removed first, so only the remaining items are told the removed index
		// through renewIndex.
		for (int  i= 0; i< mViewList.size(); i++){
			((SavedBall)mViewList.get(i)).renewIndex(index);
		}
		mGBAdapter.notifyDataSetChanged();
	}
	
	public void removeAll(){
		mViewList.clear();		
        mGBAdapter.notifyDataSetChanged();
	}
	
}
