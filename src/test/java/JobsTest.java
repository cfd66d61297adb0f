/*
 * Plays the game's features through by key presses on the running MIDlet, one job to a test, and
 * checks the results in the game's statics. NAME_ASCENDING runs the jobs in number order, which
 * they depend on: job01 leaves the intro page for play, and job11 quits the MIDlet, so nothing can
 * come after it. Before each job, clearField removes monsters and spells and refills the hero.
 * place then puts copies of the monster saved at start-up wherever a job wants them. Jobs that
 * learn skills or change the bag put skill levels back for the jobs after them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * One test a job, in the order a player meets them: the first finds the intro page, the last quits.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest extends PhoneTest {
    Unit hero;

    /** Leaves the hero alone on the map, with full health and mana, in control of the player. */
    @Before
    public void clearField() {
        // Running a frame first puts the changes below in the gap between frames, so no frame sees
        // the field half cleared.
        frames(1);
        hero = GameScreen2.hero;
        GameScreen2.map.allocateActors(0);
        GameScreen2.map.effects = null;
        hero.health = hero.maxHealth;
        hero.mana = hero.maxMana;
        hero.nearbyUnit = null;
        // State 1 is the one the jobs check for once the hero has finished an action, so each job
        // starts with the hero free to act.
        hero.setState(1);
    }

    /** Copies of the map's monster, started with the behaviour mode, at the given columns and rows. */
    static Unit[] place(int mode, int[] tiles) {
        // allocateActors replaces the map's actors, so each call drops the monsters placed before
        // it. tiles holds column and row pairs, so {6, 15} places one monster.
        GameScreen2.map.allocateActors(tiles.length / 2);
        for (int i = 0; i < tiles.length / 2; i++) {
            GameScreen2.map.setActor(i, enemy);
            GameScreen2.map.actors[i].setTilePosition(tiles[2 * i], tiles[2 * i + 1]);
            GameScreen2.map.actors[i].start((byte) mode, (byte) 1);
        }
        return GameScreen2.map.actors;
    }

    @Test
    public void job01IntroPageUntilSelect() {
        // State 4 is the intro page. DOWN leaves it up; SELECT goes on to play, state 1, and drops
        // the panel.
        assertEquals(4, GameScreen2.state);
        assertNotNull(GameScreen2.introPanel);
        press(DOWN);
        assertEquals(4, GameScreen2.state);
        press(SELECT);
        assertEquals(1, GameScreen2.state);
        assertNull(GameScreen2.introPanel);
    }

    @Test
    public void job02WalkScrollsStopsAtWallsAndRestsForMana() {
        hero.setTilePosition(10, 15);
        frames(1);
        int x = hero.posX;
        int cameraX = GameScreen2.map.tileMap.cameraX;
        hold(RIGHT, 5);
        assertTrue(hero.posX > x);
        // The camera moves by exactly as much as the hero, so the walking hero keeps its place on
        // the screen.
        assertEquals(hero.posX - x, GameScreen2.map.tileMap.cameraX - cameraX);

        hero.setTilePosition(2, 15);
        hold(LEFT, 10);
        // After 10 frames walking left from column 2, the box's left edge rests on x 22, the left
        // edge of column 1.
        assertEquals(22 + hero.width / 2 << 8, hero.posX);

        hero.mana = 100;
        // Mana stays at 100 while UP is held and rises only in the 8 frames after it is let go.
        screen.keyPressed(UP);
        frames(8);
        assertEquals(100, hero.mana);
        screen.keyReleased(UP);
        frames(8);
        assertTrue(hero.mana > 100);
    }

    @Test
    public void job03WalkingIntoAMonsterStrikesIt() {
        hero.setTilePosition(5, 15);
        Unit monster = place(0, new int[] {6, 15})[0];
        screen.keyPressed(RIGHT);
        // Holds RIGHT until the hero reaches state 2 or 10 frames have passed. The 8 frames after
        // the release let the strike finish.
        for (int i = 0; i < 10 && hero.state != 2; i++) {
            frames(1);
        }
        screen.keyReleased(RIGHT);
        frames(8);
        // The monster starts with 500 health, and a strike takes attackPower less the monster's
        // defense. The hero stays on its own side and is back in state 1.
        assertEquals(500 - (hero.attackPower - monster.defense), monster.health);
        assertTrue(hero.posX < monster.posX);
        assertEquals(1, hero.state);
    }

    @Test
    public void job04MonstersChaseWithinSightAndCastAtTheHero() {
        // the far one lies 340 pixels off, but on the line x = y, as the hero does
        hero.setTilePosition(2, 3);
        // The near monster, 3 cells off, hurts the hero within 80 frames. The far one never enters
        // state 5 and takes no target.
        Unit[] monsters = place(1, new int[] {5, 3, 13, 18});
        boolean farNoticed = false;
        for (int i = 0; i < 80 && hero.health == hero.maxHealth; i++) {
            frames(1);
            farNoticed |= monsters[1].state == 5;
        }
        assertTrue(hero.health < hero.maxHealth);
        assertFalse(farNoticed);
        assertNull(monsters[1].target);

        hero.health = hero.maxHealth;
        // place replaces both monsters with one in mode 2 beside the hero. With attackSkill 6, it
        // casts within 22 frames.
        Unit caster = place(2, new int[] {4, 3})[0];
        caster.attackSkill = 6;
        frames(22);
        assertNotNull(GameScreen2.map.effects);
        Actor spell = (Actor) GameScreen2.map.effects.elementAt(0);
        assertEquals(caster.team, spell.team);
        // A positive dot product between the spell's velocity and the line from caster to hero
        // means the spell flies towards the hero.
        assertTrue((hero.posX - caster.posX) * spell.velocityX + (hero.posY - caster.posY) * spell.velocityY > 0);
    }

    @Test
    public void job05CastSpendsManaAndHurtsOrHeals() {
        // Facing 3 turns the hero towards the monster three cells to its right.
        hero.setTilePosition(3, 15);
        hero.facing = 3;
        Unit monster = place(0, new int[] {6, 15})[0];
        hero.slot = 0;
        hero.skillLevels[0] = 1;
        // Key 53, KEY_NUM5, casts the skill in the current slot. The cast costs 10 mana, with 1 of
        // slack for mana regained in the same frames.
        press(53);
        assertEquals(hero.maxMana - 10, hero.mana, 1);
        frames(25);
        // Skill 0 at level 1 deals 15 less the monster's defense, and the hit lands within 25
        // frames.
        assertEquals(500 - (15 - monster.defense), monster.health);

        // a cast started while walking takes the frame: the hero neither steps nor strikes
        hero.mana = hero.maxMana;
        int x = hero.posX;
        screen.keyPressed(RIGHT);
        screen.keyPressed(53);
        // On the frame both keys arrive, the hero enters state 3 and posX does not change.
        frames(1);
        assertEquals(3, hero.state);
        assertEquals(x, hero.posX);
        assertEquals(hero.maxMana - 10, hero.mana, 1);
        screen.keyReleased(53);
        screen.keyReleased(RIGHT);
        // These 25 frames let the cast run out before the next one.
        frames(25);

        hero.slot = 4;
        hero.skillLevels[4] = 1;
        hero.health = 100;
        press(53);
        // Skill 4 heals at once, by a tenth of maxHealth.
        assertEquals(100 + hero.maxHealth / 10, hero.health);
        frames(5);

        // unlearned, then short of mana: nothing is cast or spent
        GameScreen2.map.effects = null;
        hero.slot = 1;
        int mana = hero.mana;
        // Slot 1 was never learned, so mana can only have grown.
        press(53);
        assertTrue(hero.mana >= mana);
        hero.slot = 0;
        hero.mana = 10;
        press(53);
        frames(5);
        // With mana 10 this cast is refused: no mana is spent, the hero stays in state 1, and no
        // effect is made.
        assertTrue(hero.mana >= 10);
        assertEquals(1, hero.state);
        assertNull(GameScreen2.map.effects);
        // The skill levels go back to 0, so the next job starts with nothing learned but what it
        // sets.
        hero.skillLevels[0] = 0;
        hero.skillLevels[4] = 0;
    }

    @Test
    public void job06SwitchMagicSkipsUnlearnedSkills() {
        hero.slot = 0;
        hero.skillLevels[0] = 1;
        hero.skillLevels[2] = 1;
        GameScreen2.magicIconTimer = 0;
        // Key 55, KEY_NUM7, moves to the next learned slot: from 0 past unlearned 1 to 2, then on
        // round back to 0. It also starts magicIconTimer.
        press(55);
        assertEquals(2, hero.slot);
        assertTrue(GameScreen2.magicIconTimer > 0);
        press(55);
        assertEquals(0, hero.slot);
        hero.skillLevels[0] = 0;
        hero.skillLevels[2] = 0;
    }

    @Test
    public void job07KillRewardsAndLevelsUp() {
        Unit monster = place(0, new int[] {15, 15})[0];
        int money = hero.money;
        int level = hero.level;
        int attack = hero.attackPower;
        int defense = hero.defense;
        int maxHealth = hero.maxHealth;
        int next = hero.expForNextLevel;
        hero.exp = next - 10;
        int exp = hero.exp;
        // Zero health is enough for the map to remove the monster within 2 frames and pay its
        // reward.
        monster.health = 0;
        frames(2);
        assertEquals(0, GameScreen2.map.actors.length);
        // The 80 experience takes a hero 10 short of the next level past it. The level rises once,
        // expForNextLevel grows by 100, attack and defense by 10, maxHealth by 20, and health is
        // refilled.
        assertEquals(80, GameScreen2.lastExp);
        assertEquals(exp + 80, hero.exp);
        assertEquals(money + GameScreen2.lastMoney, hero.money);
        assertEquals(level + 1, hero.level);
        assertEquals(next + 100, hero.expForNextLevel);
        assertEquals(attack + 10, hero.attackPower);
        assertEquals(defense + 10, hero.defense);
        assertEquals(maxHealth + 20, hero.maxHealth);
        assertEquals(hero.maxHealth, hero.health);
    }

    @Test
    public void job08MenuShowsStatusAndTurnsPages() throws Exception {
        // LEFT_SOFT opens the menu, state 5, on page 1, the status page.
        press(LEFT_SOFT);
        assertEquals(5, GameScreen2.state);
        assertEquals(1, GameScreen2.menuState);
        String[] status = lines(GameScreen2.statusPanel);
        assertEquals("沙若-" + hero.level + "级", status[0]);
        assertEquals("经验:" + hero.exp + "/" + hero.expForNextLevel, status[1]);
        assertEquals("生命:" + hero.health + "/" + hero.maxHealth, status[2]);
        // Key 49, KEY_NUM1, turns a page back and wraps from 1 to 4. Key 51, KEY_NUM3, turns
        // forward through 1 to 4 and wraps back to 1.
        press(49);
        assertEquals(4, GameScreen2.menuState);
        int[] pages = {1, 2, 3, 4, 1};
        for (int i = 0; i < pages.length; i++) {
            press(51);
            assertEquals(pages[i], GameScreen2.menuState);
        }
        press(RIGHT_SOFT);
        assertEquals(1, GameScreen2.state);
        // RIGHT_SOFT returns to play, state 1, and clears background.
        assertNull(GameScreen2.background);
    }

    @Test
    public void job09SkillsPageSpendsPointsToLearn() {
        press(LEFT_SOFT);
        press(51);
        assertEquals(2, GameScreen2.menuState);
        // Learning skill 1 at level 1 costs 2 of the 105 points. The next SELECT, with 3 points,
        // is refused, changes nothing and opens a message.
        hero.skillPoints = 105;
        press(RIGHT);
        press(SELECT);
        assertEquals(1, hero.skillLevels[1]);
        assertEquals(103, hero.skillPoints);
        hero.skillPoints = 3;
        press(SELECT);
        assertEquals(1, hero.skillLevels[1]);
        assertEquals(3, hero.skillPoints);
        assertNotNull(GameScreen2.messagePanel);
        press(RIGHT_SOFT);
        hero.skillLevels[1] = 0;
    }

    @Test
    public void job10BagEquipsSwapsUnequipsDiscardsAndDrinks() {
        press(LEFT_SOFT);
        press(49);
        // Two pages back from 1 is page 3, the bag.
        press(49);
        assertEquals(3, GameScreen2.menuState);
        frames(1);
        // Bag cells hold item ids, and -1 marks an empty cell, as the asserts below read them.
        hero.inventory = new byte[] {0, 1, 5, 6, 7, 8, 9, 10, 11};
        int attack = hero.attackPower;
        // both staffs go to equipment slot 1, the second swapping the first back into the bag
        press(SELECT);
        assertTrue(GameScreen2.dialogOpen);
        // The first SELECT opens the item dialog, and the second equips the item, which empties
        // bag cell 0 and adds 20 attack.
        press(SELECT);
        assertEquals(0, hero.equipped[1]);
        assertEquals(-1, hero.inventory[0]);
        assertEquals(attack + 20, hero.attackPower);
        press(RIGHT);
        // Staff 1 takes slot 1, and staff 0 goes into bag cell 1, the cell staff 1 left. Attack is
        // now 40 over the base.
        press(SELECT);
        press(SELECT);
        assertEquals(1, hero.equipped[1]);
        assertEquals(0, hero.inventory[1]);
        assertEquals(attack + 40, hero.attackPower);

        // unequipping into a full bag keeps the item on and says so; with room it goes back
        press(LEFT);
        press(LEFT);
        // Filling cell 0, the bag's only empty cell, leaves no room, so unequipping is refused
        // with a message. With cell 0 empty again, the staff goes back into it and attack returns
        // to the base.
        hero.inventory[0] = 2;
        press(SELECT);
        press(SELECT);
        assertEquals(1, hero.equipped[1]);
        assertNotNull(GameScreen2.messagePanel);
        hero.inventory[0] = -1;
        press(SELECT);
        assertEquals(-1, hero.equipped[1]);
        assertEquals(1, hero.inventory[0]);
        assertEquals(attack, hero.attackPower);

        press(RIGHT);
        // DOWN then SELECT picks the dialog's second entry, which leaves cell 0 empty.
        press(SELECT);
        press(DOWN);
        press(SELECT);
        assertEquals(-1, hero.inventory[0]);

        // quick slot 1 drinks a health potion at once
        hero.health = 100;
        int potions = hero.potionCount;
        press(LEFT);
        press(LEFT);
        press(UP);
        press(SELECT);
        assertEquals(200, hero.health);
        assertEquals(potions - 1, hero.potionCount);

        // turning the page closes the item dialog, so the back key still leaves the menu
        press(LEFT);
        press(SELECT);
        assertTrue(GameScreen2.dialogOpen);
        press(51);
        press(RIGHT_SOFT);
        assertEquals(1, GameScreen2.state);
    }

    @Test
    public void job11SystemPageQuits() throws Exception {
        press(LEFT_SOFT);
        press(49);
        // On page 4, the system page, DOWN selects entry 1, which quits.
        press(DOWN);
        assertEquals(1, GameScreen2.systemMenu.selectedIndex);
        // The key is held while the emulator's current MIDlet is polled every 50 ms for up to 5
        // seconds. frames is not used here, since it fails when no frame runs for 5 seconds.
        screen.keyPressed(SELECT);
        for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == GameScreen2.midlet; i++) {
            Thread.sleep(50);
        }
        screen.keyReleased(SELECT);
        // Quitting sets GameScreen.quit, and the game's MIDlet stops being the emulator's current
        // one.
        assertTrue(GameScreen.quit);
        assertTrue(MIDletBridge.getCurrentMIDlet() != GameScreen2.midlet);
    }
}
