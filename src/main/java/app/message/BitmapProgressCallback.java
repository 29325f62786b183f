package app.message;

import app.action.BaseAction;
import app.im.team.message.TeamMessage;
import am.codec.NotificationCenter;

final class BitmapProgressCallback implements BaseAction.ProgressListener {
  BitmapProgressCallback(GroupMessageHandler owner, TeamMessage message) {
    this.message = message;
  }
  
  private final TeamMessage message;
  
  @Override
  public final void onActionPartiallyDone(double progress)
  {
    // Posts the message on every progress tick. The progress value itself is not passed on.
    NotificationCenter.getInstance().post("IMReceiveBitmapProgressFromGroup", this.message);
  }
}
