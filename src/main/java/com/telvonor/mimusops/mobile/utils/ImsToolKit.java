/*
 * Static helpers for an Android client. They walk view trees, encode and decode pipe-separated
 * filter codes kept through ImsSession, build file-server URLs, and offer photo capture or
 * picking. They also re-encode pictures as scaled JPEG bytes and download images into ImageViews.
 * Downloads and subToUsers run on one shared five-thread pool, and every view change made from a
 * pool task is posted to the main looper, since views may only be touched there. Shared state is
 * the pool, the files map of camera files keyed by the timestamp the photo dialogs return, two
 * mutually exclusive navigation flags, and the TIMECONFIG table that getTimeToUpdate fills on
 * first use.
 */
package com.telvonor.mimusops.mobile.utils;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.net.http.HttpResponseCache;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.collect.Lists;
import com.telvonor.mimusops.mobile.R;
import com.telvonor.mimusops.mobile.activity.ImsActivity;
import com.telvonor.mimusops.mobile.circularimageview.CircularImageView;
import com.telvonor.mimusops.mobile.enumerates.MessageType;
import com.telvonor.mimusops.mobile.enumerates.SphereDataType;
import com.telvonor.mimusops.mobile.gcm.RegistrationIntentService;
import com.telvonor.mimusops.mobile.models.ImsUser;
import com.telvonor.mimusops.mobile.models.Message;
import com.telvonor.mimusops.mobile.service.HttpService;
import com.telvonor.mimusops.mobile.utils.caching.ImageFetcher;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.apache.commons.lang3.StringUtils;

public class ImsToolKit
{
    /**
     * Fade length in milliseconds passed to TransitionDrawable.startTransition by both
     * setImageDrawable overloads.
     */
    static final int FADE_IN_TIME = 400;

    /**
     * Camera output files, keyed by the timestamp that showDialogPhoto or showDialogPhotov4
     * returned, so the caller can find the file when the camera result arrives. Entries are only
     * ever put here, never removed, and two dialogs opened within the same second share a key, so
     * the later file replaces the earlier one.
     */
    public static HashMap<String , File> files = new HashMap<String, File>();
    /**
     * Fixed pool of five threads shared by every image download and by subToUsers. A sixth task
     * waits in the queue until a thread is free, so a slow server can delay unrelated image loads.
     */
    private static Executor _executor = Executors.newFixedThreadPool(5);
    /**
     * Both flags start false. The two setters below always set one and clear the other, so after
     * the first setter call exactly one of them is true.
     */
    private static boolean _comingFromMap = false;
    private static boolean _comingFromIMS = false;

    /**
     * Maps a like-count threshold to an update interval in milliseconds. getTimeToUpdate fills it
     * on first call and depends on the LinkedHashMap keeping the keys in ascending insertion
     * order.
     */
    private static  final  LinkedHashMap<Integer,Long> TIMECONFIG = new LinkedHashMap<Integer, Long>();
    /** Files host address; the setting mimusops.files.address points it elsewhere. */
    public static String filesAddress() {
        // The property is read on every call, so changing it at runtime changes the next URL that
        // formatUrl builds.
        return System.getProperty("mimusops.files.address", "https://files.mobileapp.example:443");
    }
    /**
     * Folder names chosen by formatUrl(url, quality): sd and md select their own sub-folders,
     * while hd and any other value fall through to the plain files folder.
     */
    public static final String QUALITY_SD = "sd";
    public static final String QUALITY_MD = "md";
    public static final String QUALITY_HD = "hd";

    /**
     * Accepts any 5 to 15 characters except line terminators, which the dot does not match; there
     * is no rule on character classes.
     */
    public static final String PASSWORD_PATTERN = "^.{5,15}$";
    /**
     * Accepts 1 to 25 characters, none of which may be a backslash, backtick, double quote,
     * semicolon, colon, comma, angle bracket, percent sign, parenthesis, brace, pipe, slash, at
     * sign or square bracket.
     */
    public static final String PSEUDO_PATTERN   = "^[^\\\\`\";:\\,<>%\\(\\)\\{\\}\\|/@\\[\\]]{1,25}$";
    /**
     * A local part of letters, digits, underscore, hyphen or plus, then optional dot-separated
     * parts where plus is not allowed, then the at sign, domain labels, and a last label of two or
     * more letters.
     */
    public static final String EMAIL_PATTERN    = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
    /**
     * SimpleDateFormat pattern whose Z prints and parses a numeric zone offset such as +0100.
     */
    public static final String SERVER_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss Z";

    public static void setComingFromMap() {_comingFromMap = true;_comingFromIMS = false;}
    public static void setComingFromIMS() {_comingFromIMS = true;_comingFromMap = false;}
    public static boolean getComingFromMap() { return _comingFromMap; }   
    public static boolean getComingFromIMS() { return _comingFromIMS; } 

    /**
     * Same result as getTagClass(ImsToolKit.class): the simple class name followed by the suffix.
     */
    private static final String TAG = (ImsToolKit.class.getName()).substring(ImsToolKit.class.getName().lastIndexOf(".") + 1)
            + "ImsMobile";

    /**
     * Takes the text after the last dot of the binary name, so a nested class keeps its
     * Outer$Inner form. A class in the default package has no dot, lastIndexOf gives -1, and the
     * whole name is used. The suffix is added only when it is not already there.
     */
    public static String getTagClass(Class<?> cls)
    {
        String tag = (cls.getName()).substring(cls.getName().lastIndexOf(".") + 1);
        if(!tag.endsWith("ImsMobile"))
        {
            tag +="ImsMobile";
        }
        return tag;
    }

