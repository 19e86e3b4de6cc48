/*
 * Test driver for every test class: start launches one MicroEmulator headless host with an
 * in-memory record store and keeps its canvas in a static field. Every other method counts time in
 * frames of the canvas's game loop, seen through lastFrameTime changing. Keys go straight to
 * keyPressed and keyReleased, and the compound helpers chain presses with waitFor so each returns
 * only once the game has settled.
 */
import java.util.function.BooleanSupplier;
import org.microemu.app.Headless;

/** Runs the real GameMidlet in MicroEmulator's headless host and sends keys to its canvas. */
final class Phone {

    /**
     * Codes as the canvas receives them; FIRE is the code of '5' (53), which MapTest also sends as
     * a char.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = 53, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    static GameCanvas canvas;

    /** Starts the MIDlet once per test JVM and waits for the title. */
    static GameCanvas start() {
        if (canvas == null) {
            // Loading GameMidlet through the system class loader makes the host and the tests
            // share one GameMidlet.instance.
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GameMidlet"});
            long end = System.currentTimeMillis() + 20000;
            // startApp creates the canvas; the poll gives up after 20 seconds.
            while (GameMidlet.instance == null || GameMidlet.instance.canvas == null) {
                if (System.currentTimeMillis() > end) throw new AssertionError("the MIDlet did not start");
                sleep(20);
            }
            canvas = GameMidlet.instance.canvas;
            waitFor(() -> canvas.screenState == 1 && canvas.subState == 0);
        }
        // Lets one frame pass even when already started, so the loop has handled earlier input.
        frames(1);
        return canvas;
    }

    /** Waits for n frames of the game loop. */
    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            long last = canvas.lastFrameTime;
            long end = System.currentTimeMillis() + 10000;
            // Ten seconds without a new lastFrameTime means the loop has stopped.
            while (canvas.lastFrameTime == last) {
                if (System.currentTimeMillis() > end) throw new AssertionError("the game loop stopped");
                sleep(2);
            }
        }
    }

    static void waitFor(BooleanSupplier condition) {
        for (int i = 0; !condition.getAsBoolean(); i++) {
            // Throws after 301 failed checks, each one frame once the canvas is known.
            if (i > 300) throw new AssertionError("timed out");
            if (canvas == null) sleep(20); else frames(1);
        }
    }

    /** A key held for two frames, then released; pressed while the loop sleeps between frames. */
    static void press(int key) {
        frames(1);
        sleep(40);
        canvas.keyPressed(key);
        // Holding the key two frames before the release ensures at least one whole frame sees it
        // held.
        frames(2);
        canvas.keyReleased(key);
        frames(1);
    }

    /** One step of the hero, finished. */
    static void walk(int key) {
        press(key);
        waitFor(() -> canvas.animFrame == 0 && canvas.walkMode == 1);
    }

    /** From the title: 开始游戏, skip the story, and wait until level 1 stands. */
    static void newGame() {
        title();
        press(FIRE);
        press(RIGHT_SOFT);
        waitFor(() -> canvas.screenState == 2 && canvas.subState == 0);
    }

    /** The title with its first item chosen, from wherever the map is. */
    static void title() {
        // Stays put when already on the title, so repeated calls are harmless.
        if (canvas.screenState != 1) toTitle();
        canvas.mainMenuCursor = 0;
    }

    /** Back to the title through the game menu's 回主菜单. */
    static void toTitle() {
        press(LEFT_SOFT);
        canvas.pauseMenuCursor = 4;
        press(FIRE);
        waitFor(() -> canvas.screenState == 1);
    }

    /** Walks one key's direction n times. */
    static void walk(int key, int n) {
        for (int i = 0; i < n; i++) walk(key);
    }

    /** New game, the talk that opens the exit, and the way to level 2. */
    static void toTown() {
        newGame();
        walk(RIGHT, 2);
        press(FIRE);
        closeMessages();
        waitFor(() -> !canvas.busy);
        walk(LEFT, 2);
        walk(UP, 3);
        waitFor(() -> canvas.level == 2 && canvas.screenState == 2 && canvas.subState == 0);
    }

    /** On level 2, one step down with every step rolling a battle; waits for the command menu. */
    static void randomBattle() {
        // Every step starts a battle; the rate is set back to 0 once the command menu (subState 1)
        // shows, so later steps stay quiet.
        canvas.encounterRate = 1000;
        walk(DOWN);
        waitFor(() -> canvas.screenState == 3 && canvas.subState == 1);
        canvas.encounterRate = 0;
    }

    /** Confirms until the battle's summary shows. */
    static void fightToSummary() {
        for (int i = 0; i < 3000 && !(canvas.subState == 7 && canvas.messageShown); i++) {
            // FIRE only while a command step (subStates 1 to 4) waits with no message; otherwise
            // frames pass, for at most 3000 rounds.
            if (canvas.subState >= 1 && canvas.subState <= 4 && !canvas.messageShown) press(FIRE);
            else frames(1);
        }
    }

    /** Confirms whatever the battle asks (攻击 on the first enemy) until the map or the title is back. */
    static void fight() {
        waitFor(() -> canvas.screenState == 3);
        // Up to 200 presses, enough to finish a battle and its messages.
        for (int i = 0; i < 200 && canvas.screenState == 3; i++) press(FIRE);
        closeMessages();
    }

    /** Scrolls the message box until it closes. */
    static void closeMessages() {
        // At most 30 presses, each advancing or closing the box.
        for (int i = 0; i < 30 && canvas.messageShown; i++) press(FIRE);
        frames(1);
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
