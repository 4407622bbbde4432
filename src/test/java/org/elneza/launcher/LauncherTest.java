package org.elneza.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.eclipse.swt.widgets.Display;
import org.elneza.gui.GuiLicenseTest;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

class LauncherTest {

  @Test
  @Timeout(60)
  void aSecondStartWhileOneRunsSaysSoAndEnds() throws Exception {
    // The lock is this JVM's for the rest of the run, so the second call and the child process
    // both find it taken.
    assertTrue(SingleAppInstance.isOnlyInstanceOf("UAS4"));
    assertFalse(SingleAppInstance.isOnlyInstanceOf("UAS4"));

    // headless, so the message box throws instead of waiting for a click
    Process second = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
        "-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"), Launcher.class.getName())
        .start();
    // Read to the end before waitFor, so a full error pipe cannot block the child.
    String err = new String(second.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
    second.waitFor();
    assertTrue(err.startsWith("Application already running!"), err);
  }

  /** The start as Launcher.main goes on behind the licence: splash, JBoss, log watch, shutdown. */
  @Test
  @Timeout(60)
  void behindTheLicenceJbossStartsUnderTheSplashAndStops() throws Exception {
    // Private static methods of Launcher, reached through call.
    call("readProperties");
    assertEquals("http://localhost:8080/uas4", Launcher.getUrluas4());
    // Relative to the working folder, beside the server that monitorJboss starts.
    File log = new File("stubs/jboss/standalone/log/server.log");
    log.getParentFile().mkdirs();
    // A marker already in the log; the check on its first line shows loaded did not come from it.
    Files.write(log.toPath(), "Initial data structure loaded\n".getBytes(StandardCharsets.UTF_8));

    call("showSplash");
    call("monitorJboss");
    assertTrue(Launcher.isLoaded());
    // the old log went first, so the marker came from the server started now
    assertTrue(Files.readAllLines(log.toPath()).get(0).contains("stand-in starting"));
    // the splash closes and gives its display up for the activation window
    while (GuiLicenseTest.anyDisplay() != null) {
      Thread.sleep(100);
    }
    // Making a display succeeds only once the splash's display is disposed.
    new Display().dispose();

    File pid = new File("stubs/jboss/standalone/server.pid");
    assertTrue(pid.exists());
    // The pid file's removal marks the server's end; the @Timeout bounds the wait.
    Launcher.stopJboss();
    while (pid.exists()) {
      Thread.sleep(100);
    }
  }

  @Test
  void checkIfJbossStartedIsAlwaysFalse() {
    assertFalse(Launcher.checkIfJbossStarted());
  }

  /**
   * Invokes a no-argument static method of Launcher by name, even a private one.
   */
  private static void call(String name) throws Exception {
    Method m = Launcher.class.getDeclaredMethod(name);
    m.setAccessible(true);
    m.invoke(null);
  }
}
