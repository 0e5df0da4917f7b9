// Stand-in for the host plug-in's part at run time (the start): opens the given projects, shares them
// with Git, takes the Git provider from the extension registry and shows what it reports; with a
// comment it also does a remote run's delayed commit. Runs inside the stand-in bundle (see Boot).
package jetbrains.teamcity.example;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jetbrains.teamcity.Activator;
import jetbrains.teamcity.core.remote.IRemoteRunProvider;
import jetbrains.teamcity.core.remote.IRemoteRunSessionData;
import jetbrains.teamcity.core.remote.ITCRemoterunContext;
import jetbrains.teamcity.core.remote.ITCResourceContentProvider;
import jetbrains.teamcity.core.remote.RemoteRunManager2;
import jetbrains.teamcity.vcs.ITCCommitter;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.egit.core.GitProvider;
import org.eclipse.team.core.RepositoryProvider;
import org.eclipse.team.core.TeamException;
import org.eclipse.team.core.subscribers.Subscriber;
import org.eclipse.team.core.synchronize.SyncInfo;
import org.eclipse.team.core.synchronize.SyncInfoTree;
import org.eclipse.team.core.variants.IResourceVariant;
import org.eclipse.team.internal.core.subscribers.ActiveChangeSetManager;
import org.eclipse.team.internal.core.subscribers.ChangeSet;
import org.eclipse.team.ui.synchronize.ISynchronizeManager;

public class Example {
  public static int run(String[] args) throws Exception {
    List<String> folders = new ArrayList<String>(Arrays.asList(args).subList(1, args.length));
    int at = folders.indexOf("--comment");
    final String comment = at < 0 || at + 1 >= folders.size() ? null : folders.get(at + 1);
    if (at >= 0) folders = folders.subList(0, at);
    IProgressMonitor monitor = new NullProgressMonitor();

    IWorkspace workspace = ResourcesPlugin.getWorkspace();
    List<IProject> projects = new ArrayList<IProject>();
    for (String folder : folders) {
      File location = new File(folder).getCanonicalFile();
      IProject project = workspace.getRoot().getProject(location.getName());
      if (!project.exists()) {
        IProjectDescription description = workspace.newProjectDescription(location.getName());
        description.setLocation(new Path(location.getPath()));
        project.create(description, monitor);
      }
      project.open(monitor);
      project.refreshLocal(IResource.DEPTH_INFINITE, monitor);
      if (RepositoryProvider.getProvider(project, GitProvider.ID) == null) RepositoryProvider.map(project, GitProvider.ID);
      projects.add(project);
    }

    for (IRemoteRunProvider provider : Activator.getDefault().getProvider().getRemoteRunProviders()) {
      System.out.println("provider " + provider.getClass().getName() + " active: " + provider.isActive());
      if (!provider.isActive()) return 1;
      ActiveChangeSetManager manager = provider.createChangeSetManager(null);
      Activator.getDefault().getProvider().getChangeSetManager().add(manager);
      Subscriber subscriber = provider.getSubscriber();
      subscriber.refresh(subscriber.roots(), IResource.DEPTH_INFINITE, monitor);
      Job.getJobManager().join(ISynchronizeManager.FAMILY_SYNCHRONIZE_OPERATION, monitor);

      Object gitWorkspace = provider.getClass().getClassLoader().loadClass("jetbrains.teamcity.vcs.git.v0_8.GitWorkspace")
          .getConstructor().newInstance();
      for (IProject project : projects) {
        String[] spec = (String[]) gitWorkspace.getClass().getMethod("getRefSpec", IProject.class).invoke(gitWorkspace, project);
        System.out.println("ref spec of " + project.getName() + ": " + spec[0] + " -> " + spec[1]);
      }
      System.out.println("local refs: " + sorted((String[]) gitWorkspace.getClass().getMethod("getAllLocalRefs").invoke(gitWorkspace)));
      System.out.println("remote refs: " + sorted((String[]) gitWorkspace.getClass().getMethod("getAllRemoteRefs").invoke(gitWorkspace)));

      for (ChangeSet set : manager.getSets()) {
        System.out.println("pending commit: " + set.getName());
        for (IResource resource : set.getResources()) {
          if (resource.getType() != IResource.FILE) continue;
          int kind = (Integer) set.getClass().getMethod("getKind", IPath.class).invoke(set, resource.getFullPath());
          System.out.println("  " + SyncInfo.kindToString(kind) + " " + resource.getFullPath());
        }
      }
      SyncInfoTree outgoing = new SyncInfoTree();
      subscriber.collectOutOfSync(subscriber.roots(), IResource.DEPTH_INFINITE, outgoing, monitor);
      for (SyncInfo info : outgoing.getSyncInfos()) {
        IResource local = info.getLocal();
        System.out.println("outgoing: " + SyncInfo.kindToString(info.getKind()) + " " + local.getFullPath());
        System.out.println("  uri: " + ((ITCCommitter) subscriber).getResourceURI(local, monitor));
        ITCResourceContentProvider content = (ITCResourceContentProvider) info.getAdapter(ITCResourceContentProvider.class);
        System.out.println("  content: " + content.getContentId() + ", " + content.length() + " bytes");
        IResourceVariant remote = subscriber.getSyncInfo(local).getRemote();
        System.out.println("  at the remote ref: " + remote.getStorage(monitor).getContents().readAllBytes().length + " bytes");
      }

      if (comment != null && outgoing.isEmpty()) {
        System.out.println("nothing to push");
      } else if (comment != null) {
        final String id = "run-" + System.currentTimeMillis();
        ITCRemoterunContext context = RemoteRunManager2.load(id);
        ITCCommitter committer = (ITCCommitter) subscriber;
        committer.prepare(context, outgoing, monitor);
        ILogListener printer = new ILogListener() {
          public void logging(IStatus status, String plugin) {
            print(status, "");
          }
        };
        Activator.getDefault().getLog().addLogListener(printer);
        try {
          committer.doDelayedCommit(new IRemoteRunSessionData() {
            public String getId() {
              return id;
            }

            public String getComment() {
              return comment;
            }
          }, monitor);
        } catch (ITCCommitter.ValidationException e) {
          System.out.println("refused: " + e.getStatus().getMessage());
          return 1;
        } catch (TeamException e) {
          System.out.println("failed:");
          print(e.getStatus(), "");
          return 1;
        } finally {
          Activator.getDefault().getLog().removeLogListener(printer);
        }
      }
      provider.dispose();
    }
    return 0;
  }

  private static String sorted(String[] refs) {
    Arrays.sort(refs);
    return Arrays.toString(refs);
  }

  private static void print(IStatus status, String indent) {
    System.out.println(indent + status.getMessage());
    for (IStatus child : status.getChildren()) {
      print(child, indent + "  ");
    }
  }
}
