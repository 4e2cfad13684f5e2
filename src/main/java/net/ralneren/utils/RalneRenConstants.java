/*
 * String constants for the Ralneren plugins; both counter keys start with the inherited NAMESPACE
 * and resolve to the same string.
 */
package net.ralneren.utils;

import com.ralneren.core.test.ManagerConstants;

public interface RalneRenConstants extends ManagerConstants {
	String DEBUG_PROPERTY = "ralneren-plugins-common-debug";
	
	String JEDIS_KEY_RALNEREN_COUNTER_PREFIX = NAMESPACE + "_counter_";
	String RALNEREN_COUNTER_LOCK_KEY_SUFFIX = NAMESPACE + "_counter_";
}
