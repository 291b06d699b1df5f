/* Stand-in for the server platform (not part of ix): when a write becomes visible to reads. */
package com.appian.dl.repo;

public enum WriteVisibilityLevel {
  STRICT, EVENTUAL_SEQUENTIAL
}
