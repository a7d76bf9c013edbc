/*
 * When started, this activator gets the util Service, either at once or from a listener when it is
 * registered. It then loads a config resource into Props and builds an embedded OSGi framework
 * from the first FrameworkFactory that ServiceLoader finds. Each other installed bundle's jar is
 * copied to a new numbered file and installed and started in that framework. The start, the
 * outcome and any error are reported through the Service.
 */
package com.nortatro.otb.sysatt260;

import com.nortatro.otb.util.Service;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.ServiceLoader;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

public class Activator implements BundleActivator {

	/**
	 * Static so that getContext works from main and from the listener; stop clears it.
	 */
	private static BundleContext bundleContext;
	private Service util;
	/**
	 * Stays true unless a step in main throws; it is passed to util.stop.
	 */
	private boolean succeed = true;
	/**
	 * Static, so numbering carries across instances: file0.jar, file1.jar and so on, in the
	 * working directory.
	 */
	private static int copyCounter = 0;
	private File file;
	private File copy;
	private FileInputStream input;
	private FileOutputStream output;
	private byte[] buffer;
	private int length;

	static BundleContext getContext() {
		return bundleContext;
	}

	@Override
	public void start(BundleContext context) throws Exception {
		bundleContext = context;
		// If the service is already registered, the test runs now; otherwise it runs when a
		// matching registration event arrives.
		ServiceReference servicereference = getContext().getServiceReference(Service.class.getName());
		if (servicereference != null)
			main(servicereference);
		else {
			ServiceListener servicelistener = new ServiceListener() {
				public void serviceChanged(ServiceEvent e) {
					ServiceReference servicereference = e.getServiceReference();
					// Only REGISTERED events run main; other event types are ignored.
					switch (e.getType()) {
					case ServiceEvent.REGISTERED:
						Activator.this.main(servicereference);
						break;
					}
				}
			};
			// The filter matches only services registered under the Service interface name.
			String interfacefilter = "(" + Constants.OBJECTCLASS + "="
					+ Service.class.getName() + ")";
			getContext().addServiceListener(servicelistener, interfacefilter);
		}
	}

	private void main(ServiceReference servicereference) {
		util = (Service) getContext().getService(servicereference);
		if (util != null) {
			util.start("sysatt260", "Chargement du framework depuis un bundle",
					"Inclusion du framework dans un bundle (framework embarqué) et copie de l'ensemble des bundles du framework dans le framework embarqué");
			try {
				Props props = new Props();
				// The stream is closed once the properties are loaded.
				try (InputStream stream = util.getResourcePathAsStream("com.nortatro.otb.sysatt260.cfg", this.getClass())) {
					props.load(stream);
				}
				HashMap<String, String> map = props.toHashMap();
				ServiceLoader<FrameworkFactory> serviceloader = ServiceLoader.load(FrameworkFactory.class);
				FrameworkFactory frameworkfactory = null;
				// The first non-null factory is used.
				for (FrameworkFactory ff : serviceloader) {
					if (ff != null) {
						frameworkfactory = ff;
						break;
					}
				}
				Framework f = frameworkfactory.newFramework(map);
				// The embedded context is taken after init and before start.
				f.init();
				BundleContext bc = f.getBundleContext();
				f.start();
				// Copy each installed bundle (except the system bundle and this one) to a new jar
				// and install it into the embedded framework
				Bundle[] bundles = getContext().getBundles();
				for (int index=0;index<bundles.length;index++) {
					// Skipping this bundle keeps the copy from starting
					// this activator again inside the embedded framework.
					if (bundles[index].getBundleId() > Constants.SYSTEM_BUNDLE_ID
					&&  bundles[index].getBundleId() != getContext().getBundle().getBundleId()
						) {
						// Only the first "file:" prefix is stripped, so "file:/x/a.jar" becomes
						// "/x/a.jar".
						file = new File(bundles[index].getLocation().replaceFirst("file:", ""));
						// Names already taken are skipped: if file0.jar exists, createNewFile
						// fails and file1.jar is tried.
						do {
							copy = new File("file".concat(String.valueOf(copyCounter++)).concat(".jar"));
						}
						while (!copy.createNewFile());
						input = new FileInputStream(file);
						output = new FileOutputStream(copy);
						try {
							buffer = new byte[1024];
							while ((length = input.read(buffer)) > 0) {
								output.write(buffer, 0, length);
							}
						} finally {
							input.close();
							output.close();
						}
						// A failed install or start jumps to the catch, and the remaining bundles
						// are not copied.
						bc.installBundle("file:".concat(copy.getCanonicalPath())).start();
					}
				}
				util.println("Embedded framework started correctly");
			} catch (Exception e) {
				succeed = false;
				util.err(e);
			}
			util.stop(succeed);
		} else
			System.err.println("Service not available. Please install the package com.nortatro.otb.util.jar");
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		bundleContext = null;
	}
}
