import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Jobs 7 and 8: leaving a game for the menu and continuing it, and the attack mode.
 */
public class ContinueAndAttackTest
{
    @BeforeClass
    public static void startPhone() throws Exception
    {
        Phone.start();
    }

    @Test
    public void continueResumesTheGameAsItWas() throws Exception
    {
        Phone.newGame();
        Phone.hold(50);
        Phone.sleep(300L);
        Phone.release(50);
        Phone.press(53);
        Phone.cheat(9, 4);
        // Let the coasting end before leaving.
        Phone.sleep(1000L);
        Phone.pressAndAwait(Phone.LEFT_SOFT, 110);
        assertEquals("the menu starts on Continue", 1, Phone.number("menuSelection"));
        int x = Phone.number("playerFixedX");
        int y = Phone.number("playerFixedY");
        int angle = Phone.number("playerAngle");
        short[][] enemies = (short[][])Phone.get("enemies");

        Phone.press(Phone.SELECT);
        Phone.awaitScreen(1);
        assertEquals(x, Phone.number("playerFixedX"));
        assertEquals(y, Phone.number("playerFixedY"));
        assertEquals(angle, Phone.number("playerAngle"));
        assertEquals(10, Phone.number("armor"));
        assertEquals(19, ((short[])Phone.get("ammo"))[1]);
        assertTrue("the same enemies", enemies == Phone.get("enemies"));
    }

    @Test
    public void attackModeRespawnsItsEnemies() throws Exception
    {
        Phone.choose(2);
        Phone.awaitScreen(0);
        assertEquals(7, Phone.number("mission"));
        Phone.pressAndAwait(Phone.RIGHT_SOFT, 1);
        assertArrayEquals(new short[] {99, 99, 14}, (short[])Phone.get("ammo"));
        int active = Phone.findEnemy(1);
        short[][] enemies = (short[][])Phone.get("enemies");
        for(int i = 0; i < enemies.length; i++)
        {
            assertEquals("one enemy at a time", i == active ? 1 : -1, enemies[i][14]);
            assertEquals(0, enemies[i][10]);
        }

        Phone.hunt(active);
        assertEquals("no ammo is spent here", 99, ((short[])Phone.get("ammo"))[1]);
        // Turning away lets the wreck go, which brings the next enemy.
        Phone.hold(Phone.LEFT);
        Phone.awaitActiveEnemy();
        Phone.release(Phone.LEFT);
    }

    @Test
    public void respawnNearTheMapEdgeStaysOnTheMap() throws Exception
    {
        Phone.choose(2);
        Phone.awaitScreen(0);
        Phone.pressAndAwait(Phone.RIGHT_SOFT, 1);
        int active = Phone.findEnemy(1);
        // The tank is put where a long drive would bring it: 500 units from the edges that the
        // slot's spawn direction, (slot * 2 + 8) & 15 in sixteenths of a turn with y downwards,
        // points past.
        double direction = Math.PI * ((active * 2 + 8) % 16) / 8;
        int x = Math.cos(direction) < 0 ? 500 : 32267;
        int y = Math.sin(direction) < 0 ? 500 : 32267;
        Phone.set("playerFixedX", x << 8);
        Phone.set("playerFixedY", y << 8);
        // The enemy code respawns the one active enemy in its slot's direction.
        Phone.cheat(8, 9);
        int[][] positions = (int[][])Phone.get("enemyPositions");
        assertEquals(1, Phone.enemy(active)[14]);
        assertTrue("away from the tank", Math.max(Math.abs(positions[0][active] - x), Math.abs(positions[1][active] - y)) >= 1024);

        // A kill here respawns another the same way, and the game goes on.
        Phone.hunt(active);
        Phone.hold(Phone.LEFT);
        Phone.awaitActiveEnemy();
        Phone.release(Phone.LEFT);
    }
}
