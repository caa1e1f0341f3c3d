/*
 * Starts a mission 0 game before each test and works the controls through Phone's key calls: '2'
 * and '8' drive, '4' and '6' turn, '5' fires and '9' toggles sound. Each check reads GameScreen
 * statics such as the fixed-point position, heading, ammo, reloadTimer, soundMode and the saved
 * record. Timing uses real sleeps, so every check relies on the game loop running meanwhile.
 */
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Jobs 3 (briefing and back), 4 and 11: driving, turning and firing in mission 0, and the sound
 * key.
 */
public class PlayTest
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

    /**
     * Distance moved along the heading since (x, y); positive is forward.
     */
    private static long advance(int x, int y) throws Exception
    {
        // Projects the move onto the current heading, so the heading must not change between the
        // two readings. At heading 90, cos is 0 and sin is 1, so a move from y = 1000 to 744 gives
        // -(744 - 1000) = 256 forward.
        double angle = Math.toRadians(Phone.number("playerAngle"));
        // Screen y grows downwards, so forward is (cos, -sin).
        return Math.round((Phone.number("playerFixedX") - x) * Math.cos(angle) - (Phone.number("playerFixedY") - y) * Math.sin(angle));
    }

    @Test
    public void drivingMovesAndCoastsAfterRelease() throws Exception
    {
        int x = Phone.number("playerFixedX");
        int y = Phone.number("playerFixedY");
        Phone.hold(50);
        Phone.sleep(500L);
        Phone.release(50);
        // Half a second of '2' must move the tank forward at all.
        long released = advance(x, y);
        assertTrue(released > 0);
        Phone.sleep(300L);
        // With the key up, the tank keeps moving for a while.
        assertTrue("coasts on", advance(x, y) > released);
        Phone.sleep(500L);
        // After 800 ms it must have stopped: two readings 300 ms apart match.
        long stopped = advance(x, y);
        Phone.sleep(300L);
        assertEquals("and stops", stopped, advance(x, y));

        x = Phone.number("playerFixedX");
        y = Phone.number("playerFixedY");
        // Key '8' drives backwards, which gives a negative advance.
        Phone.hold(56);
        Phone.sleep(500L);
        Phone.release(56);
        assertTrue(advance(x, y) < 0);
    }

    @Test
    public void briefingAndBackKeepsTheGame() throws Exception
    {
        Phone.hold(50);
        Phone.sleep(300L);
        Phone.release(50);
        // One shot, then a second's wait so the coasting has ended before the position is read.
        Phone.press(53);
        Phone.sleep(1000L);
        int x = Phone.number("playerFixedX");
        // Visiting the briefing with the right soft key keeps mission 0, and returning keeps the
        // position and the spent shot.
        Phone.pressAndAwait(Phone.RIGHT_SOFT, 0);
        assertEquals(0, Phone.number("mission"));
        Phone.pressAndAwait(Phone.RIGHT_SOFT, 1);
        assertEquals(x, Phone.number("playerFixedX"));
        assertEquals(19, ((short[])Phone.get("ammo"))[1]);
    }

    @Test
    public void turningChangesHeadingOnlyWhileHeld() throws Exception
    {
        Phone.hold(52);
        Phone.sleep(300L);
        Phone.release(52);
        int left = Phone.number("playerAngle");
        // Turning with '4' leaves the heading above 170; it must hold still once the key is up,
        // and '6' must bring it back down.
        assertTrue(left > 170);
        Phone.sleep(200L);
        assertEquals(left, Phone.number("playerAngle"));
        Phone.hold(54);
        Phone.sleep(300L);
        Phone.release(54);
        assertTrue(Phone.number("playerAngle") < left);
    }

    @Test
    public void firingSpendsAmmoAndWaitsForReload() throws Exception
    {
        Phone.press(53);
        assertEquals(19, ((short[])Phone.get("ammo"))[1]);
        // A press during the reload fires nothing, so ammo stays at 19.
        Phone.press(53);
        assertEquals("reloading", 19, ((short[])Phone.get("ammo"))[1]);
        // Empties the magazine one reload at a time, from 18 down to 0.
        for(int shot = 18; shot >= 0; shot--)
        {
            awaitReload();
            Phone.press(53);
            assertEquals(shot, ((short[])Phone.get("ammo"))[1]);
        }
        awaitReload();
        // At 0 ammo the key fires nothing and starts no reload, so reloadTimer stays 0.
        Phone.press(53);
        assertEquals(0, ((short[])Phone.get("ammo"))[1]);
        assertEquals("no shot without ammo", 0, Phone.number("reloadTimer"));
    }

    private static void awaitReload() throws Exception
    {
        // Polls every 20 ms until reloadTimer is 0, when '5' fires again.
        while(Phone.number("reloadTimer") != 0)
            Phone.sleep(20L);
    }

    @Test
    public void soundKeyTogglesWithMessageAndIsSaved() throws Exception
    {
        // While the message shows, soundMode is only known to be negative; once the message has
        // gone it reads -1, and +1 after the second press.
        Phone.press(57);
        assertTrue(Phone.number("soundMode") < 0);
        assertNotNull(Phone.get("soundMessage"));
        Phone.sleep(600L);
        assertNull("the message goes", Phone.get("soundMessage"));
        assertEquals(-1, Phone.number("soundMode"));
        // hideNotify is called so that record 1 is rewritten; its byte 1 then holds the sound
        // mode.
        Phone.call("hideNotify");
        assertEquals(-1, Phone.record()[1]);

        Phone.press(57);
        assertTrue(Phone.number("soundMode") > 0);
        Phone.sleep(600L);
        assertEquals(1, Phone.number("soundMode"));
    }
}
