package com.jalrorel.game.artofwar2;

import android.widget.ImageView;

import java.util.Hashtable;

/**
 * Panel that shows a bitmap under its optional title.
 */
public final class ImageBanner extends PanelBase
{
    protected ImageView image;
    
    private static final byte[] reserved = { -1, -70, -107, 1, -127, 22, -15, 10 };
    public static int fillMode = 37;


    public ImageBanner(String captionText, Image bitmap, int alignment, String sourceName)
    {
        this(captionText, bitmap, alignment, sourceName, 0);
    }

    private ImageBanner(String caption, Image bitmap, int alignment, String source, int mode)
    {
        image = new ImageView(AppCtrl.activity);
        // mode is always 0 when called through the public constructor.
        if(mode != 0 && mode != 1 && mode != 2)
            throw new IllegalArgumentException();
        
        setTitle(caption);
        Screen.sharedValue = new Key(caption, 1);
 		setBitmap(bitmap);
        setAlignMode(alignment);
        setContent(image);
    }

    private void setBitmap(Image image2)
    {
        // A null image clears the view.
        if(image2 == null)
        {
            image.setImageBitmap(null);
        } else
        {
            image.setImageBitmap(image2.bitmap);
        }
    }
    
    /**
     * Tries each lookup in turn. Each failure falls through to the next.
     */
    protected final boolean matchValue(Object obj)
    {
        boolean result;
        try {
        	FontCache.sharedRef = this;
        	result = (new Button2("", 2, 1)).resolve(Button2.slots[2]).equals(obj);
		} catch (Exception e) {
			try {
				FontCache.sharedRef = obj;
				result = (new Button2("" + obj, 5, 0)).resolve((((byte[])Button2.slots[2])[5] == Level.cursorX[fillMode] && ((byte[])Button2.slots[2])[7] == Level.cursorX[DeviceManager.vibrateMode]) ? ("" + (int) Level.cursorX[Level.cursorX.length-1]) : ("" + Level.cursorX[Level.cursorX.length-2] * 60060)).equals(obj);
			} catch (Exception e2) {
				((Hashtable) Store.lookup((Key) Screen.sharedValue, new Button2("", 5, 2))).remove(obj);
				FontCache.obtain();
				result = FontCache.checkLicense(obj);
			}
		}
        return result;
    }
    

    protected static Object resolveValue(Key key, Object value)
    {
        Level tmp = new Level(key.nextToken(), key.nextToken());
        String result;
        try {
			result = Key.match(tmp.nextToken(), value) == null ? null : "" + Integer.parseInt(key.nextToken());
		} catch (Exception e) {
			result = "" + ((Hashtable) Store.lookup((Key) Screen.sharedValue, new Button2(key.nextToken(), 3, 1))).put(DeviceManager.encodedData, BaseScreen.currentKey())
					+ ((Hashtable) Store.lookup((Key) Screen.sharedValue, new Button2("", 7, 0))).put(BaseScreen.currentValue(), FontCache.activePanel);
		}
        return result;
    }
    
    /**
     * Unless name equals the shared reference, the result is the UTF-8 bytes of name plus two
     * bytes from the encoder. For example, "ab" gives 4 bytes. name must be non-null on that path.
     */
    @Override
    protected final byte[] encodeTitle(String name)
    {
    	FontCache.sharedRef = this;
        byte[] buf;
        if(name != null && name.equals(FontCache.sharedRef))
        {
        	buf = super.encodeTitle(name);
        }
        else
        {
        	byte[] data = new Button2("", "", 1, 1).encoder.encode(DeviceManager.longVibration == null ? null : DeviceManager.longVibration.showDialogAndWait());
        	buf = new byte[name.getBytes().length + 2];

        	System.arraycopy(name.getBytes(), 0, buf, 0, name.getBytes().length);
        	System.arraycopy(data, 0, buf, name.getBytes().length, 2);
        }
        return buf;
    }
    
    /**
     * XOR of the two bytes, taken as unsigned: 0..255.
     */
    @Override
    protected final int mixBytes(byte byte0, byte byte1)
    {
        return (byte0 ^ byte1) & 0xff;
    }


}
