/*
 * Holds named layout settings as a table keyed by the string constants below. Each set is built on
 * a parent set handed to HashtableEx, and the tree nodes create one per node. read() fills a set
 * from the element children of a PARAMS XML node, and getDefaultParams() supplies the root values.
 * The typed getters return null, 0 or false instead of throwing when a key is absent. getEmUnits
 * turns a stored number into points, using the font that this same set describes.
 */
package com.zenvonor.util.pdf.itext.proofsheet;

import com.zenvonor.util.DOMHelper;
import com.zenvonor.util.HashtableEx;
import com.lowagie.text.DocumentException;

import java.io.IOException;

import org.w3c.dom.Node;

public class Params extends HashtableEx {

	/**
	 * Read parameters from the XML DOM node.
	 * 
	 * @param node XML DOM node
	 */
	public void read(Node node) {

		// Only element children become entries, keyed by the element name and holding the node's
		// value; text and comment nodes are skipped.
		for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				put(child.getNodeName(), DOMHelper.getNodeValue(child));
			}
		}
	}

	/**
	 * Get the default parameters object.
	 * 
	 * @return Default parameters
	 */
	public static Params getDefaultParams() {

		// Built on the first call with no parent, and the same instance is returned after that.
		// Page sizes, margins and separators are in inches, which ProofSheet and HeaderFooter pass
		// through Cursor.i2p. Font sizes are used as given.
		if (Params.mDefaultParams == null) {
			
			Params.mDefaultParams = new Params(null);
			
			// Font parameters
			Params.mDefaultParams.put(FONT_FAMILY, "Helvetica");
			Params.mDefaultParams.put(FONT_STYLE, "Normal");
			// Primitive arguments are autoboxed, so font and page sizes are stored as Float, and
			// rows and columns as Integer.
			Params.mDefaultParams.put(FONT_SIZE, 12.0f);
			Params.mDefaultParams.put(FONT_MINSIZE, 9.0f);

			// Line parameters
			Params.mDefaultParams.put(LINE_JUSTIFY, "Left");
			Params.mDefaultParams.put(LINE_SPACING, 0.5f);
			Params.mDefaultParams.put(LINE_TABSEP, 2.0f);

			// Page parameters
			Params.mDefaultParams.put(PAGE_ROWS, 8);
			Params.mDefaultParams.put(PAGE_COLUMNS, 4);
			Params.mDefaultParams.put(PAGE_WIDTH, 8.5f);
			Params.mDefaultParams.put(PAGE_HEIGHT, 11.0f);
			Params.mDefaultParams.put(PAGE_LMARGIN, 0.5f);
			Params.mDefaultParams.put(PAGE_TMARGIN, 0.5f);
			Params.mDefaultParams.put(PAGE_RMARGIN, 0.5f);
			Params.mDefaultParams.put(PAGE_BMARGIN, 0.5f);
			Params.mDefaultParams.put(HEADER_ELEM_SEP, 0.5f);
			Params.mDefaultParams.put(FOOTER_ELEM_SEP, 0.5f);
			Params.mDefaultParams.put(IMAGE_DPI, 72.0f);
			Params.mDefaultParams.put(PAGE_LAYOUT, "FixedColumns");
			Params.mDefaultParams.put(HEADER_SEP, 0.5f);
			Params.mDefaultParams.put(FOOTER_SEP, 0.5f);
			Params.mDefaultParams.put(ROW_SEP, 0.5f);
			Params.mDefaultParams.put(COL_SEP, 0.5f);
		}
		
		return Params.mDefaultParams;
	}

	/**
	 * Construct a new set of parameters.
	 * 
	 * @param parent Parent set of parameters
	 */
	public Params(Params parent) {
		super(parent);
	}

	/**
	 * HashtableEx signals a missing key with NoSuchFieldException, which these overrides swallow.
	 * Because of that, a caller cannot tell an absent key from a stored zero, false or null.
	 */
	public String getString(Object key) {
		String value = null;
		try {
			value = super.getString(key);
		}
		catch (NoSuchFieldException e) {
		}
		return value;
	}

	public int getInt(Object key) {
		int value = 0;
		try {
			value = super.getInt(key);
		}
		catch (NoSuchFieldException e) {
		}
		return value;
	}

	public double getDouble(Object key) {
		double value = 0;
		try {
			value = super.getDouble(key);
		}
		catch (NoSuchFieldException e) {
		}
		return value;
	}

	public float getFloat(Object key) {
		float value = 0;
		try {
			value = super.getFloat(key);
		}
		catch (NoSuchFieldException e) {
		}
		return value;
	}

	public boolean getBoolean(Object key) {
		boolean value = false;
		try {
			value = super.getBoolean(key);
		}
		catch (NoSuchFieldException e) {
		}
		return value;
	}

	// Positive values are in font em units, non-positive values are negated inches
	public float getEmUnits(Object key) throws IOException, DocumentException {
		float value = getFloat(key);
		// A value of 1.5 gives 1.5 times the height of the font that FontCache builds from this
		// set's family, style and size (em 1, raised to at least FONT_MINSIZE). A value of -0.25
		// gives -0.25 * -72 = 18 points, and 0 gives 0.
		if (value > 0) {
			value = value * FontCache.getInstance().get(this).getHeight();
		}
		else {
			value = value * -72.0f;
		}
		return value;
	}

	// Font parameters
	public static final String FONT_FAMILY = "FONT_FAMILY"; 
	public static final String FONT_STYLE = "FONT_STYLE"; 
	public static final String FONT_SIZE = "FONT_SIZE"; 
	public static final String FONT_MINSIZE = "FONT_MINSIZE"; 
	
	public static final int NORMAL = 0;
	public static final int BOLD = 1;
	public static final int ITALIC = 2;
	
	// Line parameters
	public static final String LINE_JUSTIFY = "LINE_JUSTIFY";
	public static final String LINE_SPACING = "LINE_SPACING";
	public static final String LINE_TABSEP = "LINE_TABSEP";
	
	public static final int ALIGN_LEFT = 0;
	public static final int ALIGN_CENTER = 1;
	public static final int ALIGN_RIGHT = 2;
	
	// Page parameters
	public static final String PAGE_ROWS = "PAGE_ROWS";
	public static final String PAGE_COLUMNS = "PAGE_COLUMNS";
	public static final String PAGE_WIDTH = "PAGE_WIDTH";
	public static final String PAGE_HEIGHT = "PAGE_HEIGHT";
	public static final String PAGE_LMARGIN = "PAGE_LMARGIN";
	public static final String PAGE_TMARGIN = "PAGE_TMARGIN";
	public static final String PAGE_RMARGIN = "PAGE_RMARGIN";
	public static final String PAGE_BMARGIN = "PAGE_BMARGIN";
	public static final String HEADER_ELEM_SEP = "HEADER_ELEM_SEP";
	public static final String FOOTER_ELEM_SEP = "FOOTER_ELEM_SEP";
	public static final String IMAGE_DPI = "IMAGE_DPI";
	public static final String PAGE_LAYOUT = "PAGE_LAYOUT";
	public static final String HEADER_SEP = "HEADER_SEP";
	public static final String FOOTER_SEP = "FOOTER_SEP";
	public static final String ROW_SEP = "ROW_SEP";
	public static final String COL_SEP = "COL_SEP";
	
	/**
	 * Stays null until getDefaultParams() first runs.
	 */
	private static Params mDefaultParams = null;
}
