/*
 * Binds settings headers to rows of a given layout resource. Recycled rows are reused through a
 * holder kept in each view's tag, so the icon and title views are looked up only once per inflated
 * row. When icons are shown, a header with no icon resource (zero) hides its icon view.
 */
package com.fensaren.kirolbet.preferences;

import android.content.Context;
import android.preference.PreferenceActivity.Header;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fensaren.av.main.R;

import java.util.List;

public class HeaderAdapter extends ArrayAdapter<Header> {
	private LayoutInflater inflater;
	private int layoutResId;
	private boolean showIcons;

	private static class ViewHolder {
		ImageView icon;
		TextView title;
	} // ViewHolder class
	
	public HeaderAdapter(Context context, List<Header> objects, int layoutResId, boolean showIcons) {
		// Resource id 0 is passed because getView is overridden and inflates layoutResId itself,
		// so the base class only keeps the list.
		super(context, 0, objects);
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.layoutResId = layoutResId;
		this.showIcons = showIcons;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		ViewHolder holder;

		if (convertView == null) {
			view = inflater.inflate(layoutResId, parent, false);
			holder = new ViewHolder();
			holder.icon = (ImageView) view.findViewById(R.id.icon);
			holder.title = (TextView) view.findViewById(R.id.title);
			// The holder travels with the view, so a recycled convertView gives back its child
			// views through getTag without another findViewById.
			view.setTag(holder);
		} else {
			view = convertView;
			holder = (ViewHolder) view.getTag();
		}

		// All view fields must be updated every time, because the view may be
		// recycled
		Header header = getItem(position);
		if (showIcons) { //Si se muestran iconos en el menu de ajustes:
			if (header.iconRes == 0)
				holder.icon.setVisibility(View.GONE);
			else {
				holder.icon.setVisibility(View.VISIBLE);
				holder.icon.setImageResource(header.iconRes);
			}
		} else {
			holder.icon.setImageResource(header.iconRes);
		}
		holder.title.setText(header.getTitle(getContext().getResources()));

		TextUtils.isEmpty(header.getSummary(getContext().getResources()));

		return view;
	}
}
