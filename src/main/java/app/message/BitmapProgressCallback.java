package app.message;

import app.action.BaseAction;
import app.im.team.message.TeamMessage;
import app.animation.EmojiTextRenderer;
import am.codec.NotificationCenter;

import org.json.JSONException;

final class BitmapProgressCallback implements BaseAction.ProgressListener {
  BitmapProgressCallback(GroupMessageHandler owner, TeamMessage message) {
    this.message = message;
  }
  
  private final TeamMessage message;
  
  @Override
  public final void onActionPartiallyDone(double progress)
  {
    // Posts the message on every progress tick, with the percent as a fraction in its body, so
    // 50 becomes 0.5.
    try
    {
      this.message.getJsonBody().put("progress", progress / 100);
    }
    catch (JSONException e)
    {
      EmojiTextRenderer.logError();
      
      return;
    }
    NotificationCenter.getInstance().post("IMReceiveBitmapProgressFromGroup", this.message);
  }
}
