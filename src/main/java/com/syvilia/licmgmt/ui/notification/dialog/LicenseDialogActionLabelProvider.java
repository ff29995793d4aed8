/*
 * Fills a table column with a push button per row instead of text. Each cell update first removes
 * the row's previous button and its TableEditor. It then lays a new button over the cell through a
 * TableEditor, which it keeps in the row item's data under EDITOR_KEY. Pressing the button runs
 * the Runnable held by the row's LicenseDialogContent element.
 */
package com.syvilia.licmgmt.ui.notification.dialog;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

public class LicenseDialogActionLabelProvider extends ColumnLabelProvider {

	private static final String BUTTON_LABEL_LINK = "WHAT CAN I DO?";
	private static final String EDITOR_KEY = "actionButtonEditor";
	private static final String BUTTON_TOOLTIP = "Open dialog to acquire a valid license";
	/**
	 * Created once, when the class loads, so the workbench must already be running by then.
	 */
	private static final Image IMG_ACQUIRE_LICENSE = PlatformUI.getWorkbench().getSharedImages()
			.getImageDescriptor(ISharedImages.IMG_TOOL_UNDO).createImage();

	@Override
	public String getText(Object element) {
		// The column's content is the button that update places over the cell, so no text is
		// drawn.
		return "";
	}

	@Override
	public void update(ViewerCell cell) {
		// This overrides the default update, which would set the cell's text. Each refresh of the
		// cell runs this method again.
		createButton(cell, BUTTON_LABEL_LINK, IMG_ACQUIRE_LICENSE, BUTTON_TOOLTIP);
	}

	private void createButton(ViewerCell cell, String text, Image img, String toolTip) {
		TableItem tableItem = (TableItem) cell.getItem();
		// Every refresh updates the cell again: the button laid by the last update goes first, so
		// the row keeps one button, for the element it now shows.
		TableEditor oldEditor = (TableEditor) tableItem.getData(EDITOR_KEY);
		if (oldEditor != null) {
			oldEditor.getEditor().dispose();
			oldEditor.dispose();
		}
		// The cast assumes the viewer input holds only LicenseDialogContent elements. Any other
		// element throws ClassCastException.
		LicenseErrorDialog.LicenseDialogContent element = (LicenseErrorDialog.LicenseDialogContent) cell.getElement();
		// The button is a child of the table control itself, which TableEditor needs for its
		// editor.
		Button button = new Button((Composite) cell.getViewerRow().getControl(), SWT.NONE);
		button.setText(text);
		button.setToolTipText(toolTip);
		button.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));

		// The Runnable is captured now. After a refresh shows another element, the new button
		// carries that element's Runnable.
		button.addSelectionListener(new ActionButtonSelectionListener(element.getLicenseDialog()));
		TableEditor editor = new TableEditor(tableItem.getParent());
		editor.grabHorizontal = true;
		editor.grabVertical = true;
		// The grab flags stretch the button over the whole cell. Binding it to the item and column
		// keeps it over that cell when the table lays out again.
		editor.setEditor(button, tableItem, cell.getColumnIndex());
		editor.layout();
		// Stored so that the next update of this row can dispose the editor.
		tableItem.setData(EDITOR_KEY, editor);
	}

	private class ActionButtonSelectionListener extends SelectionAdapter {

		private Runnable licenseDialog;

		public ActionButtonSelectionListener(Runnable licenseDialog) {
			this.licenseDialog = licenseDialog;
		}

		@Override
		public void widgetSelected(SelectionEvent e) {
			licenseDialog.run();
		}

	}
}
