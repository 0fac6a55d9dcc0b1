// Stand-in for Google Play services' GCM network manager TaskParams (play-services-gcm is not
// served): what a GcmTaskService is told when one of its tasks runs.
package com.google.android.gms.gcm;

public class TaskParams {
    private final String tag;

    public TaskParams(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }
}
