-- Two blueprints, three versions, four artifacts that reference each other, roles given at the
-- blueprint and artifact levels, and what the roles grant. a2's hierarchical parent is a1.
INSERT INTO blueprints (blueprint_json) VALUES
 ('{"id":"bp.a","name":"A"}'), ('{"id":"bp.b","name":"B"}');
INSERT INTO blueprint_versions (blueprint_version_json) VALUES
 ('{"id":{"blueprintId":"bp.a","versionId":"v1"},"name":"A1","hierarchicalParentFieldId":"parent","fieldDefinitions":{"parent":{"type":"reference","allowedBlueprints":["bp.a"]}}}'),
 ('{"id":{"blueprintId":"bp.a","versionId":"v2"},"name":"A2"}'),
 ('{"id":{"blueprintId":"bp.b","versionId":"v1"},"name":"B1","fieldDefinitions":{"ref":{"type":"reference","allowedBlueprints":["bp.a"]}}}');
INSERT INTO blueprint_version_traces (blueprint_version_trace_json) VALUES
 ('{"blueprintVersionId":{"blueprintId":"bp.a","versionId":"v1"},"status":"ACTIVE"}'),
 ('{"blueprintVersionId":{"blueprintId":"bp.a","versionId":"v2"},"status":"DRAFT","originVersionId":"v1"}'),
 ('{"blueprintVersionId":{"blueprintId":"bp.b","versionId":"v1"},"status":"ACTIVE"}');
INSERT INTO roles (role_json) VALUES
 ('{"id":"viewer","label":"Viewer"}'), ('{"id":"owner","label":"Owner"}'), ('{"id":"contributor","label":"Contributor"}');
INSERT INTO blueprint_role_assignments (blueprint_role_assignments_json) VALUES
 ('{"blueprintId":"bp.a","roleAssignmentsRules":{"viewer":{"groups":["readers"]},"contributor":{"roles":["owner"]}}}');
INSERT INTO blueprint_permissions (blueprint_permissions_json) VALUES
 ('{"blueprintId":"bp.a","permissions":{"viewer":{"artifactPermissionsItem":{"read":true},"fieldPermissionsItems":{"parent":{"read":false}}},"contributor":{"artifactPermissionsItem":{"read":true,"write":true}},"owner":{"artifactPermissionsItem":{}}}}'),
 ('{"blueprintId":"bp.b","permissions":{"viewer":{"artifactPermissionsItem":{"read":true}}}}');
INSERT INTO artifacts (artifact_json) VALUES
 ('{"id":"a1","blueprintVersionId":{"blueprintId":"bp.a","versionId":"v1"},"name":"first","fields":{"status":"open"}}'),
 ('{"id":"a2","blueprintVersionId":{"blueprintId":"bp.a","versionId":"v1"},"name":"second","fields":{"status":"closed"}}'),
 ('{"id":"a3","blueprintVersionId":{"blueprintId":"bp.a","versionId":"v2"},"name":"third","fields":{"status":""}}'),
 ('{"id":"b1","blueprintVersionId":{"blueprintId":"bp.b","versionId":"v1"},"name":"fourth","fields":{}}');
INSERT INTO reference_relationships (reference_relationship_json) VALUES
 ('{"artifactIdFrom":"a2","artifactIdTo":"a1","relationshipData":{"type":"field","fieldId":"parent","details":{"type":"plain"}}}'),
 ('{"artifactIdFrom":"b1","artifactIdTo":"a1","relationshipData":{"type":"field","fieldId":"ref","details":{"type":"plain"}}}');
INSERT INTO artifact_role_assignments (artifact_role_assignments_json) VALUES
 ('{"artifactId":"a1","roleAssignmentsRules":{"owner":{"users":["carol"]}}}'),
 ('{"artifactId":"b1","roleAssignmentsRules":{"viewer":{"users":["dave"]}}}');
