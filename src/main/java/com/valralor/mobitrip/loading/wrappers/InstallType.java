/*
 * Three install modes as plain constants, with no fields or methods.
 */
package com.valralor.mobitrip.loading.wrappers;

public enum InstallType {
	INSTALL_INTERACTIVE, INTALL_SILENT, UPGRADE_SILENT;
}
