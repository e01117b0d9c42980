-- Schema of the Govern database: each item is one jsonb document, its ids are columns generated
-- from the document; each item table has a history table pairing a revision with the item.

CREATE TABLE govern_schema_version (
    version BIGINT NOT NULL
);

CREATE SEQUENCE history_revisions_seq;

CREATE TABLE _history_revisions (
    revision_id BIGINT PRIMARY KEY,
    revision_json JSONB NOT NULL
);

CREATE TABLE blueprints (
    blueprint_id TEXT GENERATED ALWAYS AS (blueprint_json->>'id') STORED NOT NULL,
    blueprint_json JSONB NOT NULL,
    PRIMARY KEY (blueprint_id)
);

CREATE TABLE blueprints_history (
    _revision_json JSONB NOT NULL,
    blueprint_json JSONB
);

CREATE TABLE blueprint_versions (
    blueprint_version_blueprint_id TEXT GENERATED ALWAYS AS (blueprint_version_json->'id'->>'blueprintId') STORED NOT NULL,
    blueprint_version_version_id TEXT GENERATED ALWAYS AS (blueprint_version_json->'id'->>'versionId') STORED NOT NULL,
    blueprint_version_json JSONB NOT NULL,
    PRIMARY KEY (blueprint_version_blueprint_id, blueprint_version_version_id)
);

CREATE TABLE blueprint_versions_history (
    _revision_json JSONB NOT NULL,
    blueprint_version_json JSONB
);

CREATE TABLE blueprint_version_traces (
    blueprint_version_trace_blueprint_id TEXT GENERATED ALWAYS AS (blueprint_version_trace_json->'blueprintVersionId'->>'blueprintId') STORED NOT NULL,
    blueprint_version_trace_version_id TEXT GENERATED ALWAYS AS (blueprint_version_trace_json->'blueprintVersionId'->>'versionId') STORED NOT NULL,
    blueprint_version_trace_origin_version_id TEXT GENERATED ALWAYS AS (blueprint_version_trace_json->>'originVersionId') STORED,
    blueprint_version_trace_json JSONB NOT NULL,
    PRIMARY KEY (blueprint_version_trace_blueprint_id, blueprint_version_trace_version_id)
);

CREATE TABLE blueprint_version_traces_history (
    _revision_json JSONB NOT NULL,
    blueprint_version_trace_json JSONB
);

CREATE TABLE blueprint_version_migration_paths (
    blueprint_version_migration_path_id TEXT GENERATED ALWAYS AS (blueprint_version_migration_json->>'id') STORED NOT NULL,
    blueprint_version_migration_blueprint_id_from TEXT GENERATED ALWAYS AS (blueprint_version_migration_json->'from'->>'blueprintId') STORED NOT NULL,
    blueprint_version_migration_version_id_from TEXT GENERATED ALWAYS AS (blueprint_version_migration_json->'from'->>'versionId') STORED NOT NULL,
    blueprint_version_migration_blueprint_id_to TEXT GENERATED ALWAYS AS (blueprint_version_migration_json->'to'->>'blueprintId') STORED NOT NULL,
    blueprint_version_migration_version_id_to TEXT GENERATED ALWAYS AS (blueprint_version_migration_json->'to'->>'versionId') STORED NOT NULL,
    blueprint_version_migration_json JSONB NOT NULL,
    PRIMARY KEY (blueprint_version_migration_path_id)
);

CREATE TABLE blueprint_version_migration_paths_history (
    _revision_json JSONB NOT NULL,
    blueprint_version_migration_json JSONB
);

CREATE TABLE blueprint_role_assignments (
    blueprint_role_assignments_blueprint_id TEXT GENERATED ALWAYS AS (blueprint_role_assignments_json->>'blueprintId') STORED NOT NULL,
    blueprint_role_assignments_json JSONB NOT NULL,
    PRIMARY KEY (blueprint_role_assignments_blueprint_id)
);

CREATE TABLE blueprint_role_assignments_history (
    _revision_json JSONB NOT NULL,
    blueprint_role_assignments_json JSONB
);

CREATE TABLE blueprint_permissions (
    blueprint_permissions_blueprint_id TEXT GENERATED ALWAYS AS (blueprint_permissions_json->>'blueprintId') STORED NOT NULL,
    blueprint_permissions_json JSONB NOT NULL,
    PRIMARY KEY (blueprint_permissions_blueprint_id)
);

CREATE TABLE blueprint_permissions_history (
    _revision_json JSONB NOT NULL,
    blueprint_permissions_json JSONB
);

CREATE TABLE signoffs_configurations (
    signoff_configuration_blueprint_id TEXT GENERATED ALWAYS AS (signoff_configuration_json->'id'->'blueprintVersionId'->>'blueprintId') STORED NOT NULL,
    signoff_configuration_version_id TEXT GENERATED ALWAYS AS (signoff_configuration_json->'id'->'blueprintVersionId'->>'versionId') STORED NOT NULL,
    signoff_configuration_step_id TEXT GENERATED ALWAYS AS (signoff_configuration_json->'id'->>'stepId') STORED NOT NULL,
    signoff_configuration_json JSONB NOT NULL,
    PRIMARY KEY (signoff_configuration_blueprint_id, signoff_configuration_version_id, signoff_configuration_step_id)
);

CREATE TABLE signoffs_configurations_history (
    _revision_json JSONB NOT NULL,
    signoff_configuration_json JSONB
);

