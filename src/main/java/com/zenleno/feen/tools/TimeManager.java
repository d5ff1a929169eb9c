/*
 * Produces time values and text: the current epoch millis, a US-locale date string, an
 * hours:minutes:seconds duration, and a zoned timestamp reformatted into the device's zone.
 */
package com.zenleno.feen.tools;

import java.sql.Date;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class TimeManager {


    public static long getCurrentTime() {
        return System.currentTimeMillis();
    }

    public static String getCurrentDateTime() {
        return getCurrentDateTime(getCurrentTime());

    }

    public static String getCurrentDateTime(long currentTime) {
        // The hour is 12-hour and unpadded with an AM/PM marker, and it is formatted in the
        // device's default time zone.
        return new SimpleDateFormat("dd/MM/yyyy h:mm a", Locale.US)
                .format(new Date(currentTime));
    }


    public static String getStringDuration(int time) {
        // For 3725 seconds this gives 3725/3600 = 1, (3725 % 3600)/60 = 2 and 3725 % 60 = 5, so
        // "1:2:5"; no field is zero-padded.
        return (time / 3600) + ":" + ((time % 3600) / 60) + ":" + (time % 60);
    }

    public static String getTimeWithLocalZone(String dateTime) {
        SimpleDateFormat fmt = new SimpleDateFormat(
                "dd/MM/yyyy hh:mm a Z", Locale.US);
        try {
            // This removes ordinal suffixes, and also those letter pairs anywhere else in the
            // text. The zone given by Z is used for parsing, and the output uses the device's
            // zone; text that cannot be parsed yields "".
            dateTime = dateTime.replaceAll("st|nd|rd|th", "");
            java.util.Date date = fmt.parse(dateTime);
            SimpleDateFormat fmtOut = new SimpleDateFormat(
                    "dd/MM/yyyy hh:mm a", Locale.US);
            return fmtOut.format(date);
        } catch (ParseException e) {

        }
        return "";
    }
}
