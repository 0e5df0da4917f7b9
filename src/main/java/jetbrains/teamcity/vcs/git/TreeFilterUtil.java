package jetbrains.teamcity.vcs.git;

import org.eclipse.jgit.treewalk.filter.AndTreeFilter;
import org.eclipse.jgit.treewalk.filter.TreeFilter;

/**
 * Static helper that combines JGit tree filters into one conjunction; the class cannot be
 * instantiated.
 */
public class TreeFilterUtil {
  private TreeFilterUtil() {
  }

  /**
   * A filter that includes a path only when every given filter does.
   */
  public static TreeFilter createAndFilter(TreeFilter[] filters) {
    // JGit rejects an array of fewer than two filters with IllegalArgumentException.
    return AndTreeFilter.create(filters);
  }
}
