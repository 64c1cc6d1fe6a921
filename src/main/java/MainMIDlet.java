/*
 * Starts the game: the constructor reads a language from the application properties, loads saved
 * settings, shows the canvas full screen, forces a splash paint, loads resources, then runs the
 * canvas on its own thread. Pausing is passed to the canvas, and destroying saves settings.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class MainMIDlet extends MIDlet
{
    private GameScreen canvas;
    private Thread gameThread;


    public MainMIDlet()
    {
        // Read default language preference from JAD
        try
        {
            if (getAppProperty("MIDlet-Version") != null)
                getAppProperty("MIDlet-Version");
            if (getAppProperty("MIDlet-UID") != null)
                getAppProperty("MIDlet-UID");
            // A non-numeric default-lang throws, and the catch leaves the language unchanged.
            if (getAppProperty("default-lang") != null)
                GameState.language = (byte) Integer.parseInt(getAppProperty("default-lang"));
            if (GameState.language < 0)
                GameState.language = 0;
        }
        catch (Exception e) {}
        // Fills GameState's static flags, score and level, writing a default record if none can be
        // read.
        GameState.persistSettings(false);

        canvas = new GameScreen(this);
        canvas.setFullScreenMode(true);
        Display display = Display.getDisplay(this);
        display.setCurrent(canvas);

        // serviceRepaints blocks until the splash is painted, so it is on screen before
        // loadResources runs.
        canvas.showSplash = true;
        canvas.repaint();
        canvas.serviceRepaints();


        canvas.loadResources();

        // The game thread starts only after loadResources has returned.
        gameThread = new Thread(canvas);
        gameThread.start();
    }


    public void startApp() throws MIDletStateChangeException
    {
    }


    public void pauseApp()
    {
        canvas.pause();
    }


    public void destroyApp(boolean unconditional)
        throws MIDletStateChangeException
    {
        Display display = Display.getDisplay(this);
        display.setCurrent(null);
        GameState.persistSettings(true);
        notifyDestroyed();
    }


    final void exitApp()
    {
        try
        {
            // Going through destroyApp saves settings before notifyDestroyed.
            destroyApp(true);
        }
        catch (MIDletStateChangeException e) {}
    }

}
