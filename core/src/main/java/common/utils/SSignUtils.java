/*
 * Helpers for Vietnamese text built on a table that maps each lowercase accented vowel and đ to
 * its plain ASCII letter. They check text for accents, make slugs with accents removed, or keep
 * accents while turning other characters into single separators. The table holds only lowercase
 * letters, so normalize and removeSign compare lower-cased characters.
 */
package common.utils;

import java.util.HashMap;
import java.util.Map;

public class SSignUtils {

    private static final Map<String, String> trans;
    /**
     * Plain characters kept as they are: lowercase ASCII letters and digits, with no space.
     */
    private static final String template = "qwertyuiopasdfghjklzxcvbnm0123456789";

    static {
        trans = new HashMap<String, String>();
        String a = "áàảãạâấầẩẫậăắằẳẵặ";
        String o = "óòỏõọôốồổỗộơớờởỡợ";
        String e = "éèẻẽẹêếềểễệ";
        String u = "úùủũụưứừửữự";
        String y = "ýỳỷỹỵ";
        String i = "íìỉĩị";

        for (int j = 0; j < a.length(); j++) {
            trans.put(a.charAt(j) + "", "a");
        }
        for (int j = 0; j < o.length(); j++) {
            trans.put(o.charAt(j) + "", "o");
        }
        for (int j = 0; j < e.length(); j++) {
            trans.put(e.charAt(j) + "", "e");
        }
        for (int j = 0; j < u.length(); j++) {
            trans.put(u.charAt(j) + "", "u");
        }
        for (int j = 0; j < y.length(); j++) {
            trans.put(y.charAt(j) + "", "y");
        }
        for (int j = 0; j < i.length(); j++) {
            trans.put(i.charAt(j) + "", "i");
        }
        trans.put("đ", "d");
    }

    /**
     * Keeps each original character, with its case and accent, when its lower-case form is a known
     * letter or digit, and turns every other one into a space before collapsing. Example: "Hà
     * Nội!!" becomes "Hà Nội".
     */
    public static String normalize(String value) {
        StringBuilder sb = new StringBuilder();

        String lowValue = value.toLowerCase();
        int l = value.length();
        for (int i = 0; i < l; i++) {
            String ch = String.valueOf(value.charAt(i));
            String lowChar = String.valueOf(lowValue.charAt(i));
            if (trans.containsKey(lowChar) || template.contains(lowChar)) {
                sb.append(ch);
            } else {
                sb.append(' ');
            }
        }
        value = sb.toString();
        return getSlug(value, ' ');
    }

    /**
     * Skips leading delimiters, copies the rest while collapsing each run of delimiters to one,
     * then trims whitespace and drops one trailing delimiter. Example: "--a--b--" with '-' gives
     * "a-b" by way of "a-b-". Null or empty input gives "".
     */
    private static String getSlug(String title, char delimiter) {
        if (title == null || title.isEmpty()) {
            return "";
        }
        String newstr = "";
        int len = title.length();
        int i = 0;
        while (i < len && title.charAt(i) == delimiter) {
            i++;
        }
        for (; i < len; i++) {
            char ci = title.charAt(i);
            newstr = newstr.concat(String.valueOf(ci));
            if (ci == delimiter) {
                while (i + 1 < len && title.charAt(i + 1) == delimiter) {
                    i++;
                }
            }
        }
        newstr = newstr.trim();
        if (!newstr.isEmpty() && newstr.charAt(newstr.length() - 1) == delimiter) {
            newstr = newstr.substring(0, newstr.length() - 1);
        }

        return newstr;
    }

    /**
     * Lower-cases, swaps accented letters for plain ones, and replaces every other character with
     * the delimiter. Example: "Hà Nội!" with '-' gives "ha-noi-" and then "ha-noi".
     */
    public static String removeSign(String value, char delimiter) {
        StringBuilder sb = new StringBuilder();

        value = value.toLowerCase();
        int l = value.length();
        for (int i = 0; i < l; i++) {
            String ch = String.valueOf(value.charAt(i));
            if (trans.containsKey(ch)) {
                sb.append(trans.get(ch));
            } else if (template.contains(ch)) {
                sb.append(ch);
            } else {
                sb.append(delimiter);
            }
        }
        value = sb.toString();
        return getSlug(value, delimiter);
    }

    /**
     * The characters are not lower-cased, so only lowercase accented letters and đ give true.
     */
    public static boolean hasSign(String value) {
        int l = value.length();
        for (int i = 0; i < l; i++) {
            String ch = String.valueOf(value.charAt(i));
            if (trans.containsKey(ch)) {
                return true;
            }
        }
        return false;
    }
}
