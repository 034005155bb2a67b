/*
 * Static helpers for activities: a connectivity check, a one-button alert that can close its
 * activity, and a pass that redraws a TextView's links without underlines. They keep no state.
 */
package vn.com.renlera.idd1714.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.URLSpan;
import android.widget.TextView;

public class Utils {

	/** Whether the active network is connected. */
	public static boolean haveInternet(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// A null info means no network is active; both null and not-connected give false.
		return info != null && info.isConnected();
	}

	/** An alert with an OK button; when finish is set, OK closes the activity. */
	public static void showDefaultAlertDialog(final Activity activity, String title,
			String message, final boolean finish) {
		new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// finish is read when OK is pressed; with false, only the dialog closes.
						if (finish)
							activity.finish();
					}
				}).show();
	}

	/** Keeps the links of the text view but draws them without underline. */
	public static void stripUnderlines(TextView textView) {
		Spannable s = new SpannableString(textView.getText());
		// Each URLSpan is swapped, at the same start and end, for a subclass with the same URL
		// whose drawing applies the normal link style and then turns the underline off.
		for (URLSpan span : s.getSpans(0, s.length(), URLSpan.class)) {
			int start = s.getSpanStart(span);
			int end = s.getSpanEnd(span);
			s.removeSpan(span);
			s.setSpan(new URLSpan(span.getURL()) {
				@Override
				public void updateDrawState(TextPaint ds) {
					super.updateDrawState(ds);
					ds.setUnderlineText(false);
				}
			}, start, end, 0);
		}
		// The edited copy takes effect only once it is set back on the view.
		textView.setText(s);
	}
}
