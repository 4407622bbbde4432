package org.elneza.launcher;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;

/**
 * Claims an application name for this process with a lock on a file named after it in the temp
 * folder. The lock is kept for the life of the JVM and is freed by the system when it ends.
 */
public class SingleAppInstance {

  /**
   * Static, so the lock and its open channel stay reachable until the JVM ends.
   */
  private static FileLock lock;

  public static synchronized boolean isOnlyInstanceOf(String appName) {
    File f = new File(System.getProperty("java.io.tmpdir"), appName + ".lock");
    try {
      // tryLock does not wait for another holder.
      FileLock claimed = new RandomAccessFile(f, "rw").getChannel().tryLock();
      // null while another process holds the lock
      if (claimed == null) {
        return false;
      }
      lock = claimed;
      return true;
    } catch (OverlappingFileLockException e) {
      // this JVM holds it already
      return false;
    } catch (IOException e) {
      // An I/O failure, such as an unwritable temp folder, also reports that another instance
      // runs.
      e.printStackTrace();
      return false;
    }
  }
}
