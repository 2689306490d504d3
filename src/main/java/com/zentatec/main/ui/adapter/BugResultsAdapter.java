package com.zentatec.main.ui.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zentatec.main.R;
import com.zentatec.main.core.OsmBug;

import java.text.SimpleDateFormat;

/**
 * Adapter used to create the view for each bug in the list
 * 
 */
public class BugResultsAdapter extends ArrayAdapter<OsmBug> {

    /** Reference to parent activity. */
    private Activity context;

    /** List with data to be shown. */
    private OsmBug[] items;

    /**
     * Constructor.
     * 
     * @param context
     *            Reference to parent activity
     * @param objects
     *            List with data to be shown
     */
    public BugResultsAdapter(Activity context, OsmBug[] objects) {
        super(context, R.layout.osmbugrow, objects);
        this.context = context;
        this.items = objects;
    }

    /**
     * Creates the view for an item in the list.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = context.getLayoutInflater();
        // convertView is not reused. Every call inflates a new row.
        View singleRow = inflater.inflate(R.layout.osmbugrow, null);

        TextView dateContainer = (TextView) singleRow.findViewById(R.id.bugDateContainer);
        // Formats weekday name, day, month and two-digit year using the default locale.
        dateContainer.setText(new SimpleDateFormat("EEEE, dd.MM.yy").format(items[position].date));

        // The date header appears on the first row and whenever the calendar date differs
        // from the row above. Consecutive bugs on the same date therefore share one header.
        if (position == 0) {
            dateContainer.setVisibility(View.VISIBLE);
        } else if (items[position - 1].date.getDate() != items[position].date.getDate()
                || items[position - 1].date.getMonth() != items[position].date.getMonth()
                || items[position - 1].date.getYear() != items[position].date.getYear()) {
            dateContainer.setVisibility(View.VISIBLE);
        } else {
            dateContainer.setVisibility(View.GONE);
        }
        // Even rows use btn_item_bg1 and odd rows btn_item_bg2, giving alternating stripes.
        if (position % 2 == 0) {
            singleRow.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.btn_item_bg1));
        } else {
            singleRow.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.btn_item_bg2));
        }

        TextView bugId = (TextView) singleRow.findViewById(R.id.bugsId);
        bugId.setText("#" + items[position].id + " ");

        TextView bugType = (TextView) singleRow.findViewById(R.id.bugsType);
        bugType.setText(items[position].type);

        TextView address = (TextView) singleRow.findViewById(R.id.bugsAddress);
        // Builds "street houseNumber, postalCode city". Null or empty parts are skipped, but each
        // later part keeps its own leading separator, so without a street the text starts with a
        // space.
        StringBuffer addressString = new StringBuffer();
        if (items[position].address.street != null && items[position].address.street.length() > 0) {
            addressString.append(items[position].address.street);
        }
        if (items[position].address.houseNumber != null && items[position].address.houseNumber.length() > 0) {
            addressString.append(" ").append(items[position].address.houseNumber);
        }
        if (items[position].address.postalCode != null && items[position].address.postalCode.length() > 0) {
            addressString.append(", ").append(items[position].address.postalCode);
        }
        if (items[position].address.city != null && items[position].address.city.length() > 0) {
            addressString.append(" ").append(items[position].address.city);
        }
        address.setText(addressString.toString());

        return (singleRow);
    }
}
