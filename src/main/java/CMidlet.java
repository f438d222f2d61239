import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the host starts: it shows the game canvas and runs its thread.
 */
public final class CMidlet extends MIDlet {
    private static CMidlet instance;
    private GameScreen screen;

    public CMidlet() {
        instance = this;
    }

    protected void startApp() {
        // startApp runs again after a pause; the canvas and its thread are made once.
        if (screen == null) {
            screen = new GameScreen();
            Display.getDisplay(this).setCurrent(screen);
            new Thread(screen).start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    /**
     * Ends the MIDlet; the game calls this when its loop stops.
     */
    public static void exitApp() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }
}
