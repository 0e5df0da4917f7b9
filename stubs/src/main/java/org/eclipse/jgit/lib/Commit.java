// Stand-in for JGit 0.8 (org.eclipse.jgit.lib): a commit read from `git cat-file commit`, or one being built.
package org.eclipse.jgit.lib;

import java.util.ArrayList;
import java.util.List;

public class Commit {
  private final Repository repo;
  private ObjectId commitId;
  private ObjectId treeId;
  private Tree tree;
  private ObjectId[] parentIds;
  private PersonIdent author;
  private PersonIdent committer;
  private String message;

  public Commit(Repository repo, ObjectId[] parentIds) {
    this.repo = repo;
    this.parentIds = parentIds;
  }

  /** Parses the raw commit text. */
  Commit(Repository repo, ObjectId id, String raw) {
    this(repo, null);
    commitId = id;
    int end = raw.indexOf("\n\n");
    message = end < 0 ? "" : raw.substring(end + 2);
    List<ObjectId> parents = new ArrayList<ObjectId>();
    // Only the tree, parent, author and committer headers are read, so an encoding header is
    // ignored; JGit's Commit keeps that encoding and uses it for the message.
    for (String l : (end < 0 ? raw : raw.substring(0, end)).split("\n")) {
      if (l.startsWith("tree ")) treeId = ObjectId.fromString(l.substring(5));
      else if (l.startsWith("parent ")) parents.add(ObjectId.fromString(l.substring(7)));
      else if (l.startsWith("author ")) author = PersonIdent.parse(l.substring(7));
      else if (l.startsWith("committer ")) committer = PersonIdent.parse(l.substring(10));
    }
    parentIds = parents.toArray(new ObjectId[0]);
  }

  public ObjectId getCommitId() {
    return commitId;
  }

  public void setCommitId(ObjectId id) {
    commitId = id;
  }

  public ObjectId getTreeId() {
    return treeId;
  }

  public Tree getTree() {
    if (tree == null && treeId != null) tree = new Tree(repo, treeId);
    return tree;
  }

  public void setTree(Tree t) {
    tree = t;
    treeId = t.getId();
  }

  public ObjectId[] getParentIds() {
    return parentIds;
  }

  public void setParentIds(ObjectId[] ids) {
    parentIds = ids;
  }

  public PersonIdent getAuthor() {
    return author;
  }

  public void setAuthor(PersonIdent p) {
    author = p;
  }

  public PersonIdent getCommitter() {
    return committer;
  }

  public void setCommitter(PersonIdent p) {
    committer = p;
  }

  public String getMessage() {
    return message;
  }

  public void setMessage(String m) {
    message = m;
  }

  @Override
  public String toString() {
    return "Commit[" + (commitId == null ? "<new>" : commitId.name()) + " " + author + "]";
  }
}
