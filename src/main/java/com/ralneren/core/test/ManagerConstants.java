package com.ralneren.core.test;

/**
 * Holds only constants; an interface field is implicitly public, static and final.
 */
public interface ManagerConstants {
	/**
	 * Prefix of the plug-in's Redis keys.
	 */
	String NAMESPACE = "ralneren";
}
