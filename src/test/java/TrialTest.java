/*
 * Plays a new game through a fight to the trial. It checks that the witness and tool counts come
 * from config, that the two bars are drawn, and that moving across the one witness and three tools
 * follows a fixed pattern. Judging a tool gives ending 1.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import org.junit.jupiter.api.Test;

class TrialTest extends Phone {
    @Test
    void listsComeFromScriptMemoryAndAWrongJudgementEndsInEndingOne() {
        newGame();
        toFight();
        hitBack();
        hitBack();
        playTo(20);
        sync();
        assertEquals(1, config(37), "one witness");
        assertEquals(3, config(38), "three tools");
        assertEquals(0x7978DB, pixel(frame(), 12, 165), "the left bar shows config[39]");
        assertEquals(0xEC6F67, pixel(frame(), 224, 166), "the right bar shows config[40]");
        ticks(10);

        // Captured before any move so that the later hash comparison shows the bottom line changed
        // with the selection.
        int[] witness = region(10, 205, 220, 16); // the bottom line
        // Each pair is {key, index left after it}: DOWN from 3 comes back to 1, while DOWN from 0
        // stays at 0.
        int[][] moves = {{UP, 0}, {RIGHT, 1}, {DOWN, 2}, {DOWN, 3}, {DOWN, 1}, {UP, 3}, {LEFT, 0}, {DOWN, 0}, {LEFT, 1}};
        for (int[] move : moves) {
            press(move[0]);
            assertEquals(move[1], (Integer) field("selectedIndex"));
        }
        assertNotEquals(java.util.Arrays.hashCode(witness), java.util.Arrays.hashCode(region(10, 205, 220, 16)),
                "the bottom line names the selection");
        // Index 1 is a tool rather than the witness, so this judgement is the wrong one.
        press(FIRE);
        playTo(17);
        assertEquals(1, (Integer) field("endingIndex"), "a tool instead of the witness: ending 1");
    }
}
