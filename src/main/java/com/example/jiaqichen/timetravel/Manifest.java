/*
 * Holds the custom push-message permission string as a constant.
 */
package com.example.jiaqichen.timetravel;

public final class Manifest {
	public static final class permission {
		public static final String JPUSH_MESSAGE = "com.example.appuser.timetravel.permission.JPUSH_MESSAGE";
	}
}
