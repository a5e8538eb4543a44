/*
 * Feeds a RecyclerView with post rows taken from a list of ItemCluster, with an optional header
 * view at position 0 that shifts every item down by one. onCreateViewHolder inflates a row layout
 * or wraps the single header view, and onBindViewHolder maps the adapter position back to a list
 * index. It then calls initItem, which picks the avatar and name, loads the media image, and hands
 * over to _setPostRow for counters, colour and click handlers. The child-view fields are
 * overwritten on every bind, so they only ever point into the last bound row.
 */
package com.telvonor.mimusops.mobile.mypost;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telvonor.mimusops.mobile.R;
import com.telvonor.mimusops.mobile.activity.ImsActivity;
import com.telvonor.mimusops.mobile.activity.ScanMapActivityImsMobile;
import com.telvonor.mimusops.mobile.clusterdisplayer.ItemCluster;
import com.telvonor.mimusops.mobile.utils.ImsDialogBox;
import com.telvonor.mimusops.mobile.utils.ImsSession;
import com.telvonor.mimusops.mobile.utils.ImsToolKit;
import com.telvonor.mimusops.mobile.utils.Log;

import java.lang.ref.SoftReference;
import java.util.ArrayList;

public class MyAdapter extends RecyclerView.Adapter<MyAdapter.ViewHolder>
{
	/**
	 * Keeps just the row's root view; child views are looked up again on each bind.
	 */
	public static class ViewHolder extends RecyclerView.ViewHolder
	{
		public View		viewPost;

		public ViewHolder (View v)
		{

			super(v);
			viewPost = v;
		}
	}

	private static final String								TAG	= "MyAdapter";

	private ImsActivity										activity;

	private static final int								TYPE_HEADER	= 0;
	private static final int								TYPE_ITEM	= 1;

	/**
	 * The caller's own list, not a copy, so changes made outside show up only after a matching
	 * notify call.
	 */
	private ArrayList<ItemCluster> myPostRowItems;

	/**
	 * Null means no header. Once set, position 0 is the header and list index i sits at position i
	 * + 1.
	 */
	private View											header		= null;

	private ImageView										avatarUser;
	private String											_avatar_url;

	private ProgressBar										_progressBar;

	private ImageView										media;
	private LinearLayout									borderLayout;

	private TextView										username;


	private LinearLayout borderSide;
	private RelativeLayout layoutImsPost;
	private ImageView colorPastille;
	private View _separator;
	
	private RelativeLayout	bubble_not_read_comment;

	private TextView		_not_read_comment;

	private int				_comment_not_read;

	public MyAdapter (ArrayList<ItemCluster> myDataset, ImsActivity activity)
	{
		this.myPostRowItems = myDataset;
		this.activity = activity;
	}

	/**
	 * Adds an item at the end of the list.
	 * 
	 * @param myItem
	 */
	public void addItem (ItemCluster myItem)
	{

		// Appends to the shared list the caller also holds.
		myPostRowItems.add(myItem);
		// The new last item sits at the last adapter position, one past its list index when a
		// header is present.
		notifyItemInserted(getItemCount() - 1);
	}

	/**
	 * Only stores the view and sends no notify, so a header set after the list is shown appears
	 * only after a refresh.
	 */
	public void addHeaderView (View view)
	{
		header = view;
	}


	@Override
	public MyAdapter.ViewHolder onCreateViewHolder (ViewGroup parent, int viewType)
	{
		ViewHolder holder;
		
		// Every non-item type gets a holder around the same header View instance, so only one
		// header holder can be on screen.
		if (viewType == TYPE_ITEM) {
			Log.i(TAG, "yoooooooo hoho");
			View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.new_list_item_mypost, parent, false);
			holder = new ViewHolder(v);
		} else {
			holder = new ViewHolder(header);
		}

