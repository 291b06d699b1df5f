/* Stand-in for the server platform (not part of ix): copies the objects of sources into sinks. */
package com.appian.dl.replicator;

public interface Replicator {
  ReplicationResult replicate();

  Iterable<Source> getSources();

  Iterable<Sink> getSinks();
}
