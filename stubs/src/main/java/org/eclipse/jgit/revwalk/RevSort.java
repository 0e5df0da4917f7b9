// Stand-in for JGit 0.8 (org.eclipse.jgit.revwalk): walk orders (NONE = git rev-list's default, newest first).
package org.eclipse.jgit.revwalk;

public enum RevSort {
  /**
   * Only NONE and REVERSE exist here; JGit also offers TOPO, COMMIT_TIME_DESC and BOUNDARY.
   */
  NONE, REVERSE
}
