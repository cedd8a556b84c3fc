/*
 * Collects media paths and resolves storage roots. getMediaFiles rescans the MediaStore for images
 * and videos, newest modified first, and fills both the file list and a list of distinct parent
 * folders. getFolderPaths is therefore filled only after a getMediaFiles call. The two static
 * lookups share a lazily loaded cache of storage roots. They fall back to
 * StorageUtils.getExternalStorageRoot when only one root exists or none matches. scan hands every
 * file of a directory tree to the system media scanner.
 */
package kk.image.utils;

import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.regex.Pattern;

import kk.commonutils.StorageUtils;
import kk.gallerylock.MyApplication;

public class MediaScanner {

	/**
	 * Static cache shared by both lookup methods; refilled from StorageUtils whenever it is null
	 * or empty.
	 */
	private static ArrayList<String> storageRoots;

	ArrayList<String> mediaFiles;
	ArrayList<String> folderPaths;
	ArrayList<String> mediaExtensions;
	private static final Pattern DIR_SEPARATOR = Pattern.compile("/");

	public MediaScanner() {

		mediaFiles = new ArrayList<String>();
		folderPaths = new ArrayList<String>();

		mediaFiles.clear();
		folderPaths.clear();

		mediaExtensions = new ArrayList<String>();
		mediaExtensions.add("jpg");
		mediaExtensions.add("png");
		mediaExtensions.add("jpeg");
		mediaExtensions.add("mp4");
		mediaExtensions.add("3gp");
		mediaExtensions.add("flv");
		mediaExtensions.add("m4v");
		mediaExtensions.add("avi");
		mediaExtensions.add("wmv");
		mediaExtensions.add("mkv");
		mediaExtensions.add("mpeg");
		mediaExtensions.add("VOB");
		mediaExtensions.add("MOV");
		mediaExtensions.add("MPEG4");
		mediaExtensions.add("DivX");

	}

	public static String getStorageRootFor(String file, Context context) {

		if (storageRoots == null
				|| storageRoots.size() == 0) {

			storageRoots = new ArrayList<String>();
			// Use the StorageUtils to get the External Storage Roots

			storageRoots.addAll(StorageUtils.getStorageRoots(context));

		}
		String selectedMediaRoot = "";
		// With one root the loop is skipped. Otherwise the first root that appears as a substring
		// of the path wins, e.g. roots "/storage/a" and "/storage/sd1" with file
		// "/storage/sd1/DCIM/x.jpg" give "/storage/sd1".
		if (storageRoots.size() > 1) {
			for (String storage : storageRoots) {
				if (file.contains(storage)) {
					selectedMediaRoot = storage;
					break;
				}
			}
		}

		return TextUtils.isEmpty(selectedMediaRoot) ? StorageUtils
				.getExternalStorageRoot() : selectedMediaRoot;
	}

	public static String findVaultRoot(String file, Context context) {

		if (storageRoots == null
				|| storageRoots.size() == 0) {

			storageRoots = new ArrayList<String>();

			storageRoots.addAll(StorageUtils.getStorageRoots(context));
		}
		String vaultRoot = "";
		if (storageRoots.size() > 1) {
			for (String storage : storageRoots) {
				// Here file is a name inside the vault folder: storage "/storage/sd1" and file
				// "x.jpg" probe "/storage/sd1/.innocalvault/x.jpg"; the first root where it exists
				// is returned.
				String vaultPath = storage + "/" + ".innocalvault" + "/" + file;
				if (new File(vaultPath).exists()) {
					vaultRoot = storage;
					break;
				}
			}
		}

		return TextUtils.isEmpty(vaultRoot) ? StorageUtils
				.getExternalStorageRoot() : vaultRoot;
	}

	private void scanMediaFiles() {
		String[] projection = { MediaStore.Files.FileColumns.DATA };
		File file;
		Cursor cursor = MyApplication
				.getInstance()
				.getContentResolver()
				.query(MediaStore.Files.getContentUri("external"), projection,
						MediaStore.Files.FileColumns.MEDIA_TYPE + "="
								+ MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
								+ " or "
								+ MediaStore.Files.FileColumns.MEDIA_TYPE + "="
								+ MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO,
						null, MediaStore.Images.ImageColumns.DATE_MODIFIED
								+ " desc");
		if (cursor.getCount() > 0)
			if (cursor.moveToFirst()) {
				do {
					String path = cursor.getString(cursor
							.getColumnIndex(MediaStore.Files.FileColumns.DATA));
					// Rows whose DATA column is null are skipped.
					if (path != null) {
						file = new File(path);
						// Each parent folder is kept once, in first-seen order, which follows the
						// newest-first sort; every file path is appended.
						if (!folderPaths.contains(file.getParent())) {
							folderPaths.add(file.getParent());
						}
						mediaFiles.add(file.toString());
					}
				} while (cursor.moveToNext());
			}
		cursor.close();
	}

	/**
	 * Hands every file below dir to the media scanner, so the gallery shows them as they are now.
	 */
	public void scan(File dir) {
		ArrayList<String> paths = new ArrayList<String>();
		collectFiles(dir, paths);
		// An empty or unreadable directory leads to no scan call.
		if (!paths.isEmpty()) {
			MediaScannerConnection.scanFile(MyApplication.getInstance(),
					paths.toArray(new String[paths.size()]), null, null);
		}
	}

	private void collectFiles(File dir, ArrayList<String> paths) {
		File[] files = dir.listFiles();
		// listFiles gives null when dir is not a directory or cannot be read, so that branch is
		// skipped silently.
		if (files == null)
			return;
		for (File file : files) {
			if (file.isDirectory())
				collectFiles(file, paths);
			else
				paths.add(file.getAbsolutePath());
		}
	}

	public ArrayList<String> getFolderPaths() {
		// Reflects only the last getMediaFiles call; empty before one.
		return folderPaths;
	}

	public ArrayList<String> getMediaFiles() {
		// Both lists are cleared and refilled in place, so a list returned earlier changes on the
		// next call.
		mediaFiles.clear();
		folderPaths.clear();
		scanMediaFiles();
		return mediaFiles;

	}

}
