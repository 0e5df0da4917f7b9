// Stand-in for JGit 0.8 (org.eclipse.jgit.lib): a ref, with the name asked for and the resolved name.
package org.eclipse.jgit.lib;

public class Ref {
  private final String origName;
  private final String name;
  private final ObjectId id;

  public Ref(String origName, String name, ObjectId id) {
    this.origName = origName;
    this.name = name;
    this.id = id;
  }

  /** The resolved (symbolic target) full name, e.g. refs/heads/master. */
  public String getName() {
    return name;
  }

  /** The name this ref was read as, e.g. HEAD. */
  public String getOrigName() {
    return origName;
  }

  /** Null for an unborn branch. */
  public ObjectId getObjectId() {
    return id;
  }

  @Override
  public String toString() {
    return "Ref[" + (origName.equals(name) ? "" : "(" + origName + ")") + name + "=" + (id == null ? "null" : id.name()) + "]";
  }
}
