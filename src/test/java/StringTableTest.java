/*
 * Checks the string table against the game's English file and a test file. Lookups work by key and
 * by section index. Missing, out-of-range and null lookups return readable markers. Loading skips
 * some sections, decodes UTF-8 and expands variables. Wrapped text must fit the canvas width.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StringTableTest extends MidletTest
{
    @Test
    public void entriesByKeyAndByIndex()
    {
        StringTable strings = canvas.strings;
        assertEquals( "Start", strings.getString( "menu.start" ) );
        // `getStringAt` counts entries within a section, so entry 1 of "start" is its value
        // "forest".
        assertEquals( "forest", strings.getStringAt( "start", 1 ) );
        assertTrue( strings.getStringAt( "start", 0 ).startsWith( "You stand at the edge" ) );
    }

    @Test
    public void missingEntriesAreNamed()
    {
        StringTable strings = canvas.strings;
        // Missing keys come back as "null: " plus the key, and missing indexes as "null:
        // section[i]"; an index past a section gives "out: ", and a null name gives "error: ".
        assertEquals( "null: nowhere.up", strings.getString( "nowhere.up" ) );
        assertEquals( "null: start.down", strings.getString( "start.down" ) );
        assertEquals( "null: nowhere[0]", strings.getStringAt( "nowhere", 0 ) );
        assertEquals( "out: cave[1]", strings.getStringAt( "cave", 1 ) );
        assertEquals( "error: null", strings.getString( null ) );
        assertEquals( "error: null[0]", strings.getStringAt( null, 0 ) );
    }

    @Test
    public void loadSkipsSectionsDecodesUtf8AndExpandsVariables() throws Exception
    {
        // Loads a separate resource through the MIDlet, so the English table is not affected.
        StringTable strings = new StringTable( main, "/test.txt" );
        assertEquals( "null: version[0]", strings.getStringAt( "version", 0 ) );
        assertEquals( "null: ignore.skipped", strings.getString( "ignore.skipped" ) );
        assertEquals( "Grüße aus Köln", strings.getStringAt( "test", 0 ) );
        assertEquals( "value", strings.getString( "test.key" ) );

        assertTrue( canvas.strings.getStringAt( "menu", 1 ).startsWith( "A short adventure, told in en." ) );
    }

    @Test
    public void wrappedLinesFitTheWidthAndBreakAtNewline()
    {
        int width = canvas.getWidth();
        String[] lines = canvas.strings.getWrappedStrings( "menu", 1, canvas.font, width );
        // The menu text must wrap to more than two lines, each within the width, with the last
        // line starting after the newline break.
        assertTrue( lines.length > 2 );
        for ( int i = 0; i < lines.length; i++ )
            assertTrue( lines[i], canvas.font.stringWidth( lines[i] ) <= width );
        assertEquals( "Press Start to begin.", lines[ lines.length - 1 ] );
    }
}
