/*
 * Properties subclass with helpers: it splits a value into tokens, checks that required keys are
 * present, copies all entries into a HashMap, and fills in absent keys from another Props.
 */
package com.nortatro.otb.sysatt260;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;
import java.util.StringTokenizer;

public class Props extends Properties {

	public StringTokenizer getTokenizedProperty(String key, String del) throws IllegalArgumentException {
		if (key == null)
			throw new IllegalArgumentException("Key is null");
		if (del == null)
			throw new IllegalArgumentException("Del is null");
		return new StringTokenizer(this.getProperty(key), del);
	}

	public void checkHasAll(String[] todo) throws Exception {
		for (String key: todo) {
			if (this.getProperty(key) == null) {
				throw new Exception("Properties is missing key ".concat(key));
			}
		}
	}

	public HashMap<String, String> toHashMap() {
		HashMap<String, String> map = new HashMap<String, String>();
		if (isEmpty())
			return map;
		else {
			// propertyNames also returns keys from the defaults, and getProperty resolves their
			// values.
			Enumeration<?> e = propertyNames();
			String key;
			while (e.hasMoreElements()) {
				key = (String)e.nextElement();
				map.put(key, getProperty(key));
			}
		}
		return map;
	}

	public void merge(Props props) {
		Enumeration<?> names = props.propertyNames();
		String name;
		while (names.hasMoreElements()) {
			name =(String)names.nextElement();
			// Existing keys keep their values; only absent keys are copied.
			if (getProperty(name) == null) {
				setProperty(name, props.getProperty(name));
			}
		}
	}
}
