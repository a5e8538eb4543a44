/*
 * Feeds a RecyclerView with a forum thread whose list item 0 is the opening post and whose later
 * items are replies. Position 0 gets the header layout and is filled by _initHeader. Every other
 * position gets the reply layout and is filled by _setResponse, which also reads the item just
 * before it to decide whether to show a day header. The list passed in is kept by reference, so
 * addItem and any outside change act on the same list the adapter reads. Views are looked up from
 * the holder's root on each bind rather than cached.
 */
package com.telvonor.mimusops.mobile.forum;

import android.content.Context;
import android.graphics.Rect;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.util.Linkify;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telvonor.mimusops.mobile.R;
import com.telvonor.mimusops.mobile.activity.ImsActivity;
import com.telvonor.mimusops.mobile.activity.ScanMapActivityImsMobile;
import com.telvonor.mimusops.mobile.utils.ImsSession;
import com.telvonor.mimusops.mobile.utils.ImsToolKit;
import com.telvonor.mimusops.mobile.utils.Log;

import java.lang.ref.SoftReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class MyRecyclerForumAdapter extends RecyclerView.Adapter<MyRecyclerForumAdapter.ViewHolder> {

	public static final int TAG_POPMENU = R.string.accept;// unique flag for popmenu
															// identifier
	public static final int TAG_USER_ITEM = R.string.account_user_birthday_day_hint;
	/**
	 * Item 0 is read as the header and each reply is compared with the item before it, so the
	 * header must come first; this is the caller's list itself, not a copy.
	 */
	private ArrayList<FullSphereRowItem> forumItems = null;
	private Fragment frag;

	private static final String TAG = "MyRecyclerForumAdapter";
	/**
	 * View types from getItemViewType: 0 only for position 0, and 1 for every later position.
	 */
	private static final int TYPE_HEADER = 0;
	private static final int TYPE_ITEM = 1;
	private ImsActivity activity;

	/**
	 * The activity supplies resources, the display, the session and the screen switching used by
	 * clicks.
	 */
	public MyRecyclerForumAdapter(ArrayList<FullSphereRowItem> myDataset, ImsActivity imsActivity) {
		forumItems = myDataset;
		this.activity = imsActivity;
	}

	public MyRecyclerForumAdapter(ArrayList<FullSphereRowItem> myDataset, ImsActivity imsActivity, Fragment f) {
		forumItems = myDataset;
		this.frag = f;
		this.activity = imsActivity;
	}

	public void addItem(FullSphereRowItem item) {// add a responseItem to the
													// adapter
		forumItems.add(item);
		// Reports the insert at the new last index: a list of 5 grows to 6 and index 5 is animated
		// in, while the header at index 0 is untouched.
		notifyItemInserted(forumItems.size() - 1);
	}

	@Override
	public MyRecyclerForumAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		ViewHolder vh = null;
		// Inflating with attachToRoot false lets the RecyclerView add the view itself, while the
		// parent still supplies the layout params that displaySquared later changes.
		if (viewType == TYPE_HEADER) {
			Log.i(TAG, "inflate header ");
			View v = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.new_first_item_forum_layout, parent, false);
			vh = new ViewHolder(v);
		} else {
			Log.i(TAG, "inflate item ");
			View v = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.item_list_fullcontent_response, parent, false);
			vh = new ViewHolder(v);

		}
		return vh;
	}

	@Override
	public int getItemViewType(int position) {
		return isPositionHeader(position) ? TYPE_HEADER : TYPE_ITEM;

	}

	/**
	 * Only position 0 is the header, so an empty list has no header either.
	 */
	private boolean isPositionHeader(int position) {
		return position == 0;
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		if (isPositionHeader(position)) {
			_initHeader(holder.viewForum);
		} else {
			// Position is at least 1 here, so position - 1 always exists; for position 1 the
			// previous item is the header itself.
			_setResponse(holder.viewForum, forumItems.get(position), forumItems.get(position - 1), position);
		}
	}

	/**
	 * Fills one reply row: avatar, text with web links, pseudo, a day header when the day changes,
	 * and the time in the bubble.
	 */
	private void _setResponse(View view, final FullSphereRowItem response, FullSphereRowItem responseBefore,
			final int position) {
		ImageView avatar = (ImageView) view.findViewById(R.id.response_user_avatar);
		ImsToolKit.updateAvatarRessource(response.get_avatar_url(), new SoftReference<ImageView>(avatar),
				response.get_sexe(), new SoftReference<Context>(activity));

		((TextView) view.findViewById(R.id.response_user_text)).setAutoLinkMask(Linkify.WEB_URLS);
		((TextView) view.findViewById(R.id.response_user_text)).setText((response.get_content()));
		((TextView) view.findViewById(R.id.response_user_pseudo)).setText(response.get_pseudo());
		TextView date_header = (TextView) view.findViewById(R.id.forum_date_header);
		Date date = null;
		Date dateBefore = null;
		SimpleDateFormat sdf = new SimpleDateFormat(ImsToolKit.SERVER_DATE_FORMAT);
		// The listener is attached only to avatars of users other than the session user; a recycled
		// row of the session user's response drops the one it had.
		if (response.get_owner() != ImsSession.get_instance(activity).getLongParameter(ImsSession.USER_KEY)) {
			avatar.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The cast requires the hosting activity to be a ScanMapActivityImsMobile; the
					// profile screen receives the reply owner's id.
					ScanMapActivityImsMobile a = (ScanMapActivityImsMobile) activity;
					a.displayView(ScanMapActivityImsMobile.ITEM_PROFILE, new Long[] { response.get_owner() });

				}
			});
		} else {
			avatar.setOnClickListener(null);
		}
		try {
			date = sdf.parse(response.get_date_create());
			if (responseBefore != null) {
				// At position 1 this is the header item's date, and the hide test below ignores it
				// for that row.
				dateBefore = sdf.parse(responseBefore.get_date_create());
				Log.i("date", "pas null");
			}

		} catch (ParseException e) {
			// If either timestamp fails the full pattern, the ones not yet read are parsed again
			// date-only, so a response read in full keeps its time. parse(String) ignores trailing
			// text, so the previous response's full timestamp still yields its day. A date that
			// fits neither pattern stays null.
			Log.i("date", "catch for date " + response.get_date_create());

			// fall back to a date-only format
			SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd");
			try {
				if (date == null)
					date = sdf2.parse(response.get_date_create());
				if (responseBefore != null) {
					dateBefore = sdf2.parse(responseBefore.get_date_create());
				}
			} catch (ParseException e1) {
				e1.printStackTrace();
			}
		}
		if (dateBefore != null) {
			Log.i("date before", "" + dateBefore.getDay());

		}
		Log.i("date", "" + date);
		// Example: replies at 09h00 and 18h30 on the same day give the same dd/MM/yyyy string, so
		// the second one hides its header; a reply on the next day shows it again.
		SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
		if (date != null)
			date_header.setText(df.format(date));
		// hide the date header when the response has no date or the previous response is on the
		// same day
		if (date == null || (dateBefore != null && df.format(dateBefore).equals(df.format(date))
				&& !responseBefore.equals(forumItems.get(0)))) {
			// A response on the same day as the previous one hides its day header, except right
			// after the header item. The first response with a date therefore always shows it.
			view.findViewById(R.id.header_cell_forum).setVisibility(View.GONE);
		} else {
			view.findViewById(R.id.header_cell_forum).setVisibility(View.VISIBLE);
			// The first reply after the header also hides linearLayout1, while any later reply
			// that starts a new day shows it.
			if (position == 1) {
				view.findViewById(R.id.linearLayout1).setVisibility(View.GONE);
			} else {
				view.findViewById(R.id.linearLayout1).setVisibility(View.VISIBLE);
			}
		}
		Log.i("RESPONSE", " date : " + response.get_date_create());
		String dateReponseStr = null;
		if (date != null) {
			Log.i("date", "date is not null");
			// HH'h'mm writes 24-hour time with a literal h, so 14:05 becomes 14h05; a date read by
			// the date-only fallback is midnight and shows 00h00.
			SimpleDateFormat spdf = new SimpleDateFormat("HH'h'mm");
			dateReponseStr = spdf.format(date);

		}
		// Without a date the bubble is emptied, so a recycled row shows no other response's time.
		((TextView) view.findViewById(R.id.response_bubble_date_create)).setText(dateReponseStr);

	}

	/**
	 * Fills the header from item 0 only when that item's class is exactly FirstItem; with any
	 * other item there, the header keeps what its layout inflated. A non-null media URL shows the
	 * squared media block, and a null one hides it and makes the author avatar open the profile
	 * instead.
	 */
	private void _initHeader(View view) {
		ImageView mMedia = (ImageView) view.findViewById(R.id.image_full_ims);
		TextView mFullContent = (TextView) view.findViewById(R.id.full_content_text_input);

		if (forumItems.get(0).getClass().equals(FirstItem.class)) {
			final FirstItem firstItem = (FirstItem) forumItems.get(0);

			mFullContent.setAutoLinkMask(Linkify.WEB_URLS);
			mFullContent.setText(firstItem.get_content());

			if (firstItem.get_media_url() != null) {

				TextView mUsername = (TextView) view.findViewById(R.id.label_username_post);

				ImageView mTypeIms = (ImageView) view.findViewById(R.id.color_full_ims);

				TextView mNbHourLeft = (TextView) view.findViewById(R.id.full_nb_left_hour);

				TextView mNbCom = (TextView) view.findViewById(R.id.full_nb_com);

				TextView mNbView = (TextView) view.findViewById(R.id.full_nb_view);

				mFullContent = (TextView) view.findViewById(R.id.full_content_text_input);

				ImageView mAvatar = (ImageView) view.findViewById(R.id.avatar_user);

				ProgressBar _progressBar = (ProgressBar) view.findViewById(R.id.spinner_first_item_forum_media);

				Log.i("time", firstItem.get_time_left());
				mFullContent.setAutoLinkMask(Linkify.WEB_URLS);
				mFullContent.setText(firstItem.get_content());

				mUsername.setText(firstItem.get_pseudo());
				// Set visible here because the branch without media sets the same block to GONE.
				view.findViewById(R.id.layout_image_and_information).setVisibility(View.VISIBLE);

				// Counts arrive as strings, and a value that is not an integer throws
				// NumberFormatException. Only values above 1 take the plural label, so 2 is plural
				// while 0 and 1 are singular.
				if (Integer.parseInt(firstItem.get_nbTime()) > 1) {
					mNbCom.setText(firstItem.get_nbTime() + " "
							+ activity.getResources().getString(R.string.comment_short_ims_label_plur));
				} else {
					mNbCom.setText(firstItem.get_nbTime() + " "
							+ activity.getResources().getString(R.string.comment_short_ims_label_sing));
				}
				Log.i(TAG, "date debug  adp: " + firstItem.get_time_left());
				// time_left must parse as a long, or Long.valueOf throws NumberFormatException.
				mNbHourLeft.setText(ImsToolKit.formatDurationLeft(Long.valueOf(firstItem.get_time_left()), activity));
				if (Integer.parseInt(firstItem.get_nbView()) > 1) {
					mNbView.setText(firstItem.get_nbView() + " "
							+ activity.getResources().getString(R.string.view_short_ims_label_plur));
				} else {
					mNbView.setText(firstItem.get_nbView() + " "
							+ activity.getResources().getString(R.string.view_short_ims_label_sing));
				}
				ImsToolKit.updateAvatarRessource(firstItem.get_avatar_url(),
						new SoftReference<ImageView>(mAvatar), firstItem.get_sexe(),
						new SoftReference<Context>(activity));

				ViewGroup layout = (ViewGroup) view.findViewById(R.id.layout_image_and_information);
				displaySquared(layout);
				// An open post hides its comment count; INVISIBLE keeps the view's space in the
				// layout.
				if (firstItem.isOpen()) {
					mNbCom.setVisibility(View.INVISIBLE);
					view.findViewById(R.id.full_nb_com).setVisibility(View.INVISIBLE);
				}

				// The URL can also be the text null; in that case no image is loaded, the spinner
				// keeps its inflated visibility and the media gets no click listener.
				if (!firstItem.get_media_url().equals("null")) {
					// The spinner is hidden before loadImage runs, not when the image arrives.
					_progressBar.setVisibility(View.INVISIBLE);
					ImsToolKit.loadImage(activity, null, mMedia, firstItem.get_media_url());

					mMedia.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View arg0) {
							ScanMapActivityImsMobile a = (ScanMapActivityImsMobile) activity;
							// Opens the full-screen view with the media URL; this cast also
							// requires a ScanMapActivityImsMobile host.
							a.displayView(ScanMapActivityImsMobile.ITEM_FULLSCREEN, new String[] { firstItem.get_media_url() });
						}
					});

				}

				// Icon by post type; any type other than these three leaves the icon as inflated.
				switch (firstItem.get_type()) {
				case TYPE_PINK:
					mTypeIms.setImageResource(R.drawable.icone_rose_on);
					break;
				case TYPE_GREEN:
					mTypeIms.setImageResource(R.drawable.icone_vert_on);
					break;
				case TYPE_BLUE:
					mTypeIms.setImageResource(R.drawable.icone_bleu_on);
					break;
				default:
					break;
				}
			} else {
				TextView mUsername = (TextView) view.findViewById(R.id.label_username_post);

				ImageView mTypeIms = (ImageView) view.findViewById(R.id.color_full_ims);

				TextView mNbHourLeft = (TextView) view.findViewById(R.id.full_nb_left_hour);

				TextView mNbCom = (TextView) view.findViewById(R.id.full_nb_com);

				TextView mNbView = (TextView) view.findViewById(R.id.full_nb_view);

				mFullContent = (TextView) view.findViewById(R.id.full_content_text_input);

				ImageView mAvatar = (ImageView) view.findViewById(R.id.avatar_user);

				mFullContent.setAutoLinkMask(Linkify.WEB_URLS);
				mFullContent.setText(firstItem.get_content());

				mUsername.setText(firstItem.get_pseudo());

				if (Integer.parseInt(firstItem.get_nbTime()) > 1) {
					mNbCom.setText(firstItem.get_nbTime() + " "
							+ activity.getResources().getString(R.string.comment_short_ims_label_plur));
				} else {
					mNbCom.setText(firstItem.get_nbTime() + " "
							+ activity.getResources().getString(R.string.comment_short_ims_label_sing));
				}
				if (Integer.parseInt(firstItem.get_nbView()) > 1) {
					mNbView.setText(firstItem.get_nbView() + " "
							+ activity.getResources().getString(R.string.view_short_ims_label_plur));
				} else {
					mNbView.setText(firstItem.get_nbView() + " "
							+ activity.getResources().getString(R.string.view_short_ims_label_sing));
				}
				Log.i(TAG, "date debug  adp: " + firstItem.get_time_left());
				mNbHourLeft.setText(ImsToolKit.formatDurationLeft(Long.valueOf(firstItem.get_time_left()), activity));
				ImsToolKit.updateAvatarRessource(firstItem.get_avatar_url(),
						new SoftReference<ImageView>(mAvatar), firstItem.get_sexe(),
						new SoftReference<Context>(activity));

				// Without media, the whole image and information block is removed from the layout.
				view.findViewById(R.id.layout_image_and_information).setVisibility(View.GONE);

				if (firstItem.isOpen()) {
					mNbCom.setVisibility(View.INVISIBLE);
					view.findViewById(R.id.full_nb_com).setVisibility(View.INVISIBLE);
				}
				// The author avatar opens the profile only for posts by someone other than the
				// session user, as in reply rows.
				if (firstItem.get_owner() != ImsSession.get_instance(activity).getLongParameter(ImsSession.USER_KEY)) {
					mAvatar.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							ScanMapActivityImsMobile a = (ScanMapActivityImsMobile) activity;
							a.displayView(ScanMapActivityImsMobile.ITEM_PROFILE, new Long[] { firstItem.get_owner() });
						}
					});
				}
				switch (firstItem.get_type()) {
				case TYPE_PINK:
					mTypeIms.setImageResource(R.drawable.icone_rose_on);
					break;
				case TYPE_GREEN:
					mTypeIms.setImageResource(R.drawable.icone_vert_on);
					break;
				case TYPE_BLUE:
					mTypeIms.setImageResource(R.drawable.icone_bleu_on);
					break;
				default:
					break;
				}
			}
		}

	}

	// Provide the reference to the item_forum view items
	public static class ViewHolder extends RecyclerView.ViewHolder {
		/**
		 * The inflated root; each bind looks up child views from it.
		 */
		public View viewForum;

		public ViewHolder(View v) {
			super(v);
			viewForum = v;
		}
	}

	@Override
	public int getItemCount() {
		// Includes the header item, so a thread with n replies reports n + 1.
		return forumItems.size();
	}

	// makes the media layout as tall as the screen is wide
	private void displaySquared(ViewGroup view) {
		// Uses the default display's full size, so on a 1080-pixel-wide screen the block is set to
		// 1080 pixels tall.
		Display display = activity.getWindowManager().getDefaultDisplay();
		Rect size = new Rect();
		display.getRectSize(size);
		Log.i(TAG, "_debugView_" + size.width());

		ViewGroup.LayoutParams params = view.getLayoutParams();
		params.height = size.width();
		view.setLayoutParams(params);

	}
}
