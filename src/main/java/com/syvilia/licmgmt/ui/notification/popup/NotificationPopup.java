/*
 * Shows short-lived popups at the lower right of the primary monitor. notify builds a borderless,
 * on-top, no-focus shell with a severity icon, title, close label, message and one link per
 * action. addShell places it and pushes the popups already shown upward, and openShell schedules a
 * fade-in and, after 15 seconds, a fade-out. All animation is done by Display.timerExec runnables
 * that reschedule themselves, so calls belong on the UI thread. ACTIVE_SHELLS lists visible
 * popups, oldest first. When one is removed, the older popups above it slide down by its height.
 */
package com.syvilia.licmgmt.ui.notification.popup;

import com.syvilia.licmgmt.ui.notification.internal.NotificationUIActivator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

public class NotificationPopup {

	/**
	 * Fetched through syncExec while the class loads.
	 */
	private static final Image INFO_IMAGE = NotificationUIActivator.getImage(SWT.ICON_INFORMATION);

	private static final Image WARNING_IMAGE = NotificationUIActivator.getImage(SWT.ICON_WARNING);

	private static final Image ERROR_IMAGE = NotificationUIActivator.getImage(SWT.ICON_ERROR);

	private static final Image CLOSE_IMAGE = PlatformUI.getWorkbench().getSharedImages()
			.getImage(ISharedImages.IMG_ELCL_REMOVE);

	/**
	 * The message width is the primary monitor width divided by this value. For example, 1920
	 * gives 384 pixels.
	 */
	private static final int WIDTH_DIV = 5;

	/**
	 * All times here are in milliseconds, as timerExec expects.
	 */
	private static final int DISPLAY_TIME = 15000;

	private static final int FADE_TIMER = 100;

	/**
	 * Fade-in raises alpha by 20 every 100 ms until it reaches FINAL_ALPHA. The steps run 20, 40
	 * and on to 220, about 1.2 s in all.
	 */
	private static final int FADE_IN_STEP = 20;

	private static final int FADE_OUT_STEP = 20;

	private static final int MOVE_REFRESH_TIMER = 60;

	private static final int MOVE_TIMER = 500;

	private static final int DIRECTION_UP = 0;

	private static final int DIRECTION_DOWN = 1;

	private static final int FINAL_ALPHA = 220;

	private static final int SHELL_MARGIN = 5;

	/**
	 * Keeps the lowest popup that many pixels above the monitor's bottom edge, plus SHELL_MARGIN.
	 */
	private static final int MENU_OFFSET = 80;

	/**
	 * Popups in the order they were added, so index 0 is the oldest and sits highest on screen.
	 */
	private static List<Shell> ACTIVE_SHELLS = new ArrayList<Shell>();

