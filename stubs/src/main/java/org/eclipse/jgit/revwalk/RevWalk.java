// Stand-in for JGit 0.8 (org.eclipse.jgit.revwalk): walks commits with `git rev-list`.
package org.eclipse.jgit.revwalk;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jgit.lib.AnyObjectId;
import org.eclipse.jgit.lib.Commit;
import org.eclipse.jgit.lib.GitProcess;
import org.eclipse.jgit.lib.Repository;

public class RevWalk implements Iterable<RevCommit> {
  private final Repository repo;
  private final List<RevCommit> starts = new ArrayList<RevCommit>();
  private final List<RevCommit> uninteresting = new ArrayList<RevCommit>();
  private boolean reverse;

  public RevWalk(Repository repo) {
    this.repo = repo;
  }

  public RevCommit parseCommit(AnyObjectId id) throws IOException {
    Commit c = repo.mapCommit(id.name());
    if (c == null) throw new IOException("Missing commit " + id.name());
    return new RevCommit(repo, c.getCommitId().name(), c);
  }

  public void markStart(RevCommit c) throws IOException {
    starts.add(c);
  }

  public void markUninteresting(RevCommit c) throws IOException {
    uninteresting.add(c);
  }

  public void reset() {
    starts.clear();
    uninteresting.clear();
    reverse = false;
  }

  public void sort(RevSort s) {
    reverse = s == RevSort.REVERSE;
  }

  /** True when base is tip or one of its ancestors. */
  public boolean isMergedInto(RevCommit base, RevCommit tip) throws IOException {
    GitProcess p = GitProcess.exec(repo, null, null, "merge-base", "--is-ancestor", base.name(), tip.name());
    if (p.exitCode > 1) p.check();
    return p.exitCode == 0;
  }

  /** Commits reachable from the starts but not from the uninteresting ones (git rev-list order). */
  public Iterator<RevCommit> iterator() {
    List<RevCommit> out = new ArrayList<RevCommit>();
    if (!starts.isEmpty()) {
      List<String> args = new ArrayList<String>(List.of("rev-list"));
      if (reverse) args.add("--reverse");
      for (RevCommit c : starts) args.add(c.name());
      for (RevCommit c : uninteresting) args.add("^" + c.name());
      args.add("--");
      try {
        for (String id : GitProcess.run(repo, args.toArray(new String[0])).split("\n")) {
          if (!id.isEmpty()) out.add(new RevCommit(repo, id, null));
        }
      } catch (IOException e) {
        // This stub throws UncheckedIOException; JGit's iterator wraps such failures in its
        // RevWalkException.
        throw new UncheckedIOException(e);
      }
    }
    return out.iterator();
  }
}
