/*
 * Starts a desktop application: a single-instance check, then reading the launcher properties,
 * putting the bitness-specific jars and native directory on the class and library paths, checking
 * the license, and making sure the MySQL service is up and the databases are updated. It then
 * shows a splash screen, starts JBoss from its batch script and holds main until the server log
 * reports the loaded marker, then starts an HTTP server thread and the main GUI. The static fields
 * carry state between these steps, so readProperties must run before the JBoss steps and
 * showSplash before startTailer.
 */
package org.elneza.launcher;

import com.lordalio.listener.SimpleHttpServer;
import com.melnorix.license.LicenseInfo;
import com.melnorix.license.LicenseLogic;
import com.melnorix.license.XMLLicenseInfo;
import com.melnorix.main.UpdateDatabaseSql;
import com.melnorix.util.Database;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.UnknownHostException;
import java.util.Properties;
import java.util.Scanner;

import javax.swing.JOptionPane;

import org.apache.commons.io.input.Tailer;
import org.apache.commons.lang3.StringUtils;
import org.jboss.as.controller.client.ModelControllerClient;
import org.jboss.as.controller.client.OperationBuilder;
import org.jboss.dmr.ModelNode;
import org.elneza.gui.Gui;
import org.elneza.gui.GuiLicense;
import org.elneza.gui.Splash;
import org.elneza.jbwatcher.LogTailer;

public class Launcher {

  /**
   * Null until startTailer creates it, so isLoaded reports false before tailing begins.
   */
  private static LogTailer listener;
  /**
   * Created by showSplash; startTailer passes it to the LogTailer, which reports each log line to
   * it.
   */
  private static Splash sp;
  /**
   * Filled by readProperties; each stays null if the file can't be read or lacks that key.
   */
  private static String dirjboss,  urluas4, logFileName;
  /**
   * Set only when validateLicense2 finds a valid license; otherwise it keeps the default 0.
   */
  private static int licenseTypeId;
  private final static String appName = "Ultranalysis Suite 4.0";

  public static void main(String[] args) throws IOException {

    String errorMsg = "";
    // check if there's already one running
    if (SingleAppInstance.isOnlyInstanceOf("UAS4")) {
      listener = null;

      // Must come first, since the JBoss start, log deletion and tailing all read the paths loaded
      // here.
      readProperties();

      setLibraryPath3264();

      // checkLicense returns no result, so main goes on past it once it returns, whichever path
      // was taken.
      checkLicense();
      // check is mysql service is running
      if (!checkMySqlService()) {
        errorMsg += "MySql service is not launched properly.";
        System.err.println(errorMsg);
        JOptionPane.showMessageDialog(null, errorMsg, appName, JOptionPane.ERROR_MESSAGE);
        // The error dialog is modal, so the process exits with -1 only after the user closes it.
        System.exit(-1);
      }

      // The splash must exist before monitorJboss, because startTailer hands sp to the LogTailer.
      showSplash();

      // we start jboss

      monitorJboss();
      // monitorJboss returns only after the log marker is seen, so the HTTP server and GUI start
      // after JBoss reports it has loaded.
      SimpleHttpServer shs = new SimpleHttpServer();
      Thread th = new Thread(shs);
      th.start();

      // we then show the gui
      Gui gui = new Gui();
      gui.go();

    } else {
      // A second instance only shows this message, and main then returns without starting
      // anything.
      errorMsg += "Application already running!";
      System.err.println(errorMsg);
      JOptionPane.showMessageDialog(null, errorMsg, appName, JOptionPane.ERROR_MESSAGE);
    }
  }

  public static String getAppname() {
    return appName;
  }

  private static boolean checkMySqlService() {
    // The database updates run only when the service check reports true.
    if (checkIfProcessRunning("mysql")) {
      updateDatabase();
      return true;
    }
    System.err.println("MySql process is not running.");
    return false;
  }

  private static void updateDatabase() {
    UpdateDatabaseSql uds = initDatabaseProperties();
    // The master asset database is updated before the empty demo database.
    uds.executeUpdateIfNeeded(Database.ASSETDBMASTER.getName());
    uds.executeUpdateIfNeeded(Database.ASSETEMPTYDEMO.getName());
  }

