/*
 * Defines the cache events that describe one change each, pairing a RevisionType with the
 * identifiers of the changed item: an artifact link, an artifact, a blueprint version, a
 * backreference definition, or a relationship from an artifact to another artifact, a time series
 * or an uploaded file. Every subclass except BlueprintVersionCacheEvent has a static build that
 * copies the needed ids out of a model object. Equality is by value: each equals first demands the
 * exact same runtime class, then calls the base equals for revisionType, then compares its own
 * fields. This lets a HashSet, such as the one in CacheEventGroup, collapse duplicate events.
 */
package com.daltetra.gh.core.models.cache;

import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.models.history.RevisionType;
import com.daltetra.gh.core.models.relationships.AttachmentRelationshipData;
import com.daltetra.gh.core.models.relationships.FieldRelationshipData;
import com.daltetra.gh.core.models.relationships.ListFieldRelationshipDataDetails;
import com.daltetra.gh.core.models.relationships.ReferenceRelationship;
import com.daltetra.gh.core.models.relationships.TimeSeriesRelationship;
import com.daltetra.gh.core.models.relationships.UploadedFileRelationship;

import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nullable;

/**
 * Abstract root of the event kinds; it holds only the revision type, and each nested subclass adds
 * the ids that identify its change.
 */
public abstract class CacheEvent {

  /**
   * Public and not final, so it can be reassigned after construction; doing so while the event
   * sits in a hash set changes its hashCode and the set can no longer find it.
   */
  public RevisionType revisionType;

  protected CacheEvent(RevisionType revisionType) {
    this.revisionType = revisionType;
  }

  @Override
  public boolean equals(Object o) {
    // getClass rather than instanceof, so an ArtifactCacheEvent and an ArtifactMigratedCacheEvent
    // with the same revisionType and artifactId are never equal.
    if (o == null || getClass() != o.getClass()) return false;
    CacheEvent that = (CacheEvent) o;
    // Compared with ==, so the two revision types must be the same reference.
    return revisionType == that.revisionType;
  }

  @Override
  public int hashCode() {
    // Objects.hashCode returns 0 for a null revisionType instead of throwing.
    return Objects.hashCode(revisionType);
  }

  public static class ArtifactLinksCacheEvent extends CacheEvent {

    /**
     * Equality of the event goes through CachedArtifactLink.equals, which that class does not
     * override, so two events match only when they hold the same link object.
     */
    public final CachedArtifactLink artifactLink;

    public ArtifactLinksCacheEvent(RevisionType revisionType, CachedArtifactLink artifactLink) {
      super(revisionType);
      this.artifactLink = artifactLink;
    }

    public static ArtifactLinksCacheEvent build(RevisionType revisionType,
        CachedArtifactLink artifactLink) {
      return new ArtifactLinksCacheEvent(revisionType, artifactLink);
    }

    @Override
    public String toString() {
      return "ArtifactLinksCacheEvent{" +
          "artifactLink=" + artifactLink +
          ", revisionType=" + revisionType +
          '}';
    }

    @Override
    public boolean equals(Object o) {
      if (o == null || getClass() != o.getClass()) return false;
      // The subclass class check runs first, so the cast below is always valid; super.equals then
      // adds the revisionType comparison.
      if (!super.equals(o)) return false;
      ArtifactLinksCacheEvent that = (ArtifactLinksCacheEvent) o;
      return Objects.equals(artifactLink, that.artifactLink);
    }

    @Override
    public int hashCode() {
      // Folds the base hash in, so events that differ only in revisionType usually hash apart.
      return Objects.hash(super.hashCode(), artifactLink);
    }
  }

  public static class ReferenceFieldRelationshipsCacheEvent extends CacheEvent {

    public final String artifactIdSource;
    public final String fieldIdSource;
    /**
     * Null when the source field is not a list field; see build.
     */
    public @Nullable final Integer index;
    public final String artifactIdTarget;

    public ReferenceFieldRelationshipsCacheEvent(
        RevisionType revisionType,
        String artifactIdSource,
        String fieldIdSource,
        @Nullable Integer index,
        String artifactIdTarget) {
      super(revisionType);
      this.artifactIdSource = artifactIdSource;
      this.fieldIdSource = fieldIdSource;
      this.index = index;
      this.artifactIdTarget = artifactIdTarget;
    }

