/*
 * Runs the game's lifecycle: it builds one GameScreen, runs it on its own top-priority thread,
 * shows it and turns the backlight on. Pausing saves the game. Destroying saves, releases state
 * and reciprocal tables, then tells the platform.
 */
import com.siemens.mp.game.Light;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class T80MIDlet extends MIDlet
{

    public static T80MIDlet instance = null;
    public static Display display = null;
    public static GameScreen gameScreen = null;
    public Thread thread = null;

    public T80MIDlet()
    {
        instance = this;
        display = Display.getDisplay(this);
    }

    public final void startApp()
    {
        // Creation is guarded because startApp runs again after a pause; later calls only reshow
        // the screen.
        if(gameScreen == null)
            gameScreen = new GameScreen();
        if(thread == null)
        {
            thread = new Thread(gameScreen);
            // The game loop is favoured over other threads.
            thread.setPriority(Thread.MAX_PRIORITY);
            thread.start();
        }
        display.setCurrent(gameScreen);
        try {
            // Any exception from the backlight call is ignored, so startup still completes.
            Light.setLightOn();
        } catch(Exception exception) { }
    }

    public final void pauseApp()
    {
        if(gameScreen != null)
            GameScreen.saveGame();
    }

    public final void quit()
    {
        // Routing through destroyApp makes the save and cleanup run before notifyDestroyed.
        destroyApp(true);
    }
    
    public final void destroyApp(boolean flag)
    {
        if(gameScreen != null)
        {
            GameScreen.saveGame();
            thread = null;
            // The game is saved before its state is unloaded.
            GameScreen.unloadState(GameScreen.state, GameScreen.nextState);
            GameScreen.freeReciprocals();
            gameScreen = null;
        }
        System.gc();
        notifyDestroyed();
    }


}
