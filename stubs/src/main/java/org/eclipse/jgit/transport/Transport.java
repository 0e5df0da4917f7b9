// Stand-in for JGit 0.8 (org.eclipse.jgit.transport): fetch and push through `git fetch` / `git push --porcelain`.
package org.eclipse.jgit.transport;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.eclipse.jgit.lib.GitProcess;
import org.eclipse.jgit.lib.ProgressMonitor;
import org.eclipse.jgit.lib.Repository;

public class Transport {
  private final Repository local;
  private final URIish uri;
  private List<RefSpec> fetchSpecs = new ArrayList<RefSpec>();
  private boolean dryRun;

  private Transport(Repository local, URIish uri) {
    this.local = local;
    this.uri = uri;
  }

  /** remote: a remote name of the config (its first URL and its settings are used) or a URI / path. */
  public static Transport open(Repository local, String remote) throws URISyntaxException {
    RemoteConfig cfg = new RemoteConfig(local.getConfig(), remote);
    if (cfg.getURIs().isEmpty()) return open(local, new URIish(remote));
    Transport t = open(local, cfg.getURIs().get(0));
    t.applyConfig(cfg);
    return t;
  }

  public static Transport open(Repository local, URIish uri) {
    return new Transport(local, uri);
  }

  /** Takes the remote's fetch specs (used when fetch gets none); null changes nothing. */
  public void applyConfig(RemoteConfig cfg) {
    // Only the fetch specs are taken; JGit's applyConfig also takes the tag option, push specs,
    // upload and receive-pack programs and timeout.
    if (cfg != null) fetchSpecs = cfg.getFetchRefSpecs();
  }

  public void setDryRun(boolean dryRun) {
    this.dryRun = dryRun;
  }

  /** Updates local refs per the specs (monitor unused); a rejected (non-fast-forward) ref update is not an error. */
  public FetchResult fetch(ProgressMonitor monitor, Collection<RefSpec> toFetch) throws IOException {
    List<String> args = new ArrayList<String>(Arrays.asList("fetch", uri.toString()));
    if (dryRun) args.add(1, "--dry-run");
    for (RefSpec s : toFetch == null || toFetch.isEmpty() ? fetchSpecs : toFetch) args.add(s.toString());
    String before = GitProcess.run(local, "for-each-ref");
    GitProcess p = GitProcess.exec(local, null, null, args.toArray(new String[0]));
    if (p.exitCode != 0 && !p.err.contains("[rejected]")) p.check();
    if (!before.equals(GitProcess.run(local, "for-each-ref"))) local.fireRefsChanged();
    return new FetchResult();
  }

  /** Pushes each update on its own; rejections become statuses, failures to reach the remote throw. */
  public PushResult push(ProgressMonitor monitor, Collection<RemoteRefUpdate> toPush) throws IOException {
    PushResult result = new PushResult();
    boolean moved = false;
    try {
      // JGit reads null or an empty collection as the remote's configured push specs; here an
      // empty one pushes nothing.
      for (RemoteRefUpdate u : toPush) {
        String[] args = {"push", "--porcelain", dryRun ? "--dry-run" : "--porcelain", uri.toString(),
            (u.force ? "+" : "") + (u.newId == null ? "" : u.newId.name()) + ":" + u.remoteName};
        GitProcess p = GitProcess.exec(local, null, null, args);
        String line = null;
        for (String l : p.text().split("\n")) {
          if (l.length() > 1 && l.charAt(1) == '\t') line = l;
        }
        if (line == null) throw new IOException("git push to " + uri + " failed: " + p.err.trim());
        u.report(line);
        RemoteRefUpdate.Status s = u.getStatus();
        if (!dryRun && u.newId != null && u.trackingRef != null && (s == RemoteRefUpdate.Status.OK || s == RemoteRefUpdate.Status.UP_TO_DATE)
            && !u.newId.equals(local.resolve(u.trackingRef))) {
          GitProcess.run(local, "update-ref", "-m", "update by push", u.trackingRef, u.newId.name());
          moved = true;
        }
        result.add(u);
      }
    } finally {
      if (moved) local.fireRefsChanged();
    }
    return result;
  }

  /** src may be a ref or a raw id; the tracking ref is dst mapped through the first matching fetch spec. */
  public static Collection<RemoteRefUpdate> findRemoteRefUpdatesFor(Repository db, Collection<RefSpec> specs,
      Collection<RefSpec> fetchSpecs) throws IOException {
    List<RemoteRefUpdate> out = new ArrayList<RemoteRefUpdate>();
    for (RefSpec spec : specs) {
      // A wildcard spec is not expanded over local refs, as JGit does; its "*" source goes to
      // resolve as written.
      String dst = spec.getDestination() != null ? spec.getDestination() : spec.getSource();
      String tracking = null;
      for (RefSpec f : fetchSpecs == null ? new ArrayList<RefSpec>() : fetchSpecs) {
        if (tracking == null && f.matchSource(dst)) tracking = f.expandFromSource(dst).getDestination();
      }
      out.add(new RemoteRefUpdate(db, spec.getSource(), dst, spec.isForceUpdate(), tracking));
    }
    return out;
  }
}
