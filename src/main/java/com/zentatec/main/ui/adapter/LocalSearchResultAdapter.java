package com.zentatec.main.ui.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentatec.main.R;
import com.zentatec.main.core.LocalSearchPOI;
import com.zentatec.main.core.advisor.Advice;

/**
 * Adapter used for offerting a POI as advise item in local search.
 * 
 */
public class LocalSearchResultAdapter extends ArrayAdapter<LocalSearchPOI> {

	/** Refference to parent activity. */
	private Activity context;

	/** Refference to the list of POIs from which are generated the view */
	private LocalSearchPOI[] items;

	/**
	 * Constructor.
	 * 
	 * @param context
	 *            Refference to parent activity
	 * @param objects
	 *            Refference to the list of POIs from which are generated the
	 *            view
	 */
	public LocalSearchResultAdapter(Activity context, LocalSearchPOI[] objects) {
		super(context, R.layout.localsearchrow, objects);
		this.context = context;
		this.items = objects;
	}

	/**
	 * Sets the right rating image based on the received rating.
	 * 
	 * @param view
	 *            The view in which the image is set
	 * @param rating
	 *            The rating
	 * @param imageView
	 *            Refference to the view that displays the rating
	 */
	public static void setRatingImage(View view, float rating,
			ImageView imageView) {
		switch (Math.round(rating)) {
		case 1:
			imageView.setImageResource(R.drawable.rating_1);
			break;
		case 2:
			imageView.setImageResource(R.drawable.rating_2);
			break;
		case 3:
			imageView.setImageResource(R.drawable.rating_3);
			break;
		case 4:
			imageView.setImageResource(R.drawable.rating_4);
			break;
		case 5:
			imageView.setImageResource(R.drawable.rating_5);
			break;
		default:
			imageView.setImageResource(R.drawable.rating_0);
		}
	}

	/**
	 * Generates the view for the POI from list.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = context.getLayoutInflater();
		// A new row is inflated on every call, and convertView is not reused.
		View singleRow = inflater.inflate(R.layout.localsearchrow, null);

		TextView poiName = (TextView) singleRow.findViewById(R.id.poiName);
		poiName.setText(items[position].poiName);

		TextView distanceText = (TextView) singleRow.findViewById(R.id.distance);
		// The distance text is formatted with the activity's resources.
		distanceText.setText(Advice.formatLength(items[position].distance,
				context.getResources()));

		// With no comments the block is made INVISIBLE rather than GONE, so it still takes its
		// space and rows keep the same layout.
		if (items[position].numberOfComments > 0) {
			TextView commentsText = (TextView) singleRow
					.findViewById(R.id.comments);
			commentsText.setText(items[position].numberOfComments + "");
		} else {
			View commentsBlock = singleRow.findViewById(R.id.commentsBlock);
			commentsBlock.setVisibility(View.INVISIBLE);
		}

		ImageView poiImage = (ImageView) singleRow.findViewById(R.id.poiImage);
		// Falls back to the nopoi drawable when the POI has no small image.
		if (items[position].smallImage != null) {
			poiImage.setImageBitmap(items[position].smallImage.getBitmap());
		} else {
			poiImage.setImageResource(R.drawable.nopoi);
		}

		ImageView ratingImage = (ImageView) singleRow
				.findViewById(R.id.ratingImage);
		// ratingAverage is divided by 100 before setRatingImage rounds it. For example, 500 gives
		// 5 and shows rating_5.
		setRatingImage(singleRow, items[position].ratingAverage / 100,
				ratingImage);

		TextView description = (TextView) singleRow
				.findViewById(R.id.poiDescription);
		// The two info fields are joined with a space. trim() drops that space when either field
		// is empty.
		String descriptionText = items[position].info1 + " "
				+ items[position].info2;
		description.setText(descriptionText.trim());

		// Even rows use btn_item_bg1 and odd rows btn_item_bg2.
		if (position % 2 == 0) {
			singleRow.setBackgroundDrawable(context.getResources().getDrawable(
					R.drawable.btn_item_bg1));
		} else {
			singleRow.setBackgroundDrawable(context.getResources().getDrawable(
					R.drawable.btn_item_bg2));
		}
		return (singleRow);
	}
}
