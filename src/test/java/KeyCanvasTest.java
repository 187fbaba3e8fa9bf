/*
 * Checks the key-flag bookkeeping directly on the canvas while the game loop is paused. Each key
 * must set its own flag value on press and clear it on release. Soft keys must yield their flag to
 * exactly one `takeKeyFlags` call. Typed key sequences must set the code flags.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

public class KeyCanvasTest extends MidletTest
{
    @Before
    public void pauseTheLoop() throws InterruptedException
    {
        // the game's loop takes the key flags each pass: paused, it leaves them to the test
        main.pauseApp();
        // The sleep gives the loop several 50 ms passes to see the pause before the test starts
        // touching flags.
        Thread.sleep( 150 );
    }

    void type( String keys )
    {
        for ( int i = 0; i < keys.length(); i++ )
        {
            canvas.keyPressed( keys.charAt( i ) );
            canvas.keyReleased( keys.charAt( i ) );
        }
    }

    @Test
    public void keysSetAndClearTheirFlags()
    {
        // Each pair is a key code and the exact flag value expected while only that key is held;
        // '1' sets two bits, 0x14.
        int[][] keyAndFlag = new int[][] {
            { canvas.getKeyCode( Canvas.UP ), 0x20000 }, { canvas.getKeyCode( Canvas.LEFT ), 0x10000 },
            { canvas.getKeyCode( Canvas.RIGHT ), 0x40000 }, { canvas.getKeyCode( Canvas.DOWN ), 0x80000 },
            { canvas.getKeyCode( Canvas.FIRE ), 0x100000 }, { '0', 0x1 }, { '1', 0x14 }, { '5', 0x20 },
            { '9', 0x200 }, { '*', 0x400 }, { '#', 0x800 } };
        for ( int i = 0; i < keyAndFlag.length; i++ )
        {
            canvas.keyPressed( keyAndFlag[i][0] );
            assertEquals( keyAndFlag[i][1], canvas.keyFlags );
            canvas.keyReleased( keyAndFlag[i][0] );
            assertEquals( 0, canvas.keyFlags );
        }

        canvas.keyPressed( canvas.getKeyCode( Canvas.DOWN ) );
        // DOWN is recorded as raw direction 19, which falls inside the range `onRawKey` keeps.
        assertEquals( 19, canvas.direction );
        canvas.clearKeyFlags();
        assertEquals( 0, canvas.keyFlags );
    }

    @Test
    public void softKeysAreHandedOverOnce()
    {
        canvas.commandAction( canvas.leftCommand, canvas );
        assertEquals( 0x200000, canvas.takeKeyFlags() );
        // A second take returns 0, so each soft-key press is handed over only once.
        assertEquals( 0, canvas.takeKeyFlags() );

        canvas.commandAction( canvas.rightCommand, canvas );
        assertEquals( 0x400000, canvas.takeKeyFlags() );
        assertEquals( 0, canvas.takeKeyFlags() );

        // A command from any source other than the canvas sets no flag.
        canvas.commandAction( canvas.leftCommand, null );
        assertEquals( 0, canvas.takeKeyFlags() );
    }

    @Test
    public void codesAreEnteredAndAWrongKeyStartsThemOver()
    {
        // In "#596*" the 9 is a wrong key, so the code is not entered; "#56*" enters it.
        type( "#596*" );
        assertFalse( canvas.codeOneEntered );
        type( "#56*" );
        assertTrue( canvas.codeOneEntered );

        type( "19775" );
        assertFalse( canvas.codeTwoEntered );
        type( "19770815" );
        assertTrue( canvas.codeTwoEntered );
    }
}
