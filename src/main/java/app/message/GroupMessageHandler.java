/*
 * Handles pushed team messages: each push that arrives while logged in runs a FetchMessageTask on
 * the JSON, and its done listener drops messages with zero ids or time, a bad sender key, or a
 * team the user is not in. The rest are routed by type in dispatchGroupMessage. Text is stored at
 * once, while audio, photo and file-text messages first download their file and the callback
 * classes in this package finish the work. Membership, deletion and info notices update the stored
 * team data. A message whose fileExists reports true is only acknowledged again and not processed
 * a second time.
 */
package app.message;

import app.action.BaseAction;
import app.filedownload.DownloadTask;
import app.message.file.FetchMessageTask;
import am.im.ImCommand;
import app.team.command.TeamGetInfo;
import app.team.task.TeamDetailLoader;
import app.chat.InputValidator;
import app.chat.MyselfManager;
import app.group.GroupManager;
import app.group.PrivateTeamInfo;
import app.im.teammsg.TeamChatHistory;
import app.im.teammsg.TeamHistoryStore;
import app.im.team.message.TeamMessage;
import app.im.recentgroups.RecentGroups;
import app.audio.AudioCache;
import app.audio.AudioFile;
import app.image.ImageCache;
import app.image.ImageFile;
import app.animation.EmojiTextRenderer;
import am.codec.NotificationCenter;
import am.a.a.net.socket.PacketStub;

import imsdk.data.IMMyself;

import org.json.JSONObject;

public final class GroupMessageHandler extends PacketStub
{
  /**
   * Static, so the count is shared by all handler instances and is never reset.
   */
  private static int heartbeatCount = 0;
  
  public GroupMessageHandler()
  {
    this.command = ImCommand.IM_PUSH_CMD_IM_TEAM_MSG.getCode();
  }
  
  @Override
  public final void onResponse(JSONObject json)
  {
    // heartbeat every fifth push
    ++heartbeatCount;
    // Counted before the login check, so pushes received while logged out still advance it: pushes
    // 5, 10 and 15 each post a heartbeat.
    if (heartbeatCount % 5 == 0)
    {
      NotificationCenter.getInstance().postEmpty("heartbeat");
    }
    
    // While not logged in, the push is dropped before any fetch.
    if (MyselfManager.getInstance().getLoginStatus() != IMMyself.LoginStatus.Logined) {
      return;
    }
    
    FetchMessageTask task = new FetchMessageTask();
    
    // A failed fetch does nothing here and logs nothing.
    task.failedListener = new BaseAction.FailedListener()
    {
      @Override
      public final void onActionFailed(String error) {}
    };
    task.doneEndListener = new BaseAction.DoneEndListener()
    {
      @Override
      public void onActionDoneEnd()
      {
        // A null message means the fetch produced nothing; it is dropped without logging, unlike
        // the checks below.
        TeamMessage message = task.message;
        if (message == null) {
          return;
        }
        // Each incomplete field is logged and the message dropped: a team id, server id or time of
        // 0, or a sender key that fails isValidCustomUserID.
        if (message.teamId == 0L)
        {
          EmojiTextRenderer.logError();
          
          return;
        }
        if (!InputValidator.isValidCustomUserID(message.userKey))
        {
          EmojiTextRenderer.logError();
          
          return;
        }
        if (message.serverId == 0L)
        {
          EmojiTextRenderer.logError();
          
          return;
        }
        if (message.time == 0L)
        {
          EmojiTextRenderer.logError();
          
          return;
        }
        PrivateTeamInfo teamInfo = GroupManager.getInstance().getGroup(message.teamId);
        // The team must be in the user's own id list, the user must be a member, and the team type
        // must be Group. A notice that the user joined passes: its team is loaded in NewUserCallback.
        boolean joined = message.type == TeamMessage.TeamMessageType.IMSDKGroupNewUser
            && message.getUid() == MyselfManager.getInstance().getUid();
        if (!joined && !MyselfManager.getInstance().getTeamIDs().contains(message.teamId))
        {
          EmojiTextRenderer.logError();
          
          return;
        }
        if (!joined && !teamInfo.containsId(MyselfManager.getInstance().getUid()))
        {
          EmojiTextRenderer.logError();
          
          return;
        }
        if (!joined && teamInfo.teamType != PrivateTeamInfo.TeamType.Group)
        {
          EmojiTextRenderer.logError();
          
          return;
        }
        dispatchGroupMessage(message);
      }
    };
    // The listeners and the JSON must be set before start() runs the fetch.
    task.json = json;
    task.start();
  }
  

