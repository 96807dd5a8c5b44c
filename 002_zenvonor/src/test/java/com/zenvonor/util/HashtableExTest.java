/*
 * Checks HashtableEx's typed getters on a child table that falls back to its parent for keys it
 * lacks. Integer, String, Double and Float values are converted where a conversion exists. Missing
 * keys throw NoSuchFieldException unless a default is given, and clearing the parent ends the
 * fallback.
 */
package com.zenvonor.util;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** HashtableEx's typed getters, their conversions and the parent chain. */
class HashtableExTest
{
	@Test
	void gettersConvertAndFallBackThroughParents() throws Exception
	{
		HashtableEx root = new HashtableEx();
		root.put("size", 3);
		root.put("name", "root");
		HashtableEx child = new HashtableEx(root);
		child.put("ratio", 0.5);
		child.put("count", "42");
		child.put("flag", "yes");
		child.put("scale", 2.5f);

		assertEquals(3, child.getInt("size"));
		// The String "42" is parsed; the same parsing makes "yes" fail with NumberFormatException
		// below.
		assertEquals(42, child.getInt("count"));
		assertEquals(9, child.getInt("none", 9));
		assertEquals(0.5, child.getDouble("ratio"), 0.0);
		assertEquals(3.0, child.getDouble("size"), 0.0);
		assertEquals(2.5f, child.getFloat("scale"), 0.0f);
		assertTrue(child.getBoolean("flag"));
		// The Integer 3 reads as true and "root" as false, while "yes" reads as true.
		assertTrue(child.getBoolean("size"));
		assertFalse(child.getBoolean("name"));
		assertEquals("root", child.getString("name"));
		assertEquals("0.5", child.getString("ratio"));

		assertThrows(NoSuchFieldException.class, () -> child.getInt("none"));
		assertThrows(NoSuchFieldException.class, () -> child.getString("none"));
		// A Double is not narrowed to int or float and throws ClassCastException, though an
		// Integer widens to double.
		assertThrows(ClassCastException.class, () -> child.getInt("ratio"));
		assertThrows(ClassCastException.class, () -> child.getFloat("ratio"));
		assertThrows(NumberFormatException.class, () -> child.getInt("flag"));

		child.setParent(null);
		assertEquals("fallback", child.getString("name", "fallback"));
	}
}
