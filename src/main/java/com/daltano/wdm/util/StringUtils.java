/*
 * Static string helpers for slicing, prefix and suffix tests and URL shape checks. Two Android
 * helpers copy text to the clipboard and post a toast through a Handler.
 */
package com.daltano.wdm.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

public class StringUtils {

    /**
     * With equal delimiters, returns the text between the first two occurrences, so "a'bc'd" with
     * ' gives "bc". Otherwise it finds the first end and walks back to the nearest start before
     * it, so "(a(b)c)" with ( and ) gives "b". Returns "" when no pair is found.
     */
    public static String substringBetween(String whole, char start, char end) {
        if (start == end) {
            int startI = whole.indexOf(end);
            do {
                startI++;
                if (startI >= whole.length()) return "";
                if (whole.charAt(startI) == start) break;
            } while (true);
            return whole.substring(whole.indexOf(start) + 1, startI);
        }
        int startI = whole.indexOf(end) - 1;
        for (; startI >= 0; startI--)
            if (whole.charAt(startI) == start)
                return whole.substring(startI + 1, whole.indexOf(end));
        return "";
    }

    /**
     * The +1 skips one character, so this fits single-character delimiters; with no match
     * lastIndexOf is -1 and the whole string comes back.
     */
    public static String substringAfterLast(String string, String delimiter) {
        return string.substring(string.lastIndexOf(delimiter) + 1);
    }

    public static void copyToClipboard(Context context, String text, String label) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText(label, text);
        clipboard.setPrimaryClip(clip);
    }

    /**
     * The toast is shown on the handler's thread; with a null handler nothing happens.
     */
    public static void postToast(Handler handler, final Context context, final CharSequence text, final int duration) {
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, text, duration).show();
                }
            });
        }
    }

    public static boolean equalsAny(String object, String... anything) {
        for (String a : anything) {
            if (object.equals(a))
                return true;
        }
        return false;
    }

    /**
     * Compares int values, so distinct Integer objects with the same value match.
     */
    public static boolean arrayContains(Integer[] array, Integer key) {
        for (Integer i : array)
            if (key.intValue() == i.intValue())
                return true;
        return false;
    }

    public static boolean startsWithAny(String string, String... prefixes) {
        for (String p : prefixes)
            if (p != null && string.startsWith(p))
                return true;
        return false;
    }

    public static boolean isBlank(String string) {
        return string == null || string.trim().isEmpty();
    }

    /**
     * Strips through the first occurrence of prefix anywhere in str, not only at the start, so
     * "xxabcdef" with "abc" gives "def". str comes back unchanged when prefix is absent or longer
     * than str.
     */
    public static String removePrefix(String str, String prefix) {
        if (str.length() >= prefix.length())
            for (int i = 0; i < str.length(); i++) {
                String withoutFirstChar = str.substring(i);
                if (withoutFirstChar.startsWith(prefix))
                    return withoutFirstChar.substring(prefix.length());
            }
        return str;
    }

    public static boolean isHttpUrl(String url) {
        final String[] split = url.split("/");
        return (url.startsWith("http://") || url.startsWith("https://")) &&
                split.length > 3 && (split[2].split("\\.").length > 1);
    }

    public static boolean endsWithAny(String string, String... suffixes) {
        if (string != null)
            for (String s : suffixes)
                if (s != null && string.endsWith(s))
                    return true;
        return false;
    }

    /**
     * A null string gives false and null entries are skipped, as in endsWithAny.
     */
    public static boolean containsAny(String string, String... others) {
        if (string != null)
            for (String o : others)
                if (o != null && string.contains(o))
                    return true;
        return false;
    }

}