    public static ReferenceFieldRelationshipsCacheEvent build(
        RevisionType revisionType,
        ReferenceRelationship r) {
      // Assumes the relationship carries field data; any other relationshipData type makes this
      // cast throw ClassCastException.
      FieldRelationshipData data = (FieldRelationshipData) r.relationshipData;
      // A position is kept only for list fields: details of type ListFieldRelationshipDataDetails
      // with index 2 give index 2, while any other details, including null, give a null index.
      Integer index = (data.details instanceof ListFieldRelationshipDataDetails) ? ((ListFieldRelationshipDataDetails) data.details).index : null;
      return new ReferenceFieldRelationshipsCacheEvent(
          revisionType,
          r.artifactIdFrom,
          data.fieldId,
          index,
          r.artifactIdTo);
    }

    @Override
    public String toString() {
      return "ReferencesRelationshipsCacheEvent{" +
          "artifactIdSource='" + artifactIdSource + '\'' +
          ", fieldIdSource='" + fieldIdSource + '\'' +
          ", index=" + index +
          ", artifactIdTarget='" + artifactIdTarget + '\'' +
          ", revisionType=" + revisionType +
          '}';
    }

    @Override
    public boolean equals(Object o) {
      if (o == null || getClass() != o.getClass()) return false;
      if (!super.equals(o)) return false;
      ReferenceFieldRelationshipsCacheEvent that = (ReferenceFieldRelationshipsCacheEvent) o;
      // Objects.equals treats two null indexes as equal, so two events for non-list fields match
      // on the other fields alone.
      return Objects.equals(artifactIdSource, that.artifactIdSource) &&
          Objects.equals(fieldIdSource, that.fieldIdSource) &&
          Objects.equals(index, that.index) &&
          Objects.equals(artifactIdTarget, that.artifactIdTarget);
    }

    @Override
    public int hashCode() {
      return Objects.hash(super.hashCode(), artifactIdSource, fieldIdSource, index, artifactIdTarget);
    }
  }

  public static class ReferenceAttachmentRelationshipsCacheEvent extends CacheEvent {

    public final String artifactIdSource;
    public final int index;
    public final String artifactIdTarget;

    /**
     * The target id comes before the index here, unlike the field order above, so positional
     * callers must pass source, target, index.
     */
    public ReferenceAttachmentRelationshipsCacheEvent(
        RevisionType revisionType,
        String artifactIdSource,
        String artifactIdTarget,
        int index) {
      super(revisionType);
      this.artifactIdSource = artifactIdSource;
      this.artifactIdTarget = artifactIdTarget;
      this.index = index;
    }

    public static ReferenceAttachmentRelationshipsCacheEvent build(
        RevisionType revisionType,
        ReferenceRelationship r) {
      // Assumes attachment data on the relationship; other relationshipData types make this cast
      // throw ClassCastException.
      AttachmentRelationshipData data = (AttachmentRelationshipData) r.relationshipData;
      return new ReferenceAttachmentRelationshipsCacheEvent(
          revisionType,
          r.artifactIdFrom,
          r.artifactIdTo,
          data.index);
    }

    @Override
    public String toString() {
      return "ReferenceAttachmentRelationshipsCacheEvent{" +
          "index=" + index +
          ", artifactIdTarget='" + artifactIdTarget + '\'' +
          ", artifactIdSource='" + artifactIdSource + '\'' +
          ", revisionType=" + revisionType +
          '}';
    }

    @Override
    public boolean equals(Object o) {
      if (o == null || getClass() != o.getClass()) return false;
      if (!super.equals(o)) return false;
      ReferenceAttachmentRelationshipsCacheEvent that = (ReferenceAttachmentRelationshipsCacheEvent) o;
      // index is a primitive and is compared with ==; the id strings go through Objects.equals so
      // nulls compare equal.
      return index == that.index &&
          Objects.equals(artifactIdSource, that.artifactIdSource) &&
          Objects.equals(artifactIdTarget, that.artifactIdTarget);
    }

    @Override
    public int hashCode() {
      return Objects.hash(super.hashCode(), artifactIdSource, index, artifactIdTarget);
    }
  }

  public static class TimeseriesRelationshipsCacheEvent extends CacheEvent {

    public final String artifactIdSource;
    /**
     * May be null; equality and hashing handle that through Objects.equals and Objects.hash.
     */
    public @Nullable final String fieldIdSource;
    public final int index;
    public final String timeSeriesIdTarget;

    public TimeseriesRelationshipsCacheEvent(
        RevisionType revisionType,
        String artifactIdSource,
        @Nullable String fieldIdSource,
        int index,
        String timeSeriesIdTarget) {
      super(revisionType);
      this.artifactIdSource = artifactIdSource;
      this.fieldIdSource = fieldIdSource;
      this.index = index;
      this.timeSeriesIdTarget = timeSeriesIdTarget;
    }

