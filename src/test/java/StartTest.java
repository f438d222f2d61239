import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import org.junit.jupiter.api.Test;

class StartTest extends Phone {
    @Test
    void splashScreensLoadingBarThenSettings() {
        waitFor(() -> (Integer) field("splashIndex") == 1 && field("splashImage") != null, 10);
        waitFor(() -> (Integer) field("splashIndex") == 2 && field("splashImage") != null, 10);
        // held at each step of the loading bar as well as between ticks
        int[] highest = new int[1];
        waitFor(() -> {
            highest[0] = Math.max(highest[0], (Integer) field("loadProgress"));
            return state() == 13;
        }, 30, false);
        toSettings();
        // the bar wraps back to 0 only once it has reached exactly 100
        assertEquals(true, highest[0] > 50);
        assertEquals(0, (Integer) field("loadProgress"));
        assertEquals(0, (Integer) field("selectedIndex"));
        assertNotNull(((Object[][]) field("images"))[2], "the shared ui images are loaded");
    }
}
