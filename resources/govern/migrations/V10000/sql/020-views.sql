-- An artifact with its relationships: the artifact's fields, completed from the links cache with
-- each reference field (a plain one holds the target id, a list one the target ids by index) and
-- each backreference field (the ids of the referencing artifacts).
CREATE VIEW view_compute_cache_artifacts_with_relationships AS
SELECT a.artifact_id,
       a.artifact_blueprint_id,
       a.artifact_version_id,
       jsonb_set(a.artifact_json, '{fields}', COALESCE(a.artifact_json->'fields', '{}'::jsonb) || COALESCE(links.fields, '{}'::jsonb)) AS artifact_json
FROM artifacts a
LEFT JOIN LATERAL (
    SELECT jsonb_object_agg(f.field_id, f.value) AS fields
    FROM (
        SELECT l.source_field_id AS field_id,
               CASE WHEN l.ref_type = 'REF' AND bool_and(l.list_index IS NULL) THEN to_jsonb(min(l.target_artifact_id))
                    ELSE jsonb_agg(l.target_artifact_id ORDER BY l.list_index, l.target_artifact_id) END AS value
        FROM cache_artifacts_links l
        WHERE l.source_artifact_id = a.artifact_id
        GROUP BY l.source_field_id, l.ref_type
    ) f
) links ON TRUE;

-- Everything that artifact reads and searches need, from the live view above. The mapping
-- columns are set for the artifacts of the system blueprints that map users, groups and API keys.
CREATE VIEW partial_enriched_artifacts AS
SELECT a.artifact_id,
       a.artifact_blueprint_id,
       a.artifact_version_id,
       a.artifact_json AS artifact_json_without_relationships,
       v.artifact_json AS artifact_json_with_relationships,
       COALESCE((SELECT jsonb_agg(s.signoff_json ORDER BY s.signoff_step_id) FROM signoffs s WHERE s.signoff_artifact_id = a.artifact_id), '[]'::jsonb) AS signoffs,
       bv.blueprint_version_json,
       CASE WHEN a.artifact_blueprint_id = 'bp.system.user_mapping' THEN a.artifact_json->'fields'->>'login' END AS user_mapping_user_login,
       CASE WHEN a.artifact_blueprint_id = 'bp.system.group_mapping' THEN a.artifact_json->'fields'->>'group_name' END AS group_mapping_group_name,
       CASE WHEN a.artifact_blueprint_id = 'bp.system.global_api_key_mapping' THEN a.artifact_json->'fields'->>'api_key_id' END AS global_api_key_mapping_api_key_id,
       ara.artifact_role_assignments_json
FROM artifacts a
JOIN view_compute_cache_artifacts_with_relationships v ON v.artifact_id = a.artifact_id
LEFT JOIN blueprint_versions bv ON bv.blueprint_version_blueprint_id = a.artifact_blueprint_id AND bv.blueprint_version_version_id = a.artifact_version_id
LEFT JOIN artifact_role_assignments ara ON ara.artifact_role_assignments_artifact_id = a.artifact_id;

-- The same columns, with the relationships read from the cache table.
CREATE VIEW partial_enriched_artifacts_cached AS
SELECT a.artifact_id,
       a.artifact_blueprint_id,
       a.artifact_version_id,
       a.artifact_json AS artifact_json_without_relationships,
       c.artifact_json AS artifact_json_with_relationships,
       COALESCE((SELECT jsonb_agg(s.signoff_json ORDER BY s.signoff_step_id) FROM signoffs s WHERE s.signoff_artifact_id = a.artifact_id), '[]'::jsonb) AS signoffs,
       bv.blueprint_version_json,
       CASE WHEN a.artifact_blueprint_id = 'bp.system.user_mapping' THEN a.artifact_json->'fields'->>'login' END AS user_mapping_user_login,
       CASE WHEN a.artifact_blueprint_id = 'bp.system.group_mapping' THEN a.artifact_json->'fields'->>'group_name' END AS group_mapping_group_name,
       CASE WHEN a.artifact_blueprint_id = 'bp.system.global_api_key_mapping' THEN a.artifact_json->'fields'->>'api_key_id' END AS global_api_key_mapping_api_key_id,
       ara.artifact_role_assignments_json
FROM artifacts a
JOIN cache_artifacts_with_relationships c ON c.artifact_id = a.artifact_id
LEFT JOIN blueprint_versions bv ON bv.blueprint_version_blueprint_id = a.artifact_blueprint_id AND bv.blueprint_version_version_id = a.artifact_version_id
LEFT JOIN artifact_role_assignments ara ON ara.artifact_role_assignments_artifact_id = a.artifact_id;
