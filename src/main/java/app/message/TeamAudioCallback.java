/*
 * Finishes a group audio download: it acknowledges and stores the message, saves the downloaded
 * bytes into the cached audio file, then records the message in the chat history and posts that
 * audio data arrived.
 */
package app.message;

import app.action.BaseAction;
import app.filedownload.DownloadTask;
import app.im.team.message.TeamMessage;
import app.audio.AudioCache;
import app.audio.AudioFile;
import app.animation.EmojiTextRenderer;
import am.codec.NotificationCenter;

final class TeamAudioCallback implements BaseAction.DoneListener {
  TeamAudioCallback(GroupMessageHandler owner, TeamMessage message, AudioFile audio, DownloadTask task) {
    this.message = message;
    this.audio = audio;
    downloadTask = task;
  }
  
  private final TeamMessage message;
  
  private final AudioFile audio;
  private final DownloadTask downloadTask;
  
  @Override
  public final void onActionDone()
  {
    // A message stored in the meantime is only acknowledged again.
    if (message.fileExists())
    {
      GroupMessageHandler.sendAck(message);
      
      return;
    }
    GroupMessageHandler.sendAck(message);
    message.save();
    // The ack and save come before this check, so a mismatched audio file leaves the message
    // stored but out of the chat history.
    if (!audio.path.equals(message.getFileId()))
    {
      EmojiTextRenderer.logError();
      
      return;
    }
    AudioCache.getInstance().renameAudio(audio.path, downloadTask.url);
    audio.path = downloadTask.url;
    audio.data = downloadTask.data;
    audio.save();
    
    GroupMessageHandler.saveGroupMessage(message);
    
    NotificationCenter.getInstance().postEmpty("IMReceiveTeamAudioData");
  }
}
