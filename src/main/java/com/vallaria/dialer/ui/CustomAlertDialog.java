/*
 * Builds and shows an AlertDialog in one static call from a title, a message, the cancel behaviour
 * and two optional buttons. The label helper supplies the platform's OK text for a button whose
 * label is empty.
 */
package com.vallaria.dialer.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class CustomAlertDialog {
	// Shows an alert with up to two buttons; a shown button with no text reads "OK".
	public static void showAlert(Context ctx, DialogInterface.OnClickListener positiveListener,
			DialogInterface.OnClickListener negativeListener, String title, String message, boolean showPositive,
			String positiveText, boolean showNegative, String negativeText, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx).setTitle(title).setMessage(message)
				.setCancelable(cancelable).setOnCancelListener(cancelListener);
		if (showPositive) {
			builder.setPositiveButton(label(ctx, positiveText), positiveListener);
		}
		if (showNegative) {
			builder.setNegativeButton(label(ctx, negativeText), negativeListener);
		}
		// show() both creates and displays the dialog, so callers keep no reference to it.
		builder.show();
	}

	private static String label(Context ctx, String text) {
		// A null label throws NullPointerException here, so a caller that shows a button must pass
		// at least an empty string.
		return text.isEmpty() ? ctx.getString(android.R.string.ok) : text;
	}
}
