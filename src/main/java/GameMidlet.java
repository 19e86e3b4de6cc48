/*
 * Hosts the game: the constructor publishes the MIDlet in instance, startApp shows one GameCanvas,
 * and destroyApp clears the loop's running flag before notifying the platform.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts: it shows one GameCanvas, whose game loop ends the MIDlet through
 * destroyApp when it stops.
 */
public class GameMidlet extends MIDlet {

    /** The running MIDlet; the canvas reads its resources through it and ends it. */
    public static GameMidlet instance;

    public GameCanvas canvas;

    public GameMidlet() {
        instance = this;
    }

    protected void startApp() {
        // The platform may call startApp again after pauseApp, so the existing canvas and its
        // state are reused.
        if (canvas == null) {
            canvas = new GameCanvas();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        GameCanvas.running = false;
        notifyDestroyed();
    }
}
