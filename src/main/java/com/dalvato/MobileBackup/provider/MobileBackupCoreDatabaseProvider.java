/*
 * Subclasses CoreDatabaseProvider without adding or overriding any members.
 */
package com.dalvato.MobileBackup.provider;

import com.dalvato.service.CoreDatabaseProvider;

public class MobileBackupCoreDatabaseProvider extends CoreDatabaseProvider {
 
}
