// Stand-in for JGit 0.8 (org.eclipse.jgit.lib): an immutable object id.
package org.eclipse.jgit.lib;

public class ObjectId extends AnyObjectId {
  protected ObjectId(String id) {
    super(id);
  }

  public static boolean isId(String s) {
    // Null gives false here, where JGit's length check throws.
    return s != null && s.matches("[0-9a-fA-F]{40}");
  }

  public static ObjectId fromString(String s) {
    if (!isId(s)) throw new IllegalArgumentException("Invalid id: " + s);
    return new ObjectId(s.toLowerCase());
  }

  @Override
  public ObjectId toObjectId() {
    return this;
  }
}
