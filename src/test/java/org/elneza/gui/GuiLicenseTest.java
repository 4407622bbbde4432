/*
 * Opens the licence activation window on a thread of its own and inspects its widgets through the
 * display's thread. It also holds helpers that other tests use to find a running SWT display:
 * anyDisplay for whatever display exists, and waitForDisplay for one whose window is built and
 * idle.
 */
package org.elneza.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import com.melnorix.license.LicenseEncrypt;

public class GuiLicenseTest {

	@Test
	@Timeout(60)
	void theActivationWindowShowsTheHardwareCodeAndAsksForTheThreeFields() throws Exception {
		// The thread that runs go becomes the display's UI thread, so the test thread stays free
		// to wait for it and drive it.
		Thread window = new Thread(() -> new GuiLicense().go(false));
		window.start();
		Display display = waitForDisplay();
		// syncExec runs the checks on the UI thread and returns only when they are done.
		display.syncExec(() -> {
			List<Control> all = new ArrayList<Control>();
			// collect walks the widget tree depth-first, so the text fields come in the order they
			// were added.
			collect(display.getShells()[0], all);
			List<Text> texts = new ArrayList<Text>();
			Button validate = null;
			for (Control c : all) {
				if (c instanceof Text) texts.add((Text) c);
				if (c instanceof Button && "Validate license".equals(((Button) c).getText())) validate = (Button) c;
			}
			// serial no, hardware code, activation no, username, company
			try {
				// The field at index 1 must show the same hardware code computed here; the checked
				// exception is wrapped because a Runnable may not throw it.
				assertEquals(String.valueOf(new LicenseEncrypt().GenerateHardwareCode()), texts.get(1).getText());
			} catch (Exception e) {
				throw new AssertionError(e);
			}
			// The assertions that follow require Validate to be enabled only while both the serial
			// field (0) and the activation field (2) are filled.
			assertFalse(validate.getEnabled());
			texts.get(0).setText("123");
			assertFalse(validate.getEnabled());
			texts.get(2).setText("456");
			assertTrue(validate.getEnabled());
			texts.get(0).setText("");
			assertFalse(validate.getEnabled());
		});
		// as Exit does once its question is answered OK
		display.asyncExec(display::close);
		// Waits for go to return once its display has closed.
		window.join();
	}

	/** The display of whatever SWT window is open, or null. */
	public static Display anyDisplay() {
		// Searches every live thread for one that owns a Display.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			Display d = Display.findDisplay(t);
			if (d != null) return d;
		}
		return null;
	}

	/** The display of the window that waits in its event loop: up, and built whole. */
	public static Display waitForDisplay() throws InterruptedException {
		// A thread with Display.sleep on its stack is idle in its event loop, so its window is
		// built. The loop polls every 50 ms with no limit of its own, which is why callers carry
		// @Timeout.
		while (true) {
			for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet())
				for (StackTraceElement e : t.getValue())
					if (e.getClassName().equals(Display.class.getName()) && e.getMethodName().equals("sleep"))
						return Display.findDisplay(t.getKey());
			Thread.sleep(50);
		}
	}

	private static void collect(Control c, List<Control> all) {
		// Adds the control before its children, recursing into any Composite.
		all.add(c);
		if (c instanceof Composite) for (Control child : ((Composite) c).getChildren()) collect(child, all);
	}
}
