/*
 * Gives the private "appSetup" preferences file, kept apart from the default preferences.
 */
package com.daltano.wdm.config;

import android.content.Context;
import android.content.SharedPreferences;

public final class SetupPreferences {

    public static SharedPreferences getSetupPreferences(Context context) {
        return context.getSharedPreferences("appSetup", Context.MODE_PRIVATE);
    }
}
