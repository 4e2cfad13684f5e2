/*
 * A unit of work run by onWork, with getResult returning a T.
 */
package net.ralneren.services;

public interface RalneRenCallback<T> {
	void onWork();
	T getResult();
}
