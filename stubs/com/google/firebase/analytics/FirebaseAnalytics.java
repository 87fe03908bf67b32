// Stand-in for Firebase Analytics (com.google.firebase:firebase-analytics): records nothing and sends nothing.
package com.google.firebase.analytics;

import android.content.Context;

public final class FirebaseAnalytics {

    private static FirebaseAnalytics instance;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null)
            instance = new FirebaseAnalytics();
        return instance;
    }

    /**
     * Ignored here; Firebase attaches it to later events.
     */
    public void setUserProperty(String name, String value) {
    }
}
