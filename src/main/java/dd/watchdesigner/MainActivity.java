/*
 * Shows a screen whose list header holds a swipeable pager of watch-face previews with dot
 * indicators, followed by option rows that open external URIs. onCreate builds the header, fills
 * the shared option list, sizes and wires the pager, starts WatchService, then syncs the
 * indicator. The pager and indicator both follow Cons.PREVIEW_COUNT. List clicks map back to
 * option items by subtracting one for the header, open the item's URI with a VIEW intent and
 * report its tag to Parse analytics.
 */
package dd.watchdesigner;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.parse.ParseAnalytics;

import dd.watchdesigner.christmas.R;
import dd.watchdesigner.service.WatchService;

import java.util.ArrayList;

public class MainActivity extends Activity implements AdapterView.OnItemClickListener{

	private ViewPager pager;
	/**
	 * Read by both the list adapter and onItemClick, so list index i is list-view position i+1
	 * because of the header.
	 */
	public ArrayList<OptionItem> list = new ArrayList<OptionItem>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		ParseAnalytics.trackAppOpened(getIntent());
		
		ListView listView = findViewById(R.id.list);
		listView.setAdapter(new WatchOptionAdapter());
		listView.setOnItemClickListener(this);
		
		View header = LayoutInflater.from(MainActivity.this).inflate(R.layout.list_header, null);
		TextView textView = header.findViewById(R.id.title);
		textView.setText(Cons.TITLE);
		listView.addHeaderView(header);
		
		// Preview pager fills the screen width with a 1080x870 aspect ratio
		int pw = getWindowManager().getDefaultDisplay().getWidth();
		// On a 1080-pixel-wide display this gives 870, and on 720 it gives 580. Multiplying before
		// dividing keeps integer truncation to a single step.
		int ph = pw * 870/1080;
		
		setupListContent();

		pager = header.findViewById(R.id.pager);
		pager.setLayoutParams(new RelativeLayout.LayoutParams(pw, ph));
		pager.setAdapter(new WatchPagerAdapter());
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				setupPagerIndicator();
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});

		// Runs on every creation of this activity. Starting an already running service delivers
		// another start to it rather than creating a second instance.
		startService(new Intent(this, WatchService.class));
		
		// Needed once here because onPageSelected does not fire for the initial page 0.
		setupPagerIndicator();
	}

	private void setupListContent() {
		String wallpaper = "market://search?q=pub:examplestudio";
		String youtube = "vnd.youtube:HO6qTxrsOk0";
		String rate = "market://details?id="+getPackageName();
		String contact = "mailto:" + "contact@studio.example" + "?subject=[WatchFace:"+Cons.TITLE+"]";
		
		// Clearing first keeps repeated calls from duplicating rows.
		list.clear();

		list.add(new OptionItem(R.drawable.icon_watch, "See more watchfaces", "Find more watchfaces designed by Sam", wallpaper, "more_watches"));
		list.add(new OptionItem(R.drawable.icon_youtube, "How to change watchface", "Youtube instruction for changing watchface", youtube, "youtube_howto"));
		list.add(new OptionItem(R.drawable.icon_contact, "Contact us", "if there is something wrong, give us chance to fix it", contact, "contact_us"));
		list.add(new OptionItem(R.drawable.icon_rate, "Rate this watchface", "Thanks a lot! We will work hard to make more beautiful watchfaces.", rate, "rate"));
	}

	private void setupPagerIndicator() {
		int current = pager.getCurrentItem();
		LinearLayout indicator = findViewById(R.id.pager_indicator);
		for(int i = 0 ; i < indicator.getChildCount(); i++)
		{
			ImageView iv = (ImageView) indicator.getChildAt(i);
			
			// Only the dot whose index matches the current page is lit.
			if(i == current)
			{
				iv.setImageResource(R.drawable.paging_on);
			}else{
				iv.setImageResource(R.drawable.paging_off);
			}
			
			// Dots past the preview count are hidden, so the layout may hold more dots than pages.
			// With a count of 2, dots at index 2 and above disappear.
			if(Cons.PREVIEW_COUNT <= i){
				iv.setVisibility(View.GONE);
			}
		}
	}

	public class WatchPagerAdapter extends PagerAdapter
	{

		@Override
		public int getCount() {
			return Cons.PREVIEW_COUNT;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ImageView iv = new ImageView(MainActivity.this);

			// Only positions 0 and 1 get an image. Any other position would yield an empty
			// ImageView.
			switch(position){
			case 0:
				iv.setImageResource(R.drawable.preview_01);
				break;

			case 1:
				iv.setImageResource(R.drawable.preview_02);
				break;
			}

			// The view itself is returned as the page key, which is why isViewFromObject compares
			// by identity.
			container.addView(iv, 0);
			return iv;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

	}

	@Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position 0 is the list header, which has no option item
        if (position < 1) {
            return;
        }
        // With the header at 0, click position 3 maps to list index 2, the contact row.
        OptionItem item = list.get(position-1);
        Uri uri = Uri.parse(item.uri);
        
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
        
        // Sends the row's tag as the event name in the background, off the UI thread.
        ParseAnalytics.trackEventInBackground(item.tag);
	}
	
	public class OptionItem{
		private final int iconResId;
		private final String title;
		private final String description;
		private final String uri;
		private final String tag;
		
		public OptionItem(int iconResId, String title, String description, String uri, String tag){
			this.iconResId = iconResId;
			this.title = title;
			this.description = description;
			this.uri = uri;
			this.tag = tag;
		}
	}
	
	/**
	 * getItem and getItemId return null and 0, so callers read the outer list directly, as
	 * onItemClick does.
	 */
	public class WatchOptionAdapter extends BaseAdapter {

	    @Override
	    public int getCount() {
	        return list.size();
	    }

	    @Override
	    public Object getItem(int position) {
	        return null;
	    }

	    @Override
	    public long getItemId(int position) {
	        return 0;
	    }

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        // Recycled rows are reused and only a missing one is inflated. All three fields are
	        // rebound on each call, so a recycled row never shows stale data.
	        if (convertView == null) {
	            convertView = LayoutInflater.from(MainActivity.this).inflate(R.layout.item_setting, null);
	        }

	        OptionItem item = list.get(position);

	        ImageView iconView = convertView.findViewById(R.id.icon);
	        iconView.setImageResource(item.iconResId);

	        TextView titleView = convertView.findViewById(R.id.title);
	        titleView.setText(item.title);
	        
	        TextView descView = convertView.findViewById(R.id.description);
	        descView.setText(item.description);
	        
	        return convertView;
	    }
	}
	
}
