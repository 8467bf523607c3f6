// Stand-in for the photopicker library (com.foamtrace.photopicker): one photo or several.
package com.foamtrace.photopicker;

public enum SelectModel {
	SINGLE, MULTI
}
