// Stand-in for Fabric (Fabric/Crashlytics is not served; a plain stand-in): with() keeps the kits
// it is given. There is no crash-reporting service here, so nothing is reported.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    private static Fabric singleton;
    private final Kit[] kits;

    private Fabric(Kit[] kits) {
        this.kits = kits;
    }

    public static synchronized Fabric with(Context context, Kit... kits) {
        if (singleton == null) {
            singleton = new Fabric(kits);
        }
        return singleton;
    }
}
