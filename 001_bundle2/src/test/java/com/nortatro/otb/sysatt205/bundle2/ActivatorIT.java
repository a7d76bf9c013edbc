package com.nortatro.otb.sysatt205.bundle2;

import static org.junit.Assert.assertThrows;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.OverlappingFileLockException;
import java.util.HashMap;

import org.apache.felix.framework.FrameworkFactory;
import org.junit.Test;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;

public class ActivatorIT {

	@Test
	public void holdsTheLock() throws Exception {
		new File("/home/default").mkdirs();
		HashMap<String, String> config = new HashMap<String, String>();
		config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		Framework framework = new FrameworkFactory().newFramework(config);
		framework.start();
		for (String jar : new String[] {"util", "bundle2"})
			framework.getBundleContext().installBundle("file:" + System.getProperty(jar)).start();
		// The lock is taken in a thread of its own.
		Thread.sleep(2000);
		FileChannel channel = new RandomAccessFile("/home/default/tmp", "rw").getChannel();
		assertThrows(OverlappingFileLockException.class, channel::tryLock);
		framework.stop();
	}
}
