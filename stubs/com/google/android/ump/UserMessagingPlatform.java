// Stand-in for Google UMP consent (user-messaging-platform), which is not served on Maven Central.
package com.google.android.ump;

import android.content.Context;

public class UserMessagingPlatform {
    public static ConsentInformation getConsentInformation(Context context) {
        return new ConsentInformation(context);
    }
}
