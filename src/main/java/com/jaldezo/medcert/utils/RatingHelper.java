package com.jaldezo.medcert.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jaldezo.medcert.R;

/**
 * Decides on each launch whether to show the rating dialog. A 'rated' flag is checked before
 * 'remind later', and 'remind later' before the first-launch counters. 'Never show again' stops
 * all counting.
 */
public class RatingHelper {
	// Set of constants for shared preferences
	private static final int LAUNCHES_FIRSTPROMPT = 2;

	/**
	 * Launch thresholds are compared with >=. They count from the launch that entered the current
	 * state, and a prompt needs both the launch count and the day count.
	 */
	private static final int LAUNCHES_REMIND = 3;
	private static final int LAUNCHES_RATED = 30;

	/**
	 * Days become milliseconds in int arithmetic. 15 days is 1,296,000,000 ms, below
	 * 2,147,483,647, so these values must stay at 24 days or less.
	 */
	private static final int DAYS_FIRSTPROMPT = 2;
	private static final int DAYS_REMINDPROMPT = 3;
	private static final int DAYS_RATEDPROMPT = 15;

	private static final String COUNT_APPLAUNCH = "app_launch_count";
	private static final String DATE_FIRSTLAUNCH = "app_first_launch";
	private static final String COUNT_REMINDLAUNCH = "remind_launch_count";
	private static final String DATE_REMINDSTART = "remind_start_date";
	private static final String COUNT_RATEDLAUNCH = "rated_launch_count";
	private static final String DATE_RATEDSTART = "rated_start_date";

	private static final String RATE_DONTSHOW = "rate_dontshowagain";
	private static final String RATE_REMIND = "rate_remindlater";
	private static final String RATE_CLICKEDRATE = "rate_clickedrated";

	/**
	 * Every clear/add helper commits by itself, so it also writes any puts already pending on the
	 * shared editor.
	 */
	private static void clearFirstLaunchPrefs(Editor editor) {
		// Delete all 'first launch' preferences
		editor.remove(COUNT_APPLAUNCH);
		editor.remove(DATE_FIRSTLAUNCH);
		editor.commit();
	}

	private static void clearRemindPrefs(Editor editor) {
		// Delete all 'remind later' preferences
		editor.remove(RATE_REMIND);
		editor.remove(COUNT_REMINDLAUNCH);
		editor.remove(DATE_REMINDSTART);
		editor.commit();
	}

	private static void clearRatedPrefs(Editor editor) {
		// Delete all 'user has rated' preferences
		editor.remove(RATE_CLICKEDRATE);
		editor.remove(COUNT_RATEDLAUNCH);
		editor.remove(DATE_RATEDSTART);
		editor.commit();
	}

	private static void addRemindPrefs(Editor editor) {
		// Save preferences for 'remind later' choice
		editor.putBoolean(RATE_REMIND, true);
		editor.putLong(DATE_REMINDSTART, System.currentTimeMillis());
		editor.commit();
	}

	private static void addRatedPrefs(Editor editor) {
		// Save preferences for 'already rated' choice
		editor.putBoolean(RATE_CLICKEDRATE, true);
		editor.putLong(DATE_RATEDSTART, System.currentTimeMillis());
		editor.commit();
	}

	/**
	 * Removing the remind and rated keys leaves only the 'never show' flag among the dialog
	 * states.
	 */
	private static void addDontShowPref(Editor editor) {
		// Clear other prefs, save pref for 'never show again'
		clearRemindPrefs(editor);
		clearRatedPrefs(editor);
		editor.putBoolean(RATE_DONTSHOW, true);
		editor.commit();
	}

