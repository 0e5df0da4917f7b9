/*
 * Finds the files of an Eclipse project that differ between the local Git branch and its
 * remote-tracking branch, and reports them as Team SyncInfo objects; it also serves file content
 * at a revision and pushes commits. tree and status call getDiff, which uses getInterestingChanges
 * to walk commits reachable from the head ref but not from the origin ref, and
 * collectCommitChanges to classify each changed path. fillInfoTree and status turn the resulting
 * GitDiff into BaseSyncInfo objects whose remote resource carries a GUID from getGUID. For
 * pushing, prepareContext stores refs, URI and the chosen commit id in a remote-run context under
 * repository-scoped keys, and commit reads them back, so prepareContext must have filled the same
 * context first.
 */
package jetbrains.teamcity.vcs.git.v0_8;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;

import jetbrains.buildServer.util.FileUtil;
import jetbrains.buildServer.util.StringUtil;
import jetbrains.teamcity.Constants;
import jetbrains.teamcity.core.Debug;
import jetbrains.teamcity.core.Util;
import jetbrains.teamcity.core.remote.ITCRemoterunContext;
import jetbrains.teamcity.core.remote.RemoteResource;
import jetbrains.teamcity.vcs.ITCCommitter;
import jetbrains.teamcity.vcs.ITCSyncInfo;
import jetbrains.teamcity.vcs.git.GitChangeType;
import jetbrains.teamcity.vcs.git.GitDiff;
import jetbrains.teamcity.vcs.git.GitDiffEntry;
import jetbrains.teamcity.vcs.git.ITCTeamProvider;
import jetbrains.teamcity.vcs.git.Messages;
import jetbrains.teamcity.vcs.git.TreeFilterUtil;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.core.runtime.Status;
import org.eclipse.egit.core.EclipseGitProgressTransformer;
import org.eclipse.egit.core.project.GitProjectData;
import org.eclipse.egit.core.project.RepositoryMapping;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jgit.lib.AnyObjectId;
import org.eclipse.jgit.lib.Commit;
import org.eclipse.jgit.lib.FileTreeEntry;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectLoader;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.Tree;
import org.eclipse.jgit.lib.TreeEntry;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.transport.FetchResult;
import org.eclipse.jgit.transport.PushResult;
import org.eclipse.jgit.transport.RefSpec;
import org.eclipse.jgit.transport.RemoteRefUpdate;
import org.eclipse.jgit.transport.Transport;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.eclipse.jgit.treewalk.filter.PathFilter;
import org.eclipse.jgit.treewalk.filter.TreeFilter;
import org.eclipse.team.core.Team;
import org.eclipse.team.core.TeamException;
import org.eclipse.team.core.synchronize.SyncInfo;
import org.eclipse.team.core.synchronize.SyncInfoTree;
import org.eclipse.team.core.variants.IResourceVariant;
import org.eclipse.team.core.variants.IResourceVariantComparator;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GitTeamProvider implements ITCTeamProvider {
  /**
   * Local names of the four context keys; the constructor adds a per-repository qualifier to each.
   */
  private static final String LOCAL_REF_KEY = "localRef";
  private static final String REMOTE_REF_KEY = "remoteRef";
  private static final String URI_KEY = "targetUri";
  private static final String LAST_COMMIT_KEY = "lastCommit";
  /**
   * Both compare methods return false and the comparison is two-way, so local and remote are never
   * judged equal here; BaseSyncInfo supplies its kind directly instead of letting SyncInfo compute
   * it.
   */
  private final IResourceVariantComparator myComparator = new IResourceVariantComparator() {
    public boolean compare(IResource local, IResourceVariant remote) {
      return false;
    }

    public boolean compare(IResourceVariant base, IResourceVariant remote) {
      return false;
    }

    public boolean isThreeWay() {
      return false;
    }
  };
  /**
   * Context keys that prepareContext writes and commit reads back.
   */
  private final QualifiedName myUriKey;
  private final QualifiedName myRemoteRefKey;
  private final QualifiedName myLocalRefKey;
  private final QualifiedName myLastCommitKey;

  private final Repository myGitRepo;
  private final IProject myProject;
  private final GitWorkspace myGitWorkspace = new GitWorkspace();

  /**
   * The qualifier is the plugin id joined to the repository's .git directory path, e.g.
   * "jetbrains.teamcity.core-/work/app/.git", so providers for different repositories can share
   * one context without overwriting each other's values.
   */
  public GitTeamProvider(GitSubscriber subscriber, IProject project, Repository gitRepo) {
    myGitRepo = gitRepo;
    myProject = project;
    String localName = myGitRepo.getDirectory().toString();
    myUriKey = new QualifiedName(String.format("%s-%s", "jetbrains.teamcity.core", localName), URI_KEY);
    myRemoteRefKey = new QualifiedName(String.format("%s-%s", "jetbrains.teamcity.core", localName), REMOTE_REF_KEY);
    myLocalRefKey = new QualifiedName(String.format("%s-%s", "jetbrains.teamcity.core", localName), LOCAL_REF_KEY);
    myLastCommitKey = new QualifiedName(String.format("%s-%s", "jetbrains.teamcity.core", localName), LAST_COMMIT_KEY);
  }

  public IProject getProject() {
    return myProject;
  }

  @Deprecated
  public void propertyChange(PropertyChangeEvent event) {
  }

  public Repository getGitRepo() {
    return myGitRepo;
  }


  /**
   * Returns the last slash-separated segment, e.g. "refs/remotes/origin/master" gives "master"; a
   * ref with no slash is returned unchanged.
   */
  private String getOriginBranch(String ref) {
    String[] tokens = ref.split("/");
    return tokens[tokens.length - 1];
  }

  /**
   * Builds a SyncInfoTree of outgoing changes under folder: one diff is computed, then
   * fillInfoTree runs once per change set, each pass with its own kind (addition, change,
   * deletion).
   */
  @Override
  public SyncInfoTree tree(@NotNull final IContainer folder, final int depth, @NotNull final IProgressMonitor monitor) throws TeamException {
    SyncInfoTree out = new SyncInfoTree();
    // beginInput batches the additions; endInput sits in finally so the batch is closed even when
    // computing the diff fails.
    out.beginInput();
    try {
      GitDiff diff = getDiff(new IResource[]{folder}, depth);
      // Working-tree root, the parent of the .git directory.
      File repoFolder = myGitRepo.getDirectory().getParentFile().getAbsoluteFile();
      File localFolder = Util.getLocation(folder).toFile();
      fillInfoTree(repoFolder, localFolder, out, SyncInfo.OUTGOING | SyncInfo.ADDITION, diff.getAdded(),
          monitor);
      fillInfoTree(repoFolder, localFolder, out, SyncInfo.OUTGOING | SyncInfo.CHANGE, diff.getChanged(),
          monitor);
      fillInfoTree(repoFolder, localFolder, out, SyncInfo.OUTGOING | SyncInfo.DELETION,
          diff.getRemoved(), monitor);
    } catch (final Exception e) {
      // Any failure, checked or not, reaches callers as a TeamException.
      throw new TeamException(Util.createStatus(e));
    } finally {
      out.endInput(monitor);
    }
    return out;
  }

  /**
   * Reports one file's state using DEPTH_ZERO, so only the file's exact repository path is
   * matched.
   */
  @Override
  public SyncInfo status(@NotNull final IFile file, @NotNull final IProgressMonitor monitor) throws TeamException {
    try {
      GitDiff diff = getDiff(new IResource[]{file}, IResource.DEPTH_ZERO);
      boolean added = !diff.getAdded().isEmpty();
      boolean changed = !diff.getChanged().isEmpty();
      boolean removed = !diff.getRemoved().isEmpty();
      String revision;
      int kind;
      // Added takes priority over changed, and changed over removed; the revision is that of the
      // first entry the chosen collection yields, which is the id of an unpushed commit that
      // touched the file.
      if (added) {
        revision = diff.getAdded().iterator().next().getRevision();
        kind = SyncInfo.OUTGOING | SyncInfo.ADDITION;
      } else if (changed) {
        revision = diff.getChanged().iterator().next().getRevision();
        kind = SyncInfo.OUTGOING | SyncInfo.CHANGE;
      } else if (removed) {
        revision = diff.getRemoved().iterator().next().getRevision();
        kind = SyncInfo.OUTGOING | SyncInfo.DELETION;
      } else {
        // No unpushed commit touches the file, so it is in sync and the literal revision "empty"
        // is used.
        revision = "empty";
        kind = SyncInfo.IN_SYNC;
      }
      return new BaseSyncInfo(file, kind, revision, getGUID(file));
    } catch (final IOException e) {
      throw new TeamException(Util.createStatus(e));
    }
  }

  /**
   * Reads the file as stored at the second refspec element, the origin ref that getDiff compares
   * against.
   */
  @Override
  public InputStream fetchRemoteContent(File file) throws TeamException {
    return fetchBlobContent(file, myGitWorkspace.getRefSpec(myProject, false)[1]);
  }

  /**
   * Reads the file at a caller-given revision, which may be a commit id taken from a diff entry.
   */
  @Override
  public InputStream fetchLocalContent(File file, String revision) throws TeamException {
    return fetchBlobContent(file, revision);
  }

  /**
   * Resolves revisionId to a commit and returns the blob for the file's path relative to the
   * working-tree root, loaded fully into memory. If the commit exists but has no file at that
   * path, for instance a file added only locally, an empty stream is returned. If the revision
   * does not resolve, the file on disk is returned, or an empty stream when it does not exist. The
   * timing marker is reported in finally, so every outcome is timed.
   */
  private InputStream fetchBlobContent(File file, String revisionId) throws TeamException {
    final Debug.TimestampMarker fetchMarker = Debug.getInstance().createMarker("jetbrains.teamcity.core/perfomance/vcs", "fetchBlobContent");
    try {
      try {
        final Commit commit = myGitRepo.mapCommit(revisionId);
        if (commit != null) {
          final Tree tree = commit.getTree();

          final File repoRootFolder = myGitRepo.getDirectory().getParentFile().getAbsoluteFile();
          final String resourceRepoPath = FileUtil.normalizeRelativePath(FileUtil.getRelativePath(repoRootFolder, file));
          final TreeEntry member = tree.findBlobMember(resourceRepoPath);
          // A missing member or a non-file entry both yield empty content.
          if (member instanceof FileTreeEntry) {
            final ObjectLoader reader = ((FileTreeEntry) member).openReader();
            return new ByteArrayInputStream(reader.getBytes());
          } else {
            return new ByteArrayInputStream(new byte[0]);
          }
        }
      } catch (IOException e) {
        throw new TeamException(Util.createStatus(e));
      }
      // no such commit: fall back to the file on disk
      try {
        if (file.exists()) {
          return new FileInputStream(file);
        } else {
          return new ByteArrayInputStream(new byte[0]);
        }
      } catch (Exception e) {
        throw new TeamException(Util.createStatus(e));
      }
    } finally {
      fetchMarker.report("");
    }
  }

  @Override
  public void dispose() {
  }

  /**
   * Adds every file changed by commit cc, relative to all its parents, that lies under one of the
   * resources to out. Each entry carries the absolute working-tree path and cc's id, so a path
   * touched by several unpushed commits is added once per commit. Resources whose project lacks
   * EGit project data or a repository mapping are logged and skipped.
   */
  static GitDiff collectCommitChanges(Repository repo, final Commit cc, final IResource[] resources, int depth, GitDiff out) throws IOException {
    for (IResource resource : resources) {
      final GitProjectData projectData = GitProjectData.get(resource.getProject());
      if (projectData == null) {
        Debug.getInstance().log("jetbrains.teamcity.core/debug/vcs", String.format("Could not get GitProjectData for %s", resource));
      } else {
        final RepositoryMapping mapping = projectData.getRepositoryMapping(resource.getProject());
        if (mapping == null) {
          Debug.getInstance().log("jetbrains.teamcity.core/debug/vcs", String.format("Could not get RepositoryMapping for %s", resource));
        } else {
          String repoPath = mapping.getRepoRelativePath(resource);
          ObjectId[] parentIds = cc.getParentIds();
          TreeWalk tw = new TreeWalk(repo);
          // An empty repo-relative path means the project sits at the repository root, so only
          // ANY_DIFF is applied; otherwise diffs are also restricted to the resource's path.
          if (StringUtil.isEmptyOrSpaces(repoPath)) {
            tw.setFilter(TreeFilter.ANY_DIFF);
          } else {
            tw.setFilter(TreeFilterUtil.createAndFilter(new TreeFilter[]{TreeFilter.ANY_DIFF, PathFilter.create(repoPath)}));
          }
          // Recursive walking yields individual files rather than subtree entries.
          tw.setRecursive(true);
          tw.reset();
          // Tree index 0 is the commit itself, followed by one tree per parent; for a root commit
          // nTrees is 1 and classifyChange sees a single tree. For a merge with two parents nTrees
          // is 3.
          tw.addTree(cc.getTreeId());
          int nTrees = parentIds.length + 1;
          for (ObjectId pid : parentIds) {
            Commit pc = repo.mapCommit(pid);
            tw.addTree(pc.getTreeId());
          }
          while (tw.next()) {
            String path = tw.getPathString();
            // Builds the absolute workspace path from the mapping's work directory and converts it
            // to native separators.
            String workspacePath = Util.toNativePath(String.format("%s/%s", mapping.getWorkDir(), path));
            // With DEPTH_ZERO only the resource's own path counts; any other depth accepts
            // everything below it.
            if (IResource.DEPTH_ZERO == depth) {
              if (!repoPath.equals(path)) {
                continue;
              }
            }
            // With an empty repoPath every path passes, since every string starts with "".
            if (!path.startsWith(repoPath)) {
              continue;
            }
            GitChangeType changeType = GitUtils.classifyChange(nTrees, tw);
            switch (changeType) {
              case UNCHANGED:
                continue;
              case ADDED:
                out.getAdded().add(new GitDiffEntry(workspacePath, cc.getCommitId().name()));
                continue;
              case DELETED:
                out.getRemoved().add(new GitDiffEntry(workspacePath, cc.getCommitId().name()));
                continue;
              case MODIFIED:
                out.getChanged().add(new GitDiffEntry(workspacePath, cc.getCommitId().name()));
                continue;
              case FILE_MODE_CHANGED:
                out.getChanged().add(new GitDiffEntry(workspacePath, cc.getCommitId().name()));
                continue;
              // Any change type not listed above aborts the walk with an IllegalStateException.
              default:
                throw new IllegalStateException("Unknown change type");
            }
          }
        }
      }
    }
    return out;
  }

  /**
   * Merges the changes of every unpushed commit into one GitDiff; if either ref of the refspec
   * does not resolve, getInterestingChanges returns null and the diff stays empty.
   */
  GitDiff getDiff(IResource[] resources, int depth) throws IOException {
    GitDiff out = new GitDiff();
    String[] spec = myGitWorkspace.getRefSpec(myProject, false);
    RevWalk changes = getInterestingChanges(myGitRepo, spec[0], spec[1]);
    if (changes != null) {
      for (RevCommit commit : changes) {
        // The RevCommit is converted to the Commit form that collectCommitChanges expects.
        collectCommitChanges(myGitRepo, commit.asCommit(changes), resources, depth, out);
        Debug.getInstance().log("jetbrains.teamcity.core/debug/vcs/detail", String.format("Found non-pushed commit: %s %s\n%s", commit.getCommitterIdent(), commit.getShortMessage(), out.toString()));
      }
    }
    return out;
  }

  /**
   * Walks from the head ref back to, but excluding, the origin ref.
   */
  static @Nullable RevWalk getInterestingChanges(Repository repo, String headRef, String originRef) throws IOException {
    return getInterestingChanges(repo, null, headRef, originRef);
  }

  /**
   * Same as above, but stops at lastInterestingId instead of at the origin ref when one is given.
   */
  static @Nullable RevWalk getInterestingChanges(Repository repo, @Nullable AnyObjectId lastInterestingId, String headRef, String originRef) throws IOException {
    return getInterestingChanges(repo, null, lastInterestingId, headRef, originRef);
  }

  /**
   * Marks start (default: head) as the walk start and finish (default: origin) as uninteresting,
   * so iterating the walk yields commits reachable from start but not from finish. Example: origin
   * at C1 and head at C3 with C2 and C3 on top gives C3 and C2. Null is returned whenever headRef
   * or originRef fails to resolve, even when explicit start and finish ids are passed.
   */
  static @Nullable RevWalk getInterestingChanges(Repository repo, @Nullable AnyObjectId start, @Nullable AnyObjectId finish, String headRef, String originRef) throws IOException {
    ObjectId headId = repo.resolve(headRef);
    ObjectId originId = repo.resolve(originRef);
    if ((headId != null) && (originId != null)) {
      RevWalk walk = new RevWalk(repo);
      RevCommit finishCommit;
      if (finish == null) {
        finishCommit = walk.parseCommit(originId);
      } else {
        finishCommit = walk.parseCommit(finish);
      }
      walk.reset();
      RevCommit startCommit;
      if (start == null) {
        startCommit = walk.parseCommit(headId);
      } else {
        startCommit = walk.parseCommit(start);
      }
      if (startCommit != null) {
        walk.markStart(startCommit);
        walk.markUninteresting(finishCommit);
        return walk;
      }
    }
    return null;
  }

  /**
   * Adds one BaseSyncInfo with the given kind for each entry whose absolute path begins with
   * folder's absolute path, resolving it to a workspace resource first. Entries outside folder,
   * entries with no matching resource, and resources that Team flags as ignored are logged and
   * skipped. The same result object is returned.
   */
  private SyncInfoTree fillInfoTree(File repoLocation, File folder, SyncInfoTree result, final int kind, final Collection<GitDiffEntry> collection, final IProgressMonitor monitor)
      throws CoreException {
    for (GitDiffEntry entry : collection) {
      File file = new File(entry.getAbsolutePath());
      if (file.getAbsolutePath().startsWith(folder.getAbsolutePath())) {
        IResource[] files = Util.findFiles(new String[]{file.getPath()}, monitor);
        if (files.length > 0 && !Team.isIgnoredHint(files[0])) {
          result.add(new BaseSyncInfo(files[0], kind, entry.getRevision(), getGUID(files[0])));
        } else {
          Debug.getInstance().log("jetbrains.teamcity.core/debug/vcs", String.format("Could not find resource for %s", file));
        }
      } else {
        Debug.getInstance().log("jetbrains.teamcity.core/debug/vcs/detail", String.format("%s is not under %s", file, folder));
      }
    }
    return result;
  }

  String getGUID(IResource file) {
    final GitProjectData projectData = GitProjectData.get(file.getProject());
    if (projectData == null) {
      Debug.getInstance().log("jetbrains.teamcity.core/debug/vcs", String.format("GitProjectData not found for %s", file));
      return null;
    }
    final RepositoryMapping mapping = projectData.getRepositoryMapping(file);
    if (mapping == null) {
      Debug.getInstance().log("jetbrains.teamcity.core/debug/vcs", String.format("RepositoryMapping not found for %s", file));
      return null;
    }
    String relativePath = mapping.getRepoRelativePath(file);
    final Repository repo = mapping.getRepository();
    try {
      final ObjectId baseCommit = repo.resolve(myGitWorkspace.getRefSpec(file.getProject(), false)[1]);
      if (baseCommit == null) {
        return null;
      }
      return String.format("jetbrains.git://%s||%s", baseCommit.getName(), relativePath);
    } catch (Exception e) {
      Debug.getInstance().log("jetbrains.teamcity.core/debug/vcs", String.format("Unexpected error for %s:\n%s", file, e));
      return null;
    }
  }

  /**
   * Inner class so that it can pass the provider's comparator to SyncInfo; base and remote
   * variants are null, and the kind fixed at construction overrides SyncInfo's own calculation.
   */
  class BaseSyncInfo extends SyncInfo implements ITCSyncInfo {
    private final int myKind;
    private final RemoteResource myRemoteResource;

    public BaseSyncInfo(IResource local, int kind, String revision, String guid) {
      super(local, null, null, myComparator);
      myKind = kind;
      // Revision and GUID live in the RemoteResource; the getters below delegate to it.
      myRemoteResource = new RemoteResource(local, revision, guid);
    }

    @Override
    public int getKind() {
      return myKind;
    }

    @Override
    public String getChangelist() {
      // Every entry reports the same fixed changelist name.
      return "<Default>";
    }

    @Override
    public RemoteResource getRemoteResource() {
      return myRemoteResource;
    }

    @Override
    public boolean isCopied() {
      return false;
    }

    @Override
    public URI getLocalURI() {
      return getRemoteResource().getLocalURI();
    }

    @Override
    public String getRemoteID() {
      return getRemoteResource().getRemoteID();
    }

    @Override
    public String getRevision() {
      return getRemoteResource().getRevision();
    }

    @Override
    public Date getRevisionDate(IProgressMonitor monitor) {
      // No revision date is available, so null is returned.
      return null;
    }
  }

  /**
   * Builds the refspec "<localRef>:<remoteRef>", opens a transport to targetUri with the
   * repository's config, and runs a real, not dry-run, fetch while reporting progress through the
   * Eclipse monitor. Every exception becomes a TeamException.
   */
  private FetchResult fetch(String targetUri, Repository repo, String localRef, String remoteRef, IProgressMonitor monitor) throws TeamException {
    try {
      final EclipseGitProgressTransformer gitSubMonitor = new EclipseGitProgressTransformer(monitor);
      final RefSpec refSpec = new RefSpec(String.format("%s:%s", localRef, remoteRef));
      final Transport transport = Transport.open(repo, targetUri);
      transport.applyConfig(GitUtils.getConfig(repo));
      transport.setDryRun(false);
      return transport.fetch(gitSubMonitor, Collections.singletonList(refSpec));
    } catch (Exception e) {
      throw new TeamException(Util.createStatus(e));
    }
  }

  /**
   * Adds one child status per remote ref update: OK becomes INFO, UP_TO_DATE becomes WARNING, and
   * any other state becomes ERROR. MultiStatus adopts its most severe child, so a single rejected
   * ref makes the whole result an error. The message pattern includes the remote's message only
   * when one was sent.
   */
  static IStatus processResult(PushResult result) {
    MultiStatus out = new MultiStatus("jetbrains.teamcity.core", IStatus.OK, Messages.GitTeamProvider_push_multistatus_header, null);
    for (RemoteRefUpdate refUpdate : result.getRemoteUpdates()) {
      RemoteRefUpdate.Status status = refUpdate.getStatus();
      String statusMessage;
      if (refUpdate.getMessage() == null) {
        statusMessage = String.format(Messages.GitTeamProvider_push_ok_message_pattern, refUpdate, status);
      } else {
        statusMessage = String.format(Messages.GitTeamProvider_push_information_message_pattern, refUpdate, status, refUpdate.getMessage());
      }
      if (RemoteRefUpdate.Status.OK == status) {
        out.add(Util.createStatus(IStatus.INFO, statusMessage));
      } else {
        if (RemoteRefUpdate.Status.UP_TO_DATE == status) {
          out.add(Util.createStatus(IStatus.WARNING, statusMessage));
        } else {
          out.add(Util.createStatus(IStatus.ERROR, statusMessage));
        }
      }
      Debug.getInstance().log("jetbrains.teamcity.core/debug/vcs", statusMessage);
    }
    return out;
  }

  /**
   * Nothing needs preparing before a run, so this does nothing.
   */
  @Override
  public void aboutToStart(@NotNull final ITCRemoterunContext context, @NotNull final IProgressMonitor monitor) throws TeamException {
  }

  /**
   * Nothing is checked; every context passes validation.
   */
  @Override
  public IStatus validate(@NotNull final ITCRemoterunContext context, @NotNull final IProgressMonitor monitor) throws TeamException {
    return Status.OK_STATUS;
  }

  /**
   * Reads the refs, URI and chosen commit id stored by prepareContext, fetches first so the local
   * ref reflects the remote, and then pushes. If localRef resolves to no commit, a CANCEL status
   * is returned. When the ref's tip is the chosen commit, everything is pushed with
   * CompletePushStrategy; otherwise PartialPushStrategy is used, e.g. the user chose C2 while the
   * tip is C3.
   */
  @Override
  public IStatus commit(@NotNull final ITCRemoterunContext context, @NotNull final String comment, @NotNull final IProgressMonitor monitor) throws TeamException, ITCCommitter.ValidationException {
    try {
      String localRef = (String) context.get(myLocalRefKey);
      String remoteRef = (String) context.get(myRemoteRefKey);
      String uri = (String) context.get(myUriKey);
      String commitToPush = (String) context.get(myLastCommitKey);
      fetch(uri, myGitRepo, localRef, remoteRef, monitor);
      Commit lastHeadCommit = myGitRepo.mapCommit(localRef);
      if (lastHeadCommit == null) {
        return Util.createStatus(IStatus.CANCEL, Messages.GitTeamProvider_no_commits_at_all_error_message);
      } else {
        CompletePushStrategy pushStrategy;
        if (lastHeadCommit.getCommitId().name().equals(commitToPush)) {
          pushStrategy = new CompletePushStrategy(myGitRepo, localRef, remoteRef, uri, commitToPush);
        } else {
          pushStrategy = new PartialPushStrategy(myGitRepo, localRef, remoteRef, uri, commitToPush);
        }
        Debug.getInstance().log("jetbrains.teamcity.core/debug/vcs", String.format("using %s for pushing", pushStrategy.getClass().getSimpleName()));
        PushResult result = pushStrategy.push(comment, monitor);
        return processResult(result);
      }
    } catch (TeamException e) {
      throw e;
    } catch (ITCCommitter.ValidationException e) {
      throw e;
    } catch (Exception e) {
      throw new TeamException(Util.createStatus(e));
    }
  }

  /**
   * Stores the chosen commit's id, refspec source and destination, and the "origin" remote URL in
   * the context under this repository's keys for commit to read. Exceptions are only logged, so
   * the context may be left partly filled.
   */
  @Deprecated
  public void prepareContext(ITCRemoterunContext context, GitCommit latestCommit) {
    Debug.TimestampMarker fullMarker = Debug.getInstance().createMarker("jetbrains.teamcity.core/perfomance/vcs", String.format("%s.prepare()", getClass().getSimpleName()));
    try {
      String localRef = latestCommit.getRefSpec().getSource();
      String remoteRef = latestCommit.getRefSpec().getDestination();
      String uri = latestCommit.getGitRepo().getConfig().getString("remote", "origin", "url");
      context.put(myLastCommitKey, latestCommit.id());
      context.put(myLocalRefKey, localRef);
      context.put(myRemoteRefKey, remoteRef);
      context.put(myUriKey, uri);
      Debug.getInstance().log("jetbrains.teamcity.core/debug/vcs", String.format("Keep latest commit for push: ObjectId=%s, Source=%s, Destination=%s, UriIsh=%s", latestCommit.getCommit().getId(), localRef, remoteRef, uri));
    } catch (Exception e) {
      Debug.getInstance().log("jetbrains.teamcity.core/debug/vcs", e);
    }
    fullMarker.report("");
  }

  /**
   * Collects the entries' absolute paths into a set, so duplicates collapse and the array's order
   * is unspecified.
   */
  static String[] toPaths(Collection<GitDiffEntry> entries) {
    final HashSet<String> out = new HashSet<String>(entries.size());
    for (GitDiffEntry entry : entries) {
      out.add(entry.getAbsolutePath());
    }
    return out.toArray(new String[out.size()]);
  }

  /**
   * Merges the paths of all three change sets, so a path present in several appears once, and
   * resolves them to workspace resources without progress reporting.
   */
  static IResource[] toResource(GitDiff diff) throws CoreException {
    final HashSet<String> all = new HashSet<String>();
    all.addAll(Arrays.asList(toPaths(diff.getAdded())));
    all.addAll(Arrays.asList(toPaths(diff.getChanged())));
    all.addAll(Arrays.asList(toPaths(diff.getRemoved())));
    return Util.findFiles(all.toArray(new String[all.size()]), Constants.NULL_PROGRESS_MONITOR);
  }
}
