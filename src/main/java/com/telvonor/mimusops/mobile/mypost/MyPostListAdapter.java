/*
 * Adapter that turns a list of MyPostItem objects into rows of a list view for the current user's
 * own posts. getView picks a recycled row or inflates a new one, binds its widgets into instance
 * fields, loads the media and avatar and sets the separator, then hands off to _setPostRow.
 * _setPostRow fills the text, counters, colour icon and click handlers. The widget fields are
 * shared by every row and are rebound on each getView call, so the runnables and listeners read
 * whichever row was bound last when they run. The name and avatar come from the session rather
 * than from the item, so every row shows the same user.
 */
package com.telvonor.mimusops.mobile.mypost;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telvonor.mimusops.mobile.R;
import com.telvonor.mimusops.mobile.activity.ImsActivity;
import com.telvonor.mimusops.mobile.activity.ScanMapActivityImsMobile;
import com.telvonor.mimusops.mobile.utils.ImsDialogBox;
import com.telvonor.mimusops.mobile.utils.ImsSession;
import com.telvonor.mimusops.mobile.utils.ImsToolKit;
import com.telvonor.mimusops.mobile.utils.Log;
import com.telvonor.mimusops.mobile.utils.caching.ImageFetcher;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Iterator;

public class MyPostListAdapter extends BaseAdapter {

	/**
	 * Backing list read directly by getCount, getItem and getView, so it must be non-null. The
	 * setter swaps the reference without calling notifyDataSetChanged.
	 */
	private ArrayList<MyPostItem> myPostRowItems;

	private static final String TAG = ImsToolKit.getTagClass(MyPostListAdapter.class);
	private ImsActivity activity;

	private LinearLayout borderLayout;

	private ImageView avatarUser;
	
	/**
	 * Avatar URL read from the session on each getView and passed to
	 * ImsToolKit.updateAvatarRessource.
	 */
	private String _avatar_url;

	// Color ID Post
	private ImageView colorPastille;
	
	// Media
	private ImageView media;

	// Progress bar to display waiting state
	private ProgressBar _progressBar;

	// Not read comment
	private TextView _not_read_comment;
	private RelativeLayout bubble_not_read_comment;
	
	// Ims Post layout
	private RelativeLayout layoutImsPost;
	private LinearLayout borderSide;
	private TextView username;
	
	/**
	 * Row divider, hidden only on the last row.
	 */
	private View _separator;

	/** Cache */
	private ImageFetcher mImageFetcher;
	private ImageFetcher mImageFetcherAvatar;
	private static final int TAG_URL_FOR_MEDIA = 0;
	
	// memorise data
	private int _comment_not_read;

	/**
	 * The first fetcher is the one passed to ImsToolKit.loadImage for post media.
	 */
	public MyPostListAdapter(ImsActivity activity, ArrayList<MyPostItem> myPostRowItems, ImageFetcher imageFetcher, ImageFetcher imageFetcherAvatar) {
		this.activity = activity;
		this.myPostRowItems = myPostRowItems;		
		this.mImageFetcher = imageFetcher;
		this.mImageFetcherAvatar = imageFetcherAvatar;
	}

	/**
	 * @return list data of adapter
	 */
	public ArrayList<MyPostItem> getmyPostRowItems() {
		return myPostRowItems;
	}

	/**
	 * Set ListItem to adapter.
	 *
	 * @param myPostRowItems
	 */
	public void setmyPostRowItems(ArrayList<MyPostItem> myPostRowItems) {
		this.myPostRowItems = myPostRowItems;
	}

	/*
	 * (non-Javadoc)
	 * @see android.widget.Adapter#getCount()
	 */
	@Override
	public int getCount() {
		return myPostRowItems.size();
	}

	/*
	 * (non-Javadoc)
	 * @see android.widget.Adapter#getItem(int)
	 */
	@Override
	public Object getItem(int position) {
		return myPostRowItems.get(position);
	}

