// Stand-in for JGit 0.8 (org.eclipse.jgit.treewalk.filter): keeps a path only when every filter keeps it.
package org.eclipse.jgit.treewalk.filter;

import java.io.IOException;
import java.util.Arrays;

import org.eclipse.jgit.treewalk.TreeWalk;

public class AndTreeFilter extends TreeFilter {
  private final TreeFilter[] filters;

  private AndTreeFilter(TreeFilter[] filters) {
    this.filters = filters;
  }

  public static TreeFilter create(TreeFilter[] filters) {
    // A single filter is returned as it stands here, while JGit's create throws
    // IllegalArgumentException for fewer than two.
    return filters.length == 1 ? filters[0] : new AndTreeFilter(filters.clone());
  }

  @Override
  public boolean include(TreeWalk walker) throws IOException {
    for (TreeFilter f : filters) {
      if (!f.include(walker)) return false;
    }
    return true;
  }

  @Override
  public String toString() {
    return "AND" + Arrays.toString(filters);
  }
}
