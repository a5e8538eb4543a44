/*
 * Wraps one shared Firebase reference for listening to and writing under the "ims_post" subtree of
 * each topic. init must run before any other method, because each of them dereferences the static
 * reference it creates. Typing markers are stored as pushed children, and callers keep the
 * returned key so they can remove the marker later.
 */
package com.telvonor.mimusops.mobile.service;

import android.content.Context;

import com.firebase.client.ChildEventListener;
import com.firebase.client.Firebase;
import com.telvonor.mimusops.mobile.utils.ImsSession;
import com.telvonor.mimusops.mobile.utils.Log;

public class FireBaseUtils {

    static final String TAG = "FireBaseUtils";

    static Firebase firebase;

    public static final String SUB_DIR = "ims_post";

    public static void init() {
        // The reference is created only once. Later calls keep the first URL, which is read from
        // the system property or else from the default given here.
        if (firebase == null)
            firebase = new Firebase(System.getProperty("mimusops.firebase.url", "https://placeholder-project.example/"));
    }

    public static void addChildEventListener(ChildEventListener eventListener, String topic) {
        Log.i(TAG, " register to topic " + SUB_DIR + "/" + topic);
        // The listener is attached to the path "ims_post/<topic>". removeChildEventListener must
        // be given the same listener and topic to detach it.
        firebase.child(SUB_DIR + "/" + topic).addChildEventListener(eventListener);
    }

    public static void removeChildEventListener(ChildEventListener eventListener, String topic) {
        firebase.child(SUB_DIR + "/" + topic).removeEventListener(eventListener);
    }

    public static String addTypingEvent(String topic, Context c) {
        Firebase typingRef = firebase.child(SUB_DIR)
                .child(topic).child("list_typing");

        String userName = ImsSession.get_instance(c).getStringParameter("user_pseudo");
        // push adds a child with a generated unique key, so each call adds a separate marker, even
        // for the same user name. The returned key is what removeTypingEvent needs.
        Firebase newRef = typingRef.child("_typingList").push();
        newRef.setValue(userName);
        return newRef.getKey();
    }

    public static void removeTypingEvent(String topic, Context c, String key) {

        // Deletes only the marker whose key addTypingEvent returned. Other markers under the same
        // topic stay.
        firebase.child(SUB_DIR)
                .child(topic).child("list_typing")
                .child("_typingList").child(key).removeValue();

    }

}
