/*
 * Plays level 1 once from the main menu, each test continuing the same run in name order, then
 * restarts to see the unlock kept. test3b runs after test3Traffic because upper-case letters sort
 * before lower-case ones. Several tests set health or the level counter directly to reach a state
 * without waiting for it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The level grid, driving, level 1's missile, a won level, pause and the unlocked level, in one
 * run of level 1.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {

    private static GameScreen game;

    @BeforeClass
    public static void startToMainMenu() throws Exception {
        game = GameDriver.toMainMenu(true);
    }

    @Test
    public void test1PlayLeadsThroughTheGridWhereLockedLevelsCannotBeChosen() throws Exception {
        GameDriver.openMenuItem(17);
        assertEquals(7, GameScreen.screenState);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(6, GameScreen.screenState);
        // Only level 1 is unlocked, so down and right on the grid leave the first cell selected.
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(0, GameScreen.selectedItem);

        // Fire on the grid opens level 0's help, and fire again opens the loading screen, which
        // passes by itself to play on the game track.
        GameDriver.press(GameDriver.FIRE);
        assertEquals(8, GameScreen.screenState);
        assertEquals(0, GameScreen.currentLevel);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(16, GameScreen.screenState);
        GameDriver.waitForScreen(18, 10000);
        Thread.sleep(200);
        assertEquals(GameScreen.gameTrack, GameScreen.currentSound);
    }

    @Test
    public void test2DrivingScrollsTheRoadAndSteersBetweenItsBounds() throws Exception {
        GameDriver.waitFor(new GameDriver.Condition() {
            public boolean holds() {
                return game.player.getAnimation() == 2;
            }
        }, 10000);
        // Animation 2 marks the end of the player's intro. roadY1 changing within 200 ms shows the
        // road scrolling.
        int road = game.roadY1;
        Thread.sleep(200);
        assertTrue(road != game.roadY1);

        // Each hold lasts longer than a full crossing, so x ends clamped exactly at minX, then at
        // maxX.
        GameDriver.hold(GameDriver.LEFT, 1500);
        assertEquals(game.minX, game.player.getX());
        GameDriver.hold(GameDriver.RIGHT, 2000);
        assertEquals(game.maxX, game.player.getX());
    }

    @Test
    public void test3TrafficComesAndCrashingCostsHealth() throws Exception {
        // long enough that traffic and shots could end the level otherwise
        game.health = game.maxHealth;
        GameDriver.waitFor(new GameDriver.Condition() {
            public boolean holds() {
                boolean car = false;
                boolean truck = false;
                for (int i = 0; i < GameScreen.enemies.size(); i++) {
                    int type = ((Enemy) GameScreen.enemies.elementAt(i)).type;
                    car |= type == 0;
                    truck |= type == 1;
                }
                return car && truck;
            }
        }, 60000);

        // A crash or shot hit still running could hide a new one. So the test waits for both to
        // end, then drops a type 0 enemy onto the player at 30 health.
        GameDriver.waitFor(new GameDriver.Condition() {
            public boolean holds() {
                return !game.crashActive && !game.shotHitActive;
            }
        }, 5000);
        game.health = 30;
        GameScreen.enemies.addElement(new Enemy(game.player.getX(), game.player.getY(), 0));
        GameDriver.waitFor(new GameDriver.Condition() {
            public boolean holds() {
                return game.health < 30;
            }
        }, 2000);
        assertTrue(game.crashActive);
    }

    @Test
    public void test3bTheDropperFiresTakesDamageAndExplodes() throws Exception {
        // long enough that traffic and shots could end the level otherwise
        game.health = game.maxHealth;
        GameDriver.waitFor(new GameDriver.Condition() {
            public boolean holds() {
                return game.enemyType == 0 && game.shotActive;
            }
        }, 20000);
        assertEquals(game.hoverY, game.dropper.getY());
        int kills = game.enemiesDestroyed;

        // fireAt steers under the dropper and fires until it is destroyed, which adds exactly one
        // kill and starts the explosion.
        GameDriver.fireAt(game.dropper, new GameDriver.Condition() {
            public boolean holds() {
                return game.dropperDestroyed == 1;
            }
        }, 30000);
        assertEquals(kills + 1, game.enemiesDestroyed);
        assertTrue(game.explosionActive);
    }

    @Test
    public void test4MissileFiresTwoBulletsAndLevelOneHasOnePower() throws Exception {
        GameDriver.press(GameDriver.FIRE);
        // Key 0 cycles powers, but on level 1 the missile stays selected as the only power.
        GameDriver.press(48);
        assertEquals(0, game.selectedPower);

        // The missile fires at full charge, when missileCharge reaches the icon's height, and
        // firing drops it below that again.
        GameDriver.waitFor(new GameDriver.Condition() {
            public boolean holds() {
                return game.missileCharge >= game.missileIcon.getHeight();
            }
        }, 5000);
        int bullets = GameScreen.playerBullets.size();
        GameDriver.press(53);

        assertTrue(game.missileCharge < game.missileIcon.getHeight());
        // One shot appends two bullets, left then right, 13 px apart, starting more than 35 px
        // above the player's y.
        assertEquals(bullets + 2, GameScreen.playerBullets.size());
        Bullet left = (Bullet) GameScreen.playerBullets.elementAt(bullets);
        Bullet right = (Bullet) GameScreen.playerBullets.elementAt(bullets + 1);
        assertEquals(13, right.x - left.x);
        assertTrue(left.y < game.player.getY() - 35);
    }

    @Test
    public void test5BackPausesAndThePauseMenuContinuesTogglesSound() throws Exception {
        // Right soft pauses, and the level counter stays put through a second of pause.
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertEquals(15, GameScreen.screenState);
        int count = game.count;
        Thread.sleep(1000);
        assertEquals(count, game.count);

        // The second pause item toggles sound, and the first continues play on the game track.
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        assertFalse(GameScreen.soundEnabled);
        GameDriver.press(GameDriver.FIRE);
        assertTrue(GameScreen.soundEnabled);

        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(18, GameScreen.screenState);
        assertEquals(GameScreen.gameTrack, GameScreen.currentSound);
    }

    @Test
    public void test6EnoughKillsAtTheEndWinsAndUnlocksTheNextLevel() throws Exception {
        // Reaching the kill target as the counter hits its end wins. The player plays animation
        // 11, the won screen 26 unlocks the next level and scores 100 per kill, and fire goes to
        // that level's help.
        game.enemiesDestroyed = game.level1KillTarget;
        game.count = game.maxCount;
        GameDriver.waitFor(new GameDriver.Condition() {
            public boolean holds() {
                return game.player.getAnimation() == 11;
            }
        }, 5000);
        GameDriver.waitForScreen(26, 10000);
        assertEquals(1, GameScreen.unlockedLevel);
        assertEquals(game.level1KillTarget * 100, GameScreen.level1Score);

        GameDriver.press(GameDriver.FIRE);
        assertEquals(8, GameScreen.screenState);
        assertEquals(1, GameScreen.currentLevel);
    }

    @Test
    public void test7TheUnlockedLevelSurvivesARestart() throws Exception {
        // restart sets unlockedLevel to 0 in memory, so reading 1 shows it came back from the
        // record store files.
        game = GameDriver.restart();
        GameDriver.waitForScreen(2, 20000);
        assertEquals(1, GameScreen.unlockedLevel);
    }
}
