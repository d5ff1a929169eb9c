package com.zenleno.feen.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.zenleno.feen.R;
import com.zenleno.feen.tools.DialogManager;
import com.zenleno.feen.tools.HelpManager;

public class OptionsDialog {
	/**
	 * Shows a dialog with customized button by the data provided
	 * @param context Current Activity
	 * @param title Title to be shown at teh top
	 * @param choices String Array of choices to be shown to user
	 * @param helpText resource id for the text Hp dialog
	 * @param confirmChoice Exec method to be called for any choice pressed
	 */
	public static void ShowChoiceDialogWithHelp (final Activity context, String title, final String[] choices,
			final int helpText,
			final DialogManager.ConfirmChoice confirmChoice) {
		// A null or empty title falls back to the app name.
		String dialogTitle = null;
		if (title == null || title.length() == 0) {
			dialogTitle = context.getString(R.string.app_name);
		} else
			dialogTitle = title;

		final LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		// Padding values are in pixels, not dp.
		layout.setPadding(20, 0, 20, 0);

		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		builder.setTitle(dialogTitle);
		builder.setView(layout);

		builder.setNegativeButton(context.getString(R.string.button_cancel),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						dialogInterface.dismiss();
					}
				});
		
		// The empty listener only makes the builder create the Help button. Its real handler is
		// set after show().
		builder.setNeutralButton(context.getString(R.string.button_help),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
					}
				});

		final AlertDialog dialog = builder.create();

		for (int i = 0; i < choices.length; i++) {
			final View buttonView = LayoutInflater.from(context).inflate(
					R.layout.button_defalut, null);

			Button button = buttonView
					.findViewById(R.id.default_button);
			button.setText(choices[i]);
			// Copied into a final local so each listener reports its own index in choices.
			final int position = i;

			button.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The caller gets the index first, and the dialog closes afterwards.
					confirmChoice.returnPosition(position);
					dialog.dismiss();
				}
			});

			layout.addView(buttonView);
		}
		dialog.getWindow().getAttributes().windowAnimations = R.style.dialog_animation;
		dialog.show();
		// getButton returns null before show(). Replacing the button's own click listener keeps
		// the dialog open when Help is pressed.
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				HelpManager.showHelpDetailsDialog(context, helpText);
				
			}
		});

		
	}
}
