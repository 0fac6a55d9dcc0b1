// Stand-in for Firebase's FirebaseInstanceId (the old firebase-iid API is not served). There is no
// Firebase server to issue a registration token, so the instance makes one random token for the
// process and hands it out on every getToken().
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private final String token = UUID.randomUUID().toString().replace("-", "");

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public String getToken() {
        return token;
    }
}
