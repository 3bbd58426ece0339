// Stand-in for the FancyCoverFlow library (at.technikum.mti.fancycoverflow): the adapter of a
// cover flow; each item is the subclass's cover flow item.
package at.technikum.mti.fancycoverflow;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public abstract class FancyCoverFlowAdapter extends BaseAdapter {

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		return getCoverFlowItem(position, convertView, parent);
	}

	public abstract View getCoverFlowItem(int position, View reusableView, ViewGroup parent);
}
