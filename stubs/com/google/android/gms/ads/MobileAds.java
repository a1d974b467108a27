// Stand-in for Google Mobile Ads (play-services-ads), which is not served on Maven Central.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context) {
    }
}
