// Stand-in for Google Mobile Ads (play-services-ads), which is not served on Maven Central.
package com.google.android.gms.ads.initialization;

public class InitializationStatus {
}