    /**
     * Decides tablet layout from the current Configuration. The density switch only writes a log
     * line on OS major versions below 4 and does not affect the result.
     */
    public static boolean isTablet(Context context)
    {
        boolean xlarge = false;
        Configuration config = context.getResources().getConfiguration();
        Log.i(TAG,"Get screen size " + config.screenHeightDp + "x" + config.screenWidthDp
                + " - smallestWidth:" + config.smallestScreenWidthDp);
        if( isOsDeviceUnder(4) ) {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();

            switch(metrics.densityDpi){
                case DisplayMetrics.DENSITY_LOW:
                    Log.e(TAG, "Get screen density : LDPI");
                    break;
                case DisplayMetrics.DENSITY_MEDIUM:
                    Log.e(TAG, "Get screen density : MDPI");
                    break;
                case DisplayMetrics.DENSITY_HIGH:
                    Log.e(TAG, "Get screen density : HDPI");
                    break;
                case DisplayMetrics.DENSITY_XHIGH:
                    Log.e(TAG, "Get screen density : XHDPI");
                    break;
                case DisplayMetrics.DENSITY_XXHIGH:
                    Log.e(TAG, "Get screen density : XXHDPI");
                    break;
                case DisplayMetrics.DENSITY_XXXHIGH:
                    Log.e(TAG, "Get screen density : XXXHDPI");
                    break;
            }
        }

        // Tablet when the smallest width is at least 600dp or the size bucket is LARGE or XLARGE.
        // For example a 360dp phone with a NORMAL layout gives false, and a 600dp device gives
        // true whatever its bucket.
        xlarge = ((config.smallestScreenWidthDp >= 600 ||
                (config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE));

        Log.i(TAG, "Device type TABLET : " + xlarge);

        return xlarge;
    }

    public static boolean isOsDeviceUnder(int num_version) // Whether the device OS major version is below num_version.
    {
        String deviceRel = Build.VERSION.RELEASE;
        Log.i(TAG, "Device OS series : " + deviceRel);
        // Splitting on a literal dot turns "4.4.2" into three parts and "10" into one, so the
        // major version is always at index 0. For isOsDeviceUnder(5), "4.4.2" gives 4 < 5, true. A
        // release string whose first part is not numeric makes parseInt throw
        // NumberFormatException.
        String[] digit = deviceRel.split("\\.");
        return (Integer.parseInt(digit[0]) < num_version);
    }

    /**
     * Runs the toast on a new thread that gets its own Looper, so it can be called from any
     * thread. The try only covers creating and starting the thread; an exception inside run is not
     * caught here.
     */
    public static void showToast(final Context context, final String message)
    {
        try
        {
            new Thread()
            {
                @Override
                public void run()
                {
                    Thread t = Thread.currentThread();
                    t.setName("ImsToolkit_" + t.getId() + "_showToast");  
                    // Toast needs a Looper on the calling thread: prepare creates one, and loop
                    // dispatches the show and hide messages. Nothing here calls quit, so loop does
                    // not return and each call keeps its thread alive.
                    Looper.prepare();
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                    Looper.loop();
                }
            }.start();
        }
        catch(Exception e)
        {
            Log.e(TAG, "showToast - Failed cause by exception :", e);
        }
    }

    /**
     * Same as showToast, but with the long duration; the error log text still says showToast.
     */
    public static void showToastLong(final Context context, final String message)
    {
        try
        {
            new Thread()
            {
                @Override
                public void run()
                {
                    Thread t = Thread.currentThread();
                    t.setName("ImsToolkit_" + t.getId() + "_showToastLong");  
                    Looper.prepare();
                    Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                    Looper.loop();
                }
            }.start();
        }
        catch(Exception e)
        {
            Log.e(TAG, "showToast - Failed cause by exception :", e);
        }
    }

    /**
     * Depth-first walk: each TextView leaf, including subclasses such as Button and EditText, gets
     * the typeface, while group views are left as they are. Each recursive call has its own try,
     * so a failure on one child is logged there and its siblings are still processed. The asset is
     * loaded again for every TextView.
     */
    public static void overrideFonts(final Context context, final View v)
    {
        try
        {
            if (v instanceof ViewGroup)
            {
                ViewGroup vg = (ViewGroup) v;
                for (int i = 0; i < vg.getChildCount(); i++)
                {
                    View child = vg.getChildAt(i);
                    overrideFonts(context, child);
                }
            }
            else if (v instanceof TextView)
            {
                ((TextView) v).setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/Century-Gothic.ttf"));
            }
        }
        catch(Exception e)
        {
            Log.e(TAG, "overrideFonts - Failed by exception : ", e);
        }
    }

    /**
     * Sets the listener on each leaf view of the tree, whatever its type, but not on the group
     * views. View.setOnClickListener also makes a non-clickable view clickable.
     */
    public static void overrideOnClickListener(final View.OnClickListener onClickListener, final View v)
    {
        try
        {
            if(v instanceof ViewGroup)
            {
                ViewGroup vg = (ViewGroup) v;
                for (int i = 0; i < vg.getChildCount(); i++)
                {
                    View child = vg.getChildAt(i);
                    overrideOnClickListener(onClickListener, child);
                }
            }
            else
            {
                v.setOnClickListener(onClickListener);
            }
        }
        catch(Exception e)
        {
            Log.e(TAG, "overrideOnClickListener - Failed by exception : ", e);
        }
    }

    /**
     * Opposite of overrideOnClickListener: the root and every nested ViewGroup get the listener,
     * and leaf views are left unchanged. A root that is not a ViewGroup gets nothing.
     */
    public static void overrideOnClickListenerOfViewGroup(final View.OnClickListener onClickListener, final View v)
    {
        try
        {
            if(v instanceof ViewGroup)
            {
                ViewGroup vg = (ViewGroup) v;
                vg.setOnClickListener(onClickListener);
                for (int i = 0; i < vg.getChildCount(); i++)
                {
                    View child = vg.getChildAt(i);
                    overrideOnClickListenerOfViewGroup(onClickListener, child);
                }
            }
        }
        catch(Exception e)
        {
            Log.e(TAG, "overrideOnClickListener - Failed by exception : ", e);
        }
    }

    /**
     * True as soon as one TextView leaf, which includes EditText and Button, has zero-length text.
     * Other leaf types never count, a group with no children gives false, and an exception is
     * logged and gives false.
     */
    public static boolean isOneInputEmpty(final View v)
    {
        try
        {
            if (v instanceof ViewGroup)
            {
                ViewGroup vg = (ViewGroup) v;
                for (int i = 0; i < vg.getChildCount(); i++)
                {
                    View child = vg.getChildAt(i);
                    if (ImsToolKit.isOneInputEmpty(child))
                    {
                        return true;
                    }
                }
                return false;
            }
            else if (v instanceof TextView)
            {
                // StringUtils.isEmpty only checks for zero length, so text made only of spaces
                // counts as filled, unlike ImsToolKit.isEmpty, which trims.
                if(StringUtils.isEmpty(((TextView) v).getText().toString()))
                {
                    return true;
                }
            }
        }
        catch(Exception e)
        {
            Log.e(TAG, "overrideOnClickListener - Failed by exception : ", e);
        }

        return false;
    }

    public static void configureActionBar(final Activity activity)
    {
        // getActionBar returns null when the activity theme has no action bar; in that case
        // nothing is changed.
        ActionBar actionBar = activity.getActionBar();
        if (actionBar != null) {
            actionBar.setIcon(R.drawable.filtre_tout);
            actionBar.setTitle(R.string.app_name);
        }
    }

    public static int getAvatar(int sex)
    {
        // Any sex value above 0 selects profil_homme; 0 and negative values select profil_femme.
        return ((sex > 0) ? R.drawable.profil_homme : R.drawable.profil_femme);
    }

    /**
     * Downloads and decodes on the pool, then posts the bitmap to the main thread through
     * setBitmapOfImageView or setDrawableOfImageView. A failed download or decode leaves bmp null,
     * and the view keeps its current image.
     */
    public static void updateImageRessourceFromWeb(final String imageUrl, final ImageView imageView, final boolean isRounded)
    {
        Log.i(TAG, "Download picture from : " + imageUrl);
        _executor.execute(new Runnable()
        {
            public void run()
            {
                Thread t = Thread.currentThread();
                t.setName("ImsToolkit_" + t.getId() + "_updateImageRessourceFromWeb"); 
                InputStream in;
                Bitmap bmp = null;
                try
                {
                    in = new java.net.URL(imageUrl).openStream();
                    bmp = BitmapFactory.decodeStream(in);
                }
                catch (Exception e)
                {
                }
                // isAttachedToWindow needs API 19; on older systems the call throws an Error,
                // which the Throwable catch absorbs, leaving isAttached true so the image is still
                // set. A view that has been detached in the meantime is skipped.
                boolean isAttached = true;
                try
                { 
                isAttached = imageView.isAttachedToWindow(); }
                catch (Throwable e )
                { }
                if (bmp != null && imageView != null  && isAttached)
                { 
                    // The rounded path wraps the bitmap in ImsImageRounded; setDrawableOfImageView
                    // calls release on it right after setting it.
                    if(isRounded)
                    {
                        ImsImageRounded imageRounded = new ImsImageRounded(bmp);
                        setDrawableOfImageView(imageView, imageRounded);
                    }
                    else
                    {
                        setBitmapOfImageView(imageView, bmp);
                    }
                
                }
            }
        });
    }

    /**
     * Same download as the three-argument overload, but it hides the progress bar once the image
     * is set, and hides it on an exception. When decodeStream returns null without throwing,
     * neither path runs and the bar stays visible. This overload does not check whether the view
     * is attached.
     */
    public static void updateImageRessourceFromWeb(final String imageUrl, final ImageView imageView, final boolean isRounded, final ProgressBar bar)
    {
        Log.i(TAG, "Download picture from : " + imageUrl);
        _executor.execute(new Runnable()
        {
            public void run()
            {
                Thread t = Thread.currentThread();
                t.setName("ImsToolkit_" + t.getId() + "_updateImageRessourceFromWeb"); 
                InputStream in;
                Bitmap bmp = null;
                try
                {
                    in = new java.net.URL(imageUrl).openStream();
                    bmp = BitmapFactory.decodeStream(in);
                }
                catch (Exception e)
                {
                    // ProgressBar visibility must change on the main thread, so even the failure
                    // path posts a runnable to the main looper.
                    if(bar != null)
                    {
                        Handler mainHandler = new Handler(Looper.getMainLooper())
                        {

                        };
                        mainHandler.post(new Runnable()
                        {

                            @Override
                            public void run()
                            {
                                bar.setVisibility(ProgressBar.INVISIBLE);
                            }
                        });
                    }
                }
               if (bmp != null && imageView != null )
                { 
                   // This try only guards building the drawable and posting it; the actual
                   // setImage call runs later on the main thread, outside this catch.
                   try
                   {
                    if(isRounded)
                    {
                        ImsImageRounded imageRounded = new ImsImageRounded(bmp);
                        setDrawableOfImageView(imageView, imageRounded);
                        if(bar != null)
                        {
                            Handler mainHandler = new Handler(Looper.getMainLooper())
                            {

                            };
                            mainHandler.post(new Runnable()
                            {

                                @Override
                                public void run()
                                {
                                    bar.setVisibility(ProgressBar.INVISIBLE);
                                }
                            });
                        }
                        
                    }
                    else
                    {
                        setBitmapOfImageView(imageView, bmp);
                        if(bar != null)
                        {
                            Handler mainHandler = new Handler(Looper.getMainLooper())
                            {

                            };
                            mainHandler.post(new Runnable()
                            {

                                @Override
                                public void run()
                                {
                                    bar.setVisibility(ProgressBar.INVISIBLE);
                                }
                            });
                        }
                    }
                   }
                   catch(Exception e)
                   {
                       Log.e(TAG, "impossible to draw imageview" );
                   }
                
                }
            }
        });
    }

    /**
     * Posts setImageBitmap to the main looper so pool threads can use it. Nothing is read back,
     * and the post is the only ordering guarantee.
     */
    private static void setBitmapOfImageView(final ImageView view, final Bitmap bm)
    {
        Handler mainHandler = new Handler(Looper.getMainLooper())
        {

        };
        mainHandler.post(new Runnable()
        {

            @Override
            public void run()
            {
               // This runnable runs on the main thread, so the rename applies to the main thread
               // itself.
               Thread t = Thread.currentThread();
                t.setName("ProfileFragment" + t.getId() + "setBitmapOfImageView"); 
                view.setImageBitmap(bm);
            }
        });
    }

    /**
     * Posts to the main looper, sets the drawable and then calls release on it in the same
     * runnable, so the view already holds the drawable when release runs.
     */
    private static void setDrawableOfImageView(final ImageView view, final  ImsImageRounded drawable)
    {
        Handler mainHandler = new Handler(Looper.getMainLooper())
        {

        };
        mainHandler.post(new Runnable()
        {

            @Override
            public void run()
            {
                Thread t = Thread.currentThread();
                t.setName("ProfileFragment" + t.getId() + "setDrawableOfImageView");
                view.setImageDrawable(drawable);
                drawable.release();
            }
        });
    }

    public static Drawable getResizedBitmap(Resources res, int id, float scale)
    {
        // The resource must be a BitmapDrawable; any other drawable type makes the cast throw
        // ClassCastException.
        Drawable drawable = res.getDrawable(id);
        Bitmap bm = ((BitmapDrawable) drawable).getBitmap();
        int width = bm.getWidth();
        int height = bm.getHeight();
        // Both sides are scaled and truncated toward zero: 100x50 at 0.75 gives 75x37. A scale
        // that makes either side 0 makes createScaledBitmap throw IllegalArgumentException.
        int scaleWidth = (int) (width * scale);
        int scaleHeight = (int) (height * scale);
        bm = Bitmap.createScaledBitmap(bm, scaleWidth, scaleHeight, true);
        return new BitmapDrawable(res, bm);
    }

    /**
     * Appends each code followed by a pipe and then cuts the last character. For codes 3 and 7 the
     * buffer holds "3|7|" and the result is "3|7". An empty array leaves an empty buffer, and
     * substring(0, -1) throws StringIndexOutOfBoundsException. getStringToTable reverses it.
     */
    public static String getTableToString(SphereDataType[] filterTable)
    {
        StringBuffer result = new StringBuffer();

        for (SphereDataType index : filterTable)
        {
            result.append(index.get_code() + "|");
        }

        return result.toString().substring(0, result.toString().length() - 1);
    }
    /**
     * Same join for Long values: [5, 12] gives "5|12". An empty list throws at the final
     * substring, and a null element throws NullPointerException when it is unboxed.
     */
    public static String getArrayListToString(ArrayList<Long> longList)
    {
        StringBuffer result = new StringBuffer();
        Iterator<Long> ite = longList.iterator();
        while(ite.hasNext())
        {
            long index = ite.next();
            result.append(index + "|");
        }
        return result.toString().substring(0, result.toString().length() - 1);
    }

    /**
     * The pipe is escaped because split takes a regex, where a bare | means alternation. "4|9"
     * gives [4, 9]. Trailing empty parts are dropped, so "4|9|" also gives [4, 9]. An empty string
     * yields [""], and parseInt throws NumberFormatException.
     */
    public static ArrayList<Integer> getStringToIntegerArrayList(String stringToParse)
    {
        ArrayList<Integer> result = Lists.newArrayList();
        String[] tab = stringToParse.split("\\|");

        for (int i = 0, length = tab.length; i < length; i++)
        {
            result.add(Integer.parseInt(tab[i]));
        }

        return result;
    }
    /**
     * Long version of getStringToIntegerArrayList, with the same split rules and the same
     * exceptions.
     */
    public static ArrayList<Long> getStringToLongArrayList(String stringToParse)
    {
        ArrayList<Long> result = Lists.newArrayList();
        String[] tab = stringToParse.split("\\|");

        for (int i = 0, length = tab.length; i < length; i++)
        {
            result.add(Long.parseLong(tab[i]));
        }

        return result;
    }

    /**
     * Reverses getTableToString(SphereDataType[]): each numeric part is turned back into a type by
     * SphereDataType.resolveType, keeping positions.
     */
    public static SphereDataType[] getStringToTable(String filterToParse)
    {
        String[] tab = filterToParse.split("\\|");
        SphereDataType[] result = new SphereDataType[tab.length];

        for (int i = 0, length = tab.length; i < length; i++)
        {
            result[i] = SphereDataType.resolveType(Integer.parseInt(tab[i]));
        }

        return result;
    }

    /**
     * int version of the join, used by enableAllFilterNotification; negative values such as -1 are
     * written as they are.
     */
    public static String getTableToString(int[] filterTable)
    {
        StringBuffer result = new StringBuffer();

        for (int index : filterTable)
        {
            result.append(index + "|");
        }

        return result.toString().substring(0, result.toString().length() - 1);
    }

    /**
     * Reverses the int join: "-1|12|-1" gives [-1, 12, -1]. isOneFilterEnabled reads stored
     * filters through it.
     */
    public static int[] getStringToFilter(String value)
    {
        String[] tab = value.split("\\|");
        int[] result = new int[tab.length];

        for (int i = 0, length = tab.length; i < length; i++)
        {
            result[i] = Integer.parseInt(tab[i]);
        }

        return result;
    }

    /**
     * Equal only when both lists have the same size and each pair at the same index is equal by
     * equals, so order matters. A null list, or a null element in arrayA, throws
     * NullPointerException, which is caught and gives false. The loop counts every difference
     * instead of stopping at the first.
     */
    public static boolean compareArrayList(ArrayList<?> arrayA, ArrayList<?> arrayB)
    {
        boolean equal = false;
        try
        {
            if (arrayA.size() == arrayB.size())
            {
                if ((arrayA == null && arrayB != null) || (arrayA != null && arrayB == null))
                {
                    return equal;
                }

                int diff = 0;
                for (int i = 0, length = arrayA.size(); i < length; i++)
                {
                    if (!(arrayA.get(i).equals(arrayB.get(i))))
                    {
                        diff++;
                    }
                }

                if (diff == 0)
                {
                    equal = true;
                }
            }
        }
        catch (NullPointerException e)
        {
            return equal;
        }
        return equal;
    }

    public static void resetAllInputs(final Activity activity, final View view)
    {
        try
        {
            // When this already runs on the UI thread, runOnUiThread executes the runnable at
            // once. The recursive calls therefore clear the whole tree in one pass, and only the
            // outermost call is posted when called from another thread.
            activity.runOnUiThread(new Runnable()
            {

                @Override
                public void run()
                {
                    Thread t = Thread.currentThread();
                    // Runs on the UI thread, so the rename applies to the UI thread.
                    t.setName("ImsToolkit_" + t.getId() + "_resetAllInputs"); 
                    if (view instanceof ViewGroup)
                    {
                        ViewGroup vg = (ViewGroup) view;
                        for (int i = 0; i < vg.getChildCount(); i++)
                        {
                            View child = vg.getChildAt(i);
                            resetAllInputs(activity, child);
                        }
                    }
                    else if (view instanceof EditText)
                    {
                        ((EditText) view).setText(StringUtils.EMPTY);
                    }

                }
            });

        }
        catch(Exception e)
        {
            Log.e(TAG, "resetAllInputs - Failed by exception : ", e);
        }
    }

    /**
     * Stores one TYPE_NONE entry for each category of the chosen filter group: 6, 10, 9, 8 and 8
     * entries. These match the array lengths from getNotificationsId, so positions line up. Any
     * other element id saves nothing.
     */
    public static void disableAllFilterNotification(Activity activity, int element_id)
    {
        if (element_id == R.id.filter_institutions_title)
        {
            SphereDataType[] noneFilter = { SphereDataType.TYPE_NONE, SphereDataType.TYPE_NONE, SphereDataType.TYPE_NONE, SphereDataType.TYPE_NONE, SphereDataType.TYPE_NONE, SphereDataType.TYPE_NONE };
            // The array goes through getTableToString, so the stored value is the TYPE_NONE code
            // repeated with pipes in between.
            ImsSession.get_instance(activity).saveStringParameter(ImsSession.USER_NOTIFICATION_FILTER_INSTITUTION, ImsToolKit.getTableToString(noneFilter));

        }
        else if (element_id == R.id.filter_mode_title)
        {
            SphereDataType[] noneFilter = { SphereDataType.TYPE_NONE, SphereDataType.TYPE_NONE, SphereDataType.TYPE_NONE, SphereDataType.TYPE_NONE, SphereDataType.TYPE_NONE, SphereDataType.TYPE_NONE, SphereDataType.TYPE_NONE, SphereDataType.TYPE_NONE, SphereDataType.TYPE_NONE, SphereDataType.TYPE_NONE };
            ImsSession.get_instance(activity).saveStringParameter(ImsSession.USER_NOTIFICATION_FILTER_MODE, ImsToolKit.getTableToString(noneFilter));
        }
        else if (element_id == R.id.filter_service_title)
        {
            SphereDataType[] noneFilter = { SphereDataType.TYPE_NONE, SphereDataType.TYPE_NONE, SphereDataType.TYPE_NONE, SphereDataType.TYPE_NONE, SphereDataType.TYPE_NONE, SphereDataType.TYPE_NONE, SphereDataType.TYPE_NONE, SphereDataType.TYPE_NONE, SphereDataType.TYPE_NONE };
            ImsSession.get_instance(activity).saveStringParameter(ImsSession.USER_NOTIFICATION_FILTER_SERVICE, ImsToolKit.getTableToString(noneFilter));
        }
        else if (element_id == R.id.filter_butty_food_title)
        {
            SphereDataType[] noneFilter = { SphereDataType.TYPE_NONE, SphereDataType.TYPE_NONE, SphereDataType.TYPE_NONE, SphereDataType.TYPE_NONE, SphereDataType.TYPE_NONE, SphereDataType.TYPE_NONE, SphereDataType.TYPE_NONE, SphereDataType.TYPE_NONE };
            ImsSession.get_instance(activity).saveStringParameter(ImsSession.USER_NOTIFICATION_FILTER_BUTTY_FOOD, ImsToolKit.getTableToString(noneFilter));
        }
        else if (element_id == R.id.filter_equipment_title)
        {
            SphereDataType[] noneFilter = { SphereDataType.TYPE_NONE, SphereDataType.TYPE_NONE, SphereDataType.TYPE_NONE, SphereDataType.TYPE_NONE, SphereDataType.TYPE_NONE, SphereDataType.TYPE_NONE, SphereDataType.TYPE_NONE, SphereDataType.TYPE_NONE };
            ImsSession.get_instance(activity).saveStringParameter(ImsSession.USER_NOTIFICATION_FILTER_EQUIPMENT, ImsToolKit.getTableToString(noneFilter));
        }
    }

    /**
     * Stores the full list of category codes for the chosen filter group, in the same order as
     * getNotificationsId. TYPE_DIVERTISSEMENT appears in both the institutions and the service
     * groups. Any other element id saves nothing.
     */
    public static void enableAllFilterNotification(Activity activity, int element_id)
    {
        if (element_id == R.id.filter_institutions_title)
        {
            int[] allFilter = { SphereDataType.TYPE_INFORMATION_PUBLIQUE.get_code(), SphereDataType.TYPE_PATRIMOINE_CULTUREL.get_code(), SphereDataType.TYPE_PATRIMOINE_NATUREL.get_code(), SphereDataType.TYPE_ENQUETE_PUBLIQUE.get_code(), SphereDataType.TYPE_ASSOCIATIONS.get_code(), SphereDataType.TYPE_DIVERTISSEMENT.get_code() };
            ImsSession.get_instance(activity).saveStringParameter(ImsSession.USER_NOTIFICATION_FILTER_INSTITUTION, ImsToolKit.getTableToString(allFilter));
        }
        else if (element_id == R.id.filter_mode_title)
        {
            int[] allFilter = { SphereDataType.TYPE_FEMME_DECONTRACTEE.get_code(), SphereDataType.TYPE_HOMME_DECONTRACTE.get_code(), SphereDataType.TYPE_FEMME_ELEGANTE.get_code(), SphereDataType.TYPE_HOMME_ELEGANT.get_code(), SphereDataType.TYPE_CHAUSSURES.get_code(), SphereDataType.TYPE_LINGERIE.get_code(), SphereDataType.TYPE_MAROQUINERIE.get_code(), SphereDataType.TYPE_BIJOUX_MONTRE.get_code(), SphereDataType.TYPE_TATOUAGE_PERCING.get_code(), SphereDataType.TYPE_KIDS.get_code() };
            ImsSession.get_instance(activity).saveStringParameter(ImsSession.USER_NOTIFICATION_FILTER_MODE, ImsToolKit.getTableToString(allFilter));
        }
        else if (element_id == R.id.filter_service_title)
        {
            int[] allFilter = { SphereDataType.TYPE_HOTEL_ET_HEBERGEMENT.get_code(), SphereDataType.TYPE_BAR_ET_DISCOTHEQUE.get_code(), SphereDataType.TYPE_RESTAURANT.get_code(), SphereDataType.TYPE_SNACK_ET_FASTFOOD.get_code(), SphereDataType.TYPE_PROFESSION_LIBERALES.get_code(), SphereDataType.TYPE_BANQUES.get_code(), SphereDataType.TYPE_IMMOBILIER.get_code(), SphereDataType.TYPE_CENTRE_AUTO_MOTO.get_code(), SphereDataType.TYPE_DIVERTISSEMENT.get_code() };
            ImsSession.get_instance(activity).saveStringParameter(ImsSession.USER_NOTIFICATION_FILTER_SERVICE, ImsToolKit.getTableToString(allFilter));
        }
        else if (element_id == R.id.filter_butty_food_title)
        {
            int[] allFilter = { SphereDataType.TYPE_COSMETIQUE_ET_PARFUMERIE.get_code(), SphereDataType.TYPE_COIFFURE.get_code(), SphereDataType.TYPE_ACTIVITEES_SPORTIVE_ET_LOISIRS.get_code(), SphereDataType.TYPE_BIEN_ETRE.get_code(), SphereDataType.TYPE_COMMERCE_DE_PROXIMITE.get_code(), SphereDataType.TYPE_ALIMENTATION_GENERALE.get_code(), SphereDataType.TYPE_VIN_ET_SPIRITUEUX.get_code(), SphereDataType.TYPE_OPTIQUE.get_code() };
            ImsSession.get_instance(activity).saveStringParameter(ImsSession.USER_NOTIFICATION_FILTER_BUTTY_FOOD, ImsToolKit.getTableToString(allFilter));
        }
        else if (element_id == R.id.filter_equipment_title)
        {
            int[] allFilter = { SphereDataType.TYPE_TIC_ET_INFORMATIQUE.get_code(), SphereDataType.TYPE_MOBILIER_ET_MAISON.get_code(), SphereDataType.TYPE_CUISINE_ET_ELECTROMENAGER.get_code(), SphereDataType.TYPE_BRICOLAGE.get_code(), SphereDataType.TYPE_JEUX_ET_JOUETS.get_code(), SphereDataType.TYPE_PIECES_AUTO_MOTO.get_code(), SphereDataType.TYPE_PRODUIT_CULTUREL.get_code(), SphereDataType.TYPE_ARTICLE_DE_SPORT.get_code() };
            ImsSession.get_instance(activity).saveStringParameter(ImsSession.USER_NOTIFICATION_FILTER_EQUIPMENT, ImsToolKit.getTableToString(allFilter));
        }
    }

    /**
     * Returns the categories of a filter group for one of the five title ids, in the same order as
     * the strings saved by enableAllFilterNotification. Any other id returns null, so callers must
     * check for it.
     */
    public static SphereDataType[] getNotificationsId(int element_id)
    {

        SphereDataType[] allFilterIds = null;
        if (element_id == R.id.filter_institutions_title)
        {
            allFilterIds = new SphereDataType[] { SphereDataType.TYPE_INFORMATION_PUBLIQUE, SphereDataType.TYPE_PATRIMOINE_CULTUREL, SphereDataType.TYPE_PATRIMOINE_NATUREL, SphereDataType.TYPE_ENQUETE_PUBLIQUE, SphereDataType.TYPE_ASSOCIATIONS, SphereDataType.TYPE_DIVERTISSEMENT };
        }
        else if (element_id == R.id.filter_mode_title)
        {
            allFilterIds = new SphereDataType[] { SphereDataType.TYPE_FEMME_DECONTRACTEE, SphereDataType.TYPE_HOMME_DECONTRACTE, SphereDataType.TYPE_FEMME_ELEGANTE, SphereDataType.TYPE_HOMME_ELEGANT, SphereDataType.TYPE_CHAUSSURES, SphereDataType.TYPE_LINGERIE, SphereDataType.TYPE_MAROQUINERIE, SphereDataType.TYPE_BIJOUX_MONTRE, SphereDataType.TYPE_TATOUAGE_PERCING, SphereDataType.TYPE_KIDS };
        }
        else if (element_id == R.id.filter_service_title)
        {
            allFilterIds = new SphereDataType[] { SphereDataType.TYPE_HOTEL_ET_HEBERGEMENT, SphereDataType.TYPE_BAR_ET_DISCOTHEQUE, SphereDataType.TYPE_RESTAURANT, SphereDataType.TYPE_SNACK_ET_FASTFOOD, SphereDataType.TYPE_PROFESSION_LIBERALES, SphereDataType.TYPE_BANQUES, SphereDataType.TYPE_IMMOBILIER, SphereDataType.TYPE_CENTRE_AUTO_MOTO, SphereDataType.TYPE_DIVERTISSEMENT };
        }
        else if (element_id == R.id.filter_butty_food_title)
        {
            allFilterIds = new SphereDataType[] { SphereDataType.TYPE_COSMETIQUE_ET_PARFUMERIE, SphereDataType.TYPE_COIFFURE, SphereDataType.TYPE_ACTIVITEES_SPORTIVE_ET_LOISIRS, SphereDataType.TYPE_BIEN_ETRE, SphereDataType.TYPE_COMMERCE_DE_PROXIMITE, SphereDataType.TYPE_ALIMENTATION_GENERALE, SphereDataType.TYPE_VIN_ET_SPIRITUEUX, SphereDataType.TYPE_OPTIQUE };
        }
        else if (element_id == R.id.filter_equipment_title)
        {
            allFilterIds = new SphereDataType[] { SphereDataType.TYPE_TIC_ET_INFORMATIQUE, SphereDataType.TYPE_MOBILIER_ET_MAISON, SphereDataType.TYPE_CUISINE_ET_ELECTROMENAGER, SphereDataType.TYPE_BRICOLAGE, SphereDataType.TYPE_JEUX_ET_JOUETS, SphereDataType.TYPE_PIECES_AUTO_MOTO, SphereDataType.TYPE_PRODUIT_CULTUREL, SphereDataType.TYPE_ARTICLE_DE_SPORT };
        }

        return allFilterIds;
    }

    /**
     * Returns false only when every entry is -1. The first entry that is not -1 breaks the loop
     * and gives true. "-1|-1" gives false, "-1|5" and "5|-1" give true. A string with a
     * non-numeric part makes getStringToFilter throw NumberFormatException.
     */
    public static boolean isOneFilterEnabled(String filter)
    {
        int[] table = ImsToolKit.getStringToFilter(filter);
            for (int i=0,length = table.length;i < length ;i++)
            {
                    if(table[i] == -1)
                    {    
                        if(i == length - 1){return false;} 
                    }  
                    else{break;} 
            }
               return true;
    }

    /**
     * Resolves a content Uri to the file path in the MediaStore DATA column. If that column holds
     * null, it returns the Uri text instead. The finally block closes the cursor on every exit,
     * including when an exception propagates.
     */
    public static String getPathToResource(Uri uri, Context context)
    {
        Cursor cursor = null;
        try
        {
            String[] proj = { MediaStore.Images.Media.DATA };
            cursor = context.getContentResolver().query(uri, proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            String result = cursor.getString(column_index);
            if(result == null)
            {
                result = uri.toString();
            }
            return result;
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
    }

    /**
     * Delegates to setPic without the scale-then-rotate mode. A width or height of zero or less
     * means keep that side of the original.
     */
    public static ByteArrayOutputStream getByteOfResource(String path, Context context, int width, int height, int compression, float degree) throws IOException, OutOfMemoryError
    {

        return setPic(context, path, width, height, compression, degree,false);

    }

    /**
     * Same as the overload above, with scaled passed through to setPic.
     */
    public static ByteArrayOutputStream getByteOfResource(String path, Context context, int width, int height, int compression, float degree,boolean scaled) throws IOException, OutOfMemoryError
    {

        return setPic(context, path, width, height, compression, degree,scaled);
    }

    /**
     * Fallback decoder used when setPic cannot decode a sampled bitmap. It loads the
     * full-resolution image through MediaStore.Images.Media.getBitmap, so it needs much more
     * memory. It first treats path as a Uri string, and if any Exception is thrown it runs the
     * same steps again treating path as a filesystem path.
     */
    public static ByteArrayOutputStream getByteOfResourceOldWay(String path, Context context, int width, int height, int compression, float degree) throws IOException, OutOfMemoryError
    {
        try
        {
            Uri uri = Uri.parse(path);

            Matrix matrix = new Matrix();
            matrix.postRotate(degree);

            Bitmap bitmap = null;
            try
            {
                bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), uri);
            }
            catch (Error e)
            {
                // Any Error from getBitmap, not only running out of memory, is rethrown as a plain
                // OutOfMemoryError.
                throw new OutOfMemoryError();
            }

            ByteArrayOutputStream stream = new ByteArrayOutputStream();

            if (width <= 0)
            {
                width = bitmap.getWidth();
            }
            if (height <= 0)
            {
                height = bitmap.getHeight();
            }

            // Only shrinks: it divides both sides by the larger of the two ratios, keeping the
            // aspect. 4000x3000 into 1000x1000 gives coeffW 4 and coeffH 3, so both sides are
            // divided by 4, giving 1000x750. An image already inside the box keeps its size.
            if (width < bitmap.getWidth() || height < bitmap.getHeight())
            {
                double coeffW = bitmap.getWidth() / (1.0f * width);
                double coeffH = bitmap.getHeight() / (1.0f * height);

                if (coeffW < coeffH)
                {
                    bitmap = Bitmap.createScaledBitmap(bitmap, (int) Math.round(bitmap.getWidth() / coeffH), (int) Math.round(bitmap.getHeight() / coeffH), true);
                }
                else
                {
                    bitmap = Bitmap.createScaledBitmap(bitmap, (int) Math.round(bitmap.getWidth() / coeffW), (int) Math.round(bitmap.getHeight() / coeffW), true);
                }
            }

            // Rotation is applied after scaling, so the matrix works on the smaller bitmap.
            if (degree != 0)
            {
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }
            // compression is the JPEG quality from 0 to 100 that Bitmap.compress expects.
            bitmap.compress(Bitmap.CompressFormat.JPEG, compression, stream);

            return stream;
        }
        catch (Exception e)
        {
            // Second attempt with the path wrapped as a file Uri. The scale and rotate steps are
            // the same, but exceptions here are not caught and reach the caller.
            Uri uri = Uri.fromFile(new File(path));

            Matrix matrix = new Matrix();
            matrix.postRotate(degree);

            Bitmap bitmap = null;
            try
            {
                bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), uri);
            }
            catch (Error f)
            {
                throw new OutOfMemoryError();
            }

            ByteArrayOutputStream stream = new ByteArrayOutputStream();

            if (width <= 0)
            {
                width = bitmap.getWidth();
            }
            if (height <= 0)
            {
                height = bitmap.getHeight();
            }

            if (width < bitmap.getWidth() || height < bitmap.getHeight())
            {
                double coeffW = bitmap.getWidth() / (1.0f * width);
                double coeffH = bitmap.getHeight() / (1.0f * height);

                if (coeffW < coeffH)
                {
                    bitmap = Bitmap.createScaledBitmap(bitmap, (int) Math.round(bitmap.getWidth() / coeffH), (int) Math.round(bitmap.getHeight() / coeffH), true);
                }
                else
                {
                    bitmap = Bitmap.createScaledBitmap(bitmap, (int) Math.round(bitmap.getWidth() / coeffW), (int) Math.round(bitmap.getHeight() / coeffW), true);
                }
            }

            if (degree != 0)
            {
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }
            bitmap.compress(Bitmap.CompressFormat.JPEG, compression, stream);

            return stream;
        }

    }

    /**
     * Decodes the image at a content URI, subsampled and scaled to fit width x height, rotated by
     * degree, and returns it as JPEG at quality compression (0 to 100). scaled selects
     * scale-then-rotate in two steps, which also enlarges a smaller image, instead of one
     * transform that only shrinks.
     */
    private static ByteArrayOutputStream setPic(Context context, String path, int width, int height, int compression, float degree,boolean scaled) throws IOException
    {
        int targetW = width;
        int targetH = height;

        Matrix matrix = new Matrix();
        matrix.postRotate(degree);

        ByteArrayOutputStream stream = new ByteArrayOutputStream();

        Uri uri = Uri.parse(path);

        ParcelFileDescriptor parcelFileDescriptor = null;

        try
        {
            // Only FileNotFoundException is caught. It leaves the descriptor null, and the method
            // then returns null, so getByteOfResource can return null for a missing file. Other
            // exceptions, such as SecurityException, propagate.
            parcelFileDescriptor = context.getContentResolver().openFileDescriptor(uri, "r");
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }

        if (parcelFileDescriptor == null)
        {
            return null;
        }

        FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();

        // Get the dimensions of the bitmap
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        // A bounds-only decode reads the header and fills outWidth, outHeight and outMimeType
        // without allocating pixels.
        bmOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFileDescriptor(fileDescriptor, null, bmOptions);

        int photoW = bmOptions.outWidth;
        int photoH = bmOptions.outHeight;
        String imageType = bmOptions.outMimeType;

        // Determine how much to scale down the image

        if (width <= 0)
        {
            targetW = photoW;
        }
        if (height <= 0)
        {
            targetH = photoH;
        }

        // scaleFactor uses integer division and is only logged. The sample size comes from
        // maxcoeff, the larger of the two float ratios, which fits the whole image inside the
        // target box.
        int scaleFactor = Math.min(photoW / targetW, photoH / targetH);
        double maxcoeff = Math.max(photoW / (1.0f * targetW), photoH / (1.0f * targetH));

        Log.i(TAG, "pah = " + path);
        Log.i(TAG, "mimeTz = " + imageType);

        Log.i(TAG, "fd = " + fileDescriptor.valid());
        Log.i(TAG, "scaleFactor = " + scaleFactor);

        Log.i(TAG, "width  = " + photoW + " , " + targetW);
        Log.i(TAG, "height = " + photoH + " , " + targetH);
        Log.i(TAG, "max coef = " + maxcoeff + " ou " + (int) Math.round(maxcoeff));

        // Set bitmap options to scale the image decode target
        bmOptions.inJustDecodeBounds = false;
        // Rounds maxcoeff to get inSampleSize, which BitmapFactory rounds down to a power of two.
        // 4000x3000 to 1000x1000 gives 4 and decodes 1000x750. Targeting 1600x1600, the ratio 2.5
        // rounds to 3 and acts as 2, giving 2000x1500, which the later step shrinks further.
        // Values of 1 or less mean no subsampling.
        bmOptions.inSampleSize = (int) Math.round(maxcoeff);
        // RGB_565 uses two bytes per pixel instead of four and has no alpha, which the JPEG output
        // cannot keep anyway.
        bmOptions.inPreferredConfig = Bitmap.Config.RGB_565;
        bmOptions.inPurgeable = true;

        // Decode the image into a Bitmap, retrying a few times
        Bitmap bmp = null;

        int countmax = 0;

        // Up to four decode attempts, each through a new FileInputStream on the same descriptor,
        // with a GC request after each failure to free memory for the next try.
        while (fileDescriptor.valid() && bmp == null && countmax < 4)
        {
            Log.i(TAG, " test load " + countmax);

            bmp = BitmapFactory.decodeStream(new FileInputStream(fileDescriptor), null, bmOptions);
            countmax++;

            if (bmp == null)
            {
                java.lang.Runtime.getRuntime().gc();
            }
        }

        if (bmp == null)
        {
            // When sampled decoding still fails, it falls back to the full-resolution path with
            // the caller's original width and height. The scaled flag is not passed on.
            return getByteOfResourceOldWay(path, context, width, height, compression, degree);
        }

        // Only runs when a rotation is needed or the sampled bitmap is still larger than the
        // target. Otherwise the sampled bitmap is compressed as it is.
        if (degree != 0 || bmp.getWidth() > targetW || bmp.getHeight() > targetH)
        {
            if(!scaled)
            {
                // The ratio is recomputed on the decoded bitmap: 2000x1500 into 1600x1600 gives
                // max(1.25, 0.9375) = 1.25, which results in 1600x1200.
                maxcoeff = Math.max(bmp.getWidth() / (1.0f * targetW), bmp.getHeight() / (1.0f * targetH));

                int widthResult = (int) Math.round(bmp.getWidth() / maxcoeff);
                int heightResult = (int) Math.round(bmp.getHeight() / maxcoeff);

                Log.i(TAG, "(" + maxcoeff + ") test size 1 : " + widthResult + " , " + heightResult);

                // TODO check this precalcul well
                if (widthResult <= bmp.getWidth() && heightResult <= bmp.getHeight())
                {
                    // The whole bitmap is scaled down to widthResult x heightResult by the matrix;
                    // a smaller one keeps its size and is only rotated.
                    matrix.preScale((float) (1 / maxcoeff), (float) (1 / maxcoeff));
                }
                // One createBitmap applies both steps: preScale puts the scale before the rotation
                // set at the top. So the 2000x1500 bitmap at 90 degrees with ratio 1.25 becomes
                // 1200x1600, and filtering smooths the result.
                bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
            }
            else
            {
                // This mode always resizes by the ratio, so a bitmap smaller than the target is
                // enlarged. 800x600 into 1600x1600 gives 0.5 and becomes 1600x1200. The resize
                // uses no filtering, and rotation follows as a separate createBitmap.
                maxcoeff = Math.max(bmp.getWidth() / (1.0f * targetW), bmp.getHeight() / (1.0f * targetH));
                Log.i(TAG, "(" + maxcoeff + ") test size 2 : " + (int) Math.round(bmp.getWidth() / maxcoeff) + " , " + (int) Math.round(bmp.getHeight() / maxcoeff));
                bmp = Bitmap.createScaledBitmap(bmp, (int) Math.round(bmp.getWidth() / maxcoeff), (int) Math.round(bmp.getHeight() / maxcoeff), false);
                Log.i(TAG, " test size 3: " + bmp.getWidth() + " , " + bmp.getHeight());
                bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
            }
        }
        bmp.compress(Bitmap.CompressFormat.JPEG, compression, stream);

        return stream;

    }

    public static ByteArrayOutputStream getByteOfResource(String path, Context context, int width, int height, int compression) throws IOException
    {
        // No rotation and no scale-then-rotate mode.
        return ImsToolKit.getByteOfResource(path, context, width, height, compression, 0);
    }

    /**
     * Reads the EXIF orientation tag from a file path, with NORMAL as the default when the tag is
     * missing. An unreadable file prints the IOException and returns 0, which matches none of the
     * rotation cases in getBitmapRotation.
     */
    private static int getExifOrientation(String filename)
    {
        int orientation = 0;
        try
        {
            ExifInterface exifReader = new ExifInterface(filename);
            orientation = exifReader.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        Log.d(TAG, "got orientation " + orientation);
        return orientation;
    }

    /**
     * Turns the EXIF rotate values into clockwise degrees to pass as degree to getByteOfResource.
     * Normal, flipped, transposed and unknown orientations all give 0.
     */
    public static int getBitmapRotation(String filename)
    {
        int rotation = 0;
        switch (ImsToolKit.getExifOrientation(filename))
        {
        case ExifInterface.ORIENTATION_ROTATE_90:
            rotation = 90;
            break;
        case ExifInterface.ORIENTATION_ROTATE_180:
            rotation = 180;
            break;
        case ExifInterface.ORIENTATION_ROTATE_270:
            rotation = 270;
            break;
        }

        Log.i("rotation", rotation + "");
        return rotation;
    }

    public static String getFileName(String path)
    {
        // Splits on slashes and takes the last part: "a/b/c.jpg" gives "c.jpg", and a path with no
        // slash is returned whole. Trailing empty parts are dropped, so "a/b/" gives "b".
        String[] pathPiece = path.split("\\/");
        return pathPiece[pathPiece.length - 1];
    }

    public static CharSequence get_left_hour(String date_end)
    {
        // Parses a number of seconds and divides by 3600 with truncation toward zero. "7199" gives
        // "1". "-3600" gives -1, so the result is "_". "-100" truncates to 0 and gives "0".
        // Non-numeric input throws NumberFormatException.
        long result = Long.valueOf(date_end) / 3600;
        return ((result) >= 0) ? String.valueOf(result) : "_";
    }

    public static boolean isEmpty(String string)
    {
        // Null, empty and whitespace-only strings all count as empty.
        return ((string == null) || (string.trim().isEmpty()));
    }

    public static boolean isUrl(String string)
    {
        return ((string != null) && ((string.trim().startsWith("http://")) || (string.trim().startsWith("https://")) || (string.trim().startsWith("wss://"))));
    }

    public static String formatUrl(String url)
    {
        if(!isUrl(url))
        {
            // startsWith is a literal test, not a regex, so the prefix checked is a backslash
            // followed by a slash, and only the backslash is dropped.
            if(url.startsWith("\\/"))
            {
                url = url.substring(1);
            };
            // A relative path such as img/a.jpg becomes the files host followed by
            // /web-mobile/files/img/a.jpg. A string that is already a URL is returned unchanged.
            url = filesAddress() + "/web-mobile/files/" + url;
        }
        return url;
    }
    public static String formatUrl(String url,String quality)
    {
        if(!isUrl(url))
        {
            if(url.startsWith("\\/"))
            {
                url = url.substring(1);
            };
            // Full URLs skip this whole block, so for them every quality gives the same address.
            if(QUALITY_SD.equals(quality))
            {
                url = filesAddress() + "/web-mobile/files/sd/" + url;
            }
            else if(QUALITY_MD.equals(quality))
            {
                url = filesAddress() + "/web-mobile/files/md/" + url;
            }
            else
            {
                url = filesAddress() + "/web-mobile/files/" + url;
            }
            
        }
        return url;
    }

    /**
     * Always shows the sex placeholder first. It starts a download only when the view's tag
     * differs from imageUrl and the url is not blank, and it formats relative paths through
     * formatUrl.
     */
    public static void updateAvatarRessource(String imageUrl, ImageView imageView, int sexe)
    {
        int avatar = ImsToolKit.getAvatar(sexe);

        Log.i(TAG, "set default avatar before loading the true one");
        imageView.setImageResource(avatar);

        if (imageView == null || imageView.getTag() == null || !imageView.getTag().equals(imageUrl))
        {
            Log.i(TAG, "the true is Loading");

            if (!ImsToolKit.isEmpty(imageUrl))
            {
                if (ImsToolKit.isUrl(imageUrl))
                {
                    ImsToolKit.updateImageRessourceFromWeb(imageUrl, imageView, false);
                }
                else
                {
                    ImsToolKit.updateImageRessourceFromWeb(ImsToolKit.formatUrl(imageUrl), imageView, false);
                }
                // The tag stores the raw imageUrl, not the formatted one, and is set before the
                // download finishes. A second call with the same value while the first is still
                // loading starts no new download.
                imageView.setTag(imageUrl);
            }
        }
    }

    /**
     * Without a camera, it opens the content picker from the activity, ignoring the fragment, and
     * returns null. With a camera, it shows a chooser and returns the timestamp at once, before
     * the user picks; that timestamp is the key the camera file later gets in files.
     */
    public static String showDialogPhoto(final Fragment fragment, final Activity activity, final int requestCode)
    {
        final String timeStamp;
        if (!activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA))
        {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            activity.startActivityForResult(intent, requestCode);
            timeStamp = null;
        }
        else
        {
            AlertDialog.Builder ad = new AlertDialog.Builder(activity);
            // Second-level timestamp in the default locale, so two dialogs within the same second
            // return the same key.
            timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());

            final String stamp = timeStamp;

            ad.setTitle(activity.getResources().getString(R.string.choose_way_picture_title)).setItems(R.array.choose_picture, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int wish)
                {
                    // wish is the index of the item picked from R.array.choose_picture: 0 starts
                    // the camera, 1 the picker, and any other index does nothing.
                    if (wish == 0)
                    {
                        File file = dispatchTakePictureIntent(fragment, activity, requestCode);
                        if (file != null)
                        {
                            Log.i(TAG, " debug  image leak :add to liste of file to be deleted the file " + file.getName());
                            files.put(stamp, file);
                            Log.i(TAG, "  files size : " + files.size());
                        }
                        else
                        {
                            Log.i(TAG, " debug  image leak : why this is null ? it is async ?? ");
                        }
                    }
                    else if (wish == 1)
                    {
                        Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
                        galleryIntent.setType("image/*");
                        // startActivityFromFragment sends the result to the fragment's
                        // onActivityResult; without a fragment, the activity receives it.
                        if (fragment != null)
                        {
                            activity.startActivityFromFragment(fragment, galleryIntent, requestCode);
                        }
                        else
                        {
                            activity.startActivityForResult(galleryIntent, requestCode);
                        }
                    }
                }
            });
            ad.show();

        }

        return timeStamp;
    }

    /**
     * Support-fragment version of showDialogPhoto. Both chooser branches call
     * startActivityForResult on the fragment, so the fragment must not be null there, while the
     * no-camera path still goes through the activity.
     */
    public static String showDialogPhotov4(final android.support.v4.app.Fragment fragment, final Activity activity, final int requestCode)
    {
        final String timeStamp;
        if (!activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA))
        {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            activity.startActivityForResult(intent, requestCode);
            timeStamp = null;
        }
        else
        {
            AlertDialog.Builder ad = new AlertDialog.Builder(activity);
            timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());

            final String stamp = timeStamp;

            ad.setTitle(activity.getResources().getString(R.string.choose_way_picture_title)).setItems(R.array.choose_picture, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int wish)
                {
                    if (wish == 0)
                    {
                        File file = dispatchTakePictureIntentv4(fragment, activity, requestCode);
                        if (file != null)
                        {
                            Log.i(TAG, " debug  image leak :add to liste of file to be deleted the file " + file.getName());
                            files.put(stamp, file);
                            Log.i(TAG, "  files size : " + files.size());
                        }
                        else
                        {
                            Log.i(TAG, " debug  image leak : why this is null ? it is async ?? ");
                        }
                    }
                    else if (wish == 1)
                    {
                        Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
                        galleryIntent.setType("image/*");
                        fragment.startActivityForResult(galleryIntent, requestCode);
                    }
                }
            });
            ad.show();

        }

        return timeStamp;
    }

    /**
     * Starts the camera only if some activity handles ACTION_IMAGE_CAPTURE and the output file
     * could be created. EXTRA_OUTPUT makes the camera write the full image into that file. It
     * returns the file, or null when either step failed, in which case no activity is started.
     */
    private static File dispatchTakePictureIntent(Fragment fragment, Activity activity, int requestCode)
    {

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        File photoFile = null;
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(activity.getPackageManager()) != null)
        {
            // Create the File where the photo should go
            try
            {
                photoFile = createImageFile();
            }
            catch (IOException ex)
            {
                // Error occurred while creating the File

                Log.e(TAG, ex.getMessage());

                photoFile = null;
            }

            // Continue only if the File was successfully created
            if (photoFile != null)
            {
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                if (fragment != null)
                {
                    activity.startActivityFromFragment(fragment, takePictureIntent, requestCode);
                }
                else
                {
                    activity.startActivityForResult(takePictureIntent, requestCode);
                }

            }
        }

        return photoFile;
    }

    /**
     * Same as dispatchTakePictureIntent, but it starts the camera from the support fragment and
     * does not log a file creation failure.
     */
    private static File dispatchTakePictureIntentv4(android.support.v4.app.Fragment fragment, Activity activity, int requestCode)
    {

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        File photoFile = null;
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(activity.getPackageManager()) != null)
        {
            // Create the File where the photo should go

            photoFile = null;
            try
            {
                photoFile = createImageFile();
            }
            catch (IOException ex)
            {
                // Error occurred while creating the File

                photoFile = null;
            }

            // Continue only if the File was successfully created
            if (photoFile != null)
            {
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                fragment.startActivityForResult(takePictureIntent, requestCode);
            }
        }
        return photoFile;
    }

    private static File createImageFile() throws IOException
    {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        // createTempFile inserts random digits between this prefix and .jpg, so two files created
        // in the same second still get different names.
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM); // Open on directory of the phone the storage directory where the photo is stored
        // Throws IOException when the file cannot be created in that directory, which both callers
        // turn into a null result.
        return File.createTempFile(imageFileName, ".jpg", storageDir);
    }

    public static String showDialogPhoto(final Activity activity, final int requestCode)
    {
        // With no fragment, all results are delivered to the activity.
        return ImsToolKit.showDialogPhoto(null, activity, requestCode);
    }

    /**
     * Resets the background of each listed view to the white color. EditText is a TextView, so the
     * second test covers both. Ids not found give null, which fails instanceof and is skipped. A
     * null or empty array does nothing.
     */
    public static void restartStatus(int[] ids, Activity context)
    {
        if (ids != null && ids.length > 0)
        {
            for (int id : ids)
            {
                View view = context.findViewById(id);
                if (view instanceof EditText || view instanceof TextView)
                {
                    view.setBackgroundColor(context.getResources().getColor(R.color.white_background));
                }
            }
        }
    }

    /**
     * Writes -1 in place of each code in disabledNotif, the marker isOneFilterEnabled looks for:
     * [3, 7, 9] with [7] disabled gives "3|-1|9". An empty table throws at the final substring.
     */
    public static String getTableToString(int[] filterTable, List<Long> disabledNotif)
    {
        StringBuffer result = new StringBuffer();

            for (int index : filterTable)
            {
                Log.i(TAG,"disabled notif test : "+index+" is in "+Arrays.toString(disabledNotif.toArray()));
                // The cast to long is needed because the list holds Long: contains with a boxed
                // Integer would never match, since Integer.equals(Long) is false.
                if(disabledNotif.contains((long)index))
                {
                    result.append("-1" + "|");
                    Log.i(TAG,"disabled notif test : true");
                }
                else
                {
                    result.append(index + "|");
                    Log.i(TAG,"disabled notif test : false");
                }

            }
        return result.toString().substring(0, result.toString().length() - 1);
    }
    /**
     * Acts when imageUrl is null, or when the view is still alive and its tag differs from
     * imageUrl. A null, none or null-named url shows only the placeholder. Otherwise
     * simpleLoadWithLoadingImage shows it while loading. The SoftReference may be cleared at any
     * point, so every use checks get() again.
     */
    public static void updateAvatarRessource(String imageUrl, SoftReference<ImageView> imageView, int sexe,SoftReference<Context> context)
    {
        if(imageUrl == null || (imageView != null && imageView.get() != null && !imageUrl.equals(imageView.get().getTag())))
        {

            int avatar = ImsToolKit.getAvatar(sexe);

            if (isNoneURL(imageUrl))
            {
                 if(imageView.get() != null)
                 {
                     imageView.get().setImageResource(avatar);
                 }
            }
            else
            {
                if (!ImsToolKit.isEmpty(imageUrl))
                {
                    // Both branches make the same call; simpleLoadWithLoadingImage passes the
                    // value through formatUrl, which leaves full URLs unchanged and prefixes
                    // relative ones.
                    if (ImsToolKit.isUrl(imageUrl))
                    {
                        Log.i(TAG,"pikachu ??? what ??? "+imageUrl);
                        ImsToolKit.simpleLoadWithLoadingImage(imageView,avatar, imageUrl);
                    }
                    else
                    {
                        ImsToolKit.simpleLoadWithLoadingImage(imageView,avatar, imageUrl);
                    }
                    if(imageView.get() != null)
                    {
                        imageView.get().setTag(imageUrl);
                    }
                }
            }
        }

    }

    /**
     * Null counts as none. Otherwise it looks at the last slash-separated part: "users/12/none"
     * gives true, and "users/12/a.jpg" gives false. Trailing empty parts are dropped by split, so
     * "users/none/" also gives true. The literal text "null" counts as none too.
     */
    private static boolean isNoneURL(String imageUrl){

        boolean none = true;

        if(imageUrl != null)
        {
            String[] sTab = imageUrl.split("\\/");
            Log.i(TAG," url ? "+ sTab[sTab.length-1]+"++++");
            if(!"none".equals(sTab[sTab.length-1]) &&  !"null".equals(sTab[sTab.length-1])) none =false;
        }

        return none;
    }
    /**
     * SHA-256 of the string's bytes in the platform default charset, which is UTF-8 on Android,
     * returned as 64 uppercase hex digits.
     */
    public static String getHash(String password)
    {
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e1) {
            e1.printStackTrace();
        }
        digest.reset();
        return bin2hex(digest.digest(password.getBytes()));
    }


    static String bin2hex(byte[] data) {
        // BigInteger with signum 1 treats the bytes as unsigned, and the zero-padded width of two
        // digits per byte keeps leading zero bytes: {0x00, 0xAB} gives "00AB", not "AB".
        return String.format("%0" + (data.length * 2) + "X", new BigInteger(1, data));
    }

    /**
     * Only the exact low-density bucket counts as SD.
     */
    public static boolean isSDScreen(Context context)
    {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        boolean sd = false;
        switch (metrics.densityDpi)
        {
        case DisplayMetrics.DENSITY_LOW:
            sd = true;
            break;
        default:
            break;
        }
        return sd;
    }

    /**
     * Only the exact xhdpi, xxhdpi and xxxhdpi constants count. A device reporting a value between
     * buckets, such as 420 dpi, falls to default and gives false.
     */
    public static boolean isHDScreen(Context context)
    {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        boolean hd = false;
        switch (metrics.densityDpi)
        {
        case DisplayMetrics.DENSITY_XHIGH:
            hd = true;
            break;
        case DisplayMetrics.DENSITY_XXHIGH:
            hd = true;
            break;
        case DisplayMetrics.DENSITY_XXXHIGH:
            hd = true;
            break;
        default:
            break;
        }
        return hd;
    }

    /**
     * Shows the placeholder at once, then fetches the SD variant on the pool, and if that yields
     * nothing, the plain-folder variant. It then posts the bitmap to the main thread. The view
     * must be a CircularImageView, because the main-thread step casts to it.
     */
    private static void simpleLoadWithLoadingImage(SoftReference<ImageView> view,int loadingImage, final String data)
    {
        Log.i(TAG, "pikachu ?? "+data);

        if(view.get() != null)
        {
            view.get().setImageResource(loadingImage);
        }

        _executor.execute(new Runnable()
        {

            @Override
            public void run()
            {
                Bitmap temp = null;
                // try the SD size first, then fall back to the HD one

                Log.i(TAG, "cache debug : simpleLoadWithLoadingImage : " + data);
                try
                {
                    temp = getBitmapFromUrl(formatUrl(data, QUALITY_SD));
                }
                catch (Exception e)
                {
                    Log.i(TAG, "cache debug : simpleLoadWithLoadingImage " + e.toString() + " : " + e.getLocalizedMessage());
                }
                  

                if (temp == null)
                {
                    try
                    {
                        temp = getBitmapFromUrl(formatUrl(data,QUALITY_HD));
                    }
                    catch (Exception e)
                    {
                        Log.i(TAG, "cache debug : simpleLoadWithLoadingImage " + e.toString() + " : " + e.getLocalizedMessage());
                    }
                    
                }
                // The SoftReference lets the collector free the bitmap before the main-thread step
                // runs; then nothing is set and the placeholder stays.
                final SoftReference<Bitmap> bitmap =new SoftReference<Bitmap>(temp);

                
                
                Handler mainHandler = new Handler(Looper.getMainLooper())
                {

                };
                mainHandler.post(new Runnable()
                {

                    @Override
                    public void run()
                    {
                       if(bitmap != null && bitmap.get() != null)
                       {
                           Log.i(TAG, "cache debug : simpleLoadWithLoadingImage : " + view + " , " + data + ", " + bitmap.get());
                            
                            if(view.get() != null )
                            {
                                ((CircularImageView) view.get()).setImageBitmap(bitmap.get());
                            }
                       }
                    }
                });
            }
        });
    }
        
    public static void loadImage(final Context context, ImageFetcher imageFetcher, final ImageView imageView, final String data)
    {
        // Delegates with no progress listener.
        loadImageWithSystemCache(context, imageView, data,null);
    }

    /**
     * Marks the view with data and shows the default background, then fetches the SD variant on
     * the pool. Its next step depends on screen density and on whether the better variant is
     * already in the installed HttpResponseCache. The listener's succeedLongTask is called on the
     * main thread as soon as the first image is set or the final download is queued, before that
     * download completes.
     */
    public static void loadImageWithSystemCache(final Context context, final ImageView imageView, final String data,final ProgressListener listener) {
        Log.i(TAG, "cache debug : tag of imageview " + imageView.getId() + " = " + imageView.getTag());

        // A view already tagged with the same path is left alone, which stops repeated loads when
        // the same view is bound again.
        if(!data.equals(imageView.getTag()))
        {
            Log.i(TAG, "cache debug : set TAG MAN");

            imageView.setTag(data);
            imageView.setImageResource(R.drawable.default_background_image);
            
            _executor.execute(new Runnable()
            {

                @Override
                public void run()
                {

                    // load the SD size first, then refine according to the screen density
                    final String url = formatUrl(data, QUALITY_SD);
                    Bitmap temp = null;
                    Log.i(TAG, "cache debug :try the sd size : " + url);
                    
                    try
                    {
                        temp = ImsToolKit.getBitmapFromUrl(url);
                    }
                    catch (Exception e)
                    {
                        
                    }
                    
                    // Wrapping the SD bitmap in a SoftReference lets it be freed before the posted
                    // runnable uses it; setImageDrawable then finds null and logs instead of
                    // drawing.
                    final SoftReference<Bitmap> bmp = new SoftReference<Bitmap>(temp);
                    if (bmp != null &&  bmp.get() != null)
                    {

                        Log.i(TAG, " cache debug :start to download !! the big thing");
                        if (isHDScreen(context))
                        {
                            Handler mainHandler = new Handler(Looper.getMainLooper())
                            {

                            };
                            mainHandler.post(new Runnable()
                            {

                                @Override
                                public void run()
                                {
                                    // getInstalled returns null when no response cache is
                                    // installed. cache.get then throws NullPointerException inside
                                    // this try, incache stays false, and the uncached route is
                                    // taken.
                                    HttpResponseCache cache = HttpResponseCache.getInstalled();
                                    boolean incache = false;

                                    try
                                    {
                                        final URI uri = new URL(formatUrl(data, QUALITY_HD)).toURI();
                                        if (uri != null)
                                        {
                                            // ResponseCache.get with the GET method returns a
                                            // stored response when the HD URL has been fetched
                                            // before, which tells whether the HD download will be
                                            // fast.
                                            if (cache.get(uri, "GET", null) != null)
                                            {
                                                incache = true;
                                            }
                                            else
                                            {
                                                incache = false;
                                            }
                                        }      
                                    }
                                    catch (Exception e)
                                    {
                                        
                                    }
                                    
                                    // Not cached: show the SD image now with a fade, then fetch HD
                                    // without a fade so it replaces SD quietly. Cached: skip SD
                                    // and fade in the HD image directly, because it arrives
                                    // quickly from the cache.
                                    if(!incache)
                                    {
                                        setImageDrawable(imageView, bmp, context); 
                                        if(listener != null)
                                        {
                                            listener.succeedLongTask();
                                        }
                                        // This runnable runs on the main thread, so the main
                                        // thread is renamed.
                                        Thread t = Thread.currentThread();
                                        t.setName("ImsToolkit" + t.getId() + "loadImage");
                                        
                                        // The four-argument getBitmapFromUrl queues its work on
                                        // the pool, so this call returns at once even though it is
                                        // made on the main thread.
                                        getBitmapFromUrl(formatUrl(data, QUALITY_HD), imageView, context,false);
                                    }
                                    else
                                    {
                                        if(listener != null)
                                        {
                                            listener.succeedLongTask();
                                        }
                                        Thread t = Thread.currentThread();
                                        t.setName("ImsToolkit" + t.getId() + "loadImage");  
                                        getBitmapFromUrl(formatUrl(data, QUALITY_HD), imageView, context,true);
                                    }
                                    
                                }
                            });
                        }
                        else if (isSDScreen(context))
                        {
                            // the quality is in SD so no need to go further
                            Handler mainHandler = new Handler(Looper.getMainLooper())
                            {

                            };
                            mainHandler.post(new Runnable()
                            {

                                @Override
                                public void run()
                                {
                                    // Low-density screens keep the SD image and start no second
                                    // download.
                                    setImageDrawable(imageView, bmp, context);
                                    if(listener != null)
                                    {
                                        listener.succeedLongTask();
                                    }
                                    Thread t = Thread.currentThread();
                                    t.setName("ImsToolkit" + t.getId() + "loadImage");
                                }
                            });
                        }
                        else
                        {
                            // Every other density, such as mdpi or hdpi, follows the HD logic but
                            // with the MD variant.
                            Handler mainHandler = new Handler(Looper.getMainLooper())
                            {

                            };
                            mainHandler.post(new Runnable()
                            {

                                @Override
                                public void run()
                                {
                                    
                                    HttpResponseCache cache = HttpResponseCache.getInstalled();
                                    boolean incache = false;

                                    try
                                    {
                                        
                                        URI uri = new URL(ImsToolKit.formatUrl(data, QUALITY_MD)).toURI();
                                        
                                        if (uri != null)
                                        {
                                            if (cache.get(uri, "GET", null) != null)
                                            {
                                                incache = true;
                                            }
                                            else
                                            {
                                                incache = false;
                                            }
                                        }
                                        
                                        
                                    }
                                    catch (Exception e)
                                    {
                                    
                                    }

                                    if(!incache)
                                    {
                                        setImageDrawable(imageView, bmp, context);
                                        if(listener != null)
                                        {
                                            listener.succeedLongTask();
                                        }
                                        Thread t = Thread.currentThread();
                                        t.setName("ImsToolkit" + t.getId() + "loadImage");
                                        
                                        getBitmapFromUrl(formatUrl(data, QUALITY_MD), imageView, context,false);
                                    }
                                    else
                                    {
                                        if(listener != null)
                                        {
                                            listener.succeedLongTask();
                                        }
                                        Thread t = Thread.currentThread();
                                        t.setName("ImsToolkit" + t.getId() + "loadImage");  
                                        getBitmapFromUrl(formatUrl(data, QUALITY_MD), imageView, context,true);
                                    }
                                    
                                }
                            });
                        }
                    }
                    else
                    {
                        // SD failed: go straight to the plain-folder variant with a fade. The
                        // listener is told of success right after the download is queued.
                        Handler mainHandler = new Handler(Looper.getMainLooper())
                        {

                        };

                        mainHandler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                Thread t = Thread.currentThread();
                                t.setName("ImsToolkit" + t.getId() + "loadImage"); 

                                getBitmapFromUrl(formatUrl(data, QUALITY_HD), imageView, context,true);
                                if(listener != null)
                                {
                                    listener.succeedLongTask();
                                }
                            }
                        });

                    }
                }
            });

        }
        else
        {
            Log.i(TAG, "cache debug : NOTHING TO Set");
        }
    }

    /**
     * Synchronous fetch, to be called only from pool threads; Android forbids network calls on the
     * main thread. setUseCaches lets an installed HttpResponseCache serve the response. getContent
     * may return a Bitmap from a content handler, or more commonly an InputStream to decode. Any
     * other type, an undecodable body or an exception gives null.
     */
    private static Bitmap getBitmapFromUrl(final String data)
    {
        Bitmap bitmap = null;
        URL url;
        try
        {
            url = new URL(data);

            URLConnection connection = url.openConnection();
            connection.setUseCaches(true);
            final Object response = connection.getContent();
            if (response instanceof Bitmap)
            {
                bitmap =  (Bitmap) response;
            }
            else if (response instanceof InputStream)
            { // if it is something else like inputstream
                bitmap = BitmapFactory.decodeStream((InputStream) response);
            } 
        }
        catch (Exception e)
        {
            Log.e(TAG, " cache debug : Exception !! ", e);
        } 

        return bitmap;
    }
    
    
    /**
     * Downloads on the pool and sets the result on the main thread. fadeTransition chooses a
     * transparent-to-image fade over setting the bitmap directly.
     */
    private static void getBitmapFromUrl(final String data,final  ImageView view,final Context context,final boolean fadeTransition)
    {
        
        
        // Asynchronous variant: downloads on the pool and posts to the main thread. A non-http URL
        // makes the HttpURLConnection cast throw ClassCastException, which the catch logs, so
        // nothing is shown.
        _executor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    URL url = new URL(data);
            
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setUseCaches(true);
                    // The content object is held only through a SoftReference, so it may be
                    // cleared before the posted runnable reads it; in that case the view is left
                    // as it was.
                    final SoftReference response = new SoftReference<Object>(connection.getContent());
                    
                    if (response.get() instanceof Bitmap)
                    {
                        Handler mainHandler = new Handler(Looper.getMainLooper())
                        {
    
                        };
    
                        mainHandler.post(new Runnable()
                        {
    
                            @Override
                            public void run()
                            {
                                Thread t = Thread.currentThread();
                                t.setName("ImsToolkit" + t.getId() + "loadImage"); 
                                if(fadeTransition)
                                {
                                    // The raw SoftReference is passed where a
                                    // SoftReference<Bitmap> is expected; this branch is only
                                    // reached when it held a Bitmap.
                                    setImageDrawable(view, response,context);
                                }
                                else
                                {
                                    view.setImageBitmap((Bitmap)response.get());
                                }
                            }
                        });
    
                    }
                    else if (response.get() instanceof InputStream && response.get() != null)
                    { // if it is something else like inputstream
                        // The stream is decoded here on the pool thread, and the stream is closed
                        // later in the main-thread runnable after the view is updated. That close
                        // happens even when decoding gave null and nothing was drawn.
                        final SoftReference<Bitmap> b = new SoftReference<Bitmap>(decodeFromStream((InputStream)response.get(), context));
                        if (b != null)
                        {                        
                            Handler mainHandler = new Handler(Looper.getMainLooper())
                            {
                               
                            };
                            mainHandler.post(new Runnable()
                            {
    
                                @Override
                                public void run()
                                {
                                    Thread t = Thread.currentThread();
                                    t.setName("ImsToolkit" + t.getId() + "loadImage"); 
                                    if(b != null && b.get() != null)
                                    {
                                        if(fadeTransition)
                                        {
                                            setImageDrawable(view, b, context);
                                           }
                                        else
                                        {
                                            if(b.get() != null)
                                            {
                                                view.setImageBitmap(b.get());
                                            }
                                        }
                                    }
                                    
                                
                                    try
                                    {
                                        if(response.get() != null) {((InputStream) response.get()).close();}
                                    }
                                    catch (Exception e)
                                    {
                                    }
                                    
                                }
                            });
                        }

                    }
                }
                catch (Exception e)
                {
                    Log.e(TAG, " cache debug : Exception !! ", e);
                } 
            }
        });
    }

    public static void loadImage(final Context context,final ImageFetcher imageFetcher,final ImageView imageView, final String data, final ProgressListener listener)
    {
        // Delegates to loadImageWithSystemCache with the listener.
        loadImageWithSystemCache(context, imageView, data, listener);
    }

    /**
     * Fades from transparent to the drawable over FADE_IN_TIME. Cross-fade is left off, so the
     * transparent layer stays beneath, which has no visible effect.
     */
    private static void setImageDrawable(ImageView imageView, Drawable drawable)
    {
        final TransitionDrawable td = new TransitionDrawable(new Drawable[] { new ColorDrawable(Color.TRANSPARENT), drawable });
        imageView.setImageDrawable(td);
        td.startTransition(FADE_IN_TIME);
    }

    /**
     * Must be called on the main thread, and every caller posts it there. Cross-fade makes the
     * transparent layer fade out while the bitmap fades in. When the reference has been cleared,
     * the view keeps its current image and only a log line is written.
     */
    private static void  setImageDrawable(final ImageView imageView,final SoftReference<Bitmap> drawable ,final Context context)
    {
        final TransitionDrawable td;
        if( drawable.get() != null)
        {
            Log.i(TAG,"Salut sam : "+imageView);
            
             td = new TransitionDrawable(new Drawable[] { new ColorDrawable(Color.TRANSPARENT), new BitmapDrawable(context.getResources(),drawable.get())});
             td.setCrossFadeEnabled(true);
             imageView.setImageDrawable(td);
             td.startTransition(FADE_IN_TIME);
             Log.i(TAG,"tchao sam : ");
        }
        else
        {
             Log.i(TAG,"HOOOOOO HOHOHOHO HOHOHOHO c'est la boule noir ");
        }
       
        
    }
    

    private static Bitmap decodeFromStream(InputStream in,final Context context)
    {
        

        // Full-size decode with no sampling; it returns null when the bytes are not a decodable
        // image.
        Bitmap sampledSrcBitmap = BitmapFactory.decodeStream(in);
        Log.i(TAG, "cache debug : sampledSrcBitmap = " + sampledSrcBitmap);

        
        return sampledSrcBitmap;
    }

    /**
     * Returns the interval for the largest threshold not above like_number. 3 gives key 0, or 24h.
     * 4 gives 1 week. 75 gives key 50, or 2 weeks. 100000 and above give 12 months. A negative
     * count matches no key, resultkey stays 0, and the result is 24h.
     */
    public static Long getTimeToUpdate(int like_number)
    {
        Log.i(TAG, "__getTimeToUpdate like_number  " + like_number);
        int resultkey = 0;
        // Filled lazily on the first call, without synchronization; the checks below read the
        // table only after it has entries.
        if (TIMECONFIG.size() == 0)
        {
            TIMECONFIG.put(0, 86400000L); //24h
            TIMECONFIG.put(4, 604800000L); //1week

            TIMECONFIG.put(50, 1209600000L);//2weeks
            TIMECONFIG.put(100, 2592000000L);//1month
            TIMECONFIG.put(500, 7776000000L);//3months
            TIMECONFIG.put(100000, 31104000000L);//12months
        }

        Log.i(TAG, "__getTimeToUpdate size  " + TIMECONFIG.size());
        for (int key : TIMECONFIG.keySet())
        {
            Log.i(TAG, "__getTimeToUpdate keySet  " + key);

            // The early break is correct only because keys were inserted in ascending order and
            // LinkedHashMap returns them in that order.
            if (like_number < key) break;
            resultkey = key;
        }

        Log.i(TAG, "__getTimeToUpdate resultkey  " + resultkey);

        return TIMECONFIG.get(resultkey);
    }

    public static String formatDurationLeft(long time,Context c)
    {
        
        // The long divisions already truncate, so Math.round only converts to int: 90,000,000 ms
        // gives month 0, day 1 and hour 25.
        int month = Math.round(time / 2592000000L); // 30 days in ms
        int day = Math.round(time / 86400000L);      //=(24*60*60*1000)
        int hour = Math.round(time / 3600000L);    //=(60*60*1000)
        int minute = Math.round(time / 60000L);    //=(60*1000)
       
        int [] values={month,day,hour,minute};
        int [] keys={R.string.month,R.string.day,R.string.hour,R.string.min};
        
        // minIndex ends at the first unit with a positive count, the largest unit that is not
        // zero. For 90,000,000 ms that is the day, so the result is 1 day rather than 25 hours.
        int minIndex = 0;
        for(int i: values )
        {
            if(i > 0) 
            {
                break;
            }
            minIndex++;
        }
              
        String s;
        try
        {
             // Number and unit text are joined with no separator. When every count is zero or
             // negative, such as under one minute, minIndex reaches 4. values[4] then throws
             // ArrayIndexOutOfBoundsException, which the Throwable catch turns into the
             // less-than-one-minute text.
             s = ""+values[(minIndex)]+c.getResources().getText(keys[minIndex]);
        }
        catch (Throwable e)
        {  
             s = "< 1"+c.getResources().getText(R.string.min);
        }
       
        
        return s;
    }
    
    public static void subToUsers(final Context context,final ImsActivity activity)
    {
        // The request is built on the caller's thread; only the network call and the topic
        // subscriptions run on the pool.
        final Message message = new Message(MessageType.TYPE_GET_SUB, JsonTools.makeJsonGetSub());
        _executor.execute(new Runnable()
        {

            @Override
            public void run()
            {
                // Blocks this pool thread until the server replies. Each user from the reply gets
                // its own topic subscription, with 10 passed as the last argument.
                Message response= activity.getNetworkService().sendToImsServer(message);
             
                String data = response.get_data();
                ArrayList<ImsUser> temp = JsonTools.getSubscribesFromJson(data);
                for(ImsUser u:temp)
                {
                    String topic = RegistrationIntentService.getTopicUser(u.get_userKey());
                    RegistrationIntentService.subscribeTopics(context, topic, 10);
                }

            }
        });


    }
    
    /**
     * Same request as subToUsers, but unsubscribes from each user's topic, on the caller's thread.
     */
    public static void unSubToUsers(final Context context,final HttpService hs)
    {
        final Message message = new Message(MessageType.TYPE_GET_SUB, JsonTools.makeJsonGetSub());
        // Calling run() directly executes the body at once on the current thread; the anonymous
        // Runnable only groups the steps and starts no thread.
        new Runnable()
        {

            @Override
            public void run()
            {
                Message response= hs.sendToImsServer(message);
             
                String data = response.get_data();
                ArrayList<ImsUser> temp = JsonTools.getSubscribesFromJson(data);
                for(ImsUser u:temp)
                {
                    String topic = RegistrationIntentService.getTopicUser(u.get_userKey());
                    // Each user topic from the reply is unsubscribed, with 3 passed as the last
                    // argument.
                    RegistrationIntentService.unSubscribeTopics(context, topic, 3);
                }

            }
        }.run();


    }


    
}
