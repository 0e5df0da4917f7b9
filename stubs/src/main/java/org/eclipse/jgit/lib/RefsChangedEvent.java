// Stand-in for JGit 0.8 (org.eclipse.jgit.lib): refs of a repository changed.
package org.eclipse.jgit.lib;

public class RefsChangedEvent {
  private final Repository repository;

  public RefsChangedEvent(Repository repository) {
    this.repository = repository;
  }

  public Repository getRepository() {
    return repository;
  }
}
