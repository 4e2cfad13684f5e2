package com.ralneren.core.beans;

/**
 * Users of one thread group: id is the group's position in the plan, counted from 0, and number
 * its users.
 */
public class ThreadGroupUser implements Cloneable {
	private int id;
	private int number;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getNumber() {
		return number;
	}

	public void setNumber(int number) {
		this.number = number;
	}

	/**
	 * Both fields are primitives, so the shallow copy from Object.clone shares nothing with the
	 * original.
	 */
	@Override
	public ThreadGroupUser clone() {
		try {
			return (ThreadGroupUser) super.clone();
		} catch (CloneNotSupportedException e) {
			// Cannot happen while the class implements Cloneable.
			throw new IllegalStateException(e);
		}
	}
}
