package com.zenleno.feen.tools;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Reads the phone's contacts. Without the contacts permission the answers are empty (or the
 * number itself for a name).
 */
public class ContactsManager {
    private static final String TAG = "ContactsManager";

    /**
     * One phone number of a contact, with the contact's name.
     */
    public static class PhoneContactInfo {
        public String contactName;
        public String contactNumber;

        public PhoneContactInfo(String contactName, String contactNumber) {
            this.contactName = contactName;
            this.contactNumber = contactNumber;
        }

        @Override
        public String toString() {
            return contactName + ": " + contactNumber;
        }
    }

    /**
     * Every phone number of the contacts, with its contact's name, ordered by name. With
     * removeDuplicates, a number that is the same as an earlier one once brackets, dashes and
     * spaces are stripped is left out; without it every stored number comes back (FeenManager
     * sends them all to the server, which answers per phone).
     */
    public static ArrayList<PhoneContactInfo> getAllPhoneContacts(Context context, boolean removeDuplicates) {
        ArrayList<PhoneContactInfo> contacts = new ArrayList<>();
        HashSet<String> seen = new HashSet<>();
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER},
                    null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");
            if (cursor != null) {
                int nameIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
                int numberIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                while (cursor.moveToNext()) {
                    String number = numberIndex >= 0 ? cursor.getString(numberIndex) : null;
                    if (number == null || number.trim().length() == 0)
                        continue;
                    String name = nameIndex >= 0 ? cursor.getString(nameIndex) : null;
                    if (name == null || name.trim().length() == 0)
                        name = number;
                    if (removeDuplicates && !seen.add(cleanNumber(number)))
                        continue;
                    contacts.add(new PhoneContactInfo(name, number));
                }
            }
        } catch (RuntimeException e) {
            // SecurityException without READ_CONTACTS, or no contacts provider
            Log.e(TAG, "getAllPhoneContacts: " + e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return contacts;
    }

    /**
     * The name of the contact with this number; the number itself when no contact has it (so a
     * friend always has a name to show).
     */
    public static String getContactDisplayNameByNumber(Context context, String number) {
        if (number == null)
            return "";
        if (number.trim().length() == 0)
            return number;
        String name = null;
        Cursor cursor = null;
        try {
            Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
            cursor = context.getContentResolver().query(uri, new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int nameIndex = cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME);
                if (nameIndex >= 0)
                    name = cursor.getString(nameIndex);
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "getContactDisplayNameByNumber: " + e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        if (name == null || name.trim().length() == 0)
            name = findNameInContacts(context, number);
        return name == null || name.trim().length() == 0 ? number : name;
    }

    /**
     * Where the lookup finds nothing: the contact whose number, stripped of formatting, equals this
     * one or (both having at least 7 digits) ends the same way, e.g. "0123 456 789" and
     * "+20123456789".
     */
    private static String findNameInContacts(Context context, String number) {
        String wanted = digits(number);
        if (wanted.length() == 0)
            return null;
        String wantedEnd = stripLeadingZeros(wanted);
        String endMatch = null;
        for (PhoneContactInfo contact : getAllPhoneContacts(context, false)) {
            String candidate = digits(contact.contactNumber);
            if (candidate.equals(wanted))
                return contact.contactName;
            String candidateEnd = stripLeadingZeros(candidate);
            if (endMatch == null && wantedEnd.length() >= 7 && candidateEnd.length() >= 7
                    && (candidate.endsWith(wantedEnd) || wanted.endsWith(candidateEnd)))
                endMatch = contact.contactName;
        }
        return endMatch;
    }

    /**
     * The number without brackets, dashes and spaces (a '+' stays).
     */
    static String cleanNumber(String number) {
        return number.trim().replace("(", "").replace(")", "").replace("-", "").replace(" ", "");
    }

    private static String digits(String number) {
        return number == null ? "" : number.replaceAll("[^0-9]", "");
    }

    private static String stripLeadingZeros(String number) {
        int i = 0;
        while (i < number.length() - 1 && number.charAt(i) == '0')
            i++;
        return number.substring(i);
    }
}
