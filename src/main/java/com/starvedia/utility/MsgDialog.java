package com.starvedia.utility;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/** A message box with one button. */
public class MsgDialog {
	private final AlertDialog.Builder builder;

	/** The message with an OK button that just closes it. */
	public MsgDialog(Context context, int messageId) {
		this(context, -1, messageId, true, android.R.string.ok, null);
	}

	/** titleId -1 shows no title. */
	public MsgDialog(Context context, int titleId, int messageId, boolean cancelable, int buttonTextId,
			DialogInterface.OnClickListener listener) {
		builder = new AlertDialog.Builder(context).setMessage(messageId).setCancelable(cancelable)
				.setPositiveButton(buttonTextId, listener);
		if (titleId != -1) builder.setTitle(titleId);
	}

	public void Show() {
		builder.create().show();
	}
}
