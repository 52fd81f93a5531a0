/*
 * Maps a caller's path to a place on device storage.
 */
package app.download;

import android.content.Context;

import java.io.File;

class PathUtil {
    // An absolute path stays as given; a relative one lies under the app's files folder.
    static String resolvePath(Context cx, String path) {
        // For example, "docs/a.txt" becomes <filesDir>/docs/a.txt.
        if (new File(path).isAbsolute()) {
            return path;
        }
        return new File(cx.getFilesDir(), path).getPath();
    }
}
