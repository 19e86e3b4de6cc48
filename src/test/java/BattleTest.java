/*
 * Battle tests on level 2, reached through Phone.toTown, which starts a new game first. Each test
 * tips the outcome by writing party values or entityStats straight into the shared canvas, forces
 * a battle with randomBattle or the town's scripted event, and checks the result through the
 * canvas's public fields. Phone.fightToSummary stops with the summary message open, so the summary
 * text can be read before Phone.fight returns to the map or title.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Jobs 9 and 10: random battles on level 2, commands, items and skills, victory and defeat. */
public class BattleTest {

    /**
     * Phone.start returns the same canvas to every test in the JVM, so changes persist until the
     * next new game resets the party.
     */
    private final GameCanvas c = Phone.start();

    @Test
    public void aRandomBattleIsWonForExperienceAndDrops() {
        Phone.toTown();
        // entityStats rows are indexed by the kind in enemyUnits[i][0]; kinds 3 and 4 are the only
        // ones this battle accepts.
        c.entityStats[3][6] = 1000;
        c.entityStats[4][6] = 1000;
        Phone.randomBattle();
        int enemies = 0, earned = 0;
        for (int i = 0; i < 3; i++) {
            // A kind of 0 marks an empty slot; one or two of the three slots must be filled.
            if (c.enemyUnits[i][0] > 0) {
                enemies++;
                assertTrue(c.enemyUnits[i][0] == 3 || c.enemyUnits[i][0] == 4);
                // Column 4 of a kind's row is the experience it gives; two enemies worth 5 each
                // make earned 10, which must become experience[0].
                earned += c.entityStats[c.enemyUnits[i][0]][4];
            }
        }
        assertTrue(enemies >= 1 && enemies <= 2);
        // Item 11's count before the fight; the win must add exactly one per enemy.
        int drops = c.countTable[11][0];
        Phone.fightToSummary();
        assertTrue(c.messageText.startsWith("战斗获胜！获得"));
        Phone.fight();
        assertEquals(2, c.screenState);
        assertEquals(earned, c.experience[0]);
        assertEquals(drops + enemies, c.countTable[11][0]);
    }

    @Test
    public void levelTwentyThreeGrowsTheStatsAndLearnsTheThirdSkill() {
        Phone.toTown();
        // Level 22 with experience one below expTable[21], so the battle's experience takes the
        // hero to level 23.
        c.characters[0][1] = 22;
        c.experience[0] = c.expTable[21] - 1;
        short[] before = c.characters[0].clone();
        Phone.randomBattle();
        Phone.fightToSummary();
        assertEquals(23, c.characters[0][1]);
        // Each of columns 4 to 9 grows by the column six places later: 100 at index 4 with 5 at
        // index 10 becomes 105.
        for (int i = 4; i < 10; i++) assertEquals(before[i] + before[i + 6], c.characters[0][i]);
        assertEquals(1, c.characters[0][25]);
        assertTrue(c.messageText.contains("威利学会猎人高级！"));
        Phone.fight();
    }

    @Test
    public void anItemIsSpentWhenChosenReturnedByResetAndHealsItsTarget() {
        Phone.toTown();
        // The second hero joins, and his index 2 drops to 5 so the heal is not capped by the
        // maximum at index 4.
        c.characters[1][0] = 1;
        c.characters[1][2] = 5;
        Phone.randomBattle();
        chooseItemForSecondHero();
        // Choosing spends the item at once (10 to 9) and passes command input to the second hero.
        assertEquals(9, c.countTable[0][0]);
        assertEquals(1, c.attackerIndex);
        // Entry 3 undoes the chosen commands: input returns to the first hero and the item is
        // handed back.
        c.battleMenuCursor = 3;
        Phone.press(Phone.FIRE);
        assertEquals(0, c.attackerIndex);
        assertEquals(10, c.countTable[0][0]);
        chooseItemForSecondHero();
        c.battleMenuCursor = 0;
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        // Stops as soon as the heal lands or the battle ends, so the check below reports a wrong
        // amount rather than a timeout.
        Phone.waitFor(() -> c.characters[1][2] >= 15 || c.screenState != 3);
        // countTable[0][1] is item 0's heal amount, added to the 5 set above.
        assertEquals(5 + c.countTable[0][1], c.characters[1][2]);
        Phone.fight();
    }

