// Stand-in for Google Play services' GoogleApiAvailability (play-services-base). The real one
// looks for the Play services app on the device, which no host here has; the Play services this
// app calls are the stand-ins beside this file, so they are always there: SUCCESS (0).
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return 0; // ConnectionResult.SUCCESS
    }
}
