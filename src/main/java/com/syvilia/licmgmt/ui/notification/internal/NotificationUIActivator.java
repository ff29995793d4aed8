/*
 * Keeps the running plug-in instance in a static field between start and stop, and serves images.
 * getImage(String) maps a key to a bundle path through IMAGE_PATHS, creates the image on first
 * use, and caches it in the plug-in's image registry. getImage(int) fetches an SWT system image on
 * the display thread.
 */
package com.syvilia.licmgmt.ui.notification.internal;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

public class NotificationUIActivator extends AbstractUIPlugin {

	public static final String PLUGIN_ID = "com.syvilia.licmgmt.ui.notification"; //$NON-NLS-1$

	public static final String SYVILIA_IMAGE_KEY = "com.syvilia.licmgmt.ui.notification.SYVILIA_Image";

	private static final Map<String, String> IMAGE_PATHS = new HashMap<String, String>() {
		{
			put(SYVILIA_IMAGE_KEY, "icons/syvilia-32.png");
		}
	};

	private static NotificationUIActivator plugin;

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	/**
	 * getImage.
	 * 
	 * @param imageKey
	 *            String
	 * @return Image
	 */
	public Image getImage(String imageKey) {
		Image existingImage = getImageRegistry().get(imageKey);
		if (existingImage != null) {
			return existingImage;
		}
		// A key missing from the map logs to stderr and returns null.
		String path = IMAGE_PATHS.get(imageKey);
		if (path != null) {
			Image image = imageDescriptorFromPlugin(PLUGIN_ID, path).createImage();
			if (image != null) {
				getImageRegistry().put(imageKey, image);
				return image;
			}
			// After a failed load the key is dropped from the map, so later calls for it take the
			// unknown-key branch and do not retry.
			IMAGE_PATHS.remove(imageKey);
			getLog().log(new Status(IStatus.WARNING, PLUGIN_ID,
					"NotificationUIActivator.getImage(" + imageKey + ") could not find image: " + path)); //$NON-NLS$
		} else {
			System.err.println("NotificationUIActivator.getImage(): unknown image key: " + imageKey); //$NON-NLS$
		}
		return null;
	}

	public static Image getImage(int swtImageId) {
		Display display = Display.getDefault();
		final Image[] image = new Image[1];
		// syncExec runs the lookup on the display thread and waits for it, so any thread can call
		// this. The one-element array carries the result out of the lambda.
		display.syncExec(() -> image[0] = display.getSystemImage(swtImageId));
		return image[0];
	}

	/**
	 * getDefault.
	 * 
	 * @return NotificationUIActivator
	 */
	public static final NotificationUIActivator getDefault() {
		// Null before start and after stop.
		return plugin;
	}
}
