/*
 * Chooses the title's last entry and checks that the game loop stops within five seconds and
 * MicroEmulator then drops the MIDlet's context.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 5: 退出游戏 ends the game loop and the MIDlet. */
public class ExitTest {

    @Test
    public void exitEndsTheLoopAndTheMidlet() {
        GameCanvas c = Phone.start();
        // UP from entry 0 wraps to entry 4, the exit.
        Phone.press(Phone.UP);
        assertEquals(4, c.mainMenuCursor);
        c.keyPressed(Phone.FIRE);
        long end = System.currentTimeMillis() + 5000;
        while (GameCanvas.running && System.currentTimeMillis() < end) Phone.sleep(20);
        assertFalse(GameCanvas.running);
        Phone.sleep(500);
        assertNull(MIDletBridge.getMIDletContext(GameMidlet.instance));
    }
}
