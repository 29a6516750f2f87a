/*
 * Adapts a list of ListLine rows to a ListView: each row is itself the view, returned as both item
 * and cell. The convertView is ignored, so a row is never recycled and keeps its own children.
 */
package sony.sdna.caracal.ExListView;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * Adapter over the list's rows: each row is its ListLine.
 */
class ColumnAdapter extends BaseAdapter {
	private ArrayList<ListLine> mColumnList;

	public ColumnAdapter(ArrayList<ListLine> list){
		mColumnList = list;
	}

	@Override
	public int getCount() {
		return mColumnList.size();
	}

	@Override
	public Object getItem(int position) {
		return mColumnList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return mColumnList.get(position);
	}
}
