/* Stand-in for the server platform (not part of ix): key, version and time-to-live of an entity. */
package com.appian.dl.repo;

public final class PersistenceMetadataImpl implements PersistenceMetadata {
  private String idPropertyName;
  private boolean generatedId = true;
  private String versionPropertyName;
  private boolean generatedVersion = true;
  private Long ttlMsBeforeDeletion;

  private PersistenceMetadataImpl() {
  }

  public static Builder builder() {
    return new Builder();
  }

  @Override
  public String getIdPropertyName() {
    return idPropertyName;
  }

  @Override
  public boolean isGeneratedId() {
    return generatedId;
  }

  @Override
  public String getVersionPropertyName() {
    return versionPropertyName;
  }

  @Override
  public boolean isGeneratedVersion() {
    return generatedVersion;
  }

  @Override
  public Long getTtlMsBeforeDeletion() {
    return ttlMsBeforeDeletion;
  }

  public static final class Builder {
    private final PersistenceMetadataImpl md = new PersistenceMetadataImpl();

    public Builder idPropertyName(String name) {
      md.idPropertyName = name;
      return this;
    }

    public Builder isGeneratedId(boolean generated) {
      md.generatedId = generated;
      return this;
    }

    public Builder versionPropertyName(String name) {
      md.versionPropertyName = name;
      return this;
    }

    public Builder isGeneratedVersion(boolean generated) {
      md.generatedVersion = generated;
      return this;
    }

    public Builder ttlMsBeforeDeletion(long ttlMs) {
      md.ttlMsBeforeDeletion = ttlMs;
      return this;
    }

    public PersistenceMetadata build() {
      return md;
    }
  }
}
