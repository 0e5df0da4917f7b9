// Stand-in for JGit 0.8 (org.eclipse.jgit.lib): told when a repository's refs or index change.
package org.eclipse.jgit.lib;

public interface RepositoryListener {
  void refsChanged(RefsChangedEvent e);

  void indexChanged(IndexChangedEvent e);
}
