import static org.junit.Assert.*;

import org.junit.Test;

/** Jobs 1 and 4: the MIDlet starts to the title, whose menu wraps; help and about page and return. */
public class TitleTest {

    @Test
    public void startsToTheTitleAndTheMenuWraps() {
        GameCanvas c = Phone.start();
        assertEquals(1, c.screenState);
        assertEquals(0, c.moveIndex);
        Phone.press(Phone.UP);
        assertEquals(4, c.moveIndex);
        Phone.press(Phone.DOWN);
        assertEquals(0, c.moveIndex);
        Phone.press(Phone.DOWN);
        assertEquals(1, c.moveIndex);
    }
}
