package org.torravia.util;

import android.content.ContentResolver;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import org.torravia.Animator;

import java.util.Locale;

/**
 * MIME types of picked files and the file extensions they map to.
 */
public class MimeTypes {

    /**
     * A content Uri is asked of its provider; any other Uri is judged by its file extension.
     * Returns null when the type is not known.
     */
    public static String getMimeType(Uri uri) {
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            return Animator.getContext().getContentResolver().getType(uri);
        }
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.US));
    }

    /**
     * The extension with its dot, e.g. "image/png" gives ".png"; an unknown type gives "", as
     * FileUtils.getExtension does for a name without one.
     */
    public static String getExtension(String mimeType) {
        String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
        return extension != null ? "." + extension : "";
    }
}
