/*
 * Contract for resolving a project's local and remote refs, and for listing the refs available,
 * either across the workspace or for one project.
 */
package jetbrains.teamcity.vcs.git;

import org.eclipse.core.resources.IProject;

/**
 * Which refs a project's changes go between, and the refs there are to choose from.
 */
public interface IGitWorkspace {
  /**
   * Same as {@code getRefSpec(project, true)}.
   */
  String[] getRefSpec(IProject project);

  /**
   * Two elements: the local ref, then the remote ref.
   */
  String[] getRefSpec(IProject project, boolean keepHead);

  String[] getAllLocalRefs();

  String[] getAllRemoteRefs();

  String[] getAllLocalRefs(IProject project);

  String[] getAllRemoteRefs(IProject project);

  boolean isAvailable();
}
