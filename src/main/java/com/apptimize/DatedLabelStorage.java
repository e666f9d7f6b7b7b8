/*
 * Turns a key into a file in the app's files directory and reads it whole as UTF-8 text paired
 * with the file's date; takeLabel reads and then deletes, so a label taken that way is read once.
 */
package com.apptimize;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;

// Label files kept in the app's files directory; a file's date is its last-modified time.
final class DatedLabelStorage {
    static File getDirectory(Context context) {
        return context.getFilesDir();
    }

    static File getFile(Context context, String key) {
        return new File(getDirectory(context), key);
    }

    static DatedLabel readLabel(Context context, AppConfig config, String key) {
        File file = getFile(context, key);
        // A missing path, or one that is a directory, gives null.
        if (!file.isFile()) {
            return null;
        }
        try {
            String label = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            return new DatedLabel(new Date(file.lastModified()), label);
        } catch (IOException e) {
            return null;
        }
    }

    // Reads the label and deletes its file.
    static DatedLabel takeLabel(Context context, AppConfig config, String key) {
        DatedLabel label = readLabel(context, config, key);
        // The file is deleted only after a successful read, so a file that fails to read stays on
        // disk.
        if (label != null) {
            getFile(context, key).delete();
        }
        return label;
    }
}
