/*
 * Shows a help screen as a list of expandable question cards, with a last row that opens an FAQ
 * web page instead. onCreate sizes every card image from one drawable's aspect ratio, fills the
 * items list and binds HelpAdapter, which draws each row from its HelpItem. ItemClickListener
 * either launches the browser or flips an item's expanded flag and updates the tapped row in
 * place. The lockOnResume flag from BaseActivity is set true in onStart and checked in onPause: an
 * unplanned pause finishes the screen with result 1234, while navigation started here clears the
 * flag first.
 */
package kk.gallerylock;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import inno.calculator.vault.R;

import java.util.ArrayList;

import kk.commonutils.ThemeUtils;

public class HelpActivity extends BaseActivity 
{
	private ListView listView;
	/**
	 * Order matters: the adapter and the click listener both treat the last entry as the FAQ link,
	 * so any new question must go before it.
	 */
	private ArrayList<HelpItem> items = new ArrayList<HelpItem>();
	private HelpAdapter adapter;
	/**
	 * Both sizes are computed once in onCreate and applied to every row's image, so all cards
	 * share one size.
	 */
	private int imageWidth;
	private int imageHeight;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
    	// A child screen that finished because of a pause reports 1234; passing the same code up
    	// and finishing closes this screen too, so the whole chain unwinds.
    	if(resultCode == 1234)
    	{
    		setResult(1234, new Intent());
    		this.finish();
    	}
    	super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		ThemeUtils.applyTheme(this, preferences);

		setContentView(R.layout.help_activity);
    	
    	setSupportActionBar((Toolbar) findViewById(R.id.my_awesome_toolbar));
    	TextView title = (TextView) findViewById(R.id.topbar_title);
    	ActionBar actionBar = getSupportActionBar();
    	configureActionBar(actionBar);
        
        title.setText(getString(R.string.help));
        
        listView = (ListView)findViewById(R.id.help_listview);
        listView.setOnItemClickListener(new ItemClickListener());
        
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        // The image takes nine tenths of the screen width; on a 1080 px wide screen, 1080 - 108 =
        // 972 px.
        imageWidth =  screenWidth - (screenWidth/10);
        imageHeight = scaledHeight(imageWidth);
         
        // Leaves the list holding exactly these five entries in this order.
        items.clear();
		items.add(new HelpItem("How to remove ads?","Click 'Go Ad Free' button in the menu screen, it will guide you to the payment method.",R.drawable.alert_hint_3, false));
		items.add(new HelpItem("How to hide files?","Click '+' button on the home screen where you will get options to add new albums and import photos and videos.",R.drawable.alert_hint_2, false));
		items.add(new HelpItem("How to hide from default Gallery?","From your default gallery select the photo(s) or video(s) which you like to lock and use the share option to lock directly to the App.",R.drawable.alert_hint_1, false));
		items.add(new HelpItem("Prevent loss of hidden files","1. Cleaning apps may prompt to delete Vault files, Please proceed with caution.\n2. Do not pull out sdcard with hidden files.\n3. Do not uninstall Vault, uninstall may cause loss of files.",R.drawable.alert_hint_4, false));
		// The empty description never shows, because a tap on the last row opens the browser
		// before any expand logic runs.
		items.add(new HelpItem("Checkout more FAQ","",R.drawable.alert_hint_1, false));
		
