// Stand-in for Firebase Analytics, which is not served here: it sends nothing; a holds the events logged.
package com.google.firebase.analytics;

import android.content.Context;

import q4.m2_2;

public final class FirebaseAnalytics {

    public final m2_2 a = new m2_2();

    public static FirebaseAnalytics getInstance(Context context) {
        return new FirebaseAnalytics();
    }
}
