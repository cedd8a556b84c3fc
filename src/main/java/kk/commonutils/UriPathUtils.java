package kk.commonutils;

import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;

/** Paths of document-tree Uris picked with ACTION_OPEN_DOCUMENT_TREE. */
public class UriPathUtils {

    /**
     * The storage root of a tree Uri: "content://com.android.externalstorage.documents/tree/ABCD-1234%3A"
     * gives "/storage/ABCD-1234"; the "primary" volume gives the primary external storage root.
     * Null when the Uri is not a storage tree.
     */
    public static String getRootPath(Uri treeUri) {
        if (treeUri == null) {
            return null;
        }
        String documentId;
        try {
            documentId = DocumentsContract.getTreeDocumentId(treeUri);
        } catch (Exception e) {
            return null;
        }
        int colon = documentId.indexOf(':');
        String volume = colon >= 0 ? documentId.substring(0, colon) : documentId;
        if (volume.isEmpty()) {
            return null;
        }
        if ("primary".equalsIgnoreCase(volume)) {
            return Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        return "/storage/" + volume;
    }
}