  /**
   * Acknowledges a message by sending its server id and teamId. Nothing is sent for a null message
   * or a zero server id or sender uid.
   */
  static void sendAck(TeamMessage message)
  {
    if (message == null)
    {
      EmojiTextRenderer.logError();
      
      return;
    }
    if (message.serverId == 0L)
    {
      EmojiTextRenderer.logError();
      
      return;
    }
    if (message.getFromUid() == 0L)
    {
      EmojiTextRenderer.logError();
      
      return;
    }
    // Only the server id, as msgId, and the team id go into the ack; the sender uid is checked
    // above but not sent.
    TeamMsgReceived received = new TeamMsgReceived();
    received.msgId = message.serverId;
    received.teamId = message.teamId;
    received.send();
  }
  

  /**
   * Adds a message to its team's chat history and raises the count. It then posts the message on
   * the history channel and moves the team into recent groups. Requires a valid custom user id,
   * the flag set, and a nonzero server id.
   */
  static void saveGroupMessage(TeamMessage message)
  {
    if (!InputValidator.isValidCustomUserID(message.userKey))
    {
      EmojiTextRenderer.logError();
      
      return;
    }
    if (!message.flagged)
    {
      EmojiTextRenderer.logError();
      
      return;
    }
    if (message.serverId == 0L)
    {
      EmojiTextRenderer.logError();
      
      return;
    }
    // The message itself is not saved here; every caller in this package saves it first.
    TeamChatHistory chatHistory = TeamHistoryStore.getInstance().getChatHistory(message.teamId);
    chatHistory.addReceivedKey(message.serverId);
    chatHistory.unreadCount += 1L;
    chatHistory.save();
    
    NotificationCenter.getInstance().post(chatHistory.getChangeAction(), message);
    // The team id is written as lowercase hex, so team 255 becomes "ff"; the Normal path passes
    // getGroupId instead.
    RecentGroups.getInstance().prependTeamId(Long.toHexString(message.teamId));
    RecentGroups.getInstance().save();
    
    NotificationCenter.getInstance().postEmpty("IMMyRecentGroupsDataChanged");
  }
  

