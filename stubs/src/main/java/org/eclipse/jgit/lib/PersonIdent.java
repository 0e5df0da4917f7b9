// Stand-in for JGit 0.8 (org.eclipse.jgit.lib): a name, e-mail and time of an author or committer.
package org.eclipse.jgit.lib;

import java.util.Date;
import java.util.TimeZone;

public class PersonIdent {
  private final String name;
  private final String email;
  private final long when;
  private final int tz;

  /** user.name / user.email of the repository (the system user when unset), now. */
  public PersonIdent(Repository repo) {
    String n = repo.getConfig().getString("user", null, "name");
    String e = repo.getConfig().getString("user", null, "email");
    name = n != null ? n : System.getProperty("user.name");
    // When user.email is unset the stub uses the system user name plus "@localhost", while JGit
    // appends the machine's host name to the user name.
    email = e != null ? e : System.getProperty("user.name") + "@localhost";
    when = System.currentTimeMillis();
    tz = TimeZone.getDefault().getOffset(when) / 60000;
  }

  /** when: milliseconds since the epoch; tz: minutes east of UTC. */
  public PersonIdent(String name, String email, long when, int tz) {
    this.name = name;
    this.email = email;
    this.when = when;
    this.tz = tz;
  }

  static PersonIdent parse(String s) {
    int lt = s.indexOf('<');
    int gt = s.indexOf('>', lt);
    String[] t = s.substring(gt + 1).trim().split(" ");
    int zone = 0;
    if (t.length > 1 && t[1].length() == 5) {
      zone = Integer.parseInt(t[1].substring(1, 3)) * 60 + Integer.parseInt(t[1].substring(3));
      if (t[1].charAt(0) == '-') zone = -zone;
    }
    return new PersonIdent(s.substring(0, lt).trim(), s.substring(lt + 1, gt), Long.parseLong(t[0]) * 1000, zone);
  }

  static String zone(int minutes) {
    int a = Math.abs(minutes);
    return String.format("%c%02d%02d", minutes < 0 ? '-' : '+', a / 60, a % 60);
  }

  public String getName() {
    return name;
  }

  public String getEmailAddress() {
    return email;
  }

  public Date getWhen() {
    return new Date(when);
  }

  public int getTimeZoneOffset() {
    return tz;
  }

  @Override
  public String toString() {
    return "PersonIdent[" + name + ", " + email + ", " + getWhen() + "]";
  }
}
