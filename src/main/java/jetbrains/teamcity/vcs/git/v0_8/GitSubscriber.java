/*
 * Connects Git-mapped Eclipse projects to the Eclipse Team three-way synchronization framework and
 * to the TeamCity remote-run commit flow. A single shared instance keeps three things: a lazily
 * built root set, a cache of team providers keyed by repository directory, and one background
 * refresh job. Repository ref or index changes, two preference changes and refresh requests all
 * schedule that job; it refreshes the remote tree and rebuilds the Git commit change sets. The
 * remote tree turns provider status into variants carrying kind, revision and GUID, stored as
 * bytes in the synchronizer. Sync infos compare by those kind flags rather than by content.
 * collectOutOfSync and prepare walk commits from the latest known commit against the configured
 * ref pair, and doDelayedCommit asks every cached provider to commit.
 */
package jetbrains.teamcity.vcs.git.v0_8;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

import jetbrains.buildServer.util.CollectionsUtil;
import jetbrains.buildServer.util.Converter;
import jetbrains.teamcity.Activator;
import jetbrains.teamcity.core.Debug;
import jetbrains.teamcity.core.ProjectStateDispatcher;
import jetbrains.teamcity.core.Util;
import jetbrains.teamcity.core.remote.IRemoteRunSessionData;
import jetbrains.teamcity.core.remote.ITCRemoterunContext;
import jetbrains.teamcity.core.remote.ITCResourceContentProvider;
import jetbrains.teamcity.core.remote.RemoteResource;
import jetbrains.teamcity.core.remote.RemoteRunManager2;
import jetbrains.teamcity.vcs.ITCCommitter;
import jetbrains.teamcity.vcs.ITCSyncInfo;
import jetbrains.teamcity.vcs.TCWorkspaceChangeSetManager;
import jetbrains.teamcity.vcs.git.GitCommitResourceMapping;
import jetbrains.teamcity.vcs.git.ITCTeamProvider;
import jetbrains.teamcity.vcs.git.Messages;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.resources.mapping.ResourceMapping;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.ISafeRunnable;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.core.runtime.SafeRunner;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.egit.core.GitProvider;
import org.eclipse.egit.core.project.GitProjectData;
import org.eclipse.egit.core.project.RepositoryMapping;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.util.SafeRunnable;
import org.eclipse.jgit.lib.Commit;
import org.eclipse.jgit.lib.IndexChangedEvent;
import org.eclipse.jgit.lib.RefsChangedEvent;
import org.eclipse.jgit.lib.RepositoryListener;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevSort;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.team.core.RepositoryProvider;
import org.eclipse.team.core.TeamException;
import org.eclipse.team.core.synchronize.FastSyncInfoFilter;
import org.eclipse.team.core.synchronize.SyncInfo;
import org.eclipse.team.core.synchronize.SyncInfoSet;
import org.eclipse.team.core.synchronize.SyncInfoTree;
import org.eclipse.team.core.variants.CachedResourceVariant;
import org.eclipse.team.core.variants.IResourceVariant;
import org.eclipse.team.core.variants.IResourceVariantComparator;
import org.eclipse.team.core.variants.ThreeWayRemoteTree;
import org.eclipse.team.core.variants.ThreeWaySubscriber;
import org.eclipse.team.core.variants.ThreeWaySynchronizer;
import org.eclipse.team.internal.core.IRepositoryProviderListener;
import org.eclipse.team.internal.core.RepositoryProviderManager;
import org.eclipse.team.internal.core.subscribers.ActiveChangeSet;
import org.eclipse.team.internal.core.subscribers.ActiveChangeSetManager;
import org.eclipse.team.internal.core.subscribers.ChangeSet;
import org.eclipse.team.ui.synchronize.ISynchronizeManager;
import org.jetbrains.annotations.NotNull;

/**
 * Git subscriber implementation.
 */