		return holder;
	}


	@Override
	public void onBindViewHolder (ViewHolder holder, int position)
	{
		// With a header, position 3 binds list index 2. The header position itself binds no item.
		if (header == null) {
			// without header
			initItem(holder, myPostRowItems.get(position));
		} else {
			// with header
			if (getItemViewType(position) != TYPE_HEADER) {
				initItem(holder, myPostRowItems.get(position - 1));
			}
		}


		// Runs on every bind, the header's included, and shows the header separator only while the
		// list has items.
		if (header != null)
		{
			if(myPostRowItems.size() != 0)
			{
				header.findViewById(R.id.profile_text_post_separator).setVisibility(View.VISIBLE);
			}
			else
			{
				header.findViewById(R.id.profile_text_post_separator).setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Fills one row. Views are found afresh because the holder may have been recycled from another
	 * item.
	 */
	void initItem (ViewHolder holder, ItemCluster item)
	{
		layoutImsPost = (RelativeLayout)holder.viewPost.findViewById(R.id.my_post_white_layout_pading);	
		borderSide = (LinearLayout)holder.viewPost.findViewById(R.id.my_post_sphere_side_border);
		borderLayout = (LinearLayout) holder.viewPost.findViewById(R.id.border_layout);
		avatarUser = (ImageView) holder.viewPost.findViewById(R.id.my_post_avatar_user);
		colorPastille = (ImageView)holder.viewPost.findViewById(R.id.color_short_ims);
		media = (ImageView) holder.viewPost.findViewById(R.id.scan_short_sphere_commercial_image);
		_progressBar = (ProgressBar) holder.viewPost.findViewById(R.id.spinner_item_mypost);
		_separator = holder.viewPost.findViewById(R.id.my_post_row_separator);
		
		String _avatar_url;
		String name;

		// Compares the item's owner key with the signed-in user's key. Own posts take avatar and
		// pseudo from the session, other posts from the item.
		if (item.get_user_key() == ImsSession.get_instance(activity).getLongParameter(ImsSession.USER_KEY))
		{
			_avatar_url = ImsSession.get_instance(activity).getStringParameter(ImsSession.USER_AVATAR);
			name = ImsSession.get_instance(activity).getStringParameter(ImsSession.USER_PSEUDO);
		} else
		{
			_avatar_url = item.get_avatar_url();	
			name = item.get_pseudo();
		}
		
		
		username = (TextView) holder.viewPost.findViewById(R.id.label_username_post);
		// The signed-in user's sex is passed to the avatar loader for every row, whoever owns the
		// post.
		int sexe = ImsSession.get_instance(activity).getIntegerParameter(ImsSession.USER_SEXE);

		username.setText(name);
		
		FrameLayout layout_image_and_information = (FrameLayout) holder.viewPost.findViewById(R.id.layout_image_and_information);
		
		// If has image
		if ( media != null && item.get_media() != null )
		{
			layout_image_and_information.setVisibility(View.VISIBLE);
		}
		else{
			layout_image_and_information.setVisibility(View.GONE);
		}
		
		
		// The image view's tag holds the last media string loaded into it. A recycled row showing
		// the same media skips resizing and reloading.
		if ( media != null && item.get_media() != null ){
			if(!item.get_media().equals(media.getTag())){
				
				// Sets the frame's height to the screen width before the image loads.
				displaySquared(layout_image_and_information);
				
				_progressBar.setVisibility(View.INVISIBLE);
				
				media.setVisibility(View.VISIBLE);
				ImsToolKit.loadImage(activity, null, media, item.get_media());
				media.setTag(item.get_media());
			}
		}

		// With no avatar URL the avatar view is left as the recycled row had it.
		if (_avatar_url != null)
		{
			ImsToolKit.updateAvatarRessource(_avatar_url, new SoftReference<ImageView>(avatarUser), sexe, new SoftReference<Context>(activity));
		}

		_setPostRow(holder.viewPost, item);
	}

	// return number of items
	@Override
	public int getItemCount ()
	{
		// Five items with a header give six positions; without a header, five.
		return header == null ? myPostRowItems.size() : 1 + myPostRowItems.size();
	}

	@Override
	public int getItemViewType (int position)
	{
		return isPositionHeader(position) ? TYPE_HEADER : TYPE_ITEM;
	}

	boolean isPositionHeader (int position)
	{
		// Position 0 counts as the header only while a header is set.
		return header != null && position == 0;
	}
	

	/**
	 * getDescription and get_content both read the same field of MyPostItem, so the text view ends
	 * up holding the content either way. The description check only decides whether the content
	 * block is shown.
	 */
	private void _setPostRow (View view, final MyPostItem item)
	{
		if (item.getDescription() == null || item.getDescription().trim().length() == 0) {
			view.findViewById(R.id.layout_my_post_content).setVisibility(View.GONE);
		} else {
			view.findViewById(R.id.layout_my_post_content).setVisibility(View.VISIBLE);
			((TextView)view.findViewById(R.id.my_post_sphere_text_input)).setText(item.getDescription());
		}

		String content = item.get_content();
		((TextView) view.findViewById(R.id.my_post_sphere_text_input)).setText(content);

		// A failure while building the view label is logged and the rest of the row still binds.
		try
		{	
			
			
			// Counts above 1 take the plural label, so 0 and 1 both take the singular one.
			if (item.get_view_count() > 1)
			{
				((TextView) view.findViewById(R.id.short_view_short_commercial_label)).setText(String.valueOf(item.get_view_count()) + " " + activity.getResources().getString(R.string.view_short_ims_label_plur));
			}
			else
			{
				((TextView) view.findViewById(R.id.short_view_short_commercial_label)).setText(String.valueOf(item.get_view_count()) + " " + activity.getResources().getString(R.string.view_short_ims_label_sing));
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, e);
		}

		((TextView) view.findViewById(R.id.label_heure_restant)).setText(ImsToolKit.get_left_hour(item.get_date_end()) + "h");
		( (TextView)view.findViewById(R.id.mypost_nb_time ) ).setText(String.valueOf(item.get_time_count()));

		Log.i("item : "+item.get_content(), String.valueOf(item.get_open_state()));
		// View comment time
		if (item.get_open_state() == 1)
		{
			(view.findViewById(R.id.mypost_nb_time)).setVisibility(View.INVISIBLE);
			
			// The null checks let binding go on when the layout has no such label.
			if(view.findViewById(R.id.short_label_time)!=null)
				(view.findViewById(R.id.short_label_time)).setVisibility(View.INVISIBLE);
			
			if(view.findViewById(R.id.mypost_label_time)!=null)
				(view.findViewById(R.id.mypost_label_time)).setVisibility(View.INVISIBLE);
		}
		else
		{
			(view.findViewById(R.id.mypost_nb_time)).setVisibility(View.VISIBLE);	
			
			if(view.findViewById(R.id.short_label_time)!=null)
				(view.findViewById(R.id.short_label_time)).setVisibility(View.VISIBLE);
			
			if(view.findViewById(R.id.mypost_label_time)!=null)
				(view.findViewById(R.id.mypost_label_time)).setVisibility(View.VISIBLE);
			
			
			// Same rule as the views: 2 comments gives the plural label, 0 or 1 the singular one.
			if ( item.get_time_count() > 1 )
			{
				((TextView) view.findViewById(R.id.mypost_nb_time)).setText(String.valueOf(item.get_time_count()) + " " + activity.getResources().getString(R.string.comment_short_ims_label_plur));
			}
			else
			{
				((TextView) view.findViewById(R.id.mypost_nb_time)).setText(String.valueOf(item.get_time_count()) + " " + activity.getResources().getString(R.string.comment_short_ims_label_sing));
			}
		}


		_not_read_comment = (TextView) view.findViewById(R.id.not_read_comment);
		
		LinearLayout layoutNotRead = (LinearLayout) view.findViewById(R.id.layout_not_read_comment);
		
		_comment_not_read = item.get_comment_not_read();

		// Zero hides the badge. Any other value shows it, and a negative count takes the singular
		// label.
		if (_comment_not_read == 0)
		{
			layoutNotRead.setVisibility(View.GONE);
		}
		else
		{
			layoutNotRead.setVisibility(View.VISIBLE);
			if (_comment_not_read > 1)
			{
				_not_read_comment.setText(" ► " + String.valueOf(_comment_not_read) + " " + activity.getResources().getString(R.string.not_read_comment_label_plur));
			}
			else
			{
				_not_read_comment.setText(" ► " + String.valueOf(_comment_not_read) + " " + activity.getResources().getString(R.string.not_read_comment_label_sing));
			}
		}
		
		// Only the three listed types set an icon. Another value keeps the recycled row's icon,
		// and a null type throws here.
		switch (item.get_sphereType()) {
			case TYPE_GREEN:
				colorPastille.setImageResource(R.drawable.icone_vert_on);
				break;
			case TYPE_BLUE:
				colorPastille.setImageResource(R.drawable.icone_bleu_on);
				break;
			case TYPE_PINK:
				colorPastille.setImageResource(R.drawable.icone_rose_on);
				break;
		}
		
		// The click casts the activity, so this adapter must run inside ScanMapActivityImsMobile
		// to open the full sphere by its key.
		borderLayout.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick (View v)
			{
				( (ScanMapActivityImsMobile)activity ).displayView(ScanMapActivityImsMobile.ITEM_FULL_SPHERE, new Long[] { item.get_sphere_key() });

			}
		});
		
		// Suppression du spot
		if( item.get_user_key() == ImsSession.get_instance(activity).getLongParameter(ImsSession.USER_KEY) )
		{
			// The sphere key is saved in the session before the confirmation box opens, so it is
			// already in place when the user answers.
			borderLayout.setOnLongClickListener(new View.OnLongClickListener()
			{
				@Override
				public boolean onLongClick (View arg0)
				{
					ImsSession.get_instance(activity).saveLongParameter(ImsSession.REMOVE_SPHERE_KEY, item.get_sphere_key());
					
					ImsDialogBox _myBox = new ImsDialogBox(activity, ImsDialogBox.CONFIRM_SPHERE_REMOVE, R.string.my_post_sphere_confirm_delete);
					_myBox.showUp();

					return true;
				}
			});
		}
		else
		{
			// A recycled row must not keep the long press of the own post it showed before.
			borderLayout.setOnLongClickListener(null);
		}
	}
	
	/**
	 * Drops the activity reference, which every bind and click uses; call it only when the adapter
	 * will not bind again.
	 */
	public void destroy(){
		_progressBar = null;
		activity = null;
	}
	
	/**
	 * Makes the view as tall as the display is wide in pixels; a 1080 px wide display gives a 1080
	 * px high frame.
	 */
	private void displaySquared(ViewGroup view){
		Display display = activity.getWindowManager().getDefaultDisplay();
		
		Rect _rect = new Rect();
		
		display.getRectSize(_rect);
		Log.i(TAG,"_debugView_"+_rect.width());
		
		ViewGroup.LayoutParams params = view.getLayoutParams();
		params.height = _rect.width();
		view.setLayoutParams(params);
	}
	
}
