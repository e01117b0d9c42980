package com.daltetra.gh.core.models.search;

/**
 * The set of artifacts that a search starts from, before filters.
 */
public class ArtifactSearchSourceConfig {

    /**
     * Each subclass must say whether it can hold no artifact, so searches can skip the query.
     */
    public abstract static class ArtifactSearchSource {
        /**
         * True when the source holds no artifact, so a search can answer without querying.
         */
        public abstract boolean isSearchSourceEmpty();
    }

    /**
     * Every artifact.
     */
    public static class AllArtifactSearchSource extends ArtifactSearchSource {
        /**
         * Fresh instance each call; it carries no state.
         */
        public static AllArtifactSearchSource build() {
            return new AllArtifactSearchSource();
        }

        @Override
        public boolean isSearchSourceEmpty() {
            // Never empty, so an empty answer can only come from the filters or the query.
            return false;
        }
    }
}
