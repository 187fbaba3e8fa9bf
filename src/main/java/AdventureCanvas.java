/*
 * A polling loop runs a three-screen text adventure (menu, scene, pause) on a buffered canvas. Raw
 * key events store the latest direction code. Every 50 ms the loop takes the key flags and that
 * code, acts on the left soft key, then the right soft key, then a direction, and redraws. A
 * direction is turned into a "scene.way" key in the string table to find the next scene. The
 * current screen decides both the soft-key labels and what is drawn, so `init` must load the
 * strings and show the menu before `mainLoop` starts.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class AdventureCanvas extends KeyCanvas
{
    static final int screenMenu = 0;
    static final int screenScene = 1;
    static final int screenPause = 2;

    /**
     * Indexed by raw key code minus 16, so codes 16 to 19 map to these names in order; for example
     * 19 gives "down".
     */
    static final String[] directions = new String[] { "left", "up", "right", "down" };

    public boolean paused = false;
    public boolean gameRunning = false;
    public boolean pauseRequested = false;

    StringTable strings;
    int screen;
    String scene = null;
    int direction = 0;

    public void init( MIDlet midlet )
    {
        try
        {
            strings = new StringTable( midlet, "/en.txt" );
        }
        catch ( IOException e ) { }
        show( screenMenu );
    }

    public void mainLoop()
    {
        while ( true )
        {
            if ( !paused )
            {
                // A pause request only turns into the pause screen once the loop is unpaused, so
                // play resumes on that screen.
                if ( pauseRequested )
                {
                    pauseRequested = false;
                    show( screenPause );
                }

                int flags = takeKeyFlags();
                // The direction is read and reset on each pass, so one key press moves the player
                // at most once.
                int key = direction;
                direction = 0;

                if ( (flags & 0x200000) != 0 ) onLeftSoftKey();
                else if ( (flags & 0x400000) != 0 )
                {
                    // On the menu the right soft key is Exit: it ends the loop instead of changing
                    // screens.
                    if ( screen == screenMenu ) return;
                    onRightSoftKey();
                }
                else if ( key != 0 && screen == screenScene ) move( directions[ key - 16 ] );

                draw( getBufferGraphics() );
                repaint();
                serviceRepaints();
            }
            try
            {
                Thread.sleep( 50 );
            }
            catch ( InterruptedException e ) { }
        }
    }

    public void onRawKey( int type, int key )
    {
        // Only type 0 events with codes 16 to 19 are kept, and the last one before a pass wins.
        if ( type == 0 && key >= 16 && key <= 19 ) direction = key;
    }

    void onLeftSoftKey()
    {
        if ( screen == screenMenu )
        {
            scene = "start";
            gameRunning = true;
            show( screenScene );
        }
        else if ( screen == screenPause ) show( screenScene );
    }

    void onRightSoftKey()
    {
        if ( screen == screenScene ) show( screenPause );
        else if ( screen == screenPause )
        {
            gameRunning = false;
            show( screenMenu );
        }
    }

    void move( String way )
    {
        String exit = strings.getString( scene + "." + way );
        // A missing entry comes back prefixed "null: ", so a direction with no exit leaves the
        // scene unchanged.
        if ( !exit.startsWith( "null: " ) ) scene = exit;
    }

    void show( int newScreen )
    {
        if ( newScreen == screenMenu ) setSoftKeys( "menu.start", "menu.exit" );
        else if ( newScreen == screenScene ) setSoftKeys( null, "menu.pause" );
        else setSoftKeys( "menu.continue", "menu.quit" );
        screen = newScreen;
    }

    void setSoftKeys( String left, String right )
    {
        // A null left key gets an empty label instead of a table lookup.
        setSoftKeyLabel( 0, left == null ? "" : strings.getString( left ) );
        setSoftKeyLabel( 1, strings.getString( right ) );
    }

    void draw( Graphics g )
    {
        g.setColor( 0xffffff );
        g.fillRect( 0, 0, getWidth(), getHeight() );
        g.setColor( 0x000000 );

        // The menu draws entry 1 starting at the y where entry 0 ended.
        if ( screen == screenMenu ) drawText( g, "menu", 1, drawText( g, "menu", 0, 0 ) );
        else if ( screen == screenScene ) drawText( g, scene, 0, 0 );
        else drawText( g, "menu", 2, 0 );
    }

    int drawText( Graphics g, String section, int index, int y )
    {
        // Returns the y below the last line; for example, three lines at font height 12, starting
        // from 0, return 36.
        String[] lines = strings.getWrappedStrings( section, index, font, getWidth() );
        for ( int i = 0; i < lines.length; i++ )
        {
            g.drawString( lines[i], 0, y, Graphics.TOP | Graphics.LEFT );
            y += font.getHeight();
        }
        return y;
    }
}
