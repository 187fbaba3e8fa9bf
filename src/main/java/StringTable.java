import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

public class StringTable
{

    Hashtable sections = new Hashtable();
    StringBuffer buffer = new StringBuffer();
    String locale = null;


    public StringTable() { }
    public StringTable( MIDlet midlet, String resName ) throws IOException { load( midlet, resName ); }

    /**
     * Blank lines are skipped. A section with no non-blank lines is never stored. A repeated
     * section name replaces the earlier array.
     */
    public void load( MIDlet midlet, String resName ) throws IOException
    {
        int begin = 0, end = 0;
        String section = null;
        Vector strings = new Vector();

        // load as UTF-8 string, set current locale to file name minus extension
        String text = decodeUtf8( resName );
        // The locale is the file name without its path or extension: "/lang/en.txt" gives "en".
        locale = baseName( resName );
        
        while (true)
        {

            // get enclosing string for this line
            end = text.indexOf( "\n", end );
            String entry = text.substring( begin, end == -1 ? text.length() : end-1 );

            // append string to current section
            if (end == -1 && section != null && entry != null && entry.trim().length() > 0)
                strings.addElement( expandVariables( entry, midlet ) );

            // this line is a section?
            if ( (entry.startsWith( "[" ) && entry.endsWith( "]" )) || end == -1 )
            {
                // finished reading section?
                if ( section != null && strings.size() > 0 )
                {
                    // add section to hash table
                    String[] s = new String[ strings.size() ];
                    strings.copyInto( s );
                    sections.put( section, s );
                    strings = new Vector();
                }

                // The last line was already added above, since this branch is also reached for a
                // last line that is not a header.
                if ( end == -1 ) break;
                 
                // Lines under [version] or [ignore] are read but never stored, because section is
                // null.
                if ( entry.equals( "[version]" ) || entry.equals( "[ignore]")  ) section = null;
                else
                {
                    section = entry.substring( 1, entry.length()-1 );
                    strings = new Vector();
                }
            }

            // a string for the section?
            else if (section != null)
            { 
                if ( entry != null && entry.trim().length() > 0)
                    strings.addElement( expandVariables( entry, midlet ) );
            }

            // continue to next line
            begin = ++end;
        }
    }

    String baseName( String resName )
    {
        // get filename minus extension
        if ( resName.indexOf( '/' ) != -1 ) resName = resName.substring( resName.lastIndexOf( '/' ) + 1, resName.length() );
        // Cuts at the first dot, so "en.utf8.txt" gives "en".
        if ( resName.indexOf( '.' ) != -1 ) resName = resName.substring( 0, resName.indexOf( '.' ));
        return resName;
    }
    
    /**
     * Decodes 1 to 3 byte sequences: C3 A9 gives (0x03 << 6) | 0x29 = 0xE9. Any 4-byte lead or
     * stray continuation byte makes the whole resource fall back to the platform default encoding,
     * and that fallback keeps any text before the first section.
     */
    String decodeUtf8( String resName ) throws IOException
    {
        // read bytes
        byte[] bytes = readResource( resName );
        int count, ch, i = 0, len = bytes.length;
        char[] chars = new char[len];
        
        // decode UTF-8 bytes; on malformed input fall back to the raw bytes
        loop:
        for ( count = 0; i < len; )
        {
            // get output character
            switch ((ch = bytes[i]&0xff) >> 4)
            {
              case 0: case 1: case 2: case 3: case 4: case 5: case 6: case 7:
                  // bit pattern 0xxx - 1 byte
                  i++;
                  chars[count++] = (char)ch;
                  continue loop;
              case 12: case 13:
                  // bit pattern 110x - 2 bytes
                  if ((i += 2) > len) return new String( bytes, 0, len );
                  byte lo = bytes[i-1];
                  if ((lo & 0xC0) != 0x80) return new String( bytes, 0, len );
                  chars[count++] = (char)(((ch & 0x1F) << 6) | (lo & 0x3F));
                  continue loop;
              case 14:
                  // bit pattern 1110 - 3 bytes
                  if ((i += 3) > len) return new String( bytes, 0, len );
                  byte mb = bytes[i-2], lb = bytes[i-1];
                  if ((mb & 0xC0) != 0x80 || (lb & 0xC0) != 0x80) return new String( bytes, 0, len );
                  chars[count++] = (char)(((ch & 0xF) << 12) | ((mb & 0x3F) << 6) | ((lb & 0x3F) << 0));
                  continue loop;
              default:
                  // bit pattern 10xx or 1111 is invalid
                  return new String( bytes, 0, len );
            }
        }
        // skip anything before the first section
        for ( i = 0; i < count; i++ ) if ( chars[i] == '[' ) break;
        // With no '[' at all, i equals count and the result is empty.
        return new String (chars, i, count - i);
    }

    /**
     * Returns null if the resource is missing or unreadable; decodeUtf8 then fails with a
     * NullPointerException rather than an IOException.
     */
    byte[] readResource( String resName )
    {
        byte[] b = null;
        InputStream in = null;
        ByteArrayOutputStream out = null;

        try
        {
            int r;
            in = getClass().getResourceAsStream( resName);
            out = new ByteArrayOutputStream();
            
            for (r = in.read(); r >= 0; r = in.read())
                out.write(r);

            b = out.toByteArray();
        }
        catch ( Exception e ) {} 
        finally
        {
            try { in.close(); } catch ( Exception e ) {}
            try { out.close(); } catch ( Exception e ) {}
        }
        return b;
    }

