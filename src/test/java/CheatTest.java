/*
 * Types each code through Phone.cheat in a mission 0 game that Phone.newGame starts afresh before
 * every test, then reads back the GameScreen statics the code should have changed: ammo, armour,
 * the nearest enemy's radar distance, and the mission with its starting state.
 */
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Job 12: the key sequences '#', '*', two digits, '*' during play in mission 0.
 */
public class CheatTest
{
    @BeforeClass
    public static void startPhone() throws Exception
    {
        Phone.start();
    }

    @Before
    public void play() throws Exception
    {
        Phone.newGame();
    }

    @Test
    public void armourAndAmmoCodes() throws Exception
    {
        // Key 53 is '5' (Phone.cheat sends 48 + digit); one shot takes ammo slot 1 below 20, so
        // the refill has something to restore.
        Phone.press(53);
        Phone.cheat(1, 1);
        assertEquals("refilled", 20, ((short[])Phone.get("ammo"))[1]);
        // Code 9 4 sets armour to 10 and 9 9 restores 127, the value a new game starts with.
        Phone.cheat(9, 4);
        assertEquals(10, Phone.number("armor"));
        Phone.cheat(9, 9);
        assertEquals("repaired", 127, Phone.number("armor"));
    }

    @Test
    public void wrongKeyBreaksTheSequence() throws Exception
    {
        // A third digit before the closing star, or a digit between '#' and '*', must void the
        // code; had either 9 4 taken effect, armour would read 10.
        Phone.press(new int[] {Phone.POUND, Phone.STAR, 57, 52, 51, Phone.STAR});
        Phone.press(new int[] {Phone.POUND, 49, Phone.STAR, 57, 52, Phone.STAR});
        assertEquals(127, Phone.number("armor"));
    }

    @Test
    public void enemyCodeBringsOneNear() throws Exception
    {
        // Field 3 is the radar distance; the 200 ms sleep gives the game loop time to refresh it
        // after the code moves an enemy.
        assertTrue(Phone.enemy(Phone.nearestEnemy())[3] > 4000);
        Phone.cheat(8, 9);
        Phone.sleep(200L);
        assertTrue(Phone.enemy(Phone.nearestEnemy())[3] < 2900);
    }

    @Test
    public void missionCodeJumpsToThatBriefing() throws Exception
    {
        // Code 0 3 lands on the briefing, state 0; the right soft key then starts play, state 1,
        // with mission 3's own position, heading and ammo.
        Phone.cheat(0, 3);
        Phone.awaitScreen(0);
        assertEquals(3, Phone.number("mission"));
        Phone.pressAndAwait(Phone.RIGHT_SOFT, 1);
        assertEquals(752, Phone.number("playerX"));
        assertEquals(260, Phone.number("playerAngle"));
        assertArrayEquals(new short[] {35, 35, 14}, (short[])Phone.get("ammo"));
    }
}
