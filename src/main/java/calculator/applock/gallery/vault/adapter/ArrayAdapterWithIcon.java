/*
 * Lists PackageInfo entries, with each row showing the app's label and icon loaded through the
 * PackageManager. getView inflates a new select_applist_item row on every call and fills its text
 * and image views from the item's ApplicationInfo.
 */
package calculator.applock.gallery.vault.adapter;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import calculator.applock.gallery.vault.R;

import java.util.List;

public class ArrayAdapterWithIcon extends ArrayAdapter<PackageInfo> {

	private List<PackageInfo> images;

	public ArrayAdapterWithIcon(Context context, List<PackageInfo> items) {
		super(context, R.layout.select_applist_item, items);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.select_applist_item, parent, false);
		TextView textView = (TextView) view.findViewById(R.id.text_app_name);
		// Label and icon both come from applicationInfo, so an item whose applicationInfo is null
		// throws here.
		textView.setText(getItem(position).applicationInfo.loadLabel(getContext().getPackageManager()).toString());

		Drawable icon = getItem(position).applicationInfo.loadIcon(getContext().getPackageManager());
		ImageView imageView = (ImageView) view.findViewById(R.id.image_app_icon);
		imageView.setImageDrawable(icon);


		// Twelve dp are converted to pixels for the current density, so a screen of density 2.0
		// gets 24 px.
		textView.setCompoundDrawablePadding(
				(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
						getContext().getResources().getDisplayMetrics()));
		return view;
	}
}
