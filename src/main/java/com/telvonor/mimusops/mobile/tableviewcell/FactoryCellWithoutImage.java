/*
 * Builds and fills a list row for a post with no image. The inflated row is tagged "no_image", and
 * canRecycle accepts only views carrying that tag, so rows are reused only between calls to this
 * factory. setDataInterface fills the row from the cell data: author name, description with web
 * links, view and comment counts, time left, color marker and avatar. Clicks on the row open the
 * full post and clicks on the avatar open the profile, both through the displayer. While the post
 * is not likable, tapping the hourglass plays a one-shot animation, then shows a new time left and
 * sends a like message to the server.
 */
package com.telvonor.mimusops.mobile.tableviewcell;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telvonor.mimusops.mobile.R;
import com.telvonor.mimusops.mobile.activity.ImsActivity;
import com.telvonor.mimusops.mobile.activity.ScanMapActivityImsMobile;
import com.telvonor.mimusops.mobile.enumerates.MessageType;
import com.telvonor.mimusops.mobile.models.Message;
import com.telvonor.mimusops.mobile.utils.ImsSession;
import com.telvonor.mimusops.mobile.utils.ImsToolKit;
import com.telvonor.mimusops.mobile.utils.JsonTools;
import com.telvonor.mimusops.mobile.utils.Log;

import java.lang.ref.SoftReference;

/**
 * List cell for a post that has no image.
 */
public class FactoryCellWithoutImage extends AbstractFactoryCell
{
	private static final String	TAG	= ImsToolKit.getTagClass(FactoryCellWithoutImage.class);

	@Override
	protected View initUiInterface(final ImsActivity context, AbstractCellData data)
	{
		LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View resultat = null;

		resultat = vi.inflate(R.layout.new_list_item_mypost, null);
		// This tag is the marker canRecycle tests, so the two strings must stay equal or no row is
		// ever reused.
		resultat.setTag("no_image");

		return resultat;
	}

	@Override
	protected boolean canRecycle(View view, AbstractCellData data)
	{
		boolean resultat = false;

		// Calling equals on the literal handles a null tag, and a view from another factory fails
		// the test, so the caller gets a freshly inflated row.
		if (view != null && "no_image".equals(view.getTag()))
		{
			resultat = true;
		}

		return resultat;
	}

