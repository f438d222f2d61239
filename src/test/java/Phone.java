import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import org.junit.jupiter.api.BeforeAll;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.EventDispatcher;

/**
 * Starts CMidlet once per test class in the headless host and presses keys on its GameScreen as
 * the host does. The game runs only inside advance(), which sync(), waitFor() and the helpers
 * call: between calls it is held between two ticks, so a test reads and sets its fields and keys
 * while no tick runs.
 */
abstract class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static GameScreen screen;

    /** The host's lock around each of its paints; GameScreen's serviceRepaints waits on it too. */
    static Object paintLock;
    static Thread game;
    static final Semaphore asked = new Semaphore(0), holding = new Semaphore(0), resume = new Semaphore(0);
    static boolean held;
    /** What the frame holder is asked for: the paint after the one marked from, between ticks only or not. */
    static long from;
    static boolean betweenTicks;

    @BeforeAll
    static void startPhone() throws ReflectiveOperationException {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "--resizableDevice", "240", "320", "CMidlet"});
        Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        long end = System.currentTimeMillis() + 10000;
        while (!(display.getCurrent() instanceof GameScreen) || (game = gameThread()) == null) {
            assertTrue(System.currentTimeMillis() < end, "the game did not start");
            sleep(5);
        }
        screen = (GameScreen) display.getCurrent();
        Object dispatcher = declared(Display.class, "eventDispatcher").get(display);
        paintLock = declared(EventDispatcher.class, "serviceRepaintsLock").get(dispatcher);
        Thread holder = new Thread(Phone::holdFrames, "frame holder");
        holder.setDaemon(true);
        holder.start();
        sync();
    }

    /** The thread that runs GameScreen.run(), or null. */
    static Thread gameThread() {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : thread.getValue()) {
                if (frame.getClassName().equals("GameScreen") && frame.getMethodName().equals("run")) return thread.getKey();
            }
        }
        return null;
    }

    /**
     * Lets the game run on to the next paint it waits for, between two ticks (or, if betweenTicks is
     * false, a step of a loading bar inside a tick too), and holds it there, the host's painting
     * with it, until the next call. Returns at once if the game thread has ended.
     */
    static void advance(boolean betweenTicks) {
        from = mark();
        Phone.betweenTicks = betweenTicks;
        if (held) resume.release();
        asked.release();
        try {
            held = holding.tryAcquire(30, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        assertTrue(held, () -> "the game loop stopped in state " + state() + " at " + Arrays.toString(game.getStackTrace()));
    }

    /** Lets the game finish one more tick and holds it before the next one. */
    static void sync() {
        advance(true);
    }

    /** Each paint the game waits for: the frame it counts in tickCount, the loading bar's step in loadProgress. */
    static long mark() {
        return screen.tickCount * 1000 + (Integer) field("loadProgress");
    }

    /**
     * The frame holder's loop. The host paints only while it holds paintLock, and the game thread
     * waits in serviceRepaints for each paint it asks for, so while this thread holds the lock the
     * game goes no further than its next paint; there it stays until the test thread lets it go on.
     */
    static void holdFrames() {
        try {
            while (true) {
                asked.acquire();
                synchronized (paintLock) {
                    for (String at; game.isAlive() && !((at = waitingToPaint()) != null
                            && (at.equals("run") || !betweenTicks) && mark() != from); ) {
                        if (at == null) {
                            // on its way to a paint, which it cannot pass while this thread holds the lock
                            Thread.sleep(1);
                        } else {
                            // a paint it has waited for before, or one inside a tick: let the host paint it
                            paintLock.wait(1);
                        }
                    }
                    holding.release();
                    resume.acquire();
                }
            }
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** The GameScreen method whose serviceRepaints call holds the game thread waiting for a paint, or null. */
    static String waitingToPaint() {
        Thread.State state = game.getState();
        StackTraceElement[] stack = game.getStackTrace();
        for (int i = 1; i < stack.length; i++) {
            if (stack[i].getClassName().equals("GameScreen")) {
                boolean waiting = state == Thread.State.BLOCKED || state == Thread.State.WAITING;
                return waiting && stack[i - 1].getMethodName().equals("serviceRepaints") ? stack[i].getMethodName() : null;
            }
        }
        return null;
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
        waitFor(condition, seconds, true);
    }

    /** Lets the game run until condition holds where it is held (see advance). */
    static void waitFor(BooleanSupplier condition, int seconds, boolean betweenTicks) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            advance(betweenTicks);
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
        return declared(GameScreen.class, name);
    }

    static Field declared(Class<?> type, String name) throws NoSuchFieldException {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Waits through the splash screens and the loading bar to the first settings page. */
    static void toSettings() {
        waitFor(() -> state() == 13 && (Integer) field("loadProgress") == 0, 60);
    }

    /** Leaves the first settings page for the title menu and waits until the menu takes keys. */
    static void toTitle() {
        toSettings();
        press(RIGHT_SOFT);
        // each title tick counts titleTicks up, then ignores keys unless it exceeds 1
        waitFor(() -> state() == 2 && (Integer) field("titleTicks") >= 1, 5);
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
        waitFor(() -> (Integer) field("fightPhase") == 1 && (Integer) field("phaseTicks") > 1, 20);
        int[] digits = (int[]) field("answerSequence");
        for (int digit : digits) press(digit);
        sync();
    }

    /** A word of script memory, found by the address the script gives it. */
    static int memory(int address) {
        return ((char[]) field("scriptMemory"))[address];
    }

    /** Whether the music player has been started and not stopped. */
    static boolean musicPlaying() {
        Player player = (Player) field("player");
        return player != null && player.getState() == Player.STARTED;
    }

    /**
     * Paints one whole frame into an image between two ticks, as the host paints the canvas; the
     * host's own painting waits meanwhile.
     */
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
