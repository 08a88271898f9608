/*
 * Runs the JS register flow: make sure the high-importance channel exists, on Android 13+ detour
 * through the notification permission prompt whose answer arrives in permissionResult, then
 * resolve the call with a "token" field. A refused permission, an unsuccessful token task or an
 * IllegalStateException from Firebase each resolve with a null token instead of rejecting, so JS
 * must check for null.
 */
package as.komasi.fairfare;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;
import com.google.firebase.messaging.FirebaseMessaging;

/**
 * Capacitor plugin that creates the ride-offer notification channel and returns the device's
 * FCM token to JS, asking for the notification permission first on Android 13+.
 */
@CapacitorPlugin(
    name = "FairFarePush",
    permissions = {
        @Permission(alias = "notifications", strings = { "android.permission.POST_NOTIFICATIONS" })
    }
)
public class FairFarePushPlugin extends Plugin {
    // Must equal the alias in the @Permission annotation, or permission lookups and requests fail.
    static final String NOTIFICATIONS = "notifications";
    private static final String CHANNEL_ID = "ride_offers";

    /** Called from JS: request permission (Android 13+), then fetch + return the FCM token. */
    @PluginMethod
    public void register(PluginCall call) {
        createChannel();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && getPermissionState(NOTIFICATIONS) != PermissionState.GRANTED) {
            // The callback is found by this string name, so renaming permissionResult breaks the
            // flow.
            requestPermissionForAlias(NOTIFICATIONS, call, "permissionResult");
        } else {
            resolveToken(call);
        }
    }

    // Invoked after the user answers the prompt.
    @PermissionCallback
    private void permissionResult(PluginCall call) {
        if (getPermissionState(NOTIFICATIONS) != PermissionState.GRANTED) {
            call.resolve(new JSObject().put("token", null));
            return;
        }
        resolveToken(call);
    }

    private void resolveToken(PluginCall call) {
        try {
            // The token arrives asynchronously; the call is resolved inside the listener, not when
            // this method returns.
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
                JSObject out = new JSObject();
                out.put("token", task.isSuccessful() ? task.getResult() : null);
                call.resolve(out);
            });
        } catch (IllegalStateException e) {
            // FirebaseApp not initialized.
            call.resolve(new JSObject().put("token", null));
        }
    }

    private void createChannel() {
        // Notification channels exist only from API 26.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = getContext().getSystemService(NotificationManager.class);
        if (nm == null) return;
        NotificationChannel ch = new NotificationChannel(
                CHANNEL_ID, getContext().getString(R.string.push_channel_ride_offers),
                NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription(getContext().getString(R.string.push_channel_ride_offers_desc));
        // Re-creating an existing channel only updates its name and description, so repeated
        // register calls keep user-changed importance.
        nm.createNotificationChannel(ch);
    }
}
