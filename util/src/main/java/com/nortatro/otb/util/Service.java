package com.nortatro.otb.util;

import java.io.InputStream;

/**
 * The util service through which each check reports: a header, lines, errors and its outcome.
 */
public class Service {

	private String name;

	public void start(String name, String title, String description) {
		this.name = name;
		System.out.println("==== " + name + " : " + title);
		System.out.println(description);
	}

	public void println(String line) {
		System.out.println(line);
	}

	public void err(Exception e) {
		e.printStackTrace();
	}

	public void stop(boolean succeed) {
		System.out.println("==== " + name + " : " + (succeed ? "succeeded" : "failed"));
	}

	/**
	 * Opens the named resource from the bundle of the given class; null when there is none.
	 */
	public InputStream getResourcePathAsStream(String name, Class c) {
		return c.getClassLoader().getResourceAsStream(name);
	}
}
