/*
 * Opens help and about from the title menu (entries 3 and 4, states 6 and 5) with their texts
 * tripled. It checks that help's lines wrap while about's stay whole. Scrolling must stop at the
 * first line and the last page, and the scrollbar thumb must move. The right soft key returns to
 * the title on the same entry.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class HelpAboutTest extends Phone {
    /** The top of the scrollbar thumb, found by its colour in column 236. */
    static int thumbTop() {
        javax.microedition.lcdui.Image image = frame();
        // Scans rows 6 to 304 and returns the first one in the thumb's colour, or -1 when no row
        // has it.
        for (int y = 6; y < 305; y++) {
            if (pixel(image, 236, y) == 13024883) return y;
        }
        return -1;
    }

    @Test
    void textWrapsAndScrollsWithinItsLength() {
        toTitle();
        // three times the text, so that it runs past the frame whatever the host's font
        screen.helpText = screen.helpText + "\n" + screen.helpText + "\n" + screen.helpText;
        screen.aboutText = screen.aboutText + "\n" + screen.aboutText + "\n" + screen.aboutText;
        int[][] screens = {{3, 6}, {4, 5}};
        for (int[] entry : screens) {
            select(entry[0], DOWN);
            press(FIRE);
            assertEquals(entry[1], state());
            sync();
            String text = entry[1] == 6 ? screen.helpText : screen.aboutText;
            int lines = screen.lineCount;
            if (entry[1] == 6) {
                assertTrue(lines > text.split("\n", -1).length, "long lines wrap inside the frame");
            } else {
                assertEquals(text.split("\n", -1).length, lines, "short lines stay whole");
            }
            int top = thumbTop();
            press(UP);
            assertEquals(0, screen.scrollPos, "up stops at the first line");
            press(DOWN);
            assertEquals(1, screen.scrollPos);
            sync();
            assertTrue(thumbTop() > top, "the scrollbar follows");
            for (int i = 0; i < lines; i++) press(DOWN);
            // The last scroll position is lineCount minus visibleLines: 30 lines with 12 visible
            // stop at 18, so the last page stays full.
            assertEquals(lines - screen.visibleLines, screen.scrollPos, "down stops at the last page");
            press(RIGHT_SOFT);
            assertEquals(2, state());
            assertEquals(entry[0], (Integer) field("selectedIndex"));
        }
    }
}
