// Stand-in helper for the JGit 0.8 stand-in (not a JGit class): runs `git --git-dir=<dir> ...` and returns its output.
package org.eclipse.jgit.lib;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public final class GitProcess {
  public final int exitCode;
  public final byte[] out;
  public final String err;
  private final String[] args;

  private GitProcess(String[] args, int exitCode, byte[] out, String err) {
    this.args = args;
    this.exitCode = exitCode;
    this.out = out;
    this.err = err;
  }

  /** Runs git (LC_ALL=C) in the repository's work tree; a non-zero exit is not an error here. */
  public static GitProcess exec(Repository repo, byte[] stdin, Map<String, String> env, String... args) throws IOException {
    List<String> cmd = new ArrayList<String>(Arrays.asList("git", "--git-dir=" + repo.getDirectory()));
    cmd.addAll(Arrays.asList(args));
    ProcessBuilder pb = new ProcessBuilder(cmd).directory(repo.getDirectory().getParentFile());
    pb.environment().put("LC_ALL", "C");
    pb.environment().put("GIT_LITERAL_PATHSPECS", "1");
    pb.environment().put("GIT_TERMINAL_PROMPT", "0");
    if (env != null) pb.environment().putAll(env);
    Process p = pb.start();
    ByteArrayOutputStream err = new ByteArrayOutputStream();
    Thread errReader = new Thread(() -> {
      try {
        p.getErrorStream().transferTo(err);
      } catch (IOException ignored) {
      }
    });
    errReader.start();
    try (OutputStream in = p.getOutputStream()) {
      if (stdin != null) in.write(stdin);
    }
    byte[] out = p.getInputStream().readAllBytes();
    try {
      errReader.join();
      return new GitProcess(args, p.waitFor(), out, err.toString(StandardCharsets.UTF_8));
    } catch (InterruptedException e) {
      p.destroy();
      throw new IOException("git interrupted", e);
    }
  }

  public static String run(Repository repo, String... args) throws IOException {
    return exec(repo, null, null, args).check().text();
  }

  /** First line of stdout, or null on a non-zero exit or no output. */
  public static String line(Repository repo, String... args) throws IOException {
    GitProcess p = exec(repo, null, null, args);
    return p.exitCode != 0 || p.out.length == 0 ? null : p.text().split("\n", 2)[0];
  }

  public GitProcess check() throws IOException {
    if (exitCode != 0) throw new IOException("git " + String.join(" ", args) + " failed: " + err.trim());
    return this;
  }

  public String text() {
    return new String(out, StandardCharsets.UTF_8);
  }
}
