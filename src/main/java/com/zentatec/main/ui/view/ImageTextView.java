/*
 * Holds constructor-supplied text and image values in public fields and adds no drawing of its
 * own.
 */
package com.zentatec.main.ui.view;

import android.content.Context;
import android.view.View;

public class ImageTextView extends View {
	

	public int image;
	public String text;
	
	public ImageTextView(Context context, String text, int image) {
		super(context);
		this.image = image;
		this.text = text;
	}
}