public class GitSubscriber extends ThreeWaySubscriber implements ITCCommitter,
    ProjectStateDispatcher.IProjectStateChangedListener, IPropertyChangeListener {
  /**
   * Name of subscriber. generated sync info will return this result on
   * getSubscriber().getName()
   */
  static final String NAME = "Git";
  /**
   * Synchronizer identification.
   */
  private final static String SYNCHRONIZER_ID = String.format("workspace-sync-%s", NAME);

  /**
   * Shared instance created by getInstance under the class lock; dispose sets it back to null, so
   * the next getInstance call builds a fresh subscriber.
   */
  private static GitSubscriber ourInstance;

  /**
   * Returns singleton instance.
   */
  public static synchronized GitSubscriber getInstance() {
    if (null == ourInstance) {
      // Initialize providers.
      GitProvider.getAllProviderTypeIds();

      // create shared subscriber.
      ourInstance = new GitSubscriber();
    }

    return ourInstance;
  }

  /**
   * Special comparator for remote tree. Rules
   * <br>
   * 1. local is compared by taking the remote variant of the resource and
   * checking whether it has outgoing changes. 2. remote is equal to base
   * unless the remote has incoming changes.
   */
  private final IResourceVariantComparator myComparator = new IResourceVariantComparator() {
    /**
     * @see org.eclipse.team.core.variants.IResourceVariantComparator#compare(org.eclipse.core.resources.IResource,
     *      org.eclipse.team.core.variants.IResourceVariant)
     */
    public boolean compare(final IResource local,
        final IResourceVariant base) {
      // Local-versus-base comparison looks up the remote variant for the resource and treats them
      // as equal only when a variant exists and its kind lacks the OUTGOING bit; a missing variant
      // or a failed lookup counts as different.
      GitRemoteResource remote = getRemote(local);
      return remote != null && !remote.hasOutgoingChange();
    }

    /**
     * @see org.eclipse.team.core.variants.IResourceVariantComparator#compare(org.eclipse.team.core.variants.IResourceVariant,
     *      org.eclipse.team.core.variants.IResourceVariant)
     */
    public boolean compare(final IResourceVariant base,
        final IResourceVariant remote) {
      // The base variant is ignored: base and remote are equal unless the stored kind has the
      // INCOMING bit. The cast relies on the remote tree only producing GitRemoteResource
      // variants.
      return !((GitRemoteResource) remote).hasIncomingChange();
    }

    /**
     * @see org.eclipse.team.core.variants.IResourceVariantComparator#isThreeWay()
     */
    public boolean isThreeWay() {
      // Returning true makes the framework use base comparisons, so both comparison methods above
      // are consulted.
      return true;
    }

    // A TeamException is logged and turned into null, which the local comparison reads as "not in
    // sync".
    private GitRemoteResource getRemote(final IResource local) {
      try {
        return (GitRemoteResource) getRemoteTree().getResourceVariant(local);
      } catch (TeamException e) {
        Debug.getInstance().log("jetbrains.teamcity.core/debug/vcs", e);
      }
      return null;
    }
  };

  /**
   * Git workspace provide an abstraction to work with git projects mapped to
   * resources.
   */
  private final GitWorkspace myGitWorkspace = new GitWorkspace();

  /**
   * Null until roots() first runs; afterwards only ever replaced as a whole array by addRoot and
   * removeRoot while holding this object's lock.
   */
  private IResource[] myRoots;

  /**
   * Delegates to the private constructor with a synchronizer keyed by "jetbrains.teamcity.core"
   * and "workspace-sync-Git", then registers the provider-mapping listener and builds the refresh
   * job.
   */
  public GitSubscriber() {
    this(new ThreeWaySynchronizer(
        new QualifiedName("jetbrains.teamcity.core", SYNCHRONIZER_ID)));
    // When a project becomes mapped to any repository provider, it becomes a root only if a Git
    // team provider can be built for it; unmapping removes the project unconditionally. Failures
    // in either callback are only logged.
    RepositoryProviderManager.getInstance().addListener(
        new IRepositoryProviderListener() {
          public void providerMapped(final RepositoryProvider provider) {
            final IProject project = provider.getProject();
            SafeRunnable.run(new ISafeRunnable() {
              public void handleException(Throwable exception) {
                Debug.getInstance().log("jetbrains.teamcity.core/debug/vcs",
                    exception);
              }

              public void run() throws Exception {
                final ITCTeamProvider teamProvider =
                    getTeamProvider(project);
                if (null != teamProvider) {
                  // Before roots() has run this is a no-op, because the later lazy scan will pick
                  // the project up.
                  addRoot(project);
                }
              }
            });
          }

          public void providerUnmapped(final IProject project) {
            SafeRunner.run(new ISafeRunnable() {
              public void run() throws Exception {
                removeRoot(project);
              }

              public void handleException(Throwable exception) {
                Debug.getInstance().log("jetbrains.teamcity.core/debug/vcs",
                    exception);
              }
            });

          }
        });

    // One job instance is shared by every trigger (ref and index listeners, preference changes,
    // refresh), so repeated triggers reschedule the same job rather than creating new work items.
    myRefreshSchedule = new Job(Messages.GitSubscriber_branch_switching_job_title) {
      protected IStatus run(IProgressMonitor monitor) {
        final Debug.TimestampMarker fullmarker = Debug.getInstance().createMarker("jetbrains.teamcity.core/perfomance/vcs", "Git Refresh Job");
        try {

          final Debug.TimestampMarker flushMarker = fullmarker.createChild();
          // Refreshes the remote tree for all current roots at infinite depth; this drives
          // fetchVariant below and stores each resulting variant's bytes.
          getRemoteTree().refresh(roots(), IResource.DEPTH_INFINITE, monitor);
          flushMarker.report(String.format("%d roots flushed", roots().length));

          final Debug.TimestampMarker commitsFlushMarker = fullmarker.createChild();
          // The commit change sets are flushed here and rebuilt by initializeSets further down,
          // after the remote tree has been refreshed.
          getChangeSetManager().flush(monitor);
          commitsFlushMarker.report("Git commits flushed");

          final Debug.TimestampMarker refreshMarker = fullmarker.createChild();
          refreshMarker.report(String.format("%d roots refreshed", roots().length));

          final Debug.TimestampMarker loadCommits = fullmarker.createChild();
          getChangeSetManager().initializeSets();
          loadCommits.report("commits loaded");
        } catch (Exception e) {
          // Any failure becomes the job's result status; the finally block still reports the
          // overall timing marker.
          return Util.createStatus(e);
        } finally {
          fullmarker.report("");
        }
        return Status.OK_STATUS;
      }

      // Claiming the synchronize-operation family lets Team UI code that tracks or waits on that
      // family see this refresh job.
      public boolean belongsTo(Object family) {
        if (ISynchronizeManager.FAMILY_SYNCHRONIZE_OPERATION.equals(family)) {
          return true;
        }
        return super.belongsTo(family);
      }
    };
  }

  /**
   * The remote tree is created here so createRemoteTree, called by the superclass, returns this
   * same instance. The project-state and preference-store listeners registered here are the ones
   * dispose removes.
   */
  private GitSubscriber(final ThreeWaySynchronizer synchronizer) {
    super(synchronizer);
    myRemoteTree = new GitRemoteTree(this);
    ProjectStateDispatcher.getInstance().addListener(this);
    Activator.getDefault().getPreferenceStore().addPropertyChangeListener(this);
  }

  /**
   * Unregisters the preference and project-state listeners, cancels any pending refresh, and
   * clears the singleton.
   */
  public void dispose() {
    Activator.getDefault().getPreferenceStore().removePropertyChangeListener(this);
    ProjectStateDispatcher.getInstance().removeListener(this);
    myRefreshSchedule.cancel();
    ourInstance = null;
  }

  public void propertyChange(PropertyChangeEvent event) {
    // Only the local and remote ref preferences trigger a refresh; every other preference change
    // is ignored.
    if ("jetbrains.teamcity.vcs.git.localref".equals(event.getProperty()) || "jetbrains.teamcity.vcs.git.remoteref".equals(event.getProperty())) {
      // When ref field is changed we need to refresh subscriber all roots locally and
      // reinit workspace changes.
      myRefreshSchedule.schedule();
    }
  }

  /**
   * @see org.eclipse.team.core.variants.ThreeWaySubscriber#createRemoteTree()
   */
  protected ThreeWayRemoteTree createRemoteTree() {
    // Returns the tree built in the constructor, so the framework and this class work on one
    // shared tree.
    return myRemoteTree;
  }

  /**
   * @see org.eclipse.team.core.subscribers.Subscriber#getResourceVariant(org.eclipse.core.resources.IResource,
   *      byte[])
   */
  public IResourceVariant getResourceVariant(final IResource resource,
      final byte[] bytes) throws TeamException {
    // The byte array is ignored; every variant requested this way is a GitLocalResource for the
    // resource.
    return new GitLocalResource(resource);
  }

  /**
   * @see org.eclipse.team.core.subscribers.Subscriber#getName()
   */
  public String getName() {
    return GitSubscriber.NAME;
  }

  /**
   * @see org.eclipse.team.core.subscribers.Subscriber#roots()
   */
  public synchronized IResource[] roots() {
    // Built lazily on first call. initRoot calls the synchronized addRoot, which re-enters this
    // object's monitor, so no deadlock occurs. The scan starts from an empty array, so it is not
    // repeated even if no project maps to Git.
    if (null == myRoots) {
      myRoots = new IResource[0];
      IProject[] projects =
          ResourcesPlugin.getWorkspace().getRoot().getProjects();

      for (IProject project : projects) {
        // getTeamProvider also caches the provider and attaches the repository listener, so the
        // scan registers those as a side effect.
        ITCTeamProvider provider = getTeamProvider(project);

        if (null != provider) {
          initRoot(project);
        }
      }
    }

    return myRoots;
  }

  /**
   * A failure for one project is logged and swallowed so the roots() scan continues with the
   * remaining projects.
   */
  private void initRoot(final IProject project) {
    try {
      addRoot(project);
    } catch (Exception e) {
      Debug.getInstance().log("jetbrains.teamcity.core/debug/vcs",
          String.format("Could not initialize \"%s\": %s", project, e.getMessage()));
      Debug.getInstance().log("jetbrains.teamcity.core/debug/vcs", e);
    }
  }

  /**
   * @see org.eclipse.team.core.subscribers.Subscriber#collectOutOfSync(IResource[],
   *      int, org.eclipse.team.core.synchronize.SyncInfoSet,
   *      org.eclipse.core.runtime.IProgressMonitor)
   */
  public void collectOutOfSync(final IResource[] resources, final int depth,
      final SyncInfoSet set, final IProgressMonitor monitor) {
    // beginInput batches all additions to the set; the finally block guarantees the matching
    // endInput, including on the early returns below.
    set.beginInput();
    try {
      // NOTE: to outline out of sync - we are taking latest commit of the
      // resources and walk the commits between it and the configured ref spec.
      // Failures are only logged, nothing is thrown from here.

      // 1. get latest resource commit.
      GitCommit[] gitCommits = getCommits(resources);
      // Picks the commit with the newest date; null here means there were no commits at all.
      GitCommit latestCommit = getLatestCommit(gitCommits);
      if (null == latestCommit) {
        Debug.getInstance().log("jetbrains.teamcity.core/debug/vcs", String.format("Could not get latest commit from \"%s\"",  Arrays.toString(gitCommits)));
        return;
      }

      // 2. map it in the repository
      GitTeamProvider gitTeamProvider = getProvider();
      // getProvider returns the first cached provider, so this repository is that provider's,
      // whichever projects the resources belong to.
      Commit rawGitCommit = gitTeamProvider.getGitRepo().mapCommit(latestCommit.id());
      if (null == rawGitCommit) {
        Debug.getInstance().log("jetbrains.teamcity.core/debug/vcs", String.format("Could not map commit from \"%s\"", latestCommit.id()));
        return;
      }

      // 3. get commits between it and the ref spec
      String[] refSpec = myGitWorkspace.getRefSpec(gitTeamProvider.getProject(), false);
      // refSpec[0] and refSpec[1] are the ref pair configured for the provider's project; a null
      // walk ends the scan after logging.
      RevWalk remoteGitChanges = GitTeamProvider.getInterestingChanges(
          gitTeamProvider.getGitRepo(), rawGitCommit.getCommitId(), null, refSpec[0], refSpec[1]);

      if (null == remoteGitChanges) {
        Debug.getInstance().log("jetbrains.teamcity.core/debug/vcs", String.format("Could not get RewWalk for \"%s\"", rawGitCommit.getCommitId()));
        return;
      }

      // start rewind sync info.
      remoteGitChanges.sort(RevSort.REVERSE);
      // After the REVERSE sort the walk yields commits in the opposite of its default order.
      // Because the set holds one info per resource, a file touched by several commits ends with
      // the kind from the last commit visited.
      for (RevCommit revCommit : remoteGitChanges) {
        String commitId = revCommit.name();
        // Commits the change set manager does not know are skipped after logging, not treated as
        // errors.
        GitCommit gitCommit = getChangeSetManager().find(commitId);
        if (null == gitCommit) {
          Debug.getInstance().log("jetbrains.teamcity.core/debug/vcs", String.format("Could not get \"%s\" GitCommit", commitId));
          continue;
        }
        GitCommitResourceMapping mapping =
            (GitCommitResourceMapping) gitCommit.getAdapter(ResourceMapping.class);
        // Traverses every resource of the commit's mapping; only files get a sync info, and its
        // kind comes from the commit's entry for that file path.
        for (IResource wrapped : Util.traverse(new ResourceMapping[]{mapping})) {
          if (IResource.FILE == wrapped.getType()) {
            GitSyncInfo info = (GitSyncInfo) getSyncInfo(wrapped);
            if (null != info) {
              int kind = gitCommit.getKind(wrapped.getFullPath());
              info.setKind(kind);
              set.add(info);
            }
          }
        }
      }
    } catch (Exception e) {
      Debug.getInstance().log("jetbrains.teamcity.core/debug/vcs", e);
    } finally {
      set.endInput(monitor);
    }
  }

  /**
   * Collects commits adapted from each supervised resource; null or empty input means every known
   * commit. The HashSet drops duplicates and does not keep order. Every change set from the
   * manager is assumed to be a GitCommit.
   */
  GitCommit[] getCommits(IResource... resources)
      throws TeamException {
    HashSet<GitCommit> commits = new HashSet<GitCommit>();
    if (null == resources || 0 == resources.length) {
      ChangeSet[] allCommits = getChangeSetManager().getSets();
      commits.addAll(CollectionsUtil.convertCollection(Arrays.asList(allCommits), new Converter<GitCommit, ChangeSet>() {
        public GitCommit createFrom(@NotNull ChangeSet source) {
          return (GitCommit) source;
        }
      }));
    } else {
      for (IResource resource : resources) {
        if (!isSupervised(resource) || (null == resource)) {
          continue;
        }
        ActiveChangeSet tcChangeSet = resource.getAdapter(ActiveChangeSet.class);
        if ((null != tcChangeSet) && (tcChangeSet instanceof GitCommit)) {
          commits.add((GitCommit) tcChangeSet);
        }
      }
    }

    // Because of this fallback, the result is empty only when the manager holds no change sets at
    // all.
    if (commits.isEmpty()) {
      // no commit found for the resources - fall back to all known commits.
      ChangeSet[] all = getChangeSetManager().getSets();
      commits.addAll(CollectionsUtil.convertCollection(Arrays.asList(all), new Converter<GitCommit, ChangeSet>() {
        public GitCommit createFrom(@NotNull ChangeSet source) {
          return (GitCommit) source;
        }
      }));
    }
    return commits.toArray(new GitCommit[commits.size()]);
  }

  /**
   * Gets latest among all resource commits.
   * 
   * @param gitCommits
   *          Resource commits.
   * @return Latest resource commit or null if there are no commits.
   * @throws TeamException
   *           On internal error.
   */
  GitCommit getLatestCommit(ChangeSet... gitCommits)
      throws TeamException {
    // An empty array yields null, which callers treat as "no commit".
    if (gitCommits.length <= 0) {
      return null;
    }

    try {
      // Starts at the epoch, so a commit dated at or before it is never chosen. Ties keep the
      // first one met: dates 10:00, 12:00, 12:00 select the first 12:00 commit, which depends on
      // the caller's array order.
      Date newest = new Date(0);
      GitCommit latestCommit = null;
      for (ChangeSet changeSet : gitCommits) {
        GitCommit gitCommit = (GitCommit) changeSet;
        Date when = gitCommit.getDate();
        if (when.after(newest)) {
          newest = when;
          latestCommit = gitCommit;
        }
      }

      return latestCommit;
    } catch (Exception e) {
      // Any failure, such as a null date or a change set that is not a GitCommit, is wrapped into
      // a TeamException.
      throw new TeamException(Util.createStatus(e));
    }
  }

  /**
   * @see jetbrains.teamcity.vcs.ITCCommitter#getResourceURI(org.eclipse.core.resources.IResource,
   *      org.eclipse.core.runtime.IProgressMonitor)
   */
  public String getResourceURI(
      @NotNull final IResource local, @NotNull final IProgressMonitor monitor)
      throws TeamException {
    // Prefers the remote ID from the resource's TeamCity sync info; a null or blank ID falls back
    // to the provider's GUID. The cast assumes the project is Git-mapped.
    SyncInfo syncInfo = getSyncInfo(local);
    String remoteId = null;
    if (syncInfo instanceof ITCSyncInfo) {
      remoteId = ((ITCSyncInfo) syncInfo).getRemoteID();
    }

    if (null == remoteId || 0 == remoteId.trim().length()) {
      remoteId = ((GitTeamProvider) getTeamProvider(local.getProject())).getGUID(local);
    }
    return remoteId;
  }

  /**
   * @see org.eclipse.team.core.variants.ThreeWaySubscriber#getSyncInfo(org.eclipse.core.resources.IResource,
   *      org.eclipse.team.core.variants.IResourceVariant,
   *      org.eclipse.team.core.variants.IResourceVariant)
   */
  protected SyncInfo getSyncInfo(final IResource local,
      final IResourceVariant base, final IResourceVariant remote)
      throws TeamException {
    // Every sync info the base class builds is a GitSyncInfo using the shared kind-based
    // comparator.
    return new GitSyncInfo(local, base, remote, myComparator);
  }

  /**
   * @see org.eclipse.team.core.subscribers.Subscriber#refresh(IResource[], int,
   *      org.eclipse.core.runtime.IProgressMonitor)
   */
  public void refresh(final IResource[] resources, final int depth,
      final IProgressMonitor monitor)
      throws TeamException {
    // The resources and depth are ignored: the job always refreshes all roots. It runs
    // asynchronously, reporting under the caller's monitor as an unknown amount of work, and this
    // method returns right after scheduling.
    myRefreshSchedule.setProgressGroup(monitor, IProgressMonitor.UNKNOWN);
    myRefreshSchedule.schedule();
  }

  /**
   * Keyed by the repository's directory, so projects in the same repository share the provider
   * built for whichever of them was looked up first.
   */
  private final HashMap<File, ITCTeamProvider> myProviderCache =
      new HashMap<File, ITCTeamProvider>();
  private final GitRemoteTree myRemoteTree;
  private Job myRefreshSchedule;
  /**
   * Resolved lazily by getChangeSetManager.
   */
  private GitChangeSetManager myManager;

  /**
   * Gets Git team provider to support the specified git-mapped resource.
   */
  private synchronized ITCTeamProvider getTeamProvider(final IProject project) {
    // Projects without EGit project data or a repository mapping are not Git-supervised and get
    // null.
    final GitProjectData projectData = GitProjectData.get(project);
    if (null == projectData) {
      return null;
    }
    final RepositoryMapping mapping = projectData.getRepositoryMapping(project);
    if (null == mapping) {
      return null;
    }
    File gitDirectory = mapping.getRepository().getDirectory();
    // A cache hit skips creation, so the repository listener below is attached once per repository
    // directory.
    if (myProviderCache.containsKey(gitDirectory)) {
      return myProviderCache.get(gitDirectory);
    } else {
      try {
        final GitTeamProvider provider = new GitTeamProvider(this, project, mapping.getRepository());
        // Any ref or index change in this provider's repository schedules the shared refresh job.
        provider.getGitRepo().addRepositoryChangedListener(new RepositoryListener() {
          public void refsChanged(RefsChangedEvent event) {
            if (mapping.getRepository().equals(event.getRepository())) {
              // if smth. did change run refresh.
              myRefreshSchedule.schedule();
            }
          }

          public void indexChanged(IndexChangedEvent event) {
            if (mapping.getRepository().equals(event.getRepository())) {
              // if smth. did change run refresh.
              myRefreshSchedule.schedule();
            }
          }
        });
        myProviderCache.put(gitDirectory, provider);
        return provider;
      } catch (IllegalArgumentException e) {
        String initErrorDescription = String.format(Messages.GitSubscriber_could_not_initialize_error_message, getName(), project.getName());
        IStatus initializationStatus = Util.createStatus(initErrorDescription, Collections.singletonList(e));
        Activator.getDefault().getLog().log(initializationStatus);
      }
      return null;
    }
  }

  public IStatus validate(
      ITCRemoterunContext context, IProgressMonitor monitor) throws TeamException {
    // No pre-commit checks are made; validation always succeeds.
    return Status.OK_STATUS;
  }

  /**
   * @see jetbrains.teamcity.vcs.ITCCommitter#doDelayedCommit(jetbrains.teamcity.core.remote.IRemoteRunSessionData, org.eclipse.core.runtime.IProgressMonitor)
   */
  public void doDelayedCommit(IRemoteRunSessionData sessionData, IProgressMonitor monitor)
      throws ValidationException, TeamException {
    // Loads the remote-run context by session id and asks every cached provider to commit with the
    // session comment, gathering each result in one MultiStatus.
    final MultiStatus summary = new MultiStatus(
        "jetbrains.teamcity.core", 0, Messages.GitSubscriber_delayed_commit_multistatus_title, null);
    try {
      ITCRemoterunContext context = RemoteRunManager2.load(sessionData.getId());
      for (ITCTeamProvider provider : myProviderCache.values()) {
        summary.add(provider.commit(context, sessionData.getComment(), monitor));
      }
    } catch (ValidationException e) {
      // Validation and Team exceptions pass through unchanged; any other exception is wrapped into
      // a TeamException.
      throw e;
    } catch (TeamException e) {
      throw e;
    } catch (Exception e) {
      throw new TeamException(Util.createStatus(e));
    }

    // The MultiStatus takes its children's highest severity, so one failed provider makes the
    // whole commit throw with all results attached; otherwise the summary is only logged.
    if (summary.matches(IStatus.ERROR)) {
      throw new TeamException(summary);
    }

    Activator.getDefault().getLog().log(summary);
  }


  /**
   * @see jetbrains.teamcity.core.ProjectStateDispatcher.IProjectStateChangedListener#projectClosed(org.eclipse.core.resources.IProject[])
   */
  public void projectClosed(final IProject... projects) {
    // Closing removes each project whether or not it was Git-mapped; removing a non-root leaves
    // the set unchanged.
    for (IProject project : projects) {
      removeRoot(project);
    }
  }

  /**
   * @see jetbrains.teamcity.core.ProjectStateDispatcher.IProjectStateChangedListener#projectOpened(org.eclipse.core.resources.IProject[])
   */
  public void projectOpened(final IProject... projects) {
    // Only projects for which a Git team provider can be built become roots on opening.
    for (IProject project : projects) {
      ITCTeamProvider provider = getTeamProvider(project);
      if (null != provider) {
        addRoot(project);
      }
    }
  }

  /**
   * Copy-on-write: a new array replaces the old one, so callers still holding an earlier array
   * from roots() are unaffected. The HashSet makes adding the same project twice harmless but does
   * not keep the order. A no-op before roots have been built: the lazy scan finds the project.
   */
  protected synchronized void addRoot(final IProject project) {
    if (null == myRoots) {
      return;
    }

    HashSet<IResource> out = new HashSet<IResource>(myRoots.length + 1);
    out.addAll(Arrays.asList(myRoots));
    out.add(project);

    myRoots = out.toArray(new IResource[out.size()]);
  }

  /**
   * Same copy-on-write replacement as addRoot, so arrays handed out earlier by roots() stay
   * untouched; before roots are built there is nothing to remove.
   */
  protected synchronized void removeRoot(final IProject project) {
    if (null != myRoots) {
      HashSet<IResource> out = new HashSet<IResource>(myRoots.length);
      out.addAll(Arrays.asList(myRoots));
      out.remove(project);

      myRoots = out.toArray(new IResource[out.size()]);
    }
  }

  /**
   * Remote tree whose variants come from provider status; the framework persists each variant's
   * asBytes in the byte store and getResourceVariant reads them back.
   */
  class GitRemoteTree extends ThreeWayRemoteTree {
    /**
     * @see org.eclipse.team.core.variants.AbstractResourceVariantTree#getResourceVariant(org.eclipse.core.resources.IResource)
     */
    public IResourceVariant getResourceVariant(
        final IResource resource) throws TeamException {
      // Containers always come back as folders. A folder rebuilt from stored bytes has no members;
      // only folders made by createVariantTree hold members.
      final byte[] remoteBytes = getByteStore().getBytes(resource);
      if (resource instanceof IContainer) {
        return new GitRemoteFolder(resource, remoteBytes);
      }
      return new GitRemoteResource(resource, remoteBytes);
    }

    public GitRemoteTree(final GitSubscriber subscriber) {
      super(subscriber);
    }

    /**
     * @see org.eclipse.team.core.variants.ThreeWayRemoteTree#fetchMembers(org.eclipse.team.core.variants.IResourceVariant,
     *      org.eclipse.core.runtime.IProgressMonitor)
     */
    protected IResourceVariant[] fetchMembers(
        final IResourceVariant variant,
        final IProgressMonitor progress) throws TeamException {
      // Only folder variants have members; files and other variants have none.
      if (variant instanceof GitRemoteFolder) {
        return ((GitRemoteFolder) variant).members();
      }
      return new IResourceVariant[0];
    }

    /**
     * @see org.eclipse.team.core.variants.ThreeWayRemoteTree#fetchVariant(org.eclipse.core.resources.IResource,
     *      int, org.eclipse.core.runtime.IProgressMonitor)
     */
    protected IResourceVariant fetchVariant(
        final IResource resource,
        final int depth, final IProgressMonitor monitor) throws TeamException {
      // Returns null for unsupervised resources, projects without a Git provider, and containers
      // whose provider tree is null.
      ITCTeamProvider provider = getTeamProvider(resource.getProject());
      if (isSupervised(resource) && (null != provider)) {
        if (!(resource instanceof IContainer)) {
          // A file needs a single status call; its kind, revision and GUID go into a leaf variant.
          SyncInfo info = provider.status((IFile) resource, monitor);

          return new GitRemoteResource(resource, info.getKind(), getRevision(info), getGUID(info));
        }

        // provider request returns all supervised items (files and folders)
        final SyncInfoTree tree = provider.tree(
            (IContainer) resource, depth, monitor);

        if (null != tree) {
          // adjust non comitted folders, usually there won't be any folder sync
          // info.
          adjustTree((IContainer) resource, tree, monitor);

          return createVariantTree(
              (IContainer) resource, tree);
        }
      }

      return null;
    }

    /**
     * Adjust local folder tree to be comparable with remote one. Traverses all
     * files in local tree, gets their container hierarchy up to the root
     * resource and if it's not available in remote tree - register fake
     * DummySyncInfo to get all folders to be correctly visible in compare
     * viewer.
     */
    private void adjustTree(
        IContainer root, SyncInfoTree tree, IProgressMonitor monitor) {

      // Batches the fake folder additions into one change notification, ended in the finally
      // block.
      tree.beginInput();
      try {
        // foreach container and files, get the parent tree and try to match
        // existent node against

        // 1. grab folders
        SyncInfo[] folderNodes = tree.getNodes(new FastSyncInfoFilter() {
          @Override
          public boolean select(SyncInfo info) {
            return info.getLocal() instanceof IContainer;
          }
        });

        // convert to resources...
        HashSet<IResource> folders = new HashSet<IResource>(
            Arrays.asList(Util.getResources(folderNodes)));

        // 2. grab files
        SyncInfo[] filesNodes = tree.getNodes(new FastSyncInfoFilter() {
          @Override
          public boolean select(SyncInfo info) {
            return info.getLocal().getType() == IResource.FILE;
          }
        });

        // 3. iterate files nodes up their parent hierarchy
        for (SyncInfo info : filesNodes) {
          IResource file = info.getLocal();
          IContainer parent = file.getParent();
          // Walks from each file's parent up to, but not including, the root, adding an IN_SYNC
          // placeholder once per missing folder. Example: root /p, file /p/a/b/f.txt and no folder
          // nodes adds /p/a/b, then /p/a, then stops at /p.
          while ((null != parent) && !root.equals(parent)) {
            if (!folders.contains(parent)) {
              folders.add(parent);
              // add fake sync info
              tree.add(new DummySyncInfo(parent, SyncInfo.IN_SYNC));
            }
            parent = parent.getParent();
          }
        }
      } finally {
        tree.endInput(monitor);
      }
    }

    /**
     * Creates remote variant tree in terms of diff mechanism using folder sync
     * info tree. Recursively creates folder contents.
     */
    private IResourceVariant createVariantTree(IContainer resource,
        SyncInfoTree tree) {
      // The new folder gets IN_SYNC and empty revision and GUID, because the empty byte array
      // fails the length check. Depth-one infos include the folder itself, hence the skip below;
      // files become leaves and subfolders recurse.
      final GitRemoteFolder gitFolder = new GitRemoteFolder(resource);
      SyncInfo[] children = tree.getSyncInfos(resource, IResource.DEPTH_ONE);
      for (SyncInfo child : children) {
        IResource local = child.getLocal();
        if (resource.equals(local)) {
          continue;
        }

        GitRemoteResource gitMember;
        if (local instanceof IFile) {
          gitMember = new GitRemoteResource(local, child.getKind(),
              getRevision(child), getGUID(child));
        } else {
          gitMember = (GitRemoteResource) createVariantTree(
              (IContainer) local, tree);
        }
        gitFolder.add(gitMember);
      }
      return gitFolder;
    }

    /**
     * Returns the remote ID when the info is a TeamCity sync info and null otherwise.
     */
    private String getGUID(SyncInfo child) {
      if (child instanceof ITCSyncInfo) {
        String guid = ((ITCSyncInfo) child).getRemoteID();
        if (null != guid) {
          return guid;
        }
      }
      return null;
    }

    /**
     * Returns the revision when the info is a TeamCity sync info and null otherwise.
     */
    private String getRevision(SyncInfo child) {
      if (child instanceof ITCSyncInfo) {
        String revision = ((ITCSyncInfo) child).getRevision();
        if (null != revision) {
          return revision;
        }
      }
      return null;
    }
  }

  /**
   * Remote resource implementation. Stores extended information about remote
   * item, like revision and GUID
   */
  class GitRemoteResource extends GitLocalResource {
    /**
     * These defaults remain whenever the byte constructor gets null or fewer than 48 bytes.
     */
    private int kind = SyncInfo.IN_SYNC;
    private String myGUID = "";
    private String myRevision = "";

    /**
     * Byte layout: the kind as an 8-byte long at offset 0, a 40-byte revision at offset 8, and the
     * rest as the UTF-8 GUID with '!' turned back into '/'. Example: 60 bytes give a 40-byte
     * revision and a 12-byte GUID.
     */
    public GitRemoteResource(final IResource resource, final byte[] bytes) {
      super(resource);
      if ((null != bytes) && (bytes.length >= 8 + 40)) {
        kind = (int) Util.getLong(bytes, 0);
        byte[] revisionBuffer = new byte[40];
        System.arraycopy(bytes, 8, revisionBuffer, 0, revisionBuffer.length);
        myRevision = new String(revisionBuffer);

        // The GUID length is whatever remains after the 8-byte kind and the 40-byte revision.
        byte[] guidBuffer = new byte[bytes.length - 8 - revisionBuffer.length];
        System.arraycopy(
            bytes, 8 + revisionBuffer.length, guidBuffer, 0, guidBuffer.length);
        myGUID = decode(new String(guidBuffer, StandardCharsets.UTF_8));
      }
    }

    /**
     * Used when building variants from live provider status; the values are stored as given.
     */
    public GitRemoteResource(final IResource resource, final int kind, String revision, String guid) {
      super(resource);

      this.kind = kind;
      myRevision = revision;
      myGUID = guid;
    }

    /**
     * @see org.eclipse.team.core.variants.IResourceVariant#getContentIdentifier()
     */
    public String getContentIdentifier() {
      return Messages.GitSubscriber_diff_editor_remote_content_id;
    }

    /**
     * @see org.eclipse.team.core.variants.CachedResourceVariant#asBytes()
     */
    public byte[] asBytes() {
      // Sized as 8 + revision bytes + GUID bytes (UTF-8). A 40-character revision with a
      // 12-character ASCII GUID gives 60 bytes. The byte constructor reads the revision as exactly
      // 40 bytes, so a round trip keeps fields aligned only when the revision is 40 characters long.
      byte[] guid = encode(myGUID).getBytes(StandardCharsets.UTF_8);
      byte[] revision = myRevision.getBytes(StandardCharsets.UTF_8);
      byte[] buffer = Util.putLong(new byte[8 + revision.length + guid.length], 0, kind);
      System.arraycopy(revision, 0, buffer, 8, revision.length);
      System.arraycopy(guid, 0, buffer, 8 + revision.length, guid.length);

      return buffer;
    }

    private String encode(String guid) {
      return guid.replace("/", "!");
    }

    private String decode(String string) {
      return string.replace("!", "/");
    }

    /**
     * Bit tests on SyncInfo direction flags; a CONFLICTING kind carries both bits, so it reports
     * both outgoing and incoming.
     */
    public boolean hasOutgoingChange() {
      return (kind & SyncInfo.OUTGOING) != 0;
    }

    public boolean hasIncomingChange() {
      return (kind & SyncInfo.INCOMING) != 0;
    }

    public String getGUID() {
      return myGUID;
    }

    public String getRevision() {
      return myRevision;
    }
  }

  /**
   * Members are kept in a HashSet, so the order members() returns is unspecified.
   */
  class GitRemoteFolder extends GitRemoteResource {
    private final HashSet<GitRemoteResource> members = new HashSet<GitRemoteResource>();

    public GitRemoteFolder(final IResource resource) {
      // The empty byte array leaves the defaults: IN_SYNC and empty revision and GUID.
      super(resource, new byte[] {});
    }

    public GitRemoteFolder(final IResource resource, final byte[] bytes) {
      super(resource, bytes);
    }

    public GitRemoteResource[] members() {
      return members.toArray(new GitRemoteResource[members
          .size()]);
    }

    public void add(final GitRemoteResource member) {
      members.add(member);
    }

  }

  /**
   * Default local resource variation.
   */
  class GitLocalResource extends CachedResourceVariant {
    private final boolean isContainer;
    private final IResource myResource;

    public GitLocalResource(final IResource resource) {
      isContainer = resource instanceof IContainer;
      myResource = resource;
    }

    /**
     * @see org.eclipse.team.core.variants.CachedResourceVariant#fetchContents(org.eclipse.core.runtime.IProgressMonitor)
     */
    protected void fetchContents(
        final IProgressMonitor monitor) throws TeamException {
      // Fills the cached content from the provider for the resource's file-system location;
      // without a provider no content is set.
      ITCTeamProvider provider = getTeamProvider(myResource.getProject());
      if (null != provider) {
        InputStream remoteContent = provider.fetchRemoteContent(Util.getLocation(myResource).toFile());
        setContents(remoteContent, monitor);
      }
    }

    /**
     * @see org.eclipse.team.core.variants.CachedResourceVariant#getCacheId()
     */
    protected String getCacheId() {
      return "jetbrains.teamcity.core";
    }

    /**
     * @see org.eclipse.team.core.variants.CachedResourceVariant#getCachePath()
     */
    protected String getCachePath() {
      // The cache key is the resource's portable location path, under the cache id above.
      return myResource.getLocation().toPortableString();
    }

    public byte[] asBytes() {
      // Local variants serialize as a descriptive string, not the kind, revision and GUID layout
      // that GitRemoteResource reads.
      return String.format("Local: %s", getCachePath()).getBytes();
    }

    /**
     * @see org.eclipse.team.core.variants.IResourceVariant#getContentIdentifier()
     */
    public String getContentIdentifier() {
      ITCTeamProvider provider =
          getTeamProvider(myResource.getProject());
      if (null != provider) {
        // Git projects show the second element of their ref pair in parentheses; otherwise the
        // literal "origin" is used.
        return String.format("(%s)", myGitWorkspace.getRefSpec(myResource.getProject(), false)[1]);
      }
      return "origin"; //$NON-NLS-1$
    }

    /**
     * @see org.eclipse.team.core.variants.IResourceVariant#getName()
     */
    public String getName() {
      return myResource.getName();
    }

    /**
     * @see org.eclipse.team.core.variants.IResourceVariant#isContainer()
     */
    public boolean isContainer() {
      return isContainer;
    }

    public IResource getResource() {
      return myResource;
    }

  }

  /**
   * implementation of {@link ITCResourceContentProvider} to get contents of
   * commit via git API
   */
  class GitCommitContentProvider implements ITCResourceContentProvider {
    private byte[] myBytes;
    private Exception myError;
    private final IResource myResource;
    private final String myRevision;

    /**
     * Initializes content provider.
     * !NOTE: content is loaded right away in the constructor.
     */
    GitCommitContentProvider(final IResource resource, final String revision) {
      // The resource must be non-null; content is read immediately via load().
      Assert.isNotNull(resource);
      myResource = resource;
      myRevision = revision;
      load();
    }

    private void load() {
      // Only files are read; for other resource types no bytes are loaded.
      if (IResource.FILE == getType()) {
        ITCTeamProvider provider = getTeamProvider(myResource.getProject());
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // The stream is copied into memory one byte at a time. On failure the error is logged and
        // kept, and the bytes read before it stay in myBytes.
        try (InputStream stream = new BufferedInputStream(provider.fetchLocalContent(Util.getLocation(myResource).toFile(), myRevision))) {
          int c;
          while (-1 != (c = stream.read())) {
            buffer.write(c);
          }
        } catch (Exception e) {
          Debug.getInstance().log("jetbrains.teamcity.core/debug/vcs", e);
          myError = e;
        }
        myBytes = buffer.toByteArray();
      }
    }

    /**
     * @see jetbrains.teamcity.core.remote.ITCResourceContentProvider#getContent()
     */
    public InputStream getContent() throws CoreException {
      // A stored load error is rethrown on every call; otherwise each call returns a fresh stream
      // over the same bytes.
      if (null != myError) {
        throw new CoreException(Util.createStatus(myError));
      }
      return new ByteArrayInputStream(myBytes);
    }

    /**
     * @see jetbrains.teamcity.core.remote.ITCResourceContentProvider#getContentId()
     */
    @NotNull
    public String getContentId() {
      // The id is the file's absolute path and the revision joined by a colon.
      String id = String.format("%s:%s", Util.getLocation(myResource).toFile()
          .getAbsolutePath(), myRevision);
      assert id != null;
      return id;
    }

    public int getType() {
      return myResource.getType();
    }

    public long length() {
      return myBytes.length;
    }
  }

  /**
   * {@link SyncInfo} implementation to comply with GIT remote location.
   */
  class GitSyncInfo extends SyncInfo implements ITCSyncInfo, ITCResourceContentProvider {
    /**
     * myKind replaces the kind the base SyncInfo would compute; it starts from the remote variant
     * and collectOutOfSync overrides it through setKind.
     */
    private RemoteResource myRemoteResource;
    private String myGUID;
    private String myRevision;
    private GitCommitContentProvider myContentProvider;
    private int myKind;

    @Override
    public Object getAdapter(@SuppressWarnings({
        "RawUseOfParameterizedType", "ClassObjectType"
    }) Class adapter) {
      // Adapting to the content-provider interface returns this sync info itself, which delegates
      // to its lazily built GitCommitContentProvider.
      if (ITCResourceContentProvider.class == adapter) {
        return this;
      }
      return super.getAdapter(adapter);
    }

    /**
     * Creates Git sync info.
     */
    public GitSyncInfo(final IResource local, final IResourceVariant base,
        final IResourceVariant remote,
        final IResourceVariantComparator comparator) {
      super(local, base, remote, comparator);
      // Revision, GUID and kind come from the stored remote variant. If the local resource adapts
      // to a GitCommit, that commit's id replaces the revision, so content is loaded for that
      // commit.
      if (remote instanceof GitRemoteResource) {
        myGUID = ((GitRemoteResource) remote).getGUID();
        myRevision = ((GitRemoteResource) remote).getRevision();
        myKind = ((GitRemoteResource) remote).kind;
      }
      GitCommit gitCommit =
          (GitCommit) local.getAdapter(ActiveChangeSet.class);
      if (null != gitCommit) {
        myRevision = gitCommit.id();
      }
    }

    @Override
    public int getKind() {
      // If the remote was not a GitRemoteResource, myKind stays 0, which equals SyncInfo.IN_SYNC.
      return myKind;
    }

    void setKind(int kind) {
      myKind = kind;
    }

    /**
     * @see jetbrains.teamcity.vcs.ITCSyncInfo#getChangelist()
     */
    public String getChangelist() {
      // Every sync info reports the same fixed changelist name.
      return "<Default>";
    }

    public URI getLocalURI() {
      return getRemoteResource().getLocalURI();
    }

    public String getRemoteID() {
      return getRemoteResource().getRemoteID();
    }

    public String getRevision() {
      return getRemoteResource().getRevision();
    }

    public Date getRevisionDate(final IProgressMonitor monitor) {
      // No revision date is available, so null is returned.
      return null;
    }

    /**
     * Built once from the revision and GUID captured at construction; later setKind calls do not
     * affect it.
     */
    public RemoteResource getRemoteResource() {
      if (null == myRemoteResource) {
        myRemoteResource =
            new RemoteResource(getLocal(), myRevision,
                myGUID);
      }
      return myRemoteResource;
    }

    public boolean isCopied() {
      return false;
    }

    /**
     * @see jetbrains.teamcity.core.remote.ITCResourceContentProvider#getContent()
     */
    public InputStream getContent() throws CoreException {
      return getContentProvider().getContent();
    }

    /**
     * @see jetbrains.teamcity.core.remote.ITCResourceContentProvider#getContentId()
     */
    @NotNull
    public String getContentId() {
      String contentId = getContentProvider().getContentId();
      assert contentId != null;
      return contentId;
    }

    /**
     * @see jetbrains.teamcity.core.remote.ITCResourceContentProvider#getType()
     */
    public int getType() {
      return getContentProvider().getType();
    }

    /**
     * @see jetbrains.teamcity.core.remote.ITCResourceContentProvider#length()
     */
    public long length() {
      return getContentProvider().length();
    }

    /**
     * Created on the first content call, and its constructor reads the whole file, so getType and
     * length also trigger that read.
     */
    GitCommitContentProvider getContentProvider() {
      if (null == myContentProvider) {
        myContentProvider = new GitCommitContentProvider(getLocal(), myRevision);
      }
      return myContentProvider;
    }
  }

  /**
   * This class handles important case for commit-ing new folders. We must pass
   * these new folders in SyncInfoTree and make sure that they will be commited
   * correctly. Generally this sync info is equals to IN_SYNC so it won't be
   * commited after all.
   */
  class DummySyncInfo extends SyncInfo {
    /**
     * Holds the kind given at construction so getKind returns it rather than one derived from the
     * null variants.
     */
    private final int myKind; // to keep comparison semantic in sync

    /**
     * Creates new DummySyncInfo for the specified resource
     * 
     * @param local
     *          Local (active) resource.
     * @param kind
     *          to keep correct comparison semantic it is better to pass needed
     *          sync info kind directly...
     */
    public DummySyncInfo(final IResource local, final int kind) {
      // No base or remote variants exist for placeholders; the outer kind-based comparator is
      // shared.
      super(local, null, null, myComparator);
      myKind = kind;
    }

    @Override
    public int getKind() {
      return myKind;
    }
  }

  /**
   * @see jetbrains.teamcity.vcs.ITCCommitter#prepare(jetbrains.teamcity.core.remote.ITCRemoterunContext,
   *      org.eclipse.team.core.synchronize.SyncInfoTree,
   *      org.eclipse.core.runtime.IProgressMonitor)
   */
  public void prepare(ITCRemoterunContext context,
      final SyncInfoTree changes, final IProgressMonitor monitor)
      throws TeamException {
    // 1. find out of sync commit.
    IResource[] chosen = changes.getResources();
    // Nothing to prepare without chosen resources or without any cached Git provider.
    if ((null == chosen) || (0 == chosen.length) || (null == getProvider())) {
      return;
    }

    changes.beginInput();
    try {
      // remove all supervised resources from changes and
      // run subsequent check...
      HashSet<IResource> gitResources = new HashSet<IResource>();
      // Moves each supervised resource out of the changes tree into gitResources; collectOutOfSync
      // then adds back files from matching commits inside its own nested batch on the same tree.
      for (SyncInfo info : changes.getSyncInfos()) {
        IResource local = info.getLocal();
        if (isSupervised(info.getLocal())) {
          changes.remove(local);
          gitResources.add(local);
        }
      }

      // run subsequent test to avoid out of sync and non-commited commit.
      if (!gitResources.isEmpty()) {
        IResource[] array = gitResources.toArray(new IResource[gitResources.size()]);
        collectOutOfSync(array, IResource.DEPTH_INFINITE, changes, monitor);
        // Whenever the tree is non-empty here, the provider's context is prepared from the latest
        // commit of the moved resources.
        if (!changes.isEmpty()) {
          // out of sync commits discovered.
          GitCommit latestCommit = getLatestCommit(getCommits(array));
          getProvider().prepareContext(context, latestCommit);
        }
      }
    } finally {
      changes.endInput(monitor);
    }
  }

  /**
   * @see jetbrains.teamcity.vcs.ITCCommitter#revert(java.util.Collection, org.eclipse.core.runtime.IProgressMonitor)
   */
  public void revert(Collection<IResource> resources, IProgressMonitor monitor) throws TeamException {
  }

  /**
   * Returns whichever provider the HashMap iterator yields first; with several repositories, which
   * one that is is unspecified.
   */
  public synchronized GitTeamProvider getProvider() {
    if (!myProviderCache.isEmpty()) {
      return (GitTeamProvider) myProviderCache.values().iterator()
          .next();
    }
    return null;
  }

  public String toString() {
    // Same as getName, so the subscriber prints as "Git".
    return getName();
  }

  /**
   * Looks up the first GitChangeSetManager among the workspace managers. If none is found the
   * field stays null and the lookup repeats on the next call.
   */
  private GitChangeSetManager getChangeSetManager() {
    if (null == myManager) {
      TCWorkspaceChangeSetManager wsChangeSetManager =
          (TCWorkspaceChangeSetManager) Activator
              .getDefault().getProvider()
              .getChangeSetManager();
      for (ActiveChangeSetManager manager : wsChangeSetManager
          .managers()) {
        if (manager instanceof GitChangeSetManager) {
          myManager = (GitChangeSetManager) manager;
          break;
        }
      }
    }

    return myManager;
  }
}
