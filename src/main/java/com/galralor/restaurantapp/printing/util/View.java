package com.galralor.restaurantapp.printing.util;

import android.app.AlertDialog;
import android.util.Log;
import android.widget.Toast;

import com.galralor.restaurantapp.BaseActivity;
import com.galralor.restaurantapp.R;

import java.util.ArrayList;
import java.util.HashMap;

public class View {
	public static void showToast(String message) {
		final BaseActivity activity = getActivityContext();
		if (activity == null) {
			Log.e("Printing", "Failed to show toast because there is no current activity. Message was: " + message);
			return;
		}

		// Toasts must be shown on the UI thread, since this can be called from the printing
		// thread.
		activity.runOnUiThread(() -> Toast.makeText(activity, message, Toast.LENGTH_LONG).show());
	}

	/**
	 * Each error key is translated into its own line; keys without a matching resource show the
	 * generic unknown message.
	 */
	public static void showErrorDialog(String title, HashMap<String, Object> errorMessages) {
		final BaseActivity activity = getActivityContext();
		if (activity == null) {
			Log.e("Printing", "Failed to show dialog because there is no current activity.");
			return;
		}

		// parse erroneous messages
		ArrayList<String> errors = (ArrayList<String>) errorMessages.get("message");
		StringBuilder errorMessage = new StringBuilder();
		if (errors != null) {
			for (String error : errors) {
				// error keys come without the translation prefix, so add it
				error = "__admin__admin.printing.history.errors." + error;
				// get the message of the error to show to the user
				errorMessage.append(activity.mResMng.getString(getErrorResourceId(error.toLowerCase()), error));
				// add a newline to separate the messages
				errorMessage.append("\n");
			}
		}
		// convert the message back to string
		String finalErrorMessage = errorMessage.toString();

		// do not show the dialog if the activity is finishing
		if (activity.isFinishing()) { return; }

		activity.runOnUiThread(() -> {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setMessage(finalErrorMessage);
			builder.setTitle(
					activity.mResMng.getString(R.string.print_error_dialog_title, "print_error_dialog_title")
					+ " "
					+ title
			);
			builder.setPositiveButton(
					activity.mResMng.getString(R.string.print_error_dialog_close,  "print_error_dialog_close"),
					(dialog, whichButton) -> {}
			);
			AlertDialog alertDialog = builder.create();
			alertDialog.show();
		});
	}

	// returns R.string constant ID for a given error message
	// defaults to generic string if no specific translation exists
	private static int getErrorResourceId(String error) {
		final BaseActivity activity = getActivityContext();
		int errId = 0;
		try {
			errId = activity.getResources().getIdentifier(error, "string", activity.getPackageName());
		} catch(Exception e) {
			// lookup failure falls back to the generic message below
		}
		if (errId == 0) {
			errId = R.string.print_error_dialog_unknown;
		}

		return errId;
	}

	// current activity, or null if there is none
	public static BaseActivity getActivityContext() {
		// Can return null when no activity is current, so callers must check.
		return BaseActivity.mCurrentActivity.get();
	}

	public static void showError(Exception e) {
		Log.e("Printing", "Error displayed in toast message: " + e.getMessage());

		e.printStackTrace();
		showToast("Error: " + e.getMessage());
	}
}
