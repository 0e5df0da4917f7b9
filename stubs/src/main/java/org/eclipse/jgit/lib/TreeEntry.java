// Stand-in for JGit 0.8 (org.eclipse.jgit.lib): an entry of a tree.
package org.eclipse.jgit.lib;

public abstract class TreeEntry {
  private final Repository repo;
  private final ObjectId id;
  private final String name;

  TreeEntry(Repository repo, ObjectId id, String name) {
    this.repo = repo;
    this.id = id;
    this.name = name;
  }

  public Repository getRepository() {
    return repo;
  }

  public ObjectId getId() {
    return id;
  }

  @Override
  public String toString() {
    return name + " " + id.name();
  }
}
