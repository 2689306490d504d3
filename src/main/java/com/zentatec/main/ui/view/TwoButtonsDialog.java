/*
 * Sets an info icon, a message and yes and no buttons on an AlertDialog.Builder. Both buttons
 * report to the same listener, which tells them apart by its which argument.
 */
package com.zentatec.main.ui.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Builder for alert dialogs with two buttons.
 */
public class TwoButtonsDialog extends AlertDialog.Builder {
	
	public TwoButtonsDialog(Context context, String messageString, String yesButtonTitle, String noButtonTitle, DialogInterface.OnClickListener listener) {
		super(context);
		setIcon(android.R.drawable.ic_dialog_info);
		setMessage(messageString);
		setPositiveButton(yesButtonTitle, listener);
		setNegativeButton(noButtonTitle, listener);
	}
	
}