  private static boolean checkIfProcessRunning(String processName) {
    if (StringUtils.isEmpty(processName)) {
      return false;
    }
    Scanner reader = null;
    try {
      // Runs "sc query" with the name; any output line containing the name, compared
      // case-insensitively, counts as found. If no line matches, a service start is requested and
      // true is returned without waiting for it; an IOException from exec is printed and also
      // leads to true.
      Process process = Runtime.getRuntime().exec("sc query " + processName);
      reader = new Scanner(process.getInputStream(), "UTF-8");
      String nextLine;
      while (reader.hasNextLine()) {
        nextLine = reader.nextLine();
        if ((nextLine != null) && (StringUtils.containsIgnoreCase(nextLine, processName))) {
          return true;
        }
      }
      startMySqlService();
      return true;
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      if (reader != null) {
        reader.close();
      }
    }
    return true;
  }

  private static void startMySqlService() {
    startWindowsService("mysql");
  }

  private static void startWindowsService(String serviceName) {
    // cmd /c runs "sc start"; exec returns without waiting for the process, and only an
    // IOException from launching it is reported.
    String[] script = {"cmd.exe", "/c", "sc", "start", serviceName};
    try {
      Runtime.getRuntime().exec(script);
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  private static void checkLicense() {
    if (!validateLicense2()) {
      GuiLicense gi = new GuiLicense();
      gi.go();
    }
  }

  /**
   * Any exception thrown by the license logic is printed and treated as an invalid license.
   */
  private static boolean validateLicense2() {
    try {
      LicenseLogic ll = new LicenseLogic();
      if (ll.CheckForValidLicence() == true) {
        licenseTypeId = ll.LicenseTypeId();
        System.out.println("The license is valid! The license action screen is skipped.");
        return true;
      } else {
        System.out.println("The license is invalid or doesn't exists!");
        return false;
      }
    } catch (Exception e) {
      e.printStackTrace();
      return false;
    }
  }

  private static boolean validateLicense() {
    try {
      XMLLicenseInfo xmlLicenseInfo = new XMLLicenseInfo();
      LicenseInfo licenseInfo = new LicenseInfo();

      xmlLicenseInfo.LoadLicenceParameters(licenseInfo);

      // The serial, hardware code and activation number are parsed from text; a non-numeric value
      // throws NumberFormatException, which the catch below reports as invalid.
      Long licenseSerialNo = Long.valueOf(licenseInfo.SerialNr);
      Integer hardwareCode = Integer.valueOf(licenseInfo.HardwareCode);
      Long licenseActivationNo = Long.valueOf(licenseInfo.LicenseNr);

      LicenseLogic ll = new LicenseLogic();
      if (ll.VerifyLicenceCode(licenseSerialNo, hardwareCode, licenseActivationNo)) {
        System.out.println("The license is valid!");
        return true;
      } else {
        System.out.println("The license is invalid!");
        return false;
      }
    } catch (Exception e) {
      e.printStackTrace();
      return false;
    }
  }

  private static void readProperties() {

    Properties prop = new Properties();
    InputStream input = null;

    try {
      // The relative path is resolved against the working directory; on an IOException the stack
      // trace is printed and the fields keep their earlier values.
      input = new FileInputStream("./res/uas4Desktop.properties");

      // load a properties file
      prop.load(input);

      // set the properties value
      dirjboss = prop.getProperty("dirjboss");
      urluas4 = prop.getProperty("urluas4");
      logFileName = prop.getProperty("logFileName");
    } catch (IOException ex) {
      ex.printStackTrace();
    } finally {
      if (input != null) {
        try {
          input.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
  }

  /**
   * Reads the app version, SQL directory and database connection settings. An IOException falls
   * back to the no-argument UpdateDatabaseSql, while a missing or non-numeric appVersion throws
   * NumberFormatException, which this catch does not handle.
   */
  public static UpdateDatabaseSql initDatabaseProperties() {

    try {
      Properties prop = new Properties();
      try (FileInputStream fileInputStream = new FileInputStream("./res/uas4SqlUpdate.properties")) {

        prop.load(fileInputStream);
      }

      int appVersion = Integer.parseInt(prop.getProperty("appVersion"));
      String sqlPath = prop.getProperty("dirSql");
      String databaseUrl = prop.getProperty("databaseUrl");
      String databaseUser = prop.getProperty("databaseUser");
      String databasePassword = prop.getProperty("databasePassword");

      return new UpdateDatabaseSql(appVersion, sqlPath, databaseUrl,
              databaseUser, databasePassword);
    } catch (IOException e) {
      e.printStackTrace();
    }
    return new UpdateDatabaseSql();
  }

  private static void showSplash() {
    sp = new Splash();
    // The splash is shown on its own thread so main can go on to start JBoss; sp is assigned
    // before that thread starts.
    new Thread() {

      @Override
      public void run() {
        sp.show();
      }
    }.start();
  }

  private static void monitorJboss() throws IOException {
    // The old log is deleted before JBoss starts, so the tailer reads the new run's lines rather
    // than a previous run's marker.
    delOutLog();
    startJboss();
    startTailer(sp);
  }

  private static void delOutLog() {
    File f = new File(logFileName);
    // delete returns false when the file is absent, and that result is ignored.
    f.delete();
  }

  public static boolean isLoaded() {
    if (listener == null) {
      return false;
    }
    return listener.isLoaded();
  }

  private static void startTailer(Splash sp) {

    int nbTry = 0;

    // Checks every 100 ms for the log file; after 100 failed tries, about 10 seconds, the loop
    // gives up and tailing goes ahead anyway.
    do {
      File f = new File(logFileName);
      if (false == f.exists()) {
        try {
          Thread.sleep(100);
        } catch (InterruptedException e) {
          System.out.println("Interrupted for cause : " + e);
        }
        nbTry++;
        if (nbTry == 100) {
          break;
        }
      } else {
        break;
      }
    } while (true);


    listener = new LogTailer(sp);

    // The LogTailer thread is started before the Tailer, so queued lines are shown as they arrive.
    Thread tt = new Thread(listener);
    tt.start();

    File f = new File(logFileName);

    // Tailer.create starts its own thread that polls the file every 500 ms and calls the
    // listener's handle for each new line.
    Tailer.create(f, listener, 500);


    // we wait until the log reports that JBoss is loaded
    while (listener.isLoaded() == false) {
      try {
        Thread.sleep(100);
      } catch (InterruptedException e) {
        System.out.println("Interrupted for cause : " + e);
      }
    }
  }

  private static void startJboss() throws IOException {

    // "start /B" runs the batch file in the background; exec returns without waiting for it, and
    // the path uses Windows backslashes under dirjboss.
    String cmd = " cmd /c start /B " + dirjboss + "\\bin\\standaloneUAS4Desktop.bat";

    Runtime.getRuntime().exec(cmd);
  }

  public static void stopJboss() {
    String cmd = "jboss-cli.bat --connect command=:shutdown";
    try {
      // Shutdown uses jboss-cli from the same bin directory, launched in the background in the
      // same way.
      String cmdStp = " cmd /c start /B " + dirjboss + "\\bin\\" + cmd;

      Runtime.getRuntime().exec(cmdStp);
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Opens a management client to port 8082 on the local host and prints each key of the response's
   * result node; an unknown host or an I/O failure returns false at once.
   */
  public static boolean checkIfJbossStarted() {

    String name = "http://127.0.0.1";
    int port = 8082;

    ModelNode request = new ModelNode();
    request.get("operation").set("read-attribute");
    request.get("recursive").set(true);
    request.get("address").add("subsystem", "deployments");

    ModelNode readAttribute = new ModelNode();
    readAttribute.get("read-attribute");

    ModelControllerClient client;
    try {
      client = ModelControllerClient.Factory.create(name, port);
    } catch (UnknownHostException e) {
      return false;
    }
    ModelNode response;
    try {
      response = client.execute(new OperationBuilder(readAttribute).build());
    } catch (IOException e) {
      return false;
    }
    ModelNode resultNode = response.get("result");
    for (String key : resultNode.keys()) {
      System.out.println(key);
    }
    return false;
  }

  private static void setLibraryPath3264() throws IOException {



    // sun.arch.data.model gives "32" or "64"; any value other than "32" selects the 64-bit
    // directories below.
    System.out.println("JVM Bit size: " + System.getProperty("sun.arch.data.model"));
    String libPathProperty = System.getProperty("java.library.path");
    System.out.println(libPathProperty);
    // From Java 9 on the jars come from the class path that the build sets.
    if (!(ClassLoader.getSystemClassLoader() instanceof URLClassLoader)) {
      return;
    }
    try {
      String nativeDir = "";

      // add the current directory to the system classloader
      addFile(".");

      if (System.getProperty("sun.arch.data.model").equals("32")) {
        // native directory to add to java.library.path
        nativeDir = "./lib/lib32/jcef";

        // JARs library
        addFile("./lib/lib32/jcef.jar");
        addFile("./lib/lib32/swt32.jar");
        // Native library
        addFile("./lib/lib32");
        System.err.println(">>>>>>>>>>>>>>>>>>>>>>>>>>>>" + System.getProperty("java.class.path"));

      } else {
        // native directory to add to java.library.path
        nativeDir = "./lib/lib64/jcef";

        // JARs library
        addFile("./lib/lib64/jcef.jar");
        addFile("./lib/lib64/swt64.jar");
        // Native library
        addFile("./lib/lib64");
        System.err.println(">>>>>>>>>>>>>>>>>>>>>>>>>>>>" + System.getProperty("java.class.path"));

      }

      // reflectively append the native directory to the usr_paths field
      Field field = ClassLoader.class.getDeclaredField("usr_paths");
      field.setAccessible(true);
      String[] paths = (String[]) field.get(null);

      // If nativeDir is already listed, the method returns here, which also skips the property
      // update and the final print.
      for (int i = 0; i < paths.length; i++) {
        if (nativeDir.equals(paths[i])) {
          // already contained
          return;
        }
      }
      // Copies into an array one slot longer: three existing paths become four, with nativeDir
      // last.
      String[] tmp = new String[paths.length + 1];
      System.arraycopy(paths, 0, tmp, 0, paths.length);
      tmp[paths.length] = nativeDir;

      field.set(null, tmp);
      System.setProperty("java.library.path", System.getProperty("java.library.path") + File.pathSeparator + nativeDir);
    } catch (IllegalAccessException e) {
      throw new IOException("Failed to get permissions to set library path");
    } catch (NoSuchFieldException e) {
      throw new IOException("Failed to get field handle to set library path");
    }
    libPathProperty = System.getProperty("java.library.path");
    System.out.println(libPathProperty);
  }

  /**
   * Parameter list for looking up URLClassLoader.addURL(URL) by reflection.
   */
  private static final Class[] parameters = new Class[]{URL.class};

  public static void addFile(String aFileName) throws IOException {
    File f = new File(aFileName);
    addFile(f);
  }

  public static void addFile(File aFile) throws IOException {
    addURL(aFile.toURL());
  }

  /**
   * The cast works only for a URLClassLoader, which setLibraryPath3264 checks before calling here.
   */
  public static void addURL(URL aURL) throws IOException {
    URLClassLoader sysloader = (URLClassLoader) ClassLoader.getSystemClassLoader();

    try {
      // addURL is protected, so it is made accessible and invoked reflectively; any failure in
      // these steps is printed and rethrown as IOException.
      Method method = URLClassLoader.class.getDeclaredMethod("addURL", parameters);
      method.setAccessible(true);
      method.invoke(sysloader, aURL);
    } catch (Throwable t) {
      t.printStackTrace();
      throw new IOException("Error adding " + aURL + " to system classloader");
    }
  }

  public static String getUrluas4() {
    switch (licenseTypeId) {
      case 25:
        return urluas4;
      default:
        return urluas4;

    }


  }
}
