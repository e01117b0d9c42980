/*
 * Version step adding nothing to Migration; runs only its SQL files.
 */
package com.daltetra.gh.core.services.admin.migrations;

public class MigrationV12000 extends Migration {
}
