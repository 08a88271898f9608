/*
 * Drives FairFarePush.register() through Start, which launches MainActivity and posts the call as
 * the page would, then checks the reply sent back to JS and the ride_offers notification channel.
 * The channel is expected whether permission is granted or denied. The reply is expected to
 * resolve with empty data when permission is denied, Firebase is not started or the device is
 * offline.
 */
package as.komasi.fairfare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** FairFarePush.register() as the page calls it through the bridge. */
@RunWith(RobolectricTestRunner.class)
public class FairFarePushPluginTest {
    /** Resolved, not rejected, with no token in its data. */
    private static final String NO_TOKEN = "\"success\":true,\"data\":{}";

    @Test
    public void grantedCreatesChannelAndAnswersWithToken() throws InterruptedException {
        MainActivity activity = Start.launch(true);
        String reply = Start.register(activity, true);
        // Only the prefix is compared because getToken appends a random UUID after the sender id
        // and colon.
        assertTrue(reply, reply.contains("\"success\":true,\"data\":{\"token\":\"123456789000:"));
        assertRideOffersChannel(activity);
    }

    @Test
    public void deniedCreatesChannelAndAnswersWithoutToken() throws InterruptedException {
        MainActivity activity = Start.launch(true);
        String reply = Start.register(activity, false);
        assertTrue(reply, reply.contains(NO_TOKEN));
        assertRideOffersChannel(activity);
    }

    @Test
    public void answersWithoutTokenWhenFirebaseIsNotStartedOrOffline() throws InterruptedException {
        // Without Firebase's provider there is no default FirebaseApp, so
        // FirebaseMessaging.getInstance() throws IllegalStateException, yet the reply must still
        // resolve.
        String reply = Start.register(Start.launch(false), true);
        assertTrue(reply, reply.contains(NO_TOKEN));

        MainActivity activity = Start.launch(true);
        // With no active network, getToken returns a task failed with IOException instead of a
        // token.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        reply = Start.register(activity, true);
        assertTrue(reply, reply.contains(NO_TOKEN));
    }

    private static void assertRideOffersChannel(MainActivity activity) {
        NotificationChannel channel = activity.getSystemService(NotificationManager.class).getNotificationChannel("ride_offers");
        assertEquals("Ride offers", channel.getName().toString());
        assertEquals("Notifications about new ride offers", channel.getDescription());
    }
}
