/*
 * Shows the vault's locked images in a full-screen pager, with share, unlock, delete,
 * move-to-folder, crop and slideshow actions for the image at position. The list arrives through
 * the static DeviceInfo.mediaItems handoff and is filtered to items whose type is "image". The
 * pager adapter holds that same list object, so every action that removes an item calls
 * removeCurrentImage and then reloadPager, or finishes the viewer when nothing is left. Each image
 * file lives at the vault root for its id, plus "/.innocalvault/", plus its getFileId value,
 * and lockedfiles rows are keyed by that same id. Unless lockOnResume was cleared just before an
 * in-app launch, pausing finishes the viewer with result 1234, and a 1234 result from a child
 * activity is passed on the same way.
 */
package kk.image.imagelocker;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.signature.StringSignature;
import com.theartofdev.edmodo.cropper.CropImage;

import java.io.File;
import java.util.ArrayList;

import data.model.MediaItem;
import inno.calculator.vault.R;
import kk.commonutils.AdUtils;
import kk.commonutils.DatabaseHelper;
import kk.commonutils.DeviceInfo;
import kk.commonutils.FileOperations;
import kk.gallerylock.StoragePermissionActivity;
import kk.image.utils.HackyViewPager;
import kk.image.utils.MediaScanner;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * preferences and lockOnResume are not declared here, so they come from BaseActivity, and
 * requiresSdCardPermission from StoragePermissionActivity.
 */
public class ImageViewerActivity extends StoragePermissionActivity {

	private HackyViewPager pager;
	private ImagePagerAdapter pagerAdapter;
	private ProgressDialog progressDialog;
	/**
	 * Only the image items, in the order received; the adapter holds this same list object, so a
	 * removal here is what the pager shows after reloadPager.
	 */
	private ArrayList<MediaItem> items = new ArrayList<MediaItem>();
	private DatabaseHelper database;
	private Toolbar toolbar;
	private RelativeLayout bottomLayout;
	/**
	 * Folder names for the move dialog, taken from the allfolders extra in onCreate.
	 */
	private ArrayList<String> folders=new ArrayList<String>();
	/**
	 * Index into items of the image on screen; the page change listener keeps it in step with
	 * swipes, and removeCurrentImage moves it after a removal.
	 */
	private int position;
	/**
	 * True when onCreate showed an interstitial, so the first onResume keeps the pause this causes
	 * from closing the viewer.
	 */
	private boolean interstitialShown = false;
	
	private void showDeleteConfirm()
	{
		// When the inherited check reports that this image's storage still needs permission, no
		// dialog is shown.
		if(requiresSdCardPermission(items.get(position).getFileId()))
			return;
		
		// The count argument is always 1, since only the image on screen is affected.
		String confirmString = String.format(getString(R.string.you_are_selected_file_do_you_want_to_delete), 1);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		builder.setTitle(getString(R.string.delete));
		builder.setMessage(confirmString);
		
		builder.setNegativeButton(getString(R.string.cancel), null);
		builder.setPositiveButton(getString(R.string.delete),new DialogInterface.OnClickListener() 
		{			
			
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				// The delete runs off the UI thread; the task's onPreExecute shows the progress
				// dialog first.
				new DeleteTask().execute();
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();	
		
	}
	
	// Removes the current image from the list; returns false when no images are left.
	private boolean removeCurrentImage()
	{
		items.remove(position);
		if(items.size() == 0)
			return false;
		// The list just shrank by one, so its size is never below position here, and any nonzero
		// position steps back: with 3 items at position 2, removing leaves 2 items and position 1;
		// at position 0 the index stays and now shows the item that followed.
		if(position!=0 && items.size()>=position)
			position--;
		return true;
	}
	
	/**
	 * Builds one page per MediaItem from the list it was given and keeps no page state of its own.
	 */
	private class ImagePagerAdapter extends PagerAdapter {

		private ArrayList<MediaItem> items;
		private LayoutInflater inflater;
		ImagePagerAdapter(ArrayList<MediaItem> objects) {
			items = objects;
			inflater = getLayoutInflater();
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object instantiateItem(ViewGroup view, int position) {
			// attachToRoot is false because the page is added to the pager by hand below.
			View imageLayout = inflater.inflate(R.layout.image_viewer_item, view,
					false);
			PhotoView photoView = (PhotoView) imageLayout
					.findViewById(R.id.image);
				
			final ProgressBar loadingBar = (ProgressBar) imageLayout
					.findViewById(R.id.loading);
			
			// The delete, unlock, share and crop code rebuild this same path.
			String pathFile = MediaScanner.findVaultRoot(items.get(position).getFileId(),ImageViewerActivity.this) + "/.innocalvault/"
					+ items.get(position).getFileId();
			
			// The file's modification time is the cache signature, so a cropped image is reloaded.
			Glide.with(ImageViewerActivity.this).load(pathFile).signature(new StringSignature(String.valueOf( new File(pathFile).lastModified() ))).listener(new RequestListener<String, GlideDrawable>() {
				@Override
				public boolean onResourceReady(GlideDrawable resource, String model,
						Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
					loadingBar.setVisibility(View.GONE);
					// Returning false lets Glide still set the drawable into the PhotoView.
					return false;
				}

				@Override
				public boolean onException(Exception e, String model,
						Target<GlideDrawable> target, boolean isFirstResource) {
					// Only onResourceReady hides the loading bar, so it stays visible when loading
					// fails.
					return false;
				}
			}).into(photoView);
			
			photoView.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
				
				@Override
				public void onViewTap(View view, float x, float y) {
					// A single tap on any page shows or hides the toolbar and the bottom bar.
					toggleControls();
				}
			});
			
			view.addView(imageLayout, 0);
			// The inflated layout is itself the key object, which is why isViewFromObject compares
			// by equality.
			return imageLayout;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view.equals(object);
		}
		
		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			// Nothing is saved, so the page shown comes only from position via reloadPager.
			return null;
		}
	}

