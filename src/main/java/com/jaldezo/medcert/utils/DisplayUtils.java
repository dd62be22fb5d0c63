package com.jaldezo.medcert.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jaldezo.medcert.R;

public class DisplayUtils {
	
	/**
	 * Shows a dialog with a single button that only dismisses it.
	 */
	public static void showMessageDialog(Activity parent, String title, final String message,
			String closeButtonText) {
		new AlertDialog.Builder(parent)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(closeButtonText,
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int which) {
						dialog.dismiss();
					}
				}).show();

	}
	
	public static String getMessage(Activity parent, int stringId) {
		return parent.getResources().getString(stringId);
	}
	
	/**
	 * The layout must contain views with ids text and image. imageType is a drawable resource id
	 * shown beside the message.
	 */
	private static void showMessage(Activity parent, String message, int imageType) {
		// Inflate the toast_layout.xml as the layout for our custom
		// Toast view.
		LayoutInflater inflater = parent.getLayoutInflater();
		View toastLayout = inflater.inflate(R.layout.toast_layout,
				(ViewGroup) parent.findViewById(R.id.toast_layout_root));

		// Set the Text to show in TextView.
		TextView toastText = (TextView) toastLayout.findViewById(R.id.text);
		toastText.setText(message);

		// Set the image into ImageView.
		ImageView image = (ImageView) toastLayout.findViewById(R.id.image);
		image.setImageResource(imageType);

		// Creates the custom Toast view.
		Toast toast = new Toast(parent.getApplicationContext());

		// Set Toast gravity. This centers the Toast vertically on the screen.
		toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);

		// Sets the duration of the Toast.
		toast.setDuration(Toast.LENGTH_LONG);

		// Set the content view for the Toast.
		toast.setView(toastLayout);

		// Display the Toast onto the screen.
		toast.show();
	}
	
	public static void showAlertMessage(Activity parent, String message) {
		showMessage(parent, message, R.drawable.stop);
	}
	
	public static void showWarningMessage(Activity parent, String message) {
		showMessage(parent, message, R.drawable.warning);
	}

	/**
	 * Shows a short notice, then opens the store listing for the pro package through the market:
	 * scheme. startActivity throws ActivityNotFoundException if no installed app handles that URI.
	 */
	public static void showBuyMessage(Activity parent) {
		
		Toast.makeText(parent, getMessage(parent, R.string.functionNotAvailable) + " " + getMessage(parent, R.string.buy),
			Toast.LENGTH_SHORT).show();
			
		Uri marketUri = Uri.parse("market://details" +
				"?id=com.jaldezo.medcertpro");
		Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
		parent.startActivity(marketIntent);

	}

}
