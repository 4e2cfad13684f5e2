/*
 * Computes one thread group's user counts by replaying UsersApplyUtil's allocation container by
 * container. After each container, its assignments are subtracted from the running total and from
 * per-group remainders before the next container is allocated.
 */
package net.ralneren.utils;

import com.ralneren.core.beans.ThreadGroupUser;
import com.ralneren.core.test.UsersApplyUtil;

import java.util.ArrayList;
import java.util.List;

public class UserAllocationUtil {
    /**
     * Every earlier container holds userPerContainer users: index 2 at 50 per container gives 100.
     */
    public static int getUsersInPrevDockers(int curDockerIndex, int userPerContainer) {
    	return userPerContainer * curDockerIndex;
    }

	/**
	 * Returns {group users in containers 0..curDockerIndex, group users in container
	 * curDockerIndex+1}, or {0, -1} when no group matches tgIndex.
	 */
	public static int[] getTGUsersInPrvAndCurrentDockers(int totalUserNum, int tgIndex,
			List<ThreadGroupUser> groupUsers, int curDockerIndex, int userPerContainer) {
		for (ThreadGroupUser groupUser : groupUsers) {
			int threadGroupId = groupUser.getId();
			// A lone group matches whatever its id.
			if (groupUsers.size() == 1 || (tgIndex == threadGroupId)) {
				int prevAssigned = 0;
				int currentToAssign = 0;
				
				int unallocatedUsers = totalUserNum;
				// Ceiling division: 250 users at 100 per container gives 3 containers.
				int totalDockerNum = totalUserNum / userPerContainer + (totalUserNum % userPerContainer == 0 ? 0 : 1);
				
				List<ThreadGroupUser> remainedTgs = new ArrayList<>();
				for (ThreadGroupUser tgUser : groupUsers) {
					remainedTgs.add(tgUser.clone());
				}
				List<Double> tgsRatio = UsersApplyUtil.getThreadGroupsRatio(groupUsers, totalUserNum);
				for (int i = 0; i <= (curDockerIndex + 1); i++) { // Loop into one more docker in order to calculate for current docker
					List<ThreadGroupUser> assignedTGUs = UsersApplyUtil.applyUsers(unallocatedUsers, totalDockerNum, tgsRatio, remainedTgs, groupUsers, userPerContainer, i);
					for (int j = 0; j < assignedTGUs.size(); j++) {
						ThreadGroupUser tgu = assignedTGUs.get(j);
						if (threadGroupId == tgu.getId()) {
							if (i <= curDockerIndex) {
								prevAssigned += tgu.getNumber();
							} else {
								currentToAssign += tgu.getNumber();
							}
						}
						// Entry j is assumed to match remainedTgs entry j, so it reduces that same
						// group's remainder.
						unallocatedUsers -= tgu.getNumber();
						ThreadGroupUser remained = remainedTgs.get(j);
						remained.setNumber(remained.getNumber() - tgu.getNumber());
					}
				}
				return new int[] {prevAssigned, currentToAssign};
			}
		}
		return new int[] {0, -1};
	}
}
