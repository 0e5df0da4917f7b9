// Stand-in for JGit 0.8 (org.eclipse.jgit.treewalk.filter): keeps a path and the paths under it.
package org.eclipse.jgit.treewalk.filter;

import org.eclipse.jgit.treewalk.TreeWalk;

public class PathFilter extends TreeFilter {
  private final String path;

  private PathFilter(String path) {
    this.path = path;
  }

  /** "a/b" keeps "a/b" and "a/b/c" but not "a/bc". */
  public static PathFilter create(String path) {
    while (path.endsWith("/")) path = path.substring(0, path.length() - 1);
    if (path.isEmpty()) throw new IllegalArgumentException("Empty path not permitted.");
    return new PathFilter(path);
  }

  @Override
  public boolean include(TreeWalk walker) {
    String p = walker.getPathString();
    // Unlike JGit, which also keeps parent trees such as "a" for "a/b", this stub rejects them.
    return p.equals(path) || p.startsWith(path + "/");
  }

  @Override
  public String toString() {
    return "PATH(\"" + path + "\")";
  }
}
