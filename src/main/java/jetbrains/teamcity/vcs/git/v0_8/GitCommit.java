/*
 * Commit change set that also keeps the JGit repository the commit came from, so holders of the
 * set can reach that repository.
 */
package jetbrains.teamcity.vcs.git.v0_8;

import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.transport.RefSpec;
import org.eclipse.team.internal.core.subscribers.ActiveChangeSetManager;

public class GitCommit extends jetbrains.teamcity.vcs.git.GitCommit {
  private final Repository myGitRepo;

  public GitCommit(ActiveChangeSetManager manager, Repository repo, RevCommit commit, RefSpec spec) {
    super(manager, commit, spec);
    myGitRepo = repo;
  }

  public Repository getGitRepo() {
    return myGitRepo;
  }
}
