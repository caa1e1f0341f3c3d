/*
 * Plays missions to their ends from a new game started before each test. A win passes through
 * results (state 10) to the next briefing; the last mission's win goes on to the ending (state 30)
 * and the menu; a loss leads to the retry screen (state 20). Every step waits on
 * Phone.awaitScreen, so keys are only sent once the game is idle in the expected state.
 */
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Jobs 5 and 6: winning a mission, the last mission's ending, and losing with its retry screen.
 */
public class MissionEndTest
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
     * Returns the last length bytes of a result line, where its number ends; a line shorter than
     * length makes arraycopy throw.
     */
    private static byte[] tail(byte[] line, int length)
    {
        byte[] tail = new byte[length];
        System.arraycopy(line, line.length - length, tail, 0, length);
        return tail;
    }

    @Test
    public void winningShowsResultsThenNextBriefing() throws Exception
    {
        // One kill for real (a type 5 brought near), then the rest by the win code.
        Phone.cheat(8, 9);
        Phone.sleep(200L);
        Phone.hunt(Phone.nearestEnemy());
        Phone.cheat(5, 5);
        // The code's own 5s fire, and the win counts once that reload is over.
        Phone.waitFor("the win countdown", new Callable()
        {
            public Object call() throws Exception
            {
                // A positive endCountdown marks a win in progress; the loss test below checks for
                // a negative one.
                return Boolean.valueOf(Phone.number("endCountdown") > 0);
            }
        });
        // messageText holds the game's own character codes, compared byte for byte as stored.
        assertArrayEquals(new byte[] {2, 27, 15, 14, 11, 13, 5, 13, 14}, (byte[])Phone.get("messageText"));
        Phone.awaitScreen(10);
        byte[][] lines = (byte[][])Phone.get("resultLines");
        assertEquals("total, one type, score, time", 4, lines.length);
        // In these lines digit d is stored as 32 + d: the kill count 1 ends in 33, and score 30
        // ends in 35, 32.
        assertEquals("1 kill", 33, lines[0][lines[0].length - 1]);
        assertArrayEquals(new byte[] {45, 33}, tail(lines[1], 2));
        assertArrayEquals("score 30", new byte[] {35, 32}, tail(lines[2], 2));
        // The time line is checked only by its length of 8.
        assertEquals(8, lines[3].length);

        // The left soft key on the results screen leads to the next briefing, so mission goes from
        // 0 to 1.
        Phone.pressAndAwait(Phone.LEFT_SOFT, 0);
        assertEquals(1, Phone.number("mission"));
    }

    @Test
    public void lastMissionEndsInTheEnding() throws Exception
    {
        // Code 0 6 jumps to mission 6, the one whose win leads to the ending.
        Phone.cheat(0, 6);
        Phone.awaitScreen(0);
        Phone.pressAndAwait(Phone.RIGHT_SOFT, 1);
        // The win code leaves one more tank to come; it must be beaten for real.
        Phone.cheat(5, 5);
        Phone.hunt(Phone.awaitActiveEnemy());
        Phone.awaitScreen(10);
        // From the results screen the left soft key leads to the ending, which resets mission to
        // 0; key '5' then returns to the menu.
        Phone.pressAndAwait(Phone.LEFT_SOFT, 30);
        assertEquals(4, ((byte[][])Phone.get("endingLines")).length);
        assertEquals(0, Phone.number("mission"));
        Phone.pressAndAwait(53, 110);
    }

    @Test
    public void losingOffersRetryFromTheStart() throws Exception
    {
        // Driving first moves the tank off its start, so the position checked after the retry
        // shows a real reset.
        Phone.hold(50);
        Phone.sleep(300L);
        Phone.release(50);
        Phone.cheat(9, 5);
        Phone.sleep(200L);
        assertEquals(0, Phone.number("armor"));
        assertTrue("failure countdown", Phone.number("endCountdown") < 0);
        Phone.awaitScreen(10);
        // The left soft key leads from results to the retry screen, and the right soft key from
        // there starts the mission again at 320, 256 with full armour and ammo.
        Phone.pressAndAwait(Phone.LEFT_SOFT, 20);
        Phone.pressAndAwait(Phone.RIGHT_SOFT, 1);
        assertEquals(320, Phone.number("playerX"));
        assertEquals(256, Phone.number("playerY"));
        assertEquals(127, Phone.number("armor"));
        assertArrayEquals(new short[] {20, 20, 14}, (short[])Phone.get("ammo"));

        // This time the retry is declined: a second left soft key goes from the retry screen to
        // the menu.
        Phone.cheat(9, 5);
        Phone.awaitScreen(10);
        Phone.pressAndAwait(Phone.LEFT_SOFT, 20);
        Phone.pressAndAwait(Phone.LEFT_SOFT, 110);
    }
}