		adapter = new HelpAdapter();
		listView.setAdapter(adapter);
	}
	
	/**
	 * Decodes only the bounds of alert_hint_1, so no bitmap memory is used, and scales
	 * requiredWidth by its height/width ratio; a 600x300 image with width 972 gives 0.5 * 972 =
	 * 486. Every item uses this one ratio, whatever its own drawable.
	 */
	private int scaledHeight(int requiredWidth)
    {
    	BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(getResources(), R.drawable.alert_hint_1, options);
		int jpegHeight = options.outHeight;
		int jpegWidth = options.outWidth;
		float ratio = (float)jpegHeight/jpegWidth;
		return (int) (requiredWidth * ratio);
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		if (item.getItemId() == android.R.id.home)
		{
			// Clearing the flag keeps the pause caused by this finish from also setting result
			// 1234.
			lockOnResume = false;
			this.finish();
	    }
	    return true;
	}
	
	@Override
	protected void onPause() 
	{		
		super.onPause();
		// Any pause the screen did not start itself, such as leaving the app, finishes with 1234
		// so the caller can react. The flag is then reset so each pause is judged anew.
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
		// Re-arms the check on every return to the foreground, including coming back from the
		// browser.
		lockOnResume = true;
	}

	/**
	 * expanded is the only mutable field; keeping it here rather than in a view lets the state
	 * survive row recycling.
	 */
	class HelpItem
	{
		private String title;
		private String description;
		private int imageRes;
		private boolean expanded;
		
		public HelpItem(String title, String description,int imageRes, boolean expanded)
		{
			this.title = title;
			this.description = description;
			this.imageRes = imageRes;
			this.expanded = expanded;
		}
		
		public String getDescription() 
		{
			return description;
		}
		

		public void setExpanded(boolean expanded)
		{
			this.expanded = expanded;
		}
		
		public int getImageRes() 
		{
			return imageRes;
		}
		
		public String getTitle() 
		{
			return title;
		}

		public boolean isExpanded() 
		{
			return expanded;
		}
		
	}

	
	private class HelpAdapter extends BaseAdapter
	{
		private LayoutInflater inflater;
		
		public HelpAdapter() 
		{
        	inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public int getCount() 
		{
			return items.size();
		}

		@Override
		public Object getItem(int position) 
		{
			return items.get(position);
		}

		@Override
		public long getItemId(int position) 
		{
			// Every row reports id 0, so the list cannot tell rows apart by id; positions are used
			// instead.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			ViewHolder holder;
            // A new row is inflated and its child views cached in a ViewHolder tag once; recycled
            // rows reuse the cached references.
            if (convertView == null) 
        	{
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.help_activity_items,null);
                
                holder.topCard = (CardView)convertView.findViewById(R.id.top_layout);
                
                holder.bottomLayout = (RelativeLayout)convertView.findViewById(R.id.bottom_layout);
                
                holder.image = (ImageView) convertView.findViewById(R.id.image1);
                
                holder.arrowImage = (ImageView) convertView.findViewById(R.id.arrow_image);
                
                holder.titleText = (TextView) convertView.findViewById(R.id.title1);
                
                holder.descriptionText = (TextView) convertView.findViewById(R.id.description_txt);
                
                convertView.setTag(holder);
                
        	} 
            else 
            {
                holder = (ViewHolder) convertView.getTag();
            }
            
            HelpItem item = items.get(position);
            holder.titleText.setText(item.getTitle());
            holder.descriptionText.setText(item.getDescription());
            
            // Layout params are set on every bind, not only on inflate, so recycled rows always
            // get the computed size.
            holder.image.getLayoutParams().width = imageWidth;
            holder.image.getLayoutParams().height = imageHeight;
            holder.image.setImageResource(item.getImageRes());
            
            // Both branches set visibility and arrow because a recycled row may still show the
            // previous item's state.
            if(item.expanded)
            {
            	holder.bottomLayout.setVisibility(View.VISIBLE);
            	holder.arrowImage.setImageResource(R.drawable.up_arrow);
            }
            else
            {
            	holder.bottomLayout.setVisibility(View.GONE);
            	holder.arrowImage.setImageResource(R.drawable.down_arrow);
            }
            
            // The last entry opens the FAQ page and is styled differently
            if(position == items.size()-1)
            {
            	holder.topCard.setBackgroundColor(Color.parseColor("#c2bcbc"));
            	holder.titleText.setTextColor(Color.WHITE);
            }
            else
            {
            	// The else branch resets colours that a recycled former last row would otherwise
            	// keep.
            	holder.topCard.setBackgroundColor(Color.parseColor("#ffffff"));
            	holder.titleText.setTextColor(Color.BLACK);
            }
            
            return convertView;
		}

        private class ViewHolder 
        {  
        	RelativeLayout bottomLayout;
            ImageView image;
            ImageView arrowImage;
            TextView titleText;
            TextView descriptionText;
            CardView topCard;
        }
	
	}
	
	
	class ItemClickListener implements OnItemClickListener
	{

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int pos, long id) 
		{
			// The last row opens the FAQ page and returns early, so it never expands.
			if(pos == items.size()-1)
			{
				try
				{
					// Cleared before launching so the pause caused by the browser does not finish
					// this screen.
					lockOnResume = false;
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.appmaker.example/faq.php"));
					startActivity(i);
				}
				catch(Exception e)
				{
					Toast.makeText(HelpActivity.this, R.string.no_browser_found, Toast.LENGTH_LONG).show();
				}
				return;
			}
			
			// The row view passed in is the tapped one, so it is updated directly without
			// rebinding the whole list.
			HelpItem item = (HelpItem)adapter.getItem(pos);
			// Toggles the visible row and its arrow directly and records the state in the item, so a
			// later rebind shows the same state.
			RelativeLayout bottomLayout = (RelativeLayout) view.findViewById(R.id.bottom_layout);
			ImageView arrowImage = (ImageView) view.findViewById(R.id.arrow_image);
			
			if(item.isExpanded())
			{
				bottomLayout.setVisibility(View.GONE);
				arrowImage.setImageResource(R.drawable.down_arrow);
				item.setExpanded(false);
			}
			else
			{
				bottomLayout.setVisibility(View.VISIBLE);
				arrowImage.setImageResource(R.drawable.up_arrow);
				item.setExpanded(true);
			}
			
		}
		
	}

}
