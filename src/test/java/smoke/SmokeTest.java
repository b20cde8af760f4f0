package smoke;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void strings() {
        assertEquals("No internet connection", RuntimeEnvironment.getApplication().getString(RuntimeEnvironment.getApplication().getResources().getIdentifier("no_internet", "string", "fieldforce.droid")));
    }
}
