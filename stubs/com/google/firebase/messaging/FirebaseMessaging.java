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

    public static FirebaseMessaging getInstance() { return INSTANCE; }

    /** Auto-init only makes the real service fetch a token at start-up; here getToken makes one. */
    public void setAutoInitEnabled(boolean enabled) { }

    public synchronized void deleteToken() { token = null; }

    public synchronized Task<String> getToken() {
        if (token == null) token = UUID.randomUUID().toString();
        return new Task<>(token);
    }
}
