/*
 * Splits strings on a plain character.
 */
package app.download;

import java.util.ArrayList;
import java.util.List;

class StringUtil {
    // Splits on a plain character, keeping empty pieces; no regular expression.
    static String[] split(String s, char separator) {
        List<String> parts = new ArrayList<String>();
        int start = 0;
        int pos;
        while ((pos = s.indexOf(separator, start)) != -1) {
            parts.add(s.substring(start, pos));
            start = pos + 1;
        }
        // The tail after the last separator is always added: "a,,b," gives "a", "", "b", "", and
        // "" gives one empty piece.
        parts.add(s.substring(start));
        return parts.toArray(new String[0]);
    }
}
