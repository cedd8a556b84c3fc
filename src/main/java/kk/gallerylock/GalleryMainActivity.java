/*
 * Shows the locked albums as a grid and runs the album actions: create, rename, delete, unlock,
 * choose the cover, sort, and add photos or videos from the camera. Every album is derived from
 * the rows of the lockedfiles table. LoadAlbumsTask reads those rows off the main thread, groups
 * them into Album objects, fills folderNames and coverMap, sorts the result and passes it to
 * showAlbums, which binds AlbumAdapter. Each action changes the table or the saved cover data and
 * then calls refreshAlbums to rebuild the grid. The lockOnResume flag, set in onStart and cleared
 * before each in-app navigation, decides whether onPause closes the screen.
 */
package kk.gallerylock;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.InputType;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;
import com.google.android.gms.ads.AdView;
import com.orhanobut.logger.Logger;

import inno.calculator.vault.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import data.model.Album;
import data.model.MediaItem;
import ui.dialog.LoadingDialog;
import common.utils.AppRater;
import app.anim.AnimationUtilities;
import kk.commonutils.AdUtils;
import kk.commonutils.DatabaseHelper;
import kk.commonutils.DeviceInfo;
import kk.commonutils.DeviceUtils;
import kk.commonutils.FileOperations;
import kk.image.utils.MediaScanner;
import kk.image.imagelocker.ImageChildListHiddenActivity;
import kk.image.imagelocker.ImageListActivity;
import app.settings.IndividualSettingActivity;

public class GalleryMainActivity extends MainActivity {
	/**
	 * Scale bucket from DeviceInfo.getDpiScale; only the values 1, 2 and 3 change columnWidth in
	 * updateColumnWidth.
	 */
	private int columnMode;
	private DisplayMetrics displayMetrics;
	/**
	 * Cell size and gap in pixels, recomputed on create and on every configuration change and read
	 * by the adapter for each cell.
	 */
	private int columnWidth, spacing;

	private ImageView noFilesImage;
	private GridView gridView;
	private ProgressBar progressBar;
	private AdView adView;
	private LoadAlbumsTask loadTask;
	private AlbumAdapter albumAdapter;
	private DatabaseHelper dbHelper;
	/**
	 * lockedPaths gets every non-empty column 2 value, and folderNames gets one entry per album in
	 * the same order as the albums list. queryAlbums rebuilds both on each load.
	 */
	private ArrayList<String> lockedPaths = new ArrayList<String>(),
			folderNames = new ArrayList<String>();

