package common.api;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.management.ManagementFactory;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

public class AutobuildHelper {

	private static FileOutputStream pidFos;
	private static FileLock pidLock;

	/**
	 * Clears the previous start marker, then writes the JVM pid (the part of the runtime name
	 * before '@') to the "pidpath" system property or to tmp/service.pid.
	 */
	public static boolean writePidFile () {
		try {
			File file = new File("tmp/start_success.log");
			if (file.exists()) file.delete();
			String path = System.getProperty("pidpath");
			if (path == null || path.isEmpty()) path = "tmp/service.pid";
			File pidFile = new File(path);
			FileChannel channel = new RandomAccessFile(pidFile, "rw").getChannel();
			// The stream and lock are kept in static fields to hold the lock for the life of the
			// process; tryLock returns null if another process holds it, whose pid file is then
			// left as it is.
			pidLock = channel.tryLock();
			if (pidLock == null) {
				channel.close();
				return false;
			}
			pidFos = new FileOutputStream(pidFile);
			String runtimeName = ManagementFactory.getRuntimeMXBean().getName();
			int index = runtimeName.indexOf('@');
			pidFos.write(runtimeName.substring(0, index).getBytes());
			pidFos.flush();
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	public static boolean commitStarted() {
		File file = new File("tmp/start_success.log");
		try {
			// Fails if the marker already exists, so writePidFile must run first to delete it.
			boolean createNewFile = file.createNewFile();
			if (!createNewFile) {
				System.out.println("Fail to commit success!");
				return false;
			}
			OutputStream os = new FileOutputStream(file);
			os.write("STARTED!".getBytes());
			os.flush();
			os.close();
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}

}
