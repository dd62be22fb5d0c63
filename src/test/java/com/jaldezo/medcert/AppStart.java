/*
 * Runs the app screen by screen inside a single Robolectric test. It keeps its own back stack in
 * three deques, holding activities, their controllers and their request codes, which are pushed
 * and popped together. After the launcher activity starts, and after each step, follow() settles
 * the activities that were started or are finishing. print() then dumps the top screen's visible
 * views, any new toast and any open dialog.
 */
package com.jaldezo.medcert;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * The start: runs the app the way Android does, from the manifest's launcher activity, under
 * Robolectric, and prints what each screen shows. -Dsteps="step;step;..." drives it:
 * <pre>
 *   id=text      types text into the view with that id
 *   click:id     clicks it (in the open dialog first, then on the screen)
 *   select:id=N  chooses item N of a spinner
 *   item:id=N    taps row N of a list
 *   menu:id      chooses an item of the options menu
 *   dialog:N     presses button N of the open dialog (-1 positive, -2 negative)
 *   date:Y-M-D   sets the open date picker to that day and confirms it
 *   back         presses Back
 * </pre>
 * An activity that a step starts comes to the front; one that finishes hands its result back.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	/**
	 * The heads of the three deques always describe the same activity: launch pushes onto all
	 * three and follow pops from all three.
	 */
	private final Deque<Activity> stack = new ArrayDeque<Activity>();
	private final Deque<ActivityController<? extends Activity>> controllers = new ArrayDeque<ActivityController<? extends Activity>>();
	private final Deque<Integer> requestCodes = new ArrayDeque<Integer>();
	/**
	 * The last toast already printed; it stops print from repeating that toast after later steps.
	 */
	private Toast shownToast;

	@Test
	public void start() throws Exception {
		TestSupport.mountExternalStorage();
		// The launcher is found through the package manager, as the system would find it, and the
		// first match is used.
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage("com.jaldezo.medcert");
		ResolveInfo launcher = org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentActivities(main, 0).get(0);
		// Request code -1 marks the root activity as not started for a result, so nothing is
		// handed back for it.
		launch(new Intent(main).setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name), -1);
		follow();
		print("start");

		// With no property set, the split yields one empty element, which the length check skips,
		// so only the start screen is printed.
		String steps = System.getProperty("steps", "");
		for (String step : steps.split(";")) {
			if (step.trim().length() > 0) {
				run(step.trim());
				follow();
				print(step.trim());
			}
		}
	}

	private void launch(Intent intent, int requestCode) throws Exception {
		@SuppressWarnings("unchecked")
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		if (!controllers.isEmpty()) {
			// The current top is paused and stopped before the new activity is set up, so only one
			// activity is resumed at a time.
			controllers.peek().pause().stop();
		}
		// setup takes the new activity through create, start and resume until it is visible.
		controllers.push(Robolectric.buildActivity(type, intent).setup());
		stack.push(controllers.peek().get());
		requestCodes.push(requestCode);
		TestSupport.idle();
	}

	private void run(String step) {
		// Every step acts on the activity at the top of the stack.
		Activity activity = stack.peek();
		if (step.equals("back")) {
			activity.onBackPressed();
		} else if (step.startsWith("menu:")) {
			shadowOf(activity).clickMenuItem(id(activity, step.substring(5)));
		} else if (step.startsWith("dialog:")) {
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Integer.parseInt(step.substring(7))).performClick();
		} else if (step.startsWith("date:")) {
			// The date is split on hyphens and passed to pickDate as year, month and day, in the
			// order they are written.
			String[] date = step.substring(5).split("-");
			TestSupport.pickDate((DatePickerDialog) ShadowDialog.getLatestDialog(), Integer.parseInt(date[0]),
					Integer.parseInt(date[1]), Integer.parseInt(date[2]));
		} else if (step.startsWith("click:")) {
			find(activity, step.substring(6)).performClick();
		} else if (step.startsWith("select:") || step.startsWith("item:")) {
			// For example, "select:comune=3" keeps "comune=3", which splits into the id name and
			// the position 3.
			String[] parts = step.substring(step.indexOf(':') + 1).split("=", 2);
			AdapterView<?> view = (AdapterView<?>) find(activity, parts[0]);
			int position = Integer.parseInt(parts[1]);
			if (view instanceof Spinner) {
				view.setSelection(position);
			} else {
				// The row view is built fresh from the adapter and its position doubles as the row
				// id.
				view.performItemClick(view.getAdapter().getView(position, null, view), position, position);
			}
		} else {
			// Any other step is id=text. The split stops at the first '=', so the text may itself
			// contain '='; a step without '=' fails on parts[1].
			String[] parts = step.split("=", 2);
			View view = find(activity, parts[0]);
			((TextView) view).setText(parts[1]);
			// Leaving a field is what makes the form look its value up.
			if (view.getOnFocusChangeListener() != null) {
				view.getOnFocusChangeListener().onFocusChange(view, false);
			}
		}
		// Each step ends with TestSupport.idle(), so work it posted has run before follow and
		// print look at the screen.
		TestSupport.idle();
	}

	/** Brings started activities to the front and hands finished ones' results back. */
	private void follow() throws Exception {
		// Repeats until one full pass changes nothing, because a launched activity may start
		// another, and a popped one may leave a finishing activity on top.
		boolean changed = true;
		while (changed) {
			changed = false;
			ShadowActivity.IntentForResult started = null;
			// Scans from the top of the stack down. Once one started intent is found, the ternary
			// stops calling getNextStartedActivityForResult, so the intents of lower activities
			// stay queued for the next pass.
			for (Activity activity : stack) {
				started = started != null ? started : shadowOf(activity).getNextStartedActivityForResult();
			}
			if (started != null) {
				changed = true;
				Intent intent = started.intent;
				// Only explicit intents aimed at this package are launched; implicit ones, such as
				// the mail client or the SMS app, are only described.
				if (intent.getComponent() != null && intent.getComponent().getPackageName().equals("com.jaldezo.medcert")) {
					launch(intent, started.requestCode);
				} else {
					System.out.println(">> intent to another app: " + describe(intent));
				}
			} else if (stack.size() > 1 && stack.peek().isFinishing()) {
				changed = true;
				Activity done = stack.pop();
				controllers.pop().pause().stop().destroy();
				int requestCode = requestCodes.pop();
				// Negative request codes, like the launcher's -1, hand no result back.
				if (requestCode >= 0) {
					// The request intent names the finished activity; the result code and data
					// come from its shadow.
					shadowOf(stack.peek()).receiveResult(new Intent(done, done.getClass()),
							shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
				}
				// The activity now on top goes through restart, start and resume, as it would when
				// returning to the front.
				controllers.peek().restart().start().resume();
				TestSupport.idle();
			}
		}
	}

	private static String describe(Intent intent) {
		// String.valueOf prints "null" for an intent that has no action.
		StringBuilder sb = new StringBuilder(String.valueOf(intent.getAction()));
		if (intent.getDataString() != null) {
			sb.append(' ').append(intent.getDataString());
		}
		Bundle extras = intent.getExtras();
		if (extras != null) {
			for (String key : extras.keySet()) {
				sb.append("\n     ").append(key).append(": ").append(extras.get(key));
			}
		}
		return sb.toString();
	}

	private static int id(Activity activity, String name) {
		// getIdentifier returns 0 for an unknown name, which becomes an exception naming the
		// missing id.
		int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
		if (id == 0) {
			throw new IllegalArgumentException("no id " + name);
		}
		return id;
	}

	private static View find(Activity activity, String name) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// An open, showing dialog is searched first; the activity is searched only when the dialog
		// lacks the view.
		View view = dialog != null && dialog.isShowing() ? dialog.findViewById(id(activity, name)) : null;
		view = view != null ? view : activity.findViewById(id(activity, name));
		if (view == null) {
			// A button inside a list row: the rows are laid out first.
			populateLists(activity.findViewById(android.R.id.content));
			view = activity.findViewById(id(activity, name));
		}
		if (view == null) {
			throw new IllegalArgumentException("not on the screen: " + name);
		}
		return view;
	}

	/**
	 * A ListView has its rows populated and is not searched further, because of the else; other
	 * view groups are walked recursively.
	 */
	private static void populateLists(View view) {
		if (view instanceof ListView) {
			shadowOf((ListView) view).populateItems();
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				populateLists(((ViewGroup) view).getChildAt(i));
			}
		}
	}

	private void print(String step) {
		Activity activity = stack.peek();
		System.out.println();
		System.out.println("== after " + step + ": " + activity.getClass().getSimpleName() + " \"" + activity.getTitle() + "\"");
		print(activity, activity.findViewById(android.R.id.content), "  ");
		Toast toast = ShadowToast.getLatestToast();
		// Compared by identity, so a toast is printed only if it is newer than the last one
		// printed.
		if (toast != null && toast != shownToast) {
			shownToast = toast;
			String text = ShadowToast.getTextOfLatestToast();
			// A toast with a custom view has no plain text, so the texts inside its view are
			// printed instead.
			System.out.println("  toast: " + (text != null ? text : texts(toast.getView())));
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("  dialog:");
			if (dialog instanceof AlertDialog) {
				System.out.println("    " + shadowOf((AlertDialog) dialog).getTitle() + " " + shadowOf((AlertDialog) dialog).getMessage());
				// -3, -2 and -1 are the neutral, negative and positive buttons; each is printed
				// with the dialog:N tag that a step would use to press it.
				for (int button = -3; button <= -1; button++) {
					View b = ((AlertDialog) dialog).getButton(button);
					if (b != null && b.getVisibility() == View.VISIBLE) {
						System.out.println("    [dialog:" + button + "] " + ((TextView) b).getText());
					}
				}
			}
			print(activity, dialog.getWindow().getDecorView(), "    ");
		}
	}

	private static String texts(View view) {
		if (view instanceof TextView) {
			return ((TextView) view).getText().toString();
		}
		StringBuilder sb = new StringBuilder();
		// The instanceof test in the loop condition makes any view that is neither text nor group
		// contribute an empty string.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			sb.append(texts(((ViewGroup) view).getChildAt(i))).append(' ');
		}
		return sb.toString().trim();
	}

	private static void print(Activity activity, View view, String indent) {
		// An invisible view is skipped together with everything inside it.
		if (view == null || view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Only ids whose top byte is 0x7f belong to the app's own package, and only those get a
		// resource name; framework ids print as null.
		String name = view.getId() > 0 && (view.getId() >>> 24) == 0x7f ? activity.getResources().getResourceEntryName(view.getId()) : null;
		if (view instanceof Spinner) {
			Spinner spinner = (Spinner) view;
			System.out.println(indent + name + ": [" + spinner.getSelectedItem() + "] (" + spinner.getCount() + " items)");
		} else if (view instanceof CompoundButton) {
			System.out.println(indent + name + ": " + (((CompoundButton) view).isChecked() ? "[x] " : "[ ] ") + ((TextView) view).getText());
		} else if (view instanceof TextView) {
			TextView text = (TextView) view;
			// An empty field that has a hint prints the hint in parentheses, so blank fields can
			// still be told apart.
			String shown = text.getText().length() > 0 || text.getHint() == null ? text.getText().toString() : "(" + text.getHint() + ")";
			// Continuation lines of multi-line text are indented under their field.
			System.out.println(indent + (name != null ? name + ": " : "") + shown.replace("\n", "\n" + indent + "  "));
		} else if (view instanceof ListView) {
			ListView list = (ListView) view;
			System.out.println(indent + name + ": " + list.getCount() + " rows");
			for (int i = 0; i < list.getCount(); i++) {
				// Rows are built through the adapter, so every row is printed, including rows that
				// would be off screen.
				System.out.println(indent + "  row " + i + ": " + texts(list.getAdapter().getView(i, null, list)));
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(activity, ((ViewGroup) view).getChildAt(i), indent);
			}
		}
	}
}
