/*
 * Plays level 4 in one run, tests in name order: powers, pickups, the raider and victory with name
 * entry, then a restart and a second victory whose total does not rank. Level 3 is marked won
 * first, and tests set health, the counter or enemy fields directly to reach states quickly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Level 4: the four powers, the pickups and raider, the victory and name entry and the high-score
 * table after a restart.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class VictoryTest {

    private static GameScreen game;

    @BeforeClass
    public static void startLevelFour() throws Exception {
        game = GameDriver.toMainMenu(false);
        // as if levels 1 to 3 had been won before
        GameScreen.unlockedLevel = 3;
        // startLevel presses down on the grid until index 3 is selected, which only ends once that
        // cell is unlocked.
        GameDriver.startLevel(3);
    }

    /**
     * Waits for a dropper or gunship in place, braking away any walls on the way.
     */
    private static void waitForEnemy() throws Exception {
        GameDriver.waitFor(new GameDriver.Condition() {
            public boolean holds() throws Exception {
                // The hold runs inside holds(), which is why this Condition declares Exception.
                if (game.enemyType == 30 && game.enemyArrived) {
                    GameDriver.hold(GameDriver.DOWN, 200);
                }
                return (game.enemyType == 0 || game.enemyType == 1) && game.enemyArrived;
            }
        }, 40000);
    }

    /**
     * Key 0 cycles the four powers, so any power is reached in at most three presses.
     */
    private static void selectPower(int power) throws Exception {
        while (game.selectedPower != power) {
            GameDriver.press(48);
        }
    }

    @Test
    public void test1KeyZeroCyclesTheFourPowers() throws Exception {
        int[] powers = {1, 2, 3, 0};
        for (int i = 0; i < powers.length; i++) {
            GameDriver.press(48);
            assertEquals(powers[i], game.selectedPower);
        }
    }

    @Test
    public void test2HomingLocksOnAndFliesToItsTarget() throws Exception {
        // long enough that traffic and shots could end the level otherwise
        game.health = game.maxHealth;
        selectPower(2);
        waitForEnemy();
        // The type is kept in a final local so the second condition checks the same enemy's health
        // even if enemyType changes.
        final int type = game.enemyType;
        Sprite target = type == 0 ? game.dropper : game.gunship;

        GameDriver.fireAt(target, new GameDriver.Condition() {
            public boolean holds() {
                return !GameScreen.homingIdle;
            }
        }, 5000);
        assertTrue(game.homingActive);
        GameDriver.fireAt(target, new GameDriver.Condition() {
            public boolean holds() {
                return type == 0 ? game.dropperHealth < game.dropperMaxHealth : game.gunshipHealth < game.gunshipMaxHealth;
            }
        }, 30000);
    }

    @Test
    public void test3ShieldStopsDamageForAHundredFrames() throws Exception {
        // The shield sets invulnerable at once. An enemy dropped onto the player then costs no
        // health, and invulnerability ends by itself.
        selectPower(3);
        GameDriver.press(53);
        assertTrue(game.invulnerable);
        int health = game.health;
        GameScreen.enemies.addElement(new Enemy(game.player.getX(), game.player.getY(), 0));
        Thread.sleep(500);
        assertEquals(health, game.health);

        GameDriver.waitFor(new GameDriver.Condition() {
            public boolean holds() {
                return !game.invulnerable;
            }
        }, 10000);
    }

    @Test
    public void test4PickupsHealAndDoubleDamage() throws Exception {
        // A falling health pickup placed on the player raises 30 health to maxHealth, and a
        // falling boost on the player doubles damage.
        game.health = 30;
        game.healthPickup.setX(game.player.getX());
        game.healthPickup.setY(game.player.getY());
        game.healthPickupFalling = true;
        GameDriver.waitFor(new GameDriver.Condition() {
            public boolean holds() {
                return game.health == game.maxHealth;
            }
        }, 2000);

        game.boostPickup.setX(game.player.getX());
        game.boostPickup.setY(game.player.getY());
        game.boostFalling = true;
        GameDriver.waitFor(new GameDriver.Condition() {
            public boolean holds() {
                return game.damageMultiplier == 2;
            }
        }, 3000);
    }

    @Test
    public void test5TheRaiderComesAtTheEndFiresAndFalls() throws Exception {
        // long enough that traffic and shots could end the level otherwise
        game.health = game.maxHealth;
        GameDriver.waitFor(new GameDriver.Condition() {
            public boolean holds() {
                return game.enemyType == 10;
            }
        }, 40000);
        // Forcing the counter to its end after a type 10 enemy brings in the raider, type 20,
        // which is awaited in place and firing.
        game.count = game.maxCount;
        GameDriver.waitFor(new GameDriver.Condition() {
            public boolean holds() {
                return game.enemyType == 20 && game.enemyArrived && game.raiderBullets.size() > 0;
            }
        }, 20000);

        selectPower(0);
        GameDriver.fireAt(game.raider, new GameDriver.Condition() {
            public boolean holds() {
                return game.raiderHealth < game.raiderMaxHealth;
            }
        }, 20000);
        // After the first hit, health is cut to 1 so the next hit destroys the raider and victory
        // screen 33 follows.
        game.raiderHealth = 1;
        GameDriver.fireAt(game.raider, new GameDriver.Condition() {
            public boolean holds() {
                return game.raiderDestroyed == 1;
            }
        }, 20000);
        GameDriver.waitForScreen(33, 10000);
    }

    @Test
    public void test6ARankingTotalGoesToMultiTapNameEntryAndTheTable() throws Exception {
        GameDriver.press(GameDriver.FIRE);
        assertEquals(19, GameScreen.screenState);

        // Multi-tap: 2 twice gives B, 3 starts D, right soft erases it, and 3 twice gives E,
        // leaving BE.
        GameDriver.press(50);
        GameDriver.press(50);
        GameDriver.press(51);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.press(51);
        GameDriver.press(51);
        Thread.sleep(200);
        assertEquals("BE", game.nameText);

        // Left soft saves the name and shows the table with BE first, holding the final score.
        GameDriver.press(GameDriver.SOFT_LEFT);
        assertEquals(11, GameScreen.screenState);
        assertEquals("BE", game.highScoreNames[0]);
        assertEquals(GameScreen.finalScore, game.highScores[0]);
        assertTrue(GameScreen.finalScore >= 5000);
    }

    @Test
    public void test7TheTableSurvivesARestart() throws Exception {
        // restart clears unlockedLevel in memory, so 4 and BE can only come back from the record
        // store files.
        game = GameDriver.restart();
        GameDriver.waitForScreen(2, 20000);

        assertEquals("BE", game.highScoreNames[0]);
        assertEquals(4, GameScreen.unlockedLevel);
    }

    @Test
    public void test8ATotalThatDoesNotRankGoesStraightToTheTable() throws Exception {
        // restart left the game on the sound prompt. Level 4 starts again because it was loaded as
        // unlocked, and with all five scores at 1000000 no total can rank.
        GameDriver.fromSoundPrompt(false);
        GameDriver.startLevel(3);
        for (int i = 0; i < 5; i++) {
            game.highScores[i] = 1000000;
        }
        game.count = game.maxCount;
        GameDriver.waitFor(new GameDriver.Condition() {
            public boolean holds() {
                return game.enemyType == 20;
            }
        }, 60000);
        game.raiderHealth = 0;
        game.raiderDestroyed = 1;
        game.enemyType = 10;
        GameDriver.waitForScreen(33, 10000);

        // With no rank reached, fire skips name entry and goes straight to the table, its top
        // score unchanged.
        GameDriver.press(GameDriver.FIRE);
        assertEquals(11, GameScreen.screenState);
        assertEquals(1000000, game.highScores[0]);
    }
}
