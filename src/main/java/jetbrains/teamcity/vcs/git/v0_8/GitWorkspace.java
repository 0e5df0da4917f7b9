/*
 * Finds the Git repository that EGit maps an Eclipse project to, and derives from it a pair of
 * local and remote refs plus lists of local and remote ref names. getRefSpec tries sources in
 * order: the project's persistent properties, then the workspace preference store, then the remote
 * branch whose name matches the checked-out HEAD, and last HEAD with remotes/origin/master. The
 * listing methods filter the repository's full ref map by name prefix and merge the results over
 * all workspace projects into sets. Failures are logged to the plugin log instead of thrown, so
 * callers get an array in every case.
 */
package jetbrains.teamcity.vcs.git.v0_8;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import jetbrains.teamcity.Activator;
import jetbrains.teamcity.Constants;
import jetbrains.teamcity.core.Debug;
import jetbrains.teamcity.core.Util;
import jetbrains.teamcity.vcs.git.IGitWorkspace;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.egit.core.project.GitProjectData;
import org.eclipse.egit.core.project.RepositoryMapping;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.jetbrains.annotations.NotNull;

public class GitWorkspace implements IGitWorkspace {
	
	/**
	 * Remote half of the pair whenever no remote branch matches the checked-out branch, and in the
	 * final fallback.
	 */
	private static final String REMOTES_ORIGIN_MASTER_DEFAULT = "remotes/origin/master";
	
	/**
	 * Returns null when the project has no EGit data or no repository mapping; every caller treats
	 * null as "no repository" and falls back.
	 */
	private Repository getRepository(IProject project) {
		GitProjectData projectData = GitProjectData.get(project);
		if (projectData != null) {
			RepositoryMapping mapping = projectData.getRepositoryMapping(project);
			if (mapping != null) {
				return mapping.getRepository();
			}
		}
		return null;
	}
	

	
	/**
	 * Workspace-wide switch in the plugin preference store, consulted only when project-level ref
	 * settings are off.
	 */
	private static boolean useWorkspaceSettings() {
		return Activator.getDefault().getPreferenceStore().getBoolean("jetbrains.teamcity.vcs.git.enable.refs.props");
	}
	
	/**
	 * Same as getRefSpec(prj, true).
	 */
	@NotNull
	public String[] getRefSpec(IProject prj) {
		return getRefSpec(prj, true);
	}
	
	/**
	 * Returns {local ref, remote ref}. If the project switches are on but either property is
	 * unset, the workspace preferences are skipped and detection from HEAD runs directly.
	 */
	@NotNull
	public String[] getRefSpec(IProject prj, boolean keepHead) {
		Repository repo = getRepository(prj);
		try {
			if (useProjectSettings(prj)) {
				String prjLocalRef = prj.getPersistentProperty(Constants.ProjectProps.GIT_LOCAL_REF_KEY);
				String prjRemoteRef = prj.getPersistentProperty(Constants.ProjectProps.GIT_REMOTE_REF_KEY);

				if (prjLocalRef != null && prjRemoteRef != null) {
					return new String[] {prjLocalRef, prjRemoteRef};
				}
			} else if (useWorkspaceSettings()) {
				String workspaceLocalRef = Activator.getDefault().getPreferenceStore()
					.getString("jetbrains.teamcity.vcs.git.localref");
				String workspaceRemoteRef = Activator.getDefault().getPreferenceStore()
					.getString("jetbrains.teamcity.vcs.git.remoteref");
				
				if (workspaceLocalRef != null && workspaceRemoteRef != null) {
					return new String[] {workspaceLocalRef, workspaceRemoteRef};
				}
			}
			
			if (repo != null) {
				Ref checkedOutHeadRef = repo.getRef("HEAD");
				if (checkedOutHeadRef != null) {
					// Reduces both sides to a short name so they can be compared, e.g.
					// refs/heads/dev and refs/remotes/origin/dev both become dev.
					String localBranchName = getBranchName(checkedOutHeadRef.getName());
					
					// look for a remote branch with the same name as the checked out one
					Iterator<Map.Entry<String, Ref>> it = getRemoteRefs(repo).entrySet().iterator();
					while (it.hasNext()) {
						Map.Entry<String, Ref> refsEntry = it.next();
						String remoteBranchName = getBranchName(refsEntry.getValue().getName());
						if (localBranchName.equals(remoteBranchName)) {
							// keepHead picks getOrigName(), the name the ref was looked up under,
							// instead of getName().
							return new String[] {
								keepHead ? checkedOutHeadRef.getOrigName() : checkedOutHeadRef.getName(),
								refsEntry.getValue().getName()
							};
						}
					}
					
					return new String[] {checkedOutHeadRef.getName(), REMOTES_ORIGIN_MASTER_DEFAULT};
				} 
			}
		} catch (Exception e) {
			// Any exception here, including one from reading project properties, leads to the
			// default pair below.
			Activator.getDefault().getLog()
				.log(Util.createStatus(e));
		}
		Debug.getInstance().log("jetbrains.teamcity.core/debug/vcs",
			String.format("Could not detect RefSpec for '%s'. Return default one", prj));
		// Reached when there is no repository, no HEAD ref, or an exception occurred.
		return new String[] {"HEAD", REMOTES_ORIGIN_MASTER_DEFAULT};
	}
	
