/*
 * Menu tests reach each screen through Phone and check screenState, subState, menuState and the
 * cursors, plus the party data the menus change. Cursors are often written directly before FIRE to
 * pick an entry without counting presses. Saves go to MicroEmulator's in-memory record store,
 * which lasts for the test JVM, so the save test starts with nothing stored only when it runs
 * first in that JVM.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Jobs 2, 3, 11, 12 and 13: new game, continue, the party menu, the game menu, saving and loading. */
public class MenuTest {

    private final GameCanvas c = Phone.start();

    @Test
    public void theStoryPagesAndEveryNewGameStartsFromTheStartingParty() {
        Phone.title();
        Phone.press(Phone.FIRE);
        // Entry 0 of the title opens the story (subState 6).
        assertEquals(6, c.subState);
        // the story fits one page: a page forward past its end steps back
        Phone.press(Phone.DOWN);
        assertEquals(0, c.pageIndex);
        // The right soft key skips the story and level 1 begins.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(() -> c.screenState == 2 && c.subState == 0);
        assertEquals(1, c.level);
        // Party, stock and a flag are changed, so the next new game must undo all three.
        c.characters[0][6] = 99;
        c.countTable[0][0] = 0;
        c.flags[1] = 1;
        Phone.newGame();
        assertEquals(8, c.characters[0][6]);
        assertEquals(10, c.countTable[0][0]);
        assertEquals(0, c.flags[1]);
    }

    @Test
    public void equipmentFollowsTheSlotAndMemberRulesAndComesOffAsItWent() {
        Phone.newGame();
        c.characters[1][0] = 1;
        short[] before = c.characters[0].clone();
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.FIRE);
        // Menu state 1 is the status page, 2 the equipment slots and 3 the items.
        assertEquals(1, c.menuState);
        Phone.press(Phone.FIRE);
        assertEquals(2, c.menuState);
        // item 12 on the body slot
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        // The first slot refuses item 12; the message names it through itemNames[12][0].
        assertEquals(c.itemNames[12][0] + "不能装在此位置！", c.messageText);
        Phone.closeMessages();
        // item 12 in the hand
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertEquals("威利装备上" + c.itemNames[12][0], c.messageText);
        Phone.closeMessages();
        assertEquals(12, c.characters[0][21]);
        // Equipping adds countTable[12][1] to index 6, stores 12 at index 21 and takes the item
        // out of stock.
        assertEquals(before[6] + c.countTable[12][1], c.characters[0][6]);
        assertEquals(0, c.countTable[12][0]);
        // the second member may not wear item 12
        Phone.press(Phone.RIGHT);
        // RIGHT switches to the second member, who is given one item 12 to try.
        assertEquals(1, c.attackerIndex);
        c.countTable[12][0] = 1;
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertEquals("朱元璋不能装备" + c.itemNames[12][0], c.messageText);
        Phone.closeMessages();
        // Stock goes back to 0, so unequipping must leave exactly 1.
        c.countTable[12][0] = 0;
        // 卸载装备 stands after the list: the stats are as they were
        Phone.press(Phone.LEFT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        for (int i = 0; i < 5; i++) Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals("威利卸下" + c.itemNames[12][0] + "\n", c.messageText);
        Phone.closeMessages();
        // Unequipping undoes the bonus exactly: the whole row equals the copy taken before
        // equipping.
        assertArrayEquals(before, c.characters[0]);
        assertEquals(1, c.countTable[12][0]);
        // back to the status page, then the items: healing is capped at the maximum
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(1, c.menuState);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        assertEquals(3, c.menuState);
        // Index 2 at 25, below the maximum at index 4, so the heal stops at index 4's value.
        c.characters[0][2] = 25;
        Phone.press(Phone.FIRE);
        Phone.closeMessages();
        assertEquals(c.characters[0][4], c.characters[0][2]);
        assertEquals(9, c.countTable[0][0]);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.RIGHT_SOFT);
        // Each right soft key backs out one level until the map (subState 0) is back.
        assertEquals(0, c.subState);
    }

    @Test
    public void theGameMenuSavesAndLoadsAndContinueBringsTheGameBack() {
        // nothing saved yet: 继续游戏 shows 没有进度 and the title stays
        Phone.title();
        // progressFlag drops to 0 while 没有进度 shows and is back to 1 five frames later, with the
        // title still up.
        c.mainMenuCursor = 1;
        c.keyPressed(Phone.FIRE);
        Phone.waitFor(() -> c.progressFlag == 0);
        Phone.frames(5);
        assertEquals(1, c.progressFlag);
        assertEquals(1, c.screenState);
        Phone.toTown();
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(2, c.subState);
        // Entry 2 is chosen before any save and, like 继续游戏, drops progressFlag to 0.
        c.pauseMenuCursor = 2;
        c.keyPressed(Phone.FIRE);
        Phone.waitFor(() -> c.progressFlag == 0);
        // 保存进度 with changed stats, experience, items and flags
        c.characters[0][7] = 42;
        c.experience[0] = 77;
        c.countTable[37][0] = 3;
        c.countTable[50][1] = 5;
        Phone.press(Phone.UP);
        assertEquals(1, c.pauseMenuCursor);
        Phone.press(Phone.FIRE);
        assertTrue(c.saveSuccess);
        // 游戏帮助 and back, 返回游戏
        c.pauseMenuCursor = 3;
        Phone.press(Phone.FIRE);
        assertEquals(5, c.subState);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(2, c.subState);
        c.pauseMenuCursor = 0;
        Phone.press(Phone.FIRE);
        assertEquals(0, c.subState);
        // A new game in between resets the party, so only a real load brings the saved values
        // back.
        Phone.toTitle();
        Phone.newGame();
        c.mainMenuCursor = 0;
        Phone.toTitle();
        c.mainMenuCursor = 1;
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> c.screenState == 2 && c.subState == 0);
        // The save kept level 2 and (9, 2), where toTown left the hero.
        assertEquals(2, c.level);
        assertEquals(9, c.heroX);
        assertEquals(2, c.heroY);
        assertEquals(42, c.characters[0][7]);
        assertEquals(77, c.experience[0]);
        assertEquals(3, c.countTable[37][0]);
        assertEquals(5, c.countTable[50][1]);
        assertEquals(1, c.flags[1]);
    }
}
