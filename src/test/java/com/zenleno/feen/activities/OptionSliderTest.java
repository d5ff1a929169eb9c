/*
 * Drives MainActivity's friends slider end to end under Robolectric. It covers registration with
 * field checks and one server refusal, then the push-token step and the invite share. It also
 * covers a friends list built from the Contacts provider below, and per-friend option menus whose
 * entries follow permission flags, ending with a location answer that becomes a map pin. friends()
 * seeds the server users and a permission record in each direction, mounts Contacts and opens the
 * slider. options(), fill() and click() each idle the main looper so dialogs, toasts and posted
 * work exist before the asserts read them; the shared field main is set afresh by every test.
 */
package com.zenleno.feen.activities;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;
import com.zenleno.feen.FeenTestBase;
import com.zenleno.feen.R;
import com.zenleno.feen.tools.DataManager;
import com.zenleno.feen.tools.DeviceManager;
import com.zenleno.feen.tools.gcm.RegistrationIntentService;
import com.google.android.gms.gcm.GcmPubSub;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OptionSliderTest extends FeenTestBase {
    /**
     * Assigned by the first test and by friends(); fill() and click() read it, so they only work
     * after one of those has run.
     */
    private MainActivity main;

    @Test
    public void registerRefusesEmptyFieldsThenSendsJoinedPhoneAndTokenAndInvites() throws Exception {
        // Pressing the friends button before any registration only shows the register-first toast.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(R.id.main_friends_button);
        assertEquals(app.getString(R.string.msg_register_first), ShadowToast.getTextOfLatestToast());
        // Each pair leaves exactly one field empty, and either gap alone must bring up the
        // incomplete-data dialog instead of a request.
        for (String[] in : new String[][]{{"", "0123456"}, {"Ali", ""}}) {
            fill(in[0], in[1]);
            assertEquals(app.getString(R.string.msg_incomplete_data), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        }
        TelephonyManager phoneState = app.getSystemService(TelephonyManager.class);
        shadowOf(phoneState).setDeviceId(null); // no device id: the server refuses the registration
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "");
        fill("Ali", "0123456");
        // A valid pair raises a dialog that has to be confirmed; waitFor then polls until the
        // failure message is the latest dialog's text.
        okLatestDialog();
        waitFor(() -> app.getString(R.string.msg_register_failed).equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        // A refused registration must leave no phone number stored.
        assertEquals("", DataManager.getUserPhone(app));
        shadowOf(phoneState).setDeviceId(IMEI);
        // The IMEI is read back through DeviceManager so the server lookup uses the same key the
        // app sends; no user exists under it yet.
        String imei = DeviceManager.getIMEI(app);
        assertTrue(server.user(imei).isEmpty());
        fill("Ali", "0123456");
        okLatestDialog();
        // The local number "0123456" is stored as "+20123456": the leading 0 is dropped and +20
        // put in front.
        waitFor(() -> "+20123456".equals(DataManager.getUserPhone(app)));
        Map<String, String> user = server.user(imei);
        assertEquals(Arrays.asList("Ali", "+20123456", SIM), Arrays.asList(user.get("name"), user.get("phone"), user.get("sim")));
        // Robolectric only records started services, so the registration intent is run by hand to
        // produce the push token.
        Intent reg = shadowOf(app).getNextStartedService();
        Robolectric.buildService(RegistrationIntentService.class, reg).create().startCommand(0, 1);
        String token = RegistrationIntentService.getGCMToken(app);
        // The token has to reach local storage and the server's user record, and it is subscribed
        // to the global topic.
        waitFor(() -> token.equals(DataManager.getGCM(app)));
        assertEquals(token, server.user(imei).get("gcm"));
        assertTrue(GcmPubSub.getInstance(app).getTopics(token).contains("/topics/global"));
        // The invite panel only turns visible once registration has finished, so the test waits
        // for it before clicking.
        waitFor(() -> main.findViewById(R.id.slider_friends_invite_layout).getVisibility() == View.VISIBLE);
        click(R.id.slider_friends_invite_button);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // Joining the two actions checks in one assert that a chooser wraps an ACTION_SEND intent.
        assertEquals(Intent.ACTION_CHOOSER + Intent.ACTION_SEND, chooser.getAction() + send.getAction());
        assertEquals(app.getString(R.string.msg_invite), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void friendsFromContactsSavedAndListedWithArrowsHelpShownOnce() throws Exception {
        // Of the three contacts only the two with server accounts are saved, and they are listed
        // in that saved order.
        ListView list = friends();
        JSONArray saved = DataManager.getSavedFriendsAr(app);
        assertEquals(2, saved.length());
        // Arrows go in from/to pairs: row i expects arrows[2i] on the from image and arrows[2i+1]
        // on the to image, so row 0 (permitted both ways) shows green up and down and row 1 shows
        // red up and down.
        int[] arrows = {R.drawable.arrow_green_up, R.drawable.arrow_green_down, R.drawable.arrow_red_up, R.drawable.arrow_red_down};
        for (int i = 0; i < 2; i++) {
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(new String[]{"Alice", "Bob"}[i], saved.getJSONObject(i).getString("displayName"));
            assertEquals(saved.getJSONObject(i).getString("displayName"), ((TextView) row.findViewById(R.id.list_item_title_textView)).getText().toString());
            assertEquals(arrows[2 * i], shadowOf(((ImageView) row.findViewById(R.id.list_item_from_imageView)).getDrawable()).getCreatedFromResId());
            assertEquals(arrows[2 * i + 1], shadowOf(((ImageView) row.findViewById(R.id.list_item_to_imageView)).getDrawable()).getCreatedFromResId());
        }
        // The help dialog appears on the first listing; two more presses of the friends button
        // keep two rows, and assertSame proves no second help dialog was shown.
        AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Html.fromHtml(app.getString(R.string.help_friends_list), 0).toString(), shadowOf(help).getMessage().toString());
        click(R.id.main_friends_button);
        click(R.id.main_friends_button);
        assertEquals(2, ((ListView) main.findViewById(R.id.slider_friends_listView)).getAdapter().getCount());
        assertSame(help, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void friendOptionsFollowFlagsAndLocationAnswerEndsAsPin() throws Exception {
        ListView list = friends();
        // The first friend, who has the from-me permission, gets menu entry 3 but not 2, and the
        // second friend gets 2 but not 3; entries 0, 1, 4 and 5 are always offered.
        String[] menu = app.getResources().getStringArray(R.array.friend_list_menu);
        List<Button> alice = options(list, 0);
        assertEquals(Arrays.asList(menu[0], menu[1], menu[3], menu[4], menu[5]), texts(alice));
        // The third button (menu entry 3) sends code "9" to the first friend's token and clears
        // the permission both locally and on the server.
        alice.get(2).performClick();
        assertEquals("9", waitForMessages("gcm-a").get(0).get("code"));
        waitFor(() -> !DataManager.isFromMePermission(app, "+20111222333"));
        assertFalse(server.permits(MY_PHONE, "+20111222333"));
        List<Button> bob = options(list, 1);
        assertEquals(Arrays.asList(menu[0], menu[1], menu[2], menu[4], menu[5]), texts(bob));
        // The second friend's first option sends code 1 with the caller's own token "my-gcm" as
        // friendGCM.
        bob.get(0).performClick();
        Map<String, String> request = waitForMessages("gcm-b").get(0);
        assertEquals("1 my-gcm", request.get("code") + " " + request.get("friendGCM"));
        // Simulates an incoming push with code 4 from the second friend's phone; its
        // notification's content intent opens RequestActivity, and the first button pins the
        // location titled with the saved display name.
        deliver(Map.of("code", "4", "phone", "+20444555666", "location", "{\"lat\":30.5,\"lon\":31.25,\"accuracy\":8}"));
        List<Notification> shown = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        // The newest notification is used, since it belongs to the push just delivered.
        Intent answer = shadowOf(shown.get(shown.size() - 1).contentIntent).getSavedIntent();
        RequestActivity screen = Robolectric.buildActivity(RequestActivity.class, answer).setup().get();
        buttons(screen).get(0).performClick();
        List<Marker> pins = main.map2Manager.googleMap.getMarkers();
        assertEquals(1, pins.size());
        assertEquals("Bob 30.5 31.25", pins.get(0).getTitle() + " " + pins.get(0).getPosition().latitude + " " + pins.get(0).getPosition().longitude);
    }

    /** Phone contacts: Alice and Bob use the app (Alice and I permit each other), Carl doesn't. */
    public static class Contacts extends ContentProvider {
        /**
         * Rows are returned only for paths under /data; any other contacts query gets an empty
         * cursor with the same two columns. The numbers are written in mixed formats: "(011)
         * 1222-333" has to map to +20111222333 and "+20 444 555 666" to +20444555666 to match the
         * registered users.
         */
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"display_name", "data1"});
            if (uri.getPath().startsWith("/data"))
                for (String[] row : new String[][]{{"Alice", "(011) 1222-333"}, {"Bob", "+20 444 555 666"}, {"Carl", "0999888777"}})
                    cursor.addRow(row);
            return cursor;
        }

        /**
         * Returning true marks the provider as loaded; the write methods below do nothing and
         * report no rows changed.
         */
        public boolean onCreate() {
            return true;
        }

        public String getType(Uri uri) {
            return null;
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Registers the caller plus two other server users, then posts a code-7 permission record in
     * each direction between +20100200 (url-encoded as %2B20100200) and +20111222333. Contacts is
     * mounted under the contacts authority before the activity starts so its first query finds it,
     * and the wait covers the list adapter being set later.
     */
    private ListView friends() throws Exception {
        registerMe("my-gcm");
        registerUser("a-imei", "+20111222333", "gcm-a");
        registerUser("b-imei", "+20444555666", "gcm-b");
        for (String permit : new String[]{"myPhone=%2B20111222333&phone=%2B20100200", "myPhone=%2B20100200&phone=%2B20111222333"})
            postToServer("set-permission.php", permit + "&code=7");
        Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(R.id.main_friends_button);
        waitFor(() -> ((ListView) main.findViewById(R.id.slider_friends_listView)).getAdapter() != null);
        return main.findViewById(R.id.slider_friends_listView);
    }

    private List<Button> options(ListView list, int pos) {
        // Clicking the row opens the options dialog; idling lets it show before its buttons are
        // collected.
        list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
        ShadowLooper.idleMainLooper();
        return buttons((ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView());
    }

    /**
     * Fills both fields and presses OK through click(), so any dialog or toast that results is
     * already in place for the caller.
     */
    private void fill(String name, String phone) {
        ((EditText) main.findViewById(R.id.slider_register_name_editText)).setText(name);
        ((EditText) main.findViewById(R.id.slider_register_phone_editText)).setText(phone);
        click(R.id.slider_register_ok_button);
    }

    /**
     * Every click is followed by idling the main looper so work posted by the click has run.
     */
    private void click(int id) {
        main.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }
}
