/*
 * Stateless static helpers used across the app: hex and bit-string conversions for message data,
 * colour strings from JSON arrays, copying bundled assets into internal storage, date formatting,
 * version comparison, event-specific preference keys, view dimming and sizing and escaping of
 * Unity rich text. Several of them read the AllenixApp singleton, so they can only run once the
 * application object exists.
 */
package com.allenix.allenix.helpers;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;

import com.allenix.allenix.AllenixApp;
import com.allenix.allenix.BuildConfig;
import com.allenix.allenix.appixcontentlibrary.content.Event;
import com.allenix.allenix.components.AllenixManager;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Static helpers for message decoding, colours, bundled assets, dates and views.
 */
public class Utils {

    /**
     * binaryToHex appends characters from this string until its result reaches this string's
     * length, so a short bit string still yields a full-length message.
     */
    private static final String MESSAGE_HEX_LENGTH_PADDING = "00000000000000000000000000000000";
    /**
     * Unity rich-text sizes are pixels; design sizes are for a screen of this density.
     */
    private static final float UNITY_DESIGN_DENSITY = 2f;

    /**
     * The value of the hex characters [start, start + length) of data, or 0 when that range is
     * not inside the string or is not hex.
     */
    public static int extractInt(String data, int start, int length) {
        // Empty or out-of-range requests give 0 instead of throwing, so a 0 result can't be told
        // from a field that really is zero; e.g. extractInt("BA1150", 2, 2) parses "11" as hex and
        // gives 17.
        if (data == null || start < 0 || length <= 0 || start + length > data.length()) {
            return 0;
        }
        try {
            // Radix 16 also accepts a leading sign, and eight hex digits above 7FFFFFFF overflow
            // int and fall into the catch, giving 0.
            return Integer.parseInt(data.substring(start, start + length), 16);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * The bits [offset, offset + count) of a string of '0' and '1' as a number, or 0 when that
     * range is not inside the string.
     */
    public static int getIntFromBinaryDataString(String data, int offset, int count) {
        if (data == null || offset < 0 || count <= 0 || offset + count > data.length()) {
            return 0;
        }
        // E.g. data "10100001", offset 2, count 3 parses "100" and gives 4.
        return Integer.parseInt(data.substring(offset, offset + count), 2);
    }

    /**
     * Each hex character as four bits, e.g. "A1" gives "10100001".
     */
    public static String hexToBinary(String hex) {
        StringBuilder binary = new StringBuilder();
        for (int i = 0; i < hex.length(); i++) {
            // Character.digit maps a hex character of either case to 0-15; toBinaryString drops
            // leading zeros, so 1 becomes just "1".
            String bits = Integer.toBinaryString(Character.digit(hex.charAt(i), 16));
            // Left-pads to four bits: for "1", "0000".substring(1) adds "000", giving "0001".
            binary.append("0000".substring(bits.length())).append(bits);
        }
        return binary.toString();
    }

    /**
     * The inverse of hexToBinary for readable bit strings: spaces are dropped and the bits are
     * padded with zeros on the right to whole hex characters of a 32-character message.
     */
    public static String binaryToHex(String binary) {
        String bits = binary.replace(" ", "");
        // Pads on the right, so "101" becomes "1010" and a trailing partial nibble is read as that
        // nibble's high bits.
        while (bits.length() % 4 != 0) {
            bits += "0";
        }
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < bits.length(); i += 4) {
            // forDigit gives lower-case letters, hence toUpperCase; e.g. "1010" gives 10 and then
            // "A".
            hex.append(Character.toUpperCase(Character.forDigit(Integer.parseInt(bits.substring(i, i + 4), 2), 16)));
        }
        // Only shorter results are padded, and a longer bit string keeps all its hex digits; e.g.
        // "1010 0001" gives "A1" followed by zeros up to the padding length.
        if (hex.length() < MESSAGE_HEX_LENGTH_PADDING.length()) {
            hex.append(MESSAGE_HEX_LENGTH_PADDING.substring(hex.length()));
        }
        return hex.toString();
    }

    /**
     * Colour components 0-255 as upper-case hex, "RRGGBB" or "RRGGBBAA".
     */
    public static String hexColorString(JSONArray components) throws JSONException {
        StringBuilder color = new StringBuilder();
        for (int i = 0; i < components.length(); i++) {
            // & 0xFF keeps only the low byte, so 256 prints "00" and -1 prints "FF"; %02X keeps
            // two digits, so 5 prints "05". Three components give RRGGBB, four give RRGGBBAA, and
            // any other count gives that many pairs.
            color.append(String.format(Locale.US, "%02X", components.getInt(i) & 0xFF));
        }
        return color.toString();
    }

    /**
     * Copies the asset folder path, with everything under it, to the same path under the files
     * directory.
     */
    public static void copyAssetPath(String path) throws IOException {
        AssetManager assets = AllenixApp.get().getAssets();
        // list gives a folder's entries and an empty array for a file, which is how this method
        // tells files from folders.
        String[] children = assets.list(path);
        if (children == null || children.length == 0) {
            File target = new File(AllenixApp.get().getFilesDir(), path);
            // Parent folders are created first because FileOutputStream does not create missing
            // directories.
            target.getParentFile().mkdirs();
            // try-with-resources closes both streams even when a read or write throws; the
            // IOException still reaches the caller.
            try (InputStream in = assets.open(path); OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            }
        } else {
            for (String child : children) {
                // The relative path is kept through the recursion, so asset a/b/c.png lands at
                // filesDir/a/b/c.png.
                copyAssetPath(path + "/" + child);
            }
        }
    }

    /**
     * Where copyAssetPath("assets") put the bundled media, without a trailing slash.
     */
    public static String getLocalAssetsPath() {
        return AllenixApp.get().getFilesDir().getPath() + "/assets";
    }

    /**
     * An event's start_date_time (UTC) as a local date and time, or "" when it can't be read.
     */
    public static String getFormattedDate(String dateString) {
        if (TextUtils.isEmpty(dateString)) {
            return "";
        }
        // SimpleDateFormat is not thread-safe, and creating one per call means none is shared. The
        // literal 'Z' in the pattern means an input with an offset such as +01:00 fails to parse
        // and gives "".
        SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        // The trailing Z is matched only as text, not as a zone, so the zone must be set to UTC
        // here or the parsed instant would be read in the device zone.
        isoFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            Date date = isoFormat.parse(dateString);
            // The output uses the device's default locale and time zone, so the same UTC instant
            // can show as a different calendar day on different devices.
            return DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT).format(date);
        } catch (ParseException e) {
            return "";
        }
    }

    /**
     * The last millisecond of date's local day.
     */
    public static Date getEndOfDay(Date date) {
        // The default time zone decides which day it is; e.g. 10:15 on some date becomes
        // 23:59:59.999 of that same date.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        return calendar.getTime();
    }

    /**
     * The preference key made specific to the active event, or null without one.
     */
    public static String getEventSpecificStringForString(String key) {
        // The active event is read at call time, so the same key maps to a different preference
        // after the active event changes.
        Event event = AllenixManager.getInstance().getEventManager().getActiveEvent();
        if (event == null) {
            return null;
        }
        return com.allenix.allenix.appixcontentlibrary.content.Utils.prefKeyForEvent(key, event.id);
    }

    /**
     * True when this app's version is at or above minVersion, number by number ("2.8.10" is
     * above "2.8.6").
     */
    public static boolean validateMinVersionString(String minVersion) {
        // split takes a regex, hence the escaped dot. Missing trailing parts count as 0 below, so
        // "2.8" equals "2.8.0".
        String[] current = BuildConfig.VERSION_NAME.split("\\.");
        String[] minimum = minVersion.trim().split("\\.");
        for (int i = 0; i < Math.max(current.length, minimum.length); i++) {
            int currentPart = i < current.length ? Integer.parseInt(current[i]) : 0;
            int minimumPart = i < minimum.length ? Integer.parseInt(minimum[i]) : 0;
            // The first differing part decides the result; if every part is equal the loop falls
            // through to true.
            if (currentPart != minimumPart) {
                return currentPart > minimumPart;
            }
        }
        return true;
    }

    public static int getScreenWidthInPixels(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Enables or disables a view, dimming it while disabled.
     */
    public static void setViewEnabled(View view, boolean enabled) {
        view.setEnabled(enabled);
        // An alpha of 0.4 is the dimmed look while disabled; enabling restores full opacity.
        view.setAlpha(enabled ? 1f : 0.4f);
    }

    /**
     * A design font size in Unity's pixels for this screen.
     */
    public static int unityFontSize(int size) {
        DisplayMetrics metrics = AllenixApp.get().getResources().getDisplayMetrics();
        // E.g. size 20 on a density-3 screen gives round(20 * 3 / 2) = 30 pixels, while on a
        // density-2 screen it stays 20.
        return Math.round(size * metrics.density / UNITY_DESIGN_DENSITY);
    }

    /**
     * Text to place inside Unity rich-text markup: a zero-width space after each '<' keeps it
     * from opening a tag.
     */
    public static String unityText(String text) {
        return text.replace("<", "<\u200B");
    }

    /**
     * data in groups of groupLength characters joined by separator, e.g. "BA1150" in groups of 4
     * gives "BA11 50".
     */
    public static String formatDataString(String data, int groupLength, String separator) {
        StringBuilder formatted = new StringBuilder();
        // The last group may be shorter because Math.min stops it at the end; empty data gives "",
        // and groupLength must be positive for the loop to move on.
        for (int i = 0; i < data.length(); i += groupLength) {
            if (i > 0) {
                formatted.append(separator);
            }
            formatted.append(data, i, Math.min(data.length(), i + groupLength));
        }
        return formatted.toString();
    }
}
