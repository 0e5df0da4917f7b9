// Stand-in for JGit 0.8 (org.eclipse.jgit.lib): progress callbacks of long operations.
package org.eclipse.jgit.lib;

public interface ProgressMonitor {
  int UNKNOWN = 0;

  void start(int totalTasks);

  void beginTask(String title, int totalWork);

  void update(int completed);

  void endTask();

  boolean isCancelled();
}
