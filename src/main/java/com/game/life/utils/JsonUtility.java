package com.game.life.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JsonUtility {

    // A whole string literal, escapes included, or the bare word null. A literal is matched as one
    // piece, so the letters null inside a name are never taken for a JSON null.
    private static final Pattern STRING_OR_NULL = Pattern.compile("\"[^\"\\\\]*+(?:\\\\.[^\"\\\\]*+)*+\"|null");

    /*
    * Method to turn every JSON null value into an empty string, leaving string values as they are
    * */
    public static String replaceNullsWithEmptyStrings(String json) {
        Matcher matcher = STRING_OR_NULL.matcher(json);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            matcher.appendReplacement(result, "null".equals(matcher.group()) ? "\"\"" : "$0");
        }
        matcher.appendTail(result);
        return result.toString();
    }
}
