/*
 * Wraps URLEncoder for form values in a fixed charset.
 */
package app.download;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

class FormEncoder {
    // URL-encodes a form value as UTF-8.
    static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so the checked exception is only rewrapped.
            throw new IllegalStateException(e);
        }
    }
}
