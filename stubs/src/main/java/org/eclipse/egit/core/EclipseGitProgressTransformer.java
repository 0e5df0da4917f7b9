// Stand-in for EGit 0.8.3 (org.eclipse.egit.core): passes JGit progress on to an Eclipse progress monitor.
package org.eclipse.egit.core;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jgit.lib.ProgressMonitor;

public class EclipseGitProgressTransformer implements ProgressMonitor {
  private final IProgressMonitor root;
  private SubMonitor tasks;
  private SubMonitor task;

  public EclipseGitProgressTransformer(IProgressMonitor monitor) {
    root = monitor == null ? new NullProgressMonitor() : monitor;
  }

  public void start(int totalTasks) {
    tasks = SubMonitor.convert(root, totalTasks);
  }

  public void beginTask(String title, int totalWork) {
    endTask();
    if (tasks == null) tasks = SubMonitor.convert(root, 1);
    tasks.subTask(title);
    task = tasks.newChild(1);
    task.setWorkRemaining(totalWork == UNKNOWN ? 1000 : totalWork);
  }

  public void update(int completed) {
    if (task != null) task.worked(completed);
  }

  public void endTask() {
    if (task != null) task.done();
    task = null;
  }

  public boolean isCancelled() {
    return root.isCanceled();
  }
}
