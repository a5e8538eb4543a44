/*
 * Builds the short card of one sphere: a user post for blue, green or pink types, or a commercial
 * block for red and yellow. The long constructor stores the data in fields and also in the
 * fragment arguments. onCreateView reads the data back from the arguments when the fields are
 * empty. It then picks one of four layouts from device size and media presence, binds the views
 * and wires the hourglass like button. Taps go to onClick, which asks ScanMapActivityImsMobile to
 * show the profile, the full sphere or the full commercial view.
 */
package com.telvonor.mimusops.mobile.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.util.Linkify;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telvonor.mimusops.mobile.R;
import com.telvonor.mimusops.mobile.activity.ImsActivity;
import com.telvonor.mimusops.mobile.activity.ScanMapActivityImsMobile;
import com.telvonor.mimusops.mobile.circularimageview.CircularImageView;
import com.telvonor.mimusops.mobile.enumerates.MessageType;
import com.telvonor.mimusops.mobile.enumerates.SphereType;
import com.telvonor.mimusops.mobile.models.Message;
import com.telvonor.mimusops.mobile.utils.ImsToolKit;
import com.telvonor.mimusops.mobile.utils.JsonTools;
import com.telvonor.mimusops.mobile.utils.Log;
import com.telvonor.mimusops.mobile.utils.ProgressListener;
import com.telvonor.mimusops.mobile.utils.SimpleProgressListener;
import com.telvonor.mimusops.mobile.utils.caching.ImageFetcher;

import java.lang.ref.SoftReference;

public class SphereShortFragment extends Fragment implements View.OnClickListener {

	private RelativeLayout _bottom_layout, _main_layout;
	/**
	 * Holds the user-post block; it is hidden for commercial spheres.
	 */
	ViewGroup _user_layout;
	private ImageView _ims_like, _lock_icon, _avatar_icon, _imageIMS, _colorPastille;
	private TextView _nbCom;
	private CircularImageView _bouton_sablier;

	private String _short_content;

	private String _avatar_url, _media;
	private String _pseudo;
	private SphereType _type;
	private String _date_create;
	private String _date_end;
	/**
	 * When _open_state is 1, the comment label and count are hidden. _like is the current like
	 * count; the hourglass adds one to it when working out the time left.
	 */
	private int _open_state, _like;
	private String _comment;
	private String _vue;
	private int _sexe;
	/**
	 * _user_key is passed to the profile screen, and _sphere_key is sent with a like.
	 */
	private long _user_key, _sphere_key;
	/**
	 * This selects either the clickable first hourglass frame or the static last frame.
	 */
	private boolean _liked;
	private static final String TAG = ImsToolKit.getTagClass(SphereShortFragment.class);
	private static final String IMAGE_CACHE_DIR = "thumbs";

	private ImageFetcher mImageFetcher;

	private LinearLayout _border_side;
	private RelativeLayout _short_layout;

	private RelativeLayout _commercial_layout;
	private TextView _shortLabelCom;
	private ImageView _colorPastilleCom;
	private ProgressBar barCommercial;

	private ImsActivity _myActivity;

	/** Filter background colors **/
	private int TAG_COLOR_GREEN = -1;
	private int TAG_COLOR_BLUE = -1;
	private int TAG_COLOR_PINK = -1;
	private int TAG_COLOR_PURPLE = -1;

	/**
	 * Used on re-creation; the data is then read from the arguments in onCreateView.
	 */
	public SphereShortFragment() {
	}

