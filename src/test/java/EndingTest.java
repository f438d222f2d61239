/*
 * Follows the path to ending 2. Up wraps the first choice list's cursor to its last entry, which
 * returns to the title. A second new game wins the fight with two hits and passes state 20 to the
 * ending screen (state 17), where Fire brings back the title and its music.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class EndingTest extends Phone {
    @Test
    void theRightPathEndsInEndingTwoAndFireReturnsToTheTitle() {
        newGame();
        // the first choice list's last entry runs action 45
        playTo(10);
        ticks(5);
        press(UP);
        press(FIRE);
        sync();
        assertEquals(2, state(), "action 45 returns to the title");
        assertNotNull(((Object[][]) field("images"))[0], "with the title's images");

        select(0, UP);
        press(FIRE);
        toFight();
        hitBack();
        hitBack();
        playTo(20);
        ticks(11);
        press(FIRE);
        playTo(17);
        assertEquals(2, (Integer) field("endingIndex"));
        sync();
        assertTrue(screen.lineCount > 1, "the ending text is drawn wrapped in the frame");
        press(FIRE);
        assertEquals(2, state());
        assertEquals(3, (Integer) field("currentTrack"), "the title's music");
    }
}
