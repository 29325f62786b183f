/*
 * Finishes a group photo download: it stores the bytes in the image, marks the message done and
 * posts it.
 */
package app.message;

import app.action.BaseAction;
import app.filedownload.DownloadTask;
import app.im.team.message.TeamMessage;
import app.image.ImageFile;
import app.animation.EmojiTextRenderer;
import am.codec.NotificationCenter;

final class BitmapDoneCallback implements BaseAction.DoneEndListener {
  BitmapDoneCallback(GroupMessageHandler owner, ImageFile image, TeamMessage message, DownloadTask task) {
    imageFile = image;
    this.message = message;
    downloadTask = task;
  }
  
  private final ImageFile imageFile;
  
  private final TeamMessage message;
  private final DownloadTask downloadTask;
  
  @Override
  public final void onActionDoneEnd()
  {
    // If the image key no longer matches the message's file id, nothing is stored or posted.
    if (!imageFile.key.equals(message.getFileId()))
    {
      EmojiTextRenderer.logError();
      
      return;
    }
    imageFile.data = downloadTask.data;
    imageFile.save();
    
    // Zero means done; the handler sets 1 while the download runs, and the fail callback sets -1.
    message.resultCode = 0;
    NotificationCenter.getInstance().postEmpty(message.getChangeAction());
    
    NotificationCenter.getInstance().post("IMReceiveBitmapFromGroup", message);
  }
}
