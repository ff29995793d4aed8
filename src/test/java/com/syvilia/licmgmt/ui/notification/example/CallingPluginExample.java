/*
 * Queues three popups through the NotificationService singleton, a warning with one action link,
 * an error and an info, and then opens a LicenseErrorDialog with two rows under the active
 * window's shell. It keeps the UI thread's event loop running so that they can be seen and
 * clicked. Every callback only prints to standard output and nothing is asserted.
 */
package com.syvilia.licmgmt.ui.notification.example;

import com.syvilia.licmgmt.ui.notification.WidgetTestSupport;
import com.syvilia.licmgmt.ui.notification.dialog.LicenseErrorDialog;
import com.syvilia.licmgmt.ui.notification.popup.NotificationService;

import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.Test;

/**
 * The README's example: plays a plug-in that calls this one from the running workbench, and keeps
 * the popups and the dialog on screen for about 20 s. Not one of the tests.
 */
public class CallingPluginExample {

	@Test
	public void showNotificationsAndLicenseDialog() {
		NotificationService service = NotificationService.getInstance();
		service.addNotification("License expires soon", "Your license for Model Editor expires in 5 days.",
				Map.of("Renew now", () -> System.out.println("Renew now selected")), IStatus.WARNING);
		// Passing null for the actions gives a popup without links.
		service.addNotification("License expired", "Your license for Code Generator has expired.", null,
				IStatus.ERROR);
		service.addNotification("License renewed", "Your license for Simulator is valid until 2027-12-31.", null,
				IStatus.INFO);

		LicenseErrorDialog dialog = new LicenseErrorDialog(
				PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
				result -> System.out.println("Dialog closed or renewed: " + result),
				() -> System.out.println("Open License Preferences pressed"));
		dialog.add(() -> System.out.println("What can I do? Model Editor"), "Model Editor", "License expired");
		dialog.add(() -> System.out.println("What can I do? Code Generator"), "Code Generator",
				"No floating license left on the server");
		// open() returns at once, so the dialog is on screen together with the popups that the
		// service shows one after another.
		dialog.open();

		// Without pumping, the method would return before the popups' timers and the dialog's
		// events ran, and nothing would stay visible.
		WidgetTestSupport.pump(20000);
	}
}
