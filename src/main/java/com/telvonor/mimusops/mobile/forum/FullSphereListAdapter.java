/*
 * Binds forum thread entries to list rows. An entry whose class is exactly FirstItem becomes the
 * post header, and on tablets so does the entry at position 0. The header shows content with web
 * links, author, avatar, comment and view counts, remaining time, a type icon and an optional
 * media image; every other entry becomes a response row filled by _setResponse. getView picks the
 * layout from the device type, the row's position and class, and whether the post has a media URL.
 * Almost every row is inflated fresh; only the phone header with media reuses a convertView that
 * already holds the media image. The view fields are scratch state that each header bind
 * overwrites, and the handlers cast the context to ScanMapActivityImsMobile or Activity.
 */
package com.telvonor.mimusops.mobile.forum;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.text.util.Linkify;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telvonor.mimusops.mobile.R;
import com.telvonor.mimusops.mobile.activity.ScanMapActivityImsMobile;
import com.telvonor.mimusops.mobile.utils.ImsSession;
import com.telvonor.mimusops.mobile.utils.ImsToolKit;
import com.telvonor.mimusops.mobile.utils.Log;
import com.telvonor.mimusops.mobile.utils.caching.ImageFetcher;

import java.lang.ref.SoftReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Adapteur utilise dans le listView de la vue "fullContent"
 *
 */
public class FullSphereListAdapter extends BaseAdapter {

    private static final String TAG = ImsToolKit.getTagClass(FullSphereListAdapter.class);
    /**
     * Used for inflating, string resources and the session, and cast to Activity in displaySquared
     * and to ScanMapActivityImsMobile in every click handler, so those casts throw unless the
     * adapter is built with that activity.
     */
    private Context     context;
    /**
     * On tablets position 0 is always bound as the post header, and response rows read position -
     * 1 to decide whether their day header is shown.
     */
    private List<FullSphereRowItem> fullSphereRowItems;
    /**
     * Loads the post's media image through ImsToolKit.loadImage; the two-argument constructor
     * leaves it null.
     */
    private ImageFetcher mImageFetcher;
    private ImageFetcher mImageFetcherAvatar;

    // View Attributes
    private TextView    mUsername; // Label username
    private ImageView   mTypeIms; // Icone du type d'ims
    private ImageView   mMedia; // IMage associer a l ims
    private ImageView   mAvatar; // avatar
    /**
     * Static, so it holds the remaining-time TextView of whichever post header was bound last by
     * any instance of this adapter, not one per row.
     */
    public static TextView mNbHourLeft; // Temps restant
    private ImageView mButtonSablier;
    private TextView mNbCom; // Nb de commentaires
    private TextView mDateHeader;
    private TextView mNbView; // Nb de view
    private TextView mFullContent; // Contenu complet
    private ProgressBar _progressBar; // Barre de chargement


    /**
     * Leaves both image fetchers null, so a header with media hands a null fetcher to
     * ImsToolKit.loadImage.
     */
    public FullSphereListAdapter(Context context, List<FullSphereRowItem> fullSphereRowItems) {
        this.context = context;
        this.fullSphereRowItems = fullSphereRowItems;
    }
    public FullSphereListAdapter(Context context, List<FullSphereRowItem> fullSphereRowItems,
                                 ImageFetcher mImageFetcher, ImageFetcher mImageFetcherAvatar) {
        this.context = context;
        this.fullSphereRowItems = fullSphereRowItems;
        this.mImageFetcher =mImageFetcher;
        this.mImageFetcherAvatar =mImageFetcherAvatar;
    }

    public List<FullSphereRowItem> getFullSphereRowItems() {
        return fullSphereRowItems;
    }

    /**
     * Replaces the backing list only; the caller has to call notifyDataSetChanged for the list
     * view to redraw.
     */
    public void setFullSphereRowItems(ArrayList<FullSphereRowItem> list) {
        this.fullSphereRowItems = list;
    }

    @Override
    public int getCount() {
        // A null list throws here, because the constructors and setter store whatever they are
        // given without checks.
        return fullSphereRowItems.size();
    }

