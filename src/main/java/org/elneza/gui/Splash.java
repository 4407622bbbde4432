package org.elneza.gui;

import java.awt.Dimension;
import java.awt.Toolkit;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.elneza.launcher.Launcher;

public class Splash {
	
	private ProgressBar progressBar;
	private Display display;

	public void show() {

		display = new Display();		
		Image image = new Image(display, "./res/logo-uas4-h480.png");
		Shell splash = new Shell(1);
		
        Image small = new Image(display, "./res/UAS4Icon.png");
		
		splash.setImage(small);

		splash.setSize(400, 203);
		
		GridLayout gl_splash = new GridLayout(1, false);
		gl_splash.marginWidth = 0;
		gl_splash.marginHeight = 0;
		gl_splash.horizontalSpacing = 0;
		gl_splash.verticalSpacing = 0;
		splash.setLayout(gl_splash);
		
		Composite composite = new Composite(splash, SWT.NONE);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));
		
		Label label = new Label(composite, SWT.NONE);
		label.setBounds(0, 0, 480, 345);
		label.setImage(image);
		
		progressBar = new ProgressBar(splash, SWT.SMOOTH);
		progressBar.setMinimum(0);
		// The bar fills only if report() is called 135 times before the splash closes.
		progressBar.setMaximum(135);
		progressBar.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		splash.pack();
		
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		Rectangle splashRect = splash.getBounds();
		
		int x = (screenSize.width - splashRect.width) / 2;
		int y = (screenSize.height - splashRect.height) / 2;
		
		splash.setLocation(x, y);
		splash.open();
		

		// This pumps events until the launcher reports that loading has finished. Launcher must
		// set that flag from another thread, because this loop never sets it.
		while (!Launcher.isLoaded())
		{
			if (!display.readAndDispatch()) display.sleep();
		}

		splash.close();
		image.dispose();
		small.dispose();
		// GTK allows one display at a time: the activation window makes its own later.
		display.dispose();
	}

	public void report(String string)
	{
	    // report may be called from any thread; asyncExec runs the increment on the UI thread. The
	    // message string is ignored, so each call advances the bar one step out of a maximum of
	    // 135. Reports that come once the splash has closed are dropped.
	    try {
	    display.asyncExec (new Runnable() {
	      @Override
		public void run() {
	        if (!progressBar.isDisposed())
	        progressBar.setSelection(progressBar.getSelection()+1);
	      }
	    });
	    } catch (SWTException e) {
	    }
	}
}
