/*
 * Starts a new game and checks the intro text (state 21). It scrolls up one pixel a tick, and five
 * more in a tick with Up held. Fire ends it (state 3), and the script then reaches the first
 * scene.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class IntroTest extends Phone {
    @Test
    void storyTextScrollsUpFasterWithUpAndFireEndsIt() {
        newGame();
        waitFor(() -> state() == 21, 10);
        sync();
        int y = (Integer) field("introScrollY");
        sync();
        assertEquals(y - 1, (Integer) field("introScrollY"), "the text moves up a pixel a tick");
        screen.keyPressed(UP);
        sync();
        screen.keyReleased(UP);
        assertEquals(y - 1 - 5, (Integer) field("introScrollY"), "up moves it five");
        press(FIRE);
        assertEquals(3, state());
        waitFor(() -> state() == 8, 10);
        assertTrue((Integer) field("spriteCount") > 0, "the script went on to the first scene");
    }
}
