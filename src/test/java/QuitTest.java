/*
 * Starts the phone, picks menu entry 5, waits until the MIDlet's gameScreen field reads null, then
 * checks that the emulator's launcher is current and what the saved record holds.
 */
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * Job 10: Quit destroys the MIDlet, which saves first and hands the phone back.
 */
public class QuitTest
{
    @Test
    public void quitDestroysTheMidletAfterSaving() throws Exception
    {
        Phone.start();
        Phone.choose(5);
        Phone.waitFor("the MIDlet to go", new Callable()
        {
            public Object call() throws Exception
            {
                // The poll goes on until this returns true, meaning gameScreen has been cleared.
                return Boolean.valueOf(Phone.get(Phone.midletClass, "gameScreen") == null);
            }
        });
        Phone.sleep(500L);
        assertEquals("the emulator's launcher is back", "org.microemu.app.launcher.Launcher", MIDletBridge.getCurrentMIDlet().getClass().getName());
        // The first three record bytes stand for mission 0, sound mode 1 and game flag -1.
        assertEquals("saved: mission 0, sound on, no game", "[0, 1, -1]", Arrays.toString(Phone.record()));
    }
}
