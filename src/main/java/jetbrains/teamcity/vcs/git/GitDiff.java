/*
 * Collects per-commit file changes in three lists that callers fill through the getters, which
 * hand out the live lists rather than copies. isEmpty and toString read all three.
 */
package jetbrains.teamcity.vcs.git;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Added, changed and removed files collected from commits. Lists, since a file touched by several
 * commits appears once per commit.
 */
public class GitDiff {
  private final ArrayList<GitDiffEntry> myAdded = new ArrayList<GitDiffEntry>();
  private final ArrayList<GitDiffEntry> myChanged = new ArrayList<GitDiffEntry>();
  private final ArrayList<GitDiffEntry> myRemoved = new ArrayList<GitDiffEntry>();

  public Collection<GitDiffEntry> getAdded() {
    return myAdded;
  }

  public Collection<GitDiffEntry> getChanged() {
    return myChanged;
  }

  public Collection<GitDiffEntry> getRemoved() {
    return myRemoved;
  }

  public boolean isEmpty() {
    return myAdded.isEmpty() && myChanged.isEmpty() && myRemoved.isEmpty();
  }

  @Override
  public String toString() {
    StringBuilder out = new StringBuilder();
    // Output groups A lines, then M, then D, one entry per line, for example "A /w/a.txt (c1)"
    // followed by a newline.
    append(out, "A", myAdded);
    append(out, "M", myChanged);
    append(out, "D", myRemoved);
    return out.toString();
  }

  private static void append(StringBuilder out, String mark, Collection<GitDiffEntry> entries) {
    for (GitDiffEntry entry : entries) {
      out.append(mark).append(' ').append(entry).append('\n');
    }
  }
}
