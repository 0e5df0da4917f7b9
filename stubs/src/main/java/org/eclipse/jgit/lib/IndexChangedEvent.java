// Stand-in for JGit 0.8 (org.eclipse.jgit.lib): the index of a repository changed.
package org.eclipse.jgit.lib;

public class IndexChangedEvent {
  private final Repository repository;

  public IndexChangedEvent(Repository repository) {
    this.repository = repository;
  }

  public Repository getRepository() {
    return repository;
  }
}
