// Stand-in for Google Play services' GcmNetworkManager (play-services-gcm is not served). There is
// no Play services process here to hold the schedule, so scheduling a task starts its service at
// once with ACTION_TASK_READY and the task's tag; the service (GcmTaskService) runs onRunTask.
// Execution windows, network and charging conditions are not waited for.
package com.google.android.gms.gcm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class GcmNetworkManager {
    private final Context context;

    private GcmNetworkManager(Context context) {
        this.context = context;
    }

    public static GcmNetworkManager getInstance(Context context) {
        return new GcmNetworkManager(context.getApplicationContext());
    }

    public void schedule(Task task) {
        Intent intent = new Intent(GcmTaskService.SERVICE_ACTION_EXECUTE_TASK)
                .setComponent(new ComponentName(context, task.getServiceName()))
                .putExtra(GcmTaskService.EXTRA_TAG, task.getTag());
        if (context.startService(intent) == null) {
            throw new IllegalArgumentException("service not found: " + task.getServiceName());
        }
    }
}
