package net.cyvovia.manifest;

import android.content.res.AssetManager;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

import net.cyvovia.root.RootStub;

public class FontUtilities {
    
    /**
     * Null is stored for fonts that failed to load, so a missing font is tried only once. That is
     * why containsKey, not a null check on get, decides whether a lookup was already made.
     */
    private static final Map<String, Typeface> typefaceCache = new HashMap<String, Typeface>();
    
    private FontUtilities(){
        //Not instantiated
    }
    
    /**
     * Returns a type face of the given font name, loaded from the fonts folder in the assets and cached.
     * If the asset yields no type face, the default type face is returned instead
     * @param font The font name to retrieve
     * @return A type face of the given font name, or the default type face
     */
    public static Typeface pickTypeFace(final String font) {
        // The cache key is the full lower-cased asset path, so "Arial" and "ARIAL" share the entry
        // "fonts/arial.ttf".
        final String filename = "fonts/" + font.toLowerCase() + ".ttf";
        Typeface typeface;
        if (typefaceCache.containsKey(filename)){
            typeface = typefaceCache.get(filename);
        } else {
            final AssetManager assMan = RootStub.getInstance().getAssets();
            try {
                typeface = Typeface.createFromAsset( assMan, filename );
            } catch (final RuntimeException re) {
                // The font asset is not in the package
                typeface = null;
            }
            typefaceCache.put(filename, typeface);
        }
        if( typeface == null )
            return Typeface.defaultFromStyle(Typeface.NORMAL);
        return typeface;
    }
    
    /**
     * Returns whether or not the given font exists within the apk
     * @param font The font name to check is existence
     * @return true only if a type face is obtained for the font
     */
    public static boolean fontExists(final String font) {
        // Compares by reference against the same fallback that pickTypeFace returns when the asset
        // gave no type face.
        return pickTypeFace( font ) != Typeface.defaultFromStyle(Typeface.NORMAL);
    }
    
}
