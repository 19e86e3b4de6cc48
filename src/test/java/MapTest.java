/*
 * Map tests that start a new game, walk with Phone, whose walk returns only when a step has
 * finished, and then check the hero's cell, facing, camera and collision layer, or the message
 * box, flags and items that events leave behind.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Jobs 6, 7 and 8 on the maps of levels 1 and 2: walk, talk, step-on events and level changes. */
public class MapTest {

    private final GameCanvas c = Phone.start();

    @Test
    public void walkTurnsBlocksAndTheViewFollowsWithinTheMap() {
        Phone.newGame();
        assertEquals(1, c.level);
        assertEquals(9, c.heroX);
        assertEquals(3, c.heroY);
        assertEquals(3, c.cameraX);
        Phone.walk('2');
        assertEquals(2, c.heroY);
        // '2' moves like UP: row 3 to row 2, facing 2.
        assertEquals(2, c.facing);
        // the wall at the right edge stops the hero; the view stops at the map's right edge
        Phone.walk(Phone.RIGHT, 10);
        // Ten steps from column 9 would reach 19; the wall stops the hero one short, at 18.
        assertEquals(18, c.heroX);
        assertEquals(3, c.facing);
        assertEquals(20 - GameCanvas.viewColumns - 1, c.cameraX);
        // an overlay cell (collision 2) is walked on; the person's cell is blocked by its event
        Phone.walk(Phone.LEFT, 5);
        Phone.walk(Phone.DOWN, 4);
        assertEquals(6, c.heroY);
        Phone.walk(Phone.LEFT, 6);
        assertEquals(7, c.heroX);
        // Cell (7, 6) keeps collision 2 under the hero; the person at (12, 3) is blocked by its
        // event's init.
        assertEquals(2, c.collisionMap[7][6]);
        assertEquals(1, c.collisionMap[12][3]);
    }

    @Test
    public void talkingShowsTheMessagesAndGivesTheQuestItem() {
        Phone.newGame();
        Phone.walk('6', 2);
        // '5' confirms like FIRE, talking to the person the hero now faces.
        Phone.press('5');
        assertTrue(c.messageShown);
        assertEquals(1, c.messageSpeaker);
        assertTrue(c.messageText.startsWith("威利，镇上"));
        Phone.press(Phone.DOWN);
        // While a message is open, DOWN and UP scroll it one line instead of moving the hero.
        assertEquals(1, c.messageScroll);
        Phone.press(Phone.UP);
        assertEquals(0, c.messageScroll);
        Phone.press(Phone.FIRE);
        // FIRE advances through the event's messages; the last is spoken by speaker 0.
        Phone.press(Phone.FIRE);
        assertEquals("好的，我这就去。", c.messageText);
        assertEquals(0, c.messageSpeaker);
        Phone.closeMessages();
        // The frames let MapEvent.draw reach its last step, which sets flag 1 and gives item 35.
        Phone.frames(3);
        assertFalse(c.busy);
        assertEquals(1, c.flags[1]);
        assertEquals(1, c.countTable[35][0]);
    }

    @Test
    public void theExitOpensAfterTheTalkAndLeadsToTheTownAndBack() {
        Phone.newGame();
        Phone.walk(Phone.UP, 3);
        // Before the talk the exit is closed: row 0 is reached and a fourth step stays there on
        // level 1.
        assertEquals(0, c.heroY);
        Phone.walk(Phone.UP);
        assertEquals(0, c.heroY);
        assertEquals(1, c.level);
        Phone.walk(Phone.DOWN, 3);
        Phone.walk(Phone.RIGHT, 2);
        Phone.press(Phone.FIRE);
        Phone.closeMessages();
        Phone.waitFor(() -> !c.busy);
        Phone.walk(Phone.LEFT, 2);
        Phone.walk(Phone.UP, 2);
        Phone.press(Phone.UP);
        // The level name is checked while subState is 4; the hero's cell once subState is back to
        // 0.
        Phone.waitFor(() -> c.level == 2 && c.screenState == 2 && c.subState == 4);
        assertEquals("盐湖小镇", c.levelNames[c.level - 1]);
        Phone.waitFor(() -> c.subState == 0);
        assertEquals(9, c.heroX);
        assertEquals(2, c.heroY);
        // One step up from (9, 2) leads back to level 1, arriving at row 1.
        Phone.walk(Phone.UP);
        Phone.waitFor(() -> c.level == 1 && c.subState == 0);
        assertEquals(1, c.heroY);
    }

    @Test
    public void aWonScriptedBattleSetsItsFlagAndTheEventIsNoLongerOffered() {
        Phone.toTown();
        c.encounterRate = 0;
        // RIGHT only turns the hero toward the person here (facing 3).
        Phone.press(Phone.RIGHT);
        assertEquals(3, c.facing);
        Phone.press(Phone.FIRE);
        Phone.closeMessages();
        Phone.fight();
        assertEquals(2, c.screenState);
        Phone.waitFor(() -> !c.busy);
        // With flag 2 set after the win, the same FIRE opens no message and leaves the canvas
        // free.
        assertEquals(1, c.flags[2]);
        Phone.press(Phone.FIRE);
        assertFalse(c.messageShown);
        assertFalse(c.busy);
    }
}
