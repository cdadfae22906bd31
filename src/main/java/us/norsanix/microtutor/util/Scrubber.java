package us.norsanix.microtutor.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Sanitizes form data prior to sending it server-side.
 *
 */
public class Scrubber {
    private static HashMap<String,String> badCharToGood;
    private static HashMap<String,String> goodCharToBad = new HashMap<>();
    //Add more items as we come to problem areas in the data.

    static {
        // Each key maps to itself preceded by one backslash, e.g. ";" becomes "\;". The doubled
        // backslash is Java string escaping.
        badCharToGood = new HashMap<>();
        badCharToGood.put(";","\\;");
        badCharToGood.put("{","\\{");
        badCharToGood.put("}","\\}");

        for (Map.Entry<String, String> entry : badCharToGood.entrySet()) {
            goodCharToBad.put(entry.getValue(), entry.getKey());
        }
    }

    public static String sanitize(String str) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < str.length(); i++) {
            String c = String.valueOf(str.charAt(i));
            sb.append(badCharToGood.containsKey(c) ? badCharToGood.get(c) : c);
        }
        return sb.toString();
    }
    public static String desanitize(String str) {
        // Each escaped pair is a backslash right before the bad character, so replacing the pairs
        // gives back the string that sanitize was given.
        String result = str;
        for (Map.Entry<String, String> entry : goodCharToBad.entrySet()) {
            result = result.replace(entry.getKey(), entry.getValue());
        }
        return result;
    }
}