    public static TimeseriesRelationshipsCacheEvent build(
        RevisionType revisionType, TimeSeriesRelationship r) {
      // Takes the field id and index from the relationship data; the source id comes from
      // artifactId and the target from timeSeriesId.
      return new TimeseriesRelationshipsCacheEvent(
          revisionType,
          r.artifactId,
          r.relationshipData.getFieldId(),
          Optional.ofNullable(r.relationshipData.getIndex()).orElse(0),
          r.timeSeriesId);
    }

    @Override
    public String toString() {
      return "TimeseriesRelationshipsCacheEvent{" +
          "timeSeriesIdTarget='" + timeSeriesIdTarget + '\'' +
          ", artifactIdSource='" + artifactIdSource + '\'' +
          ", fieldIdSource='" + fieldIdSource + '\'' +
          ", index=" + index +
          ", revisionType=" + revisionType +
          '}';
    }

    @Override
    public boolean equals(Object o) {
      if (o == null || getClass() != o.getClass()) return false;
      if (!super.equals(o)) return false;
      TimeseriesRelationshipsCacheEvent that = (TimeseriesRelationshipsCacheEvent) o;
      return index == that.index &&
          Objects.equals(artifactIdSource, that.artifactIdSource) &&
          Objects.equals(fieldIdSource, that.fieldIdSource) &&
          Objects.equals(timeSeriesIdTarget, that.timeSeriesIdTarget);
    }

    @Override
    public int hashCode() {
      return Objects.hash(super.hashCode(), artifactIdSource, fieldIdSource, index, timeSeriesIdTarget);
    }
  }

  public static class UploadedFileRelationshipsCacheEvent extends CacheEvent {

    public final String artifactIdSource;
    public @Nullable final String fieldIdSource;
    public final int index;
    public final String uploadedFileIdTarget;

    public UploadedFileRelationshipsCacheEvent(
        RevisionType revisionType,
        String artifactIdSource,
        @Nullable String fieldIdSource,
        int index,
        String uploadedFileIdTarget) {
      super(revisionType);
      this.artifactIdSource = artifactIdSource;
      this.fieldIdSource = fieldIdSource;
      this.index = index;
      this.uploadedFileIdTarget = uploadedFileIdTarget;
    }

    public static UploadedFileRelationshipsCacheEvent build(
        RevisionType revisionType, UploadedFileRelationship r) {
      // Built like the time-series event: a null index from getIndex becomes 0, so no index and
      // index 0 cannot be told apart afterwards.
      return new UploadedFileRelationshipsCacheEvent(
          revisionType,
          r.artifactId,
          r.relationshipData.getFieldId(),
          Optional.ofNullable(r.relationshipData.getIndex()).orElse(0),
          r.uploadedFileId);
    }

    @Override
    public String toString() {
      return "UploadedFileRelationshipsCacheEvent{" +
          "artifactIdSource='" + artifactIdSource + '\'' +
          ", fieldIdSource='" + fieldIdSource + '\'' +
          ", index=" + index +
          ", uploadedFileIdTarget='" + uploadedFileIdTarget + '\'' +
          ", revisionType=" + revisionType +
          '}';
    }

    @Override
    public boolean equals(Object o) {
      if (o == null || getClass() != o.getClass()) return false;
      if (!super.equals(o)) return false;
      UploadedFileRelationshipsCacheEvent that = (UploadedFileRelationshipsCacheEvent) o;
      return index == that.index &&
          Objects.equals(artifactIdSource, that.artifactIdSource) &&
          Objects.equals(fieldIdSource, that.fieldIdSource) &&
          Objects.equals(uploadedFileIdTarget, that.uploadedFileIdTarget);
    }

    @Override
    public int hashCode() {
      return Objects.hash(super.hashCode(), artifactIdSource, fieldIdSource, index, uploadedFileIdTarget);
    }
  }

  public static class ArtifactCacheEvent extends CacheEvent {

    public final String artifactId;

    public ArtifactCacheEvent(RevisionType revisionType, String artifactId) {
      super(revisionType);
      this.artifactId = artifactId;
    }

    public static ArtifactCacheEvent build(RevisionType revisionType, String artifactId) {
      return new ArtifactCacheEvent(revisionType, artifactId);
    }

