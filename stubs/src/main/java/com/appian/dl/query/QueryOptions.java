/* Stand-in for the server platform (not part of ix): query options; the data limit bounds nothing in memory. */
package com.appian.dl.query;

public final class QueryOptions {
  private final long dataLimitInBytes;

  private QueryOptions(long dataLimitInBytes) {
    this.dataLimitInBytes = dataLimitInBytes;
  }

  public static Builder builder() {
    return new Builder();
  }

  @Override
  public String toString() {
    return "{dataLimitInBytes=" + dataLimitInBytes + "}";
  }

  public static final class Builder {
    private long dataLimitInBytes;

    public Builder dataLimitInBytes(long bytes) {
      dataLimitInBytes = bytes;
      return this;
    }

    public QueryOptions build() {
      return new QueryOptions(dataLimitInBytes);
    }
  }
}
