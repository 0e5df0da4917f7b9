// Stand-in for JGit 0.8 (org.eclipse.jgit.lib): a 40-hex object id, equal by id.
package org.eclipse.jgit.lib;

public abstract class AnyObjectId {
  private final String id;

  AnyObjectId(String id) {
    this.id = id;
  }

  public final String name() {
    return id;
  }

  public final String getName() {
    return id;
  }

  public abstract ObjectId toObjectId();

  @Override
  public final boolean equals(Object o) {
    // Compares the stored text, so letter case matters here, unlike JGit's binary comparison.
    return o instanceof AnyObjectId && id.equals(((AnyObjectId) o).id);
  }

  @Override
  public final int hashCode() {
    return id.hashCode();
  }

  @Override
  public String toString() {
    return "AnyObjectId[" + id + "]";
  }
}