	/**
	 * Only refs/heads/ and refs/remotes/origin/ are stripped; e.g. refs/remotes/upstream/dev keeps
	 * its full name and never equals a local short name.
	 */
	private String getBranchName(@NotNull String fullpath) {
		if (fullpath.startsWith("refs/heads/")) {
			return fullpath.substring("refs/heads/".length(), fullpath.length());
		}
		if (fullpath.startsWith("refs/remotes/origin/")) {
			return fullpath.substring("refs/remotes/origin/".length(), fullpath.length());
		}
		return fullpath;
	}

	/**
	 * Both flags must parse as true; an unset property parses as false, and a CoreException also
	 * gives false.
	 */
	private boolean useProjectSettings(IProject prj) {
		try {
			return
				Boolean.parseBoolean(prj.getPersistentProperty(Constants.ProjectProps.GIT_ENABLE_PROJECT_PROPS)) &&
				Boolean.parseBoolean(prj.getPersistentProperty(Constants.ProjectProps.GIT_ENABLE_REFS_SETTINGS));				
		} catch (CoreException e) {
			return false;
		}
	}
	/**
	 * Union over all workspace projects; the set drops duplicates from projects sharing a
	 * repository, and the order is unspecified.
	 */
	@NotNull
	public String[] getAllLocalRefs() {
		HashSet<String> all = new HashSet<String>();
		
		for(IProject prj: ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
			all.addAll(Arrays.asList(getAllLocalRefs(prj)));
		}

		return all.toArray(new String[all.size()]);
	}
	
	@NotNull
	public String[] getAllRemoteRefs() {
		HashSet<String> all = new HashSet<String>();
		
		for(IProject prj: ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
			all.addAll(Arrays.asList(getAllRemoteRefs(prj)));
		}

		return all.toArray(new String[all.size()]);
	}

	@NotNull
	public String[] getAllLocalRefs(IProject prj) {
		HashSet<String> refs = new HashSet<String>();
		
		// HEAD is included even when there is no repository or reading refs fails.
		refs.add("HEAD");

		try {
			Repository repo = getRepository(prj);
			if (repo != null) {
				Iterator<Map.Entry<String, Ref>> it = getHeadRefs(repo).entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry<String, Ref> refsEntry = it.next();
					// Collects the map keys, while the filter in getHeadRefs tests each Ref's own
					// name.
					refs.add(refsEntry.getKey());
				}
			}
		} catch (Exception e) {
			Activator.getDefault().getLog()
					.log(Util.createStatus(e));
		}
		
		return refs.toArray(new String[refs.size()]);
	}
	
	/**
	 * No HEAD entry is added here, so without a repository the result is empty.
	 */
	@NotNull
	public String[] getAllRemoteRefs(IProject prj) {
		HashSet<String> refs = new HashSet<String>();

		try {
			Repository repo = getRepository(prj);
			if (repo != null) {
				Iterator<Map.Entry<String, Ref>> it = getRemoteRefs(repo).entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry<String, Ref> refsEntry = it.next();
					refs.add(refsEntry.getKey());
				}
			}
		} catch (Exception e) {
			Activator.getDefault().getLog()
					.log(Util.createStatus(e));
		}
		
		return refs.toArray(new String[refs.size()]);
	}
	
	private static Map<String, Ref> getHeadRefs(Repository repo) {
		HashMap<String, Ref> out = new HashMap<String, Ref>();
		for(Map.Entry<String, Ref> refsEntry: repo.getAllRefs().entrySet()) {
			if (refsEntry.getValue().getName().startsWith("refs/heads/")) {
				out.put(refsEntry.getKey(), refsEntry.getValue());
			}
		}
		return out;
	}
	
	/**
	 * Keeps refs of every remote, not just origin, so getRefSpec may pair HEAD with another
	 * remote's branch whose short name matches.
	 */
	private static Map<String, Ref> getRemoteRefs(Repository repo) {
		HashMap<String, Ref> out = new HashMap<String, Ref>();
		for(Map.Entry<String, Ref> refsEntry: repo.getAllRefs().entrySet()) {
			if (refsEntry.getValue().getName().startsWith("refs/remotes/")) {
				out.put(refsEntry.getKey(), refsEntry.getValue());
			}
		}
		return out;
	}	
	
	public boolean isAvailable() {
		return GitRemoterunProvider.isAvailable();
	}
}
