/*
 * Checks that Gui.go puts one tray icon in the system tray, with the application name as tooltip
 * and a popup menu whose items 0, 2 and 4 are Open, About and Close.
 */
package org.elneza.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;

import org.elneza.launcher.Launcher;
import org.junit.jupiter.api.Test;

class GuiTest {

    @Test
    void goAddsTheTrayIconWithItsMenu() {
        new Gui().go();
        TrayIcon[] icons = SystemTray.getSystemTray().getTrayIcons();
        // Passes only if no other icon of this JVM is in the tray.
        assertEquals(1, icons.length);
        assertEquals(Launcher.getAppname(), icons[0].getToolTip());
        PopupMenu menu = icons[0].getPopupMenu();
        assertEquals("Open " + Launcher.getAppname(), menu.getItem(0).getLabel());
        assertEquals("About", menu.getItem(2).getLabel());
        assertEquals("Close", menu.getItem(4).getLabel());
        // The icon is removed so that it does not stay in the tray for later tests.
        SystemTray.getSystemTray().remove(icons[0]);
    }
}
