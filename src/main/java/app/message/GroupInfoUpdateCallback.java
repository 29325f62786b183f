/*
 * Runs when the team info refresh answers. It reads the team's stored record and compares its name
 * and custom info with the values captured before the refresh, then posts a notification carrying
 * the team message for each one that changed.
 */
package app.message;

import am.a.a.net.socket.Packet.RecvListener;
import app.group.GroupManager;
import app.group.PrivateTeamInfo;
import app.im.team.message.TeamMessage;
import am.codec.NotificationCenter;

import org.json.JSONObject;

/**
 * Reply listener for the team info refresh. TeamGetInfo has stored the answer when it runs, so it
 * posts which of the name and the custom info differ from the values held before the refresh.
 */
final class GroupInfoUpdateCallback
  implements RecvListener
{
  GroupInfoUpdateCallback(GroupMessageHandler owner, TeamMessage message, String teamName, String exInfo) {
    this.message = message;
    this.teamName = teamName;
    this.exInfo = exInfo;
  }
  
  private final TeamMessage message;
  private final String teamName;
  private final String exInfo;
  
  @Override
  public final void onRecvEnd(JSONObject json) {
    PrivateTeamInfo teamInfo = GroupManager.getInstance().getGroup(message.teamId);
    // The two checks are independent, so a reply that changes both fields posts both
    // notifications, and one that changes neither posts nothing.
    if (!teamInfo.teamName.equals(teamName)) {
      NotificationCenter.getInstance().post("GroupNameUpdated", message);
    }
    if (!teamInfo.exInfo.equals(exInfo)) {
      NotificationCenter.getInstance().post("CustomGroupInfoUpdated", message);
    }
  }
}
