// Stand-in for EGit 0.8.3 (org.eclipse.egit.core.project): Git data of a project shared with GitProvider.
package org.eclipse.egit.core.project;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.egit.core.GitProvider;
import org.eclipse.team.core.RepositoryProvider;

public class GitProjectData {
  private final IProject project;
  private RepositoryMapping mapping;
  private boolean searched;

  private GitProjectData(IProject project) {
    this.project = project;
  }

  /** Null unless the project is accessible and shared with GitProvider (checked on every call). */
  public static GitProjectData get(IProject project) {
    if (project == null || !project.isAccessible() || RepositoryProvider.getProvider(project, GitProvider.ID) == null) return null;
    // A new object is made on every call, so the repository search runs again for each one; EGit
    // keeps one cached object per project.
    return new GitProjectData(project);
  }

  /** The mapping of the resource's project; null for other projects or when no .git folder is at or above it. */
  public synchronized RepositoryMapping getRepositoryMapping(IResource resource) {
    if (!project.equals(resource.getProject())) return null;
    if (!searched) {
      mapping = RepositoryMapping.find(project);
      searched = true;
    }
    return mapping;
  }
}
