package org.elneza.gui;

import java.awt.AWTException;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.logging.Logger;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

import org.elneza.launcher.Launcher;

/** This is the java .jar application 'gui'. Here we intance all the runnable
 * features for JAR application, including the Graphical User Interface
 * (using SystemTray), browser opening (system URL handler on Windows, "open"
 * on Mac, a list of known browsers on Unix) and basic information
 * show, for example, a small message when launch the software: the message
 * '&lt;app name&gt; started' and an 'About' box that shows a small information about the
 * software.
 *
 */

public class Gui {

    private final String appName;
    private final Image image;

    public Gui() {
        appName = Launcher.getAppname();
        // The icon path is relative to the working directory. If it is missing, the image fails
        // silently and the icon stays blank.
        image = Toolkit.getDefaultToolkit().getImage("./res/UAS4Icon.png");
    }

    public void go() {
        try {
            prepareTray();
            // The browser opens once at startup, after the tray is set up.
            startAppBrowser();
        } catch (Exception e) {
            JOptionPane.showMessageDialog(null, e.getMessage(), appName, JOptionPane.ERROR_MESSAGE);
            // A missing tray or an unknown OS shows the error and then shuts the whole application
            // down.
            finishAll();
        }
    }

    /** Checks whether the current system supports a tray and, if so, adds a
     * tray icon through @see java.awt.SystemTray
     * and configures its resources (taskbar icon, messages,
     * popups and menus).
     *
     */

    private void prepareTray() throws Exception {
        if (SystemTray.isSupported() ) {
            TrayIcon trayIcon = new TrayIcon(image, appName);
            SystemTray tray = SystemTray.getSystemTray();
            trayIcon.setImageAutoSize(true);
            //add pop-up menu
            trayIcon.setPopupMenu(createPopMenu());
            //open the app in the browser with double click
            trayIcon.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    // Only a double click opens the browser. Single clicks are ignored.
                    if(e.getClickCount()==2) {
                        try {
                            startAppBrowser();
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }
                }
            });
            try {
                // A tray add failure is only logged, and the application keeps running without an
                // icon.
                tray.add(trayIcon);
                System.out.println("TrayIcon added");
                trayIcon.displayMessage(appName, appName + " started", TrayIcon.MessageType.INFO);
            } catch (AWTException e) {
                System.err.println("Erreur tray :" + e);
            }
        } else {
            final String msg = "No system tray!";
            System.err.println(msg);
            Logger.getLogger("log").info(msg);
            throw new Exception(msg);
        }
    }

    /** Popup Menu for the Tray Icon defining available functions as JAR
     * Application.
     * @return Returns a complete java awt PopupMenu object
     */
    private PopupMenu createPopMenu() {
        PopupMenu popup = new PopupMenu();
        MenuItem launchBrowserItem = new MenuItem("Open " + appName);
        MenuItem aboutItem = new MenuItem("About");
        MenuItem closeItem = new MenuItem("Close");
        popup.add(launchBrowserItem);
        popup.addSeparator();
        popup.add(aboutItem);
        popup.addSeparator();
        popup.add(closeItem);

        launchBrowserItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                try {
                    startAppBrowser();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        });
        aboutItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                ImageIcon icon = new ImageIcon(image);
                String htmlText = "<html><h2>" + appName + "</h2>";
                htmlText += "<br><p>Copyright &copy; Acme Systems 2020</p>";
                htmlText += "<br><p>UAS4.0 Analysis Software</p>";
                htmlText += "<br><p>ACME SYSTEMS</p></html>";

                // The About box uses the error message type, with the custom icon replacing the
                // default.
                JOptionPane.showMessageDialog(null, htmlText, "About " + appName, JOptionPane.ERROR_MESSAGE, icon);
            }
        });

        closeItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                String message = "If you close " + appName + " now, the server and all communications to the application " + System.lineSeparator();
                message += "will be inaccessible until you manually restart the application." + System.lineSeparator();
                message += System.lineSeparator() + "Do you really want to close Ultranalysis Suite 4.0?" + System.lineSeparator();
                String title = "Close " + appName;
                int result = JOptionPane.showConfirmDialog(null, message, title, JOptionPane.YES_NO_OPTION);
                // Closing stops the server side before exiting the JVM. Choosing No leaves
                // everything running.
                if (result == JOptionPane.YES_OPTION) finishAll();
            }

        });
        return popup;
    }

    /** Open the computers default browser and direct it to the software URL
     *
     */
    private void startAppBrowser() throws Exception {
        String url = Launcher.getUrluas4();
        String os = System.getProperty("os.name").toLowerCase();
        Runtime rt = Runtime.getRuntime();

        try {
            if (os.indexOf("win") >= 0) {
                // The URL is passed through Runtime.exec(String), which splits on spaces, so a URL
                // containing spaces breaks apart.
                rt.exec("rundll32 url.dll,FileProtocolHandler " + url);
            } else if (os.indexOf("mac") >= 0) {
                rt.exec("open " + url);
            } else if (os.indexOf("nix") >= 0 || os.indexOf("nux") >= 0) {
                // Best guess on unix: try a list of browsers, in this order.
                String[] browsers = {"epiphany", "firefox", "mozilla", "konqueror",
                        "netscape", "opera", "links", "lynx"};
                // Build a command string which looks like "browser1 "url" || browser2 "url" ||..."
                StringBuffer cmd = new StringBuffer();
                for (int i = 0; i < browsers.length; i++) {
                    // For two browsers the command is: epiphany "url"  || firefox "url". The shell
                    // tries each in turn until one exits with success.
                    cmd.append((i == 0 ? "" : " || ") + browsers[i] + " \"" + url + "\" ");
                }
                rt.exec(new String[]{"sh", "-c", cmd.toString()});
            } else {
                // This exception is caught below and rethrown with the "Error" prefix.
                throw new Exception("Operating system not found! The software could not start on the browser.");
            }
        } catch (Exception e) {
            // The message prefix has no separator, and the original stack trace is lost.
            throw new Exception("Error" + e.getMessage());
        }
    }

    /**
     * Static so the tray listeners and go() can share a single shutdown path.
     */
    protected static void finishAll() {
        Launcher.stopJboss();
        System.exit(0);
    }
}
