/*
 * Checks that one team message of type 11 from another client is enough for the SDK user to see
 * the group in their list. bob logs in through the SDK, while alice is a raw Device that creates
 * the team, adds bob and sends that message. The group id bob sees is the team id in hex.
 */
package imsdk.test;

import am.im.ImCommand;
import imsdk.data.group.IMMyselfGroup;
import imserver.ImServer;

import org.json.JSONObject;
import org.junit.Test;

/**
 * Group notices as another client sends them.
 */
public class GroupNoticeTest extends ImTestBase {
	@Test
	public void theGroupNoticeOfOnesJoiningListsTheGroup() throws Exception {
		ImServer.User bob = server.addUser(appKey, "bob", "pw");
		login("bob", "pw");
		waitFor("the group module", () -> IMMyselfGroup.isInitialized());

		// Login flag 0 makes this Device register alice, who was never added to the server.
		try (Device alice = new Device("alice", "pw", 0)) {
			long team = alice.call(ImCommand.IM_CMD_TEAM_CREATE, new JSONObject().put("teamtype", 1).put("teamname", "team")).getLong("teamid");
			alice.call(ImCommand.IM_CMD_TEAM_ADD_MEMBER, new JSONObject().put("teamid", team).put("uid", bob.uid));
			// only the notice to the group, without the one to bob
			alice.call(ImCommand.IM_CMD_IM_SEND_TEAM_MSG, new JSONObject().put("msgtype", 11).put("toteamid", team).put("msgcontent", "bob"));
			waitFor("the group in bob's list", () -> IMMyselfGroup.isGroupInMyList(Long.toHexString(team)));
		}
	}
}
