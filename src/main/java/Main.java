/*
 * The first startApp shows a new AdventureCanvas and runs its init and mainLoop on a separate
 * thread, ending the MIDlet when mainLoop returns; later startApp calls only unpause it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet
{
    AdventureCanvas canvas;
    boolean started = false;

    public void startApp()
    {
        if (!started)
        {
            started = true;
            Display.getDisplay( this ).setCurrent( canvas = new AdventureCanvas() );
            new Thread() {
                public void run()
                {
                    canvas.init( Main.this );
                    canvas.mainLoop();
                    notifyDestroyed();
                }
            }.start();
        }
        else
        {
            canvas.paused = false;
        }
    }

    public void pauseApp()
    {
        try
        {
            canvas.paused = true;
            // Clears held keys so none stays set after resuming; the catch covers a pause before
            // the canvas exists.
            canvas.clearKeyFlags();
            if ( canvas.gameRunning ) canvas.pauseRequested = true;
        }
        catch ( Exception e ) { }
    }

    public void destroyApp( boolean unconditional )
    {
        notifyDestroyed();
    }
}
