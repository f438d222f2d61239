/*
 * Plays a new game to its first dialogue page (state 9) and checks the reveal of one character a
 * tick. It also checks the script's inline codes for the speaker, a printed number, a coloured
 * cell and the speaker's frame, and that the left soft key opens the pause menu. The first Fire
 * completes a page, the second turns it, and a held Fire repeats until the dialogue leaves for
 * state 3.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class DialogueTest extends Phone {
    /**
     * Joins every row of charRows into one string, so a check finds text wherever the page wrapped
     * it.
     */
    static String page() {
        StringBuilder text = new StringBuilder();
        for (char[] row : (char[][]) field("charRows")) text.append(row);
        return text.toString();
    }

    @Test
    void textTypesOutAndFireCompletesTurnsAndCloses() {
        newGame();
        playTo(9);
        sync();
        // Reads revealedChars twice with one sync between them, so the difference is exactly one
        // tick's reveal.
        int typed = (Integer) field("revealedChars");
        sync();
        assertEquals(typed + 1, (Integer) field("revealedChars"), "one more character a tick");
        assertEquals(0, config(6), "%a names the speaker");
        assertTrue(page().contains("125"), "@ prints the number: " + page());
        assertEquals(9646616, ((int[][]) field("highlightCells"))[0][2], "*1 colours a cell");
        assertEquals(0, config(7), "#0 sets the speaker's frame");

        press(LEFT_SOFT);
        assertEquals(4, state(), "the left soft key opens the pause menu");
        press(FIRE);
        assertEquals(9, state());

        press(FIRE);
        assertEquals(200, (Integer) field("revealedChars"), "the first Fire completes the page");
        waitFor(() -> (Boolean) field("pageFullyShown"), 5);
        press(FIRE);
        sync();
        assertTrue(page().startsWith("第二页"), "the second Fire turns the page at $: " + page());
        assertEquals(1, config(7), "#1 changes the speaker's frame");
        assertEquals(3, ((int[][]) field("spriteGroups"))[0][1], "frame 1 has a second part");

        // held, Fire repeats after six ticks and skips ahead to the end
        screen.keyPressed(FIRE);
        waitFor(() -> state() != 9, 5);
        screen.keyReleased(FIRE);
        assertEquals(3, state());
    }
}
