/*
 * Launches MainActivity under Robolectric and plays the page's side of a FairFarePush.register()
 * call for the other tests. launch comes first: it sets up the WebView package and, if asked,
 * Firebase before the activity starts. register then posts the bridge message, answers the
 * permission prompt and waits for the JS reply.
 */
package as.komasi.fairfare;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;
import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** Starts the app with Robolectric as its Android host: mvn test -Dtest=Start */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * The JSON the page's bridge posts for a plugin call: callbackId 1 ties the reply to this
     * call, and options is empty.
     */
    static final String REGISTER = "{\"type\":\"message\",\"callbackId\":\"1\",\"pluginId\":\"FairFarePush\","
            + "\"methodName\":\"register\",\"options\":{}}";

    @Test
    public void start() throws InterruptedException {
        MainActivity activity = launch(true);
        Bridge bridge = activity.getBridge();
        System.out.println("Loaded: " + shadowOf(bridge.getWebView()).getLastLoadedUrl());
        System.out.println("FairFarePush registered: " + (bridge.getPlugin("FairFarePush") != null));
        System.out.println("FairFarePush.register() answered: " + register(activity, true));
    }

    /** Android's start of MainActivity, with the device's WebView and, if asked, Firebase's provider. */
    static MainActivity launch(boolean firebase) {
        // Robolectric has no installed WebView, so a package is set for the activity's lookup to
        // find.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // FirebaseApp's instances outlive a Robolectric test.
        FirebaseApp.clearInstancesForTest();
        if (firebase) {
            // Running the provider under this authority initializes the default FirebaseApp as app
            // startup does on a device.
            Robolectric.setupContentProvider(FirebaseInitProvider.class, "as.komasi.fairfare.firebaseinitprovider");
        }
        return Robolectric.setupActivity(MainActivity.class);
    }

    /** Posts the page's FairFarePush.register() call, answers the permission dialog and returns the reply to JS. */
    static String register(MainActivity activity, boolean grant) throws InterruptedException {
        ShadowWebView webView = shadowOf(activity.getBridge().getWebView());
        ((MessageHandler) webView.getJavascriptInterface("androidBridge")).postMessage(REGISTER);
        boolean asked = false;
        // Polls up to 400 times, 25 ms apart, so about ten seconds. The sleep lets work off the
        // main thread progress, and idling runs what was posted to the main looper.
        for (int i = 0; i < 400; i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
            PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            // asked ensures the prompt is answered once, though the last request stays visible on
            // later passes.
            if (request != null && !asked) {
                asked = true;
                int[] results = new int[request.requestedPermissions.length];
                Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
                // Granting in the shadow application makes later permission checks agree with the
                // results passed to the activity.
                if (grant) shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
            }
            // The bridge answers by evaluating JavaScript, so the first evaluated script is taken
            // as the reply.
            String reply = webView.getLastEvaluatedJavascript();
            if (reply != null) return reply;
        }
        // Null means no reply came within the polling window.
        return null;
    }
}
