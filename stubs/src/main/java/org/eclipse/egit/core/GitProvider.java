// Stand-in for EGit 0.8.3 (org.eclipse.egit.core): the Team repository provider type for Git (mapping is persisted by Team).
package org.eclipse.egit.core;

import org.eclipse.team.core.RepositoryProvider;

public class GitProvider extends RepositoryProvider {
  public static final String ID = "org.eclipse.egit.core.GitProvider";

  @Override
  public String getID() {
    return ID;
  }

  @Override
  public void configureProject() {
  }

  /**
   * Does nothing here, while EGit's GitProvider drops the project's Git data when the project is
   * unshared.
   */
  @Override
  public void deconfigure() {
  }
}
