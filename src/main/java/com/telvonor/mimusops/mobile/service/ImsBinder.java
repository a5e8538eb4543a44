/*
 * Binder base class whose getService returns null unless a subclass overrides it.
 */
package com.telvonor.mimusops.mobile.service;

import android.app.Service;
import android.os.Binder;

public abstract class ImsBinder extends Binder {

    public Service getService() {
        return null;
    }
}
