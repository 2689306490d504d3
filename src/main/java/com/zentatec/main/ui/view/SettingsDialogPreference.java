/*
 * A preference whose dialog shows the maps settings layout, with the map legal notice rendered
 * from an HTML string resource. The framework calls onCreateDialogView each time it builds the
 * dialog, and both constructors only pass through to DialogPreference.
 */
package com.zentatec.main.ui.view;

import android.content.Context;
import android.preference.DialogPreference;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.zentatec.main.R;

public class SettingsDialogPreference extends DialogPreference {
	
	
	public SettingsDialogPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public SettingsDialogPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected View onCreateDialogView() {
		LayoutInflater inflater = LayoutInflater.from(getContext());
		View rootView = inflater.inflate(R.layout.maps_settings, null);
		TextView mapLegalTextView = (TextView)rootView.findViewById(R.id.mapLegalText);
		
		mapLegalTextView.setText(Html.fromHtml(getContext().getResources().getString(R.string.settingsMapLegalInfoValue)));
		// Without LinkMovementMethod, the links produced by Html.fromHtml would be displayed but
		// would not respond to taps.
		mapLegalTextView.setMovementMethod(LinkMovementMethod.getInstance());
		
		return rootView;
	}
}
