/*
 * Filesystem helper that runs before a download writes its target file.
 */
package app.download;

import java.io.File;

class FileUtil {
    // Makes the folders that the file goes in; an existing file is deleted only when replace is set.
    static void prepareFile(String file, boolean replace) {
        File f = new File(file);
        // Taking the absolute form first gives a bare name such as "a.txt" a parent folder to
        // check.
        File parent = f.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        if (replace && f.exists()) {
            f.delete();
        }
    }
}
