package ui_Controller.ui_StartMode;

import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void appIsModeMain() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof UI_ModeMain);
    }
}
