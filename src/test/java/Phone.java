import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import static org.junit.Assert.fail;

/**
 * The phone for the tests: T80MIDlet in the headless MicroEmulator with the Siemens device
 * descriptor, its classes loaded by the emulator's own MIDlet class loader as a suite's are. Keys
 * reach GameScreen's keyPressed and keyReleased with the Siemens codes, and the game's statics are
 * read by name from that loader's GameScreen.
 */
final class Phone
{
    static final int LEFT_SOFT = -1;
    static final int RIGHT_SOFT = -4;
    static final int UP = -59;
    static final int DOWN = -60;
    static final int LEFT = -61;
    static final int RIGHT = -62;
    static final int SELECT = -26;
    static final int STAR = 42;
    static final int POUND = 35;

    static Class midletClass;
    static Class screen;

    private Phone()
    {
    }

    static void start() throws Exception
    {
        Headless.main(new String[] {"--classpath", new File("stubs").toURI().toString(), "--device", "siemens/device.xml", "T80MIDlet"});
        attach(null);
    }

    /**
     * Starts the MIDlet again in the same emulator, as a user does from its launcher: the old one
     * is destroyed, and the new one gets fresh classes and the same record stores.
     */
    static void restart() throws Exception
    {
        MIDlet old = MIDletBridge.getCurrentMIDlet();
        ((Common)MIDletBridge.getMicroEmulator()).initMIDlet(true);
        attach(old);
    }

    private static void attach(final MIDlet old) throws Exception
    {
        waitFor("the MIDlet to start", new Callable()
        {
            public Object call()
            {
                MIDlet midlet = MIDletBridge.getCurrentMIDlet();
                return Boolean.valueOf(midlet != null && midlet != old && midlet.getClass().getName().equals("T80MIDlet"));
            }
        });
        midletClass = MIDletBridge.getCurrentMIDlet().getClass();
        screen = midletClass.getClassLoader().loadClass("GameScreen");
        awaitScreen(100);
    }

    static Object get(Class type, String name) throws Exception
    {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    static Object get(String name) throws Exception
    {
        return get(screen, name);
    }

    static void set(String name, int value) throws Exception
    {
        Field field = screen.getDeclaredField(name);
        field.setAccessible(true);
        field.setInt(null, value);
    }

    static int number(String name) throws Exception
    {
        return ((Number)get(name)).intValue();
    }

    static short[] enemy(int index) throws Exception
    {
        return ((short[][])get("enemies"))[index];
    }

    static Object canvas() throws Exception
    {
        return get(midletClass, "gameScreen");
    }

    static void call(String method) throws Exception
    {
        canvas().getClass().getMethod(method).invoke(canvas());
    }

    /**
     * Record 1 of the game's store "t80", as saveGame last wrote it.
     */
    static byte[] record() throws Exception
    {
        RecordStore store = RecordStore.openRecordStore("t80", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        return record;
    }

    static void hold(int key) throws Exception
    {
        canvas().getClass().getMethod("keyPressed", int.class).invoke(canvas(), Integer.valueOf(key));
    }

    static void release(int key) throws Exception
    {
        canvas().getClass().getMethod("keyReleased", int.class).invoke(canvas(), Integer.valueOf(key));
    }

    /**
     * Presses and releases each key in turn, as a player types a key sequence.
     */
    static void press(int[] keys) throws Exception
    {
        for(int i = 0; i < keys.length; i++)
        {
            hold(keys[i]);
            release(keys[i]);
        }
    }

    static void press(int key) throws Exception
    {
        press(new int[] {key});
    }

    /**
     * Types the key sequence '#', '*', two digits, '*' that handleGameKey takes as a code.
     */
    static void cheat(int first, int second) throws Exception
    {
        press(new int[] {POUND, STAR, 48 + first, 48 + second, STAR});
    }

    static void pressAndAwait(int key, int state) throws Exception
    {
        press(key);
        awaitScreen(state);
    }

    /**
     * Waits until the game shows state with no change pending or running; keys are ignored until
     * then.
     */
    static void awaitScreen(final int state) throws Exception
    {
        waitFor("screen " + state, new Callable()
        {
            public Object call() throws Exception
            {
                return Boolean.valueOf(number("state") == state && idle());
            }
        });
    }

    static boolean idle() throws Exception
    {
        return number("state") == number("nextState") && number("requestedState") == 111 && number("transitionPhase") == 111;
    }

    static void waitFor(String what, Callable condition) throws Exception
    {
        long deadline = System.currentTimeMillis() + 40000L;
        while(!((Boolean)condition.call()).booleanValue())
        {
            if(System.currentTimeMillis() > deadline)
                fail("timed out waiting for " + what);
            Thread.sleep(20L);
        }
    }

    /**
     * The left soft key leads back to the menu from every screen (through the retry screen or
     * the briefing after results).
     */
    static void toMenu() throws Exception
    {
        while(number("state") != 110)
        {
            press(LEFT_SOFT);
            waitFor("the change to end", new Callable()
            {
                public Object call() throws Exception
                {
                    return Boolean.valueOf(idle());
                }
            });
        }
    }

    /**
     * Moves the menu cursor down to row, then selects it.
     */
    static void choose(int row) throws Exception
    {
        toMenu();
        while(number("menuSelection") != row)
            press(DOWN);
        press(SELECT);
    }

    static void newGame() throws Exception
    {
        choose(0);
        awaitScreen(0);
        pressAndAwait(RIGHT_SOFT, 1);
    }

    static void sleep(long millis) throws Exception
    {
        Thread.sleep(millis);
    }

    /**
     * Plays a fight as a player does: turns toward the enemy a step at a time, drives closer while
     * it is out of range, and fires whenever it is in the sights, until its health is gone.
     */
    static void hunt(int index) throws Exception
    {
        long deadline = System.currentTimeMillis() + 60000L;
        while(enemy(index)[12] > 0)
        {
            if(System.currentTimeMillis() > deadline)
                fail("enemy " + index + " still stands");
            short[] target = enemy(index);
            // Bearing minus heading in -180..179; the bearing may carry an extra 360.
            int offset = ((target[11] - number("playerAngle")) % 360 + 540) % 360 - 180;
            int key = 0;
            if(offset > 3)
                key = LEFT;
            else if(offset < -3)
                key = RIGHT;
            else if(target[3] > 450)
                key = 50;
            if(key != 0)
            {
                hold(key);
                sleep(30L);
                release(key);
            } else if(number("reloadTimer") == 0)
            {
                press(53);
            }
            sleep(60L);
        }
    }

    /**
     * The enemy nearest to the player, by the distance the radar shows.
     */
    static int nearestEnemy() throws Exception
    {
        short[][] enemies = (short[][])get("enemies");
        int nearest = 0;
        for(int i = 1; i < enemies.length; i++)
        {
            if(enemies[i][3] < enemies[nearest][3])
                nearest = i;
        }
        return nearest;
    }

    /**
     * Waits until an enemy is active (status 1) and returns it.
     */
    static int awaitActiveEnemy() throws Exception
    {
        waitFor("an active enemy", new Callable()
        {
            public Object call() throws Exception
            {
                return Boolean.valueOf(findEnemy(1) != -1);
            }
        });
        return findEnemy(1);
    }

    /**
     * The first enemy whose status is the given one, or -1.
     */
    static int findEnemy(int status) throws Exception
    {
        short[][] enemies = (short[][])get("enemies");
        for(int i = 0; i < enemies.length; i++)
        {
            if(enemies[i][14] == status)
                return i;
        }
        return -1;
    }
}
