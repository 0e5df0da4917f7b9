/*
 * Test harness around real git processes. The constructor creates a bare remote and a work tree
 * wired to it, and commit and push shape the history. start opens the work tree as an Eclipse
 * project mapped to the EGit provider and registers a fresh change set manager with the host.
 * refresh brings the workspace and subscriber up to date, and close disposes the provider and
 * deletes everything. start must run before refresh, file, or anything that reads provider,
 * manager or subscriber.
 */
package jetbrains.teamcity.vcs.git.v0_8;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;

import jetbrains.teamcity.Activator;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.egit.core.GitProvider;
import org.eclipse.team.core.RepositoryProvider;
import org.eclipse.team.ui.synchronize.ISynchronizeManager;

/**
 * A work tree with a bare remote as origin (made with git in a temp folder), its project in the
 * workspace shared with Git, and the provider wired the way the host wires it.
 */
class GitFixture {
  /**
   * Gives each fixture in the JVM its own work tree name, which is also its project name, so
   * projects left by earlier tests cannot clash.
   */
  private static int ourCounter;
  final File dir;
  final File remote;
  final File workTree;
  IProject project;
  GitRemoterunProvider provider;
  GitChangeSetManager manager;
  GitSubscriber subscriber;
  /**
   * Fixed starting time in seconds; each commit adds 60, so commit dates are deterministic and
   * strictly increasing.
   */
  private long myTime = 1700000000L;

  GitFixture() throws Exception {
    dir = Files.createTempDirectory("git-fixture").toFile();
    remote = new File(dir, "remote.git");
    workTree = new File(dir, "wt" + ++ourCounter);
    run(dir, "git", "init", "-q", "--bare", remote.getPath());
    run(dir, "git", "init", "-q", "-b", "master", workTree.getPath());
    git("config", "user.name", "Tester");
    git("config", "user.email", "tester@example.com");
    git("remote", "add", "origin", remote.getPath());
    // Keeps the .project file that project.create writes out of git, so add -A never commits it
    // and it never shows as a change.
    Files.write(new File(workTree, ".git/info/exclude").toPath(), ".project\n".getBytes());
  }

  /** Runs git in the work tree and returns its trimmed output. */
  String git(String... args) throws Exception {
    String[] command = new String[args.length + 1];
    command[0] = "git";
    System.arraycopy(args, 0, command, 1, args.length);
    return run(workTree, command);
  }

  /**
   * Writes "path=content" files, deletes "-path" files, commits all (one minute after the last
   * commit) and returns the commit id.
   */
  String commit(String message, String... changes) throws Exception {
    for (String change : changes) {
      if (change.startsWith("-")) {
        new File(workTree, change.substring(1)).delete();
      } else {
        // Splitting at the first = only lets the content hold = signs, so "k=a=b" writes "a=b" to
        // k.
        String[] pair = change.split("=", 2);
        File file = new File(workTree, pair[0]);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), pair[1].getBytes());
      }
    }
    git("add", "-A");
    myTime += 60;
    // Fixed author and committer dates in UTC keep commit times predictable.
    run(workTree, new String[] {"git", "commit", "-q", "-m", message}, "GIT_COMMITTER_DATE=" + myTime + " +0000",
        "GIT_AUTHOR_DATE=" + myTime + " +0000");
    return git("rev-parse", "HEAD");
  }

  /** Pushes master to the remote and fetches it back, so origin/master is where master is. */
  void push() throws Exception {
    git("push", "-q", "origin", "master");
    // The fetch moves origin/master in the work tree to the pushed commit.
    git("fetch", "-q", "origin");
  }

  /** Opens the work tree as a project, shares it with Git and wires the provider. */
  GitFixture start() throws Exception {
    IProjectDescription description = ResourcesPlugin.getWorkspace().newProjectDescription(workTree.getName());
    description.setLocation(new Path(workTree.getPath()));
    project = ResourcesPlugin.getWorkspace().getRoot().getProject(workTree.getName());
    project.create(description, null);
    project.open(null);
    RepositoryProvider.map(project, GitProvider.ID);
    provider = new GitRemoterunProvider();
    manager = (GitChangeSetManager) provider.createChangeSetManager(null);
    // Clearing first leaves this fixture's manager as the only one registered, dropping any
    // manager left from an earlier test.
    Activator.getDefault().getProvider().getChangeSetManager().managers().clear();
    Activator.getDefault().getProvider().getChangeSetManager().add(manager);
    subscriber = provider.getSubscriber();
    return this;
  }

  /** Refreshes the workspace and the subscriber, and waits for the refresh job. */
  void refresh() throws Exception {
    project.refreshLocal(IResource.DEPTH_INFINITE, null);
    subscriber.refresh(subscriber.roots(), IResource.DEPTH_INFINITE, new NullProgressMonitor());
    waitForRefresh();
  }

  static void waitForRefresh() throws Exception {
    // Blocks until every job in the synchronize family has finished.
    Job.getJobManager().join(ISynchronizeManager.FAMILY_SYNCHRONIZE_OPERATION, null);
  }

  IFile file(String path) {
    return project.getFile(path);
  }

  void close() throws Exception {
    if (provider != null) provider.dispose();
    // deleteContent is false, so the files stay on disk until rm -rf removes them with the rest of
    // the temp folder.
    if (project != null) project.delete(false, true, null);
    run(dir, "rm", "-rf", dir.getPath());
  }

  static String read(InputStream in) throws Exception {
    try {
      return new String(in.readAllBytes());
    } finally {
      in.close();
    }
  }

  private static String run(File cwd, String[] command, String... env) throws Exception {
    // stderr is merged into the captured output, so a failing command's message appears in the
    // assertion.
    ProcessBuilder builder = new ProcessBuilder(command).directory(cwd).redirectErrorStream(true);
    for (String pair : env) {
      // Each env entry is split at its first =, so "GIT_COMMITTER_DATE=1700000060 +0000" sets that
      // variable to "1700000060 +0000".
      builder.environment().put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
    }
    Process process = builder.start();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Output is drained before waiting, so a chatty process cannot block on a full pipe.
    process.getInputStream().transferTo(out);
    // Any non-zero exit fails the test with the command and its output.
    assertEquals(Arrays.toString(command) + ": " + out, 0, process.waitFor());
    return out.toString().trim();
  }

  private static String run(File cwd, String... command) throws Exception {
    return run(cwd, command, new String[0]);
  }
}