    /**
     * Each ${name} becomes the application property of that name, else the locale for app.locale,
     * else nothing. With property X = "2", "a${X}b" gives "a2b". An unterminated "${" is copied
     * with the rest of the string.
     */
    String expandVariables( String value, MIDlet midlet )
    {
        int end = 0, begin = -1, close;
        buffer.setLength( 0 );
        String v = null;
        
        for ( ; (begin = value.indexOf( "${", end ) ) != -1 ; end = close + 1 )
        {
            // append chars preceding variable
            buffer.append( value.substring( end, begin ) );
            
            // get variable name
            close = value.indexOf( "}", begin );
            if ( close == -1 )
            {
                // missing end token for variable, use rest of string as value
                buffer.append( value.substring( begin ) );
                return buffer.toString();
            }

            v = value.substring( begin + 2, close );

            // append variable to value
            if ( midlet != null && midlet.getAppProperty( v ) != null )
            {
                buffer.append( midlet.getAppProperty( v ) );
            }
            else if (v.equals( "app.locale" ))
            {
                
                buffer.append( locale );
            }
        }
        
        // append rest of value (or entire value if no variable found)
        buffer.append( value.substring( end ) );
        return buffer.toString();
    }

    /**
     * Never returns null. The key splits at the first dot, so "a.b.c" looks up "b.c" in section
     * "a". The first line whose trimmed text before '=' matches wins. A missing key gives "null:
     * key", and an exception gives "error: key".
     */
    public String getString( String key )
    {
        try
        {
            // invalid key?
            if ( key == null ) throw new NullPointerException( "key is null" );

            // key in root section without a section name?
            if ( key.indexOf( "." ) == -1 ) return getStringAt( key, 0 );

            // key in specified section
            String section = key.substring( 0, key.indexOf( "." ) );
            String name = key.substring( key.indexOf( "." ) + 1, key.length() );
            if ( sections.get( section ) == null ) return "null: " + key;

            // return value for key in section
            String[] s = (String[])sections.get( section );
            for ( int i = 0; i < s.length; i++)
            {
                if ( s[i].indexOf( "=" ) != -1 && s[i].substring( 0, s[i].indexOf( "=" ) ).trim().equals( name ) )
                    return s[i].substring( s[i].indexOf( "=" ) +1, s[i].length() ).trim();
            }
        }
        catch ( Exception e )
        {
            return "error: " + key;
        }
        return "null: " + key;
    }

    public String getStringAt( String key, int index )
    {
        try
        {
            // invalid key?
            if ( key == null ) throw new NullPointerException( "key is null" );
            if ( sections.get( key ) == null ) return "null: " + key + "[" + index + "]";

            // return specified string for section
            String[] s = (String[])sections.get( key );
            // A negative index throws here and is reported as "error:".
            if ( index >= s.length ) return "out: " + key + "[" + index + "]";

            // string value?
            if ( s[ index ].indexOf( "=" ) == -1 ) return s[ index ];

            // key = value
            return s[ index ].substring( s[index].indexOf( "=" ) +1, s[index].length() ).trim();
        }
        catch ( Exception e )
        {
            return "error: " + key + "[" + index + "]";
        }
    }

   public String[] getWrappedStrings( String key, int index, Font f, int w )
   {
        try
        {
            // invalid key?
            if ( key == null ) throw new NullPointerException( "key is null" );

            String value = getStringAt( key, index );
            String[] lines = wrapLines( value, f, w );
            
            return lines ==  null ? new String[] { "null: " + key  } : lines;
        }
        catch ( Exception e )
        {
            return new String[] { "error: " + key  };
        }
   }

   /**
    * Text shorter than width / 20 + 1 characters is returned unmeasured; with width 240 that is
    * anything under 13 characters. A literal backslash followed by n forces a break. A trailing
    * backslash makes charAt throw, which getWrappedStrings turns into "error:".
    */
   String[] wrapLines( String value, Font f, int width )
   {
        // short enough to need no wrapping?
        if ( value.length() < width / 20 + 1 ) return new String[] { value };

        int begin = 0, end = value.length() -1;
        Vector lines = new Vector( 10 );
        
        while ( begin <= end )
        {
            // calculate width of individual characters
            StringBuffer line = new StringBuffer();
            int w = 0, softend = 0;
            char ch;
            
            do
            {
                // next character
                ch = value.charAt( begin );
                w += f.charWidth( ch );

                // got newline ending this line?
                if ( ch == '\\' && value.charAt( begin +1 ) == 'n' )
                {
                     ch = ' ';
                     begin += 2;
                     break;
                }
                 
                 // wrap to next line?
                if ( w >= width ) break;

                // remember end of this word
                if ( ch == ' ' )
                {
                    softend = line.length();
                }
                
                // append to current line
                line.append( ch );
            }
            while ( ++begin <= end );

            // get bounds of current line
            String tempLine = line.toString();

            // wrap at end of word
            if ( begin <= end && ch != ' ' && value.charAt( begin -1 ) != ' ' && softend > 0 )
            {
                tempLine =  tempLine.substring( 0, softend +1 );
                // Moves begin back to the start of the cut word. For the line "ab cde" with
                // softend 2, begin goes back 6 - 2 - 1 = 3 characters, so "cde" starts the next
                // line.
                begin -= line.length() -softend -1;
            }
            
            // trim leading spaces at the beginning of the line (from wrapped text)
            if ( tempLine.length() > 0 && tempLine.charAt( 0 ) == ' ')
            {
                lines.addElement( tempLine.substring( 1, tempLine.length() ) );
            }
            else lines.addElement( tempLine );
        }
        String[] ret = new String[ lines.size() ];
        lines.copyInto( ret );
        return ret;
    }
}
