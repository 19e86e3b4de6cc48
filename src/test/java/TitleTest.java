/*
 * Title tests run in name order, so the start state is checked before the other test moves the
 * cursor or leaves the title.
 */
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 1 and 4: the MIDlet starts to the title, whose menu wraps; help and about page and return. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleTest {

    @Test
    public void startsToTheTitleAndTheMenuWraps() {
        GameCanvas c = Phone.start();
        assertEquals(1, c.screenState);
        assertEquals(0, c.mainMenuCursor);
        Phone.press(Phone.UP);
        // UP from entry 0 wraps to the last entry, 4, and DOWN wraps back.
        assertEquals(4, c.mainMenuCursor);
        Phone.press(Phone.DOWN);
        assertEquals(0, c.mainMenuCursor);
        Phone.press(Phone.DOWN);
        assertEquals(1, c.mainMenuCursor);
    }

    @Test
    public void theHelpAndAboutTextsPageAndReturnToTheTitle() {
        GameCanvas c = Phone.start();
        c.mainMenuCursor = 2;
        Phone.press(Phone.FIRE);
        assertEquals(3, c.subState);
        Phone.press(Phone.DOWN);
        // The help text has a second page; leaving resets pageIndex to 0.
        assertEquals(1, c.pageIndex);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, c.subState);
        assertEquals(0, c.pageIndex);
        c.mainMenuCursor = 3;
        Phone.press(Phone.FIRE);
        assertEquals(4, c.subState);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, c.subState);
        assertEquals(1, c.screenState);
    }
}
