package com.syvilia.licmgmt.ui.notification;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;

/**
 * For tests on the workbench's UI thread: they run the event loop themselves, so that the
 * popups' timers and jobs go on.
 */
public final class WidgetTestSupport {

	private WidgetTestSupport() {
	}

	public static boolean pumpUntil(BooleanSupplier done, long timeoutMillis) {
		Display display = Display.getDefault();
		long end = System.currentTimeMillis() + timeoutMillis;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			if (!display.readAndDispatch()) {
				try {
					Thread.sleep(5);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		}
		return true;
	}

	public static void pump(long millis) {
		pumpUntil(() -> false, millis);
	}

	/** A real left click, posted to the display, at the centre of the control. */
	public static void click(Control control) {
		Point centre = control.toDisplay(control.getSize().x / 2, control.getSize().y / 2);
		for (int type : new int[] { SWT.MouseMove, SWT.MouseDown, SWT.MouseUp }) {
			Event event = new Event();
			event.type = type;
			event.x = centre.x;
			event.y = centre.y;
			event.button = 1;
			control.getDisplay().post(event);
			pump(50);
		}
		pump(100);
	}

	public static <T extends Control> List<T> find(Composite parent, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Control child : parent.getChildren()) {
			if (type.isInstance(child)) {
				found.add(type.cast(child));
			}
			if (child instanceof Composite) {
				found.addAll(find((Composite) child, type));
			}
		}
		return found;
	}
}
