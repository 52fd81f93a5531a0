/*
 * Looks up a content type for a file from its name alone.
 */
package app.download;

import android.webkit.MimeTypeMap;

import java.io.File;

class MimeUtil {
    // The MIME type that the file's extension names, or a generic binary type.
    static String getMimeType(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        String type = null;
        if (dot != -1) {
            // The extension is the text after the last dot, lowercased: "Photo.JPG" asks for
            // "jpg", and a name ending in a dot asks for an empty extension.
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase());
        }
        return type == null ? "application/octet-stream" : type;
    }
}
