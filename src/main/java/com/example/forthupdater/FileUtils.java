package com.example.forthupdater;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.util.List;

public class FileUtils {

    // The file behind a Uri of the system file picker: a file Uri, or a storage document
    // "primary:dir/x.tar" (/mnt/sdcard/dir/x.tar) or "VOLUME:x.tar" (/mnt/media_rw/VOLUME/x.tar)
    public static File getFile(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if ("file".equals(uri.getScheme())) {
            return new File(uri.getPath());
        }
        List<String> segments = uri.getPathSegments();
        // Only paths of exactly two segments are mapped, e.g. /tree/primary:usb; the segments come
        // back already decoded.
        if (segments.size() == 2) {
            String sp[] = segments.get(1).split(":");
            // A segment with no colon, or with more than one, gives null.
            if (sp.length == 2) {
                if (sp[0].compareTo("primary") == 0) {
                    return new File("/mnt/sdcard/" + sp[1]);
                }
                return new File("/mnt/media_rw/" + sp[0] + "/" + sp[1]);
            }
        }
        return null;
    }
}
