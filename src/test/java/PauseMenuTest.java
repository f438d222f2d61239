/*
 * Opens the pause menu (state 4) by hiding the canvas and checks that its five entries wrap and
 * that resume returns to the title. Entries 1 to 3 open their screens, where the right soft key
 * comes back to the same entry and the left soft key reopens the screen. Quit returns to the title
 * with its music and stateDepth back at 0.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class PauseMenuTest extends Phone {
    @Test
    void leavingTheAppOpensThePauseMenuAndItsEntriesWork() {
        toTitle();
        screen.hideNotify();
        assertEquals(4, state());
        assertEquals(0, (Integer) field("selectedIndex"));
        press(UP);
        assertEquals(4, (Integer) field("selectedIndex"), "the five entries wrap");
        press(DOWN);

        // resume returns to the screen that was left
        press(FIRE);
        assertEquals(2, state());

        int[][] opens = {{1, 14, 1}, {2, 6, 1}, {3, 5, 2}};
        for (int[] entry : opens) {
            screen.hideNotify();
            select(entry[0], DOWN);
            press(FIRE);
            assertEquals(entry[1], state());
            press(RIGHT_SOFT);
            assertEquals(4, state());
            assertEquals(entry[0], (Integer) field("selectedIndex"));
            press(LEFT_SOFT);
            assertEquals(entry[1], state());
            press(RIGHT_SOFT);
            select(0, UP);
            press(FIRE);
            assertEquals(2, state(), "resume");
        }

        // quit goes back to the title with its music
        screen.hideNotify();
        select(4, DOWN);
        press(FIRE);
        assertEquals(2, state());
        assertEquals(3, (Integer) field("currentTrack"));
        assertEquals(0, (Integer) field("stateDepth"));
    }
}
