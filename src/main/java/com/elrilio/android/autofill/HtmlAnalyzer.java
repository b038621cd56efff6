/*
 * Classifies an HTML input element as a password or username field from its attribute name/value
 * pairs, for pages that give no explicit autofill hint. Each method scans the attributes in order
 * and returns true at the first match.
 */
package com.elrilio.android.autofill;

import android.util.Pair;

import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

public final class HtmlAnalyzer {

    private static String isPasswordRegex = "psw|pass|pwd";
    private static String isUsernameRegex = "mail|user[ _-]?name|login|logon|user[ _-]?id|sign[ _-]?in|u[ _-]?name|l[ _-]?user|passport[ _-]?id|wp[ _-]?name|^user$|uid|member[ _-]?id|usr[ _-]?id|logname";
    private static Pattern isUsername = Pattern.compile(isUsernameRegex, Pattern.CASE_INSENSITIVE);
    private static Pattern isPassword = Pattern.compile(isPasswordRegex, Pattern.CASE_INSENSITIVE);

    /**
     * A match is type equal to "password", autocomplete equal to "current-password", or
     * psw|pass|pwd found anywhere in a name, id, class, placeholder or label value, ignoring case.
     * For example, name="user_pass" matches on "pass". The exact-value checks are case-sensitive.
     */
    public static boolean isPassword(List<Pair<String, String>> attributes) {
        Iterator<Pair<String, String>> myVeryOwnIterator = attributes.iterator();
        while(myVeryOwnIterator.hasNext()) {
            Pair<String, String> next = myVeryOwnIterator.next();
            String key = next.first;
            switch (key) {
                case "type":
                    if(next.second.equals("password"))
                        return true;
                    break;
                case "autocomplete":
                    if(next.second.equals("current-password"))
                        return true;
                    break;
                case "name":
                case "id":
                case "class":
                case "placeholder":
                case "label":
                    if(isPassword.matcher(next.second).find())
                        return true;
                    break;
            }
        }
        return false;
    }

    /**
     * Looks only at descriptive attributes, adding aria-label and ng-model, and matches the
     * pattern as a substring ignoring case, so "userName" matches user[ _-]?name. Only the ^user$
     * alternative requires the whole value to be "user".
     */
    public static boolean isUsername(List<Pair<String, String>> attributes) {
        Iterator<Pair<String, String>> myVeryOwnIterator = attributes.iterator();
        while(myVeryOwnIterator.hasNext()) {
            Pair<String, String> next = myVeryOwnIterator.next();
            String key = next.first;
            switch (key) {
                case "name":
                case "id":
                case "class":
                case "placeholder":
                case "label":
                case "aria-label":
                case "ng-model":
                    if(isUsername.matcher(next.second).find())
                        return true;
                    break;
            }
        }
        return false;
    }

}
