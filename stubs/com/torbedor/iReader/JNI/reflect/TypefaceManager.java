// A plain stand-in for the app's native layout and rendering engine: its font registry.
package com.torbedor.iReader.JNI.reflect;

import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the typefaces loaded from installed font files, keyed by file path.
 */
public class TypefaceManager {

    private static final TypefaceManager INSTANCE = new TypefaceManager();

    private final Map<String, Typeface> typefaces = new HashMap<>();

    private TypefaceManager() {
    }

    public static TypefaceManager getInstance() {
        return INSTANCE;
    }

    /**
     * Loads the font file and keeps its typeface. Throws a RuntimeException if the file is not a
     * usable font.
     */
    public synchronized void addNewFont(String fontPath) {
        typefaces.put(fontPath, Typeface.createFromFile(fontPath));
    }

    /**
     * Turns the font names the engine reports into the names a reader knows, in place: a font
     * file's path becomes its file name without the extension. Null is left alone.
     */
    public void fixZYFontName(String[] names) {
        if (names == null) {
            return;
        }
        for (int i = 0; i < names.length; i++) {
            String name = names[i];
            if (name == null) {
                continue;
            }
            name = name.substring(name.lastIndexOf('/') + 1);
            int dot = name.lastIndexOf('.');
            names[i] = dot > 0 ? name.substring(0, dot) : name;
        }
    }
}
