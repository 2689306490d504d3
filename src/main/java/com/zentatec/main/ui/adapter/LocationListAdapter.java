package com.zentatec.main.ui.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zentatec.main.R;
import com.zentatec.main.core.Location;

/**
 * Adapter used for creting the view for a location element in search category.
 * 
 */
public class LocationListAdapter extends ArrayAdapter<Location> {

	/** The activity in which the created view will be displayed. */
	private Activity context;

	/** The list with the items from which is createf view. */
	private Location[] items;

	/**
	 * Constructor.
	 * 
	 * @param context
	 *            Reference to parent activity
	 * @param objects
	 *            Reference to the list with data for the view to be presented
	 */
	public LocationListAdapter(Activity context, Location[] objects) {
		super(context, R.layout.addressrow, objects);
		this.context = context;
		this.items = objects;
	}

	/**
	 * Generates the view for the request item in the list.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View singleRow;
		LayoutInflater inflater = context.getLayoutInflater();
		// The favourite layout with a name line is used only when the first name exists. Otherwise
		// the plain address layout is inflated.
		if (items[position].names != null && items[position].names.length > 0 && items[position].names[0] != null) {
			singleRow = inflater.inflate(R.layout.addressfavoriterow, null);
			((TextView) singleRow.findViewById(R.id.locationName)).setText(items[position].names[0]);
		} else {
			singleRow = inflater.inflate(R.layout.addressrow, null);
		}
		((TextView) singleRow.findViewById(R.id.street)).setText(items[position].address.street);
		((TextView) singleRow.findViewById(R.id.houseNumber)).setText(items[position].address.houseNumber);
		TextView zipTextView = (TextView) singleRow.findViewById(R.id.zip);
		zipTextView.setText(items[position].address.postalCode);
		// The zip view is hidden only when postalCode is non-null and blank. A null postalCode
		// leaves it visible.
		if (items[position].address.postalCode != null && items[position].address.postalCode.trim().length() <= 0) {
			zipTextView.setVisibility(View.GONE);
		}
		((TextView) singleRow.findViewById(R.id.city)).setText(items[position].address.city.trim());
		((TextView) singleRow.findViewById(R.id.country)).setText(items[position].address.country);

		// Even rows use btn_item_bg1 and odd rows btn_item_bg2, alternating row backgrounds.
		if (position % 2 == 0) {
			singleRow.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.btn_item_bg1));
		} else {
			singleRow.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.btn_item_bg2));
		}
		return (singleRow);
	}

}
