/*
 * Each test starts the real MIDlet headless, keeps references to it and its canvas, and waits
 * until the menu's soft keys are set. `await` polls a condition for use by every subclass.
 */
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Starts the real MIDlet in MicroEmulator's headless host, in this class loader, as each test's fixture.
public abstract class MidletTest
{
    protected Main main;
    protected AdventureCanvas canvas;

    @Before
    public void startMidlet()
    {
        Headless.main( new String[] { "--usesystemclassloader", "--propertiesjad", "src/main/jad/Adventure.jad", "Main" } );
        main = (Main) MIDletBridge.getCurrentMIDlet();
        canvas = main.canvas;
        // The left command only exists after the menu has been shown, so the tests start from the
        // menu screen.
        await( () -> canvas.leftCommand != null );
    }

    /**
     * Polls every 10 ms and fails with "timed out" if the condition is still false after 5
     * seconds.
     */
    protected static void await( BooleanSupplier condition )
    {
        long end = System.currentTimeMillis() + 5000;
        while ( !condition.getAsBoolean() )
        {
            assertTrue( "timed out", System.currentTimeMillis() < end );
            try
            {
                Thread.sleep( 10 );
            }
            catch ( InterruptedException e )
            {
                throw new RuntimeException( e );
            }
        }
    }
}
