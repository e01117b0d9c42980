package com.daltetra.gh.core.storage.sql;

import com.daltetra.gh.core.storage.sql.model.QActions;
import com.daltetra.gh.core.storage.sql.model.QActionsHistory;
import com.daltetra.gh.core.storage.sql.model.QArtifactGovernanceSettings;
import com.daltetra.gh.core.storage.sql.model.QArtifactGovernanceSettingsHistory;
import com.daltetra.gh.core.storage.sql.model.QArtifactRoleAssignments;
import com.daltetra.gh.core.storage.sql.model.QArtifactRoleAssignmentsHistory;
import com.daltetra.gh.core.storage.sql.model.QArtifacts;
import com.daltetra.gh.core.storage.sql.model.QArtifactsHistory;
import com.daltetra.gh.core.storage.sql.model.QBlueprintPermissions;
import com.daltetra.gh.core.storage.sql.model.QBlueprintPermissionsHistory;
import com.daltetra.gh.core.storage.sql.model.QBlueprintRoleAssignments;
import com.daltetra.gh.core.storage.sql.model.QBlueprintRoleAssignmentsHistory;
import com.daltetra.gh.core.storage.sql.model.QBlueprintVersionMigrationPaths;
import com.daltetra.gh.core.storage.sql.model.QBlueprintVersionMigrationPathsHistory;
import com.daltetra.gh.core.storage.sql.model.QBlueprintVersionTraces;
import com.daltetra.gh.core.storage.sql.model.QBlueprintVersionTracesHistory;
import com.daltetra.gh.core.storage.sql.model.QBlueprintVersions;
import com.daltetra.gh.core.storage.sql.model.QBlueprintVersionsHistory;
import com.daltetra.gh.core.storage.sql.model.QBlueprints;
import com.daltetra.gh.core.storage.sql.model.QBlueprintsHistory;
import com.daltetra.gh.core.storage.sql.model.QCacheArtifactsLinks;
import com.daltetra.gh.core.storage.sql.model.QCacheArtifactsWithRelationships;
import com.daltetra.gh.core.storage.sql.model.QCacheBlueprintVersionsBackreferencesDefinitions;
import com.daltetra.gh.core.storage.sql.model.QCustomPages;
import com.daltetra.gh.core.storage.sql.model.QCustomPagesHistory;
import com.daltetra.gh.core.storage.sql.model.QGovernConfiguration;
import com.daltetra.gh.core.storage.sql.model.QGovernConfigurationHistory;
import com.daltetra.gh.core.storage.sql.model.QGovernSchemaVersion;
import com.daltetra.gh.core.storage.sql.model.QReferenceRelationships;
import com.daltetra.gh.core.storage.sql.model.QReferenceRelationshipsHistory;
import com.daltetra.gh.core.storage.sql.model.QRoles;
import com.daltetra.gh.core.storage.sql.model.QRolesHistory;
import com.daltetra.gh.core.storage.sql.model.QSignoffs;
import com.daltetra.gh.core.storage.sql.model.QSignoffsConfigurations;
import com.daltetra.gh.core.storage.sql.model.QSignoffsConfigurationsHistory;
import com.daltetra.gh.core.storage.sql.model.Q_historyRevisions;
import com.querydsl.core.types.Expression;
import com.querydsl.core.types.Path;
import com.querydsl.core.types.dsl.Expressions;
import com.querydsl.sql.RelationalPath;
import com.querydsl.sql.RelationalPathBase;

import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

public class Constants {
    /**
     * A table with the columns that a dump writes and a reload reads back, in file order; the
     * columns generated from the JSON are left out. revisionColumns is set for history tables.
     */
    public static class DBTableWithColumnInfo {
        public final RelationalPathBase<?> table;
        public final List<Path<?>> columns;
        @Nullable
        public final List<Path<?>> revisionColumns;

        public DBTableWithColumnInfo(RelationalPathBase<?> table, List<Path<?>> columns, @Nullable List<Path<?>> revisionColumns) {
            this.table = table;
            this.columns = columns;
            this.revisionColumns = revisionColumns;
        }

        public boolean isHistoryTable() {
            return revisionColumns != null;
        }
    }

    /**
     * A sequence whose next values must stay above the ids found in idColumn (and historyIdColumn).
     */
    public record DBSequenceWithTableInfo(String name, RelationalPath<?> table, Expression<?> idColumn,
                                          @Nullable RelationalPath<?> historyTable, @Nullable Expression<?> historyIdColumn) {
    }