	public static void notify(String title, String message, Map<String, Runnable> actions, int severity) {
		Display display = Display.getDefault();

		final Color titleFgColor = display.getSystemColor(SWT.COLOR_DARK_BLUE);
		final Color fgColor = titleFgColor;
		final Color bgFgGradient = display.getSystemColor(SWT.COLOR_GRAY);
		final Color bgBgGradient = display.getSystemColor(SWT.COLOR_WHITE);
		final Color borderColor = display.getSystemColor(SWT.COLOR_DARK_BLUE);

		final Shell shell = createShellForPopUp(display);
		// Each popup owns its background image until it replaces it or is removed.
		shell.addDisposeListener(e -> {
			if (shell.getBackgroundImage() != null) {
				shell.getBackgroundImage().dispose();
			}
		});

		shell.setLayout(new FillLayout());

		shell.setForeground(fgColor);
		shell.setBackgroundMode(SWT.INHERIT_DEFAULT);

		final Composite composite = new Composite(shell, SWT.NONE);
		GridLayout gl = new GridLayout(3, false);
		gl.marginLeft = SHELL_MARGIN;
		gl.marginTop = 0;
		gl.marginRight = SHELL_MARGIN;
		gl.marginBottom = SHELL_MARGIN;
		composite.setLayout(gl);

		shell.addListener(SWT.Resize, new Listener() {
			@Override
			public void handleEvent(Event e) {
				try {
					Rectangle rect = shell.getClientArea();

					// The width is kept at least 1 pixel, since an Image must have a positive
					// size.
					Image newImage = new Image(Display.getDefault(), Math.max(1, rect.width), rect.height);
					GC gc = new GC(newImage);

					gc.setForeground(bgFgGradient);
					gc.setBackground(bgBgGradient);
					gc.fillGradientRectangle(rect.x, rect.y, rect.width, rect.height, true);

					gc.setLineWidth(2);
					gc.setForeground(borderColor);
					// The 2-pixel border is inset by 1 pixel so that the whole line falls inside
					// the client area.
					gc.drawRectangle(rect.x + 1, rect.y + 1, rect.width - 2, rect.height - 2);
					gc.dispose();

					// This popup's old background is disposed only after the new one is set, so the
					// shell never points at a disposed image.
					Image oldImage = shell.getBackgroundImage();
					shell.setBackgroundImage(newImage);
					if (oldImage != null) {
						oldImage.dispose();
					}
				} catch (Exception err) {
					err.printStackTrace();
				}
			}
		});

		final Label imgLabel = new Label(composite, SWT.NONE);
		imgLabel.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING | GridData.VERTICAL_ALIGN_CENTER));

		imgLabel.setImage(getImageForSeverity(severity));

		final CLabel titleLabel = new CLabel(composite, SWT.WRAP);
		titleLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_CENTER));
		titleLabel.setText(title);
		titleLabel.setForeground(titleFgColor);
		Font f = titleLabel.getFont();
		FontData fd = f.getFontData()[0];
		fd.setHeight(12);
		titleLabel.setFont(new Font(display, fd));
		// Each font created here belongs to its label and is disposed with it.
		titleLabel.addDisposeListener(e -> titleLabel.getFont().dispose());

		final Label closeLabel = new Label(composite, SWT.NONE);
		closeLabel.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END | GridData.VERTICAL_ALIGN_CENTER));
		closeLabel.setImage(CLOSE_IMAGE);
		closeLabel.setToolTipText("Close Notification");
		closeLabel.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				if (e.getSource() instanceof Label) {
					Label label = (Label) e.getSource();
					Shell shell = label.getShell();
					// A manual close fades twice as fast as the timed one: one step every 50 ms.
					Display.getDefault().timerExec(FADE_TIMER / 2, createFadeOutRunnable(shell, FADE_TIMER / 2));
				}
			}
		});

		final Label separator = new Label(composite, SWT.SEPARATOR | SWT.HORIZONTAL);
		separator.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, true, true, 3, 1));
		separator.setBackground(borderColor);

		final Label text = new Label(composite, SWT.WRAP);
		Font tf = text.getFont();
		FontData tfd = tf.getFontData()[0];
		tfd.setHeight(9);
		text.setFont(new Font(display, tfd));
		text.addDisposeListener(e -> text.getFont().dispose());
		GridData gd = new GridData(GridData.FILL_BOTH);
		gd.horizontalSpan = 3;
		Rectangle primaryBounds = display.getPrimaryMonitor().getBounds();
		gd.widthHint = primaryBounds.width / WIDTH_DIV;
		text.setLayoutData(gd);

		text.setForeground(fgColor);
		text.setText(message);

		if (actions != null) {
			// Links appear in the map's iteration order.
			for (String action : actions.keySet()) {
				final Link actionLink = new Link(composite, SWT.WRAP);
				actionLink.setText("<A>" + action + "</A>");
				actionLink.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						// The action runs first, then the popup fades out.
						actions.get(action).run();
						Display.getDefault().timerExec(FADE_TIMER / 2, createFadeOutRunnable(shell, FADE_TIMER / 2));
					}
				});
			}
		}
		// pack gives the composite its preferred size, which the shell then takes on.
		composite.pack();

		Point size = composite.getSize();
		Rectangle r = separator.getBounds();
		// After pack, the separator is widened to the full popup width less 2 pixels on each side.
		r.x = 2;
		r.width = size.x - 4;
		separator.setBounds(r);
		shell.setSize(size.x, size.y);
		// addShell sets alpha to 0 before showing the shell, so the fade-in started by openShell
		// begins from fully transparent.
		addShell(shell);
		openShell(shell);
	}

	private static Shell createShellForPopUp(Display display) {
		Shell activeShell = display.getActiveShell();
		boolean isParentModal = activeShell != null && (activeShell.getStyle() & SWT.APPLICATION_MODAL) == SWT.APPLICATION_MODAL;
		int popupFlags = SWT.NO_TRIM | SWT.ON_TOP | SWT.NO_FOCUS;
		// if the current parent is modal we need to create the popup as a
		// child of the parent shell
		return isParentModal ? new Shell(activeShell, popupFlags) : new Shell(display, popupFlags);
	}

	private static Image getImageForSeverity(int severity) {
		switch (severity) {
		case IStatus.ERROR:
			return ERROR_IMAGE;
		case IStatus.WARNING:
			return WARNING_IMAGE;
		// Any severity other than ERROR or WARNING, such as OK or CANCEL, gets the info icon.
		default:
			return INFO_IMAGE;
		}
	}

	private static void addShell(final Shell shell) {
		if (!ACTIVE_SHELLS.isEmpty()) {
			int offset = shell.getBounds().height + SHELL_MARGIN;
			// Shells already shown move up by the new popup's height plus the margin. The list is
			// copied so that later changes to ACTIVE_SHELLS do not alter this move.
			Display.getDefault().timerExec(0, createMoveRunnable(new ArrayList<>(ACTIVE_SHELLS), offset, DIRECTION_UP));
		}

		Rectangle primaryBounds = shell.getDisplay().getPrimaryMonitor().getBounds();
		// With a 1920x1080 monitor at 0,0 and a 300x150 popup: x = 1920 - 305 = 1615, and y = 1080
		// - (150 + 5 + 80) = 845.
		int startX = primaryBounds.x + primaryBounds.width - (shell.getBounds().width + SHELL_MARGIN);
		int startY = primaryBounds.y + primaryBounds.height
				- (shell.getBounds().height + SHELL_MARGIN + MENU_OFFSET );

		shell.setLocation(startX, startY);

		shell.setAlpha(0);
		shell.setVisible(true);

		ACTIVE_SHELLS.add(shell);
	}

	private static void removeShell(final Shell shell) {
		int index = ACTIVE_SHELLS.indexOf(shell);

		// Only shells older than the removed one are above it. Index 0 has none, and -1 means the
		// shell is not in the list.
		if (index > 0) {
			int offset = shell.getBounds().height + SHELL_MARGIN;
			Display.getDefault().timerExec(0, createMoveRunnable(new ArrayList<>(ACTIVE_SHELLS.subList(0, index)), offset, DIRECTION_DOWN));
		}
		if (index != -1) {
			ACTIVE_SHELLS.remove(shell);
		}
		shell.dispose();
	}

	private static void openShell(Shell shell) {
		Display.getDefault().timerExec(FADE_TIMER, createFadeInRunnable(shell, FADE_TIMER));
		Display.getDefault().timerExec(DISPLAY_TIME, createFadeOutRunnable(shell, FADE_TIMER));
	}

	private static Runnable createMoveRunnable(List<Shell> shells, int offset, int direction) {
		// The move takes 8 steps, 60 ms apart, with the remainder added to the last step. For
		// example, an offset of 157 gives 7 steps of 19 and a last step of 24.
		int steps = 8;
		int stepLength = offset / steps;
		int remainder = offset % steps;

		return new Runnable() {
			private int step = 1;

			@Override
			public void run() {
				if (shells.isEmpty() || offset <= 0) {
					return;
				}
				for (Shell movingShell : shells) {
					if (movingShell.isDisposed()) {
						continue;
					}
					Point curLoc = movingShell.getLocation();
					int delta = (step == steps) ? stepLength + remainder : stepLength;
					movingShell.setLocation(curLoc.x, direction == DIRECTION_UP ? curLoc.y - delta : curLoc.y + delta);
					// curLoc is the position before this step. A shell whose top was already above
					// the screen is dropped from the list and disposed.
					if (curLoc.y < 0) { // moved off the top of the screen
						ACTIVE_SHELLS.remove(movingShell);
						movingShell.dispose();
					}
				}
				step++;
				if (step <= steps) {
					Display.getDefault().timerExec(MOVE_REFRESH_TIMER, this);
				}
			}
		};

	}

	private static Runnable createFadeInRunnable(Shell shell, int fadeTime) {
		return new Runnable() {
			@Override
			public void run() {
				try {
					if (shell == null) {
						return;
					}
					// A second fade runnable for the same shell, such as the timed one after a
					// manual close, ends here quietly.
					if (shell.isDisposed()) {
						return;
					}
					int cur = shell.getAlpha();
					cur += FADE_IN_STEP;
					// Alpha is clamped at FINAL_ALPHA, which also stops the rescheduling.
					if (cur > FINAL_ALPHA) {
						shell.setAlpha(FINAL_ALPHA);
					} else {
						shell.setAlpha(cur);
						Display.getDefault().timerExec(fadeTime, this);
					}
				} catch (Exception err) {
					err.printStackTrace();
				}
			}
		};
	}

	private static Runnable createFadeOutRunnable(Shell shell, int fadeTime) {
		return new Runnable() {
			@Override
			public void run() {
				try {
					if (shell == null) {
						return;
					}
					if (shell.isDisposed()) {
						return;
					}
					int alpha = shell.getAlpha();
					alpha -= FADE_OUT_STEP;
					// Fade-out goes from 220 down by 20 per step. When it reaches 0 the shell is
					// removed, and popups above it slide down.
					if (alpha <= 0) {
						shell.setAlpha(0);
						removeShell(shell);
					} else {
						shell.setAlpha(alpha);
						Display.getDefault().timerExec(fadeTime, this);
					}
				} catch (Exception err) {
					err.printStackTrace();
				}
			}
		};
	}

}
