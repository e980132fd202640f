/*
 * Keeps the running Application in a static field so getAppContext can hand it out anywhere, and
 * initializes the Aria and utility libraries at startup.
 */
package com.dorvonor.easyriding;

import android.app.Application;
import android.content.Context;

import com.arialyy.aria.core.Aria;
import com.blankj.utilcode.util.Utils;

public class RNDApplication extends Application {
    private static RNDApplication instance;
    private String defaultCode;

    @Override
    public void onCreate() {
         super.onCreate();
         instance = this;
         defaultCode = "00";


        Aria.init(this);
        Utils.init(this);
    }

    /**
     * Returns null until onCreate has run.
     */
    public static Context getAppContext() {
        return instance;
    }
}
