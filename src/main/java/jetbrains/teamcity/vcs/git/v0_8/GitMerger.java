package jetbrains.teamcity.vcs.git.v0_8;

import com.jetbrains.teamcity.Util;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.TreeSet;

import jetbrains.teamcity.vcs.git.GitDiff;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.egit.core.project.GitProjectData;
import org.eclipse.jgit.lib.Commit;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;

public class GitMerger {
  /**
   * Returns paths changed on both sides since their common ancestor, sorted. E.g. first {a, b},
   * second {b, c} gives ["b"]. Null when no ancestor is found, empty when nothing overlaps.
   */
  static String[] getMergeConflict(Repository repo, ObjectId first, ObjectId second) throws IOException {
    TreeSet<String> conflicts = new TreeSet<String>();
    ObjectId ancestor = findCommonParent(repo, repo.mapCommit(first), repo.mapCommit(second));
    if(ancestor != null) {
      Collection<String> firstBranchChanges = collectChanges(repo, first, ancestor);
      Collection<String> secondBranchChanges = collectChanges(repo, second, ancestor);
      
      Collection<String> intersect = Util.intersect(firstBranchChanges, secondBranchChanges);
      conflicts.addAll(intersect);
      
      return conflicts.toArray(new String[conflicts.size()]);
    }
    
    return null;
  }

  private static Collection<String> collectChanges(Repository repo, ObjectId first, ObjectId ancestor) throws IOException {
    HashSet<IResource> projects = new HashSet<IResource>();
    
    // Only accessible projects with Git project data supply roots, so changes outside them are
    // never reported.
    for(IProject project : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
      if(project.isAccessible() && GitProjectData.get(project) != null) projects.add(project);
    }
    HashSet<String> out = new HashSet<String>();

    // TODO extends to any selection
    final IResource[] roots = projects.toArray(new IResource[projects.size()]);
    GitDiff buffer = new GitDiff();
    RevWalk walk = new RevWalk(repo);
    walk.markStart(walk.parseCommit(first));
    // Covers commits reachable from first but not from the ancestor.
    walk.markUninteresting(walk.parseCommit(ancestor));
    for (RevCommit revCommit : walk) {

      // TODO allow runs having multiple projects within single an origin(or upstream)
      Commit commit = revCommit.asCommit(walk);
      GitTeamProvider.collectCommitChanges(repo, commit, roots, IResource.DEPTH_INFINITE, buffer);
    }
    out.addAll(Arrays.asList(GitTeamProvider.toPaths(buffer.getAdded())));
    out.addAll(Arrays.asList(GitTeamProvider.toPaths(buffer.getChanged())));
    out.addAll(Arrays.asList(GitTeamProvider.toPaths(buffer.getRemoved())));
    return out;
  }
  
  /**
   * The commits themselves count, so when one is an ancestor of the other it is returned. The
   * result is the first of second and its ancestors, nearest first, that first or its ancestors hold.
   */
  static ObjectId findCommonParent(Repository repo, Commit first, Commit second) throws IOException {
    if(first == null || second == null) return null;
    
    LinkedList<ObjectId> firstParents = new LinkedList<ObjectId>(Collections.singleton(first.getCommitId()));
    collectParents(repo, first, firstParents);
    LinkedList<ObjectId> secondParents = new LinkedList<ObjectId>(Collections.singleton(second.getCommitId()));
    collectParents(repo, second, secondParents);
    
    for(ObjectId parent : secondParents) {
      if(firstParents.contains(parent)) return parent;
    }
    
    return null;
  }

  /**
   * Breadth first with a queue, so nearer ancestors come first and a long history needs no deep
   * recursion.
   */
  private static void collectParents(Repository repo, Commit commit, Collection<ObjectId> buffer) throws IOException {
    LinkedList<Commit> queue = new LinkedList<Commit>(Collections.singleton(commit));
    while (!queue.isEmpty()) {
      final ObjectId[] parents = queue.removeFirst().getParentIds();

      // this CAN be a root commit, so parent is null
      if(parents != null) {
        for(ObjectId parent : parents) {
          final Commit parentCommit = repo.mapCommit(parent);
        
          // skip parents that cannot be mapped or were already visited
          if(parentCommit != null && !buffer.contains(parentCommit.getCommitId())) {
            buffer.add(parentCommit.getCommitId());
            queue.add(parentCommit);
          }
        }
      }
    }
  }
}
