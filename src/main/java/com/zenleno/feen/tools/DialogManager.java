/*
 * Shows the app's toasts, alert dialogs and notifications through static helpers. Each dialog
 * method fills an AlertDialog.Builder and wires its buttons through dismissListener,
 * confirmListener or its own listener that reads the inputs first. It then hands the builder to
 * show(). Callbacks come through the small one-method interfaces, are called only after the dialog
 * is dismissed, and only when they are non-null. Notification ids come from a counter kept with
 * SettingManager, and removeNotification cancels by such an id.
 */
package com.zenleno.feen.tools;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.zenleno.feen.R;

import java.util.ArrayList;

/**
 * The dialogs, toasts and notifications the app shows. Dialogs need an Activity as context;
 * toasts and notifications take any context.
 */
public class DialogManager {
    private static final String TAG = "DialogManager";
    /**
     * Counter of the notifications' ids (saved, so ids stay distinct across restarts).
     */
    private static final String SETTINGS_NOTIFICATION_ID = "NotificationID";
    /**
     * On Android O and later every notification is posted on this one channel, created on first
     * use and named after the app.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "feen";

    /**
     * Called once, after the positive button has closed the dialog.
     */
    public interface Confirm {
        void ok();
    }

    /**
     * Receives the index of the tapped item, which matches its index in the choices array passed
     * in.
     */
    public interface ConfirmChoice {
        void returnPosition(int position);
    }

    /**
     * The list is never null but may be empty when nothing was checked.
     */
    public interface ConfirmChoices {
        void returnpositions(ArrayList<Integer> positions);
    }

    /**
     * Receives the field's text as typed: not trimmed, and possibly empty.
     */
    public interface ConfirmInput {
        void returnInput(String input);
    }

    /**
     * Receives both fields' texts in the order of the two hints, each possibly empty.
     */
    public interface ConfirmInput2 {
        void returnInput(String input1, String input2);
    }

    // ---- toasts ----

    public static void showToast(Context context, int msg) {
        // The resource id is resolved here on the calling thread, so an id that is no string
        // resource throws before anything is shown.
        showToast(context, context.getString(msg));
    }

