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
                private final Main main;
                {
                    main = Main.this;
                }
                public void run()
                {
                    main.canvas.init( main );
                    main.canvas.mainLoop();
                    main.notifyDestroyed();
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
