// Stand-in for Google Mobile Ads, a Google service that can't be had here: nothing to initialize.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    public static void initialize(Context context, String applicationCode) {
    }
}
