/*
 * Starts a game with the sound switched off in settings. It checks that the story music is named
 * but not played, that the transition in runs down to zero, and that the music follows the pause
 * menu's sound setting and actions 61 and 40.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class TransitionMusicTest extends Phone {
    @Test
    void transitionsRunOutAndMusicHonoursSoundOff() {
        toSettings();
        press(FIRE);
        assertFalse((Boolean) field("soundOn"), "sound off");
        // Settings was opened from the start-up, so the right soft key leads to the title menu,
        // and Fire there starts the game.
        press(RIGHT_SOFT);
        press(FIRE);
        waitFor(() -> state() == 21, 10);
        assertEquals(5, (Integer) field("currentTrack"), "action 40 names the story music");
        assertFalse(musicPlaying(), "but plays nothing with the sound off");

        playTo(8);
        assertEquals(0, config(19));
        waitFor(() -> state() == 3, 5);
        assertEquals(0, config(1), "the transition in ran its steps out");
        playTo(7);
        assertEquals(1, config(19));

        // sound on from the pause menu; resuming starts the music
        screen.hideNotify();
        press(DOWN);
        press(FIRE);
        assertEquals(14, state());
        press(FIRE);
        press(RIGHT_SOFT);
        select(0, UP);
        press(FIRE);
        assertEquals(7, state());
        waitFor(Phone::musicPlaying, 10);

        // The music is playing at this point, so a false result here shows that action 61 stopped
        // it.
        playTo(10);
        assertFalse(musicPlaying(), "action 61 stops the music");
        playTo(9);
        waitFor(Phone::musicPlaying, 10);
        assertTrue(musicPlaying(), "action 40 plays it again");
    }
}
