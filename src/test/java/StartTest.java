import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * Job 1 and the way into a game: the splash, the title, the menu and a new game's first mission.
 */
public class StartTest
{
    @BeforeClass
    public static void startPhone() throws Exception
    {
        Phone.start();
    }

    @Test
    public void startShowsTitleThenMenuAndNewGameReachesPlay() throws Exception
    {
        // Phone.start waits for the title, which opens only after the splash logo is gone.
        assertEquals(100, Phone.number("state"));
        assertNull(Phone.get("logo"));
        Phone.pressAndAwait(53, 110);
        assertEquals(0, Phone.number("menuSelection"));

        Phone.press(Phone.SELECT);
        Phone.awaitScreen(0);
        assertEquals(0, Phone.number("mission"));
        Phone.pressAndAwait(Phone.RIGHT_SOFT, 1);
        assertEquals(320, Phone.number("playerX"));
        assertEquals(256, Phone.number("playerY"));
        assertEquals(170, Phone.number("playerAngle"));
        assertArrayEquals(new short[] {20, 20, 14}, (short[])Phone.get("ammo"));
        assertEquals(127, Phone.number("armor"));
    }
}
