/*
 * Shows a license activation window and, on a valid serial and activation number, creates a
 * license and ends the process. go builds the window as a banner column and a form column over a
 * two-button footer, fills the read-only hardware code, then runs the event loop until the shell
 * is disposed. The three number fields drive checkBtnValidate, which only enables the validate
 * button; validateLicense parses those fields and hands them to LicenseLogic. The killOnExit flag
 * set by go decides whether closing ends the JVM or only the display, both in closeAppConf and
 * after the loop ends.
 */
package org.elneza.gui;

import com.melnorix.license.LicenseEncrypt;
import com.melnorix.license.LicenseLogic;

import java.awt.Dimension;
import java.awt.Toolkit;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;
import org.elneza.launcher.Launcher;

public class GuiLicense {

	private Text inputSerialNo;
	private Text inputHWCode;
	private Text inputActivationNo;
	private Text inputUsername;
	private Text inputCompany;
	private Shell shell;
	private Button btnValidateLicense;
	private Display display;
	private Composite compositeBase;

	/**
	 * Set on each go call and read by closeAppConf and by the end of go; true means leaving the
	 * window exits the JVM, false means only the display is closed so the caller keeps running.
	 */
	private boolean killOnExit;
	
	/**
	 * Opens the window in the mode where closing it ends the JVM.
	 */
	public void go() {
		go(true);
	}
	
