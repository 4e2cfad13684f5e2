/*
 * Maps unit codes SEC, MIN and HOUR to constants; any other code yields MINUTE.
 */
package net.ralneren.functions;

enum TimeUnit {
	SECOND, MINUTE, HOUR;
	
	public static TimeUnit getTimeUnit(String value) {
		switch(value) {
		case "SEC":
			return SECOND;
		case "MIN":
			return MINUTE;
		case "HOUR":
			return HOUR;
		default:
			return MINUTE;
		}
	}
}
