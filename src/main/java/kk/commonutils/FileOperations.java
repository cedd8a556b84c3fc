/*
 * Moves, copies and deletes vault files, first through java.io and, when that fails, through a
 * Storage Access Framework document tree whose URI and root path come from StoragePreferences.
 * moveFile tries a rename, then copyFile followed by deleteFile. copyFile gets its output from
 * openOutput, which falls back to findDocument with create set, and deleteFile and ensureDirectory
 * fall back to it the same way. findDocument walks the path below the stored root one name at a
 * time, building child document IDs and creating missing ones. The unlock pattern is stored and
 * read back as UTF-8 text in the app's private files folder.
 */
package kk.commonutils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import kk.gallerylock.MyApplication;

/**
 * File moves and copies for the vault. Where a storage root cannot be written directly (an SD
 * card, see StorageUtils.refreshStorageRoots), the writes go through the document tree the user
 * granted (StoragePermissionActivity, pref "storage_test_external_uri"). Also keeps the unlock
 * pattern.
 */
public class FileOperations {

    /**
     * The pattern file's name inside getFilesDir, shared by savePattern and loadPattern.
     */
    private static final String PATTERN_FILE = "pattern";

    /** Moves the file: a rename, or a copy and delete across storage roots. */
    public static boolean moveFile(String src, String dst) {
        File from = new File(src);
        if (!from.exists()) {
            return false;
        }
        // renameTo gives false when it cannot rename in place, for example across storage roots,
        // and the copy path then takes over.
        if (from.renameTo(new File(dst))) {
            return true;
        }
        // When the copy fails the source is left untouched and the move reports false.
        if (!copyFile(src, dst)) {
            return false;
        }
        if (deleteFile(src)) {
            return true;
        }
        // The original stays, so the copy goes again and the move counts as failed.
        deleteFile(dst);
        return false;
    }

    /**
     * Copies through a 64 KB buffer into the stream from openOutput, so the destination may be a
     * document in the granted tree. A missing source, an unopenable destination or any read or
     * write error gives false.
     */
    public static boolean copyFile(String src, String dst) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(src);
            out = openOutput(dst);
            if (out == null) {
                return false;
            }
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            // The finally block also covers the early return for a null output and the exception
            // path.
            try {
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * An absent file counts as deleted, so moveFile's cleanup and repeated deletes answer true.
     * When java.io cannot delete the file, it is looked up in the granted tree without creating
     * anything and deleted through DocumentsContract; a path outside the tree gives false.
     */
    public static boolean deleteFile(String path) {
        File file = new File(path);
        if (!file.exists() || file.delete()) {
            return true;
        }
        Uri document = findDocument(path, false, false);
        try {
            return document != null && DocumentsContract.deleteDocument(resolver(), document);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * True when the folder exists or mkdirs makes it. Otherwise findDocument, with create and
     * directory set, builds each missing name as a folder document, so a non-null URI means the
     * folder now exists in the tree.
     */
    public static boolean ensureDirectory(File dir) {
        if (dir.isDirectory() || dir.mkdirs()) {
            return true;
        }
        return findDocument(dir.getAbsolutePath(), true, true) != null;
    }

    /**
     * MODE_PRIVATE replaces any earlier pattern file; errors are only printed, and the caller is
     * not told.
     */
    public static void savePattern(char[] pattern, Context context) {
        try {
            FileOutputStream out = context.openFileOutput(PATTERN_FILE, Context.MODE_PRIVATE);
            out.write(new String(pattern).getBytes("UTF-8"));
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** The saved pattern, or null when none is saved. */
    public static char[] loadPattern(Context context) {
        File file = new File(context.getFilesDir(), PATTERN_FILE);
        if (!file.exists()) {
            return null;
        }
        try {
            FileInputStream in = new FileInputStream(file);
            // The buffer is sized from the file length and filled in a loop, because one read may
            // return fewer bytes. On an early end only the bytes actually read are decoded.
            byte[] bytes = new byte[(int) file.length()];
            int read = 0;
            while (read < bytes.length) {
                int n = in.read(bytes, read, bytes.length - read);
                if (n < 0) break;
                read += n;
            }
            in.close();
            return new String(bytes, 0, read, "UTF-8").toCharArray();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A plain FileOutputStream comes first. If that throws, the document is found or created in
     * the granted tree (as a file, with its parent folders) and opened in mode "w". With no such
     * document the original exception is rethrown, and copyFile turns it into false.
     */
    private static OutputStream openOutput(String path) throws Exception {
        try {
            return new FileOutputStream(path);
        } catch (Exception e) {
            Uri document = findDocument(path, true, false);
            if (document == null) {
                throw e;
            }
            return resolver().openOutputStream(document, "w");
        }
    }

    private static ContentResolver resolver() {
        return MyApplication.getInstance().getContentResolver();
    }

    /**
     * The document for path in the granted tree of the unwritable storage root, created (with its
     * parent folders) when missing and create is set; null when the path is outside that tree.
     */
    private static Uri findDocument(String path, boolean create, boolean directory) {
        // Without both stored values, or for a path not below root + "/", the tree cannot hold the
        // file.
        String treeString = StoragePreferences.getStorageTestExternalUri();
        String root = StoragePreferences.getStorageTestRoot();
        if (TextUtils.isEmpty(treeString) || TextUtils.isEmpty(root) || !path.startsWith(root + "/")) {
            return null;
        }
        try {
            Uri tree = Uri.parse(treeString);
            String rootId = DocumentsContract.getTreeDocumentId(tree);
            // Example: root /storage/ABCD and path /storage/ABCD/.innocalvault/x give the names
            // ".innocalvault" and "x".
            String[] names = path.substring(root.length() + 1).split("/");
            String docId = rootId;
            Uri document = DocumentsContract.buildDocumentUriUsingTree(tree, rootId);
            for (int i = 0; i < names.length; i++) {
                if (names[i].isEmpty()) {
                    continue;
                }
                // External-storage document IDs have the form "volume:dir/sub". The root ID ends
                // with ":", so the first name is appended directly ("ABCD:" to
                // "ABCD:.innocalvault") and later names follow a "/".
                String childId = docId.endsWith(":") ? docId + names[i] : docId + "/" + names[i];
                Uri child = DocumentsContract.buildDocumentUriUsingTree(tree, childId);
                if (!exists(child)) {
                    if (!create) {
                        return null;
                    }
                    // Only the last name can become a file; every earlier name, and the last one
                    // when directory is set, is created as a folder.
                    boolean last = i == names.length - 1;
                    child = DocumentsContract.createDocument(resolver(), document,
                            last && !directory ? "application/octet-stream" : DocumentsContract.Document.MIME_TYPE_DIR,
                            names[i]);
                    if (child == null) {
                        return null;
                    }
                    // The walk continues from the ID the provider returned for the created
                    // document, not from the one that was built.
                    childId = DocumentsContract.getDocumentId(child);
                }
                docId = childId;
                document = child;
            }
            return document;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * A document exists when a query on its URI yields a row; a query that throws or returns no
     * rows gives false.
     */
    private static boolean exists(Uri document) {
        Cursor cursor = null;
        try {
            cursor = resolver().query(document,
                    new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID}, null, null, null);
            return cursor != null && cursor.getCount() > 0;
        } catch (Exception e) {
            return false;
        } finally {
            if (cursor != null) cursor.close();
        }
    }
}
