/*
 * Routes Aria download callbacks to a ControlPresenter. setListener stores the target, which must
 * happen before any callback arrives, and completion and failure each pass the task to the
 * presenter's matching handler.
 */
package com.dorvonor.easyriding.car.controller;

import com.arialyy.aria.core.scheduler.AptNormalTaskListener;
import com.arialyy.aria.core.task.DownloadTask;

public final class ControlPresenter$$DownloadListenerProxy extends AptNormalTaskListener<DownloadTask> {

  private ControlPresenter presenter;

  @Override public void setListener(Object targetListener) {
    presenter = (ControlPresenter) targetListener;
  }

  /**
   * 下载完成回调
   */
  @Override public void onTaskComplete(DownloadTask task) {
    presenter.onDownloadComplete(task);
  }

  /**
   * 下载失败回调
   */
  @Override public void onTaskFail(DownloadTask task, Exception e) {
    presenter.onDownloadFailed(task);
  }
}
