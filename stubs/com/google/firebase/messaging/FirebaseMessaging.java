/*
 * Stand-in for Firebase Cloud Messaging, whose push service cannot be reached here: it holds this
 * device's token, makes one when none is held and drops it on deleteToken. Nothing is pushed.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public final class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private String token;
    private boolean autoInit;

    public static FirebaseMessaging getInstance() { return INSTANCE; }

    public synchronized void setAutoInitEnabled(boolean enabled) { autoInit = enabled; }

    public synchronized void deleteToken() { token = null; }

    public synchronized Task<String> getToken() {
        if (token == null) token = UUID.randomUUID().toString();
        return new Task<>(token);
    }
}
