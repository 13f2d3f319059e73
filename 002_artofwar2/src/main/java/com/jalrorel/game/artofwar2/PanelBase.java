package com.jalrorel.game.artofwar2;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import java.util.regex.PatternSyntaxException;

/**
 * Base for panels whose root is a vertical LinearLayout. When a title is set, the title TextView
 * is always child 0, and the content view follows it.
 */
public abstract class PanelBase
{
    protected LinearLayout container;

    protected TextView titleView;

    protected int alignMode;

    protected int gravity;

    protected MenuScreen parentPanel;

    protected Button2 dataStore;

    private static Object sharedValue;

    public static final LicenseView EMPTY_SCREEN = new LicenseView("", "", 1, 0);

    protected PanelBase()
    {
        container = new LinearLayout(AppCtrl.activity);
        titleView = new TextView(AppCtrl.activity);
        alignMode = 0;
        gravity = 0;
        new Vector();
        parentPanel = null;
        dataStore = null;
        // The tag lets code that only holds the view find its owning panel.
        container.setTag(this);
        // Orientation 1 is vertical. Gravity 48 is top.
        container.setOrientation(1);
        container.setGravity(48);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: the panel is full width and as tall as its
        // content.
        container.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        titleView.setLayoutParams(new LinearLayout.LayoutParams(-2, -2));
        // Applies mode 0 now, so gravity is set before any child is added.
        setAlignMode(alignMode);
    }

    protected int mixBytes(byte first, byte second)
    {
        return first - second ^ 0xfa;
    }

    protected byte[] encodeTitle(String s)
    {
        byte bytes[];
        if(!s.equals(titleView.getText()))
            bytes = (new byte[] {
                21, 19, -97, 97, 81, 21, 37, -69
            });
        else
            bytes = (new byte[] {
                -123, -93, -1, -111, -127, 5, 85, -6
            });
        return bytes;
    }

    public static InputStream passThrough(InputStream stream)
            throws IOException
    {
        return stream;
    }

    /**
     * A null key gives a new empty Properties. Any other key stores tag in the shared static slot
     * and returns it.
     */
    protected static Object findByTag(String key, Object tag)
    {
        return (key == null) ? new Properties() : (
                sharedValue = tag);
    }

    /**
     * A null tag returns the dataStore itself. Otherwise dataStore must be non-null.
     */
    protected final Object lookupValue(Object tag)
    {
        return tag == null ? dataStore : dataStore.resolve(tag);
    }

    protected final Object lookupKey(String key)
    {
        return key == null ? dataStore : dataStore.resolveKey(key);
    }

    /**
     * Scans the patterns from index start and returns true on the first whole-string regex match.
     * An invalid pattern is logged and skipped. A null pattern array gives false, and so does a
     * start at or past its end.
     */
    protected static boolean matchesAny(int start, String text, String[] patterns)
    {
        boolean matched = false;
        if(patterns == null) {
        } else {
            for(; start < patterns.length; start++) {
                try {
                    if(!text.matches(patterns[start]))
                        continue;
                    matched = true;
                    break;
                } catch(PatternSyntaxException e) {
                    e.printStackTrace();
                    continue;
                } catch(Exception e) {
                }
                continue;
            }
        }
        return matched;
    }

    /**
     * A non-null argument drops the dataStore. In every case this returns the current title.
     */
    public String readText(Object obj)
    {
        if(obj != null)
            dataStore = null;
        return getText();
    }

    public String clearText()
    {
        dataStore = null;
        return getText();
    }

    /**
     * A non-null code returns whatever the shared slot holds, cast to Hashtable. It throws
     * ClassCastException if the slot holds anything else.
     */
    protected static Hashtable loadTable(String code)
    {
        return (code == null) ? new Properties() : (Hashtable)sharedValue;
    }

    /**
     * Returns null when no title view is attached, even if the TextView still holds old text.
     */
    public final String getText()
    {
        return container.getChildAt(0) != titleView ? null : titleView.getText().toString();
    }

    /**
     * Titles cannot change once the parent is a GameMenu. A null name detaches the title view. A
     * non-null name inserts it as child 0 if it is missing.
     */
    public void setTitle(String name)
    {
        if(parentPanel != null && (parentPanel instanceof GameMenu))
            throw new IllegalStateException();
        titleView.setText(name);
        if(name == null && container.getChildAt(0) == titleView)
            container.removeViewAt(0);
        else
        if(name != null && container.getChildAt(0) != titleView)
            container.addView(titleView, 0);
    }

    /**
     * Bits 1 and 2 pick left (3) or right (5), and bit 1 wins over bit 2. Bits 16 and 32 pick top
     * (48) or bottom (80) in the same way. For example, mode 17 gives 3|48 = 51. The new gravity
     * is pushed to every TextView child.
     */
    public void setAlignMode(int i)
    {
        alignMode = i;
        gravity = 0;
        if((1 & alignMode) != 0)
            gravity |= 3;
        else
        if((2 & alignMode) != 0)
            gravity |= 5;
        else
        if((3 & alignMode) != 0)
            gravity |= 1;
        if((16 & alignMode) != 0)
            gravity |= 48;
        else
        if((32 & alignMode) != 0)
            gravity |= 80;
        else
        if((48 & alignMode) != 0)
            gravity |= 16;
        int index = 0;
        for(int count = container.getChildCount(); index < count; index++)
        {
            View child = container.getChildAt(index);
            if(child != null && (child instanceof TextView))
                ((TextView)child).setGravity(gravity);
        }

    }

    /**
     * Keeps exactly one content view after the optional title. The same view is left as it is, and
     * a different one replaces the old. If more than one view follows the title, the new view is
     * inserted and the others stay.
     */
    protected final void setContent(View panel)
    {
        int index = 0;
        if(container.getChildAt(0) == titleView)
            index++;
        if(container.getChildCount() == 1 + index)
        {
            if(container.getChildAt(index) == panel)
                return;
            container.removeViewAt(index);
        }
        container.addView(panel, index);
    }

    /**
     * Does nothing unless a parent with a listener is attached.
     */
    public final void refresh()
    {
        if(parentPanel == null || parentPanel.listener2 == null)
        {
            return;
        } else
        {
            parentPanel.listener2.onEvent(this);
            return;
        }
    }


}
