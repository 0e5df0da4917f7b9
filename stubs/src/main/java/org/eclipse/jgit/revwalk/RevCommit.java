// Stand-in for JGit 0.8 (org.eclipse.jgit.revwalk): a commit met by a walk, parsed on first use.
package org.eclipse.jgit.revwalk;

import java.io.IOException;
import java.io.UncheckedIOException;

import org.eclipse.jgit.lib.Commit;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.Repository;

public class RevCommit extends ObjectId {
  private final Repository repo;
  private Commit commit;

  RevCommit(Repository repo, String id, Commit commit) {
    super(id);
    this.repo = repo;
    this.commit = commit;
  }

  private Commit parsed() {
    // Parses on first use; JGit needs the walk to parse the commit first, or these getters fail on
    // unparsed fields.
    if (commit == null) {
      try {
        commit = repo.mapCommit(this);
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
      if (commit == null) throw new IllegalStateException("Not a commit: " + name());
    }
    return commit;
  }

  public ObjectId getId() {
    return this;
  }

  @Override
  public ObjectId toObjectId() {
    return ObjectId.fromString(name());
  }

  public int getParentCount() {
    return parsed().getParentIds().length;
  }

  /** The first paragraph of the message on one line. */
  public String getShortMessage() {
    String m = parsed().getMessage();
    int end = m.indexOf("\n\n");
    return (end < 0 ? m : m.substring(0, end)).trim().replace('\n', ' ');
  }

  public PersonIdent getCommitterIdent() {
    return parsed().getCommitter();
  }

  public int getCommitTime() {
    return (int) (parsed().getCommitter().getWhen().getTime() / 1000);
  }

  public Commit asCommit(RevWalk walk) {
    return parsed();
  }

  @Override
  public String toString() {
    return "commit " + name();
  }
}
