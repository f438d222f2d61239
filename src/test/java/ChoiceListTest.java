/*
 * Plays a new game to its first choice list (state 10) and reads GameScreen's private fields to
 * check four things. Up and Down wrap selectedIndex over three entries. Left and Right page a long
 * entry up to its last page. Fire branches to that entry's dialogue. A list left alone lets its
 * timer pick the entry under the cursor.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ChoiceListTest extends Phone {
    /** Script memory: the listing's second word after the three reserved ones. */
    static final int CLUES = 4;

    @Test
    void entriesPageWrapAndChooseAndTheTimerTakesTheCurrentOne() {
        newGame();
        playTo(10);
        ticks(5);
        press(UP);
        assertEquals(2, (Integer) field("selectedIndex"), "up from the first entry wraps");
        press(DOWN);
        press(DOWN);
        assertEquals(1, (Integer) field("selectedIndex"), "down from the last entry wraps");
        // linePages is read once and kept, and page[1] follows entry 1 after each press, so the
        // screen changes this same array in place.
        int[] page = (int[]) field("linePages");
        press(RIGHT);
        assertEquals(1, page[1], "right shows the long entry's next page");
        press(RIGHT);
        assertEquals(1, page[1], "and stops at its last");
        press(LEFT);
        assertEquals(0, page[1]);
        press(FIRE);
        sync();
        assertEquals(9, state(), "the script branches to the long entry's dialogue");
        waitFor(() -> !(Boolean) field("newPagePending"), 5);
        assertTrue(new String(((char[][]) field("charRows"))[0]).startsWith("这条长选项"));

        playTo(10);
        ticks(5);
        press(DOWN);
        // The cursor starts on entry 0, Down moves it to entry 1 and no Fire follows, so the
        // timer's pick leaves 1 in the clues word.
        waitFor(() -> state() != 10, 10);
        sync();
        assertEquals(1, memory(CLUES), "the timer ran out and took the current entry");
    }
}
