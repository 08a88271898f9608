/*
 * Checks that starting MainActivity, even without Firebase's provider, puts the FairFarePush
 * plugin on the bridge for page scripts to call.
 */
package as.komasi.fairfare;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startMakesFairFarePushCallableFromJs() {
        assertNotNull(Start.launch(false).getBridge().getPlugin("FairFarePush"));
    }
}
