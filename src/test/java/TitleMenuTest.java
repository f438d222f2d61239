/*
 * Drives the title menu through the Phone harness. It checks that the six entries wrap under the
 * arrow and number keys, that entries 2 to 4 open their screens and come back still selected, and
 * that entry 5 stops the loop.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

class TitleMenuTest extends Phone {
    @Test
    void entriesWrapAndOpenTheirScreens() {
        toTitle();
        press(UP);
        assertEquals(5, (Integer) field("selectedIndex"), "up from the first entry wraps to the last");
        // The '2' key moves up as UP does, so 5 becomes 4; the '8' key below moves down.
        press('2');
        assertEquals(4, (Integer) field("selectedIndex"));
        press(DOWN);
        press('8');
        assertEquals(0, (Integer) field("selectedIndex"), "down from the last entry wraps to the first");

        // Each pair is {entry, state it opens}; the right soft key must then return to state 2 on
        // that same entry.
        int[][] opens = {{2, 13}, {3, 6}, {4, 5}};
        for (int[] entry : opens) {
            select(entry[0], DOWN);
            press(FIRE);
            assertEquals(entry[1], state());
            press(RIGHT_SOFT);
            assertEquals(2, state());
            assertEquals(entry[0], (Integer) field("selectedIndex"));
        }

        // The loop leaves entry 4 selected, so one DOWN reaches entry 5.
        press(DOWN);
        press(LEFT_SOFT);
        assertEquals(5, (Integer) field("selectedIndex"));
        waitFor(() -> !(Boolean) field("running"), 5);
        assertFalse((Boolean) field("running"), "entry 5 ends the game loop and the MIDlet");
    }
}
