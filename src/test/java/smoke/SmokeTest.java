package smoke;

import static org.junit.Assert.assertEquals;

import beldaza.Platform_PeriodicService;
import mono.android.ManagedPeer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void service() {
        ManagedPeer.calls.clear();
        Robolectric.buildService(Platform_PeriodicService.class).create().startCommand(0, 7);
        assertEquals("n_onCreate", ManagedPeer.calls.get(0).method);
        assertEquals(7, ManagedPeer.calls.get(1).arguments.get(2));
    }
}