	/**
	 * Set in onCreate, so getInstance returns the most recently created screen.
	 */
	private static GalleryMainActivity instance;
	/**
	 * Static so the timestamp name chosen before the camera launches is still there when
	 * onActivityResult builds the row.
	 */
	private static String capturedName;
	/**
	 * Remembers whether a photo or a video capture was asked for, so the capture can be retried
	 * after the camera permission is granted.
	 */
	public boolean photoMode = false;
	/**
	 * True until the first back press has shown an interstitial, so the ad shows at most once per
	 * screen instance.
	 */
	private boolean backAdArmed;
	private Handler handler = new Handler();
	/**
	 * Maps an album name to a two-element list of a flag ("1" shown, "0" hidden) and the id of the
	 * cover item. It is loaded and pruned in LoadAlbumsTask and saved back through
	 * DeviceInfo.saveCoverData.
	 */
	private HashMap<String, ArrayList<String>> coverMap;
	private SensorManager sensorManager;
	private SensorEventListener sensorListener = new SensorEventListener() {

		@Override
		public void onSensorChanged(SensorEvent event) {
			// For the accelerometer, values[2] is acceleration along the screen's z axis, and it
			// drops to zero or below when the device lies on its edge or face down.
			float z = event.values[2];
			if (z <= 0) {
				// Unregisters first so that one face-down event sends the user home once rather
				// than on every later reading.
				sensorManager.unregisterListener(sensorListener);
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_HOME);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Recomputes cell sizes for the new width and only notifies the existing adapter
		// (isRefresh true), so getView redraws the cells with the new columnWidth.
		updateColumnWidth();
		showAlbums(null, true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		
		final Toolbar toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
		setSupportActionBar(toolbar);

		configureActionBar(getSupportActionBar());
		getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_menu);

		gridView = (GridView) findViewById(R.id.imageGrid);
		noFilesImage = (ImageView) findViewById(R.id.imgNoFiles);
		progressBar = (ProgressBar) findViewById(R.id.loading_progress);
		dbHelper = new DatabaseHelper(GalleryMainActivity.this);

		// Replaces the lists made by the field initializers so a recreated activity starts with
		// empty lists.
		lockedPaths = new ArrayList<String>();
		folderNames = new ArrayList<String>();

		// Must run after gridView is found, because it sets the grid's column width and spacing
		// directly.
		updateColumnWidth();

		backAdArmed = true;

		// Create adview
		adView = (AdView) findViewById(R.id.adView);
		AdUtils.loadBannerAd(adView, this);

		AdUtils.loadInterstitial(this);

		getSupportActionBar().setTitle("Calculator vault");
		registerFaceDownSensor();

		// When break-ins are pending, the break-in alert screen opens after one second and the
		// rating prompt is skipped for this launch.
		if (preferences.getInt("new_intruder_count", 0) >= 1) {
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					// Cleared so the pause caused by opening the settings screen does not finish
					// this activity.
					lockOnResume = false;
					Intent intent = new Intent(GalleryMainActivity.this,
							IndividualSettingActivity.class);
					intent.putExtra("title",
							getString(R.string.break_in_alert));
					intent.putExtra("type",
							SettingType.BREAK_ALERT);
					intent.putExtra("from", "home");
					startActivityForResult(intent, 0);
				}
			}, 1000);
		} else {
			maybeShowRating();
		}

	}

	/*
	 * Showaing popup window for the action to be taken on each
	 * albubms.Depending on which it calls the handleAlbumAction method to do
	 * the action.Example (unlock alubm, delete folder, rename folder, hide
	 * album cover)
	 */
	private void showAlbumPopup(View view, final Album album) {
		// Hide cover and unlock work on the first item, so both are disabled for an album with no
		// items.
		PopupMenu popupMenu = new PopupMenu(this, view);
		popupMenu.getMenuInflater().inflate(R.menu.popup_menu_album_cover,
				popupMenu.getMenu());
		final MenuItem hideCoverButton = popupMenu.getMenu().findItem(
				R.id.popup_m_hidealubumcover);
		final MenuItem unlockFolder = popupMenu.getMenu().findItem(
				R.id.popup_m_unlock);

		final boolean coverHidden;
		if (album.getItems().size() > 0) {
			hideCoverButton.setEnabled(true);
			unlockFolder.setEnabled(true);
		} else {
			hideCoverButton.setEnabled(false);
			unlockFolder.setEnabled(false);
		}

		// A "0" flag in coverMap means the cover is hidden now, so the same menu item offers to
		// show it again.
		if (coverMap != null && coverMap.containsKey(album.getName())) {
			coverHidden = coverMap.get(album.getName()).get(0).equals("0");
		} else {
			coverHidden = false;
		}
		if (coverHidden)
			hideCoverButton.setTitle(R.string.show_cover_image);
		else
			hideCoverButton.setTitle(R.string.hide_album_cover);

		popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				if (item.getItemId() == R.id.popup_m_hidealubumcover) {
					// Passes the current state, and setCoverHidden flips it.
					setCoverHidden(coverHidden, album);
				} else if (item.getItemId() == R.id.popup_m_rename) {
					handleAlbumAction("Rename", album);
				} else if (item.getItemId() == R.id.popup_m_unlock) {
					handleAlbumAction("UnLock Folder", album);
				} else if (item.getItemId() == R.id.popup_m_delete) {
					handleAlbumAction("Delete", album);
				}
				return true;
			}
		});

		popupMenu.show();
	}

	// Opens files in the folders
	private void openAlbum(Album album) {
		// Without this, onPause would finish the grid while the child screen opens.
		lockOnResume = false;
		Intent gridIntent = new Intent(GalleryMainActivity.this,
				ImageChildListHiddenActivity.class);
		gridIntent.putExtra("foldername", album.getName());
		// The child screen receives the full list of album names, in the order they were loaded.
		gridIntent.putStringArrayListExtra("allfolders", folderNames);
		startActivityForResult(gridIntent, 0);
	}

	/*
	 * Actions performed on each folders like Delete, UnLock, Rename.
	 */
	private void handleAlbumAction(String action, final Album album) {
		if (action.equals("Delete")) {
			// An empty album skips the permission check, because it has no item id to test.
			if (!album.getItems().isEmpty()
					&& requiresSdCardPermission(album.getItems().get(0).getFileId()))
				return;
			AlertDialog.Builder dialogBuilder = new Builder(
					GalleryMainActivity.this);
			dialogBuilder.setTitle(getString(R.string.warnig));
			dialogBuilder.setMessage(String.format(
					getString(R.string.confirm_delete), album.getName()));

			dialogBuilder.setPositiveButton(getString(R.string.yes),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// DeleteTask receives the album's item list and its name, and removes
							// every row for that name as well as each item.
							new DeleteTask(album.getItems(), album.getName())
									.execute();
						}
					});
			dialogBuilder.setNegativeButton(getString(R.string.no), null);
			dialogBuilder.show();
		} else if (action.equals("Rename")) {
			final EditText editText = new EditText(GalleryMainActivity.this);
			// The duplicate check compares the trimmed text with folderNames, which queryAlbums
			// rebuilt at the last load.
			editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
			editText.setText(album.getName());
			editText.setSelection(album.getName().length());
			AlertDialog.Builder dialogBuilder = new Builder(
					GalleryMainActivity.this)
					.setTitle(getString(R.string.rename_album))
					.setView(editText)
					.setPositiveButton(getString(R.string.Ok),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									String text = editText.getText().toString();
									if (text.length() == 0)
										return;

									if (folderNames.contains(text.trim()))
										Toast.makeText(
												GalleryMainActivity.this,
												getString(R.string.folder_already_exists),
												Toast.LENGTH_LONG).show();
									else {
										// The new name is trimmed, and the old name goes through
										// DeviceInfo.escapeQuotes before it reaches the update.
										dbHelper.updatePathAndType(
												text.trim(),
												DeviceInfo.escapeQuotes(album
														.getName()),
												"lockedfiles",
												"image");
										refreshAlbums();
									}
								}
							}).setNegativeButton(getString(R.string.cancel), null);
			dialogBuilder.show();
		} else if (action.equals("UnLock Folder")) {
			// Only reachable from the popup when the album has items, because the unlock entry is
			// disabled otherwise, so get(0) has an element.
			if (requiresSdCardPermission(album.getItems().get(0).getFileId()))
				return;
			AlertDialog.Builder dialogBuilder = new Builder(
					GalleryMainActivity.this);
			dialogBuilder.setTitle(getString(R.string.warnig));
			dialogBuilder
					.setMessage(String.format(
							getString(R.string.are_you_sure_you_want_to_unLock),
							album.getName()));

			dialogBuilder.setPositiveButton(getString(R.string.yes),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The size is checked again inside the dialog callback before the
							// background unlock starts.
							if (album != null && album.getItems().size() > 0)
								new UnlockTask(album.getItems()).execute();
						}
					});
			dialogBuilder.setNegativeButton(getString(R.string.no), null);
			dialogBuilder.show();
		}
	}

	/*
	 * Shows or hides an album's cover image and saves the choice in the
	 * cover data
	 */
	private void setCoverHidden(boolean coverHidden, Album album) {
		int toastText;

		// coverHidden true means the cover is hidden now, so this branch shows it by setting the
		// flag to "1"; the other branch hides it with "0".
		if (coverHidden) {
			if (coverMap == null) {
				coverMap = new HashMap<String, ArrayList<String>>();
			}
			if (coverMap.containsKey(album.getName())) {
				coverMap.get(album.getName()).set(0, "1");
			} else {
				ArrayList<String> coverData = new ArrayList<String>();
				coverData.add("1");
				// A new entry takes the album's first item as its cover id, which is the image
				// getView loads while the flag is "1".
				coverData.add(album.getItems().get(0).getFileId());
				coverMap.put(album.getName(), coverData);
			}
			// The whole map is written back after each change, so the saved data matches what the
			// next load reads.
			DeviceInfo.saveCoverData(coverMap, GalleryMainActivity.this);
			toastText = R.string.cover_image_unhided;
		} else {
			if (coverMap == null) {
				coverMap = new HashMap<String, ArrayList<String>>();
			}
			if (coverMap.containsKey(album.getName())) {
				coverMap.get(album.getName()).set(0, "0");
			} else {
				ArrayList<String> coverData = new ArrayList<String>();
				coverData.add("0");
				coverData.add(album.getItems().get(0).getFileId());
				coverMap.put(album.getName(), coverData);
			}
			DeviceInfo.saveCoverData(coverMap, GalleryMainActivity.this);
			toastText = R.string.cover_image_hided;
		}
		Toast.makeText(GalleryMainActivity.this, toastText, Toast.LENGTH_SHORT)
				.show();
		refreshAlbums();

	}

	// Opens main album
	private void openMainAlbum() {

		// Inserts a placeholder row the first time, with an empty filename, so "Main album" shows
		// up as an album even before it holds files.
		if (!folderNames.contains("Main album")) {
			ContentValues values = new ContentValues();
			values.put("fileid", ""
					+ System.currentTimeMillis());
			values.put("filepath",
					"Main album");
			values.put("filename", "");
			values.put("thumbnailpath",
					"");
			values.put("type", "image");
			dbHelper.insertRow(values,
					"lockedfiles");
		}

		lockOnResume = false;
		Intent gridIntent = new Intent(GalleryMainActivity.this,
				ImageListActivity.class);
		gridIntent.putExtra("folder", "Main album");
		startActivityForResult(gridIntent, 0);
	}

	/* Calculating column wisth of the nuber of folder */
	private void updateColumnWidth() {
		// Example: portrait, mode 1, widthPixels 1080 gives 540. spacing is 54, the cell becomes
		// 540 - 18 = 522, and the vertical gap is 54 / 4 = 13.
		columnMode = DeviceInfo.getDpiScale(GalleryMainActivity.this);
		displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		// Landscape gets one more column than portrait in the same mode: 3 instead of 2 for mode
		// 1, and 4 instead of 3 for modes 2 and 3.
		if (DeviceUtils.isLandscape()) {
			switch (columnMode) {
			case 1:
				columnWidth = displayMetrics.widthPixels / 3;
				break;
			case 2:
			case 3:
				columnWidth = displayMetrics.widthPixels / 4;
				break;
			}
		} else {
			switch (columnMode) {
			case 1:
				columnWidth = displayMetrics.widthPixels / 2;
				break;
			case 2:
			case 3:
				columnWidth = displayMetrics.widthPixels / 3;
				break;
			}
		}
		// The spacing is taken from the cell width before a third of it is subtracted, so both
		// values come from the same undivided column width.
		spacing = columnWidth / 10;
		columnWidth = columnWidth - spacing / 3;
		gridView.setColumnWidth(columnWidth);
		gridView.setVerticalSpacing(spacing / 4);
	}

	/*
	 * Sorting the folders by there nuber of files or by folders name which ever
	 * the user want
	 */
	private void showSortDialog() {
		String[] sortOptions = { getString(R.string.by_name),
				getString(R.string.by_size) };

		AlertDialog.Builder builder = new Builder(GalleryMainActivity.this);
		builder.setTitle(getString(R.string.sort_by));
		// Pre-selects the stored order: index 0 sorts by name, index 1 by item count.
		builder.setSingleChoiceItems(sortOptions, preferences.getInt("sort_order", 0),
				null);

		builder.setPositiveButton(getString(R.string.Ok),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						AlertDialog alert = (AlertDialog) dialog;
						// Stores the checked row as sort_order, and the following refresh re-sorts
						// in LoadAlbumsTask.
						switch (alert.getListView().getCheckedItemPosition()) {
						case 0:
							preferences.edit().putInt("sort_order", 0)
									.commit();
							break;

						case 1:
							preferences.edit().putInt("sort_order", 1)
									.commit();
							break;
						}
						refreshAlbums();
					}

				});

		builder.setNegativeButton(getString(R.string.cancel), null);
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	@SuppressLint("NewApi")
	private boolean requestCameraPermission() {
		// Runtime permissions only exist from API 23, so older versions always return false and go
		// straight to the camera.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

				lockOnResume = false;
				// Returns true once the request is sent, so the caller stops and the capture is
				// retried from onRequestPermissionsResult.
				requestPermissions(
						new String[] { Manifest.permission.CAMERA },
						2909);
				return true;
			}
		}
		return false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		switch (requestCode) {
		// Matches the request code used in requestCameraPermission.
		case 2909: {

			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				Logger.i("Permission Granted");
				// The retry waits 500 ms after the permission result, then starts the capture
				// photoMode asked for.
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						if (photoMode)
							capturePhoto();
						else
							captureVideo();
					}
				}, 500);

			} else {
				Logger.i("Permission Denied");
				Toast.makeText(
						GalleryMainActivity.this,
						"Permission required to use camera",
						Toast.LENGTH_SHORT).show();
			}
			return;
		}
		}
	}

	private ArrayList<String> loadDistinctPaths() {
		ArrayList<String> foldersList = new ArrayList<String>();
		// Each distinct value of filepath becomes one entry, placeholder rows included. The result
		// replaces folderNames before queryAlbums rebuilds it.
		SQLiteDatabase db = dbHelper.dbHelper.getReadableDatabase();
		try {
			Cursor cursor = db
					.rawQuery(
							"select distinct filepath from lockedfiles", null);

			// Checks the count before moveToFirst, so an empty table leaves the list empty instead
			// of reading from an empty cursor.
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				do {
					foldersList.add(cursor.getString(0));
				} while (cursor.moveToNext());
			}
			cursor.close();
			db.close();
		} catch (Exception e) {
			e.printStackTrace();
			Log.i("DB Error", e.toString());
		}
		return foldersList;
	}

	public static GalleryMainActivity getInstance() {
		return instance;
	}

	private ArrayList<Album> queryAlbums() {
		// Both lists are cleared first so a repeated load does not add names twice.
		lockedPaths.clear();
		folderNames.clear();
		ArrayList<Album> albums = new ArrayList<Album>();
		SQLiteDatabase db = dbHelper.dbHelper.getReadableDatabase();
		try {
			Cursor cursor = db.rawQuery("select * from lockedfiles", null);

			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				// Rows are grouped by column 1, the album name. Because folderNames and albums
				// grow together, indexOf on a name gives that album's position in albums.
				do {
					MediaItem item = new MediaItem();
					// The item fields hold columns 0, 1, 2, 3 and 6. DeleteTask later copies them
					// into trashtable as fileid, filepath, filename, thumbnailpath and type.
					item.setFileId(cursor.getString(0));
					item.setFilePath(cursor.getString(1));
					item.setFileName(cursor.getString(2));
					item.setThumbnailPath(cursor.getString(3));
					item.setType(cursor.getString(6));

					// Rows with an empty column 2 are the placeholder rows made when an album is
					// created. They create the album but add no item, so a new folder shows a
					// count of 0.
					if (!TextUtils.isEmpty(cursor.getString(2)))
						lockedPaths.add(cursor.getString(2));

					if (!folderNames.contains(cursor.getString(1))) {
						folderNames.add(cursor.getString(1));
						Album newAlbum = new Album();
						newAlbum.setName(cursor.getString(1));
						ArrayList<MediaItem> items = new ArrayList<MediaItem>();
						if (!TextUtils.isEmpty(cursor.getString(2)))
							items.add(item);
						newAlbum.setItems(items);
						albums.add(newAlbum);

					} else {
						ArrayList<MediaItem> items = albums.get(
								folderNames.indexOf(cursor.getString(1)))
								.getItems();
						if (!TextUtils.isEmpty(cursor.getString(2)))
							items.add(item);
					}
				} while (cursor.moveToNext());
			}
			cursor.close();
			db.close();
		} catch (Exception e) {
			e.printStackTrace();
			Log.i("DB Error", e.toString());
		}
		return albums;
	}

	private void checkTrashTable() {
		SQLiteDatabase db = dbHelper.dbHelper.getReadableDatabase();
		try {
			Cursor cursor = db.rawQuery("select * from trashtable", null);
			// Any error from querying trashtable is logged and swallowed, so the album load
			// continues.
			cursor.getCount();
			cursor.close();
			db.close();
		} catch (Exception e) {
			e.printStackTrace();
			Log.i("DB Error", e.toString());
		}
	}

	/*
	 * Asks the user to rate the app on every fifth launch until it has been
	 * rated
	 */
	private void maybeShowRating() {
		// Once "status" is true the prompt never shows again. Both the rate button here and the
		// rate menu item set it.
		boolean isRated = preferences.getBoolean("status", false);
		if (!isRated) {
			// The counter starts at 1 and goes up by one on each launch that reaches here, so
			// launches 1 to 4 raise it to 5 and the fifth launch shows the prompt.
			int times = preferences.getInt("value", 1);
			if (times == 5) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(getString(R.string.rating_string));
				builder.setPositiveButton(getString(R.string.yes),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								lockOnResume = false;
								AppRater.rateApp(GalleryMainActivity.this);
								preferences.edit().putBoolean("status", true)
										.commit();
							}
						});
				builder.setNegativeButton(getString(R.string.not_now),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// "Not now" resets the counter to 1, so the prompt comes back
								// after four more launches. Closing the dialog without a choice
								// leaves it at 5, so the prompt shows on the next launch.
								preferences.edit().putInt("value", 1).commit();
							}
						});
				builder.show();
			} else {
				preferences.edit().putInt("value", times + 1).commit();
			}
		}
	}

	// Shows dialog box to create folder
	private void showCreateFolderDialog() {
		AlertDialog.Builder builder = new Builder(GalleryMainActivity.this);
		builder.setTitle(getString(R.string.create_new_folder));
		final EditText input = new EditText(GalleryMainActivity.this);
		input.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		builder.setView(input);
		builder.setPositiveButton(getString(R.string.create),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (!TextUtils.isEmpty(input.getText())) {
							// Trims only for the duplicate check; an empty field is ignored before
							// this point.
							if (folderNames.contains(input.getText().toString()
									.trim()))
								Toast.makeText(GalleryMainActivity.this,
										getString(R.string.folder_already_exists),
										Toast.LENGTH_LONG).show();
							else {
								// A new folder is one placeholder row with an empty filename,
								// which queryAlbums turns into an album with no items.
								ContentValues values = new ContentValues();
								values.put(
										"fileid",
										"" + System.currentTimeMillis());
								values.put(
										"filepath",
										input.getText().toString());
								values.put(
										"filename",
										"");
								values.put(
										"thumbnailpath",
										"");
								values.put(
										"type",
										"image");
								dbHelper.insertRow(values,
										"lockedfiles");
								refreshAlbums();
							}
						}
					}
				});
		builder.setNegativeButton(getString(R.string.cancel), null);
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.gallery_main_activity_menu, menu);
		return true;
	}

	/*
	 * Method is here used to perform the action in a toolbar like Capture
	 * image,Sorting the folder,Like us Facebook,Rate us ,add folder,share us,
	 * Setting this app and the trash activities.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_add:
			// Anchors the add popup to the toolbar button's view.
			View v = findViewById(R.id.action_add);
			PopupMenu popupMenu = new PopupMenu(this, v);
			popupMenu.getMenuInflater().inflate(R.menu.popup_menu_add_files,
					popupMenu.getMenu());
			popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

				@Override
				public boolean onMenuItemClick(MenuItem item) {
					switch (item.getItemId()) {
					case R.id.popup_m_camera_photo:
						capturePhoto();
						break;
					case R.id.popup_m_camera_video:
						captureVideo();
						break;
					case R.id.popup_m_add_folder:
						showCreateFolderDialog();
						break;
					case R.id.popup_m_add_file:
						openMainAlbum();
						break;
					}
					// Returns false after handling the choice, so the menu item is not marked as
					// consumed.
					return false;
				}
			});
			popupMenu.show();
			break;
		case android.R.id.home:
		// The home icon and the settings item both open the navigation drawer.
		case R.id.action_settings:
			toggleDrawer();
			break;
		case R.id.action_trash:
			// Every item that leaves the screen clears lockOnResume first so onPause does not
			// finish the grid.
			lockOnResume = false;
			Intent trashIntent = new Intent(GalleryMainActivity.this,
					TrashActivity.class);
			startActivityForResult(trashIntent, 0);
			break;
		case R.id.action_like_us:
			lockOnResume = false;
			AppRater.openLink(this,
					"https://www.facebook.com/ExamplePage");
			break;
		case R.id.action_rate_us:
			lockOnResume = false;
			AppRater.rateApp(GalleryMainActivity.this);
			// Opening the rating page from the menu also counts as rated, so maybeShowRating stops
			// prompting.
			preferences.edit().putBoolean("status", true).commit();
			break;
		case R.id.action_share_us:
			lockOnResume = false;
			AppRater.shareApp(GalleryMainActivity.this,
					getString(R.string.share_app_msg));
			break;
		case R.id.action_sort_by:
			showSortDialog();
			break;
		default:
			super.onOptionsItemSelected(item);
			break;
		}
		return true;
	}

	public void capturePhoto() {
		photoMode = true;
		// Stops here when a permission request was sent; onRequestPermissionsResult starts the
		// capture again once the permission is granted.
		if (requestCameraPermission())
			return;

		lockOnResume = false;
		// The current time in milliseconds is used as the file name and, later, as the row's
		// fileid, so each capture gets its own name.
		capturedName = "" + System.currentTimeMillis();
		File file = new File(DeviceInfo.appDataDir + "/" + capturedName);
		try {
			// Creates an empty file in appDataDir and passes its content URI (the app's FileProvider)
			// as EXTRA_OUTPUT, with write permission, for the camera app to write into.
			file.createNewFile();
			Uri outputFileUri = DeviceInfo.contentUri(this, file);
			Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
			cameraIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			// Request code 1 tells onActivityResult that this was a photo.
			startActivityForResult(cameraIntent, 1);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void captureVideo() {
		photoMode = false;
		if (requestCameraPermission())
			return;

		lockOnResume = false;
		capturedName = "" + System.currentTimeMillis();
		File file = new File(DeviceInfo.appDataDir + "/" + capturedName);
		try {
			file.createNewFile();
			Uri outputFileUri = DeviceInfo.contentUri(this, file);
			Intent cameraIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
			cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
			cameraIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			// Request code 2 tells onActivityResult that this was a video.
			startActivityForResult(cameraIntent, 2);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void refreshAlbums() {
		// Starts a new load on every request; AsyncTask runs them one after the other, so a request
		// made while a load is running is loaded after it.
		loadTask = new LoadAlbumsTask();
		loadTask.execute();
	}

	public void dismissDialog(ProgressDialog progressDialog) {
		if (progressDialog != null) {
			// isDestroyed exists from API 17, and the dismiss is skipped once the activity is
			// destroyed.
			if (DeviceUtils.isSdkAtLeast(Build.VERSION_CODES.JELLY_BEAN_MR1)
					&& isDestroyed())
				return;
			progressDialog.dismiss();
		}
	}

	public void showAlbums(ArrayList<Album> albums, boolean isRefresh) {
		// isRefresh false carries a new album list, and isRefresh true only redraws the current
		// adapter, for example after a width change.
		if (!isRefresh) {
			// A null or empty list hides the grid and shows the no-files image, and it returns
			// before the fade-in.
			if (albums == null || albums.size() <= 0) {
				noFilesImage.setVisibility(View.VISIBLE);
				gridView.setVisibility(View.GONE);
				return;
			} else {
				// Reuses the adapter once the grid has one, swapping in the new list instead of
				// creating another adapter.
				if (albumAdapter != null && gridView.getAdapter() != null) {
					albumAdapter.updateAlbums(albums);
					albumAdapter.notifyDataSetChanged();
				} else {
					albumAdapter = new AlbumAdapter(this, albums);
					gridView.setAdapter(albumAdapter);
				}
				noFilesImage.setVisibility(View.GONE);
				gridView.setVisibility(View.VISIBLE);
			}
		} else {
			if (albumAdapter != null)
				albumAdapter.notifyDataSetChanged();
		}
		AnimationUtilities.animateIn(gridView, 500);
	}

	// The first back press may show an interstitial ad instead of leaving
	@Override
	public void onBackPressed() {
		// The ad is shown only if one has loaded; otherwise the first back press leaves the screen
		// normally.
		if (backAdArmed && AdUtils.isInterstitialLoaded()
				&& !drawerLayout.isDrawerOpen(GravityCompat.START)) {
			lockOnResume = false;
			AdUtils.showInterstitialIfDue(this, preferences, true);
			backAdArmed = false;
		} else {
			super.onBackPressed();
		}
	}

	// Request codes 1 and 2 are the photo and video captures
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 42 goes to the superclass; every other code is handled here.
		if (requestCode == 42)
			super.onActivityResult(requestCode, resultCode, data);
		else {
			ContentValues values;
			if (requestCode == 2
					&& resultCode == RESULT_OK) {
				// Adds a "Camera" placeholder row the first time so the new item has an album to
				// join.
				if (!folderNames.contains("Camera")) {
					values = new ContentValues();
					values.put(
							"fileid",
							"" + System.currentTimeMillis());
					values.put(
							"filepath",
							"Camera");
					values.put("filename",
							"");
					values.put(
							"thumbnailpath",
							"");
					values.put("type",
							"video");
					dbHelper.insertRow(values,
							"lockedfiles");
				}

				// The video row records the file's duration and size, both read from the file the
				// camera wrote under appDataDir.
				values = new ContentValues();
				values.put("fileid",
						capturedName);
				values.put("filepath",
						"Camera");
				values.put("filename",
						capturedName + ".mp4");
				values.put("thumbnailpath",
						"");
				values.put("type",
						"video");
				// Reads the captured file from appDataDir under capturedName, which capturePhoto
				// or captureVideo set before the camera started.
				values.put("duration",
						DeviceInfo.getVideoDuration(DeviceInfo.appDataDir
								+ "/" + capturedName));
				values.put("filesize",
						DeviceInfo.formatFileSize(new File(
								DeviceInfo.appDataDir + "/" + capturedName)
								.length()));
			} else if (requestCode == 1
					&& resultCode == RESULT_OK) {
				if (!folderNames.contains("Camera")) {
					values = new ContentValues();
					values.put(
							"fileid",
							"" + System.currentTimeMillis());
					values.put(
							"filepath",
							"Camera");
					values.put(
							"filename",
							"");
					values.put(
							"thumbnailpath",
							"");
					values.put(
							"type",
							"image");
					dbHelper.insertRow(values,
							"lockedfiles");
				}

				values = new ContentValues();
				values.put(
						"fileid",
						capturedName);
				values.put(
						"filepath",
						"Camera");
				// A photo row gets a ".jpg" filename and, unlike a video row, no duration or size.
				values.put("filename",
						capturedName + ".jpg");
				values.put(
						"thumbnailpath",
						"");
				values.put("type",
						"image");
			} else {
				// Any other request code, or a cancelled capture, adds nothing. Result code 1234
				// also closes this screen.
				if (resultCode == 1234) {
					finish();
				}
				return;
			}
			// Both capture branches end here with one insert and a reload.
			dbHelper.insertRow(values, "lockedfiles");
			refreshAlbums();
		}
	}

	public void registerFaceDownSensor() {
		// Registers only when the face-down lock preference is on; onDestroy unregisters under the
		// same check.
		boolean faceDownLock = preferences.getBoolean("facedown_lock",
				false);
		if (faceDownLock) {
			sensorManager = (SensorManager) getSystemService(Activity.SENSOR_SERVICE);
			List<Sensor> sensors = sensorManager
					.getSensorList(Sensor.TYPE_ACCELEROMETER);
			// Uses the first accelerometer if there is one, and does nothing on a device without
			// one.
			if (sensors.size() > 0) {
				sensorManager.registerListener(sensorListener, sensors.get(0),
						SensorManager.SENSOR_DELAY_NORMAL);
			}
		}
	}

	public void unregisterFaceDownSensor() {
		boolean faceDownLock = preferences.getBoolean("facedown_lock",
				false);
		// Unregisters only when the preference is off and a listener may have been registered
		// earlier.
		if (!faceDownLock && sensorManager != null) {
			sensorManager.unregisterListener(sensorListener);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// lockOnResume is true unless the code cleared it just before leaving for another screen,
		// so any other pause finishes this activity.
		if (lockOnResume) {
			finish();
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the shared theme-changed flag so the next onStart does not restart the screen.
		DeviceInfo.themeChanged = false;
		boolean faceDownLock = preferences.getBoolean("facedown_lock",
				false);
		if (faceDownLock && sensorManager != null) {
			sensorManager.unregisterListener(sensorListener);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Every start reloads the albums and re-arms lockOnResume, so returning from a child
		// screen shows its changes.
		refreshAlbums();
		lockOnResume = true;
		// When DeviceInfo.themeChanged is set, the flag is cleared and this screen replaces itself with
		// a new instance.
		if (DeviceInfo.themeChanged) {
			DeviceInfo.themeChanged = false;
			startActivity(new Intent(this, GalleryMainActivity.class));
			finish();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Scanning shareDir runs on its own thread so onStop does not wait for the file walk.
		new Thread() {
			@Override
			public void run() {
				File dir = new File(DeviceInfo.shareDir);
				if (dir.exists()) {
					MediaScanner mediaScanner = new MediaScanner();
					mediaScanner.scan(dir);
				}
			}
		}.start();


	}

	/* Using to unlock selected folder and its contents */
	class UnlockTask extends AsyncTask<Void, String, Void> {

		private ArrayList<MediaItem> items;
		private LoadingDialog dialog;
		/**
		 * Starts at 1 so the progress text reads "1 of n" for the first item.
		 */
		private int counter = 1;
		private int unlocked = 0;

		public UnlockTask(ArrayList<MediaItem> items) {
			this.items = items;
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// Pauses two seconds before the first move.
				Thread.sleep(2000);
			} catch (Exception e) {
				e.printStackTrace();
			}

			for (MediaItem item : items) {
				publishProgress(String.format(
						getString(R.string.unlocking_items), counter++,
						items.size()));

				// Each item's vault root is resolved from its own id, so items in the same album
				// can come from different storage roots.
				String availableDataDir = MediaScanner.findVaultRoot(
						item.getFileId(), GalleryMainActivity.this);

				File albumDir = new File(availableDataDir
						+ "/Vault_unlocked_files/" + item.getFilePath());

				// Creates the unlocked-files directory and a subdirectory named after the album,
				// because the move target must exist.
				if (!albumDir.exists()) {
					FileOperations.ensureDirectory(new File(availableDataDir
							+ "/Vault_unlocked_files"));
					FileOperations.ensureDirectory(new File(availableDataDir
							+ "/Vault_unlocked_files/" + item.getFilePath()));
				}

				if (albumDir.exists()) {
					// Moves the vault file named by the item id to the album subdirectory under
					// the name held in fileName, which is column 2 of the row.
					boolean success = FileOperations.moveFile(availableDataDir
							+ "/.innocalvault/" + item.getFileId(),
							availableDataDir + "/Vault_unlocked_files/"
									+ item.getFilePath() + "/"
									+ item.getFileName());
					// The row is deleted and the file is media-scanned only when the move
					// succeeded, so a failed move keeps the item in the vault list.
					if (success) {
						unlocked++;
						dbHelper.deleteById(
								"lockedfiles",
								item.getFileId());
						DeviceInfo.scanMediaFile(GalleryMainActivity.this,
								availableDataDir + "/Vault_unlocked_files/"
										+ item.getFilePath() + "/"
										+ item.getFileName());
					}
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// When the loading dialog exists, the toast and refresh wait until its success display
			// has finished.
			if (dialog != null) {
				dialog.showSuccess(new LoadingDialog.CompletionListener() {
					@Override
					public void onDone() {
						onUnlockFinished();
					}
				});
			} else {
				onUnlockFinished();
			}

		}

		private void onUnlockFinished() {
			if (unlocked == items.size())
				Toast.makeText(GalleryMainActivity.this,
						getString(R.string.successfully_unlocked),
						Toast.LENGTH_LONG).show();
			refreshAlbums();
		}

		@Override
		protected void onProgressUpdate(String... messages) {
			if (dialog != null)
				dialog.setMessage(messages[0]);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = new LoadingDialog(
					GalleryMainActivity.this);
			dialog.setOwnerActivity(GalleryMainActivity.this);
			dialog.initAndShow();

		}
	}

	/* Deletes all the files inside the selected folder */
	class DeleteTask extends AsyncTask<Void, String, Void> {

		private ProgressDialog progressDialog;

		private ArrayList<MediaItem> items;
		private String folderName;
		private int counter = 1;

		public DeleteTask(ArrayList<MediaItem> items, String folderName) {
			this.items = items;
			this.folderName = folderName;
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Every row whose path is this album name is removed first, placeholder row included,
			// so the album leaves the list even if a later step fails.
			dbHelper.deleteByPath("lockedfiles",
					DeviceInfo.escapeQuotes(folderName));
			for (MediaItem item : items) {
				publishProgress(String.format(
						getString(R.string.deleting_items), counter++,
						items.size()));

				// With trash on (the default), each item is copied into trashtable and its vault
				// file is kept. With trash off, the vault file is deleted.
				if (preferences.getBoolean("trash_enabled", true)) {
					ContentValues values = new ContentValues();
					values.put(
							"fileid",
							item.getFileId());
					values.put(
							"filepath",
							item.getFilePath());
					values.put("filename",
							item.getFileName());
					values.put(
							"thumbnailpath",
							item.getThumbnailPath());
					values.put("type",
							item.getType());
					dbHelper.insertRow(values, "trashtable");
				} else {
					FileOperations.deleteFile(MediaScanner.findVaultRoot(
							item.getFileId(), GalleryMainActivity.this)
							+ "/.innocalvault/" + item.getFileId());
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			dismissDialog(progressDialog);
			Toast.makeText(GalleryMainActivity.this,
					getString(R.string.successfully_deleted), Toast.LENGTH_LONG)
					.show();
			refreshAlbums();
		}

		@Override
		protected void onProgressUpdate(String... messages) {
			if (progressDialog != null)
				progressDialog.setMessage(messages[0]);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Created in onPreExecute on the UI thread, so onProgressUpdate can update its message
			// during the loop.
			progressDialog = ProgressDialog.show(GalleryMainActivity.this,
					null, getString(R.string.deleting));
		}
	}

	/*
	 * Sorting the folders depending on which means sort by name or by files it
	 * contains
	 */
	private class NameComparator implements Comparator<Album> {

		@Override
		public int compare(final Album album1, final Album album2) {
			return album1.getName().compareToIgnoreCase(album2.getName());
		}
	}

	private class CountComparator implements Comparator<Album> {

		@Override
		public int compare(final Album album1, final Album album2) {
			// Sorts in descending order of item count, so the fullest album comes first; albums
			// with equal counts compare as equal.
			if (album1.getItems().size() > album2.getItems().size())
				return -1;
			if (album1.getItems().size() < album2.getItems().size())
				return 1;
			else
				return 0;
		}
	}

	class LoadAlbumsTask extends AsyncTask<Void, Void, ArrayList<Album>> {

		@Override
		protected void onPreExecute() {
			progressBar.setVisibility(View.VISIBLE);
			noFilesImage.setVisibility(View.GONE);
		}

		@Override
		protected ArrayList<Album> doInBackground(Void... params) {

			folderNames.clear();
			// folderNames is replaced here, then rebuilt by queryAlbums so its order matches the
			// albums list.
			folderNames = loadDistinctPaths();
			coverMap = DeviceInfo.loadCoverData(GalleryMainActivity.this);
			ArrayList<Album> albums = queryAlbums();
			checkTrashTable();

			if (coverMap != null) {
				// Removes cover entries for albums that now have no items, then saves the pruned
				// map.
				for (Album album : albums) {
					if ((album.getItems().size() == 0)
							&& coverMap.containsKey(album.getName()))
						coverMap.remove(album.getName());
				}
				DeviceInfo.saveCoverData(coverMap,
						GalleryMainActivity.this);
			}

			if (preferences.getBoolean("isFirstTime", true)) {
				preferences.edit().putBoolean("isFirstTime", false).commit();
			}
			// sort_order 0 sorts by name, ignoring case; any other value sorts by item count,
			// highest first.
			Collections.sort(
					albums,
					preferences.getInt("sort_order", 0) == 0 ? new NameComparator()
							: new CountComparator());
			return albums;
		}

		@Override
		protected void onPostExecute(ArrayList<Album> result) {
			super.onPostExecute(result);
			progressBar.setVisibility(View.GONE);

			showAlbums(result, false);
		}

	}

	private class AlbumAdapter extends BaseAdapter {

		private ArrayList<Album> albums;
		private LayoutInflater inflater;

		public AlbumAdapter(Activity activity, ArrayList<Album> albums) {
			this.albums = albums;
			inflater = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		}

		public void updateAlbums(ArrayList<Album> albums) {
			this.albums = albums;
		}

		@Override
		public int getCount() {
			return albums.size();
		}

		@Override
		public Object getItem(int position) {
			return albums.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every position reports id 0.
			return 0;
		}

		@SuppressWarnings("deprecation")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final Album album;

			ViewHolder holder;
			View localView = convertView;

			// A recycled cell already holds its ViewHolder as its tag; only a new cell is inflated
			// and looked up.
			if (convertView == null) {
				holder = new ViewHolder();
				localView = inflater.inflate(R.layout.imagelist_items, null);
				holder.overallParent = (RelativeLayout) localView
						.findViewById(R.id.overall_relative_parent);
				holder.imageParent = (RelativeLayout) localView
						.findViewById(R.id.image_relative_parent);
				holder.thumbnail = (ImageView) localView
						.findViewById(R.id.imageview1);
				holder.folderNameText = (TextView) localView
						.findViewById(R.id.folderNameDisplay);
				holder.countText = (TextView) localView
						.findViewById(R.id.countDisplay);
				holder.moreButton = (ImageView) localView
						.findViewById(R.id.albumMoreBut);
				localView.setTag(holder);
			}
			holder = (ViewHolder) localView.getTag();

			album = albums.get(position);

			holder.folderNameText.setText(album.getName());
			holder.countText.setText("" + album.getItems().size());

			// Each cell and its image are resized to the current columnWidth, so a width change
			// shows after the adapter is notified.
			holder.overallParent.getLayoutParams().width = columnWidth;

			holder.imageParent.getLayoutParams().width = columnWidth;
			holder.imageParent.getLayoutParams().height = columnWidth;

			holder.thumbnail.getLayoutParams().width = columnWidth;
			holder.thumbnail.getLayoutParams().height = columnWidth;
			holder.thumbnail.setMaxHeight(columnWidth);
			holder.thumbnail.setMaxWidth(columnWidth);

			if (coverMap != null) {
				if (coverMap.containsKey(album.getName())) {
					ArrayList<String> coverData = coverMap.get(album.getName());
					// Flag "1" loads the chosen cover item, using the file's last-modified time as
					// the Glide signature so a replaced file is not served from cache.
					if (coverData.get(0).equals("1")) {
						String availableDataDir = MediaScanner
								.findVaultRoot(coverData.get(1),
										GalleryMainActivity.this);
						File coverFile = new File(availableDataDir
								+ "/.innocalvault/" + coverData.get(1));
						// When the chosen cover file is missing, the album's last item is used
						// instead.
						if (coverFile.exists()) {
							Glide.with(GalleryMainActivity.this)
									.load(availableDataDir + "/.innocalvault/"
											+ coverData.get(1))
									.centerCrop()
									.placeholder(
											R.drawable.album_placeholder_images)
									.signature(
											new StringSignature(
													String.valueOf(new File(
															availableDataDir
																	+ "/.innocalvault/"
																	+ coverData.get(1))
															.lastModified())))
									.into(holder.thumbnail);
						} else {

							String lastItemDataDir = MediaScanner
									.findVaultRoot(album.getItems()
											.get(album.getItems().size() - 1)
											.getFileId(),
											GalleryMainActivity.this);
							Glide.with(GalleryMainActivity.this)
									.load(lastItemDataDir
											+ "/.innocalvault/"
											+ album.getItems()
													.get(album.getItems()
															.size() - 1)
													.getFileId())
									.centerCrop()
									.placeholder(
											R.drawable.album_placeholder_images)
									.signature(
											new StringSignature(
													String.valueOf(new File(
															lastItemDataDir
																	+ "/.innocalvault/"
																	+ album.getItems()
																			.get(album
																					.getItems()
																					.size() - 1)
																			.getFileId())
															.lastModified())))
									.into(holder.thumbnail);
						}
					} else {
						// Flag "0" hides the cover and shows the placeholder.
						holder.thumbnail
								.setImageResource(R.drawable.album_placeholder_images);
					}

				} else {
					// Without a cover entry, the last item of the album is the thumbnail, or the
					// placeholder if the album is empty.
					if (album.getItems().size() > 0) {
						String availableDataDir = MediaScanner
								.findVaultRoot(album.getItems()
										.get(album.getItems().size() - 1)
										.getFileId(),
										GalleryMainActivity.this);
						Glide.with(GalleryMainActivity.this)
								.load(availableDataDir
										+ "/.innocalvault/"
										+ album.getItems()
												.get(album.getItems().size() - 1)
												.getFileId())
								.centerCrop()
								.placeholder(R.drawable.album_placeholder_images)
								.signature(
										new StringSignature(
												String.valueOf(new File(availableDataDir
														+ "/.innocalvault/"
														+ album.getItems()
																.get(album
																		.getItems()
																		.size() - 1)
																.getFileId())
														.lastModified())))
								.into(holder.thumbnail);
					} else {
						holder.thumbnail
								.setImageResource(R.drawable.album_placeholder_images);
					}
				}
			} else {
				if (album.getItems().size() > 0) {
					String availableDataDir = MediaScanner.findVaultRoot(album
							.getItems().get(album.getItems().size() - 1)
							.getFileId(), GalleryMainActivity.this);
					Glide.with(GalleryMainActivity.this)
							.load(availableDataDir
									+ "/.innocalvault/"
									+ album.getItems()
											.get(album.getItems().size() - 1)
											.getFileId())
							.centerCrop()
							.placeholder(R.drawable.album_placeholder_images)
							.signature(
									new StringSignature(String
											.valueOf(new File(availableDataDir
													+ "/.innocalvault/"
													+ album.getItems()
															.get(album
																	.getItems()
																	.size() - 1)
															.getFileId())
													.lastModified())))
							.into(holder.thumbnail);
				} else {
					holder.thumbnail
							.setImageResource(R.drawable.album_placeholder_images);
				}

			}
			// A tap opens the album; a long press and the more button both open the action popup
			// for the same album.
			holder.thumbnail.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					openAlbum(album);
				}
			});
			holder.thumbnail.setOnLongClickListener(new OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					showAlbumPopup(v, album);
					// Returns true after showing the popup, so the release does not also open the
					// album.
					return true;
				}
			});

			holder.moreButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					showAlbumPopup(v, album);
				}
			});
			return localView;
		}

		/**
		 * Holds one cell's views so a recycled cell skips the findViewById lookups.
		 */
		private class ViewHolder {
			RelativeLayout overallParent;
			RelativeLayout imageParent;
			ImageView thumbnail;
			TextView folderNameText;
			TextView countText;
			ImageView moreButton;
		}

	}

}
