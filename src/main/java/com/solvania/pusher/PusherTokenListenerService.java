/*
 * Reschedules device-token registration with the server whenever Firebase reports a new token.
 */
package com.solvania.pusher;

import com.google.firebase.iid.FirebaseInstanceIdService;

public class PusherTokenListenerService extends FirebaseInstanceIdService {
    @Override
    public final void onTokenRefresh() {
        PusherLogger.info("token has refreshed");
        RegisterTokenService.scheduleTokenRegistration(this);
    }
}
