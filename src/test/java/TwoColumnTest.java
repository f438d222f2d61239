/*
 * Checks the list the script opens at point 12: up and down move by two, left and right by one,
 * and Fire passes the pick into script memory.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class TwoColumnTest extends Phone {
    /** Script memory: the listing's third word after the three reserved ones. */
    static final int PICK = 5;

    @Test
    void upDownMoveByTwoLeftRightByOneClampedAtTheEnds() {
        newGame();
        playTo(12);
        // There are five entries, 0 to 4, so DOWN or RIGHT from 4 stays at 4 and LEFT from 0 stays
        // at 0.
        int[][] moves = {{DOWN, 2}, {DOWN, 4}, {DOWN, 4}, {RIGHT, 4}, {LEFT, 3}, {UP, 1}, {UP, 0}, {LEFT, 0}, {RIGHT, 1}};
        for (int[] move : moves) {
            press(move[0]);
            assertEquals(move[1], (Integer) field("selectedIndex"));
        }
        press(FIRE);
        sync();
        assertEquals(1, memory(PICK), "Fire gives the entry to the script");
    }
}