	/*
	 * (non-Javadoc)
	 * @see android.widget.Adapter#getItemId(int)
	 */
	@Override
	public long getItemId(int position) {
		// The id is just the position, so it changes when items are inserted or removed before it.
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		Log.i("adapter", " Update UI View List");
		
		LayoutInflater mInflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View resultat = null;

		// Every branch inflates the same layout; only the tag differs. "image" or "no_image"
		// records whether the row was built for an item with media.
		if (convertView == null){
			if (ImsToolKit.isTablet(this.activity.getApplicationContext())){
				if (myPostRowItems.get(position).mediaExists()){
					
					resultat = mInflater.inflate(R.layout.new_list_item_mypost, null);
					resultat.setTag("image");
					
				} else {
					
					resultat = mInflater.inflate(R.layout.new_list_item_mypost, null);
					resultat.setTag("no_image");
				}
			} else {
				if (myPostRowItems.get(position).mediaExists()){
					
					Log.i("position: " + position, "YES");
					
					resultat = mInflater.inflate(R.layout.new_list_item_mypost, null);
					resultat.setTag("image");
					
				} else {
					
					Log.i("position: " + position, "NO");
					
					resultat = mInflater.inflate(R.layout.new_list_item_mypost, null);
					resultat.setTag("no_image");
				}
			}

		} else {
						
			Log.i("position", "" + convertView.getTag());
			
			if (ImsToolKit.isTablet(this.activity.getApplicationContext())){
				// A recycled row is replaced only when its tag disagrees with the item. For
				// example, an item with media and a convertView tagged "no_image" gets a fresh row
				// tagged "image".
				if (myPostRowItems.get(position).mediaExists() && convertView.getTag() != null && convertView.getTag().equals("no_image")){
					
					resultat = mInflater.inflate(R.layout.new_list_item_mypost, null);
					resultat.setTag("image");
					
					Log.i("position: " + position, "YES");
					
				} else if  (!myPostRowItems.get(position).mediaExists() && convertView.getTag() != null && convertView.getTag().equals("image")){
					
					resultat = mInflater.inflate(R.layout.new_list_item_mypost, null);
					resultat.setTag("no_image");
					
					Log.i("position: " + position, "NO");
					
				} else {				
					// The view is reused when the tag matches the item, and also when the tag is
					// null or any other value.
					resultat = convertView;
				}
			} else {

				
				if (myPostRowItems.get(position).mediaExists() && convertView.getTag() != null && convertView.getTag().equals("no_image")){
					
					Log.i("position 1: " + position, "YES");
					
					resultat = mInflater.inflate(R.layout.new_list_item_mypost, null);
					resultat.setTag("image");
					
				} else if  (!myPostRowItems.get(position).mediaExists() && convertView.getTag() != null && convertView.getTag().equals("image")){
					
					Log.i("position 1: " + position, "NO");
					
					resultat = mInflater.inflate(R.layout.new_list_item_mypost, null);
					resultat.setTag("no_image");
				} else {					
					resultat = convertView;
				}
			}
		}

		// Get reference to layout components
		layoutImsPost = (RelativeLayout)resultat.findViewById(R.id.my_post_white_layout_pading);
		borderSide = (LinearLayout)resultat.findViewById(R.id.my_post_sphere_side_border);
		borderLayout = (LinearLayout)resultat.findViewById(R.id.border_layout);
		avatarUser = (ImageView)resultat.findViewById(R.id.my_post_avatar_user);
		colorPastille = (ImageView)resultat.findViewById(R.id.color_short_ims);
		media = (ImageView)resultat.findViewById(R.id.scan_short_sphere_commercial_image);
		_progressBar = (ProgressBar)resultat.findViewById(R.id.spinner_item_mypost);
		_separator = resultat.findViewById(R.id.my_post_row_separator);
		
		// Gender and pseudo below also come from the session, not from the item.
		_avatar_url = ImsSession.get_instance(activity).getStringParameter(ImsSession.USER_AVATAR);

		username = (TextView)resultat.findViewById(R.id.label_username_post);
		// User gender and pseudo from session
		int sexe = ImsSession.get_instance(activity).getIntegerParameter(ImsSession.USER_SEXE);
		String name = ImsSession.get_instance(activity).getStringParameter(ImsSession.USER_PSEUDO);
		username.setText(name);
		
		// load image
		final FrameLayout layout_image_and_information = (FrameLayout)resultat.findViewById(R.id.layout_image_and_information);

		// The media URL is stored as the tag of the ImageView. A view that already holds this
		// item's URL skips the reload and the squaring and keeps its frame; only an item without
		// media hides the frame.
		if (media != null && 
				myPostRowItems.get(position).get_media() != null && 
				!myPostRowItems.get(position).get_media().equals(media.getTag())){

			// The frame is squared before the image loads, so the row height does not wait on the
			// download.
			this.displaySquared(layout_image_and_information);

			activity.runOnUiThread(new Runnable() {
				public void run() {
					_progressBar.setVisibility(View.INVISIBLE);
					
					// Mise à jour de l'image
					ImsToolKit.loadImage(activity, mImageFetcher, media, myPostRowItems.get(position).get_media());			
				}
			});

			// save image url
			media.setTag(myPostRowItems.get(position).get_media());

		}
		else if (media == null || myPostRowItems.get(position).get_media() == null){

			// A row without media hides the whole image-and-information frame.
			layout_image_and_information.setVisibility(FrameLayout.GONE);
		}
		
		Log.i("debug_list", (myPostRowItems.size() - 1) + " == " +position);
		
		// Both branches set the separator because a recycled row may carry the other state. With 5
		// items, only position 4 hides it.
		if (position == (myPostRowItems.size() - 1)){
			activity.runOnUiThread(new Runnable() {
				public void run() {
					if (_separator != null){
						Log.i("debug_list", "OK");
						_separator.setVisibility(View.INVISIBLE);
					}
				}
			});
		} else {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					if (_separator != null){
						Log.i("debug_list", "OK V");
						_separator.setVisibility(View.VISIBLE);
					}
				}
			});
		}
		
		// Update avatar rendering
		ImsToolKit.updateAvatarRessource(_avatar_url, new SoftReference<ImageView>(avatarUser), sexe, new SoftReference<Context>(activity));

		// Must run after the widget fields above are bound, because _setPostRow uses colorPastille
		// and borderLayout directly.
		_setPostRow(resultat, myPostRowItems.get(position));

		return resultat;
	}

	/**
	 * @param sphere_key
	 * @return MyPostItem
	 */
	public MyPostItem getPostItemById(long sphere_key){

		// item to return
		MyPostItem item = null;

		// variable param
		Iterator<MyPostItem> ite = this.myPostRowItems.iterator();

		// Linear scan that skips null entries and returns the first item whose sphere key matches.
		// It returns null when none matches or the list is empty.
		while(ite.hasNext()){

			item = ite.next();
			if (item != null && item.get_sphere_key() == sphere_key)
				return item;
		}
		return null;
	}

	/**
	 * Set values view
	 *
	 * @param view
	 * @param item
	 */
	private void _setPostRow(final View view, final MyPostItem item){

		// A null or whitespace-only description hides the content block.
		if (item.getDescription() == null || item.getDescription().trim().length() == 0){
			view.findViewById(R.id.layout_my_post_content).setVisibility(LinearLayout.GONE);
		}else{
			// The text set here is overwritten just below with get_content, so the description
			// only decides visibility.
			view.findViewById(R.id.layout_my_post_content).setVisibility(LinearLayout.VISIBLE);
			((TextView)view.findViewById(R.id.my_post_sphere_text_input)).setText(item.getDescription());
		}

		((TextView)view.findViewById(R.id.my_post_sphere_text_input)).setText(item.get_content());

		// Only counts above 1 take the plural label. For example, 0 gives "0 " followed by the
		// singular label, the same as 1.
		if (item.get_view_count() > 1){
			((TextView)view.findViewById(R.id.short_view_short_commercial_label)).
			setText(String.valueOf(item.get_view_count()) + " " + activity.getResources().getString(R.string.view_short_ims_label_plur));
		}
		else{
			((TextView)view.findViewById(R.id.short_view_short_commercial_label)).
			setText(String.valueOf(item.get_view_count()) + " " + activity.getResources().getString(R.string.view_short_ims_label_sing));
		}
		

		((TextView)view.findViewById(R.id.label_heure_restant)).setText(ImsToolKit.get_left_hour(item.get_date_end()) + "h");
		( (TextView)view.findViewById(R.id.mypost_nb_time)).setText(String.valueOf(item.get_time_count()));
		
		// Logs the content with the open state that decides whether the counter is shown.
		Log.i("item : " + item.get_content(), String.valueOf(item.get_open_state()));
		
		// Open state 1 hides the counter and its labels. Any other value shows a plural or
		// singular time count, so they are shown again first in case a recycled row hid them.
		view.findViewById(R.id.mypost_nb_time).setVisibility(View.VISIBLE);
		if (view.findViewById(R.id.short_label_time) != null){
			view.findViewById(R.id.short_label_time).setVisibility(View.VISIBLE);
		}
		if (view.findViewById(R.id.mypost_label_time) != null){
			view.findViewById(R.id.mypost_label_time).setVisibility(View.VISIBLE);
		}
		// When the state is 1, the counter keeps the bare number set above but is invisible.
		if (item.get_open_state() == 1){
			// Hide the time counter and its labels
			view.findViewById(R.id.mypost_nb_time).setVisibility(View.INVISIBLE);
			if (view.findViewById(R.id.short_label_time) != null){
				view.findViewById(R.id.short_label_time).setVisibility(View.INVISIBLE);
			}
			if (view.findViewById(R.id.mypost_label_time) != null){
				view.findViewById(R.id.mypost_label_time).setVisibility(View.INVISIBLE);
			}
		} else if (item.get_time_count() > 1){
			( (TextView)view.findViewById(R.id.mypost_nb_time)).
			setText(String.valueOf(item.get_time_count()) + " " + activity.getResources().getString(R.string.comment_short_ims_label_plur));
		} else {
			( (TextView)view.findViewById(R.id.mypost_nb_time)).
			setText(String.valueOf(item.get_time_count()) + " " + activity.getResources().getString(R.string.comment_short_ims_label_sing));
		}

		// Set message not read comment
		this._not_read_comment = (TextView)view.findViewById(R.id.not_read_comment);
		// Fetched on every call because the row may be a newly inflated view.
		LinearLayout layoutNotRead = (LinearLayout)view.findViewById(R.id.layout_not_read_comment);
		
		// Keeps the count of the row bound last; the field is overwritten on each call.
		this._comment_not_read = item.get_comment_not_read();

		// Zero hides the whole not-read block, which is shown again for any other value. Above 1
		// uses the plural label, and any other value, including a negative one, uses the singular.
		layoutNotRead.setVisibility(LinearLayout.VISIBLE);
		if (_comment_not_read == 0){
			layoutNotRead.setVisibility(LinearLayout.GONE);
		}
		else if (_comment_not_read > 1){
			_not_read_comment.setText(" \u25BA " + String.valueOf(this._comment_not_read) + " " + activity.getResources().getString(R.string.not_read_comment_label_plur));
		}
		else{
			_not_read_comment.setText(" \u25BA " + String.valueOf(this._comment_not_read) +" " + activity.getResources().getString(R.string.not_read_comment_label_sing));
		}

		// Types other than the three listed leave the icon's current image unchanged.
		switch (item.get_sphereType()) {
		// Green type shows the green "on" icon.
		case TYPE_GREEN:
			this.colorPastille.setImageResource(R.drawable.icone_vert_on);
			break;
		// Blue type shows the blue "on" icon.
		case TYPE_BLUE:
			this.colorPastille.setImageResource(R.drawable.icone_bleu_on);
			break;
		// Pink type shows the pink "on" icon.
		case TYPE_PINK:
			this.colorPastille.setImageResource(R.drawable.icone_rose_on);
			break;

		// No image is set for other types.
		default:
			break;
		}

		// A tap opens the full sphere page. This casts the activity to ScanMapActivityImsMobile,
		// so that cast fails at tap time if the adapter was built with any other ImsActivity.
		borderLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Open current mysphere page
				((ScanMapActivityImsMobile)activity).displayView(ScanMapActivityImsMobile.ITEM_FULL_SPHERE, new Long[]{item.get_sphere_key()});

			}
		});


		// A long press saves the sphere key in the session before showing the confirmation dialog,
		// so the removal can read the key from there.
		borderLayout.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {

				// Save remove sphere key
				ImsSession.get_instance(activity).
				saveLongParameter(ImsSession.REMOVE_SPHERE_KEY, item.get_sphere_key());

				// The dialog is opened with the confirm-removal mode and the delete confirmation
				// text.
				ImsDialogBox _myBox = new ImsDialogBox(activity, ImsDialogBox.CONFIRM_SPHERE_REMOVE, R.string.my_post_sphere_confirm_delete);
				_myBox.showUp();

				// Returning true consumes the long press, so the plain click handler does not also
				// fire.
				return true;
			}
		});



	}
	
	/**
	 * Method to best display image in activity
	 * 
	 * @param view
	 */
	private void displaySquared(ViewGroup view){
		// Reads the full display rectangle and sets only the frame's height to the display width.
		// For example, a 1080-pixel-wide display gives a 1080-pixel-high frame, which is square
		// when the frame spans the screen width. The width params are left untouched.
		Display display = activity.getWindowManager().getDefaultDisplay();
		Rect size = new Rect();
		display.getRectSize( size );
		Log.i(TAG, "_debugView_" + size.width());
		// The view must already have layout params, since they are modified in place and set back.
		ViewGroup.LayoutParams params = view.getLayoutParams();
		params.height = size.width();
		view.setLayoutParams(params);
	}	

}