	// The pager's tag holds the controls state: 1 = shown, 2 = hidden.
	private void toggleControls()
	{
		AnimatorSet set;
		// The tag is stored as an Integer, so toString and parseInt read it back; onCreate sets it
		// to 1 before the first toggle.
		if(Integer.parseInt(pager.getTag().toString())==1)
		{
			pager.setTag(2);
			set = new AnimatorSet();
			// The toolbar fades out while sliding up by its own height; it becomes GONE only when
			// the 500 ms animation ends, so it stays laid out while moving.
			set.playTogether(ObjectAnimator.ofFloat(toolbar, "alpha", 1,0), ObjectAnimator.ofFloat(toolbar, "translationY", 0,-toolbar.getHeight()));
			set.setDuration(500);
			set.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					super.onAnimationEnd(animation);
					toolbar.setVisibility(View.GONE);
				}
			});
			// This set starts here because the variable is then reused for the bottom bar's set,
			// which the shared start call at the end launches.
			set.start();
			
			set = new AnimatorSet();
			// The bottom bar slides down by its own height, mirroring the toolbar.
			set.playTogether(ObjectAnimator.ofFloat(bottomLayout, "alpha", 1,0), ObjectAnimator.ofFloat(bottomLayout, "translationY", 0,bottomLayout.getHeight()));
			set.setDuration(500);
			set.addListener(new AnimatorListenerAdapter() {
				
				@Override
				public void onAnimationEnd(Animator animation) {
					super.onAnimationEnd(animation);
					bottomLayout.setVisibility(View.GONE);
				}
			});
			
			
		}
		else
		{
			pager.setTag(1);
			// Views are made visible before animating in, because a GONE view would show nothing;
			// showing takes 300 ms, faster than hiding.
			toolbar.setVisibility(View.VISIBLE);
			set = new AnimatorSet();
			set.playTogether(ObjectAnimator.ofFloat(toolbar, "alpha", 0,1), ObjectAnimator.ofFloat(toolbar, "translationY", -toolbar.getHeight(),0));
			set.setDuration(300);
			set.start();
			
			bottomLayout.setVisibility(View.VISIBLE);
			set = new AnimatorSet();
			set.playTogether(ObjectAnimator.ofFloat(bottomLayout, "alpha", 0,1), ObjectAnimator.ofFloat(bottomLayout, "translationY", bottomLayout.getHeight(),0));
			set.setDuration(300);
		}
		set.start();
	}
	
	private void showUnlockConfirm()
	{
		// Same permission gate as the delete confirm.
		if(requiresSdCardPermission(items.get(position).getFileId()))
			return;
		
		String confirmString = String.format(getString(R.string.you_are_selected_file_do_you_want_to_unlock), 1);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		builder.setTitle(getString(R.string.unlock));
		builder.setMessage(confirmString);
		
		builder.setNegativeButton(getString(R.string.cancel), null);
		builder.setPositiveButton(getString(R.string.unlock),new DialogInterface.OnClickListener() 
		{			
			
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				new UnlockTask().execute();
			}
		});
		
		AlertDialog dialog = builder.create();
		dialog.show();	
	}
	
	/**
	 * Works on the image at position when it runs; doInBackground changes storage, and onPostExecute
	 * removes the item and either rebuilds the pager or closes the viewer once the list is empty.
	 */
	private class DeleteTask extends AsyncTask<Void, String,Boolean>
	{
		
		
		@Override
		protected Boolean doInBackground(Void... params) {
			// The lockedfiles row is removed in both branches, so the image leaves the vault
			// listing whether it is trashed or erased.
			database.deleteById("lockedfiles",items.get(position).getFileId());
			// Trash is on unless trash_enabled was set to false; the file then stays on disk and a
			// trashtable row records it, with getFilePath as filepath, getFileName as filename and
			// getThumbnailPath as thumbnailpath.
			if(preferences.getBoolean("trash_enabled", true))
			{
				ContentValues trashValues = new ContentValues();
				trashValues.put("fileid", items.get(position).getFileId());
				trashValues.put("filepath", items.get(position).getFilePath());
				trashValues.put("filename", items.get(position).getFileName());
				trashValues.put("thumbnailpath", items.get(position).getThumbnailPath());
				trashValues.put("type", "image");
				database.insertRow(trashValues, "trashtable");
			}
			else
			{
				// With trash off, the locked file itself is deleted from the vault directory.
				FileOperations.deleteFile(MediaScanner.findVaultRoot(items.get(position).getFileId(),ImageViewerActivity.this)+ "/.innocalvault/"
					+ items.get(position).getFileId());
			}
			return true;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if(progressDialog!=null)
				progressDialog.dismiss();
			Toast.makeText(ImageViewerActivity.this, getString(R.string.successfully_deleted), Toast.LENGTH_LONG).show();
			// removeCurrentImage is false only when the deleted image was the last one, so the viewer
			// finishes instead of showing an empty pager.
			if(removeCurrentImage())
				reloadPager();
			else
				finish();
		}
		
		@Override
		protected void onProgressUpdate(String... values) {
			if(progressDialog!=null)
				progressDialog.setMessage(values[0]);
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = ProgressDialog.show(ImageViewerActivity.this, null, getString(R.string.deleting));
		}
	}
	
	/**
	 * Moves the current locked image out of the vault into a folder named after getFilePath, using
	 * getFileName as the file name.
	 */
	private class UnlockTask extends AsyncTask<Void, String, Boolean>
	{

		@Override
		protected Boolean doInBackground(Void... params) {
			String vaultRoot = MediaScanner.findVaultRoot(items.get(position).getFileId(),ImageViewerActivity.this);
			File unlockDir = new File(vaultRoot
					+ "/Vault_unlocked_files/" + items.get(position).getFilePath());
			// The parent folder is ensured before the per-filePath folder inside it.
			if (!unlockDir.exists()) {
				FileOperations.ensureDirectory(new File(vaultRoot + "/Vault_unlocked_files"));
				FileOperations.ensureDirectory(new File(vaultRoot + "/Vault_unlocked_files/" + items.get(position).getFilePath()));
			}
			// unlocked stays false when the folder can't be made or the move returns false; the list is
			// then untouched and the same image is reloaded.
			boolean unlocked = false;
			if (unlockDir.exists()) {
				String lockedFilePath = vaultRoot + "/.innocalvault/"
						+ items.get(position).getFileId();
				String unlockedFilePath = vaultRoot + "/Vault_unlocked_files/"
						+ items.get(position).getFilePath() + "/"
						+ items.get(position).getFileName();
				if(FileOperations.moveFile(lockedFilePath, unlockedFilePath))
				{
					// The row is removed only after a successful move, so a failed move leaves the
					// image locked and listed.
					database.deleteById(
							"lockedfiles",
							items.get(position).getFileId());
					DeviceInfo.scanMediaFile(ImageViewerActivity.this, unlockedFilePath);
					unlocked = true;
				}
			}
			return unlocked;
			
		}
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if(progressDialog!=null)
				progressDialog.dismiss();
			if(result)
				Toast.makeText(ImageViewerActivity.this, getString(R.string.successfully_unlocked), Toast.LENGTH_LONG).show();
			if(!result || removeCurrentImage())
				reloadPager();
			else
				finish();

		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = ProgressDialog.show(ImageViewerActivity.this, null, getString(R.string.loading));
		}
		
		@Override
		protected void onProgressUpdate(String... values) {
			if(progressDialog!=null)
				progressDialog.setMessage(values[0]);
		}
	}
	
	/**
	 * Copies the current image out of the vault into DeviceInfo.shareDir under its getFileName name
	 * and hands that copy to a share chooser.
	 */
	private class ShareTask extends AsyncTask<Void, Void, ArrayList<Uri>>
	{
		@Override
		protected ArrayList<Uri> doInBackground(Void... params) {
            
			ArrayList<Uri> shareFiles = new ArrayList<Uri>();
			String filePath = DeviceInfo.shareDir+"/"+items.get(position).getFileName();
			
			String vaultRoot = MediaScanner.findVaultRoot(items.get(position).getFileId(),ImageViewerActivity.this);
			
			File shareDir = new File(DeviceInfo.shareDir);
            
			// mkdirs returns false when the folder already exists, which isDirectory covers; if
			// neither holds, the list stays empty and the chooser gets no stream.
			if(shareDir.mkdirs() || shareDir.isDirectory())
            {
                // Share a plain copy of the locked file.
                String lockedFilePath = vaultRoot + "/.innocalvault/"
                                    + items.get(position).getFileId();
                String unlockedFilePath = DeviceInfo.shareDir
                                    + "/" + items.get(position).getFileName();
                // filePath and unlockedFilePath name the same path, so the Uri added below points
                // at this copy.
                FileOperations.copyFile(lockedFilePath, unlockedFilePath);
                
                shareFiles.add(DeviceInfo.contentUri(ImageViewerActivity.this, new File(filePath)));
            }
            
			return shareFiles;
		}
		
		@Override
		protected void onPostExecute(ArrayList<Uri> result) {
			super.onPostExecute(result);
			
			if(progressDialog!=null)
				progressDialog.dismiss();
			
			// Cleared so the pause caused by the chooser does not finish the viewer in onPause.
			lockOnResume = false;
		    Intent intent = new Intent();
		    intent.setAction(Intent.ACTION_SEND_MULTIPLE);
		    intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, result);
		    intent.setType("*/*");
		    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		    startActivity(Intent.createChooser(intent, getString(R.string.share)));
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = ProgressDialog.show(ImageViewerActivity.this, null, getString(R.string.loading));
		}
	}
	
	public void shareButClicked(View v)
	{
		new ShareTask().execute();
	}
	
	public void unLockButtonClick(View v)
	{
		showUnlockConfirm();
	}
	
	public void deleteClick(View view)
	{
		showDeleteConfirm();
	}

	public void moveButtonClick(View view)
	{
		// Does nothing when there are no folders to offer.
		if(folders.size()<1)
			return;
		final CharSequence[] dialogList=folders.toArray(new CharSequence[folders.size()]);
	    AlertDialog.Builder builderDialog = new AlertDialog.Builder(this);
	    builderDialog.setTitle(getString(R.string.choose_folder));
	    builderDialog.setItems(dialogList, new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int item) {
			// Runs on the UI thread: the row's folder changes, and the image leaves this viewer's
			// list, which then reloads or closes as after a delete.
			database.updateFolder(dialogList[item].toString(),items.get(position).getFileId(),"lockedfiles");
			if(removeCurrentImage())
				reloadPager();
			else
				finish();
			}
		});
	    AlertDialog dialog = builderDialog.create();
	    dialog.show();	    
	}
	
	private void reloadPager()
	{
		// Setting a new adapter makes the pager drop and re-create every page, so removals and
		// crops show at once.
		pagerAdapter = new ImagePagerAdapter(items);
		pager.setAdapter(pagerAdapter);
		// setAdapter starts from the first page, so position is applied again afterwards.
		pager.setCurrentItem(position);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		if(requestCode == 42) {
			// Request 42 goes to the superclass's handling.
			super.onActivityResult(requestCode, resultCode, data);
		}
		else if(requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE && resultCode == RESULT_OK)
		{
			// The crop request; the image file was replaced.
			reloadPager();
		}
		else if(resultCode == 1234)
		{
			// A child that closed itself with code 1234 closes this viewer too and passes the same
			// code up.
			setResult(1234,new Intent());
			finish();
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Full screen, so the toolbar and bottom bar that toggleControls hides are the only
		// controls.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                 WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.image_viewer_activity);
		toolbar = (Toolbar)findViewById(R.id.my_awesome_toolbar);
		setSupportActionBar(toolbar);
		configureActionBar(getSupportActionBar());
		this.setTitle("");
		bottomLayout = (RelativeLayout)findViewById(R.id.bottomLayout);
		// The list comes in a static field that is cleared right after reading; the slideshow
		// launch uses the same handoff.
		ArrayList<MediaItem> handedItems=DeviceInfo.mediaItems;
		DeviceInfo.mediaItems = null;
		// A viewer made again in a new process gets no list, and nothing is left to show.
		if(handedItems==null)
		{
			finish();
			return;
		}
		folders = getIntent().getStringArrayListExtra("allfolders");	
		position = getIntent().getIntExtra("position", 0);
		database=new DatabaseHelper(this);
		items.clear();
		// Only items whose type is "image" are kept, so position indexes this filtered list.
		for(int i=0;i<handedItems.size();i++) {
			if(handedItems.get(i).getType().equals("image"))
				items.add(handedItems.get(i));
		}
		pager = (HackyViewPager) findViewById(R.id.pager);
		reloadPager();
		// 1 means controls shown; this is set before onResume posts the first toggle, which then
		// hides them.
		pager.setTag(1);
		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int page) {
				// Keeps position current so every action works on the page on screen.
				position = page;
			}
			
			@Override
			public void onPageScrolled(int page, float pageOffset, int pageOffsetPixels) {
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		
		// Records whether an interstitial was shown; onResume uses this to decide lockOnResume.
		interstitialShown = AdUtils.showInterstitialIfDue(this, preferences, false);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.image_viewer_activity_menu, menu);
				
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		case R.id.imgviewer_crop:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    builder.setTitle("Confirmation");
		    builder.setMessage("Original image will be replaced by cropped image.\nWant to continue?");
		    builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Cleared so leaving for the crop screen does not finish the viewer.
					lockOnResume = false;
					String vaultRoot = MediaScanner.findVaultRoot(items.get(position).getFileId(),ImageViewerActivity.this);
					
					// The crop writes to the same Uri it reads, so the locked file is overwritten;
					// the result comes back as CROP_IMAGE_ACTIVITY_REQUEST_CODE in onActivityResult.
					Uri imageUri=Uri.fromFile(new File(vaultRoot+ "/.innocalvault/"+items.get(position).getFileId()));
					CropImage.activity(imageUri)
				        .setOutputUri(imageUri)
				        .start(ImageViewerActivity.this);
				}
			});
		    builder.setNegativeButton("Cancel", null);
		    builder.create().show();
			break;
		case android.R.id.home:
			finish();
			break;

		case R.id.imgviewer_slideshow:
			lockOnResume = false;
			Intent intent = new Intent(this, ImageSlideshowActivity.class);
			// Passes the current list, including earlier removals, through the static handoff that
			// onCreate reads.
			DeviceInfo.mediaItems = items;
			intent.putExtra("position", position);
			// A 1234 result from the slideshow is handled in onActivityResult.
			startActivityForResult(intent,0);
			break;

		}
		return true;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Every start turns the exit-on-pause rule back on.
		lockOnResume = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Any pause not announced by clearing lockOnResume, such as leaving the app, finishes the
		// viewer with result 1234.
		if(lockOnResume)
		{
			setResult(1234, new Intent());
			finish();
		}
		// Turned back on after each pause, so clearing the flag covers only one launch.
		lockOnResume = true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// When onCreate has just shown an interstitial, this first resume clears lockOnResume so
		// the interstitial's pause does not close the viewer; later resumes turn it back on.
		lockOnResume = !interstitialShown;
		interstitialShown = false;
		// Toggles the controls 500 ms after each resume; on first start this hides them, since the
		// tag is 1.
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				toggleControls();
			}
		}, 500);	
	}

	@Override
	protected void onStop() {
		super.onStop();
	}



}
