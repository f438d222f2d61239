/*
 * Checks Continue, the title's second entry, which starts at the intro when there is no save.
 * After a game passes its save point with the pick set to 3, the checkpoint and pick words are
 * zeroed. Continue then brings back the dialogue after the save point and restores both words.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class SaveContinueTest extends Phone {
    /** Script memory: checkpoint, clues and pick, the listing's first three words. */
    static final int CHECKPOINT = 3, PICK = 5;

    /**
     * The pause menu opens on entry 0, so Up wraps straight to quit, entry 4.
     */
    static void quitToTitle() {
        screen.hideNotify();
        select(4, UP);
        press(FIRE);
        assertEquals(2, state());
    }

    @Test
    void continueResumesAfterTheSavePointWithTheSavedVariables() {
        toTitle();
        press(DOWN);
        press(FIRE);
        waitFor(() -> state() == 21, 10);
        assertEquals(0, config(30), "with no save Continue starts from the beginning");

        quitToTitle();
        press(FIRE);
        playTo(12);
        press(RIGHT);
        press(RIGHT);
        press(RIGHT);
        press(FIRE);
        playTo(9);
        assertEquals(1, memory(CHECKPOINT));
        assertEquals(3, memory(PICK));

        quitToTitle();
        char[] memory = (char[]) field("scriptMemory");
        // Zeroing these words shows that Continue reloads them from the save rather than keeping
        // what the run left.
        memory[CHECKPOINT] = 0;
        memory[PICK] = 0;
        press(DOWN);
        press(FIRE);
        waitFor(() -> state() == 9 && !(Boolean) field("newPagePending"), 10);
        assertTrue(new String(((char[][]) field("charRows"))[0]).startsWith("存档之后"), "the dialogue after the save point");
        assertEquals(1, memory(CHECKPOINT));
        assertEquals(3, memory(PICK), "the saved variables are back");
    }
}
