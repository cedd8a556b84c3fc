package kk.commonutils;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The vault database. Callers read the tables with "select *" and column indexes, so the column
 * order is fixed: logininfo(password, datetxt); lockedfiles and trashtable(fileid, filepath,
 * filename, thumbnailpath, duration, filesize, type). filepath holds the album name.
 */
public class DatabaseHelper {

    private static final String DATABASE_NAME = "innocalvault.db";
    private static final int DATABASE_VERSION = 1;

    /** For the callers' own queries. */
    public final SQLiteOpenHelper dbHelper;

    public DatabaseHelper(Context context) {
        dbHelper = new OpenHelper(context.getApplicationContext());
    }

    private static class OpenHelper extends SQLiteOpenHelper {

        OpenHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE logininfo (password TEXT, datetxt TEXT)");
            db.execSQL("CREATE TABLE lockedfiles (fileid TEXT, filepath TEXT, filename TEXT, "
                    + "thumbnailpath TEXT, duration TEXT, filesize TEXT, type TEXT)");
            db.execSQL("CREATE TABLE trashtable (fileid TEXT, filepath TEXT, filename TEXT, "
                    + "thumbnailpath TEXT, duration TEXT, filesize TEXT, type TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    // The write methods do not close the database: callers close it after their own reads, and
    // getWritableDatabase opens it again.

    public void insertRow(ContentValues values, String table) {
        dbHelper.getWritableDatabase().insert(table, null, values);
    }

    public void deleteById(String table, String fileId) {
        dbHelper.getWritableDatabase().delete(table, "fileid=?", new String[]{fileId});
    }

    public void deleteAll(String table) {
        dbHelper.getWritableDatabase().delete(table, null, null);
    }

    /** Moves one item to another album. */
    public void updateFolder(String folderName, String fileId, String table) {
        ContentValues values = new ContentValues();
        values.put("filepath", folderName);
        dbHelper.getWritableDatabase().update(table, values, "fileid=?", new String[]{fileId});
    }

    /**
     * Renames an album: every row of the old album gets the new name. The old name comes escaped
     * for SQL text (DeviceInfo.escapeQuotes); it is bound as a parameter in its plain form. The type
     * of the rows is left as it is, so an album's videos stay videos.
     */
    public void updatePathAndType(String newPath, String escapedOldPath, String table, String type) {
        ContentValues values = new ContentValues();
        values.put("filepath", newPath);
        dbHelper.getWritableDatabase().update(table, values, "filepath=?",
                new String[]{escapedOldPath.replace("''", "'")});
    }

    /** Deletes every row of an album; the name comes escaped for SQL text and is bound plain. */
    public void deleteByPath(String table, String escapedPath) {
        dbHelper.getWritableDatabase().delete(table, "filepath=?",
                new String[]{escapedPath.replace("''", "'")});
    }
}