	/**
	 * Call once per app start. Each path either commits the incremented count or passes the editor
	 * to showRateDialog.
	 */
	public static void app_launched(Context mContext) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);

		// Check 'never show again' preference
		boolean dontshowagain_pref = prefs.getBoolean(RATE_DONTSHOW, false);
		if (dontshowagain_pref == false) {

			// Get data from SharedPrefs - number of app launches, date of first
			// launch, 'remind later', and 'already rated'
			long launch_count_applaunch = prefs.getLong(COUNT_APPLAUNCH, 0);
			long launch_count_postremind = prefs.getLong(COUNT_REMINDLAUNCH, 0);
			long launch_count_postrated = prefs.getLong(COUNT_RATEDLAUNCH, 0);
			// A stored date of 0 means the current state has no start yet, so the first launch
			// counted in that state stamps it.
			long date_firstLaunch = prefs.getLong(DATE_FIRSTLAUNCH, 0);
			long date_postremind = prefs.getLong(DATE_REMINDSTART, 0);
			long date_postrated = prefs.getLong(DATE_RATEDSTART, 0);
			SharedPreferences.Editor editor;

			// If user already rated by clicking rating link, increment launches
			// and check if the 30 launches and 15 days have passed
			if (prefs.getBoolean(RATE_CLICKEDRATE, false)) {
				editor = prefs.edit();
				launch_count_postrated++;
				editor.putLong(COUNT_RATEDLAUNCH, launch_count_postrated);
				if (date_postrated == 0) {
					date_postrated = System.currentTimeMillis();
					editor.putLong(DATE_RATEDSTART, date_postrated);
				}
				// After rating, the dialog returns no sooner than the 30th launch and 15 days
				// after the first launch counted in that state.
				if (launch_count_postrated >= LAUNCHES_RATED) {
					if (System.currentTimeMillis() >= date_postrated + (DAYS_RATEDPROMPT * 24 * 60 * 60 * 1000)) {
						// Clear 'rated already' prefernces and show dailog - if
						// they still refuse to do
						// rate, 'do not show again' will get
						// set later in the dialog
						clearRatedPrefs(editor);
						// The rated keys are cleared and committed first. If the dialog closes
						// without a button, later launches fall to the first-launch branch. Its
						// counters were removed when rate was clicked, so it starts again from
						// zero.
						showRateDialog(mContext, editor);
					} else {
						// Do nothing, not enough time or launches since ' rate
						// clicked'
						editor.commit();
					}
				} else {
					// Do nothing, not enough time or launches since rate
					// clicked'
					editor.commit();
				}
			}
			// If user chose to be reminded later, increment launches and check
			// if
			// rest of the conditions have passed (remind later conditions
			// refer to launches and days)
			else if (prefs.getBoolean(RATE_REMIND, false)) {
				editor = prefs.edit();
				launch_count_postremind++;
				editor.putLong(COUNT_REMINDLAUNCH, launch_count_postremind);
				if (date_postremind == 0) {
					date_postremind = System.currentTimeMillis();
					editor.putLong(DATE_REMINDSTART, date_postremind);
				}
				if (launch_count_postremind >= LAUNCHES_REMIND) {
					if (System.currentTimeMillis() >= date_postremind + (DAYS_REMINDPROMPT * 24 * 60 * 60 * 1000)) {
						// Clear 'remind me later' prefernces and show dailog -
						// if they still refuse to do
						// rate, 'do not show again' will get
						// set later in the dialog
						clearRemindPrefs(editor);
						// Same as the rated path: with the remind keys gone, an unanswered dialog
						// sends later launches back to the first-launch counters.
						showRateDialog(mContext, editor);
					} else {
						// Do nothing, not enough time or launches since
						// 'remind me' clicked
						editor.commit();
					}
				} else {
					// Do nothing, not enough time or launches since 'remind me
					// clicked'
					editor.commit();
				}
			}
			// Otherwise, check for the number of launches and time length
			// condition.
			// Only if these conditions are met is the rate dialog displayed for
			// the first time.
			else {
				editor = prefs.edit();
				launch_count_applaunch++;
				editor.putLong(COUNT_APPLAUNCH, launch_count_applaunch);
				if (date_firstLaunch == 0) {
					date_firstLaunch = System.currentTimeMillis();
					editor.putLong(DATE_FIRSTLAUNCH, date_firstLaunch);
				}
				// Show prompt conditions
				if (launch_count_applaunch >= LAUNCHES_FIRSTPROMPT) {
					// The first prompt needs at least 2 launches and 172,800,000 ms (2 days) since
					// the first recorded launch.
					if (System.currentTimeMillis() >= date_firstLaunch + (DAYS_FIRSTPROMPT * 24 * 60 * 60 * 1000)) {
						// All conditions met, ask to rate, remind later, or
						// don't show again
						showRateDialog(mContext, editor);
					} else {
						editor.commit();
					}
				} else {
					editor.commit();
				}
			}
		}
	}

	/**
	 * Each button clears the other states' keys before saving its own, so only one state flag
	 * remains. A null editor throws only when a button is pressed.
	 */
	public static void showRateDialog(final Context mContext, final Editor editor) {
		final Dialog dialog = new Dialog(mContext, R.style.Bill);

		final String appTitle = mContext.getString(R.string.app_name);

		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		RelativeLayout rateView = (RelativeLayout) inflater.inflate(R.layout.app_rate_dialog, null, false);

		TextView rateDesc = (TextView) rateView.findViewById(R.id.rating_description);
		rateDesc.setText("Se trova utile l'applicazione " + appTitle
				+ ", per favore inserisca un giudizio e un voto. Grazie per il Suo supporto!");

		Button rateButton = (Button) rateView.findViewById(R.id.rating_ratebtn);
		rateButton.setText("Vota " + appTitle);
		rateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (editor != null) {
					clearFirstLaunchPrefs(editor);
					clearRemindPrefs(editor);
					addRatedPrefs(editor);
					// Open the Google Play app page for your app
					mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + mContext
							.getPackageName())));
					dialog.dismiss();
				} else {
					throw new NullPointerException("Must pass a valid SharedPreferences Editor");
				}
			}
		});

		Button remindButton = (Button) rateView.findViewById(R.id.rating_remindbtn);
		remindButton.setText("Ricordamelo piu' tardi");
		remindButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (editor != null) {
					clearFirstLaunchPrefs(editor);
					clearRatedPrefs(editor);
					addRemindPrefs(editor);
					dialog.dismiss();
				} else {
					throw new NullPointerException("Must pass a valid SharedPreferences Editor");
				}
			}
		});

		Button noThanksButton = (Button) rateView.findViewById(R.id.rating_nothanksbtn);
		noThanksButton.setText("No grazie/Ho gia' votato");
		noThanksButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (editor != null) {
					clearFirstLaunchPrefs(editor);
					clearRemindPrefs(editor);
					clearRatedPrefs(editor);
					addDontShowPref(editor);
					dialog.dismiss();
				} else {
					throw new NullPointerException("Must pass a valid SharedPreferences Editor");
				}
			}
		});
		dialog.setContentView(rateView);
		dialog.show();
	}

}
