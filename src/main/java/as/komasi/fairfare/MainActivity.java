package as.komasi.fairfare;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Register our FCM device-token plugin BEFORE super.onCreate() (which builds the bridge).
        registerPlugin(FairFarePushPlugin.class);
        // Moving registerPlugin below this line leaves FairFarePush unreachable from JS.
        super.onCreate(savedInstanceState);
    }
}
