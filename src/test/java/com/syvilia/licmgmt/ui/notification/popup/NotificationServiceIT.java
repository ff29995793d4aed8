/*
 * Tests the NotificationService singleton's queue: popups added one after another appear one at a
 * time about 5 s apart, and stopIndication keeps the rest of the queue from being shown. A popup
 * is counted as a shell that did not exist when the test instance was created. Ordering by method
 * name makes the test that stops the service run second, because stopping the shared singleton
 * would affect the other test.
 */
package com.syvilia.licmgmt.ui.notification.popup;

import static com.syvilia.licmgmt.ui.notification.WidgetTestSupport.pump;
import static com.syvilia.licmgmt.ui.notification.WidgetTestSupport.pumpUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Both tests use the singleton, as callers do; the one that stops it runs last. */
@TestMethodOrder(MethodOrderer.MethodName.class)
public class NotificationServiceIT {

	/**
	 * Captured when the test instance is created, so popups still open from the previous test are
	 * not counted.
	 */
	private final List<Shell> before = Arrays.asList(Display.getDefault().getShells());

	private long shown() {
		return Arrays.stream(Display.getDefault().getShells()).filter(s -> !before.contains(s)).count();
	}

	@Test
	public void addNotificationShowsQueuedPopupsOneByOne() {
		NotificationService.getInstance().addNotification("First", "Shown at once", null, IStatus.INFO);
		NotificationService.getInstance().addNotification("Second", "Shown 5 s later", null, IStatus.INFO);
		assertTrue(pumpUntil(() -> shown() == 1, 3000));
		long first = System.currentTimeMillis();
		assertTrue(pumpUntil(() -> shown() == 2, 8000));
		long delay = System.currentTimeMillis() - first;
		// Allows 4.5 to 6.5 s between the first and the second popup.
		assertTrue(delay > 4500 && delay < 6500, "second popup after " + delay + " ms");
	}

	@Test
	public void stopIndicationKeepsQueuedPopupsUnshown() {
		for (String title : new String[] { "One", "Two", "Three" }) {
			NotificationService.getInstance().addNotification(title, "Queued", null, IStatus.WARNING);
		}
		// The indicator may still sleep after the previous test's last popup.
		assertTrue(pumpUntil(() -> shown() == 1, 7000));
		NotificationService.stopIndication();
		// Eleven seconds is more than two 5 s gaps, so "Two" and "Three" would have appeared by
		// now had they still been queued.
		pump(11000);
		assertEquals(1, shown());
	}
}