    /**
     * Every table of the schema, in load order.
     */
    public static final DBTableWithColumnInfo[] ALL_DB_TABLES = {
            table(QGovernSchemaVersion.governSchemaVersion, QGovernSchemaVersion.governSchemaVersion.version),
            table(Q_historyRevisions.HistoryRevisions, Q_historyRevisions.HistoryRevisions.revisionId, Q_historyRevisions.HistoryRevisions.revisionJson),
            table(QGovernConfiguration.governConfiguration, QGovernConfiguration.governConfiguration.configurationItemJson),
            historyTable(QGovernConfigurationHistory.governConfigurationHistory, QGovernConfigurationHistory.governConfigurationHistory.configurationItemJson, QGovernConfigurationHistory.governConfigurationHistory._revisionJson),
            table(QBlueprints.blueprints, QBlueprints.blueprints.blueprintJson),
            historyTable(QBlueprintsHistory.blueprintsHistory, QBlueprintsHistory.blueprintsHistory.blueprintJson, QBlueprintsHistory.blueprintsHistory._revisionJson),
            table(QBlueprintVersions.blueprintVersions, QBlueprintVersions.blueprintVersions.blueprintVersionJson),
            historyTable(QBlueprintVersionsHistory.blueprintVersionsHistory, QBlueprintVersionsHistory.blueprintVersionsHistory.blueprintVersionJson, QBlueprintVersionsHistory.blueprintVersionsHistory._revisionJson),
            table(QBlueprintVersionTraces.blueprintVersionTraces, QBlueprintVersionTraces.blueprintVersionTraces.blueprintVersionTraceJson),
            historyTable(QBlueprintVersionTracesHistory.blueprintVersionTracesHistory, QBlueprintVersionTracesHistory.blueprintVersionTracesHistory.blueprintVersionTraceJson, QBlueprintVersionTracesHistory.blueprintVersionTracesHistory._revisionJson),
            table(QBlueprintVersionMigrationPaths.blueprintVersionMigrationPaths, QBlueprintVersionMigrationPaths.blueprintVersionMigrationPaths.blueprintVersionMigrationJson),
            historyTable(QBlueprintVersionMigrationPathsHistory.blueprintVersionMigrationPathsHistory, QBlueprintVersionMigrationPathsHistory.blueprintVersionMigrationPathsHistory.blueprintVersionMigrationJson, QBlueprintVersionMigrationPathsHistory.blueprintVersionMigrationPathsHistory._revisionJson),
            table(QBlueprintRoleAssignments.blueprintRoleAssignments, QBlueprintRoleAssignments.blueprintRoleAssignments.blueprintRoleAssignmentsJson),
            historyTable(QBlueprintRoleAssignmentsHistory.blueprintRoleAssignmentsHistory, QBlueprintRoleAssignmentsHistory.blueprintRoleAssignmentsHistory.blueprintRoleAssignmentsJson, QBlueprintRoleAssignmentsHistory.blueprintRoleAssignmentsHistory._revisionJson),
            table(QBlueprintPermissions.blueprintPermissions, QBlueprintPermissions.blueprintPermissions.blueprintPermissionsJson),
            historyTable(QBlueprintPermissionsHistory.blueprintPermissionsHistory, QBlueprintPermissionsHistory.blueprintPermissionsHistory.blueprintPermissionsJson, QBlueprintPermissionsHistory.blueprintPermissionsHistory._revisionJson),
            table(QSignoffsConfigurations.signoffsConfigurations, QSignoffsConfigurations.signoffsConfigurations.signoffConfigurationJson),
            historyTable(QSignoffsConfigurationsHistory.signoffsConfigurationsHistory, QSignoffsConfigurationsHistory.signoffsConfigurationsHistory.signoffConfigurationJson, QSignoffsConfigurationsHistory.signoffsConfigurationsHistory._revisionJson),
            table(QRoles.roles, QRoles.roles.roleJson),
            historyTable(QRolesHistory.rolesHistory, QRolesHistory.rolesHistory.roleJson, QRolesHistory.rolesHistory._revisionJson),
            table(QArtifacts.artifacts, QArtifacts.artifacts.artifactJson),
            historyTable(QArtifactsHistory.artifactsHistory, QArtifactsHistory.artifactsHistory.artifactJson, QArtifactsHistory.artifactsHistory._revisionJson),
            table(QArtifactRoleAssignments.artifactRoleAssignments, QArtifactRoleAssignments.artifactRoleAssignments.artifactRoleAssignmentsJson),
            historyTable(QArtifactRoleAssignmentsHistory.artifactRoleAssignmentsHistory, QArtifactRoleAssignmentsHistory.artifactRoleAssignmentsHistory.artifactRoleAssignmentsJson, QArtifactRoleAssignmentsHistory.artifactRoleAssignmentsHistory._revisionJson),
            table(QArtifactGovernanceSettings.artifactGovernanceSettings, QArtifactGovernanceSettings.artifactGovernanceSettings.artifactGovernanceSettingsJson),
            historyTable(QArtifactGovernanceSettingsHistory.artifactGovernanceSettingsHistory, QArtifactGovernanceSettingsHistory.artifactGovernanceSettingsHistory.artifactGovernanceSettingsJson, QArtifactGovernanceSettingsHistory.artifactGovernanceSettingsHistory._revisionJson),
            table(QReferenceRelationships.referenceRelationships, QReferenceRelationships.referenceRelationships.referenceRelationshipJson),
            historyTable(QReferenceRelationshipsHistory.referenceRelationshipsHistory, QReferenceRelationshipsHistory.referenceRelationshipsHistory.referenceRelationshipJson, QReferenceRelationshipsHistory.referenceRelationshipsHistory._revisionJson),
            table(QActions.actions, QActions.actions.actionJson),
            historyTable(QActionsHistory.actionsHistory, QActionsHistory.actionsHistory.actionJson, QActionsHistory.actionsHistory._revisionJson),
            table(QCustomPages.customPages, QCustomPages.customPages.customPageJson),
            historyTable(QCustomPagesHistory.customPagesHistory, QCustomPagesHistory.customPagesHistory.customPageJson, QCustomPagesHistory.customPagesHistory._revisionJson),
            table(QSignoffs.signoffs, QSignoffs.signoffs.signoffJson),
            table(QCacheBlueprintVersionsBackreferencesDefinitions.cacheBlueprintVersionsBackreferencesDefinitions, QCacheBlueprintVersionsBackreferencesDefinitions.cacheBlueprintVersionsBackreferencesDefinitions.backrefBlueprintVersionBlueprintId, QCacheBlueprintVersionsBackreferencesDefinitions.cacheBlueprintVersionsBackreferencesDefinitions.backrefBlueprintVersionVersionId, QCacheBlueprintVersionsBackreferencesDefinitions.cacheBlueprintVersionsBackreferencesDefinitions.backrefFieldId, QCacheBlueprintVersionsBackreferencesDefinitions.cacheBlueprintVersionsBackreferencesDefinitions.refBlueprintId, QCacheBlueprintVersionsBackreferencesDefinitions.cacheBlueprintVersionsBackreferencesDefinitions.refFieldId),
            table(QCacheArtifactsLinks.cacheArtifactsLinks, QCacheArtifactsLinks.cacheArtifactsLinks.sourceArtifactId, QCacheArtifactsLinks.cacheArtifactsLinks.sourceFieldId, QCacheArtifactsLinks.cacheArtifactsLinks.targetArtifactId, QCacheArtifactsLinks.cacheArtifactsLinks.listIndex, QCacheArtifactsLinks.cacheArtifactsLinks.refType, QCacheArtifactsLinks.cacheArtifactsLinks.backrefOriginFieldId, QCacheArtifactsLinks.cacheArtifactsLinks.backrefOriginListIndex),
            table(QCacheArtifactsWithRelationships.cacheArtifactsWithRelationships, QCacheArtifactsWithRelationships.cacheArtifactsWithRelationships.artifactJson)
    };

    /**
     * history_revisions_seq once per history table, from the revision ids of its rows (a reload leaves
     * _history_revisions empty).
     */
    public static final DBSequenceWithTableInfo[] ALL_DB_SEQUENCES = Arrays.stream(ALL_DB_TABLES).filter(DBTableWithColumnInfo::isHistoryTable)
            .map(t -> new DBSequenceWithTableInfo("history_revisions_seq", t.table, Expressions.stringTemplate("{0}->>'id'", t.revisionColumns.get(0)), null, null))
            .toArray(DBSequenceWithTableInfo[]::new);

    private static DBTableWithColumnInfo table(RelationalPathBase<?> table, Path<?>... columns) {
        return new DBTableWithColumnInfo(table, List.of(columns), null);
    }

    private static DBTableWithColumnInfo historyTable(RelationalPathBase<?> table, Path<?> itemColumn, Path<?> revisionColumn) {
        return new DBTableWithColumnInfo(table, List.of(itemColumn), List.of(revisionColumn));
    }
}
