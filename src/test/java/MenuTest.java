/*
 * Returns to the menu, state 110, before each test and moves its cursor with the keys, checking
 * menuSelection: up and down step over rows 0 to 5 and wrap at both ends, and the controls and
 * info rows open their screens and return to the menu.
 */
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * Jobs 2 and 9: the menu rows, and the controls and info screens. No game is started here, so
 * Continue has nothing to resume.
 */
public class MenuTest
{
    @BeforeClass
    public static void startPhone() throws Exception
    {
        Phone.start();
    }

    @Before
    public void menu() throws Exception
    {
        Phone.toMenu();
    }

    @Test
    public void rowsWrapAndSkipContinueWithoutAGame() throws Exception
    {
        // Brings the cursor to row 0 first, as the menu may keep the row it was left on.
        while(Phone.number("menuSelection") != 0)
            Phone.press(Phone.UP);
        Phone.press(Phone.DOWN);
        assertEquals("Continue is skipped", 2, Phone.number("menuSelection"));
        Phone.press(Phone.UP);
        assertEquals(0, Phone.number("menuSelection"));
        // Up from row 0 goes to row 5, and down from row 5 back to row 0.
        Phone.press(Phone.UP);
        assertEquals("wraps to the last row", 5, Phone.number("menuSelection"));
        Phone.press(Phone.DOWN);
        assertEquals("wraps to the first row", 0, Phone.number("menuSelection"));
    }

    @Test
    public void controlsAndInfoScreensReturnToMenu() throws Exception
    {
        // Controls (state 3) is left with the left soft key and info (state 4) with select; the
        // cursor stays on the info row afterwards.
        Phone.choose(3);
        Phone.awaitScreen(3);
        Phone.pressAndAwait(Phone.LEFT_SOFT, 110);
        Phone.choose(4);
        Phone.awaitScreen(4);
        Phone.pressAndAwait(Phone.SELECT, 110);
        assertEquals(4, Phone.number("menuSelection"));
    }
}
