/*
 * Waits for the util Service, then starts a thread that opens a fixed file, tries to lock it, and
 * keeps running forever. If the service is already registered, start calls main at once; otherwise
 * a listener filtered on the Service class name calls main when it registers. Failures set succeed
 * to false and are reported through the service.
 */
package com.nortatro.otb.sysatt205.bundle2;

import com.nortatro.otb.util.Service;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;

public class Activator implements BundleActivator {

	/**
	 * Static so getContext can return it; stop sets it back to null.
	 */
	private static BundleContext bundleContext;
	private Service util;
	/**
	 * Becomes false when the file is locked elsewhere or any step throws.
	 */
	private boolean succeed = true;
	// Kept open even when locking fails: on Linux, closing any handle on the file, as the
	// collector does for a lost one, drops the lock that this JVM holds on it.
	private RandomAccessFile raf;
	
	static BundleContext getContext() {
		return bundleContext;
	}

	public void start(BundleContext context) throws Exception {
		bundleContext = context;
		ServiceReference service = getContext().getServiceReference(Service.class.getName());
		if (service != null) {
			main(service);
		} else {
			ServiceListener listener = new ServiceListener() {
				public void serviceChanged(ServiceEvent e) {
					ServiceReference service = e.getServiceReference();
					// Only REGISTERED events call main; the other cases do nothing.
					switch (e.getType()) {
						case ServiceEvent.REGISTERED : {
							main(service);
							break;
						}
						case ServiceEvent.UNREGISTERING :
						case ServiceEvent.MODIFIED : {
							break;
						}
					}
				}
			};
			// This LDAP filter lets the listener see only events for services registered under the
			// Service class name.
			String filter = "(objectClass=" + Service.class.getName() + ")";
			getContext().addServiceListener(listener,filter);
		}
		
	}

	private void main(ServiceReference service) {
		
		util = (Service) getContext().getService(service); 
		if (util != null) { 
			try {
				Thread thread = new Thread() {
					public void run() {
						try {
							File f = new File("/home/default/tmp");
							raf = new RandomAccessFile(f, "rw");
							// tryLock returns null without blocking when another process holds the
							// lock. If this JVM already holds an overlapping lock, it throws
							// instead, and the catch below reports that.
							FileLock fl = raf.getChannel().tryLock();
							if (fl == null) {
								succeed = false;
								util.println("The file (" + f.getName() + ") is already locked");
							}
							while (true) {
								// the file lock is kept and will never be released.
								Thread.sleep(1000);
							}
						} catch (Exception e) {
							succeed = false;
							util.err(e);
						}
					}
				};
				thread.start();
			} catch (Exception e) { 
				succeed = false;
				util.err(e);
			}
		} else {
			// Reached when getService returns null, as when the service goes away between lookup
			// and get.
			System.err.println("Service not available. Please install the package com.nortatro.otb.util.jar");
		}
	}
	
	public void stop(BundleContext context) throws Exception {
		// Only clears the context; the locking thread keeps running.
		bundleContext = null;
	}

}
