/*
 * Shows an info screen: a fixed header with share and social buttons, version and contact text,
 * followed by a list of other apps loaded in the background. LoadAppsTask fills the shared apps
 * field off the main thread, then filters it and binds AppsAdapter on the main thread. Row taps
 * are shifted by one for the header and open a store page or a package-name handler. As on the
 * help screen, lockOnResume makes any unplanned pause finish with result 1234, while each action
 * that leaves the screen clears the flag first.
 */
package kk.gallerylock;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;

import common.app.AppUtils;

import inno.calculator.vault.R;

import java.util.ArrayList;

import kk.commonutils.FontUtils;
import kk.commonutils.NotificationItem;
import kk.commonutils.NotificationStore;

public class InfoActivity extends BaseActivity 
{

	private ListView appList;
	
	/**
	 * Null until LoadAppsTask finishes; afterwards it holds the filtered list, or an empty list if
	 * loading returned null.
	 */
	private ArrayList<NotificationItem> apps;
	
	private TextView noFilesText;
	
	private TextView moreApps1;
	
	private TextView moreApps2;
	
	private TextView noInternetText;
	
	private AppsAdapter adapter;
	
	private TextView titleView;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
    	// Passes result 1234 from a child screen up to the caller and finishes, so the whole chain
    	// closes.
    	if(resultCode == 1234)
    	{
    		setResult(1234,new Intent());
    		this.finish();
    	}
    	super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.info_activity);
		
		setSupportActionBar((Toolbar) findViewById(R.id.my_awesome_toolbar));
    	titleView = (TextView) findViewById(R.id.topbar_title);
    	
    	ActionBar actionBar = getSupportActionBar();
    	configureActionBar(actionBar);
		titleView.setText(getString(R.string.info));
		
		appList = (ListView) findViewById(R.id.other_notify_listview);
		noFilesText = (TextView) findViewById(R.id.imgNoFiles);
		noInternetText = (TextView) findViewById(R.id.noInternetConnection);
		
		appList.setOnItemClickListener(new AppClickListener());
	
		// onPostExecute runs on the main thread only after onCreate returns, so the header below
		// is added before the adapter is set.
		new LoadAppsTask().execute();
		
		LinearLayout headerView = (LinearLayout) LinearLayout.inflate(this, R.layout.info_activity_header, null);
		
		Button shareButton = (Button) headerView.findViewById(R.id.share_but);
		Button facebookButton = (Button) headerView.findViewById(R.id.facebook_but);
		Button twitterButton = (Button) headerView.findViewById(R.id.twitter_but);
		
		TextView versionText = (TextView) headerView.findViewById(R.id.version_txt);
		TextView titleText = (TextView) headerView.findViewById(R.id.title_txt);
		TextView writeUsText = (TextView) headerView.findViewById(R.id.writeus_txt);
		TextView emailText = (TextView) headerView.findViewById(R.id.email_txt);
		
		moreApps1 = (TextView) headerView.findViewById(R.id.more_apps_text1);
		moreApps2 = (TextView) headerView.findViewById(R.id.more_apps_text2);
		// Hidden until the load succeeds, so the "more apps" headings never show over an empty
		// list.
		moreApps1.setVisibility(View.GONE);
		moreApps2.setVisibility(View.GONE);
		
		titleText.setTypeface(FontUtils.getTypeface());
		versionText.setTypeface(FontUtils.getTypeface());
		writeUsText.setTypeface(FontUtils.getTypeface());
		emailText.setTypeface(FontUtils.getTypeface());
		moreApps1.setTypeface(FontUtils.getTypeface());
		moreApps2.setTypeface(FontUtils.getTypeface());
		
		// The header is not selectable, and it shifts list positions by one, which the click
		// listener corrects.
		appList.addHeaderView(headerView, null, false);
		
		shareButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				// Each outgoing action clears the flag so the resulting pause does not finish this
				// screen.
				lockOnResume = false;
				AppUtils.shareThisApp(InfoActivity.this,getString(R.string.share_app_msg));
			}
		});
		
		facebookButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				lockOnResume = false;
				AppUtils.goToUrl(InfoActivity.this, "https://www.facebook.com/appmaker");
			}
		});
		
		
		twitterButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				lockOnResume = false;
				AppUtils.goToTwitter(InfoActivity.this, "https://twitter.com/appmaker");
			}
		});
		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		if (item.getItemId() == android.R.id.home)
		{
			lockOnResume = false;
			this.finish();
	    }		
		return true;
	}
	
	@Override
	protected void onPause() 
	{		
		super.onPause();
		// Any pause not started from here finishes the screen with result 1234; the flag is then
		// re-armed for the next pause.
		if(lockOnResume)
    	{
    		setResult(1234,new Intent());
    		this.finish();
    	}
		lockOnResume = true;
	}
	
	@Override
	protected void onStart()
	{
	
		super.onStart();
		lockOnResume = true;
	}
	
	class AppClickListener implements OnItemClickListener
	{

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int pos,long id) 
		{
			// Position 0 is the list header
			NotificationItem item = (NotificationItem) adapter.getItem(pos-1);
			// An empty description falls back to the package-name handler. Otherwise the link is
			// passed as the store link.
			if(TextUtils.isEmpty(item.getDescription()))
			{
				lockOnResume = false;
				AppUtils.goWithPackageName(InfoActivity.this);
			}
			else
			{
				lockOnResume = false;
				AppUtils.openStoreLink(InfoActivity.this, item.getLink());
			}
		}
	}
	
	private class LoadAppsTask extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) 
		{
			// Runs on a worker thread; the field is read only in onPostExecute, on the main
			// thread, after this returns.
			apps = NotificationStore.loadNotifications(InfoActivity.this);
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) 
		{
			super.onPostExecute(result);
			
			
			// A null load gives an empty list so the adapter's getCount and getItem still work.
			if(apps == null)
			{
				apps = new ArrayList<NotificationItem>();
				moreApps1.setVisibility(View.GONE);
				moreApps2.setVisibility(View.GONE);
			}
			else
			{
				moreApps1.setVisibility(View.VISIBLE);
				moreApps2.setVisibility(View.VISIBLE);
				// Walks backwards so remove(i) only shifts entries already visited; with [A, B, C]
				// and B removed at i=1, A at 0 is still checked next.
				for(int i=apps.size()-1;i>=0;i--)
				{
					NotificationItem item = apps.get(i);
					if(item.isNotification())
					{
						// Notification entries and entries whose link contains this app's package
						// name are dropped, so the list shows only other apps.
						apps.remove(i);
					}
					else if(item.getLink().contains(getPackageName()))
					{
						apps.remove(i);
					}
				}
			}
			
			// Until this adapter is set the list shows no rows, so no row click can reach the
			// listener while adapter is still null.
			adapter = new AppsAdapter();
			appList.setAdapter(adapter);
			// Hidden even when the filtered list is empty.
			noFilesText.setVisibility(View.GONE);
		}
	}
	
	private class AppsAdapter extends BaseAdapter
	{
		private LayoutInflater inflater;
		
		public AppsAdapter() 
		{
			inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public int getCount() 
		{
			return apps.size();
		}

		@Override
		public Object getItem(int position) 
		{
			return apps.get(position);
		}

		@Override
		public long getItemId(int position) 
		{
			// All rows share id 0; clicks are resolved by position instead.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			
			AppViewHolder holder;
            // Inflates and caches child views once per new row; the fonts are set only here, since
            // recycled rows keep them.
            if (convertView == null) 
        	{
                holder = new AppViewHolder();
                convertView = inflater.inflate(R.layout.info_activity_items,null);
                holder.container = (RelativeLayout) convertView.findViewById(R.id.secondLayer);
                
                holder.icon = (ImageView) convertView.findViewById(R.id.imageview1);
                holder.titleText = (TextView) convertView.findViewById(R.id.title1);
                holder.subtitleText = (TextView) convertView.findViewById(R.id.subtitle1);
                holder.freeButton = (TextView) convertView.findViewById(R.id.free_button);
                
                holder.titleText.setTypeface(FontUtils.getTypeface());
                holder.subtitleText.setTypeface(FontUtils.getTypeface());
                holder.freeButton.setTypeface(FontUtils.getTypeface());
                              
                convertView.setTag(holder);
                
        	} 
            else 
            {
                holder = (AppViewHolder) convertView.getTag();
            }
            
            NotificationItem item = apps.get(position);
            
            // title is shown as the title, description as the subtitle, and imgPath as the icon
            // URL.
            holder.titleText.setText(item.getTitle());
			// Marquee scrolling in a TextView runs only while the view is selected, so this lets a
			// long title scroll if the layout uses marquee ellipsizing.
			holder.titleText.setSelected(true);
			
			holder.subtitleText.setText(item.getDescription());
            
            // Set on every bind so a recycled row is always visible.
            holder.container.setVisibility(View.VISIBLE);
			
            // Without an image path the app's launcher icon is shown; otherwise Glide loads the
            // URL, showing the placeholder until it arrives.
            if(TextUtils.isEmpty(item.getImgPath()))
			{
				holder.icon.setImageResource(R.mipmap.ic_launcher);
			}
			else
			{
				Glide.with(InfoActivity.this).load(item.getImgPath()).placeholder(R.drawable.album_placeholder_images).into(holder.icon);
			}

            return convertView;
		}

        private class AppViewHolder 
        {  
        	RelativeLayout container;
            ImageView icon;
            TextView titleText;
            TextView subtitleText;
            TextView freeButton;
        }
	
	}
	
}
