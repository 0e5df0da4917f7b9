// Stand-in for the host plug-in: what a remote-run session tells the committer.
package jetbrains.teamcity.core.remote;

public interface IRemoteRunSessionData {
  String getId();

  String getComment();
}
