/*
 * Mutable record of one link between two artifacts: the source artifact and field with an optional
 * index, the target artifact, whether the link is a REF or a BACKREF, and an optional origin field
 * and index.
 */
package com.daltetra.gh.core.models.cache;

import javax.annotation.Nullable;

/**
 * No equals or hashCode here, so two links are equal only when they are the same object.
 */
public class CachedArtifactLink {

  public enum LinkType {
    REF,
    BACKREF
  }

  public String artifactIdSource;
  public String fieldIdSource;
  public String artifactIdTarget;
  public @Nullable Integer index;
  public LinkType linkType;
  public @Nullable String originFieldId;
  public @Nullable Integer originIndex;

  /**
   * Sets every field in one call; nullable arguments are stored as given without defaults.
   */
  public static CachedArtifactLink build(
      String artifactIdSource,
      String fieldIdSource,
      String artifactIdTarget,
      @Nullable Integer index,
      LinkType linkType,
      String originFieldId,
      @Nullable Integer originIndex) {
    CachedArtifactLink c = new CachedArtifactLink();
    c.artifactIdSource = artifactIdSource;
    c.fieldIdSource = fieldIdSource;
    c.artifactIdTarget = artifactIdTarget;
    c.index = index;
    c.linkType = linkType;
    c.originFieldId = originFieldId;
    c.originIndex = originIndex;
    return c;
  }

  @Override
  public String toString() {
    return "CachedArtifactLink{" +
        "artifactIdSource='" + artifactIdSource + '\'' +
        ", fieldIdSource='" + fieldIdSource + '\'' +
        ", artifactIdTarget='" + artifactIdTarget + '\'' +
        ", index=" + index +
        ", linkType=" + linkType +
        ", originFieldId='" + originFieldId + '\'' +
        ", originIndex=" + originIndex +
        '}';
  }

}
