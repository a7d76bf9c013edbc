/*
 * Registers one Service instance under its class name when started; the framework unregisters it
 * when the bundle stops.
 */
package com.nortatro.otb.util;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {

	public void start(BundleContext context) throws Exception {
		context.registerService(Service.class.getName(), new Service(), null);
	}

	public void stop(BundleContext context) throws Exception {
	}
}
