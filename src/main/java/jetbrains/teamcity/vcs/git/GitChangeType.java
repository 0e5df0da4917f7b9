/*
 * Plain enumeration of per-path change kinds, with no behaviour beyond the constants and their
 * declaration order.
 */
package jetbrains.teamcity.vcs.git;

/**
 * How a path differs between a commit and its parent.
 */
public enum GitChangeType {
  UNCHANGED, ADDED, DELETED, MODIFIED, FILE_MODE_CHANGED
}