	public void go(boolean killOnExit)
	{
		this.killOnExit = killOnExit;
		
		display = new Display();
		shell = new Shell(display, SWT.TITLE | SWT.RESIZE);
		shell.setLayout(new FillLayout(SWT.HORIZONTAL));
		
		shell.setMinimumSize(new Point(112, 37));
		
        Image small = new Image(display, "./res/UAS4Icon.png");

		shell.setImage(small);
		
		shell.setSize(857, 664);
		shell.setText(Launcher.getAppname());
		
		compositeBase = new Composite(shell, SWT.NONE);
		compositeBase.setBackground(SWTResourceManager.getColor(SWT.COLOR_LIST_BACKGROUND));
		GridLayout gl_compositeBase = new GridLayout(2, false);
		gl_compositeBase.horizontalSpacing = 0;
		gl_compositeBase.marginHeight = 0;
		gl_compositeBase.marginWidth = 0;
		gl_compositeBase.verticalSpacing = 0;
		compositeBase.setLayout(gl_compositeBase);
		
		// The banner is tried from an absolute path first, and any exception from that load falls
		// back to the relative res folder. If the fallback file is also missing, that exception is
		// not caught and leaves go.
		Image banner = null;
		try
		{
			banner = new Image(display, "C:\\ProyectosLordaLioWin\\uas4Desktop\\res\\uas4-banner.png");
		}
		catch (Exception e)
		{
			banner = new Image(display, "./res/uas4-banner.png");			
		}
		
		Composite compositeLeft = new Composite(compositeBase, SWT.NONE);
		compositeLeft.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, false, false, 1, 1));
		
		// Display.getCurrent returns the display owned by the calling thread, which here is the
		// one built at the top of go.
		Device device = Display.getCurrent();
		Color col = new Color(device, 1, 82, 148);
		compositeLeft.setBackground(col);
		
		RowLayout rl_composite = new RowLayout(SWT.HORIZONTAL | SWT.VERTICAL);
		rl_composite.marginTop = 0;
		rl_composite.marginRight = 0;
		rl_composite.marginLeft = 0;
		rl_composite.marginBottom = 0;
		compositeLeft.setLayout(rl_composite);
		
		Label label = new Label(compositeLeft, SWT.CENTER | SWT.SHADOW_NONE);
		label.setImage(banner);
		
		Composite compositeRight = new Composite(compositeBase, SWT.NONE);
		GridData gd_compositeRight = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		gd_compositeRight.widthHint = 600;
		compositeRight.setLayoutData(gd_compositeRight);
		compositeRight.setFont(SWTResourceManager.getFont("Tahoma", 10, SWT.NORMAL));
		compositeRight.setBackground(display.getSystemColor(SWT.COLOR_WHITE));
		
		FormLayout fl_compositeRight = new FormLayout();
		fl_compositeRight.marginBottom = 25;
		compositeRight.setLayout(fl_compositeRight);
		
		Label lblLicenseActivation = new Label(compositeRight, SWT.NONE);
		lblLicenseActivation.setFont(SWTResourceManager.getFont("Tahoma", 18, SWT.BOLD));
		FormData fd_lblLicenseActivation = new FormData();
		fd_lblLicenseActivation.top = new FormAttachment(0, 10);
		fd_lblLicenseActivation.left = new FormAttachment(0, 26);
		lblLicenseActivation.setLayoutData(fd_lblLicenseActivation);
		lblLicenseActivation.setText("License activation");
		lblLicenseActivation.setBackground(display.getSystemColor(SWT.COLOR_WHITE));
		
		Label label_1 = new Label(compositeRight, SWT.SEPARATOR | SWT.HORIZONTAL);
		FormData fd_label_1 = new FormData();
		fd_label_1.left = new FormAttachment(0, 26);
		fd_label_1.right = new FormAttachment(100, -21);
		fd_label_1.top = new FormAttachment(lblLicenseActivation, 6);
		fd_label_1.bottom = new FormAttachment(lblLicenseActivation, 8, SWT.BOTTOM);
		label_1.setLayoutData(fd_label_1);
		
		Label lblYouMustTake = new Label(compositeRight, SWT.WRAP);
		lblYouMustTake.setFont(SWTResourceManager.getFont("Tahoma", 10, SWT.NORMAL));
		FormData fd_lblYouMustTake = new FormData();
		fd_lblYouMustTake.top = new FormAttachment(label_1, 6);
		fd_lblYouMustTake.left = new FormAttachment(0, 23);
		fd_lblYouMustTake.right = new FormAttachment(100, -24);
		lblYouMustTake.setLayoutData(fd_lblYouMustTake);
		lblYouMustTake.setText("\r\nYou must take the activation steps before you can proceed.\r\n\r\nActivation is a process that verifies licensed use of Ultranalysis Suite 4 product. This process validates the license and ensures that it is not used on more systems than allowed by the license option you have required.\r\n\r\nPlease follow the steps indicated in the email received to activate your license.");
		lblYouMustTake.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		
		inputSerialNo = new Text(compositeRight, SWT.BORDER);
		FormData fd_inputSerialNo = new FormData();
		fd_inputSerialNo.top = new FormAttachment(lblYouMustTake, 19);
		fd_inputSerialNo.left = new FormAttachment(0, 212);
		fd_inputSerialNo.right = new FormAttachment(100, -112);
		inputSerialNo.setLayoutData(fd_inputSerialNo);
		
		Label lblLicenseSerialNo = new Label(compositeRight, SWT.NONE);
		lblLicenseSerialNo.setFont(SWTResourceManager.getFont("Tahoma", 10, SWT.NORMAL));
		FormData fd_lblLicenseSerialNo = new FormData();
		// The -26 offset is only a first guess that places the label's top 26 pixels above the
		// text's bottom edge. After the first pack it is replaced with each text's real height.
		fd_lblLicenseSerialNo.top = new FormAttachment(inputSerialNo, -26);
		fd_lblLicenseSerialNo.left = new FormAttachment(0, 26);
		lblLicenseSerialNo.setLayoutData(fd_lblLicenseSerialNo);
		lblLicenseSerialNo.setText("License serial no");
		lblLicenseSerialNo.setBackground(display.getSystemColor(SWT.COLOR_WHITE));
		// Keeps the label 6 pixels to the left of its text box, so long captions clip rather than
		// overlap the input.
		fd_lblLicenseSerialNo.right = new FormAttachment(inputSerialNo, -6);
		
		// Each edit of the serial or activation number re-checks whether the validate button may
		// be enabled.
		inputSerialNo.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent event) {
				
				checkBtnValidate();
			}
		});
		
		inputHWCode = new Text(compositeRight, SWT.BORDER);
		// Read-only because getHardHardwareCode fills it after the window opens, and
		// validateLicense parses it as an Integer.
		inputHWCode.setEditable(false);
		FormData fd_inputHWCode = new FormData();
		fd_inputHWCode.right = new FormAttachment(100, -112);
		fd_inputHWCode.left = new FormAttachment(0, 212);
		fd_inputHWCode.top = new FormAttachment(inputSerialNo, 5);
		inputHWCode.setLayoutData(fd_inputHWCode);
		
		Label lblHardwareComputerCode = new Label(compositeRight, SWT.NONE);
		lblHardwareComputerCode.setFont(SWTResourceManager.getFont("Tahoma", 10, SWT.NORMAL));
		lblHardwareComputerCode.setBackground(display.getSystemColor(SWT.COLOR_WHITE));
		FormData fd_lblHardwareComputerCode = new FormData();
		fd_lblHardwareComputerCode.top = new FormAttachment(inputHWCode, -26);
		fd_lblHardwareComputerCode.left = new FormAttachment(lblLicenseActivation, 0, SWT.LEFT);
		lblHardwareComputerCode.setLayoutData(fd_lblHardwareComputerCode);
		lblHardwareComputerCode.setText("Hardware code");
		fd_lblHardwareComputerCode.right = new FormAttachment(inputHWCode, -6);
		
		inputActivationNo = new Text(compositeRight, SWT.BORDER);
		inputActivationNo.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent event) {
				checkBtnValidate();
			}
		});
		FormData fd_inputActivationNo = new FormData();
		fd_inputActivationNo.top = new FormAttachment(inputHWCode, 5);
		fd_inputActivationNo.right = new FormAttachment(100, -112);
		fd_inputActivationNo.left = new FormAttachment(0, 212);
		inputActivationNo.setLayoutData(fd_inputActivationNo);
		
		Label lblLicenseActivationNo = new Label(compositeRight, SWT.NONE);
		lblLicenseActivationNo.setFont(SWTResourceManager.getFont("Tahoma", 10, SWT.NORMAL));
		FormData fd_lblLicenseActivationNo = new FormData();
		fd_lblLicenseActivationNo.right = new FormAttachment(inputActivationNo, -6);
		fd_lblLicenseActivationNo.left = new FormAttachment(0, 26);
		fd_lblLicenseActivationNo.top = new FormAttachment(inputActivationNo, -26);
		lblLicenseActivationNo.setLayoutData(fd_lblLicenseActivationNo);
		lblLicenseActivationNo.setText("License activation no");
		lblLicenseActivationNo.setBackground(display.getSystemColor(SWT.COLOR_WHITE));
		
		Label lblTheFieldsBelow = new Label(compositeRight, SWT.WRAP);
		lblTheFieldsBelow.setFont(SWTResourceManager.getFont("Tahoma", 10, SWT.NORMAL));
		FormData fd_lblTheFieldsBelow = new FormData();
		fd_lblTheFieldsBelow.top = new FormAttachment(inputActivationNo, 20);
		fd_lblTheFieldsBelow.right = new FormAttachment(lblYouMustTake, 0, SWT.RIGHT);
		fd_lblTheFieldsBelow.left = new FormAttachment(lblYouMustTake, 0, SWT.LEFT);
		lblTheFieldsBelow.setLayoutData(fd_lblTheFieldsBelow);
		lblTheFieldsBelow.setText("The fields below are for informational purposes, no control is carried out.");
		lblTheFieldsBelow.setBackground(display.getSystemColor(SWT.COLOR_WHITE));
		
		// Username and company are only copied into CreateLicence; checkBtnValidate does not look
		// at them.
		inputUsername = new Text(compositeRight, SWT.BORDER);
		FormData fd_inputUsername = new FormData();
		fd_inputUsername.top = new FormAttachment(lblTheFieldsBelow, 15);
		fd_inputUsername.left = new FormAttachment(inputSerialNo, 0, SWT.LEFT);
		fd_inputUsername.right = new FormAttachment(100, -112);
		inputUsername.setLayoutData(fd_inputUsername);
		
		inputCompany = new Text(compositeRight, SWT.BORDER);
		FormData fd_inputCompany = new FormData();
		fd_inputCompany.top = new FormAttachment(inputUsername, 5);
		fd_inputCompany.left = new FormAttachment(inputSerialNo, 0, SWT.LEFT);
		fd_inputCompany.right = new FormAttachment(100, -112);
		inputCompany.setLayoutData(fd_inputCompany);
		
		Label lblUsername = new Label(compositeRight, SWT.NONE);
		lblUsername.setText("Username");
		lblUsername.setFont(SWTResourceManager.getFont("Tahoma", 10, SWT.NORMAL));
		lblUsername.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		FormData fd_lblUsername = new FormData();
		fd_lblUsername.right = new FormAttachment(inputUsername, -6);
		fd_lblUsername.top = new FormAttachment(inputUsername, -26);
		fd_lblUsername.left = new FormAttachment(0, 23);
		lblUsername.setLayoutData(fd_lblUsername);
		
		Label lblCompany = new Label(compositeRight, SWT.NONE);
		lblCompany.setText("Company");
		lblCompany.setFont(SWTResourceManager.getFont("Tahoma", 10, SWT.NORMAL));
		lblCompany.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		FormData fd_lblCompany = new FormData();
		fd_lblCompany.left = new FormAttachment(0, 23);
		fd_lblCompany.right = new FormAttachment(inputCompany, -6);
		fd_lblCompany.top = new FormAttachment(inputCompany, -26);
		lblCompany.setLayoutData(fd_lblCompany);
		
		// The footer spans both grid columns with a fixed 48-pixel height, so it sits under the
		// banner as well as the form.
		Composite compositeFooter = new Composite(compositeBase, SWT.BOTTOM);
		GridData gd_compositeFooter = new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1);
		gd_compositeFooter.heightHint = 48;
		compositeFooter.setLayoutData(gd_compositeFooter);
		compositeFooter.setLayout(new FormLayout());
		
		// The button starts disabled and stays so until checkBtnValidate sees all three required
		// fields non-empty.
		btnValidateLicense = new Button(compositeFooter, SWT.PUSH | SWT.RADIO | SWT.CENTER);
		FormData fd_btnValidateLicense = new FormData();
		fd_btnValidateLicense.left = new FormAttachment(0, 332);
		fd_btnValidateLicense.top = new FormAttachment(0, 10);
		fd_btnValidateLicense.bottom = new FormAttachment(100, -10);
		btnValidateLicense.setLayoutData(fd_btnValidateLicense);
		btnValidateLicense.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				
				validateLicense();
			}			
		});
		btnValidateLicense.setText("Validate license");
		btnValidateLicense.setEnabled(false);
		btnValidateLicense.pack();
		
		Button btnExit = new Button(compositeFooter, SWT.PUSH | SWT.RADIO | SWT.CENTER);
		// This can only be set once btnExit exists, so the validate button's right edge sits 5
		// pixels left of the Exit button.
		fd_btnValidateLicense.right = new FormAttachment(btnExit, -5);
		FormData fd_btnExit = new FormData();
		// Exit sits at fixed offsets from the footer's left and top: 464 to 582 across and 10 to
		// 38 down, 118 by 28 pixels.
		fd_btnExit.bottom = new FormAttachment(0, 38);
		fd_btnExit.right = new FormAttachment(0, 582);
		fd_btnExit.left = new FormAttachment(0, 464);
		fd_btnExit.top = new FormAttachment(0, 10);
		btnExit.setLayoutData(fd_btnExit);
		btnExit.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				closeAppConf();
			}
		});
		btnExit.setText("Exit");
		
		// The first pack gives each text box its real size. Each label top is then re-attached to
		// its text's bottom edge minus that height. For example, a 21-pixel-high text gives an
		// offset of -21, which lines the label's top up with the text's top.
		shell.pack();
		fd_lblLicenseSerialNo.top = new FormAttachment(inputSerialNo, inputSerialNo.getSize().y * -1);
		fd_lblHardwareComputerCode.top = new FormAttachment(inputHWCode, inputHWCode.getSize().y * -1);
		fd_lblLicenseActivationNo.top = new FormAttachment(inputActivationNo, inputActivationNo.getSize().y * -1);
		fd_lblUsername.top = new FormAttachment(inputUsername, inputUsername.getSize().y * -1);
		fd_lblCompany.top = new FormAttachment(inputCompany, inputCompany.getSize().y * -1);
		
		// Centres on the primary screen using the AWT screen size. For a 1920 by 1080 screen and
		// an 857 by 664 shell, x is (1920-857)/2 = 531 and y is (1080-664)/2 = 208.
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		Rectangle shellRect = shell.getBounds();
		int x = (screenSize.width - shellRect.width) / 2;
		int y = (screenSize.height - shellRect.height) / 2;
		shell.setLocation(x, y);
		shell.open();
		shell.setActive();
		// The second pack and the recursive layout apply the label attachments set above, since
		// changing FormData alone does not move anything.
		shell.pack();
	    shell.layout(true,true);
		
		// The hardware code is fetched after the shell is open, so its error dialog has a visible
		// parent. On failure the process exits whatever killOnExit holds.
		if (!getHardHardwareCode())
		{
			display.dispose();	
			System.exit(0);
		}
		
		// Standard SWT loop: it sleeps when no events are queued and ends once the shell is
		// disposed, for example after closeAppConf closes the display.
		while (!shell.isDisposed())
		{
			if (!display.readAndDispatch()) display.sleep();
		}
		display.dispose();
		
		if (killOnExit)
			System.exit(0);
	}
	
	/**
	 * Makes the base composite match the shell's size, then lays out every descendant again.
	 */
	protected void resizeAll()
	{
		if (shell != null && compositeBase != null)
			compositeBase.setSize(shell.getSize());
			
		shell.layout(true,true);
	}
	
	/**
	 * Draws the whole source image stretched into a new width by height image with antialiasing
	 * and high interpolation. The source is disposed here, so callers must use only the returned
	 * image and dispose it themselves.
	 */
	private Image resize(Image image, int width, int height) {
		
		Image scaled = new Image(display, width, height);
		
	    GC gc = new GC(scaled);
	    gc.setAntialias(SWT.ON);
	    gc.setInterpolation(SWT.HIGH);
	    gc.drawImage(image, 0, 0, image.getBounds().width, image.getBounds().height, 0, 0, width, height);
	    gc.dispose();
	    image.dispose();
		
		return scaled;
		
	}
	
	/**
	 * Asks for confirmation. Cancel leaves the window open. OK either exits the JVM or closes the
	 * display, which ends the loop in go and returns control to its caller.
	 */
	protected void closeAppConf() {

		MessageBox dialog = 
	            new MessageBox(shell, SWT.ICON_QUESTION | SWT.OK | SWT.CANCEL);
		
		dialog.setText("Ultranalysis Suite 4");
		dialog.setMessage("Do you really want to close?");
		
		int returnCode = dialog.open();		
		
		if (returnCode == SWT.OK)
		{
			if (killOnExit)
				System.exit(0);
			else
				display.close();				
		}
	}

	/**
	 * Serial and activation numbers are parsed as Long and the hardware code as Integer. A
	 * non-numeric or out-of-range entry throws NumberFormatException, which is printed and falls
	 * through to the error dialog.
	 */
	protected void validateLicense()
	{
		boolean valid = false;
		
		LicenseLogic ll = new LicenseLogic();
		
		try
		{
			Long licenseSerialNo = Long.valueOf(inputSerialNo.getText());
			Integer hardwareCode = Integer.valueOf(inputHWCode.getText());
			Long licenseActivationNo = Long.valueOf(inputActivationNo.getText());
			
			// Only when the three numbers verify is a license created with the company and
			// username text. The license must then pass CheckForValidLicence before the success
			// dialog is shown.
			if (ll.VerifyLicenceCode(licenseSerialNo, hardwareCode, licenseActivationNo))
			{
				ll.CreateLicence(licenseSerialNo, licenseActivationNo, inputCompany.getText(), inputUsername.getText());
				
				if (ll.CheckForValidLicence())
				{
					MessageBox dialog = 
				            new MessageBox(shell, SWT.ICON_INFORMATION);
					
					dialog.setText("License file created");
					dialog.setMessage("License have been activated. Please, restart the app.");

					dialog.open();
					
					// The process ends after the success dialog, regardless of killOnExit, so
					// nothing after this line runs on success.
					System.exit(0);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		// Reached on every path that did not exit above, so a failed check, a failed license check
		// and a parse error all show the same message.
		if (!valid)
		{
			MessageBox dialog = 
		            new MessageBox(shell, SWT.ICON_ERROR);
			
			dialog.setText("Error values");
			dialog.setMessage("The values that you entered are not valid");

			dialog.open();
		}
	}

	/**
	 * Modify events fired before the shell is visible are ignored. The check is only for non-empty
	 * text; whether it is numeric is left to validateLicense.
	 */
	protected void checkBtnValidate() {

		if (!shell.isVisible())
			return;
		
		boolean enabled = !inputSerialNo.getText().isEmpty() && !inputHWCode.getText().isEmpty() && !inputActivationNo.getText().isEmpty();
		btnValidateLicense.setEnabled(enabled);
	}



	/**
	 * Any exception from GenerateHardwareCode is swallowed and treated like a null code. That case
	 * shows an error dialog and returns false, so go ends the process. Otherwise the code is
	 * written as decimal text into the read-only field.
	 */
	private boolean getHardHardwareCode() {

		LicenseEncrypt le = new LicenseEncrypt();
		Integer hwCode = null;
		
		try
		{
			hwCode = le.GenerateHardwareCode();
		}
		catch (Exception e)
		{
		}
		
		if (hwCode == null)
		{
			MessageBox dialog = 
		            new MessageBox(shell, SWT.ICON_ERROR);
			
			dialog.setText("Hardware computer code");
			dialog.setMessage("Impossible to get the hardware pc code. Please contact SDT.");

			dialog.open();	
			
			return false;
		}
		
		// inputHWCode has no modify listener, so filling it does not run checkBtnValidate by
		// itself.
		inputHWCode.setText(hwCode + "");	
		
		return true;
	}

	/**
	 * Calls Launcher.stopJboss, then ends the JVM unconditionally.
	 */
	protected void finishAll()
	{		
		Launcher.stopJboss();
		
		System.exit(0);
	}
}
