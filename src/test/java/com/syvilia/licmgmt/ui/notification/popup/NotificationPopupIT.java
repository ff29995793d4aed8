/*
 * Tests NotificationPopup.notify on the UI thread: the notify helper finds each new popup as the
 * shell that was not there before the call, and its widgets are then found by type. The tests
 * cover the icon for each severity, the place at the bottom right of the primary monitor, the
 * fade-in to alpha 220, the closing by itself after about 15 to 18 s, the stacking of several
 * popups, and the close label and action links. Clicks are real posted mouse events, so the
 * popup's own listeners handle them.
 */
package com.syvilia.licmgmt.ui.notification.popup;

import static com.syvilia.licmgmt.ui.notification.WidgetTestSupport.click;
import static com.syvilia.licmgmt.ui.notification.WidgetTestSupport.find;
import static com.syvilia.licmgmt.ui.notification.WidgetTestSupport.pump;
import static com.syvilia.licmgmt.ui.notification.WidgetTestSupport.pumpUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

public class NotificationPopupIT {

	private final Display display = Display.getDefault();

	private Shell notify(String title, Map<String, Runnable> actions, int severity) {
		List<Shell> before = Arrays.asList(display.getShells());
		NotificationPopup.notify(title, "Message of " + title, actions, severity);
		// Expects notify to create its shell before it returns; otherwise get() throws
		// NoSuchElementException.
		return Arrays.stream(display.getShells()).filter(s -> !before.contains(s)).findFirst().get();
	}

	private static Label closeLabel(Shell popup) {
		// The close label is found by its tooltip text, not by its position in the popup.
		return find(popup, Label.class).stream().filter(l -> "Close Notification".equals(l.getToolTipText()))
				.findFirst().get();
	}

	@Test
	public void popupShowsSeverityTitleAndMessageAtBottomRightThenFadesAway() {
		long start = System.currentTimeMillis();
		Shell error = notify("Error", null, IStatus.ERROR);
		Shell warning = notify("Warning", null, IStatus.WARNING);
		// CANCEL gets the information icon, as INFO does.
		Shell info = notify("Info", null, IStatus.CANCEL);
		// The first Label in tree order is taken to be the one showing the severity icon.
		assertSame(display.getSystemImage(SWT.ICON_ERROR), find(error, Label.class).get(0).getImage());
		assertSame(display.getSystemImage(SWT.ICON_WARNING), find(warning, Label.class).get(0).getImage());
		assertSame(display.getSystemImage(SWT.ICON_INFORMATION), find(info, Label.class).get(0).getImage());
		assertEquals("Info", find(info, CLabel.class).get(0).getText());
		assertTrue(find(info, Label.class).stream().anyMatch(l -> "Message of Info".equals(l.getText())));
		assertTrue(find(info, Link.class).isEmpty());

		Rectangle monitor = display.getPrimaryMonitor().getBounds();
		Rectangle bounds = info.getBounds();
		// With a monitor at x 0 and 1920 wide and a popup 400 wide, x must be 1515, which leaves 5
		// px to the right edge; likewise the popup's bottom edge sits 85 px above the monitor's
		// bottom.
		assertEquals(monitor.x + monitor.width - bounds.width - 5, bounds.x);
		assertEquals(monitor.y + monitor.height - bounds.height - 85, bounds.y);

		// The popup is fully transparent right after notify, reaches 220 within 3 s and must still
		// be at 220 a second later.
		assertEquals(0, info.getAlpha());
		assertTrue(pumpUntil(() -> info.getAlpha() == 220, 3000));
		pump(1000);
		assertEquals(220, info.getAlpha());
		assertTrue(pumpUntil(info::isDisposed, 20000));
		long shown = System.currentTimeMillis() - start;
		// Timed from before the first notify, the whole life must fall between 15 and 18 s, and
		// the two popups opened at the same moment must be gone too.
		assertTrue(shown > 15000 && shown < 18000, "shown for " + shown + " ms");
		assertTrue(error.isDisposed() && warning.isDisposed());
	}

	@Test
	public void newPopupPushesOpenOnesUpAndTheySlideBackWhenItGoes() {
		Shell older = notify("Older", null, IStatus.INFO);
		pump(700);
		// Read after 700 ms, once the older popup has settled.
		int y = older.getLocation().y;
		Shell newer = notify("Newer", null, IStatus.INFO);
		pump(700);
		// The new popup takes the bottom slot and the older one moves up by the new one's height
		// plus 5 px: with y 900 and height 100 it ends at 795.
		assertEquals(y - newer.getSize().y - 5, older.getLocation().y);
		assertEquals(y, newer.getLocation().y);
		// Each popup keeps its own background image while it is open.
		assertFalse(older.getBackgroundImage().isDisposed());
		assertFalse(newer.getBackgroundImage().isDisposed());

		click(closeLabel(newer));
		assertTrue(pumpUntil(newer::isDisposed, 2000));
		pump(700);
		// Once the newer popup is disposed, the older one slides back to its first y.
		assertEquals(y, older.getLocation().y);
		assertFalse(older.getBackgroundImage().isDisposed());
		click(closeLabel(older));
		assertTrue(pumpUntil(older::isDisposed, 2000));
	}

	@Test
	public void closeLabelFadesThePopupOutAtOnce() {
		Shell popup = notify("Closing", null, IStatus.INFO);
		assertTrue(pumpUntil(() -> popup.getAlpha() == 220, 3000));
		click(closeLabel(popup));
		// Right after the click, alpha must already be below 220 or the shell gone, so the
		// fade-out starts at once and does not wait for the timeout.
		assertTrue(pumpUntil(() -> popup.isDisposed() || popup.getAlpha() < 220, 500));
		assertTrue(pumpUntil(popup::isDisposed, 1500));
	}

	@Test
	public void actionLinkRunsItsRunnableAndClosesThePopup() {
		List<String> ran = new ArrayList<>();
		// LinkedHashMap keeps insertion order, so links.get(1) is expected to be the "Buy" link.
		Map<String, Runnable> actions = new LinkedHashMap<>();
		actions.put("Renew", () -> ran.add("Renew"));
		actions.put("Buy", () -> ran.add("Buy"));
		Shell popup = notify("Actions", actions, IStatus.WARNING);
		List<Link> links = find(popup, Link.class);
		assertEquals(2, links.size());
		assertTrue(pumpUntil(() -> popup.getAlpha() == 220, 3000));
		click(links.get(1));
		// Checked right after the click, which pumps 250 ms: only "Buy" has run, and the popup
		// then closes within 2 s.
		assertEquals(List.of("Buy"), ran);
		assertTrue(pumpUntil(popup::isDisposed, 2000));
	}
}
