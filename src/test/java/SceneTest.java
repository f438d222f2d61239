import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;
import org.junit.jupiter.api.Test;

class SceneTest extends Phone {
    @Test
    void actorsComeAndGoWithTheirEffectsAndTheViewMoves() {
        newGame();
        playTo(8);
        assertNotNull(((byte[][]) field("tileData"))[87], "action 53 loaded the background");
        Set<Integer> types = new TreeSet<>();
        boolean waveDrawn = false, shook = false, fewer = false, drawnBy32 = false, slidInRow = false, clearInMosaic = false;
        int most = 0, panned = 0;
        byte[] mosaicTile = null;
        // the game prints the trace of a fault in a tick, and goes on, or ends the run
        PrintStream err = System.err;
        ByteArrayOutputStream faults = new ByteArrayOutputStream();
        System.setErr(new PrintStream(faults, true));
        while (state() != 9 && game.isAlive()) {
            sync();
            int count = (Integer) field("spriteCount");
            int[] type = (int[]) field("spriteType");
            int[] counter = (int[]) field("spriteCounter");
            int[] x = (int[]) field("spriteX");
            int[] y = (int[]) field("spriteY");
            // the sharpening mosaic's tile gets a transparent top, where the background must show
            if (mosaicTile == null && (mosaicTile = ((byte[][]) field("tileData"))[83]) != null) {
                Arrays.fill(mosaicTile, 0, 64 * 16, (byte) 0);
            }
            clearInMosaic |= count > 8 && type[8] == 12 && counter[8] > 0 && counter[8] < 6
                    && pixel(frame(), 92, 138) == 0x6E5A46;
            // the jitter sprite 6 (alive, palette row 6) keeps its colours when action 48 moves it
            slidInRow |= count > 6 && type[6] == 10 && counter[6] == 10 && pixel(frame(), x[6] + 24, y[6] + 32) == 0x46568A;
            for (int i = 0; i < count; i++) {
                types.add(type[i]);
            }
            fewer |= count < most;
            most = Math.max(most, count);
            shook |= (Integer) field("shakePhase") == 1 && ((Integer) field("shakeOffsetX") != 0 || (Integer) field("shakeOffsetY") != 0);
            // the waving sprite 1 (palette row 1) still shows at the centre of its place
            waveDrawn |= count > 1 && type[1] == 7 && pixel(frame(), 36, 36) == 0x613997;
            drawnBy32 |= config(20) == 5 && ((int[][]) field("spriteGroups"))[5][1] > 0;
        }
        System.setErr(err);
        assertFalse(faults.toString().contains("Exception"), "the scene plays without a fault: " + faults);
        // dissolve, strips and interleave in and out, wave, mosaic both ways, jitter, scaled,
        // shape, moved, frame revealed from the middle, fades
        assertEquals(Set.of(0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 12, 13, 14, 15, 16, 17), types);
        assertTrue(waveDrawn, "the wave draws the sprite's image");
        assertTrue(slidInRow, "a moved sprite is redrawn in its own palette row");
        assertTrue(clearInMosaic, "the mosaic leaves transparent pixels clear");
        assertTrue(shook, "action 30 shakes the view");
        assertTrue(fewer, "actions 22 and 23 remove sprites");
        assertTrue(drawnBy32, "action 32 draws the group that action 26 set");
        int x = config(22);
        playTo(7);
        assertEquals(0, ((int[][]) field("spriteGroups"))[5][1], "action 52 removed group 5");
        assertEquals(x + 40 - 300, config(22), "actions 31 and 29 pan the view");
        assertEquals(0, (Integer) field("spriteCount"));
        assertNull(((byte[][]) field("tileData"))[87], "action 54 released the background");
    }
}
