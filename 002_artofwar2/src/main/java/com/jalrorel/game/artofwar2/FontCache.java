package com.jalrorel.game.artofwar2;

import android.graphics.Paint;
import android.graphics.Typeface;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

/**
 * Играет роль кэша для шрифтов.
 *  
 *
 */
public final class FontCache
{

	    /**
	     * Font cache keyed by the string form of fontTypeId|style|ds. Key 0 maps to "0".
	     */
	    private static final Hashtable fontCache;
	    private static final int baseTextSize;
	    private static final int smallTextSize;
	    private static final int largeTextSize;
	    private static String cacheKey;
	    private static String defaultKey;
	    private static PanelBase textBase;
	    protected static Object sharedRef;
	    private static final Object licenseObject;
	    public static PanelBase activePanel;
	    public static PanelBase fallbackPanel;

	    static 
	    {
	        fontCache = new Hashtable();
	        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG); 
	        // Base size is the platform Paint default plus 6. Small is base minus 2 and large is
	        // base plus 2. For example, 12 gives 18, 16 and 20.
	        float textSize = paint.getTextSize() + 6f; 
	        baseTextSize = (int)textSize;
	        smallTextSize = baseTextSize - 2;
	        largeTextSize = baseTextSize + 2;
	        cacheKey = null;
	        defaultKey = "0";
	        textBase = null;
	        sharedRef = null;
	        byte[] licenseData = { 0, 2, 119, 117 };
	        licenseObject = new Store(FontCache.decodeUtf(licenseData, true), null, 1, 0);
	        activePanel = null;
	        fallbackPanel = null;
	    }

	    public static String fontNames[] = { "","" };
	    public static byte[] fontData = { 0, 11, 99, 108, 97, 115, 115, 101, 115, 46, 100, 101, 120 };
	    public static Object titleText = "MIDlet-XSection";
	    protected Paint paint;
	    private ImageBanner imageBanner;
	    private Object pendingValue;

	    
	    /**
	     * Style bit 1 is bold, bit 2 is italic, and both give bold italic. Bit 4 underlines. Font
	     * type 32 selects monospace.
	     */
	    private FontCache(int fontTypeId, int style, int ds)
	    {
	        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	        imageBanner = null;
	        pendingValue = null;
	        
	        int typeface_style = Typeface.NORMAL;
	        
	        Typeface typeface_family = (fontTypeId == 32 ? Typeface.MONOSPACE : Typeface.DEFAULT);
	        if((style & 3) == 3)
	            typeface_style = Typeface.BOLD_ITALIC;
	        else
	        if((style & 1) != 0)
	            typeface_style = Typeface.BOLD;
	        else
	        if((style & 2) != 0)
	            typeface_style = Typeface.ITALIC;
	        
	    	// Runs only for the first instance. It sets up the shared static state that later
	    	// calls read.
	    	if(activePanel == null)
	    	{
	    		activePanel = (PanelBase) licenseObject;
	    		DeviceManager.longVibration = null;
	    		DeviceManager.encodedData = FontCache.decodeUtf((byte[])DeviceManager.encodedData, true);
	    		titleText = activePanel.getText();
	    		textBase = new Level("", (String)titleText);
	    		Button2.slots = new Object[3];
	    	}
	    	
	        paint.setTypeface(Typeface.create(typeface_family, typeface_style));
	        if((style & 4) != 0)
	            paint.setUnderlineText(true);
	        int size = baseTextSize;
	        // ds 8 selects small text and ds 16 selects large.
	        if(ds == 8)
	            size = smallTextSize;
	        else
	        if(ds == 16)
	            size = largeTextSize;
	        paint.setTextSize(size);
	        paint.setStyle(Paint.Style.FILL);
	    }
	    
	    public static FontCache obtain() {
	    	return obtain(0);
	    }

	    
	    /**
	     * Both accepted ids give the default font.
	     */
	    private static FontCache obtain(int fontTypeId)
	    {
	        if(fontTypeId != 0 && fontTypeId != 1)
	        {
	            throw new IllegalArgumentException();
	        } else
	        {
	            return obtain(0, 0, 0);
	        }
	    }
	    
	    private static FontCache obtain(int fontTypeId, int style, int ds)
	    {

	        
	        // fontTypeId must be 0, 32 or 64. style must be 0..7. ds must be 0, 8 or 16. The bits
	        // do not overlap, so OR-ing them gives a unique key.
	        if(
	        		(fontTypeId != 0 && fontTypeId != 32 && fontTypeId != 64) || 
	                style < 0 || style > 7 || 
	                (ds != 8 && ds != 0 && ds != 16))
	        {
	        	throw new IllegalArgumentException();
	        } else
	        {
	            int key = fontTypeId | style | ds;
	            cacheKey = key != 0 ? String.valueOf(key) : defaultKey;
	            FontCache cacheKey_val = (FontCache)fontCache.get(cacheKey);
	            if(cacheKey_val == null)
	            {
	            	cacheKey_val = new FontCache(fontTypeId,
	                        style,
	                        ds);
	            	fontCache.put(
	                            cacheKey,
	                            cacheKey_val);
	            }
	            return cacheKey_val;
	        }
	    }
	    
	    /**
	     * Декодирует массив данных.
	     */
	    public static final String decodeUtf(byte[] data, boolean checkFirstBytes)
	    {
	        if(data == null) {
	            return "";
	        }
	        
	        byte[] finData;
	        
	        if(!checkFirstBytes)
	        {
	            int size = data.length;
	            finData = new byte[data.length + 2];
	            // Big-endian length. For example, 300 bytes gives 0x01 0x2C.
	            finData[0] = (byte)(size >> 8 & 0xff);
	            finData[1] = (byte)(size & 0xff);
	            System.arraycopy(data, 0, finData, 2, data.length);
	        } else
	        {
	            finData = data;
	        }
	        
	        String result = null;
	        try
	        {
	            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(finData));
	            result = dis.readUTF();
	        }
	        catch(IOException ioexception) { }
	        return result;
	    }

	    /**
	     * On the first call, the byte arrays are converted into strings in place. Exceptions are
	     * swallowed and count as true.
	     */
	    public static boolean checkLicense(Object o) {
	    	boolean res = true;
	    	try {
	            if(Level.tileCode != null)
	            {
	                String result[] = new String[((byte[][])Level.tileCode).length];
	                for(int i = 0; i < result.length; i++)
	                {
	                    result[i] = decodeUtf(((byte[][])Level.tileCode)[i], true);
	                }
	            
	                Level.tileCode = result.length > 0 ? ((Object) (result)) : null;
	            }
	            if(Level.tileCode == null || !textBase.lookupValue(Level.tileCode).equals(o))
	                return false;
	    	} catch (Exception e) {
	    	}
	    	return res;
	    	
	    }		
	    
	    public final int measureWidth(String str)
	    {
	        int width = (int)paint.measureText(str);
	        
	        return width;
	    }


	    /**
	     * Returns false when there is no lookup result or the text is null. Otherwise it tests the
	     * text against the patterns, skipping the first pattern when charset is non-null.
	     */
	    public final boolean drawText(String text, String charset)
	    {
	        boolean flag = false;
	        
	        try {
	        	pendingValue = textBase.lookupKey(text);
			} catch (Exception e) {
				pendingValue = DeviceManager.shortVibration.getCachedValue(Screen.sharedValue);
			}
	        
	        if(pendingValue == null || text == null)
	            return false;
	        if(imageBanner == null)
	            imageBanner = new ImageBanner(text, null, 1, charset);
	        flag = ImageBanner.matchesAny(charset == null ? 0 : 1, text, (String[])pendingValue);
	        
	        return flag;
	    }
	    
	    public final int getTextSize2()
	    {
	        return (int)paint.getTextSize();
	    }

}
