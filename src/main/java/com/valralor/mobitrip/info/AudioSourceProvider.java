/*
 * Supplies the file preparePlay loads; a null or missing file prepares nothing.
 */
package com.valralor.mobitrip.info;

import java.io.File;

public interface AudioSourceProvider{
	File getAudioFile();
}
