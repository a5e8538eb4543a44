/*
 * Delivers typed message events to the listeners registered for each message type, through a
 * background worker that polls a queue. Registration and the listener lookup share one static map,
 * guarded by the class lock. dispatchEvent queues an event on the StackManager, creating and
 * starting the worker on first use. The worker fires each queued event once to a copy of that
 * type's listeners, marks the event fired and removes fired events on its next pass. get_instance
 * executes the task once, and its background step also creates and starts a worker.
 */
package com.telvonor.mimusops.mobile.service;

import android.os.AsyncTask;

import com.google.api.client.util.Maps;
import com.telvonor.mimusops.mobile.enumerates.MessageType;
import com.telvonor.mimusops.mobile.events.MessageEvent;
import com.telvonor.mimusops.mobile.events.MessageEventListener;
import com.telvonor.mimusops.mobile.utils.ImsToolKit;
import com.telvonor.mimusops.mobile.utils.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MessageService extends AsyncTask<Void, Void, Void> {

    private final static String TAG = ImsToolKit.getTagClass(MessageService.class);

    /**
     * Keyed by message type. One listener may appear in several lists, and a listener added twice
     * for the same type is held twice.
     */
    private static HashMap<MessageType, List<MessageEventListener>> _handlerMessageList = Maps.newHashMap();

    private static MessageService _instance = null;

    private static StackManager _stackManager = null;

    private MessageService() {
        Log.i(TAG, "Create a new instance");
    }

    /**
     * The first call executes the AsyncTask, which Android requires on the main thread. Later
     * calls return the same instance.
     */
    public static MessageService get_instance(){
        if (_instance == null) {
            _instance = new MessageService();
            _instance.execute();
        }

        return _instance;
    }

    /**
     * For each type, appends to the existing list or creates a new one. For example, with types
     * {A, B} where A already has one listener, A ends with two entries and B gets a new one-entry
     * list.
     */
    public synchronized static void addMessageListener(MessageType[] messageTypeTable, MessageEventListener messageListener) {

        for (MessageType mType : messageTypeTable) {

            if (_handlerMessageList.containsKey(mType)){
                Log.i(TAG, "Already have link between " +
                        messageListener.getActivityName() + " - message type :" + mType);
                _handlerMessageList.get(mType).add(messageListener);
            } else {
                List<MessageEventListener> l = new ArrayList<MessageEventListener>();
                l.add(messageListener);
                _handlerMessageList.put(mType, l);
            }
            Log.i(TAG, "Linked " + messageListener.getActivityName()
                    + " to message type (" + _handlerMessageList.get(mType).size() + ") :" + mType);
        }
        Log.i(TAG, "Linked " + messageListener.getActivityName()
                + " to message type :" + _getMessageTypeToString(messageTypeTable));
    }

    /**
     * Removes the listener from every type's list. Lists left empty stay in the map, and the
     * worker skips them.
     */
    public synchronized static void removeHandler(MessageEventListener messageListener) {
        for (MessageType mType:_handlerMessageList.keySet()){
            if (_handlerMessageList.get(mType).contains(messageListener)){
                _handlerMessageList.get(mType).remove(messageListener);
                Log.i(TAG, "Remove link between " + messageListener.getActivityName() + " - the message type :" + mType);
            }
        }
    }

    public synchronized static void dispatchEvent(MessageEvent messageEvent) {

        // When a worker exists, this resumes it if it was paused and queues every event except
        // acknowledgements, which are dropped here.
        if (_stackManager != null) {
            if (!_stackManager._running)
                _stackManager._running = true;

            if (messageEvent.get_message().get_type() != MessageType.TYPE_ACK) {
                _stackManager.firedMessageEvent(messageEvent);
            }

        } else {
            // On the first dispatch with no worker, create and start one, then recurse once; the
            // recursive call takes the branch above.
            _stackManager = new StackManager();
            new Thread(_stackManager).start();
            dispatchEvent(messageEvent);
        }
    }

    @Override
    protected Void doInBackground(Void... params) {

        // Runs on the AsyncTask's background thread and only starts the worker thread, whose loop
        // never exits.
        _stackManager = new StackManager();
        new Thread(_stackManager).start();

        return null;
    }

    public void stopMessageHandle(){
        // Needs a worker to exist. Queued events stay in place and are fired once
        // startMessageHandle or the next dispatchEvent sets _running again.
        _stackManager._running = false;
        Log.i(TAG, "Stop the stack manager...");
    }

    public void startMessageHandle(){
        if (!_stackManager._running) {
            _stackManager._running = true;
            Log.i(TAG, "Start the stack manager...");
        } else {
            Log.i(TAG, "The stack manager already start...");
        }
    }

    private static String _getMessageTypeToString(MessageType[] messageTypeTable){

        StringBuffer buf = new StringBuffer();
        for (MessageType item : messageTypeTable) {
            buf.append(String.valueOf(item));
            buf.append("|");
        }

        // Cuts off the trailing "|". For example, {A, B} builds "A|B|" and returns "A|B". The
        // array must not be empty.
        return buf.toString().substring(0, buf.toString().length() - 1);
    }

    static class StackManager implements Runnable {

        /**
         * Copy-on-write, so the worker's iterator sees a snapshot and dispatching threads can add
         * events during a pass.
         */
        private CopyOnWriteArrayList<MessageEvent> _msgEventStack = null;

        /**
         * False pauses firing; events still queue while it is false.
         */
        private boolean _running = false;

        public StackManager(){
            _msgEventStack = new CopyOnWriteArrayList<MessageEvent>();
            _running = true;
            Log.i(TAG, "Create StackManager");
        }

        @Override
        public void run() {
            Thread t = Thread.currentThread();
            t.setName("MessageService" + t.getId());
            // The loop never ends. Each pass fires the unfired events, collects null or
            // already-fired ones and removes them after the pass, then waits up to 250 ms or until
            // a new event arrives.
            while (true) {

                if (_running && _msgEventStack.size() > 0) {

                    Iterator<MessageEvent> ite = _msgEventStack.iterator();

                    List<MessageEvent> toDelete = new ArrayList<MessageEvent>();
                    while(ite.hasNext()) {
                        MessageEvent messageEvent = ite.next();

                        // An event is removed on the pass after it was fired, because removal only
                        // covers events that were already marked fired when the iterator reached
                        // them.
                        if (messageEvent == null || messageEvent.isFired()) {
                            toDelete.add(messageEvent);
                            continue;
                        }

                        List<MessageEventListener> listeners = _getListener(messageEvent.get_message().get_type());

                        // Events of a type with no listeners stay unfired in the queue, so they
                        // are delivered once a listener for that type registers.
                        if (listeners == null || listeners.size() <= 0)
                            continue;

                        Log.i(TAG, " MESSAGE READY TO BE FIRED !!! => " + messageEvent.get_message());
                        for (MessageEventListener l : listeners) {
                            try {
                                // A listener that throws is unregistered from every type. The
                                // other listeners still receive the event, and it is marked fired
                                // anyway.
                                l.onEvent(messageEvent);
                            } catch (Exception e) {
                                removeHandler(l);
                            }
                        }
                        messageEvent.setFired(true);
                    }

                    for (MessageEvent m : toDelete)
                        _msgEventStack.remove(m);

                }
                lock(250);

            }
        }

        public void firedMessageEvent(MessageEvent messageEvent){
            // An event already queued stays where it is, once.
            _msgEventStack.addIfAbsent(messageEvent);
            // Wakes the worker so that it does not wait out its 250 ms pause.
            unlock();
        }

        private List<MessageEventListener> _getListener(MessageType messageType) {
            // A copy taken under the listeners' lock: a listener may add or remove listeners while
            // the event is fired.
            synchronized (MessageService.class) {
                List<MessageEventListener> l = _handlerMessageList.get(messageType);
                return l == null ? null : new ArrayList<MessageEventListener>(l);
            }
        }

        protected boolean isLocked;

        /**
         * Waits while isLocked is set, up to timeout ms per wait, then sets isLocked for the next
         * call. unlock clears the flag and notifies, which cuts the wait short.
         */
        private synchronized void lock(long timeout){
            while (isLocked){
                try {
                    wait(timeout);
                    isLocked = false;
                } catch (InterruptedException e) {
                    Log.e(TAG, "lock() - Failed cause by : ", e);
                }
            }
            isLocked = true;
        }

        public synchronized void unlock(){
            isLocked = false;
            notify();
        }



    }
}
