import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;

/**
 * Job 13: pausing and hiding save record 1 of store "t80", and a MIDlet started after it reads the
 * game back, so that Continue resumes it.
 */
public class SaveTest
{
    /**
     * The saved record up to the player's x: mission, sound mode, game flag, angle, x.
     */
    private static int[] saved() throws Exception
    {
        DataInputStream record = new DataInputStream(new ByteArrayInputStream(Phone.record()));
        return new int[] {record.readByte(), record.readByte(), record.readByte(), record.readInt(), record.readInt()};
    }

    @Test
    public void savedGameIsResumedByANewMidlet() throws Exception
    {
        Phone.start();
        Phone.newGame();
        // Mission 5, whose enemies start far enough away to leave the tank alone meanwhile.
        Phone.cheat(0, 5);
        Phone.awaitScreen(0);
        Phone.pressAndAwait(Phone.RIGHT_SOFT, 1);
        Phone.press(53);
        Phone.press(57);
        Phone.hold(50);
        Phone.sleep(300L);
        Phone.release(50);
        Phone.sleep(1200L);

        MIDletBridge.getMIDletAccess().pauseApp();
        int[] paused = {5, -1, 1, 270, Phone.number("playerFixedX")};
        assertEquals(Arrays.toString(paused), Arrays.toString(saved()));

        Phone.hold(54);
        Phone.sleep(200L);
        Phone.release(54);
        Phone.call("hideNotify");
        int angle = Phone.number("playerAngle");
        assertEquals(angle, saved()[3]);
        int x = Phone.number("playerFixedX");
        int y = Phone.number("playerFixedY");

        Phone.restart();
        assertEquals(5, Phone.number("mission"));
        assertEquals(-1, Phone.number("soundMode"));
        Phone.pressAndAwait(53, 110);
        assertEquals("Continue is offered", 1, Phone.number("menuSelection"));
        Phone.pressAndAwait(Phone.SELECT, 1);
        assertEquals(x, Phone.number("playerFixedX"));
        assertEquals(y, Phone.number("playerFixedY"));
        assertEquals(angle, Phone.number("playerAngle"));
        assertEquals(49, ((short[])Phone.get("ammo"))[1]);
    }
}
