/*
 * Turns incoming notification-list messages into Android system notifications, which a single
 * background worker shows. get_instance creates the one shared service and registers it for
 * TYPE_GET_NOTIFICATION messages. onEvent hands each message without a "response" field to the
 * inner NotifyUser, which replaces its pending map and wakes the worker. The worker pushes each
 * unpushed entry whose data type matches a flag in the session's notification filter, clears the
 * map, then waits up to 15 seconds or until new data arrives. startNotifyUser must be called to
 * start or resume the worker; stopNotifyUser parks it once its current wait ends.
 */
package com.telvonor.mimusops.mobile.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.google.api.client.util.Maps;
import com.telvonor.mimusops.mobile.R;
import com.telvonor.mimusops.mobile.activity.ScanMapActivityImsMobile;
import com.telvonor.mimusops.mobile.enumerates.MessageType;
import com.telvonor.mimusops.mobile.enumerates.SphereDataType;
import com.telvonor.mimusops.mobile.enumerates.SphereType;
import com.telvonor.mimusops.mobile.events.MessageEvent;
import com.telvonor.mimusops.mobile.events.MessageEventListener;
import com.telvonor.mimusops.mobile.exceptions.FunctionalException;
import com.telvonor.mimusops.mobile.models.ImsNotification;
import com.telvonor.mimusops.mobile.utils.ImsSession;
import com.telvonor.mimusops.mobile.utils.ImsToolKit;
import com.telvonor.mimusops.mobile.utils.JsonTools;
import com.telvonor.mimusops.mobile.utils.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class NotificationService implements MessageEventListener {

    private final static String TAG = "notif" + ImsToolKit.getTagClass(NotificationService.class);
    /**
     * Single shared instance, created lazily under lockObject by get_instance.
     */
    private static NotificationService _instance = null;
    /**
     * Static and overwritten by each constructor call; the worker and _pushNotification read
     * resources and system services through it.
     */
    private static Context _context = null;
    // list of type I check in order to process notification
    private static MessageType[] _myMessageTable = new MessageType[]{MessageType.TYPE_GET_NOTIFICATION};
    private static Object lockObject = new Object();
    private Thread mainThread;
    /**
     * Sphere key of the most recently pushed notification, or -1 before any push.
     */
    private long last_notif = -1;
    private NotifyUser _myNotifyUser;

    public NotificationService(Context context) {
        _context = context;
        _myNotifyUser = new NotifyUser();
        Log.i(TAG, "Create a new service of user notification");
    }

    /**
     * Only the first call creates the instance and registers it with MessageService; later calls
     * return that instance and ignore c.
     */
    public static NotificationService get_instance(Context c) {
        synchronized (lockObject) {
            if (_instance == null) {
                _instance = new NotificationService(c);
                MessageService.addMessageListener(_myMessageTable, _instance);
            }
        }
        return _instance;
    }

    /**
     * Stop the push of notification
     */
    public void stopNotifyUser() {
        // Only clears the running flag; the worker sees it after its current timed wait ends, then
        // blocks in lockMe until startNotifyUser wakes it.
        if (_myNotifyUser != null && _myNotifyUser._running == true) {
            if (mainThread != null)
                Log.i(TAG, "try to stop notification");
            _myNotifyUser._running = false;
            Log.i(TAG, "STOP notify user for spheres around");
        }
    }

    /**
     * Allow to start the NS
     */
    public void startNotifyUser() {
        if (_myNotifyUser != null) {
            _myNotifyUser._running = true;
            // A live worker is woken out of lockMe; otherwise, on the first call or after the
            // thread has ended, a new thread is started on the same NotifyUser.
            if (mainThread != null && mainThread.isAlive()) {
                synchronized (mainThread) {
                    _myNotifyUser.unlockMe();
                }
            } else {
                mainThread = new Thread(_myNotifyUser);
                mainThread.start();
            }
            Log.i(TAG, "START notify user for spheres around");
        }
    }

    /**
     * Remove a notification which has already been see
     */
    public void removeNotificationForSphere(long sphere_key) {
        // Drops a pending entry so the next pass does not push it; entries from a finished pass
        // are already gone because each pass clears the map.
        if (_myNotifyUser != null) {
            _myNotifyUser.removeNotification(sphere_key);
        }
    }


    @Override
    public void onEvent(MessageEvent event) {
        Log.i("notif" + TAG, " new message notif arrived");
        String data = event.get_message().get_data();
        Log.i("notif" + TAG, data);
        // Messages carrying a "response" field are ignored, and all others are parsed as the
        // notification list. A parse failure is logged and leaves the pending map as it was,
        // because the assignment never happens.
        if (JsonTools.getStringValue(data, "response") == null) {
            try {
                if (_myNotifyUser != null)
                    _myNotifyUser
                            .getSphereToNotifyFor(data);
            } catch (FunctionalException e) {
                Log.e(data, "Notify user : FAILED");
            }

        }
    }

    @Override
    public MessageType[] getMessageTypeToListen() {
        return _myMessageTable;
    }

    @Override
    public String getActivityName() {
        return TAG;
    }

    public long getLast_notif() {
        return last_notif;
    }

    public void setLast_notif(long last_notif) {
        this.last_notif = last_notif;
    }

    /**
     * Holds pending notifications keyed by sphere key and runs the push loop. Two separate waits
     * are used: its own monitor with isLocked for the timed wait, and the lock object for the
     * unbounded pause while stopped.
     */
    private class NotifyUser implements Runnable {

        /**
         * protection of request
         */
        protected boolean isLocked;
        private boolean _running = false;
        /**
         * Replaced wholesale by each incoming message, and cleared after every push pass.
         */
        private HashMap<Long, ImsNotification> _myStack = null;
        private Object lock = new Object();

        public NotifyUser() {
            _myStack = Maps.newHashMap();
            Log.i(TAG, "Initialize the user notifier");
        }

        public void removeNotification(long sphere_key) {
            if (_myStack.size() > 0 && _myStack.containsKey(sphere_key)) {
                Log.i(TAG, "Remove the notification for the sphere key : " + sphere_key);
                _myStack.remove(sphere_key);
            }
        }

        @Override
        public void run() {
            Thread t = Thread.currentThread();
            t.setName("NotificationService" + t.getId());
            while (true) {
                Log.i("notif", "start stack loop");
                // A pass runs only while running and with something pending; otherwise the loop
                // goes straight to waiting.
                if (_running && _myStack.size() > 0) {
                    Iterator<Map.Entry<Long, ImsNotification>> ite = _myStack
                            .entrySet().iterator();
                    Log.i("notif",
                            "notification to push detected : "
                                    + _myStack.size());
                    while (ite.hasNext()) {
                        Map.Entry<Long, ImsNotification> pair = ite.next();
                        if (pair != null) {
                            ImsNotification notif = pair.getValue();
                            // Entries already marked pushed are skipped. The filter is fetched
                            // from the session for every entry. Each flag that resolves to the
                            // entry's data type triggers a push, so a flag listed twice pushes
                            // twice under the same notification id, and the second replaces the
                            // first.
                            if (!notif.isPushed()) {
                                // check in filter
                                ArrayList<Integer> filter = ImsSession.get_instance(_context).getUserNotificationFilter();
                                for (Iterator<Integer> iteF = filter.iterator(); iteF.hasNext(); ) {
                                    int flag = iteF.next();
                                    if (SphereDataType.resolveType(flag) == notif.get_sphere_data_type()) {
                                        Log.i(TAG, "NS run sphere key " + notif.get_sphere_key());
                                        _pushNotification(notif);
                                    }
                                }
                            }
                        }
                    }
                    // Entries that no filter flag matched are cleared too, so they are not retried
                    // unless a later message lists them again.
                    _myStack.clear();
                }
                // Stopped: wait on the lock object with no timeout until unlockMe. Running: wait
                // 15 000 ms, cut short when getSphereToNotifyFor calls unlock.
                if (!_running)
                    lockMe();
                else
                    lock(15 * 1000);
            }
        }

        /**
         * If no thread is waiting yet, the cleared flag makes the next lock() return at once, so
         * data that arrives during a pass is not held back for 15 seconds.
         */
        public synchronized void unlock() {
            isLocked = false;
            notify();
        }

        /**
         * fill the stack with sphere to notify for
         *
         * @throws FunctionalException
         */
        public void getSphereToNotifyFor(String data) throws FunctionalException {
            // Replaces the pending map rather than merging into it, then wakes the worker's timed
            // wait.
            _myStack = JsonTools.getSphereToNotifyFor(data);
            Log.i(TAG, "Get " + _myStack.size() + " spheres");
            unlock();
        }

        /**
         * Build and show the system notification for the given sphere
         */
        private void _pushNotification(ImsNotification notification) {
            Log.i("notif", "push notification function");

            Bitmap bm = BitmapFactory.decodeResource(_context.getResources(), R.drawable.icone_app1);

            // The sound is addressed as an android.resource URI built from the package name and
            // the raw resource id.
            Uri notifSound = Uri.parse("android.resource://" + _context.getPackageName() + "/" + R.raw.notification_sound_ims);

            long[] ls = {0, 200, 100, 200, 100, 200};

            NotificationCompat.Builder compatBuilder = new NotificationCompat.Builder(_context)
                    .setSmallIcon(R.drawable.new_icone_ims_vert); //smallIcon must be set, else the notification is not displayed
            compatBuilder.setContentTitle(_context.getString(R.string.app_name));
            compatBuilder.setSound(notifSound);
            compatBuilder.setLargeIcon(bm);

            // Only red and yellow sphere types set a text; any other type gets a notification with
            // a title but no text.
            if (notification.get_sphere_type() == SphereType.TYPE_RED) {
                compatBuilder.setContentText(_context.getString(R.string.notification_red_sphere));
            }
            if (notification.get_sphere_type() == SphereType.TYPE_YELLOW) {
                compatBuilder.setContentText(_context.getString(R.string.notification_yellow_sphere));
            }

            // prepare intent which is triggered if the
            // notification is selected

            Intent targetIntent = new Intent(_context, ScanMapActivityImsMobile.class);
            Log.i(TAG, "NS push sphere key " + notification.get_sphere_key());
            // The sphere key travels in the NOTIFY_ON extra. PendingIntent matching compares
            // actions but not extras, and request code 0 is shared, so the id in the action keeps
            // one PendingIntent per notification id. FLAG_UPDATE_CURRENT refreshes the extras when
            // an id repeats.
            targetIntent.putExtra("NOTIFY_ON", notification.get_sphere_key());
            targetIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            targetIntent.setAction("action " + notification.get_id());

            setLast_notif(notification.get_sphere_key());

            PendingIntent contentIntent = PendingIntent.getActivity(_context, 0,
                    targetIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            compatBuilder.setContentIntent(contentIntent);
            // The notification is dismissed when the user taps it.
            compatBuilder.setAutoCancel(true);

            NotificationManager nManager = (NotificationManager) _context
                    .getSystemService(Context.NOTIFICATION_SERVICE);

            // The Android notification id is the hash of the id's decimal string. For example, id
            // 42 gives "42".hashCode() = 52*31+50 = 1662. Pushing the same id again replaces the
            // notification already shown.
            nManager.notify(("" + notification.get_id()).hashCode(), compatBuilder.build());
            Log.i(TAG,
                    "Push notification ID : " + notification.get_id()
                            + " on type : "
                            + SphereDataType
                            .resolveType(notification
                                    .get_sphere_data_type()
                                    .get_code()));
            // Marks the entry so that later checks in the same pass skip it.
            notification.setPushed(true);
        }

        /**
         * Returns at once when isLocked is false. Otherwise it waits until notify or the timeout,
         * clears the flag and leaves the loop. It always exits with isLocked set, so the first
         * call after a start returns immediately and each later one blocks up to timeout ms. An
         * interrupt is logged and the wait repeats.
         */
        private synchronized void lock(long timeout) {
            while (isLocked) {
                try {
                    this.wait(timeout);
                    isLocked = false;
                } catch (InterruptedException e) {
                    Log.e(TAG, "lock() - Failed cause by : ", e);
                }
            }
            isLocked = true;
        }

        /**
         * Blocks with no timeout on the lock object until unlockMe notifies it. An interrupt is
         * printed and the method returns.
         */
        public void lockMe() {
            synchronized (lock) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * The lock object keeps no flag, so a notify sent while no thread is waiting is lost.
         */
        public void unlockMe() {
            synchronized (lock) {
                lock.notify();
            }
        }

    }
}