    /**
     * Shown on the main thread whatever thread calls.
     */
    public static void showToast(final Context context, final String msg) {
        // Toasts are made and shown on the main looper, so a call from any other thread is posted
        // there instead of running in place.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
        } else {
            // The Runnable captures context and msg, which is why both parameters are final.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    // ---- dialogs ----

    /**
     * A message with an OK button.
     */
    public static void showDialog(Context context, String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // The title is always the app name here, unlike the HTML and list dialogs, which take a
        // title that may be left out.
        builder.setTitle(context.getString(R.string.app_name));
        builder.setMessage(msg);
        builder.setPositiveButton(context.getString(R.string.button_ok), dismissListener());
        show(builder);
    }

    public static void showConfirmDialog(Context context, String msg, Confirm confirm) {
        // The button labels default to the OK and Cancel string resources.
        showConfirmDialog(context, msg, context.getString(R.string.button_ok), context.getString(R.string.button_cancel), confirm);
    }

    /**
     * okText calls confirm.ok(); cancelText only closes the dialog.
     */
    public static void showConfirmDialog(Context context, String msg, String okText, String cancelText, final Confirm confirm) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.app_name));
        builder.setMessage(msg);
        builder.setPositiveButton(okText, confirmListener(confirm));
        builder.setNegativeButton(cancelText, dismissListener());
        show(builder);
    }

    public static void showHTMLConfirmDialog(Context context, String title, String html, final Confirm confirm) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // A null or empty title leaves the dialog without one.
        setTitle(builder, title);
        // fromHtml turns a null html into empty text, so the message never receives null.
        builder.setMessage(fromHtml(html));
        builder.setPositiveButton(context.getString(R.string.button_ok), confirmListener(confirm));
        builder.setNegativeButton(context.getString(R.string.button_cancel), dismissListener());
        show(builder);
    }

    public static void showHTMLDialog(Context context, String title, String html) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        setTitle(builder, title);
        builder.setMessage(fromHtml(html));
        builder.setPositiveButton(context.getString(R.string.button_ok), dismissListener());
        show(builder);
    }

    /**
     * A list of choices; tapping one closes the dialog and hands its position on.
     */
    public static void showChoiceDialog(Context context, String title, String[] choices, final ConfirmChoice confirmChoice) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        setTitle(builder, title);
        // noNulls turns null entries into "" and a null array into an empty list, so positions
        // still match the indexes of choices.
        builder.setItems(noNulls(choices), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The dialog is closed first, so it is already gone when the callback runs.
                dialog.dismiss();
                if (confirmChoice != null)
                    confirmChoice.returnPosition(which);
            }
        });
        builder.setNegativeButton(context.getString(R.string.button_cancel), dismissListener());
        show(builder);
    }

    /**
     * Choices with check boxes, none checked at first; OK hands on the checked positions in
     * ascending order (possibly none).
     */
    public static void showMultipleCloiceDialog(Context context, String title, String[] choices, final ConfirmChoices confirmChoices) {
        // items and checked have the same length, so the index that the builder reports can index
        // checked directly.
        final CharSequence[] items = noNulls(choices);
        // All entries start false, which the builder shows as nothing checked. The listener below
        // keeps the array in step with each tap.
        final boolean[] checked = new boolean[items.length];
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        setTitle(builder, title);
        builder.setMultiChoiceItems(items, checked, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                checked[which] = isChecked;
            }
        });
        builder.setPositiveButton(context.getString(R.string.button_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ArrayList<Integer> positions = new ArrayList<>();
                // For example, with choices {"a","b","c"} and a and c checked, the list handed on
                // is [0, 2].
                for (int i = 0; i < checked.length; i++) {
                    if (checked[i])
                        positions.add(i);
                }
                dialog.dismiss();
                if (confirmChoices != null)
                    confirmChoices.returnpositions(positions);
            }
        });
        builder.setNegativeButton(context.getString(R.string.button_cancel), dismissListener());
        show(builder);
    }

    public static void showInputDialog(Context context, String title, ConfirmInput confirmInput) {
        // Delegates with an empty prefill.
        showInputDialog(context, title, "", confirmInput);
    }

    /**
     * One text field prefilled with text; the send button hands on what it holds.
     */
    public static void showInputDialog(Context context, String title, String text, final ConfirmInput confirmInput) {
        final EditText editText = new EditText(context);
        // A null text leaves the field empty.
        if (text != null) {
            editText.setText(text);
            // Puts the cursor after the prefilled text, so typing appends. For example, "abc" puts
            // the cursor at 3.
            editText.setSelection(editText.getText().length());
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        setTitle(builder, title);
        builder.setView(wrap(context, editText));
        builder.setPositiveButton(context.getString(R.string.button_send), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The text is read before the dialog is dismissed.
                String input = editText.getText().toString();
                dialog.dismiss();
                if (confirmInput != null)
                    confirmInput.returnInput(input);
            }
        });
        builder.setNegativeButton(context.getString(R.string.button_cancel), dismissListener());
        show(builder);
    }

    /**
     * Two empty text fields showing hint1 and hint2; OK hands on both texts.
     */
    public static void showTwoInputDialog(Context context, String title, String hint1, String hint2, final ConfirmInput2 confirmInput2) {
        final EditText editText1 = new EditText(context);
        // Hints are only shown while a field is empty and are never part of the text handed on.
        editText1.setHint(hint1);
        final EditText editText2 = new EditText(context);
        editText2.setHint(hint2);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        setTitle(builder, title);
        // wrap stacks the two fields vertically, first above second.
        builder.setView(wrap(context, editText1, editText2));
        builder.setPositiveButton(context.getString(R.string.button_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String input1 = editText1.getText().toString();
                String input2 = editText2.getText().toString();
                dialog.dismiss();
                if (confirmInput2 != null)
                    confirmInput2.returnInput(input1, input2);
            }
        });
        builder.setNegativeButton(context.getString(R.string.button_cancel), dismissListener());
        show(builder);
    }

    // ---- notifications ----

    /**
     * Posts a notification (title, msg) that opens intent. A non-ongoing one's id is put into the
     * intent as the extra "notificationID", so the opened screen can remove it
     * (removeNotification); it also goes when tapped. An ongoing one stays until its owner removes
     * it by the returned id.
     *
     * @return the notification's id
     */
    public static int showNotification(Context context, String title, String msg, Intent intent, boolean ongoing) {
        // The id is drawn first because it serves both as the notification's id and as the
        // PendingIntent's request code.
        int id = nextNotificationID(context);
        // A null intent is replaced with an empty one, so the extra and getActivity always get an
        // intent.
        if (intent == null)
            intent = new Intent();
        // Ongoing notifications get no extra, so a screen opened from one finds no id to remove.
        if (!ongoing)
            intent.putExtra("notificationID", id);
        // With a distinct request code for each id, each notification gets its own PendingIntent.
        // FLAG_UPDATE_CURRENT then only matters when the same code and intent meet again, where it
        // replaces the extras.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        // FLAG_IMMUTABLE exists only from API 23, so older versions use FLAG_UPDATE_CURRENT alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            flags |= PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pendingIntent = PendingIntent.getActivity(context, id, intent, flags);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is created only when it is missing, so later calls reuse it.
            if (notificationManager.getNotificationChannel(NOTIFICATION_CHANNEL_ID) == null) {
                notificationManager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                        context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
            }
            builder = new Notification.Builder(context, NOTIFICATION_CHANNEL_ID);
        } else {
            // Before Android O, notifications have no channel, so the builder takes only the
            // context.
            builder = new Notification.Builder(context);
        }
        // BigTextStyle lets a long msg expand beyond the one line that setContentText shows.
        builder.setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(title)
                .setContentText(msg)
                .setStyle(new Notification.BigTextStyle().bigText(msg))
                .setWhen(System.currentTimeMillis())
                .setContentIntent(pendingIntent)
                .setAutoCancel(!ongoing)
                .setOngoing(ongoing);
        // Because each call draws a new id, a new notification never replaces an earlier one.
        notificationManager.notify(id, builder.build());
        Log.e(TAG, "notification " + id + ": " + title + " - " + msg);
        return id;
    }

    public static void removeNotification(Context context, int id) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(id);
    }

    /**
     * 1, 2, 3 ... (never 0, the id RequestActivity assumes when the extra is missing).
     */
    private static synchronized int nextNotificationID(Context context) {
        // For example, a saved counter of 41 gives 42. On the very first call nothing is saved, so
        // 0 + 1 gives 1.
        int id = SettingManager.getIntSetting(context, SETTINGS_NOTIFICATION_ID, 0) + 1;
        // Once the counter reaches Integer.MAX_VALUE, adding 1 overflows to a negative value, and
        // this wraps it back to 1.
        if (id <= 0)
            id = 1;
        // The new value is saved before it is returned. Together with synchronized, this keeps two
        // concurrent calls from getting the same id.
        SettingManager.setIntSetting(context, SETTINGS_NOTIFICATION_ID, id);
        return id;
    }

    // ---- helpers ----

    private static void setTitle(AlertDialog.Builder builder, String title) {
        if (title != null && title.length() > 0)
            builder.setTitle(title);
    }

    @SuppressWarnings("deprecation")
    private static Spanned fromHtml(String html) {
        // Null is turned into "" because Html.fromHtml needs a string.
        if (html == null)
            html = "";
        // From Android N the one-argument fromHtml is deprecated, and FROM_HTML_MODE_LEGACY keeps
        // its older paragraph handling.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        return Html.fromHtml(html);
    }

    private static CharSequence[] noNulls(String[] choices) {
        // A null array becomes an empty list instead of failing in the builder.
        if (choices == null)
            return new CharSequence[0];
        CharSequence[] items = new CharSequence[choices.length];
        for (int i = 0; i < choices.length; i++) {
            items[i] = choices[i] == null ? "" : choices[i];
        }
        return items;
    }

    private static LinearLayout wrap(Context context, EditText... editTexts) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Converts 16 dp to pixels. At density 2.0 this gives 32 px on the sides, 16 px on top and
        // none at the bottom.
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding / 2, padding, 0);
        for (EditText editText : editTexts) {
            // MATCH_PARENT width makes each field span the dialog, and WRAP_CONTENT height keeps
            // it one line tall.
            layout.addView(editText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        return layout;
    }

    private static DialogInterface.OnClickListener dismissListener() {
        // A new listener is made per call. It only closes the dialog and calls back nothing.
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        };
    }

    private static DialogInterface.OnClickListener confirmListener(final Confirm confirm) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The dialog is closed before confirm.ok() runs, matching the other callbacks.
                dialog.dismiss();
                if (confirm != null)
                    confirm.ok();
            }
        };
    }

    /**
     * A dialog needs an Activity's window: any other context is logged, not thrown.
     */
    private static void show(AlertDialog.Builder builder) {
        try {
            // create() and show() both happen inside the try, so a failure in either is logged.
            builder.create().show();
        } catch (RuntimeException e) {
            Log.e(TAG, "can't show dialog: " + e);
        }
    }
}