    @Override
    public Object getItem(int position) {
        return fullSphereRowItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are list positions, so they change when entries are inserted or removed ahead of a
        // row.
        return position;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Log.i(TAG, "debugView _ FullSphereListAdapter1");
        // Fetched on every call; since the layout depends on device type, position and item class,
        // rows are mostly inflated fresh instead of taking convertView.
        LayoutInflater mInflater = (LayoutInflater) context. getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        if (ImsToolKit.isTablet(context)) {
            // On tablets position 0 is always inflated fresh as the header, and item 0 is cast to
            // FirstItem, which throws ClassCastException for any other type.
            if (position == 0) {

                 convertView = mInflater.inflate(R.layout.new_first_item_forum_layout, null);

                    mUsername = (TextView) convertView
                            .findViewById(R.id.label_username_post);
                    mTypeIms = (ImageView) convertView.findViewById(R.id.color_full_ims);
                    mMedia = (ImageView) convertView.findViewById(R.id.image_full_ims);
                    mNbHourLeft = (TextView) convertView.findViewById(R.id.full_nb_left_hour);
                    mNbCom = (TextView) convertView.findViewById(R.id.full_nb_com);
                    mNbView = (TextView) convertView.findViewById(R.id.full_nb_view);
                    mFullContent = (TextView) convertView.findViewById(R.id.full_content_text_input);
                    mAvatar = (ImageView) convertView.findViewById(R.id.avatar_user);
                    mButtonSablier = (ImageView)convertView.findViewById(R.id.imageView1);
                    final FirstItem firstItem = (FirstItem) fullSphereRowItems.get(0);
                    mFullContent.setAutoLinkMask(Linkify.WEB_URLS);
                    mFullContent.setText(firstItem.get_content());

                   // The exact-class test fails for a subclass of FirstItem, which passes the cast
                   // above but is then bound by the response branch below.
                   if (fullSphereRowItems.get(position).getClass().equals(FirstItem.class)) {

                    if (firstItem.get_media_url() != null) {

                        // convertView was just inflated, so this only re-inflates when that layout
                        // has no media image view.
                        if (convertView == null || (mMedia = (ImageView) convertView
                                .findViewById(R.id.image_full_ims)) == null) {
                            convertView =  mInflater.inflate(R.layout.new_first_item_forum_layout, null);
                            mMedia = (ImageView) convertView.findViewById(R.id.image_full_ims);

                        }

                        mUsername = (TextView) convertView
                                .findViewById(R.id.label_username_post);
                        mTypeIms = (ImageView) convertView.findViewById(R.id.color_full_ims);
                        mNbHourLeft = (TextView) convertView.findViewById(R.id.full_nb_left_hour);
                        mNbCom = (TextView) convertView.findViewById(R.id.full_nb_com);
                        mNbView = (TextView) convertView.findViewById(R.id.full_nb_view);
                        mFullContent = (TextView) convertView.findViewById(R.id.full_content_text_input);
                        mAvatar = (ImageView) convertView.findViewById(R.id.avatar_user);
                        // The spinner is only looked up on the media path; it is hidden once the
                        // media URL is a real one.
                        _progressBar = (ProgressBar) convertView.findViewById(R.id.spinner_first_item_forum_media);
                        Log.i("time",firstItem.get_time_left());
                        mFullContent.setAutoLinkMask(Linkify.WEB_URLS);
                        mFullContent.setText(firstItem.get_content());
                        mUsername.setText(firstItem.get_pseudo());
                        // Worked: nbTime "3" gives the plural comment label, while "1" and "0"
                        // both get the singular one; a non-numeric count throws
                        // NumberFormatException.
                        if (Integer.parseInt(firstItem.get_nbTime()) > 1) {
                            mNbCom.setText(firstItem.get_nbTime() + " " + context.getResources().getString(R.string.comment_short_ims_label_plur));
                        } else {
                            mNbCom.setText(firstItem.get_nbTime() + " " + context.getResources().getString(R.string.comment_short_ims_label_sing));
                        }
                        Log.i(TAG,"date debug  adp: "+firstItem.get_time_left());
                        // time_left must be a decimal long string, otherwise Long.valueOf throws;
                        // the value is turned into text by ImsToolKit.formatDurationLeft.
                        mNbHourLeft.setText(ImsToolKit.formatDurationLeft(Long.valueOf(firstItem.get_time_left()).longValue(), context));
                        if (Integer.parseInt(firstItem.get_nbView()) > 1) {
                            mNbView.setText(firstItem.get_nbView() + " " + context.getResources().getString(R.string.view_short_ims_label_plur));
                        } else {
                            mNbView.setText(firstItem.get_nbView() + " " + context.getResources().getString(R.string.view_short_ims_label_sing));
                        }
                        // Update avatar
                        ImsToolKit.updateAvatarRessource(firstItem.get_avatar_url(),
                                new SoftReference<ImageView>(mAvatar), firstItem.get_sexe(), new SoftReference<Context>(context));
                        // On tablets the block made square is relativeLayout1; on phones it is the
                        // image-and-information FrameLayout.
                        ViewGroup layout = (ViewGroup) convertView.findViewById(R.id.relativeLayout1);
                        displaySquared(layout);

                        // For an open item the comment count and its label are hidden with
                        // INVISIBLE, which keeps their space in the layout.
                        if(firstItem.isOpen()){
                            mNbCom.setVisibility(View.INVISIBLE);
                            convertView.findViewById(R.id.full_label_com).setVisibility(View.INVISIBLE);
                        }
                        
                        // Found media
                       if (!firstItem.get_media_url().equals("null")) {
                            _progressBar.setVisibility(View.INVISIBLE);
                            ImsToolKit.loadImage(context, mImageFetcher,
                                    mMedia, firstItem.get_media_url());
                            // attach event to photo
                            mMedia.setOnClickListener(new View.OnClickListener() {
                                // Opens the host activity's fullscreen view with the single media
                                // URL as its argument.
                                @Override
                                public void onClick(View view) {
                                    // open big photo
                                    ((ScanMapActivityImsMobile) context).displayView(ScanMapActivityImsMobile.ITEM_FULLSCREEN,
                                            new String[]{firstItem.get_media_url()});
                                }
                            });
                        }
                        // Picks the coloured type icon; any other type leaves the image the layout
                        // provides.
                        switch (firstItem.get_type()) {

                            case TYPE_BLUE:
                                mTypeIms.setImageResource(R.drawable.icone_bleu_on);
                                break;
                            case TYPE_GREEN:
                                mTypeIms.setImageResource(R.drawable.icone_vert_on);
                                break;
                            case TYPE_PINK:
                                mTypeIms.setImageResource(R.drawable.icone_rose_on);
                                break;
                            default:
                                break;
                        }
                    } 
                    else{
                    	// Without a media URL the header is inflated fresh and the
                    	// image-and-information block is hidden further down.
                    	convertView = mInflater.inflate(R.layout.new_first_item_forum_layout, null);

                        mUsername = (TextView) convertView
                                .findViewById(R.id.label_username_post);
                        mTypeIms = (ImageView) convertView.findViewById(R.id.color_full_ims);
                        mNbHourLeft = (TextView) convertView.findViewById(R.id.full_nb_left_hour);
                        mNbCom = (TextView) convertView.findViewById(R.id.full_nb_com);
                        mNbView = (TextView) convertView.findViewById(R.id.full_nb_view);
                        mFullContent = (TextView) convertView.findViewById(R.id.full_content_text_input);
                        mAvatar = (ImageView) convertView.findViewById(R.id.avatar_user);
                    	
                        mFullContent.setAutoLinkMask(Linkify.WEB_URLS);
                        mFullContent.setText(firstItem.get_content());
                        mUsername.setText(firstItem.get_pseudo());
                        // On this tablet path the comment and view counts are set as bare numbers,
                        // with no singular or plural label.
                        mNbCom.setText(firstItem.get_nbTime());

                        Log.i(TAG,"date debug  adp: "+firstItem.get_time_left());
                        mNbHourLeft.setText(ImsToolKit.formatDurationLeft(Long.valueOf(firstItem.get_time_left()).longValue(), context));

                        mNbView.setText(firstItem.get_nbView());

                        // Update avatar
                        ImsToolKit.updateAvatarRessource(firstItem.get_avatar_url(),
                                new SoftReference<ImageView>(mAvatar), firstItem.get_sexe(), new SoftReference<Context>(context));
                        // GONE removes the whole image-and-information block from layout, so the
                        // text takes its place.
                        convertView.findViewById(R.id.layout_image_and_information).setVisibility(View.GONE);
                        if(firstItem.isOpen()){
                            mNbCom.setVisibility(View.INVISIBLE);
                            convertView.findViewById(R.id.full_label_com).setVisibility(View.INVISIBLE);
                        }
                    // On tablets only this no-media path links the avatar to a profile, and only
                    // when the post owner differs from the session user id, so one's own avatar
                    // gets no listener.
                    if (firstItem.get_owner() != ImsSession.get_instance(context).getLongParameter(ImsSession.USER_KEY)
                    		) {
                       mAvatar.setOnClickListener(new View.OnClickListener() {
                           @Override
                           public void onClick(View view) {
                               ((ScanMapActivityImsMobile) context).displayView(ScanMapActivityImsMobile.ITEM_PROFILE, new Long[]{firstItem.get_owner()});
                           }
                       });
                       
                   }

                    switch (firstItem.get_type()) {
                        case TYPE_BLUE:
                            mTypeIms.setImageResource(R.drawable.icone_bleu_on);
                            break;
                        case TYPE_GREEN:
                            mTypeIms.setImageResource(R.drawable.icone_vert_on);
                            break;
                        case TYPE_PINK:
                            mTypeIms.setImageResource(R.drawable.icone_rose_on);
                            break;
                        default:
                            break;
                    }
            }
                    
                }
                else  if (position > 1) {
                            convertView = mInflater.inflate(R.layout.item_list_fullcontent_response, null);
                            _setResponse(convertView, fullSphereRowItems.get(position), fullSphereRowItems.get(position - 1));
                        } else {
                            // Position 0 with an entry that is not exactly FirstItem ends here,
                            // bound with the phone response layout and no previous entry.
                            convertView = mInflater.inflate(R.layout.item_list_fullcontent_response, null);
                            _setResponse(convertView, fullSphereRowItems.get(position), null);
                            Log.i("date", "< 0");
                        }
            } else if (position > 1) {
                    // Tablet responses from position 2 on compare dates with the entry before
                    // them. Position 1 is the first response after the header, has no earlier
                    // response, and shows its day header whenever its date parses.
                    convertView = mInflater.inflate(R.layout.item_list_fullcontent_response_tablet, null);
                    _setResponse(convertView, fullSphereRowItems.get(position), fullSphereRowItems.get(position - 1));
                } else {
                    convertView = mInflater.inflate(R.layout.item_list_fullcontent_response_tablet, null);
                    _setResponse(convertView, fullSphereRowItems.get(position), null);
                }
            }

		else {

			// Phones test the class at every position, so a FirstItem anywhere in the list is
			// bound as a header.
			if (fullSphereRowItems.get(position).getClass().equals(FirstItem.class)) {
				final FirstItem firstItem = (FirstItem) fullSphereRowItems.get(position);

				if (firstItem.get_media_url() != null) {
					// The only recycling path: a convertView that already holds the media image is
					// rebound, and any other view is replaced by a fresh header layout; every
					// field below is looked up again from it.
					if (convertView == null || (mMedia = (ImageView) convertView
					                            .findViewById(R.id.image_full_ims)) == null) {
						convertView =  mInflater.inflate(R.layout.new_first_item_forum_layout, null);
						mMedia = (ImageView) convertView.findViewById(R.id.image_full_ims);

					}

					mUsername = (TextView) convertView
							.findViewById(R.id.label_username_post);
					mTypeIms = (ImageView) convertView.findViewById(R.id.color_full_ims);
					mNbHourLeft = (TextView) convertView.findViewById(R.id.full_nb_left_hour);
					mNbCom = (TextView) convertView.findViewById(R.id.full_nb_com);
					mNbView = (TextView) convertView.findViewById(R.id.full_nb_view);
					mFullContent = (TextView) convertView.findViewById(R.id.full_content_text_input);
					mAvatar = (ImageView) convertView.findViewById(R.id.avatar_user);
					_progressBar = (ProgressBar) convertView.findViewById(R.id.spinner_first_item_forum_media);
					Log.i("time",firstItem.get_time_left());
					mFullContent.setAutoLinkMask(Linkify.WEB_URLS);
					mFullContent.setText(firstItem.get_content());
					mUsername.setText(firstItem.get_pseudo());
					if (Integer.parseInt(firstItem.get_nbTime()) > 1) {
						mNbCom.setText(firstItem.get_nbTime() + " " + context.getResources().getString(R.string.comment_short_ims_label_plur));
					} else {
						mNbCom.setText(firstItem.get_nbTime() + " " + context.getResources().getString(R.string.comment_short_ims_label_sing));
					}
					Log.i(TAG,"date debug  adp: "+firstItem.get_time_left());
					mNbHourLeft.setText(ImsToolKit.formatDurationLeft(Long.valueOf(firstItem.get_time_left()).longValue(), context));
					if (Integer.parseInt(firstItem.get_nbView()) > 1) {
						mNbView.setText(firstItem.get_nbView() + " " + context.getResources().getString(R.string.view_short_ims_label_plur));
					} else {
						mNbView.setText(firstItem.get_nbView() + " " + context.getResources().getString(R.string.view_short_ims_label_sing));
					}

					// The cast throws if this id is not a FrameLayout in the header layout.
					FrameLayout layout = (FrameLayout) convertView.findViewById(R.id.layout_image_and_information);
					displaySquared(layout);

					if(firstItem.isOpen()){
						mNbCom.setVisibility(View.INVISIBLE);
						convertView.findViewById(R.id.full_label_com).setVisibility(View.INVISIBLE);
					}

					// Update avatar
					ImsToolKit.updateAvatarRessource(firstItem.get_avatar_url(),
							new SoftReference<ImageView>(mAvatar), firstItem.get_sexe(), new SoftReference<Context>(context));
					// Found media
					if (!firstItem.get_media_url().equals("null")) {
						_progressBar.setVisibility(View.INVISIBLE);
						ImsToolKit.loadImage(context, mImageFetcher,
								mMedia, firstItem.get_media_url());
						// attach event to photo
						mMedia.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								// open big photo
								((ScanMapActivityImsMobile) context).displayView(ScanMapActivityImsMobile.ITEM_FULLSCREEN,
										new String[]{firstItem.get_media_url()});
							}
						});
					}

					// The null check covers a header layout without an avatar view; the profile
					// listener is added only for posts owned by someone other than the session
					// user.
					if (firstItem.get_owner() != ImsSession.get_instance(context).getLongParameter(ImsSession.USER_KEY)
							&& mAvatar != null) {
						mAvatar.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								((ScanMapActivityImsMobile) context).displayView(ScanMapActivityImsMobile.ITEM_PROFILE, new Long[]{firstItem.get_owner()});
							}
						});
					}
					
					switch (firstItem.get_type()) {

					case TYPE_BLUE:
						mTypeIms.setImageResource(R.drawable.icone_bleu_on);
						break;
					case TYPE_GREEN:
						mTypeIms.setImageResource(R.drawable.icone_vert_on);
						break;
					case TYPE_PINK:
						mTypeIms.setImageResource(R.drawable.icone_rose_on);
						break;
					default:
						break;
					}
				} 
				else{
					// Always inflated fresh. Unlike the tablet no-media path, the counts keep
					// their singular or plural labels.
					convertView = mInflater.inflate(R.layout.new_first_item_forum_layout, null);

					mUsername = (TextView) convertView
							.findViewById(R.id.label_username_post);
					mTypeIms = (ImageView) convertView.findViewById(R.id.color_full_ims);
					mNbHourLeft = (TextView) convertView.findViewById(R.id.full_nb_left_hour);
					mNbCom = (TextView) convertView.findViewById(R.id.full_nb_com);
					mNbView = (TextView) convertView.findViewById(R.id.full_nb_view);
					mFullContent = (TextView) convertView.findViewById(R.id.full_content_text_input);
					mAvatar = (ImageView) convertView.findViewById(R.id.avatar_user);

					mFullContent.setAutoLinkMask(Linkify.WEB_URLS);
					mFullContent.setText(firstItem.get_content());
					mUsername.setText(firstItem.get_pseudo());
					if (Integer.parseInt(firstItem.get_nbTime()) > 1) {
						mNbCom.setText(firstItem.get_nbTime() + " " + context.getResources().getString(R.string.comment_short_ims_label_plur));
					} else {
						mNbCom.setText(firstItem.get_nbTime() + " " + context.getResources().getString(R.string.comment_short_ims_label_sing));
					}
					Log.i(TAG,"date debug  adp: "+firstItem.get_time_left());
					mNbHourLeft.setText(ImsToolKit.formatDurationLeft(Long.valueOf(firstItem.get_time_left()).longValue(), context));
		            
					convertView.findViewById(R.id.layout_image_and_information).setVisibility(View.GONE);

					
					if (Integer.parseInt(firstItem.get_nbView()) > 1) {
						mNbView.setText(firstItem.get_nbView() + " " + context.getResources().getString(R.string.view_short_ims_label_plur));
					} else {
						mNbView.setText(firstItem.get_nbView() + " " + context.getResources().getString(R.string.view_short_ims_label_sing));
					}

					// Update avatar
					ImsToolKit.updateAvatarRessource(firstItem.get_avatar_url(),
							new SoftReference<ImageView>(mAvatar), firstItem.get_sexe(), new SoftReference<Context>(context));
					// In this branch an open item hides only the count, while its label stays
					// visible.
					if(firstItem.isOpen()){
						mNbCom.setVisibility(View.INVISIBLE);
					}
				if (firstItem.get_owner() != ImsSession.get_instance(context).getLongParameter(ImsSession.USER_KEY)
						&& mAvatar != null) {
					mAvatar.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							((ScanMapActivityImsMobile) context).displayView(ScanMapActivityImsMobile.ITEM_PROFILE, new Long[]{firstItem.get_owner()});
						}
					});
				}
					
					switch (firstItem.get_type()) {
					case TYPE_BLUE:
						mTypeIms.setImageResource(R.drawable.icone_bleu_on);
						break;
					case TYPE_GREEN:
						mTypeIms.setImageResource(R.drawable.icone_vert_on);
						break;
					case TYPE_PINK:
						mTypeIms.setImageResource(R.drawable.icone_rose_on);
						break;
					default:
						break;
					}

				}

			} else {

				// Phone responses: from position 2 on, the previous entry supplies the date to
				// compare. Position 1, the first response after the header, gets none.
				if (position > 1) {
					convertView = mInflater.inflate(R.layout.item_list_fullcontent_response, null);
					_setResponse(convertView, fullSphereRowItems.get(position), fullSphereRowItems.get(position - 1));
				} else {
					convertView = mInflater.inflate(R.layout.item_list_fullcontent_response, null);
					_setResponse(convertView, fullSphereRowItems.get(position), null);
					Log.i("date", "< 0");
				}
			}

		}

        // return the view
        return convertView;

    }



    /**
     * Remplit la vue d'une reponse du forum.
     *
     * @param view vue de la reponse
     * @param response reponse a afficher
     * @param responseBefore reponse precedente, ou null
     */

	private void _setResponse(View view, FullSphereRowItem response, FullSphereRowItem responseBefore) {
		// Fills a freshly inflated response row with the avatar, linked text and pseudo, then
		// parses this and the previous entry's creation dates to show a day header only when the
		// day changes, plus an HH'h'mm time in the bubble.
		ImageView avatar = (ImageView) view.findViewById(R.id.response_user_avatar);
		ImsToolKit.updateAvatarRessource(response.get_avatar_url(),
				new SoftReference<ImageView>(avatar), response.get_sexe(), new SoftReference<Context>(context));
		((TextView) view.findViewById(R.id.response_user_text)).setAutoLinkMask(Linkify.WEB_URLS);
        ((TextView) view.findViewById(R.id.response_user_text)).setText(response.get_content());
        ((TextView) view.findViewById(R.id.response_user_pseudo)).setText(response.get_pseudo());
        TextView date_header = (TextView) view.findViewById(R.id.forum_date_header);
        // The pattern comes from ImsToolKit.SERVER_DATE_FORMAT; parsing and formatting here use
        // the default locale and time zone.
        SimpleDateFormat sdf = new SimpleDateFormat(ImsToolKit.SERVER_DATE_FORMAT);
        Date date = null;
        Date dateBefore = null;

		// A profile listener is attached only for other users' responses, so the session user's
		// own avatar opens nothing.
		if (response.get_owner() != ImsSession.get_instance(context).getLongParameter(ImsSession.USER_KEY)
				) {
			avatar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					((ScanMapActivityImsMobile) context).displayView(ScanMapActivityImsMobile.ITEM_PROFILE, new Long[]{response.get_owner()});
				}
			});
		}

            // Both dates use the same pattern. If the full pattern fails for either one, the ones
            // not yet read are parsed again with the date-only pattern, which drops the time. A
            // date that fits neither pattern stays null.
            try {
                date = sdf.parse(response.get_date_create());
                if (responseBefore != null) {
                    dateBefore = sdf.parse(responseBefore.get_date_create());
                    Log.i("date", "pas null");
                }
            } catch (ParseException e) {
                Log.i("date", "catch for date " + response.get_date_create());
                SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd");
                try {
                    // The null test keeps a date already read with the full pattern when only the
                    // previous entry's date failed.
                    if (date == null)
                        date = sdf1.parse(response.get_date_create());
                    if (responseBefore != null) {
                        dateBefore = sdf1.parse(responseBefore.get_date_create());
                    }
                } catch (ParseException e1) {
                    e1.printStackTrace();
                }
            }
            // Log only; Date.getDay gives the day of the week, 0 for Sunday.
            if (dateBefore != null) {
                Log.i("date before", dateBefore.getDay() + "");
            }
            Log.i("date", date + "");
        // Days are compared as dd/MM/yyyy text, so two times on the same calendar day give equal
        // strings and the header is hidden.
        SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
		if (date != null)
			date_header.setText(df.format(date));
		
		// hide the header when the response has no date or the previous response is from the same day
		if (date == null || (dateBefore != null && df.format(dateBefore).equals(df.format(date)))) {
            // Only GONE is ever set here; each row is inflated fresh, so otherwise the header
            // keeps the layout's visibility.
            date_header.setVisibility(View.GONE);
        }
        Log.i("RESPONSE", " date : " + response.get_date_create());
        if (date != null) {
            Log.i("date","date is not null");
            // Worked: a response created at 14:05 shows "14h05" in its bubble. With no parsed date
            // the bubble keeps the layout's text.
            SimpleDateFormat formatter = new SimpleDateFormat("HH'h'mm");
            String dateFormated = formatter.format(date);
            ((TextView) view.findViewById(R.id.response_bubble_date_create)).setText(dateFormated);
        }
    }
    
    /**
     * Reads the default display's size and sets the layout's height to the screen width, e.g. a
     * 1080-pixel-wide screen gives a 1080-pixel-high block. The context must be an Activity or the
     * cast throws.
     */
    private void displaySquared(ViewGroup layout){
        Display display = ((Activity)context).getWindowManager().getDefaultDisplay();
		Rect windowsSize = new Rect();
		display.getRectSize(windowsSize);
		Log.i(TAG,"_debugView_"+windowsSize.width());
		ViewGroup.LayoutParams params =  layout.getLayoutParams();
		params.height =  windowsSize.width();
		layout.setLayoutParams(params);
    }


}
