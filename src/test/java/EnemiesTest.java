/*
 * Drives one shared game through the second and third levels with GameDriver and asserts on
 * GameScreen's fields. Tests run in name order and each continues from the state the one before
 * left, so the bomb test relies on the level the gunship test started. Health is refilled, or
 * invulnerable set, by hand where a test needs the level to last.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The enemies of levels 2 and 3: the gunship fires, takes damage and explodes; the bomb; the
 * closing walls, braked away, crushing, or held off by the shield.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EnemiesTest {

    /**
     * Set once before all tests and never reset between them.
     */
    private static GameScreen game;

    @BeforeClass
    public static void startToMainMenu() throws Exception {
        game = GameDriver.toMainMenu(false);
        // as if levels 2 and 3 had been won before
        GameScreen.unlockedLevel = 2;
    }

    @Test
    public void test1GunshipFiresTakesDamageAndExplodes() throws Exception {
        GameDriver.startLevel(1);
        GameDriver.waitFor(new GameDriver.Condition() {
            public boolean holds() {
                return game.enemyType == 1 && game.gunshipFiring;
            }
        }, 20000);
        // The gunship sits at hoverY once it fires.
        assertEquals(game.hoverY, game.gunship.getY());
        // long enough that traffic and shots could end the level otherwise
        game.health = game.maxHealth;

        GameDriver.fireAt(game.gunship, new GameDriver.Condition() {
            public boolean holds() {
                return game.gunshipHealth < game.gunshipMaxHealth;
            }
        }, 20000);
        // Either the health bar shows the hit or that hit already destroyed the gunship.
        assertTrue(game.healthBarTimer > 0 || game.gunshipDestroyed == 1);

        GameDriver.fireAt(game.gunship, new GameDriver.Condition() {
            public boolean holds() {
                return game.gunshipDestroyed == 1;
            }
        }, 30000);
        // enemyType 10 is what these tests wait for once an enemy is gone; the kill count includes
        // the gunship.
        assertEquals(10, game.enemyType);
        assertEquals(1, game.enemiesDestroyed);
        assertTrue(game.explosionActive);
    }

    @Test
    public void test2BombDestroysTheEnemyAndTheTrucks() throws Exception {
        // long enough that traffic and shots could end the level otherwise
        game.health = game.maxHealth;
        GameDriver.press(48);
        assertEquals(1, game.selectedPower);
        GameDriver.waitFor(new GameDriver.Condition() {
            public boolean holds() {
                return game.enemyType != 10 && game.enemyArrived;
            }
        }, 20000);
        // A side truck added straight to the enemy list, to check that the bomb clears traffic
        // too.
        Enemy truck = new Enemy(20, 40, 1);
        GameScreen.enemies.addElement(truck);
        int kills = game.enemiesDestroyed;

        GameDriver.press(53);

        assertEquals(10, game.enemyType);
        assertEquals(kills + 1, game.enemiesDestroyed);
        assertFalse(GameScreen.enemies.contains(truck));
    }

    /**
     * Level 3 opens with the walls.
     */
    private static void toLevelThreeWalls() throws Exception {
        // When an earlier test left the game on screen 18, these presses lead away from it before
        // waiting for screen 5.
        if (GameScreen.screenState == 18) {
            GameDriver.press(GameDriver.SOFT_RIGHT);
            GameDriver.press(GameDriver.UP);
            GameDriver.press(GameDriver.FIRE);
        }
        GameDriver.waitForScreen(5, 2000);
        // Index 2 is the third level, which opens with the walls.
        GameDriver.startLevel(2);
        GameDriver.waitFor(new GameDriver.Condition() {
            public boolean holds() {
                return game.enemyType == 30 && game.enemyArrived;
            }
        }, 20000);
    }

    @Test
    public void test3BrakingSendsTheWallsAway() throws Exception {
        toLevelThreeWalls();
        // Holding DOWN brakes; the walls must then leave with health still above zero.
        GameDriver.hold(GameDriver.DOWN, 200);

        GameDriver.waitFor(new GameDriver.Condition() {
            public boolean holds() {
                return game.enemyType == 10;
            }
        }, 5000);
        assertTrue(game.health > 0);
    }

    @Test
    public void test4TheWallsCrushAPlayerWithoutShield() throws Exception {
        toLevelThreeWalls();
        GameDriver.waitForScreen(27, 10000);
        assertTrue(game.health <= 0);
        // FIRE is pressed on screen 27 before the next test starts from it.
        GameDriver.press(GameDriver.FIRE);
    }

    @Test
    public void test5TheShieldHoldsTheWallsOff() throws Exception {
        toLevelThreeWalls();
        // The shield is modelled by setting invulnerable directly.
        game.invulnerable = true;

        GameDriver.waitFor(new GameDriver.Condition() {
            public boolean holds() {
                return game.enemyType == 10;
            }
        }, 5000);
        assertTrue(game.health > 0);
    }
}
