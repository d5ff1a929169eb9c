/*
 * Checks friend records and permission flags stored by DataManager, and how FeenManager's
 * registration state follows the SIM serial saved at registration.
 */
package com.zenleno.feen.tools;

import android.telephony.TelephonyManager;

import com.zenleno.feen.FeenTestBase;
import com.zenleno.feen.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FeenManagerTest extends FeenTestBase {

    @Test
    public void friendsAndPermissionFlagsReadBack() throws Exception {
        // Single quotes and unquoted keys are accepted by org.json's lenient parser.
        DataManager.saveFriends(app, new JSONObject("{'+20111':{phone:'+20111',shortPhone:'0111',displayName:'Friend',gcm:'gcm-f'}}"));
        JSONObject friend = DataManager.getSavedFriendsAr(app).getJSONObject(0);
        // A newly saved friend starts with both permission flags at 0.
        assertEquals("Friend 0 0", friend.getString("displayName") + " " + friend.getInt("permissionFrom") + " " + friend.getInt("permissionTo"));
        // Setting a flag for an unknown phone adds no friend; the lookup then gives an empty
        // object.
        DataManager.setFromMePermission(app, "+20999", 1);
        assertEquals(0, DataManager.getFriendByPhone(app, "+20999").length());

        DataManager.setFromMePermission(app, "+20111", 1);
        DataManager.setToFriendPermission(app, "+20111", 1);
        assertTrue(DataManager.isFromMePermission(app, "+20111"));
        // Saving again without gcm keeps the stored gcm and both flags at 1, so a resave merges
        // into the existing record.
        DataManager.saveFriends(app, new JSONObject("{'+20111':{phone:'+20111',shortPhone:'0111',displayName:'Friend'}}"));
        friend = DataManager.getFriendByPhone(app, "+20111");
        assertEquals("gcm-f 1 1", friend.getString("gcm") + " " + friend.getInt("permissionFrom") + " " + friend.getInt("permissionTo"));
        DataManager.setFromMePermission(app, "+20111", 0);
        assertFalse(DataManager.isFromMePermission(app, "+20111"));
    }

    @Test
    public void isRegisteredFollowsTheSim() {
        assertEquals(FeenManager.REG_NOT_REGISTERED, FeenManager.isRegistered(app));
        DataManager.setRegistered(app, "Me", MY_PHONE, SIM);
        assertEquals(FeenManager.REG_REGISTERED, FeenManager.isRegistered(app));

        // A different SIM serial fails the check with the changed-SIM toast; putting the old
        // serial back still reads as not registered, so the mismatch cleared the registration.
        var sim = shadowOf(app.getSystemService(TelephonyManager.class));
        sim.setSimSerialNumber("other");
        assertFalse(FeenManager.isRegisteredWithMsg(app));
        assertEquals(app.getString(R.string.msg_changed_sim), ShadowToast.getTextOfLatestToast());
        sim.setSimSerialNumber(SIM);
        assertEquals(FeenManager.REG_NOT_REGISTERED, FeenManager.isRegistered(app));

        // With an empty stored SIM, a different serial leaves the registration in place.
        DataManager.setRegistered(app, "Me", MY_PHONE, "");
        sim.setSimSerialNumber("other");
        assertEquals(FeenManager.REG_REGISTERED, FeenManager.isRegistered(app));
    }
}
