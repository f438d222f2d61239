/*
 * Runs one fight to a loss and checks each way the two health values change. The curtain opens
 * with the fight's music, and a correct four-digit answer hurts the enemy. A 0 during the dodge
 * prompt saves the player, while a wrong digit and a time-out each cost the player a point. The
 * loss leads to ending 0 with the earlier music restored.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class FightTest extends Phone {
    /**
     * The colours of the full player and enemy bars; once a bar shrinks, the sampled pixel shows
     * some other colour.
     */
    static final int PLAYER_BAR = 0xF19E96, ENEMY_BAR = 0x96B6F1;

    /**
     * fightPhase as the waits below use it: 1 waits for the player's digits, 2 is the enemy's
     * attack, and 3 follows the lost point that ends the fight.
     */
    static int mode() {
        return (Integer) field("fightPhase");
    }

    @Test
    void digitsHitDodgesSaveTimeoutsCostAndALostFightEndsInEndingZero() {
        newGame();
        toFight();
        assertEquals(0, config(18), "the script's level");
        assertEquals(-1, config(41), "and hit limit");
        assertEquals(6, (Integer) field("currentTrack"), "the fight's music");
        assertTrue((Boolean) field("curtainActive"));
        int width = (Integer) field("curtainWidth");
        sync();
        assertTrue((Integer) field("curtainWidth") > width, "the curtain opens");
        waitFor(() -> !(Boolean) field("curtainActive"), 10);
        assertEquals(PLAYER_BAR, pixel(frame(), 20, 220));
        assertEquals(ENEMY_BAR, pixel(frame(), 220, 220));

        hitBack();
        assertEquals(1, (Integer) field("enemyHp"), "four digits in order hit the enemy");
        assertNotEquals(ENEMY_BAR, pixel(frame(), 220, 220), "its bar shrinks");

        // the enemy's turn: 0, pressed while the dodge prompt shows, dodges the blow
        waitFor(() -> mode() == 2 && (Integer) field("attackTimer") >= (20 << 2) - 5, 15);
        press('0');
        assertTrue((Boolean) field("dodgeActive"));
        waitFor(() -> mode() == 1, 20);
        assertEquals(2, (Integer) field("playerHp"), "the dodged blow cost nothing");

        // a wrong digit gives the enemy its turn, and this blow lands
        waitFor(() -> (Integer) field("phaseTicks") > 1, 5);
        int[] digits = (int[]) field("answerSequence");
        // Any digit other than the first one asked for is wrong: 2 if the answer starts with 1,
        // otherwise 1.
        press(digits[0] == '1' ? '2' : '1');
        assertEquals(2, mode());
        waitFor(() -> mode() == 1, 20);
        assertEquals(1, (Integer) field("playerHp"));
        assertNotEquals(PLAYER_BAR, pixel(frame(), 20, 220), "the player's bar shrinks");

        // waiting out the time limit costs the last point: the fight is lost
        waitFor(() -> mode() == 3, 10);
        assertEquals(0, (Integer) field("playerHp"));
        playTo(17);
        assertEquals(0, (Integer) field("endingIndex"), "a lost fight leads to ending 0");
        assertEquals(5, (Integer) field("currentTrack"), "the music from before the fight came back");
    }
}
