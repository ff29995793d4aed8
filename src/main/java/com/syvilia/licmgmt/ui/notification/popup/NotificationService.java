package com.syvilia.licmgmt.ui.notification.popup;

import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.progress.UIJob;

/**
 * The NotificationService class allow to enqueue Jobs with NotificiationPopups
 * and schedule them one by one. The delay between popups can be defined with
 * NOTIFICATION_DELAY.
 */
public class NotificationService {

  /**
   * Delay between scheduling two queued popup jobs.
   */
  private static int NOTIFICATION_DELAY = 5000;

  /**
   * Singleton instance.
   */
  private static NotificationService notificationService;

  /**
   * Jobs for notification popup.
   */
  private ConcurrentLinkedQueue<UIJob> jobQueue;

  /**
   * Indicator Job which checks and schedules queued popup jobs.
   */
  private Job notificationIndicator;

  /**
   * Constructor initializes the queue and notification indicator.
   */
  public NotificationService() {
    jobQueue = new ConcurrentLinkedQueue<>();

    notificationIndicator = new Job("Notification Indicator") {
      public boolean isStopped = false;

      @Override
      protected IStatus run(final IProgressMonitor monitor) {
        while (!jobQueue.isEmpty() && !isStopped && !monitor.isCanceled()) {
          // schedule() only queues the popup job, so the sleep below never blocks the display
          // thread.
          jobQueue.poll().schedule();
          try {
            // With 5000 ms, three queued popups start at 0 s, 5 s and 10 s; the indicator then
            // sleeps 5 s more before ending.
            Thread.sleep(NOTIFICATION_DELAY);
          } catch (InterruptedException e) {
            e.printStackTrace();
          }
        }
        return Status.OK_STATUS;
      }
    };
  }

  /**
   * Return singleton instance.
   * 
   * @return NotificationService
   */
  public static NotificationService getInstance() {
    if (notificationService == null) {
      notificationService = new NotificationService();
    }
    return notificationService;
  }

  /**
   * Stops the notification indicator from indicating incoming notifications.
   */
  public static void stopIndication() {
    if (notificationService != null && notificationService.notificationIndicator != null) {
      notificationService.notificationIndicator.cancel();
    }
  }

  /**
   * Adds a Notification to queue and eventually starts the
   * notificationIndicator Job.
   * 
   * @param title
   *          {@link String} Headline of the notification.
   * @param message
   *          {@link String} Notification message.
   * @param actions
   *          {@link Map<String, Runnable>} ActionName with runnable callback.
   * @param severity
   *          {@link Integer} Severity Value to allow to differentiate between
   *          information, warning and error.
   */
  public void addNotification(final String title, final String message, final Map<String, Runnable> actions,
      final int severity) {
    // A UIJob, so the popup is built on the SWT display thread, where widgets must be created.
    UIJob notificationJob = new UIJob(Display.getDefault(), "NotificationJob " + title) {
      @Override
      public IStatus runInUIThread(final IProgressMonitor monitor) {
        NotificationPopup.notify(title, message, actions, severity);
        return Status.OK_STATUS;
      }
    };
    // DECORATE is the lowest job priority, so popups yield to other pending work.
    notificationJob.setPriority(Job.DECORATE);
    // Queued before the indicator is scheduled, so a starting or already looping indicator picks
    // this entry up.
    jobQueue.add(notificationJob);

    if (notificationIndicator.getState() != Job.WAITING || notificationIndicator.getState() != Job.RUNNING
        || notificationIndicator.getState() != Job.SLEEPING) {
      // Scheduling a running job makes Eclipse run it once more after it finishes.
      notificationIndicator.schedule();
    }
  }
}
