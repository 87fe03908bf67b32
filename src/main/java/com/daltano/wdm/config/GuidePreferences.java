/*
 * Gives the private "appGuide" preferences file, kept apart from the default preferences.
 */
package com.daltano.wdm.config;

import android.content.Context;
import android.content.SharedPreferences;

public final class GuidePreferences {

    public static SharedPreferences getGuidePreferences(Context context) {
        return context.getSharedPreferences("appGuide", Context.MODE_PRIVATE);
    }
}
