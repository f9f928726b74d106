/*
 * Static helpers for the content package: wrapping an iterator as an Iterable, hex encoding and
 * checking, splitting file names, building a preference key, MD5 hashing and taking a file name
 * from a URL. The methods share no state and can be called in any order.
 */
package com.allenix.allenix.appixcontentlibrary.content;

import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;

public class Utils {

    /**
     * The returned Iterable hands back the same iterator every time, so it can be looped over only
     * once; a second for-each finds it already exhausted.
     */
    static public <T> Iterable<T> iterable(final Iterator<T> it) {
        return new Iterable<T>() {
            @Override
            public Iterator<T> iterator() {
                return it;
            }
        };
    }

    /**
     * Each byte becomes two lowercase hex digits, high nibble first; masking with 0x0f drops sign
     * extension, so byte -1 gives "ff".
     */
    static public String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for(int i = 0;i < bytes.length;i++) {
            sb.append(Character.forDigit((bytes[i] >> 4) & 0x0f,16));
            sb.append(Character.forDigit(bytes[i] & 0x0f,16));
        }
        return sb.toString();
    }

    /**
     * Accepts digits and a-f in either case; an empty string passes because the loop never runs.
     */
    static public boolean isHex(String s) {
        for(int i = 0;i < s.length();i++) {
            char c = Character.toLowerCase(s.charAt(i));
            if(!Character.isDigit(c) && (c<'a'||c>'f'))
                return false;
        }
        return true;
    }

    /**
     * Splits at the first dot and keeps the dot with the second part: "a.tar.gz" gives "a" and
     * ".tar.gz"; with no dot the second part is empty.
     */
    static public String[] splitFileName(String input) {
        String[] res = new String[2];
        int i = input.indexOf('.');
        if(i<0)
            i = input.length();
        res[0] = input.substring(0,i);
        res[1] = input.substring(i);
        return res;
    }

    /**
     * Returns null unless both parts are non-empty; "menu" and "42" give "menu_42".
     */
    public static String prefKeyForEvent(String editorName, String companyUUID) {
        String preferenceName = null;
        if (!TextUtils.isEmpty(editorName) && !TextUtils.isEmpty(companyUUID)) {
            preferenceName = String.format("%s_%s", editorName, companyUUID);
        }

        return preferenceName;
    }

    /**
     * OR-ing with 0x100 forces a three-digit hex string, so substring(1,3) keeps a leading zero:
     * byte 0x0a gives "10a", then "0a". A missing algorithm or encoding falls through to the empty
     * result.
     */
    static public String MD5(String text) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] array = md.digest(text.getBytes("UTF-8"));
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < array.length; ++i) {
                sb.append(Integer.toHexString((array[i] & 0xFF) | 0x100).substring(1,3));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
        }
        return "";
    }

    /**
     * Takes the last path segment and percent-encodes it with Uri.encode; a URL that fails to
     * parse leaves the empty default.
     */
    static String getFilenameFromUrl(String url) {
        String filename = "";
        try {
            File file = new File((new URI(url)).getPath());
            filename = Uri.encode(file.getName());
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        return filename;
    }

}
