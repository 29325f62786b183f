/*
 * When a file-text download fails, the message is only acknowledged: it is not stored, and no
 * notice is posted.
 */
package app.message;

import app.action.BaseAction;
import app.im.team.message.TeamMessage;

final class TextFileFailCallback implements BaseAction.ErrorListener {
  TextFileFailCallback(GroupMessageHandler owner, TeamMessage message) {
    this.message = message;
  }
  
  private final TeamMessage message;
  
  @Override
  public final void onError(String code)
  {
    GroupMessageHandler.sendAck(message);
  }
}
