/*
 * Starts a Felix framework with a clean cache and installs the util, bundle2 and sysatt260 jars
 * named by system properties. It starts them in a given order while capturing standard output,
 * then checks the printed outcome and the number of fileN.jar copies in the working directory.
 */
package com.nortatro.otb.sysatt260;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.HashMap;

import org.apache.felix.framework.FrameworkFactory;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;

public class ActivatorIT {

	@Test
	public void startsTheEmbeddedFramework() throws Exception {
		// util starts first, so sysatt260 finds the service at once.
		run(0, 1, 2);
	}

	@Test
	public void startsOnceUtilRegisters() throws Exception {
		// sysatt260 starts before util exists, so its listener runs main on util's REGISTERED
		// event.
		run(2, 0);
	}

	/**
	 * Installs util, bundle2 and sysatt260 in the launcher's order, starts them in the given order,
	 * and checks the outcome and the two copies.
	 */
	private void run(int... order) throws Exception {
		HashMap<String, String> config = new HashMap<String, String>();
		config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		Framework framework = new FrameworkFactory().newFramework(config);
		framework.start();
		Bundle[] bundles = new Bundle[3];
		String[] jars = {"util", "bundle2", "sysatt260"};
		for (int index = 0; index < jars.length; index++)
			bundles[index] = framework.getBundleContext().installBundle("file:" + System.getProperty(jars[index]));
		// Counts the copies beforehand, since earlier runs leave their copies behind.
		int copies = copies();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream console = System.out;
		// Service prints through System.out, so swapping it here captures the report.
		System.setOut(new PrintStream(out, true));
		try {
			for (int index : order)
				bundles[index].start();
		} finally {
			// Restored in finally so a failing start doesn't leave output captured.
			System.setOut(console);
			framework.stop();
		}
		assertTrue(out.toString(), out.toString().contains("Embedded framework started correctly"));
		assertTrue(out.toString(), out.toString().contains("sysatt260 : succeeded"));
		// util and bundle2 are the only other bundles with an id above 0, so two copies appear.
		assertEquals(copies + 2, copies());
	}

	private int copies() {
		return new File(".").list((dir, name) -> name.matches("file\\d+\\.jar")).length;
	}
}
