package com.zentatec.main.ui.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentatec.main.R;
import com.zentatec.main.ui.view.ImageTextView;

/**
 * Adapter used for generating the view for each item in option menus.
 * 
 */
public class IconTextAdapter extends ArrayAdapter<ImageTextView> {

    /** Reference to parent activity. */
    private Activity context;

    /** Reference to the list with the items which are placed in the menu. */
    private ImageTextView[] items;

    /**
     * Constructor.
     * 
     * @param context
     *            Reference to parent activity
     * @param objects
     *            Reference to the list with the items which are placed in the
     *            menu
     */
    public IconTextAdapter(Activity context, ImageTextView[] objects) {
        super(context, R.layout.row, objects);
        this.context = context;
        this.items = objects;
    }

    /**
     * Creates the view for each item in the option menu.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = context.getLayoutInflater();
        // convertView is ignored, so each call inflates a fresh row.
        View singleRow = inflater.inflate(R.layout.row, null);
        TextView label = (TextView) singleRow.findViewById(R.id.rowLabel);

        // Label and icon come from the same item. image is used as a drawable resource id.
        label.setText(items[position].text);

        ImageView iv = (ImageView) singleRow.findViewById(R.id.rowImage);
        iv.setImageResource(items[position].image);

        return (singleRow);
    }
}
