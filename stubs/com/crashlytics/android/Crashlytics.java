// Stand-in for Crashlytics (Fabric/Crashlytics is not served; a plain stand-in): the crash
// reporting kit handed to Fabric.with. It reports nothing.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
