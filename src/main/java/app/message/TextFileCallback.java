/*
 * Turns a downloaded text file into a group message: the bytes are read as UTF-8 and
 * base64-decoded into the message body, and the type becomes Normal or Custom before the message
 * is stored, acknowledged and added to the chat history.
 */
package app.message;

import app.action.BaseAction;
import app.filedownload.DownloadTask;
import app.im.team.message.TeamMessage;
import app.animation.EmojiTextRenderer;
import am.codec.EncodingUtil;
import am.codec.NotificationCenter;

import java.io.UnsupportedEncodingException;

final class TextFileCallback implements BaseAction.DoneEndListener {
  TextFileCallback(GroupMessageHandler owner, TeamMessage message, DownloadTask task) {
    this.message = message;
    downloadTask = task;
  }
  
  private final TeamMessage message;
  private final DownloadTask downloadTask;
  
  @Override
  public final void onActionDoneEnd()
  {
    if (message.fileExists())
    {
      GroupMessageHandler.sendAck(message);
      
      return;
    }
    String data;
    try
    {
      data = new String(downloadTask.data, "UTF8");
    }
    catch (UnsupportedEncodingException e)
    {
      e.printStackTrace();
      EmojiTextRenderer.logError();
      
      return;
    }
    message.json = EncodingUtil.base64Decode(data);
    // NormalFileText becomes Normal; CustomFileText, the only other type the handler sends here,
    // becomes Custom.
    if (message.type == TeamMessage.TeamMessageType.NormalFileText) {
      message.type = TeamMessage.TeamMessageType.Normal;
    } else {
      message.type = TeamMessage.TeamMessageType.Custom;
    }
    // Saved with its new type and body before the ack and saveGroupMessage, which expects a stored
    // message.
    message.save();
    
    GroupMessageHandler.sendAck(message);
    GroupMessageHandler.saveGroupMessage(message);
    
    NotificationCenter.getInstance().post("IMReceiveTextFromGroup", message);
  }
}
