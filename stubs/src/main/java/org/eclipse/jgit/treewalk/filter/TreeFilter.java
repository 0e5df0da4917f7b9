// Stand-in for JGit 0.8 (org.eclipse.jgit.treewalk.filter): decides which paths a TreeWalk yields.
package org.eclipse.jgit.treewalk.filter;

import java.io.IOException;

import org.eclipse.jgit.treewalk.TreeWalk;

/**
 * Unlike JGit's TreeFilter, this stub has no ALL, shouldBeRecursive or clone.
 */
public abstract class TreeFilter {
  /** Paths whose mode or id differs between tree 0 and some other tree (every path when there is one tree). */
  public static final TreeFilter ANY_DIFF = new TreeFilter() {
    @Override
    public boolean include(TreeWalk walker) {
      int n = walker.getTreeCount();
      if (n == 1) return true;
      int m = walker.getFileMode(0).getBits();
      for (int i = 1; i < n; i++) {
        if (walker.getFileMode(i).getBits() != m || !walker.idEqual(i, 0)) return true;
      }
      return false;
    }

    @Override
    public String toString() {
      return "ANY_DIFF";
    }
  };

  public abstract boolean include(TreeWalk walker) throws IOException;
}
