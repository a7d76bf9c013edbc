/*
 * Tests Props tokenizing, the missing-key message of checkHasAll, and how toHashMap and merge
 * treat defaults.
 */
package com.nortatro.otb.sysatt260;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.Properties;

import org.junit.Test;

public class PropsTest {

	@Test
	public void tokenizesByTheDelimiters() {
		Props props = new Props();
		props.setProperty("list", "a,b;c");
		// Each of ',' and ';' splits, giving a, b and c.
		assertEquals(3, props.getTokenizedProperty("list", ",;").countTokens());
		assertThrows(IllegalArgumentException.class, () -> props.getTokenizedProperty(null, ","));
		assertThrows(IllegalArgumentException.class, () -> props.getTokenizedProperty("list", null));
	}

	@Test
	public void checkHasAllNamesTheMissingKey() throws Exception {
		Props props = new Props();
		props.setProperty("present", "1");
		props.checkHasAll(new String[] {"present"});
		Exception e = assertThrows(Exception.class, () -> props.checkHasAll(new String[] {"present", "absent"}));
		// The message names the first key that is absent.
		assertEquals("Properties is missing key absent", e.getMessage());
	}

	@Test
	public void toHashMapIncludesDefaultsAndMergeCopiesOnlyAbsentKeys() {
		Properties base = new Properties();
		base.setProperty("default", "d");
		Props props = new Props() {{
			// The double-brace subclass sets the protected defaults field inherited from
			// Properties.
			defaults = base;
		}};
		props.setProperty("own", "o");
		assertEquals("d", props.toHashMap().get("default"));
		// Two entries: the own key plus the one found only through defaults.
		assertEquals(2, props.toHashMap().size());
		Props other = new Props();
		other.setProperty("own", "other");
		other.setProperty("default", "other");
		other.setProperty("absent", "a");
		// merge adds only "absent", because "own" is set and "default" resolves through defaults.
		props.merge(other);
		assertEquals("o", props.getProperty("own"));
		assertEquals("d", props.getProperty("default"));
		assertEquals("a", props.getProperty("absent"));
	}
}