    private void chooseItemForSecondHero() {
        c.battleMenuCursor = 1;
        // Entry 1 opens the item list (subState 2); picking item 0 there does not spend it yet.
        Phone.press(Phone.FIRE);
        assertEquals(2, c.subState);
        Phone.press(Phone.FIRE);
        assertEquals(10, c.countTable[0][0]);
        Phone.press(Phone.DOWN);
        assertEquals(1, c.targetCursor);
        Phone.press(Phone.FIRE);
    }

    @Test
    public void aSkillCostsEnergyAndResetHandsBackNoSkill() {
        Phone.toTown();
        c.characters[1][0] = 1;
        // Index 23 gives the first hero a skill, and his energy at index 3 is 0, too little for
        // it.
        c.characters[0][23] = 1;
        c.characters[0][3] = 0;
        c.characters[0][8] = 9;
        // Kept to show that the reset leaves countTable[23][0] as it was.
        short skillRow = c.countTable[23][0];
        Phone.randomBattle();
        c.battleMenuCursor = 2;
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertTrue(c.messageShown);
        assertEquals("精力不足", c.messageText);
        Phone.closeMessages();
        c.characters[0][3] = 10;
        // With energy 10 the skill is accepted and input moves to the second hero.
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertEquals(1, c.attackerIndex);
        c.battleMenuCursor = 3;
        Phone.press(Phone.FIRE);
        assertEquals(0, c.attackerIndex);
        assertEquals(skillRow, c.countTable[23][0]);
        c.battleMenuCursor = 2;
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        c.battleMenuCursor = 0;
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> c.characters[0][3] < 10 || c.screenState != 3);
        // Index 26 is the skill's cost: a cost of 4 leaves energy 6.
        assertEquals(10 - c.characters[0][26], c.characters[0][3]);
        Phone.fight();
    }

    @Test
    public void anEnemysExtraTurnIsRolledWithTheChanceOfItsOwnKind() {
        Phone.toTown();
        // With encounterRate 0 only the town's scripted battle can start.
        c.encounterRate = 0;
        c.characters[0][2] = 0;
        c.characters[1][0] = 1;
        c.characters[1][2] = 10;
        c.characters[1][6] = 99;
        c.characters[1][7] = 0;
        c.characters[1][8] = 0;
        // Column 10 is the chance the test name speaks of: 0 for kind 0, 1000 for kind 4.
        c.entityStats[0][10] = 0;
        c.entityStats[4][10] = 1000;
        // the town's scripted battle: one enemy of kind 4 against the second hero, who survives its
        // first hit; its extra turn comes before the hero can strike back
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        Phone.closeMessages();
        Phone.fightToSummary();
        assertEquals("一切都结束了。", c.messageText);
        Phone.fight();
    }

    @Test
    public void aLostBattleReturnsToTheTitleAndANewGameStartsAfresh() {
        Phone.toTown();
        // Only the first hero fights here, weakened, while both enemy kinds always win their extra
        // turn.
        c.characters[0][2] = 3;
        c.characters[0][6] = 0;
        c.characters[0][8] = 0;
        c.entityStats[3][10] = 1000;
        c.entityStats[4][10] = 1000;
        Phone.randomBattle();
        // the slowest hero acts last; an enemy that always wins its extra turn never lets him act
        assertEquals(0, c.turnOrder[c.turnCount - 1]);
        Phone.fightToSummary();
        assertEquals("一切都结束了。", c.messageText);
        // A positive index 1 (the 体力 copied from MapEvent.units) proves an enemy was still
        // standing, so the battle was lost.
        assertTrue(c.enemyUnits[0][1] > 0 || c.enemyUnits[1][1] > 0);
        Phone.fight();
        // Defeat leads to the title (screen state 1) with busy cleared.
        assertEquals(1, c.screenState);
        assertFalse(c.busy);
        Phone.newGame();
        // A new game restores the starting party and stock even after a defeat.
        assertEquals(30, c.characters[0][2]);
        assertEquals(8, c.characters[0][6]);
        assertEquals(10, c.countTable[0][0]);
    }
}
