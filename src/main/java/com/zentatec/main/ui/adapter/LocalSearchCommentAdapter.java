package com.zentatec.main.ui.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentatec.main.R;
import com.zentatec.main.core.Comment;
import com.zentatec.main.core.ComunityUser;
import com.zentatec.main.util.StringUtils;

/**
 * Adapter used for offerting comments as advise item in local search.
 * 
 */
public class LocalSearchCommentAdapter extends ArrayAdapter<Comment> {

	/** The users who wrote the comments */
	private ComunityUser[] users;

	/** Refference to parent activity. */
	private Activity context;

	/** Refference to the list of comments from which are generated the view */
	private Comment[] items;

	/**
	 * Constructor.
	 * 
	 * @param context
	 *            Refference to parent activity
	 * @param objects
	 *            Refference to the list of comments from which are generated
	 *            the view
	 */
	public LocalSearchCommentAdapter(Activity context, Comment[] objects,
			ComunityUser[] users) {
		super(context, R.layout.localsearchcomment, objects);
		this.context = context;
		this.items = objects;
		this.users = users;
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
		// Math.round rounds half up, so 2.5 becomes 3 and 0.4 becomes 0. Any rounded value outside
		// 1 to 5, including negatives, shows rating_0. The view argument is not read.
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
	 * Generates the view for the comment from list.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = context.getLayoutInflater();
		// A new row is inflated on every call, and convertView is not reused.
		View row = inflater.inflate(R.layout.localsearchcommentrow, null);

		long userID = items[position].userID;

		ComunityUser author = null;

		// Linear search over users. The first user whose userID matches the comment's author is
		// taken.
		for (int i = 0; i < users.length; i++) {
			if (users[i].userID == userID) {
				author = users[i];
				break;
			}
		}

		ImageView authorImage = (ImageView) row
				.findViewById(R.id.CommentAuthorImage);
		// The author's picture is only set when an image exists. Otherwise the layout's default
		// stays.
		if (author.image != null) {
			authorImage.setImageBitmap(author.image.getBitmap());
		}

		TextView usernameTextView = (TextView) row
				.findViewById(R.id.CommentAuthorName);
		usernameTextView.setText(author.username);

		TextView titleTextView = (TextView) row
				.findViewById(R.id.CommentTitle);
		titleTextView.setText(items[position].subject);

		TextView contentTextView = (TextView) row
				.findViewById(R.id.CommentText);
		contentTextView.setText(items[position].text);

		TextView dateTextView = (TextView) row.findViewById(R.id.CommentDate);
		// Shows the time elapsed from the comment's date until now, not the date itself.
		dateTextView.setText(StringUtils.getTimeBetweenTwoDates(System
				.currentTimeMillis(), items[position].date, context));

		row.setVisibility(View.VISIBLE);
		// Odd rows get ListRowBg1 and even rows ListRowBg2.
		if (position % 2 == 1) {
			row.setBackgroundColor(context.getResources().getColor(
					R.color.ListRowBg1));
		} else {
			row.setBackgroundColor(context.getResources().getColor(
					R.color.ListRowBg2));
		}

		return row;
	}
}
