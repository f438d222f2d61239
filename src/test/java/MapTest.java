/*
 * Plays to the map (state 19) and checks the cursor, which moves eight pixels a tick while a
 * direction is held and stops at 0 and 228 across and 0 and 180 down. Fire away from a place does
 * nothing, and drifting items move one pixel a tick. Hovering place 0 makes the cursor bob and
 * shows its name, and Fire there continues the script.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import org.junit.jupiter.api.Test;

class MapTest extends Phone {
    static int x() {
        return (Integer) field("mapCursorX");
    }

    static int y() {
        return (Integer) field("mapCursorY");
    }

    /**
     * Keeps key down for the given number of ticks; press holds it for only one.
     */
    static void hold(int key, int ticks) {
        screen.keyPressed(key);
        ticks(ticks);
        screen.keyReleased(key);
    }

    @Test
    void cursorMovesItemsDriftAndFireOnAPlaceGoesOn() {
        newGame();
        playTo(19);
        ticks(3);
        int x = x();
        hold(RIGHT, 3);
        assertEquals(x + 24, x(), "8 pixels a tick while held");
        hold(LEFT, 10);
        assertEquals(0, x(), "stops at the left edge");
        hold(UP, 3);
        assertEquals(0, y(), "and at the top");
        hold(RIGHT, 40);
        hold(DOWN, 30);
        assertEquals(228, x());
        assertEquals(180, y(), "and at the bottom right");
        assertEquals(-1, (Integer) field("hoveredPlace"));
        // The name strip's colours with no place under the cursor, compared later to see a name
        // appear.
        int[] nothing = region(10, 205, 100, 16);
        press(FIRE);
        assertEquals(19, state(), "Fire away from the places does nothing");

        // an item starts now and then and drifts across
        int[][] items = (int[][]) field("driftingItems");
        waitFor(() -> Arrays.stream(items).anyMatch(item -> item[2] == 20 && item[0] > 2), 60);
        int moving = 0;
        while (items[moving][2] != 20) moving++;
        int itemX = items[moving][0];
        sync();
        assertEquals(itemX + 1, items[moving][0]);

        // over place 0, the palace, the cursor bobs and the name shows below
        hold(LEFT, 20);
        hold(UP, 20);
        press(RIGHT);
        assertEquals(0, (Integer) field("hoveredPlace"));
        assertTrue((Boolean) field("cursorOverPlace"), "the cursor bobs");
        assertNotEquals(Arrays.hashCode(nothing), Arrays.hashCode(region(10, 205, 100, 16)), "the name shows");
        press(FIRE);
        playTo(9);
        assertFalse(new String(((char[][]) field("charRows"))[0]).isBlank(), "the script went on with place 0");
        playTo(19);
    }
}
