/*
 * A vertical list whose rows are ListLine layouts, each holding up to mMaxCapacity views side by
 * side. setItem puts a view in the first row that has room and creates a new row only when all
 * rows are full. The list is the Remover for its rows: a row that empties calls deleteColumn and
 * is dropped through ColumnAdapter, which shares mColumnList.
 */
package sony.sdna.caracal.ExListView;

import android.content.Context;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;

public class ExListView extends ListView implements Remover{
	private int mMaxCapacity;
	private ArrayList<ListLine> mColumnList;
	private ColumnAdapter mColumnAdapter;
	private Context mContext;
	
	public ExListView(Context context, int max){
		super(context);
		mMaxCapacity = max;
		mContext = context;
		mColumnList = new ArrayList<ListLine>();
		mColumnAdapter = new ColumnAdapter(mColumnList);
		// A null divider removes the lines drawn between rows.
		setDivider(null);
		setAdapter(mColumnAdapter);
	}

	public boolean setItem(View view, boolean follow_latest){
		// Rows are scanned from the top, so room left by removals is filled before a new row is
		// made; with a capacity of 1 every call ends by appending a row.
		for(int i = 0; i < mColumnList.size(); i++){
			if(mColumnList.get(i).addItem(view)){
				if(follow_latest){
					// This scrolls to the last row even when the view went into an earlier row.
					this.setSelection(mColumnList.size() - 1);
					invalidate();
				}
				return true;
			}
		}
		ListLine ll = new ListLine(mContext, this, mMaxCapacity);
		ll.addItem(view);
		mColumnList.add(ll);
		mColumnAdapter.notifyDataSetChanged();
		if(follow_latest){
			this.setSelection(mColumnList.size() - 1);
		}
		invalidateViews();
		return true;
	}
	
	public boolean removeItem(View view){
		
		return true;
	}
	
	/**
	 * Called by a ListLine once its last view has been removed. The row leaves through the
	 * adapter, as a list view takes no direct child removal.
	 */
	public void deleteColumn(ListLine line){
		mColumnList.remove(line);
		mColumnAdapter.notifyDataSetChanged();
	}
	
	public void removeAll(){
		// Each row's views are cleared before the row leaves the list; rows are removed here
		// directly rather than through deleteColumn, and the adapter is notified once at the end.
		while(mColumnList.size() > 0){
			ListLine line = mColumnList.get(0);
			line.removeAll();
			mColumnList.remove(line);			
		}
		mColumnAdapter.notifyDataSetChanged();
	}
}
