/*
 * Stand-in for Firebase Cloud Messaging, whose token comes from Google Play services and Google's servers,
 * neither of which exists here. It has only the members that FairFarePushPlugin calls.
 */
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.io.IOException;
import java.util.UUID;

public class FirebaseMessaging {
    private final FirebaseApp app;

    private FirebaseMessaging(FirebaseApp app) {
        this.app = app;
    }

    /** Throws IllegalStateException while the default FirebaseApp is not initialized. */
    public static FirebaseMessaging getInstance() {
        return new FirebaseMessaging(FirebaseApp.getInstance());
    }

    /** This install's token, made once and kept; fails while the device has no connected network. */
    public Task<String> getToken() {
        Context context = app.getApplicationContext();
        NetworkInfo network = context.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
        if (network == null || !network.isConnected()) {
            return Tasks.forException(new IOException("SERVICE_NOT_AVAILABLE"));
        }
        SharedPreferences prefs = context.getSharedPreferences("com.google.firebase.messaging", Context.MODE_PRIVATE);
        String token = prefs.getString("token", null);
        if (token == null) {
            token = app.getOptions().getGcmSenderId() + ":" + UUID.randomUUID();
            prefs.edit().putString("token", token).apply();
        }
        return Tasks.forResult(token);
    }
}
