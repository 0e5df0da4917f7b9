// Stand-in for EGit 0.8.3 (org.eclipse.egit.core.project): ties a project to the Git repository at or above its location.
package org.eclipse.egit.core.project;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jgit.lib.Repository;

public class RepositoryMapping {
  /** One Repository per (canonical) .git folder for the whole JVM. */
  private static final Map<File, Repository> REPOSITORIES = new HashMap<File, Repository>();

  private final IProject project;
  private final Repository repository;
  private final File workDir; // as the workspace sees it (the project location is not canonicalized)
  private final String projectPath; // the project's folder relative to the work tree, "" or ending with '/'

  private RepositoryMapping(IProject project, Repository repository, File workDir, String projectPath) {
    this.project = project;
    this.repository = repository;
    this.workDir = workDir;
    this.projectPath = projectPath;
  }

  /** Null when the project has no location or no .git folder is at or above it, or the repository cannot be opened. */
  static RepositoryMapping find(IProject project) {
    IPath location = project.getLocation();
    if (location == null) return null;
    try {
      StringBuilder path = new StringBuilder();
      // Looks for a .git folder at the project's location and then in each parent folder, while
      // EGit reads the repository location it stored when the project was shared.
      for (File dir = location.toFile().getAbsoluteFile(); dir != null; dir = dir.getParentFile()) {
        File gitDir = new File(dir, ".git");
        if (gitDir.isDirectory()) return new RepositoryMapping(project, open(gitDir), dir, path.toString());
        path.insert(0, dir.getName() + "/");
      }
    } catch (IOException e) {
      // no usable repository: no mapping
    }
    return null;
  }

  private static Repository open(File gitDir) throws IOException {
    gitDir = gitDir.getCanonicalFile();
    synchronized (REPOSITORIES) {
      Repository repository = REPOSITORIES.get(gitDir);
      if (repository == null) {
        repository = new Repository(gitDir);
        REPOSITORIES.put(gitDir, repository);
      }
      return repository;
    }
  }

  public Repository getRepository() {
    return repository;
  }

  /** The resource's path relative to the work tree with '/' separators; "" for the work tree itself. */
  public String getRepoRelativePath(IResource resource) {
    String path = projectPath + resource.getProjectRelativePath().toString();
    return path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
  }

  public IContainer getContainer() {
    return project;
  }

  public File getWorkDir() {
    return workDir;
  }
}
