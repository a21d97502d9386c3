/*
 * Stores the SDK's authentication result as a boolean in private shared preferences, so it
 * persists across process restarts until it is overwritten.
 */
package com.gallatro.alglibrary;

import android.content.Context;
import android.content.SharedPreferences;

public class AlgUtils {
    private static final String FILE_NAME = "ALG_DATA";
    private static final String SDK_INIT = "SDK_INIT";


    /**
     * Read when the class first loads, so AlgSdk.init must already have set appContext.
     */
    private static SharedPreferences preferences = AlgSdk.appContext.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);


    public static boolean isSdkInit() {
        return preferences.getBoolean(SDK_INIT, false);
    }

    public static void setSdkInit(boolean isInit) {
        preferences.edit().putBoolean(SDK_INIT, isInit).apply();
    }
}
