// Stand-in for the host's shared utilities (jetbrains.buildServer.util): collection helpers.
package jetbrains.buildServer.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class CollectionsUtil {
  public static <T, S> List<T> convertCollection(Collection<? extends S> source, Converter<T, S> converter) {
    List<T> out = new ArrayList<T>(source.size());
    for (S item : source) {
      out.add(converter.createFrom(item));
    }
    return out;
  }
}