    @Override
    public String toString() {
      // The text shows only artifactId; revisionType is left out of this output.
      return "ArtifactCacheEvent{" +
          "artifactId='" + artifactId + '\'' +
          '}';
    }

    @Override
    public boolean equals(Object o) {
      if (o == null || getClass() != o.getClass()) return false;
      if (!super.equals(o)) return false;
      ArtifactCacheEvent that = (ArtifactCacheEvent) o;
      // Matches the same artifact id with the same revisionType, so a repeated change of one
      // artifact is stored once in a HashSet.
      return Objects.equals(artifactId, that.artifactId);
    }

    @Override
    public int hashCode() {
      return Objects.hash(super.hashCode(), artifactId);
    }
  }

  public static class BlueprintVersionCacheEvent extends CacheEvent {

    /**
     * Not final, so it can be replaced after construction; replacing it while the event is in a
     * hash set changes its hash.
     */
    public BlueprintVersionId blueprintVersionId;

    /**
     * This class has no build method; callers use this constructor directly.
     */
    public BlueprintVersionCacheEvent(RevisionType revisionType, BlueprintVersionId blueprintVersionId) {
      super(revisionType);
      this.blueprintVersionId = blueprintVersionId;
    }

    @Override
    public String toString() {
      return "BlueprintVersionCacheEvent{" +
          "blueprintVersionId=" + blueprintVersionId +
          ", revisionType=" + revisionType +
          '}';
    }

    @Override
    public boolean equals(Object o) {
      if (o == null || getClass() != o.getClass()) return false;
      if (!super.equals(o)) return false;
      BlueprintVersionCacheEvent that = (BlueprintVersionCacheEvent) o;
      return Objects.equals(blueprintVersionId, that.blueprintVersionId);
    }

    @Override
    public int hashCode() {
      return Objects.hash(super.hashCode(), blueprintVersionId);
    }
  }

  public static class CacheBpvsBackreferencesDefinitionsCacheEvent extends CacheEvent {

    /**
     * Equality uses CachedBackreferenceDefinition.equals, which compares all four of its fields,
     * so separately built definitions with the same content make equal events.
     */
    public final CachedBackreferenceDefinition bpvBackref;

    public CacheBpvsBackreferencesDefinitionsCacheEvent(
        RevisionType revisionType,
        CachedBackreferenceDefinition bpvBackref) {
      super(revisionType);
      this.bpvBackref = bpvBackref;
    }

    public static CacheBpvsBackreferencesDefinitionsCacheEvent build(
        RevisionType revisionType,
        CachedBackreferenceDefinition bpvBackref) {
      return new CacheBpvsBackreferencesDefinitionsCacheEvent(revisionType, bpvBackref);
    }

    @Override
    public String toString() {
      return "CacheBpvsBackreferencesDefinitionsCacheEvent{" +
          "bpvBackref=" + bpvBackref +
          ", revisionType=" + revisionType +
          '}';
    }

    @Override
    public boolean equals(Object o) {
      if (o == null || getClass() != o.getClass()) return false;
      if (!super.equals(o)) return false;
      CacheBpvsBackreferencesDefinitionsCacheEvent that = (CacheBpvsBackreferencesDefinitionsCacheEvent) o;
      return Objects.equals(bpvBackref, that.bpvBackref);
    }

    @Override
    public int hashCode() {
      return Objects.hash(super.hashCode(), bpvBackref);
    }
  }

  public static class ArtifactMigratedCacheEvent extends CacheEvent {

    public final String artifactId;

    /**
     * Protected, so code outside this package and its subclasses creates instances through build.
     */
    protected ArtifactMigratedCacheEvent(RevisionType revisionType, String artifactId) {
      super(revisionType);
      this.artifactId = artifactId;
    }

    public static ArtifactMigratedCacheEvent build(RevisionType revisionType, String artifactId) {
      return new ArtifactMigratedCacheEvent(revisionType, artifactId);
    }

    @Override
    public String toString() {
      return "ArtifactMigratedCacheEvent{" +
          "artifactId='" + artifactId + '\'' +
          ", revisionType=" + revisionType +
          '}';
    }

    @Override
    public boolean equals(Object o) {
      if (o == null || getClass() != o.getClass()) return false;
      if (!super.equals(o)) return false;
      ArtifactMigratedCacheEvent that = (ArtifactMigratedCacheEvent) o;
      return Objects.equals(artifactId, that.artifactId);
    }

    @Override
    public int hashCode() {
      return Objects.hash(super.hashCode(), artifactId);
    }
  }

}
