import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import org.junit.jupiter.api.BeforeAll;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts CMidlet once per test class in the headless host and presses keys on its GameScreen as
 * the host does.
 */
abstract class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static GameScreen screen;

    @BeforeAll
    static void startPhone() {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "--resizableDevice", "240", "320", "CMidlet"});
        waitFor(() -> Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof GameScreen, 10);
        screen = (GameScreen) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
    }

    /** Waits until the game loop has finished a tick and is resting before the next one. */
    static void sync() {
        long t = screen.startTime;
        waitFor(() -> screen.startTime != t && resting(), 30,
                () -> "the game loop stopped in state " + state() + " at " + java.util.Arrays.toString(gameThread()));
    }

    /** The game thread's stack. */
    static StackTraceElement[] gameThread() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().equals("GameScreen") && frame.getMethodName().equals("run")) return stack;
            }
        }
        return new StackTraceElement[0];
    }

    /**
     * Whether the game thread is between ticks: run() sleeping or yielding out the rest of its
     * frame. In run() itself it may be about to start the next tick.
     */
    static boolean resting() {
        StackTraceElement[] stack = gameThread();
        for (int i = 1; i < stack.length; i++) {
            if (stack[i].getClassName().equals("GameScreen")) {
                String waiting = stack[i - 1].getClassName() + "." + stack[i - 1].getMethodName();
                return stack[i].getMethodName().equals("run") && (waiting.equals("java.lang.Thread.sleep")
                        || waiting.equals("java.lang.Thread.yield") || waiting.equals("java.lang.System.currentTimeMillis"));
            }
        }
        return false;
    }

    /** Holds key for one tick. */
    static void press(int key) {
        sync();
        screen.keyPressed(key);
        sync();
        screen.keyReleased(key);
    }

    /** Moves a menu's cursor with key until it stands on entry. */
    static void select(int entry, int key) {
        while ((Integer) field("selectedIndex") != entry) press(key);
    }

    static void ticks(int n) {
        for (int i = 0; i < n; i++) sync();
    }

    static void waitFor(BooleanSupplier condition, int seconds) {
        waitFor(condition, seconds, () -> "timed out");
    }

    static void waitFor(BooleanSupplier condition, int seconds, Supplier<String> failure) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, failure);
            sleep(5);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Reads a private field of the screen. */
    static Object field(String name) {
        try {
            return declared(name).get(screen);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** Sets a private field of the screen. */
    static void setField(String name, Object value) {
        try {
            declared(name).set(screen, value);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    static Field declared(String name) throws NoSuchFieldException {
        Field f = GameScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Waits through the splash screens and the loading bar to the first settings page. */
    static void toSettings() {
        waitFor(() -> state() == 13 && (Integer) field("indexF") == 0, 60);
    }

    /** Leaves the first settings page for the title menu. */
    static void toTitle() {
        toSettings();
        press(RIGHT_SOFT);
        waitFor(() -> state() == 2, 5);
    }

    /** Starts a new game from the title menu. */
    static void newGame() {
        toTitle();
        press(FIRE);
        waitFor(() -> state() == 3, 5);
    }

    /**
     * Plays on until the game is in the given state, confirming the intro, dialogue and choices on
     * the way with Fire.
     */
    static void playTo(int target) {
        for (int i = 0; i < 2000 && state() != target; i++) {
            int s = state();
            if (s == 21 || s == 9 || s == 10 || s == 12) {
                press(FIRE);
            } else {
                sync();
            }
        }
        assertEquals(target, state());
    }

    /** Plays on to the map and chooses the court, place 3, which starts the fight. */
    static void toFight() {
        playTo(19);
        ticks(3);
        for (int i = 0; i < 16; i++) press(RIGHT);
        for (int i = 0; i < 8; i++) press(DOWN);
        press(FIRE);
        waitFor(() -> state() == 11, 10);
        sync();
    }

    /** Presses the four digits the fight prompts for once it waits for them; the hit lands. */
    static void hitBack() {
        waitFor(() -> (Integer) field("dialogMode") == 1 && (Integer) field("bounceOffset") > 1, 20);
        int[] digits = (int[]) field("answerSequence");
        for (int digit : digits) press(digit);
        sync();
    }

    /** A word of script memory, found by the address the script gives it. */
    static int memory(int address) {
        return ((char[]) field("charBuffer"))[address];
    }

    /** Whether the music player has been started and not stopped. */
    static boolean musicPlaying() {
        Player player = (Player) field("player");
        return player != null && player.getState() == Player.STARTED;
    }

    /** Paints one whole frame into an image between two ticks, as the host paints the canvas. */
    static Image frame() {
        sync();
        // the sprites are drawn afresh only when marked dirty; a new image needs them all
        setField("dirty", true);
        Image image = Image.createImage(240, 320);
        screen.paint(image.getGraphics());
        return image;
    }

    /** The colours of a rectangle of one frame. */
    static int[] region(int x, int y, int width, int height) {
        int[] rgb = new int[width * height];
        frame().getRGB(rgb, 0, width, x, y, width, height);
        return rgb;
    }

    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    static int state() {
        return (Integer) field("state");
    }

    static int config(int i) {
        return ((int[]) field("config"))[i];
    }
}
