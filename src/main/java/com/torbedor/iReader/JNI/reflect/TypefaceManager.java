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
}
