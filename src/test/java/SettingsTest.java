import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class SettingsTest extends Phone {
    @Test
    void togglesSoundAndHallAnimationThenBackKeyLeaves() {
        toSettings();
        press(DOWN);
        assertEquals(1, (Integer) field("selectedIndex"));
        press(FIRE);
        assertEquals(1, config(45));
        press(LEFT_SOFT);
        assertEquals(0, config(45));
        press(UP);
        assertEquals(0, (Integer) field("selectedIndex"));

        // first visit: the right soft key opens the title menu with music 3
        press(RIGHT_SOFT);
        assertEquals(2, state());
        assertEquals(3, (Integer) field("currentTrack"));
        waitFor(Phone::musicPlaying, 10);

        // title entry 2 opens settings; sound off stops the music, on starts it again
        press(DOWN);
        press(DOWN);
        press(FIRE);
        assertEquals(13, state());
        press(FIRE);
        assertFalse((Boolean) field("soundOn"));
        assertFalse(musicPlaying());
        press(LEFT_SOFT);
        assertTrue((Boolean) field("soundOn"));
        waitFor(Phone::musicPlaying, 10);

        // later visits: back returns to where settings was opened, on its entry
        press(RIGHT_SOFT);
        assertEquals(2, state());
        assertEquals(2, (Integer) field("selectedIndex"));
    }
}
