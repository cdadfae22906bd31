package us.norsanix.microtutor.util;

import java.util.HashMap;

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

    }

    public static String sanitize(String str) {

        return null;

    }
    public static String desanitize(String str) {

        return null;
    }
}
