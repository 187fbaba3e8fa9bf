/*
 * Turns MIDP key presses, releases and soft-key commands into a bit mask in keyFlags plus
 * press/release callbacks through onRawKey, and draws an off-screen image buffer as the canvas
 * contents. keyPressed and keyReleased both go through setKeyState, which first tries the device
 * game action and falls back to the raw key code. commandAction feeds the left and right soft-key
 * commands installed by setSoftKeyLabel into the same mask, and takeKeyFlags turns those presses
 * into one-shot events. keyPressed also tracks progress through two fixed key sequences and raises
 * codeOneEntered or codeTwoEntered when one is completed.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class KeyCanvas extends Canvas implements CommandListener
{
    /**
     * Soft keys are modelled as commands: the left uses an OK command with priority 1 and the
     * right a BACK command with priority 2.
     */
    final int softKeyLeftType = Command.OK;
    final int softKeyLeftPriority = 1;
    final int softKeyRightType = Command.BACK;
    final int softKeyRightPriority = 2;

    static int timeoutBase = 0;
    static int timeoutMillis = 5000;
    static boolean debugEnabled = false;

    /**
     * Copied once when the class is initialised, so it takes timeoutBase's initial value of 0 and
     * does not follow later changes to timeoutBase.
     */
    static int defaultTimeout = timeoutBase;

    public final int stateIdle = 0;
    public final int stateActive = 1;

    protected boolean commandsAttached;
    protected Command leftCommand, rightCommand;
    protected int keyFlags;
    /**
     * The game draws into this image through getBufferGraphics, and paint only copies it to the
     * screen.
     */
    protected Image buffer = null;

    /**
     * Each flag is set when its sequence is completed and is never cleared in this class, so
     * callers must reset it after acting on it.
     */
    public boolean codeOneEntered = false;
    public boolean codeTwoEntered = false;
    /**
     * Each history array records the key seen at each matched position, and each index counts how
     * many leading entries of codeOne or codeTwo have been matched in a row.
     */
    int[] keyHistoryOne = new int[4];
    int[] keyHistoryTwo = new int[8];
    int codeOneIndex = 0;
    int codeTwoIndex = 0;
    int[] codeOne = new int[] {'#', '5', '6', '*' };
    int[] codeTwo = new int[] { '1', '9', '7', '7', '0', '8', '1', '5' };

    boolean hidden = false;
    Font font = Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE );

    public KeyCanvas()
    {
        super();
        // The buffer is sized to the canvas at construction; getBufferGraphics repeats the null
        // check so a buffer is created again if it is ever cleared.
        if (buffer == null) buffer = Image.createImage( getWidth(), getHeight() );
    }

    /**
     * softKey 0 is the left key and 1 the right; other values change nothing. A null or empty
     * label removes the command, the same label leaves it in place, and a different label replaces
     * it.
     */
    public final void setSoftKeyLabel(int softKey, String label)
    {
        if (!commandsAttached)
        {
            // Makes this canvas its own listener so commandAction receives the soft-key commands.
            setCommandListener(this);
        }

        if (softKey == 0)
        {
            if (label != null && !label.equals( "" ))
            {
               if (leftCommand == null)
               {
                   leftCommand = new Command(label, softKeyLeftType, softKeyLeftPriority);
                   addCommand(leftCommand);
               }
               else if (! leftCommand.getLabel().equals( label ))
               {
                   // A Command's label is fixed when it is built, so a new command is created and
                   // swapped in instead of relabelling the old one.
                   removeCommand( leftCommand );
                   leftCommand = new Command( label, softKeyLeftType, softKeyLeftPriority );
                   addCommand(leftCommand);
               }
            }
            else
            {
               if (leftCommand != null) removeCommand( leftCommand );
               leftCommand = null;
            }
        }
        else if (softKey == 1)
        {
            if (label != null && !label.equals( "" ))
            {
               if (rightCommand == null)
               {
                   rightCommand = new Command(label, softKeyRightType, softKeyRightPriority);
                   addCommand(rightCommand);
               }
               else if (! rightCommand.getLabel().equals(label))
               {
                   removeCommand( rightCommand );
                   rightCommand = new Command( label, softKeyRightType, softKeyRightPriority );
                   addCommand(rightCommand);
               }
            }
            else
            {
               if (rightCommand != null) removeCommand( rightCommand );
               rightCommand = null;
            }
        }
    }

    /**
     * Returns the mask as it was on entry, then clears soft-key bits 0x200000 and 0x400000 and
     * reports their release (type 1, codes 21 and 22). Commands signal only activation, so this is
     * where the release comes from: after the left command fires, the first call returns a value
     * with 0x200000 set and the next one returns it clear.
     */
    public final int takeKeyFlags()
    {
        int flags = keyFlags;

        if ((keyFlags & 0x200000) != 0)
        {
            keyFlags &= ~0x200000;
            onRawKey(1, 21);
        }

        if ((keyFlags & 0x400000) != 0)
        {
            keyFlags &= ~0x400000;
            onRawKey(1, 22);
        }

        return flags;
    }

    public final void clearKeyFlags()
    {
        keyFlags = 0;
    }

    public final Graphics getBufferGraphics()
    {
        if (buffer == null) buffer = Image.createImage( getWidth(), getHeight() );
        // A fresh Graphics for the buffer is returned on each call with the canvas font already
        // set; what is drawn through it appears only at the next paint.
        Graphics g = buffer.getGraphics();
        g.setFont( font );
        return g;
    }

    public void paint( Graphics g )
    {
        if (hidden) return;
        g.drawImage( buffer, 0, 0, Graphics.TOP | Graphics.LEFT );
    }

    public void paintOverlay( Graphics g)
    {
    }

    private int lastKey = 0;

    public final void keyPressed(int key)
    {
        try
        {
            // codeOne advances only on a key different from the previous press, so a repeated
            // press neither matches nor resets it, while the codeTwo check below sees every press,
            // which its repeated '7', '7' needs.
            if ( lastKey != key )
            {
               lastKey = key;
               keyHistoryOne[ codeOneIndex ] = key;
               // A mismatch resets progress to zero. Pressing '#', '5', '6', '*' moves the index
               // to 1, 2, 3 and 4, which sets codeOneEntered and restarts at 0.
               if (keyHistoryOne[ codeOneIndex ] == codeOne[ codeOneIndex ])
               {
                  codeOneIndex++;
                  if (codeOneIndex >= codeOne.length)
                  {
                      codeOneEntered = true;
                      codeOneIndex = 0;
                  }
               }
               else codeOneIndex = 0;
            }

            keyHistoryTwo[ codeTwoIndex ] = key;
            if (keyHistoryTwo[ codeTwoIndex ] == codeTwo[ codeTwoIndex ])
            {
                codeTwoIndex++;
                if (codeTwoIndex >= codeTwo.length )
                {
                    codeTwoEntered = true;
                    codeTwoIndex = 0;
                }
            }
            else codeTwoIndex = 0;
        } catch (Exception e ) {}

        // Set the key state (raw values)
        setKeyState(key, true);
    }

    public final void keyReleased(int key)
    {
        // Set the key state (raw values)
        setKeyState(key, false);
    }

    /**
     * onRawKey receives type 0 for a press and 1 for a release, with codes 0–9 for digits, 10 for
     * star, 11 for pound and 16–20 for left, up, right, down and fire. Most codes n set bit 1<<n,
     * so pound (11) sets 0x800.
     */
    private void setKeyState(int key, boolean pressed)
    {
        try
        {
            // Game actions are checked first and return early, so a digit the device also maps to
            // a direction or fire is reported only as that action. Keys with no game action, or
            // whose lookup throws, fall through to the raw-code switch.
            switch ( this.getGameAction( key ) )
            {
                // up
                case UP:
                    if (pressed)
                    {
                        keyFlags |= 0x20000;
                        onRawKey(0, 17);
                    }
                    else
                    {
                        keyFlags &= ~0x20000;
                        onRawKey(1, 17);
                    }
                    return;
                // left
                case LEFT:
                    if (pressed)
                    {
                        keyFlags |= 0x10000;
                        onRawKey(0, 16);
                    }
                    else
                    {
                        keyFlags &= ~0x10000;
                        onRawKey(1, 16);
                    }
                    return;

                // right
                case RIGHT:
                    if (pressed)
                    {
                        keyFlags |= 0x40000;
                        onRawKey(0, 18);
                    }
                    else
                    {
                        keyFlags &= ~0x40000;
                        onRawKey(1, 18);
                    }
                    return;

                // down
                case DOWN:
                    if (pressed)
                    {
                        keyFlags |= 0x80000;
                        onRawKey(0, 19);
                    }
                    else
                    {
                        keyFlags &= ~0x80000;
                        onRawKey(1, 19);
                    }
                    return;

                // fire
                case FIRE:
                    if (pressed)
                    {
                        keyFlags |= 0x100000;
                        onRawKey(0, 20);
                    }
                    else
                    {
                        keyFlags &= ~0x100000;
                        onRawKey(1, 20);
                    }
                    return;
            }
        } catch (Exception e) {}

        switch ( key )
        {
            // Raw code -23 sets no bit and is passed only to onSoftKeyEvent.
            case -23:
                onSoftKeyEvent( pressed );
                return;

            case KEY_POUND:
                if (pressed)
                {
                    keyFlags |= 0x800;
                    onRawKey(0, 11);
                }
                else
                {
                    keyFlags &= ~0x800;
                    onRawKey(1, 11);
                }
                return;

            // asterisk
            case KEY_STAR:
                if (pressed)
                {
                    keyFlags |= 0x400;
                    onRawKey(0, 10);
                }
                else
                {
                    keyFlags &= ~0x400;
                    onRawKey(1, 10);
                }
                return;

            // 0
            case KEY_NUM0:
                if (pressed)
                {
                    keyFlags |= 0x1;
                    onRawKey(0, 0);
                }
                else
                {
                    keyFlags &= ~0x1;
                    onRawKey(1, 0);
                }
                return;

            // 1
            case KEY_NUM1:
                // Key 1 has no bit of its own: it sets 0x4 and 0x10, the same bits as keys 2 and
                // 4, and key 3 likewise sets the bits of keys 2 and 6.
                if (pressed)
                {
                    keyFlags |= 0x4;
                    keyFlags |= 0x10;
                    onRawKey(0, 1);
                }
                else
                {
                    keyFlags &= ~0x4;
                    keyFlags &= ~0x10;
                    onRawKey(1, 1);
                }
                return;

            // 2
            case KEY_NUM2:
                if (pressed)
                {
                    keyFlags |= 0x4;
                    onRawKey(0, 2);
                }
                else
                {
                    keyFlags &= ~0x4;
                    onRawKey(1, 2);
                }
                return;

            // 3
            case KEY_NUM3:
                if (pressed)
                {
                    keyFlags |= 0x4;
                    keyFlags |= 0x40;
                    onRawKey(0, 3);
                }
                else
                {
                    keyFlags &= ~0x4;
                    keyFlags &= ~0x40;
                    onRawKey(1, 3);
                }
                return;

            // 4
            case KEY_NUM4:
                if (pressed)
                {
                    keyFlags |= 0x10;
                    onRawKey(0, 4);
                }
                else
                {
                    keyFlags &= ~0x10;
                    onRawKey(1, 4);
                }
                return;

            // 5
            case KEY_NUM5:
                if (pressed)
                {
                    keyFlags |= 0x20;
                    onRawKey(0, 5);
                }
                else
                {
                    keyFlags &= ~0x20;
                    onRawKey(1, 5);
                }
                return;

            // 6
            case KEY_NUM6:
                if (pressed)
                {
                    keyFlags |= 0x40;
                    onRawKey(0, 6);
                }
                else
                {
                    keyFlags &= ~0x40;
                    onRawKey(1, 6);
                }
                return;

            // 7
            case KEY_NUM7:
                if (pressed)
                {
                    keyFlags |= 0x80;
                    onRawKey(0, 7);
                }
                else
                {
                    keyFlags &= ~0x80;
                    onRawKey(1, 7);
                }
                return;

            // 8
            case KEY_NUM8:
                if (pressed)
                {
                    keyFlags |= 0x100;
                    onRawKey(0, 8);
                }
                else
                {
                    keyFlags &= ~0x100;
                    onRawKey(1, 8);
                }
                return;

            // 9
            case KEY_NUM9:
                if (pressed)
                {
                    keyFlags |= 0x200;
                    onRawKey(0, 9);
                }
                else
                {
                    keyFlags &= ~0x200;
                    onRawKey(1, 9);
                }
                return;
        }
    }

    /**
     * These are empty hooks for subclasses; onRawKey receives every press and release listed in
     * setKeyState plus soft-key events 21 and 22.
     */
    public void onSoftKeyEvent( boolean pressed ) { }
    public void onRawKey( int type, int key ) { }

    public final void commandAction(Command command, Displayable d)
    {
        // Commands are compared by identity with the current ones, so events from a replaced
        // command or from another displayable are ignored.
        if ( d == this )
        {
            if (command == leftCommand)
            {
                keyFlags |= 0x200000;
                onRawKey(0, 21);
            }
            else if (command == rightCommand)
            {
                keyFlags |= 0x400000;
                onRawKey(0, 22);
            }
        }
    }

    /**
     * packRgb(255, 128, 0) gives 0xFF8000; each channel is masked to its low 8 bits, so 256
     * becomes 0.
     */
    protected int packRgb(int r, int g, int b)
    {
        return (r & 0xff) << 16 | (g & 0xff) << 8 | b & 0xff;
    }
}
