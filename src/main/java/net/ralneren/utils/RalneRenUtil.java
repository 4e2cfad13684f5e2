/*
 * Parses thread names whose last space-separated token has the form group-thread, such as "Group
 * 1-3".
 */
package net.ralneren.utils;

public class RalneRenUtil {
	
	/**
	 * Returns the text after the last space, or null when the name has no space.
	 */
	public static String getThreadStandardName(String threadFullName) {
		String name = null;
		int index = threadFullName.lastIndexOf(" ");
		if (index > -1) {
			name = threadFullName.substring(index + 1);
		}
		return name;
	}
	
	/**
	 * "Group 1-3" gives 3, and -1 comes back when there is no space or the token does not split
	 * into exactly two parts; a non-numeric part throws NumberFormatException.
	 */
	public static int getThreadIndex(String threadFullName) {
		int threadIndex = -1;
		int index = threadFullName.lastIndexOf(" ");
		if (index > -1) {
			String str = threadFullName.substring(index + 1);
			String[] segs = str.split("-");
			if (segs.length == 2) {
				threadIndex = Integer.parseInt(segs[1]);
			}
		}
		return threadIndex;
	}
	
	/**
	 * Same parsing, but returns the first part: "Group 1-3" gives 1.
	 */
	public static int getThreadGroupIndex(String threadFullName) {
		int threadgroupIndex = -1;
		
		int index = threadFullName.lastIndexOf(" ");
		if (index > -1) {
			String str = threadFullName.substring(index + 1);
			String[] segs = str.split("-");
			if (segs.length == 2) {
				threadgroupIndex = Integer.parseInt(segs[0]);
			}
		}
		return threadgroupIndex;
	}
}