	@Override
	protected void setDataInterface(View view, final ImsActivity context, final AbstractCellData data,
			final ImsViewDisplayer displayer)
	{
		//Ressources xmls
		LinearLayout borderLayout = (LinearLayout) view.findViewById(R.id.border_layout);
		final ImageView avatarUser = (ImageView) view.findViewById(R.id.my_post_avatar_user);
		FrameLayout mediaLayout = (FrameLayout) view.findViewById(R.id.layout_image_and_information);
		ImageView colorPastille = (ImageView) view.findViewById(R.id.color_short_ims);
		View separator = view.findViewById(R.id.my_post_row_separator);
		ImageView sablier = (ImageView) view.findViewById(R.id.imageView1);
		TextView username = (TextView) view.findViewById(R.id.label_username_post);
		RelativeLayout bubble_not_read_comment = (RelativeLayout) view.findViewById(R.id.round_not_read_comment);

		Log.i(TAG, "debug comentability : " + data.toString());

		// Only the value 1 hides the time label and comment count, and any other value shows them.
		// INVISIBLE keeps their space in the layout. The else branch must set VISIBLE again
		// because a recycled row may still have them hidden.
		if (data.isCommentable() == 1)
		{

			try
			{
				view.findViewById(R.id.mypost_label_time).setVisibility(View.INVISIBLE);
				view.findViewById(R.id.mypost_nb_time).setVisibility(View.INVISIBLE);
			}
			catch (Throwable t)
			{
				Log.e(TAG, "debug comentability : ", t);
			}
		}
		else
		{
			view.findViewById(R.id.mypost_label_time).setVisibility(View.VISIBLE);
			view.findViewById(R.id.mypost_nb_time).setVisibility(View.VISIBLE);
		}

		if (username != null)
		{
			username.setText(data.getPseudo());
		}
		if (bubble_not_read_comment != null)
		{
			// The unread-comment bubble is hidden on every bind of this cell.
			bubble_not_read_comment.setVisibility(View.INVISIBLE);
		}

		borderLayout.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// The sphere key is passed as the single element of a Long array.
				displayer.displayView(ScanMapActivityImsMobile.ITEM_FULL_SPHERE, new Long[] { Long.valueOf(data.getSphereKey()) });
			}
		});

		if (isWithoutSeparator() && separator != null)
		{
			separator.setVisibility(View.INVISIBLE);
		}

		// Clearing the listener matters on a recycled row, which may still hold the tap handler
		// from a post that was not likable.
		if (data.isLikable())
		{
			sablier.setImageResource(R.drawable.bouton_sablier16);
			sablier.setOnClickListener(null);
		}
		else
		{
			sablier.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					((ImageView) v).setImageResource(R.drawable.anim_rotation_hourglass);

					// The drawable has been compiled to an AnimationDrawable object.
					AnimationDrawable frameAnimation = (AnimationDrawable) ((ImageView) v).getDrawable();

					// Start the animation and play it only once.
					frameAnimation.start();
					// Frame durations are read only after the animation has started.
					frameAnimation.setOneShot(true);

					// The delay is the first frame's length times the frame count. For example, 12
					// frames of 50 ms give 600 ms, which is exact only when all frames last
					// equally long.
					int timer = frameAnimation.getDuration(0) * frameAnimation.getNumberOfFrames();

					// The rest runs after the animation, so the UI thread stays free to draw it.
					v.postDelayed(new Runnable()
					{
						public void run()
						{
							// The new time left is computed for the like count plus one, as if the
							// like just sent were already counted.
							long timerForData = ImsToolKit.getTimeToUpdate(data.getNumberLike() + 1);

							((TextView) view.findViewById(R.id.label_heure_restant)).setText(ImsToolKit
									.formatDurationLeft(timerForData, context));

							// The like is sent only after the delay, once the animation has had
							// time to play.
							context.getNetworkService().pushToImsServer(
									new Message(MessageType.TYPE_ADD_LIKE, JsonTools.makeLikeJson(data.getSphereKey())));
						}
					}, timer);
				}
			});
		}
		setColorIms(data, colorPastille);
		avatarUser.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				displayer.displayView(ScanMapActivityImsMobile.ITEM_PROFILE, new Long[] { Long.valueOf(data.getUserKey()) });
			}
		});
		//Text Description

		((TextView) view.findViewById(R.id.my_post_sphere_text_input)).setAutoLinkMask(Linkify.WEB_URLS);
		((TextView) view.findViewById(R.id.my_post_sphere_text_input)).setText(data.getDescription());
		// Only counts above 1 take the plural label, so 0 and 1 both use the singular.
		if (data.getNumberView() > 1)
		{
			((TextView) view.findViewById(R.id.short_view_short_commercial_label)).setText(String.valueOf(data
					.getNumberView())
					+ " " + context.getResources().getString(R.string.view_short_ims_label_plur));
		}
		else
		{
			((TextView) view.findViewById(R.id.short_view_short_commercial_label)).setText(String.valueOf(data
					.getNumberView())
					+ " " + context.getResources().getString(R.string.view_short_ims_label_sing));
		}

		((TextView) view.findViewById(R.id.label_heure_restant)).setText(ImsToolKit.formatDurationLeft(Long
				.valueOf(data.getDateEnd()) * 1000L, context));
		// The sexe value is passed to the avatar loader, and the view and context go in as soft
		// references so the loader does not keep them reachable.
		int sexe = ImsSession.get_instance(context).getIntegerParameter(ImsSession.USER_SEXE);

		ImsToolKit.updateAvatarRessource(ImsToolKit.formatUrl(data.getIcon()), new SoftReference<ImageView>(
				avatarUser), sexe, new SoftReference<Context>(context));
		// The same plural rule as for views applies here, and String.valueOf receives the whole
		// concatenated text.
		if (data.getNumberComment() > 1)
		{
			((TextView) view.findViewById(R.id.mypost_nb_time)).setText(String.valueOf(data.getNumberComment()
					+ " " + context.getString(R.string.comment_short_ims_label_plur)));
		}
		else
		{
			((TextView) view.findViewById(R.id.mypost_nb_time)).setText(String.valueOf(data.getNumberComment()
					+ " " + context.getString(R.string.comment_short_ims_label_sing)));
		}

		// GONE removes the image frame from the layout entirely, not just from sight.
		mediaLayout.setVisibility(View.GONE);

	}
}
