// Stand-in for the host's shared utilities (jetbrains.buildServer.util): converts S to T.
package jetbrains.buildServer.util;

import org.jetbrains.annotations.NotNull;

public interface Converter<T, S> {
  T createFrom(@NotNull S source);
}
