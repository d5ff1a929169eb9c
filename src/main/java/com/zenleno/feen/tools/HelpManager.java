/*
 * Provides the in-app help menu and the "show help once" flags. A list dialog maps each tapped row
 * to one help text and shows it in an HTML dialog. The friends and places help flags are stored as
 * boolean settings that read true until the matching stop method writes false.
 */
package com.zenleno.feen.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.zenleno.feen.R;

public class HelpManager {
    private static final String SETTINGS_HELP_FRIENDS = "HelpFRIENDS";
    private static final String SETTINGS_HELP_PLACES = "HelpPlaces";

    /**
     * The rows come from the help_list array. Positions 0 to 5 select their texts in the same
     * order, so the array and this mapping must be kept aligned.
     */
    public static void showHelpDialog(final Activity context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        ListView modeList = new ListView(context);
        modeList.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, context.getResources().getStringArray(R.array.help_list)));
        modeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Stays 0 for any position past 5, and that value is then passed on as the message
                // resource.
                int helpMsg = 0;
                if (position == 0)
                    helpMsg = R.string.help_friends_list;
                else if (position == 1)
                    helpMsg = R.string.help_places_list;
                else if (position == 2)
                    helpMsg = R.string.help_friend_options;
                else if (position == 3)
                    helpMsg = R.string.help_place_options;
                else if (position == 4)
                    helpMsg = R.string.help_friend_pin;
                else if (position == 5)
                    helpMsg = R.string.help_place_pin;

                showHelpDetailsDialog(context, helpMsg);
            }
        });

        builder.setTitle(context.getString(R.string.button_help));
        builder.setInverseBackgroundForced(true);
        builder.setView(modeList);
        builder.setNegativeButton(context.getString(R.string.button_cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    public static void showHelpDetailsDialog(Activity activity, int msg) {
        DialogManager.showHTMLDialog(activity, activity.getString(R.string.button_help), activity.getString(msg));
    }


    /**
     * Defaults to true, so help is shown until stopFriendsHelp has been called once.
     */
    public static boolean showFriendsHelp(Context c) {
        return SettingManager.getBoolSetting(c, SETTINGS_HELP_FRIENDS, true);
    }

    /**
     * Same default-true rule as the friends flag, cleared only by stopPlacesHelp.
     */
    public static boolean showPlacesHelp(Context c) {
        return SettingManager.getBoolSetting(c, SETTINGS_HELP_PLACES, true);
    }

    public static void stopFriendsHelp(Context c) {
        SettingManager.setBoolSetting(c, SETTINGS_HELP_FRIENDS, false);
    }

    public static void stopPlacesHelp(Context c) {
        SettingManager.setBoolSetting(c, SETTINGS_HELP_PLACES, false);
    }


}
