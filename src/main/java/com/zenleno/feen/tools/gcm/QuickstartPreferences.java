/*
 * Holds the broadcast action and the preference key used by the registration service.
 */
package com.zenleno.feen.tools.gcm;

public class QuickstartPreferences {

    public static final String REGISTRATION_COMPLETE = "registrationComplete";
    public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";
}
