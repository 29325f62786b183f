/*
 * On a failed group photo download, marks the message with result code -1 and posts it on its own
 * change channel.
 */
package app.message;

import app.action.BaseAction;
import app.im.team.message.TeamMessage;
import am.codec.NotificationCenter;

final class BitmapFailCallback implements BaseAction.ErrorListener {
  BitmapFailCallback(GroupMessageHandler owner, TeamMessage message) {
    this.message = message;
  }
  
  private final TeamMessage message;
  
  @Override
  public final void onError(String code)
  {
    this.message.resultCode = -1;
    NotificationCenter.getInstance().post(this.message.getChangeAction(), this.message);
  }
}
