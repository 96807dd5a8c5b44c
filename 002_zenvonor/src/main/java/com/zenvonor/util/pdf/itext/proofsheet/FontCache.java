package com.zenvonor.util.pdf.itext.proofsheet;

import com.lowagie.text.DocumentException;

import java.io.IOException;
import java.util.Hashtable;

/**
 * Holds one Font per family, style and size combination so that repeated requests share the same
 * object.
 */
class FontCache {

	/**
	 * Construct a new font cache.
	 */
	FontCache() {
		mCache = new Hashtable();
	}
	
	/**
	 * Retrieve a font from the cache. If no such font is found - create it.
	 * 
	 * @param fontFamily Font family name
	 * @param fontStyle Font style name
	 * @param fontSize Font size
	 * @return The cached or newly created font
	 */
	Font get(String fontFamily, String fontStyle, float fontSize) throws DocumentException, IOException {
		
		// Try the font retrieval first
		String key = new StringBuffer()
			.append(fontFamily)
			.append(fontStyle)
			.append(Float.toString(fontSize))
			.toString();
		
		// The lookup key is the family, style and size text joined together. For example,
		// "Helvetica", "Normal" and 12.0 give "HelveticaNormal12.0".
		if (mCache.containsKey(key)) {
			return (Font)(mCache.get(key));
		}

		// Construct a new font, put it into the cache and return it
		Font font = new Font(fontFamily, fontStyle, fontSize);
		mCache.put(font.getKey(), font);
		return font;
	}
	
	/**
	 * Retrieve a font from the cache. If no such font is found - create it.
	 * 
	 * @param params Parameters holding the font family, style and sizes
	 * @param em Scaling factor applied to the font size
	 * @return The cached or newly created font
	 */
	Font get(Params params, float em) throws DocumentException, IOException {
		String fontFamily = params.getString(Params.FONT_FAMILY);
		String fontStyle = params.getString(Params.FONT_STYLE);
		// The font size is scaled by the em factor. For example, an em of 2.0 with FONT_SIZE 12
		// gives 24.
		float fontSize = em * params.getFloat(Params.FONT_SIZE);
		float fontMinSize = params.getFloat(Params.FONT_MINSIZE);
		// A small em factor cannot push text below the minimum. For example, 0.5 times 12 gives 6,
		// which is raised to the default minimum of 9.
		if (fontSize < fontMinSize) {
			fontSize = fontMinSize;
		}
		
		return get(fontFamily, fontStyle, fontSize);
	}
	
	/**
	 * Retrieve a font from the cache. If no such font is found - create it.
	 * 
	 * @param params Parameters holding the font family, style and sizes
	 * @return The cached or newly created font
	 */
	Font get(Params params) throws DocumentException, IOException {
		// Uses the configured size without scaling.
		return get(params, 1.0f);
	}

	// Singleton pattern
	static FontCache getInstance() {
		
		// The shared instance is created the first time it is requested.
		if (mFontCache == null) {
			mFontCache = new FontCache();
		}
		return mFontCache;
	}
	
	private static FontCache mFontCache;
	private Hashtable mCache;
}
