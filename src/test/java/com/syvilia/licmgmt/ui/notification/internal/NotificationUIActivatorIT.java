/*
 * Checks the activator once the test host has started its bundle: the instance exists, the bundle
 * is ACTIVE, keyed images are loaded once and cached, and system images can be fetched from a
 * thread other than the UI thread.
 */
package com.syvilia.licmgmt.ui.notification.internal;

import static com.syvilia.licmgmt.ui.notification.WidgetTestSupport.pumpUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;

public class NotificationUIActivatorIT {

	@Test
	public void hostStartsTheActivatorWhichLoadsItsIconOnce() {
		NotificationUIActivator activator = NotificationUIActivator.getDefault();
		assertNotNull(activator);
		assertEquals(Bundle.ACTIVE, activator.getBundle().getState());
		Image icon = activator.getImage(NotificationUIActivator.SYVILIA_IMAGE_KEY);
		// The icon under this key is expected to be 32 pixels wide.
		assertEquals(32, icon.getBounds().width);
		// A second lookup returns the same instance, so the image is not loaded again.
		assertSame(icon, activator.getImage(NotificationUIActivator.SYVILIA_IMAGE_KEY));
		// An unknown key gives null and not an exception.
		assertNull(activator.getImage("no such key"));
	}

	@Test
	public void systemImageComesFromTheDisplayAlsoOffTheUIThread() {
		Image[] image = new Image[1];
		Thread caller = new Thread(() -> image[0] = NotificationUIActivator.getImage(SWT.ICON_WARNING));
		caller.start();
		// The UI thread keeps dispatching while it waits, so if getImage hands its work to the
		// display thread, that work can run instead of both threads waiting on each other.
		assertTrue(pumpUntil(() -> !caller.isAlive(), 5000));
		assertSame(Display.getDefault().getSystemImage(SWT.ICON_WARNING), image[0]);
	}
}
