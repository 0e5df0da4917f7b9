// Stand-in for JGit 0.8 (org.eclipse.jgit.lib): the repository configuration, read through `git config`.
package org.eclipse.jgit.lib;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

public class Config {
  private final Repository repo;

  Config(Repository repo) {
    this.repo = repo;
  }

  /** The last value of the key, or null. */
  public String getString(String section, String subsection, String name) {
    String[] all = getStringList(section, subsection, name);
    return all.length == 0 ? null : all[all.length - 1];
  }

  public String[] getStringList(String section, String subsection, String name) {
    String key = subsection == null ? section + "." + name : section + "." + subsection + "." + name;
    // Runs git config on every call, so changes on disk show at once; JGit answers from values
    // already loaded into memory.
    GitProcess p = git("config", "-z", "--get-all", key);
    if (p.exitCode != 0) return new String[0];
    String[] values = p.text().split("\0", -1);
    return Arrays.copyOf(values, values.length - 1);
  }

  /** Subsection names of the section, in config order. */
  public Set<String> getSubsections(String section) {
    Set<String> out = new LinkedHashSet<String>();
    GitProcess p = git("config", "-z", "--get-regexp", "^" + section.replace(".", "\\.") + "\\.");
    for (String entry : p.exitCode != 0 ? new String[0] : p.text().split("\0")) {
      String key = entry.split("\n", 2)[0];
      int last = key.lastIndexOf('.');
      if (last > section.length()) out.add(key.substring(section.length() + 1, last));
    }
    return out;
  }

  private GitProcess git(String... args) {
    try {
      return GitProcess.exec(repo, null, null, args);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