CREATE TABLE roles (
    role_id TEXT GENERATED ALWAYS AS (role_json->>'id') STORED NOT NULL,
    role_json JSONB NOT NULL,
    PRIMARY KEY (role_id)
);

CREATE TABLE roles_history (
    _revision_json JSONB NOT NULL,
    role_json JSONB
);

CREATE TABLE artifacts (
    artifact_id TEXT GENERATED ALWAYS AS (artifact_json->>'id') STORED NOT NULL,
    artifact_blueprint_id TEXT GENERATED ALWAYS AS (artifact_json->'blueprintVersionId'->>'blueprintId') STORED NOT NULL,
    artifact_version_id TEXT GENERATED ALWAYS AS (artifact_json->'blueprintVersionId'->>'versionId') STORED NOT NULL,
    artifact_json JSONB NOT NULL,
    PRIMARY KEY (artifact_id)
);

CREATE TABLE artifacts_history (
    _revision_json JSONB NOT NULL,
    artifact_id TEXT GENERATED ALWAYS AS (artifact_json->>'id') STORED,
    artifact_json JSONB
);

CREATE TABLE artifact_role_assignments (
    artifact_role_assignments_artifact_id TEXT GENERATED ALWAYS AS (artifact_role_assignments_json->>'artifactId') STORED NOT NULL,
    artifact_role_assignments_json JSONB NOT NULL,
    PRIMARY KEY (artifact_role_assignments_artifact_id)
);

CREATE TABLE artifact_role_assignments_history (
    _revision_json JSONB NOT NULL,
    artifact_role_assignments_json JSONB
);

CREATE TABLE artifact_governance_settings (
    artifact_governance_settings_artifact_id TEXT GENERATED ALWAYS AS (artifact_governance_settings_json->>'artifactId') STORED NOT NULL,
    artifact_governance_settings_json JSONB NOT NULL,
    PRIMARY KEY (artifact_governance_settings_artifact_id)
);

CREATE TABLE artifact_governance_settings_history (
    _revision_json JSONB NOT NULL,
    artifact_governance_settings_json JSONB
);

CREATE TABLE reference_relationships (
    reference_relationship_artifact_id_from TEXT GENERATED ALWAYS AS (reference_relationship_json->>'artifactIdFrom') STORED NOT NULL,
    reference_relationship_artifact_id_to TEXT GENERATED ALWAYS AS (reference_relationship_json->>'artifactIdTo') STORED NOT NULL,
    reference_relationship_json JSONB NOT NULL
);

CREATE TABLE reference_relationships_history (
    _revision_json JSONB NOT NULL,
    reference_relationship_json JSONB
);

CREATE TABLE actions (
    action_id TEXT GENERATED ALWAYS AS (action_json->>'id') STORED NOT NULL,
    action_json JSONB NOT NULL,
    PRIMARY KEY (action_id)
);

CREATE TABLE actions_history (
    _revision_json JSONB NOT NULL,
    action_json JSONB
);

CREATE TABLE custom_pages (
    custom_page_id TEXT GENERATED ALWAYS AS (custom_page_json->>'id') STORED NOT NULL,
    custom_page_json JSONB NOT NULL,
    PRIMARY KEY (custom_page_id)
);

CREATE TABLE custom_pages_history (
    _revision_json JSONB NOT NULL,
    custom_page_json JSONB
);

CREATE TABLE govern_configuration (
    configuration_item_id TEXT GENERATED ALWAYS AS (configuration_item_json->>'type') STORED NOT NULL,
    configuration_item_json JSONB NOT NULL
);

CREATE TABLE govern_configuration_history (
    _revision_json JSONB NOT NULL,
    configuration_item_json JSONB
);

CREATE TABLE signoffs (
    signoff_artifact_id TEXT GENERATED ALWAYS AS (signoff_json->>'artifactId') STORED NOT NULL,
    signoff_step_id TEXT GENERATED ALWAYS AS (signoff_json->>'stepId') STORED NOT NULL,
    signoff_json JSONB NOT NULL,
    PRIMARY KEY (signoff_artifact_id, signoff_step_id)
);

-- Cache tables, rebuilt from the tables above by the cache nodes (dku __recompute-cache-db).
CREATE TABLE cache_blueprint_versions_backreferences_definitions (
    backref_blueprint_version_blueprint_id TEXT NOT NULL,
    backref_blueprint_version_version_id TEXT NOT NULL,
    backref_field_id TEXT NOT NULL,
    ref_blueprint_id TEXT NOT NULL,
    ref_field_id TEXT NOT NULL
);

-- Column order matters: rows are compared whole with the cache DAO's queries.
CREATE TABLE cache_artifacts_links (
    source_artifact_id TEXT NOT NULL,
    source_field_id TEXT NOT NULL,
    target_artifact_id TEXT NOT NULL,
    list_index INTEGER,
    ref_type TEXT NOT NULL,
    backref_origin_field_id TEXT,
    backref_origin_list_index INTEGER
);

CREATE TABLE cache_artifacts_with_relationships (
    artifact_id TEXT GENERATED ALWAYS AS (artifact_json->>'id') STORED NOT NULL PRIMARY KEY,
    artifact_blueprint_id TEXT GENERATED ALWAYS AS (artifact_json->'blueprintVersionId'->>'blueprintId') STORED NOT NULL,
    artifact_version_id TEXT GENERATED ALWAYS AS (artifact_json->'blueprintVersionId'->>'versionId') STORED NOT NULL,
    artifact_json JSONB NOT NULL
);
