/*
 * Completes a notice that the user joined a team, after the team details have loaded: it
 * acknowledges and stores the message, then adds the team to the user's own ids and posts
 * "newuser".
 */
package app.message;

import app.action.BaseAction;
import app.chat.MyselfManager;
import app.group.GroupManager;
import app.group.PrivateTeamInfo;
import app.im.team.message.TeamMessage;
import app.animation.EmojiTextRenderer;
import am.codec.NotificationCenter;

final class NewUserCallback implements BaseAction.DoneEndListener {
  NewUserCallback(GroupMessageHandler owner, TeamMessage message) {
    this.message = message;
  }
  
  private final TeamMessage message;
  
  @Override
  public final void onActionDoneEnd()
  {
    GroupMessageHandler.sendAck(message);
    message.save();
    
    PrivateTeamInfo teamInfo = GroupManager.getInstance().getGroup(message.teamId);
    // If the team is still unknown, the message stays acknowledged and stored, but the team id is
    // not added.
    if (teamInfo == null)
    {
      EmojiTextRenderer.logError();
      
      return;
    }
    MyselfManager.getInstance().addTeamID(this.message.teamId);
    MyselfManager.getInstance().save();
    
    NotificationCenter.getInstance().postEmpty("newuser");
  }
}
