/*
 * Value object pairing a blueprint version and field id named as the backref side with a blueprint
 * id and field id named as the ref side. build fills all four fields in one step, and equals and
 * hashCode cover all four, so CacheBpvsBackreferencesDefinitionsCacheEvent compares two
 * definitions by content, not by object identity.
 */
package com.daltetra.gh.core.models.cache;

import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;

import java.util.Objects;

public class CachedBackreferenceDefinition {

  /**
   * All fields are public and mutable; changing one after the object is hashed, directly or inside
   * an event, changes hashCode and breaks lookups in hash-based sets.
   */
  public BlueprintVersionId bpvBackref;
  public String fieldIdBackref;
  public String blueprintIdRef;
  public String fieldIdRef;

  public static CachedBackreferenceDefinition build(BlueprintVersionId bpvBackref, String fieldIdBackref, String blueprintIdRef, String fieldIdRef) {
    CachedBackreferenceDefinition o = new CachedBackreferenceDefinition();
    o.bpvBackref = bpvBackref;
    o.fieldIdBackref = fieldIdBackref;
    o.blueprintIdRef = blueprintIdRef;
    o.fieldIdRef = fieldIdRef;
    return o;
  }

  @Override
  public boolean equals(Object o) {
    // The identity check returns early for the same object; getClass then rejects subclasses and
    // other types before the cast.
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    CachedBackreferenceDefinition that = (CachedBackreferenceDefinition) o;
    return Objects.equals(bpvBackref, that.bpvBackref) &&
        Objects.equals(fieldIdBackref, that.fieldIdBackref) &&
        Objects.equals(blueprintIdRef, that.blueprintIdRef) &&
        Objects.equals(fieldIdRef, that.fieldIdRef);
  }

  @Override
  public int hashCode() {
    // Built from the same four fields that equals compares, so equal definitions always have equal
    // hashes.
    return Objects.hash(bpvBackref, fieldIdBackref, blueprintIdRef, fieldIdRef);
  }

  @Override
  public String toString() {
    return "CachedBackreferenceDefinition{" +
        "bpvBackref=" + bpvBackref +
        ", fieldIdBackref='" + fieldIdBackref + '\'' +
        ", blueprintIdRef='" + blueprintIdRef + '\'' +
        ", fieldIdRef='" + fieldIdRef + '\'' +
        '}';
  }
}
