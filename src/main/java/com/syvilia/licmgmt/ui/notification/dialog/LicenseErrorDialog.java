/*
 * Shows license problems in a non-blocking, non-modal error dialog. A three-column table lists
 * each license's name, the reason, and a button that runs that license's own Runnable. add puts
 * entries at the top and keeps one entry per license name, refreshing the table if it exists.
 * closeOrRenew is told the dialog's fate: Optional.empty when it closes. If the parent shell is
 * disposed first, closeOrRenew instead gets a replacement dialog on the grandparent shell, holding
 * the same entries and bounds. Pressing button 0 also runs detailsButtonPressed.
 */
package com.syvilia.licmgmt.ui.notification.dialog;

import com.syvilia.licmgmt.ui.notification.internal.NotificationUIActivator;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class LicenseErrorDialog extends MessageDialog {
	private static final String TITLE = "itemis License Management";
	private static final String MESSAGE = "The following licenses are not available for you to use:";

	private final Runnable detailsButtonPressed;

	private List<LicenseDialogContent> content = new ArrayList<LicenseDialogContent>();

	private Consumer<Optional<LicenseErrorDialog>> closeOrRenew;

	private TableViewer tableViewer;

	private final DisposeListener parentDisposeListener = e -> handleDispose(e);

	public LicenseErrorDialog(Shell parentShell, Consumer<Optional<LicenseErrorDialog>> closeOrRenew,
			Runnable detailsButtonPressed) {
		// Button index 0, "Open License Preferences", is the default button, and buttonPressed
		// ties it to detailsButtonPressed.
		super(parentShell, TITLE, null, MESSAGE, MessageDialog.ERROR, new String[] { "Open License Preferences", "Close" }, 0);
		this.closeOrRenew = closeOrRenew;
		this.detailsButtonPressed = detailsButtonPressed;

		// open returns at once, so callers can keep adding entries while the dialog is showing.
		setBlockOnOpen(false);
		// clears the application modal bit
		setShellStyle(getShellStyle() & ~SWT.APPLICATION_MODAL);
		// Lets the dialog move itself to another shell when its parent goes away. close removes
		// this listener.
		parentShell.addDisposeListener(parentDisposeListener);
	}

	/**
	 * A null getShell means the dialog was never created, so there is nothing to renew.
	 */
	private void handleDispose(DisposeEvent e) {
		if (e.widget instanceof Shell && getShell() != null) {
			Composite newParentShell = ((Shell) e.widget).getParent();
			if (newParentShell instanceof Shell) {
				LicenseErrorDialog newDialog = new LicenseErrorDialog((Shell) newParentShell, closeOrRenew,
						detailsButtonPressed);
				newDialog.addAll(content);
				closeOrRenew.accept(Optional.of(newDialog));
				// Cleared after the handover so that close, when this dialog's shell dies with its
				// parent, does not also report Optional.empty.
				closeOrRenew = null;
				// The bounds are read before create, so the replacement opens exactly where this
				// dialog was.
				Rectangle oldBounds = getShell().getBounds();
				newDialog.create();
				newDialog.getShell().setBounds(oldBounds);
				newDialog.open();
			}
		}
	}

	@Override
	protected boolean isResizable() {
		return true;
	}

	@Override
	protected Point getInitialSize() {
		// Starting size is 1000 by 300 pixels, and isResizable lets the user change it.
		return new Point(1000, 300);
	}

	@Override
	protected Control createCustomArea(Composite parent) {
		((GridLayout) parent.getLayout()).marginWidth = 10;
		((GridLayout) parent.getLayout()).marginHeight = 10;

		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		TableColumnLayout tableColumnLayout = new TableColumnLayout();
		composite.setLayout(tableColumnLayout);

		tableViewer = new TableViewer(composite, SWT.BORDER | SWT.FULL_SELECTION);

		tableViewer.getTable().setLinesVisible(true);
		tableViewer.getTable().setHeaderVisible(true);

		// License Column
		TableViewerColumn licenseColumn = new TableViewerColumn(tableViewer, SWT.LEFT);
		licenseColumn.getColumn().setText("License");
		licenseColumn.setLabelProvider(createEntryColumnLabelProvider(e -> e.getLicenseName()));
		// Each column has a minimum width: 300, 300 and 100 pixels. Spare width is shared by
		// weight in the ratio 40:60:25, out of 125 in all.
		tableColumnLayout.setColumnData(licenseColumn.getColumn(), new ColumnWeightData(40, 300, true));

		// Message Column
		TableViewerColumn messageColumn = new TableViewerColumn(tableViewer, SWT.LEFT);
		messageColumn.getColumn().setText("Reason");
		messageColumn.setLabelProvider(createEntryColumnLabelProvider(e -> e.getReason()));
		tableColumnLayout.setColumnData(messageColumn.getColumn(), new ColumnWeightData(60, 300, true));
		
		// Action Column
		TableViewerColumn solutionColumn = new TableViewerColumn(tableViewer, SWT.LEFT);
		solutionColumn.getColumn().setText("Solution");
		solutionColumn.getColumn().setResizable(true);
		solutionColumn.setLabelProvider(new LicenseDialogActionLabelProvider());
		tableColumnLayout.setColumnData(solutionColumn.getColumn(), new ColumnWeightData(25, 100, true));		

		tableViewer.setContentProvider(new ArrayContentProvider());
		// The live list itself is the input. So add and addAll only change it, and then refresh
		// the viewer.
		tableViewer.setInput(content);


		parent.layout(true);
		return composite;
	}

	private ColumnLabelProvider createEntryColumnLabelProvider(
			Function<LicenseDialogContent, String> entryToString) {
		return new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				return entryToString.apply((LicenseDialogContent) element);
			}
		};
	}

	@Override
	public boolean close() {
		boolean returnValue = super.close();
		if (returnValue && closeOrRenew != null) {
			// Only a successful close is reported. A failed close leaves the dialog open and
			// unreported.
			closeOrRenew.accept(Optional.empty());
		}
		// A closed dialog is not renewed, so the parent shell need not keep it reachable.
		if (returnValue && getParentShell() != null && !getParentShell().isDisposed()) {
			getParentShell().removeDisposeListener(parentDisposeListener);
		}
		return returnValue;
	}

	private void addAll(List<LicenseDialogContent> newContent) {
		// The list is emptied in place, not replaced, because the viewer holds it as its input.
		content.clear();
		content.addAll(newContent);
		refreshViewer();
	}

	public void add(Runnable dialog, String licenseName, String reason) {
		// An existing row with the same license name is dropped first. For example, adding "A"
		// twice leaves one "A" row, at the top, with the newer reason and Runnable.
		content.removeIf(c -> c.licenseName.equals(licenseName));
		content.add(0, new LicenseDialogContent(dialog, licenseName, reason));
		refreshViewer();
	}

	private void refreshViewer() {
		// Before the custom area exists, or after the table is disposed, only the list changes. A
		// later viewer reads it from the list.
		if (tableViewer != null && !tableViewer.getTable().isDisposed()) {
			tableViewer.refresh();
		}
	}

	@Override
	protected void buttonPressed(int buttonId) {
		// In MessageDialog, super.buttonPressed sets the return code and closes the dialog. So
		// closeOrRenew hears Optional.empty before detailsButtonPressed runs.
		super.buttonPressed(buttonId);
		if (buttonId == 0) {
			detailsButtonPressed.run();
		}
	}

	@Override
	public Image getImage() {
		return NotificationUIActivator.getDefault().getImage(NotificationUIActivator.SYVILIA_IMAGE_KEY);
	}

	/**
	 * Holds one table row: a license name, a reason, and the Runnable that the row's Solution
	 * button runs.
	 */
	public static class LicenseDialogContent {
		private Runnable licenseDialog;
		private String licenseName;
		private String reason;

		public LicenseDialogContent(Runnable dialog, String licenseName, String reason) {
			this.licenseDialog = dialog;
			this.licenseName = licenseName;
			this.reason = reason;
		}

		public Runnable getLicenseDialog() {
			return licenseDialog;
		}

		public String getLicenseName() {
			return licenseName;
		}

		public String getReason() {
			return reason;
		}
	}

}
