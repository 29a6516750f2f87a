package sony.sdna.caracal.ExGridView;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * Adapter over the grid's own view list: each cell is the view itself, so getItem returns that
 * view (ExGridView's click handler casts it to SavedBall).
 */
class GridViewAdapter extends BaseAdapter {
	private ArrayList<View> mViewList;

	public GridViewAdapter(ArrayList<View> list){
		mViewList = list;
	}

	@Override
	public int getCount() {
		return mViewList.size();
	}

	@Override
	public Object getItem(int position) {
		return mViewList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return mViewList.get(position);
	}
}
