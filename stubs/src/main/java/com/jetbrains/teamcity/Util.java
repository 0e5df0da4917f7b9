// Stand-in for the host's shared utilities (com.jetbrains.teamcity): collection intersection.
package com.jetbrains.teamcity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

public class Util {
  /** The elements of a that are also in b, in a's order. */
  public static <T> Collection<T> intersect(Collection<T> a, Collection<T> b) {
    HashSet<T> inB = new HashSet<T>(b);
    List<T> out = new ArrayList<T>();
    for (T item : a) {
      if (inB.contains(item)) {
        out.add(item);
      }
    }
    return out;
  }
}
