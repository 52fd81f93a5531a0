/*
 * Turns shared content, either a link or a local path, into a Uri.
 */
package app.download;

import android.content.Context;
import android.net.Uri;

import java.io.File;

class UriUtil {
    // Text with a scheme parses as a Uri; a path becomes a file Uri, resolved when there is a Context.
    static Uri toUri(Context cx, String content) {
        Uri uri = Uri.parse(content);
        if (uri.getScheme() != null) {
            return uri;
        }
        // With a null Context, a relative path goes to File unresolved.
        return Uri.fromFile(new File(cx == null ? content : PathUtil.resolvePath(cx, content)));
    }
}