	/**
	 * The data is held in fields and kept in the arguments too, so that an instance the system
	 * re-creates through the no-argument constructor reads it back in onCreateView.
	 */
	public SphereShortFragment(ImsActivity activity, String pseudo, int sexe, String avatar_url, SphereType sphere_type,
			String date_create, String date_end, int open_state, String comment, String vue, String short_content,
			long user_key, long sphere_key, boolean liked, String media, int like) {
		_myActivity = activity;
		_pseudo = pseudo;
		_sexe = sexe;
		_type = sphere_type;
		_date_create = date_create;
		_date_end = date_end;
		_open_state = open_state;
		_comment = comment;
		_vue = vue;
		_short_content = short_content;
		_avatar_url = avatar_url;
		_user_key = user_key;
		_sphere_key = sphere_key;
		_liked = liked;
		_media = media;
		_like = like;
		Bundle args = new Bundle();
		args.putString("pseudo", pseudo);
		args.putInt("sexe", sexe);
		args.putString("avatar_url", avatar_url);
		args.putSerializable("sphere_type", sphere_type);
		args.putString("date_create", date_create);
		args.putString("date_end", date_end);
		args.putInt("open_state", open_state);
		args.putString("comment", comment);
		args.putString("vue", vue);
		args.putString("short_content", short_content);
		args.putLong("user_key", user_key);
		args.putLong("sphere_key", sphere_key);
		args.putBoolean("liked", liked);
		args.putString("media", media);
		args.putInt("like", like);
		setArguments(args);
		Log.i(TAG, "Create a new instance");
		Log.i(TAG, " media = " + _media);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		if (_myActivity == null) {
			_myActivity = (ImsActivity) getActivity();
		}
		Bundle args = getArguments();
		// A null _type marks fields the constructor never set, so every value is reloaded from the
		// arguments.
		if (_type == null && args != null) {
			_pseudo = args.getString("pseudo");
			_sexe = args.getInt("sexe");
			_avatar_url = args.getString("avatar_url");
			_type = (SphereType) args.getSerializable("sphere_type");
			_date_create = args.getString("date_create");
			_date_end = args.getString("date_end");
			_open_state = args.getInt("open_state");
			_comment = args.getString("comment");
			_vue = args.getString("vue");
			_short_content = args.getString("short_content");
			_user_key = args.getLong("user_key");
			_sphere_key = args.getLong("sphere_key");
			_liked = args.getBoolean("liked");
			_media = args.getString("media");
			_like = args.getInt("like");
		}

		View _view = null;

		if (ImsToolKit.isTablet(getActivity().getApplicationContext())) {
			// Media counts as absent when it is null, blank or the literal "null"; absent media
			// selects the no-image layout, for both tablet and phone.
			if (_media == null || _media.trim().length() <= 0 || _media.equals("null")) {
				_view = inflater.inflate(R.layout.fragment_item_short_layout_no_img_tablet, container, false);
			} else {
				_view = inflater.inflate(R.layout.fragment_item_short_layout_tablet, container, false);
			}

		} else {
			if (_media == null || _media.trim().length() <= 0 || _media.equals("null")) {
				_view = inflater.inflate(R.layout.fragment_item_short_layout_no_img, container, false);
			} else {
				_view = inflater.inflate(R.layout.fragment_item_short_layout, container, false);
			}
		}

		// Get color
		TAG_COLOR_GREEN = _view.getResources().getColor(R.color.sphere_green_filter_background);
		// The color fields keep -1 until these lines read them from resources.
		TAG_COLOR_BLUE = _view.getResources().getColor(R.color.sphere_blue_filter_background);
		TAG_COLOR_PINK = _view.getResources().getColor(R.color.sphere_pink_filter_background);
		TAG_COLOR_PURPLE = _view.getResources().getColor(R.color.sphere_purple_filter_background);

		ImsToolKit.overrideOnClickListener(this, _view);
		ImsToolKit.overrideFonts(getActivity().getApplicationContext(), _view);

		// Some of these ids do not exist in every layout, so _short_layout and _commercial_layout
		// are null-checked later.
		_main_layout = (RelativeLayout) _view.findViewById(R.id.scan_short_bottom);
		_user_layout = (ViewGroup) _view.findViewById(R.id.scan_short_ims);
		_commercial_layout = (RelativeLayout) _view.findViewById(R.id.scan_short_sphere_commercial);
		_shortLabelCom = (TextView) _view.findViewById(R.id.short_label_com);
		_nbCom = (TextView) _view.findViewById(R.id.short_nb_com);
		_colorPastille = (ImageView) _view.findViewById(R.id.color_short_ims);
		_imageIMS = (ImageView) _view.findViewById(R.id.scan_short_sphere_commercial_image);
		_colorPastilleCom = (ImageView) _view.findViewById(R.id.color_pastille_commercial);
		_bouton_sablier = (CircularImageView) _view.findViewById(R.id.imageView1);
		_short_layout = (RelativeLayout) _view.findViewById(R.id.user_layout_no_img);
		barCommercial = (ProgressBar) _view.findViewById(R.id.spinner_image_commercial);

		final ViewGroup layout_information_content = (ViewGroup) _view
				.findViewById(R.id.short_media_information_content);
		// The media information block is made as tall as the screen is wide.
		displaySquared(layout_information_content);

		// For user sphere types, a tap on the no-image card opens the full sphere.
		if ((_type == SphereType.TYPE_BLUE || _type == SphereType.TYPE_GREEN || _type == SphereType.TYPE_PINK)
				&& _short_layout != null)
			_short_layout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					((ScanMapActivityImsMobile)_myActivity).displayView(ScanMapActivityImsMobile.ITEM_FULL_SPHERE);
				}
			});

		_bouton_sablier.setBorderWidth(0);
		if (_open_state == 1) {
			_shortLabelCom.setVisibility(View.INVISIBLE);
			_nbCom.setVisibility(View.INVISIBLE);
		} else {
			_shortLabelCom.setVisibility(View.VISIBLE);
			_nbCom.setVisibility(View.VISIBLE);
		}
		// Unlike the layout choice, a blank string is not skipped here; only null and "null" are.
		if (_media != null && !_media.equals("null")) {

			ImsToolKit.loadImage(_myActivity, mImageFetcher, _imageIMS, _media);

		}

		// Only an unliked sphere gets a click handler; a liked one just shows the last hourglass
		// frame.
		if (!_liked) {
			_bouton_sablier.setImageResource(R.drawable.bouton_sablier1);
			final TextView hoursText = (TextView) _view.findViewById(R.id.short_nb_left_hour);

			_view.findViewById(R.id.imageView1).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					((ImageView) v).setImageResource(R.drawable.anim_rotation_hourglass);
					AnimationDrawable anim = (AnimationDrawable) ((ImageView) v).getDrawable();
					anim.start();

					anim.setOneShot(true);
					// This gives the full play time only if every frame lasts as long as the
					// first: for example, 16 frames of 50 ms give 800 ms.
					int duration = anim.getDuration(0) * anim.getNumberOfFrames();
					// The rest runs once the hourglass animation has played, leaving the UI thread
					// free meanwhile.
					v.postDelayed(new Runnable() {
						@Override
						public void run() {
							// The count plus one includes this like when working out the new time
							// left shown in the hours label.
							long time = ImsToolKit.getTimeToUpdate(_like + 1);

							hoursText.setText(ImsToolKit.formatDurationLeft(time, _myActivity));

							// The like is sent to the server only after the animation has
							// finished.
							_myActivity.getNetworkService().pushToImsServer(
									new Message(MessageType.TYPE_ADD_LIKE, JsonTools.makeLikeJson(_sphere_key)));
						}
					}, duration);
				}
			});

		} else {
			_bouton_sablier.setImageResource(R.drawable.bouton_sablier16);
		}

		_avatar_icon = (ImageView) _view.findViewById(R.id.avatar_user);

		// Commercial branch: the picture, the view count and a red or yellow marker are shown, and
		// the user block is hidden.
		if (_type == SphereType.TYPE_RED || _type == SphereType.TYPE_YELLOW) {

			ProgressListener pl = new SimpleProgressListener(barCommercial);
			if (!ImsToolKit.isEmpty(_media))
				ImsToolKit.loadImage(_myActivity, mImageFetcher,
						(ImageView) _view.findViewById(R.id.scan_short_sphere_commercial_image_pro), _media, pl);

			// Tapping the commercial block reaches onClick, which opens the full commercial view
			// for these types.
			_commercial_layout.setOnClickListener(this);

			((TextView) _view.findViewById(R.id.short_view_commercial_value)).setText(_vue);
			switch (_type) {
			case TYPE_RED:
				_colorPastilleCom.setImageResource(R.drawable.icone_rouge_on);
				break;
			case TYPE_YELLOW:
				_colorPastilleCom.setImageResource(R.drawable.icone_jaune_on);
				break;
			default:
				break;
			}
			_user_layout.setVisibility(View.GONE);
			_commercial_layout.setVisibility(View.VISIBLE);
		} else {

			// With no type, nothing is bound and the inflated view is returned as it is.
			if (_type != null) {

				((TextView) _view.findViewById(R.id.scan_short_sphere_text_input)).setAutoLinkMask(Linkify.WEB_URLS);
				((TextView) _view.findViewById(R.id.scan_short_sphere_text_input)).setText(_short_content);
				((TextView) _view.findViewById(R.id.label_username_post)).setText(_pseudo);
				((TextView) _view.findViewById(R.id.label_username_post)).setTypeface(null, Typeface.BOLD);
				((TextView) _view.findViewById(R.id.short_nb_view)).setText(_vue);
				((TextView) _view.findViewById(R.id.short_nb_com)).setText(_comment);
				((TextView) _view.findViewById(R.id.short_nb_left_hour)).setText(ImsToolKit.formatDurationLeft(
						Long.valueOf(_date_end) * 1000, _myActivity));
				if (_avatar_url != null)

					ImsToolKit.updateAvatarRessource(_avatar_url, new SoftReference<ImageView>(_avatar_icon), _sexe,
							new SoftReference<Context>(_myActivity));
				else {
					// Without an avatar URL, sexe 0 picks the female placeholder and any other
					// value picks the male one.
					if (_sexe == 0)
						_avatar_icon.setImageResource(R.drawable.profil_femme);
					else
						_avatar_icon.setImageResource(R.drawable.profil_homme);
				}

				switch (_type) {
				case TYPE_GREEN:
					_colorPastille.setImageResource(R.drawable.icone_vert_on);
					break;
				case TYPE_PINK:
					_colorPastille.setImageResource(R.drawable.icone_rose_on);
					break;
				case TYPE_BLUE:
					_colorPastille.setImageResource(R.drawable.icone_bleu_on);
				default:
					break;
				}
				// Any non-null media, even "null", shows the user block; null media shows the
				// no-image block and hides the commercial block if it exists.
				if (_media != null) {
					_user_layout.setVisibility(View.VISIBLE);

				} else {
					_view.findViewById(R.id.user_layout_no_img).setVisibility(View.VISIBLE);
					if (_view.findViewById(R.id.scan_short_sphere_commercial) != null)
						_view.findViewById(R.id.scan_short_sphere_commercial).setVisibility(View.GONE);

				}
				if (_commercial_layout != null)
					_commercial_layout.setVisibility(View.GONE);

			}
		}
		return _view;
	}

	@Override
	public void onClick(View v) {
		// The avatar opens the profile for _user_key; any other tapped view opens the full sphere
		// or the full commercial view, depending on type.
		if (v.equals(_avatar_icon)) {
			((ScanMapActivityImsMobile)_myActivity).displayView(ScanMapActivityImsMobile.ITEM_PROFILE, new Long[] { Long.valueOf(_user_key) });
		} else if (_type != SphereType.TYPE_RED && _type != SphereType.TYPE_YELLOW) {
			((ScanMapActivityImsMobile)_myActivity).displayView(ScanMapActivityImsMobile.ITEM_FULL_SPHERE);
		} else {
			((ScanMapActivityImsMobile)_myActivity).displayView(ScanMapActivityImsMobile.ITEM_FULL_SPHERE_COMMERCIAL);
		}
	}

	/**
	 * Converts seconds to whole hours by integer division: "7200" gives "2", and "5399" gives "1".
	 */
	@SuppressLint("SimpleDateFormat")
	private String _getTimeRestLifeTime(String date_end) {
		Long time;

		time = Long.valueOf(date_end) / 3600;
		return String.valueOf(time);
	}

	/**
	 * Sets the view's height to the display width, so a block that fills the width becomes square;
	 * a null view is left alone.
	 */
	private void displaySquared(final ViewGroup view) {
		if (view != null) {

			final Display display = _myActivity.getWindowManager().getDefaultDisplay();
			Rect rect = new Rect();
			display.getRectSize(rect);
			Log.i(TAG, "_debugView_" + rect.width());
			ViewGroup.LayoutParams params = view.getLayoutParams();
			params.height = rect.width();
			view.setLayoutParams(params);

		}
	}

}