  /**
   * Routes a checked message by type. A message sent by the user itself is only acknowledged,
   * never stored or posted.
   */
  private void dispatchGroupMessage(TeamMessage message)
  {
    if (MyselfManager.getInstance().getUid() == message.getFromUid())
    {
      EmojiTextRenderer.logError();
      
      sendAck(message);
      
      return;
    }
    
    TeamChatHistory chatHistory;
    
    switch (message.type)
    {
    case Normal: 
      // A message whose fileExists is true has been handled before, so it is only acknowledged
      // again; most cases below open with the same guard.
      if (message.fileExists())
      {
        sendAck(message);
        
        return;
      }
      
      // The ack follows a successful save, so a message whose save fails is left unacknowledged.
      if (!message.save()) {
        EmojiTextRenderer.logError();
        
        return;
      }
      sendAck(message);
      
      // Same bookkeeping as saveGroupMessage, done inline without its user-key, flag and server-id
      // checks.
      chatHistory = TeamHistoryStore.getInstance().getChatHistory(message.teamId);
      chatHistory.addReceivedKey(message.serverId);
      chatHistory.unreadCount += 1L;
      chatHistory.save();
      NotificationCenter.getInstance().post(chatHistory.getChangeAction(), message);
      
      RecentGroups.getInstance().prependTeamId(message.getGroupId());
      RecentGroups.getInstance().save();
      
      NotificationCenter.getInstance().postEmpty("IMMyRecentGroupsDataChanged");
      
      NotificationCenter.getInstance().post("IMReceiveTextFromGroup", message);
      
      break;
    case Audio: 
      // A missing or empty json body is rejected before any file lookup or ack.
      if ((message.json == null) || 
        (message.json.length() == 0))
      {
        EmojiTextRenderer.logError();
        
        return;
      }
      if (message.fileExists())
      {
        sendAck(message);
        
        return;
      }
      // The cache lookup is by file id; when that audio already exists, the message is finished at
      // once with no download.
      AudioFile audio = AudioCache.getInstance().getAudio(message.getFileId());
      
      if (audio.fileExists())
      {
        sendAck(message);
        message.save();
        saveGroupMessage(message);
        
        NotificationCenter.getInstance().post("IMReceiveTeamAudio", message);
        
        return;
      }
      
      // The file id serves as the download url; TeamAudioCallback acknowledges, saves and stores
      // the data once the download is done.
      DownloadTask task = new DownloadTask();
      task.url = message.getFileId();
      
      task.doneListener = new TeamAudioCallback(this, message, audio, task);
      
      task.start();
      
      break;
    case Photo: 
      if ((message.json == null) || 
        (message.json.length() == 0))
      {
        EmojiTextRenderer.logError();
        
        return;
      }
      if (message.fileExists())
      {
        sendAck(message);
        
        return;
      }
      ImageFile image = ImageCache.getInstance().getImage(message.getFileId());
      
      // A cached image finishes the message at once, posting both the message notice and the
      // bitmap notice.
      if (image.fileExists())
      {
        sendAck(message);
        message.save();
        saveGroupMessage(message);
        NotificationCenter.getInstance().post("IMReceiveBitmapMessageFromGroup", message);
        // the image is at hand already, as after a download
        NotificationCenter.getInstance().post("IMReceiveBitmapFromGroup", message);
        
        return;
      }
      
      // Unlike audio, a photo message is acknowledged and stored before its download, so it can
      // show at once with resultCode 1 while the bitmap callbacks report progress, completion (0)
      // or failure (-1).
      sendAck(message);
      message.save();
      saveGroupMessage(message);
      
      message.resultCode = 1;
      NotificationCenter.getInstance().postEmpty(message.getChangeAction());
      
      task = new DownloadTask();
      task.url = message.getFileId();
      
      // Posted before start, so it comes before any callback of this download.
      NotificationCenter.getInstance().post("IMReceiveBitmapMessageFromGroup", message);
      
      task.progressListener = new BitmapProgressCallback(this, message);
      task.doneEndListener = new BitmapDoneCallback(this, image, message, task);
      task.errorListener = new BitmapFailCallback(this, message);
      task.start();
      
      break;
    case CustomFileText: 
    case NormalFileText: 
      // File-text messages need a valid file id. TextFileCallback turns the downloaded text into a
      // Normal or Custom message; on error TextFileFailCallback only acknowledges it.
      if (!InputValidator.isValidFileID(message.getFileId()))
      {
        EmojiTextRenderer.logError();
        
        return;
      }
      if (message.fileExists())
      {
        sendAck(message);
        
        return;
      }
      

      task = new DownloadTask();
      task.url = message.getFileId();
      
      task.doneEndListener = new TextFileCallback(this, message, task);
      task.errorListener = new TextFileFailCallback(this, message);
      task.start();
      
      break;
    case IMSDKGroupQuit: 
      if (message.fileExists())
      {
        sendAck(message);
        
        return;
      }
      
      sendAck(message);
      message.save();
      
      // A quit notice removes the sender's uid (getFromUid), while a removal notice below removes
      // getUid.
      PrivateTeamInfo teamInfo2 = GroupManager.getInstance().getGroup(message.teamId);
      teamInfo2.remove(message.getFromUid());
      teamInfo2.save();
      
      NotificationCenter.getInstance().post("GroupMemberUpdated", message);
      

      break;
    case IMSDKGroupDeleted: 
      if (message.fileExists())
      {
        sendAck(message);
        
        return;
      }
      
      sendAck(message);
      message.save();
      
      // Once the team id leaves the user's own list, later pushes for that team fail the
      // membership check in onResponse.
      MyselfManager.getInstance().removeTeamID(message.teamId);
      MyselfManager.getInstance().save();
      
      NotificationCenter.getInstance().post("GroupDeletedByUser", message);
      break;
    case IMSDKGroupNewUser: 
      if (message.fileExists())
      {
        sendAck(message);
        
        return;
      }
      
      // When the new member is the user, the team details load first, and NewUserCallback then
      // acknowledges, saves and adds the team id; no ack is sent before the load ends.
      if (message.getUid() == MyselfManager.getInstance().getUid())
      {
        TeamDetailLoader groupLoadTask = new TeamDetailLoader();
        groupLoadTask.doneEndListener = new NewUserCallback(this, message);
        groupLoadTask.teamId = message.teamId;
        groupLoadTask.start();
        
        return;
      }
      

      sendAck(message);
      message.save();
      
      // Another user joined, so their uid is added to the stored member list.
      PrivateTeamInfo teamInfo = GroupManager.getInstance().getGroup(message.teamId);
      teamInfo.add(message.getUid());
      teamInfo.save();
      
      NotificationCenter.getInstance().post("GroupMemberUpdated", message);
      

      break;
    case IMSDKGroupUserRemoved: 
      if (message.fileExists())
      {
        sendAck(message);
        
        return;
      }
      
      sendAck(message);
      message.save();
      
      PrivateTeamInfo teamInfo1 = GroupManager.getInstance().getGroup(message.teamId);
      teamInfo1.remove(message.getUid());
      teamInfo1.save();
      
      NotificationCenter.getInstance().post("GroupMemberUpdated", message);
      

      break;
    case IMSDKGroupInfoUpdate: 
      if (message.fileExists())
      {
        sendAck(message);
        
        return;
      }
      
      sendAck(message);
      message.save();
      
      // Refreshes the team info. TeamGetInfo stores the answer, and the reply listener tells which
      // of the name and the custom info changed.
      PrivateTeamInfo teamInfo3 = GroupManager.getInstance().getGroup(message.teamId);
      TeamGetInfo getInfo = new TeamGetInfo();
      // The old name and custom info are read before the request, for the listener to compare.
      getInfo.recvListener = new GroupInfoUpdateCallback(this, message, teamInfo3.teamName, teamInfo3.exInfo);
      getInfo.addTeamId(message.teamId);
      getInfo.send();
      break;
    // Types with no case here, such as Custom, are neither stored nor acknowledged.
    default:
      break;
    }
  }
}
