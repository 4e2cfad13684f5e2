package com.ralneren.core.test;

import com.ralneren.core.beans.ThreadGroupUser;

import java.util.ArrayList;
import java.util.List;

/**
 * Places each thread group's users on the generators, one generator after the other.
 */
public class UsersApplyUtil {

	/**
	 * Each group's number divided by totalUserNum, in list order.
	 */
	public static List<Double> getThreadGroupsRatio(List<ThreadGroupUser> groupUsers, int totalUserNum) {
		List<Double> ratios = new ArrayList<>();
		for (ThreadGroupUser groupUser : groupUsers) {
			// A totalUserNum of 0 throws nothing: it gives Infinity, or NaN for a group of 0
			// users.
			ratios.add((double) groupUser.getNumber() / totalUserNum);
		}
		return ratios;
	}

	/**
	 * Returns the users of each group in remainedTgs, in that order, placed on generator dockerNo,
	 * counted from 1; any other number places nobody. The generator takes
	 * min(userPerContainer, unallocatedUsers) users, shared by tgsRatio; the last one takes all
	 * that is left.
	 */
	public static List<ThreadGroupUser> applyUsers(int unallocatedUsers, int totalDockerNum, List<Double> tgsRatio,
			List<ThreadGroupUser> remainedTgs, List<ThreadGroupUser> groupUsers, int userPerContainer, int dockerNo) {
		// The last generator ignores share and the ratios and takes every user still left in each
		// group.
		boolean last = dockerNo == totalDockerNum;
		// A dockerNo outside 1..totalDockerNum gives share 0, so every group gets min(number, 0),
		// that is 0.
		int share = (dockerNo >= 1 && dockerNo <= totalDockerNum) ? Math.min(userPerContainer, unallocatedUsers) : 0;
		int leftOver = share;
		List<ThreadGroupUser> assigned = new ArrayList<>();
		for (int i = 0; i < remainedTgs.size(); i++) {
			// Works on clones so the caller's remainedTgs keep their numbers.
			ThreadGroupUser tgu = remainedTgs.get(i).clone();
			if (!last) {
				// The cast truncates: a share of 3 at ratio 0.5 gives 1 per group, and the loop
				// below places the 1 left over.
				tgu.setNumber(Math.min(tgu.getNumber(), (int) (share * tgsRatio.get(i))));
			}
			leftOver -= tgu.getNumber();
			assigned.add(tgu);
		}
		// What rounding leaves over goes one by one to the groups that still have users, in list
		// order.
		boolean placed = true;
		// placed stops the loop once every group is full, so leftOver can end above 0.
		while (!last && leftOver > 0 && placed) {
			placed = false;
			for (int i = 0; i < assigned.size() && leftOver > 0; i++) {
				ThreadGroupUser tgu = assigned.get(i);
				if (tgu.getNumber() < remainedTgs.get(i).getNumber()) {
					tgu.setNumber(tgu.getNumber() + 1);
					leftOver--;
					placed = true;
				}
			}
		}
		return assigned;
	}
}
