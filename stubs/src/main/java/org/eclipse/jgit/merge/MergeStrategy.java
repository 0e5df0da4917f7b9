// Stand-in for JGit 0.8 (org.eclipse.jgit.merge): the merge strategy the plug-in asks for.
package org.eclipse.jgit.merge;

import org.eclipse.jgit.lib.Repository;

public class MergeStrategy {
  /** Merges two commits when each path was changed on one side only (or alike on both). */
  public static final MergeStrategy SIMPLE_TWO_WAY_IN_CORE = new MergeStrategy();

  public Merger newMerger(Repository db) {
    return new Merger(db);
  }
}
