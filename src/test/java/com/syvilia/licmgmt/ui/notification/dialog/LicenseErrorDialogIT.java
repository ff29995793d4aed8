/*
 * Drives LicenseErrorDialog on the workbench's UI thread: each test builds a dialog through the
 * open helper, finds its widgets by walking the shell's children, and then either checks the table
 * or fires Selection events at buttons. The shared events list gets, in order, whatever the dialog
 * passes to its close-or-renew callback and the label of each Runnable that runs, so a test can
 * assert the whole sequence at once. The dialog does not block, so each test closes the dialogs it
 * opened itself.
 */
package com.syvilia.licmgmt.ui.notification.dialog;

import static com.syvilia.licmgmt.ui.notification.WidgetTestSupport.find;
import static com.syvilia.licmgmt.ui.notification.WidgetTestSupport.pump;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syvilia.licmgmt.ui.notification.internal.NotificationUIActivator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.Test;

public class LicenseErrorDialogIT {

	/**
	 * Index 0 needs a running workbench with at least one open window; this shell is the parent of
	 * every dialog except in the rebuild test.
	 */
	private final Shell window = PlatformUI.getWorkbench().getWorkbenchWindows()[0].getShell();

	/** What closeOrRenew received and which Runnables ran, in order. */
	private final List<Object> events = new ArrayList<>();

	/** A row before open(), two after it, the last one repeating a license name. */
	private LicenseErrorDialog open(Shell parent) {
		// The first callback receives Optional.empty() on a plain close and an Optional holding
		// the rebuilt dialog when the parent goes away; the second Runnable only records
		// "details".
		LicenseErrorDialog dialog = new LicenseErrorDialog(parent, events::add, () -> events.add("details"));
		dialog.add(() -> events.add("A first"), "License A", "expired");
		// Rows are added on both sides of open(), so the tests also show that rows added to an
		// open dialog reach its table.
		dialog.open();
		dialog.add(() -> events.add("B"), "License B", "no seat left");
		dialog.add(() -> events.add("A again"), "License A", "revoked");
		// Gives the dialog's queued UI work time to run before any assertion reads the table.
		pump(200);
		return dialog;
	}

	private static Table table(LicenseErrorDialog dialog) {
		// Takes the first Table in the shell's tree and throws if there is none.
		return find(dialog.getShell(), Table.class).get(0);
	}

	/**
	 * Joins column 0 and column 1 of each item, giving e.g. "License A: revoked, License B: no
	 * seat left".
	 */
	private static String rows(Table table) {
		return Arrays.stream(table.getItems()).map(i -> i.getText(0) + ": " + i.getText(1))
				.collect(Collectors.joining(", "));
	}

	private static void press(LicenseErrorDialog dialog, String label) {
		Button button = find(dialog.getShell(), Button.class).stream().filter(b -> label.equals(b.getText()))
				.findFirst().get();
		// Calls the button's Selection listeners directly instead of posting a mouse event, so
		// screen position and focus play no part.
		button.notifyListeners(SWT.Selection, new Event());
	}

	@Test
	public void opensWithoutBlockingOneRowPerLicenseNewestOnTop() {
		LicenseErrorDialog dialog = open(window);
		assertTrue(dialog.getShell().isVisible());
		assertEquals("License, Reason, Solution", Arrays.stream(table(dialog).getColumns())
				.map(TableColumn::getText).collect(Collectors.joining(", ")));
		// Three adds give only two rows: the second "License A" replaces the first row's reason
		// and, being the newest, sits above License B.
		assertEquals("License A: revoked, License B: no seat left", rows(table(dialog)));
		assertSame(NotificationUIActivator.getDefault().getImage(NotificationUIActivator.SYVILIA_IMAGE_KEY),
				dialog.getImage());
		dialog.close();
	}

	@Test
	public void eachRowHasOneButtonRunningItsOwnRunnable() {
		LicenseErrorDialog dialog = open(window);
		Table table = table(dialog);
		List<Button> buttons = find(table, Button.class);
		assertEquals(2, buttons.size());
		// Row 1 is License B and row 0 is License A, so the expected order "B", "A again" also
		// shows that A's button runs the replacing Runnable and not "A first".
		for (int row : new int[] { 1, 0 }) {
			// Column 2 is the Solution cell, and the button whose bounds overlap it is taken to
			// belong to that row.
			Rectangle cell = table.getItem(row).getBounds(2);
			buttons.stream().filter(b -> b.getBounds().intersects(cell)).findFirst().get()
					.notifyListeners(SWT.Selection, new Event());
		}
		assertEquals(List.of("B", "A again"), events);
		dialog.close();
	}

	@Test
	public void openLicensePreferencesClosesReportsThenRunsDetailsAndCloseOnlyReports() {
		LicenseErrorDialog dialog = open(window);
		press(dialog, "Open License Preferences");
		// A null shell means the dialog is closed; the events show that the close report comes
		// before the details Runnable.
		assertNull(dialog.getShell());
		assertEquals(List.of(Optional.empty(), "details"), events);

		events.clear();
		dialog = open(window);
		press(dialog, "Close");
		assertNull(dialog.getShell());
		assertEquals(List.of(Optional.empty()), events);
	}

	@Test
	public void disposedParentRebuildsTheDialogUnderTheGrandparent() {
		// A child shell of the window, so after it is disposed the window is the dialog's
		// grandparent.
		Shell parent = new Shell(window);
		LicenseErrorDialog dialog = open(parent);
		dialog.getShell().setBounds(60, 40, 900, 320);
		pump(200);
		Rectangle bounds = dialog.getShell().getBounds();

		parent.dispose();
		pump(200);
		assertEquals(1, events.size());
		// The only event is an Optional carrying the new dialog, which has to be under the window,
		// visible, at the bounds set above and showing the same rows.
		LicenseErrorDialog renewed = (LicenseErrorDialog) ((Optional<?>) events.get(0)).get();
		assertSame(window, renewed.getShell().getParent());
		assertTrue(renewed.getShell().isVisible());
		assertEquals(bounds, renewed.getShell().getBounds());
		assertEquals("License A: revoked, License B: no seat left", rows(table(renewed)));

		// Closing the old, replaced dialog adds no event; only the renewed one reports
		// Optional.empty() when closed.
		dialog.close();
		assertEquals(1, events.size());
		renewed.close();
		assertEquals(Optional.empty(), events.get(1));
	}
}
