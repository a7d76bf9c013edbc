package com.nortatro.otb.sysatt205.bundle2;

import static org.junit.Assert.assertEquals;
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
		Framework framework = start("felix-cache");
		FileChannel channel = new RandomAccessFile("/home/default/tmp", "rw").getChannel();
		assertThrows(OverlappingFileLockException.class, channel::tryLock);
		// A copy in a second framework of the same JVM fails to lock; once its handle is
		// collected, another process must still find the file locked.
		Framework copy = start("felix-cache-copy");
		System.gc();
		Thread.sleep(1000);
		String java = System.getProperty("java.home") + "/bin/java";
		Process other = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), getClass().getName()).inheritIO().start();
		assertEquals("locked by another process", 0, other.waitFor());
		copy.stop();
		framework.stop();
	}

	/** Run apart, exits with 0 when another process holds the lock. */
	public static void main(String[] args) throws Exception {
		System.exit(new RandomAccessFile("/home/default/tmp", "rw").getChannel().tryLock() == null ? 0 : 1);
	}

	private Framework start(String storage) throws Exception {
		HashMap<String, String> config = new HashMap<String, String>();
		config.put(Constants.FRAMEWORK_STORAGE, storage);
		config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		Framework framework = new FrameworkFactory().newFramework(config);
		framework.start();
		for (String jar : new String[] {"util", "bundle2"})
			framework.getBundleContext().installBundle("file:" + System.getProperty(jar)).start();
		// The lock is taken in a thread of its own.
		Thread.sleep(2000);
		return framework;
	}
}
