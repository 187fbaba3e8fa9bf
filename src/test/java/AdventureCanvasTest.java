/*
 * These tests drive the adventure through the emulator. Soft keys go through `commandAction` and
 * directions through key press and release. Each step then waits for the game loop to act before
 * checking the screen, labels, scene, running flag or exit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class AdventureCanvasTest extends MidletTest
{
    void leftSoftKey()
    {
        canvas.commandAction( canvas.leftCommand, canvas );
    }

    void rightSoftKey()
    {
        canvas.commandAction( canvas.rightCommand, canvas );
    }

    void press( int gameAction )
    {
        int key = canvas.getKeyCode( gameAction );
        canvas.keyPressed( key );
        canvas.keyReleased( key );
        // This waits until the loop has consumed the direction, so the next press cannot overwrite
        // one that was never handled.
        await( () -> canvas.direction == 0 );
    }

    void startGame()
    {
        leftSoftKey();
        await( () -> canvas.screen == AdventureCanvas.screenScene );
    }

    @Test
    public void startShowsTheMenu()
    {
        assertSame( canvas, Display.getDisplay( main ).getCurrent() );
        assertEquals( AdventureCanvas.screenMenu, canvas.screen );
        assertEquals( "Start", canvas.leftCommand.getLabel() );
        assertEquals( "Exit", canvas.rightCommand.getLabel() );
        assertEquals( "Adventure 1.0.0", canvas.strings.getStringAt( "menu", 0 ) );
    }

    @Test
    public void directionsLeadThroughTheScenesToTheEnding()
    {
        startGame();
        assertEquals( "start", canvas.scene );
        assertTrue( canvas.gameRunning );
        // On the scene screen the left label is empty, and the test expects no left command in
        // that case.
        assertEquals( null, canvas.leftCommand );
        assertEquals( "Pause", canvas.rightCommand.getLabel() );

        press( Canvas.RIGHT );
        press( Canvas.UP );
        await( () -> "forest".equals( canvas.scene ) );
        press( Canvas.RIGHT );
        await( () -> "cave".equals( canvas.scene ) );
        // Cave is the ending: it has no entry for any direction, so `move` can never leave it.
        for ( int i = 0; i < AdventureCanvas.directions.length; i++ )
            assertTrue( canvas.strings.getString( "cave." + AdventureCanvas.directions[i] ).startsWith( "null: " ) );
    }

    @Test
    public void hostPauseShowsThePauseScreenOnResume()
    {
        startGame();
        press( Canvas.UP );
        await( () -> "forest".equals( canvas.scene ) );
        // UP is still held when the host pauses; the assertions below expect the pause to clear
        // every key flag.
        canvas.keyPressed( canvas.getKeyCode( Canvas.UP ) );

        main.pauseApp();
        assertTrue( canvas.paused );
        assertTrue( canvas.pauseRequested );
        assertEquals( 0, canvas.keyFlags );

        main.startApp();
        // The pause screen appears only after resume, when the unpaused loop handles the request.
        await( () -> canvas.screen == AdventureCanvas.screenPause );
        assertEquals( "Continue", canvas.leftCommand.getLabel() );
        assertEquals( "Quit", canvas.rightCommand.getLabel() );

        leftSoftKey();
        await( () -> canvas.screen == AdventureCanvas.screenScene );
        // Continue returns to the scene the player was in before the pause.
        assertEquals( "forest", canvas.scene );

        rightSoftKey();
        await( () -> canvas.screen == AdventureCanvas.screenPause );
        rightSoftKey();
        await( () -> canvas.screen == AdventureCanvas.screenMenu );
        assertFalse( canvas.gameRunning );
        assertEquals( "Start", canvas.leftCommand.getLabel() );
    }

    @Test
    public void pauseInTheMenuOnlyPausesTheLoop()
    {
        main.pauseApp();
        // Nothing is requested when pausing from the menu; the pause only stops the loop.
        assertFalse( canvas.pauseRequested );
        main.startApp();
        assertFalse( canvas.paused );
    }

    @Test
    public void exitEndsTheMidlet()
    {
        rightSoftKey();
        // After Exit, this waits for the emulator to stop reporting this MIDlet as current.
        await( () -> MIDletBridge.getCurrentMIDlet() != main );
    }

    @Test
    public void hostDestroyEndsTheMidlet() throws Exception
    {
        MIDletBridge.getMIDletAccess( main ).destroyApp( true );
        assertTrue( MIDletBridge.getCurrentMIDlet() != main );
    }
}
