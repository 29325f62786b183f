/*
 * Base for user and team chat messages. The raw payload is kept in json, and jsonBody is parsed
 * from it lazily, only for media and membership-change types. The type is decided at run time by
 * checking for UserMessage or TeamMessage and then the subtype's type field. Each accessor reads
 * one key from the parsed body. For ids, when the key is missing, the raw json string itself is
 * accepted if it passes the matching InputValidator check. Failures are logged and give 0 or ""
 * instead of throwing.
 */
package app.chat.model.base;

import am.codec.EncodingUtil;
import am.codec.JsonConfig;
import app.animation.EmojiTextRenderer;
import app.chat.InputValidator;
import app.im.team.message.TeamMessage;
import app.im.team.message.TeamMessage.TeamMessageType;
import app.im.user.message.UserMessage;
import app.im.user.message.UserMessage.UserMessageType;
import app.user.UserManager;

import org.json.JSONObject;

//消息基类
public abstract class MessageBase extends JsonConfig {
    public boolean flagged;
    public long serverId;
    public String userKey = "";
    public long msgId;
    public long time;
    /**
     * Cached parse of json; getJsonBody fills it on first use and never returns null.
     */
    public JSONObject jsonBody;
    /**
     * Raw payload string; setFileId rewrites it from jsonBody.
     */
    public String json = "";

    public abstract String getChangeAction();

    public long getFromUid()
    {
        // The sender is identified by userKey, a custom user id, which is resolved to a uid; an
        // invalid key gives 0.
        if (!InputValidator.isValidCustomUserID(userKey))
        { EmojiTextRenderer.logError();  return 0; }
        return UserManager.getInstance().getUidByName(userKey);
    }

    //语音时长,按秒四舍五入,最少1秒
    public final long getDurationSeconds()
    {
        // Only valid for audio messages; any other type logs and returns 0.
        if (this instanceof UserMessage)
        {
            if (((UserMessage)this).type != UserMessageType.Audio)
            { EmojiTextRenderer.logError();  return 0; }
        } else {
            if (!(this instanceof TeamMessage))
            { EmojiTextRenderer.logError();  return 0; }
            if (((TeamMessage)this).type != TeamMessageType.Audio)
            { EmojiTextRenderer.logError();  return 0; }
        }
        if (jsonBody == null) ensureJson();
        if (jsonBody == null)
            { EmojiTextRenderer.logError();  return 0; }
        // A missing or unreadable durationInMilliseconds stays 0 and so becomes 1 second below.
        long rawMilliSeconds = 0;
        try
        { rawMilliSeconds = jsonBody.getLong("durationInMilliSeconds"); } catch (org.json.JSONException err) { err.printStackTrace(); }
        // Rounds half up: 1499 ms gives 1, 1500 ms gives 2, 0 ms gives 0, which the next line
        // raises to 1.
        long roundedSeconds = (rawMilliSeconds + 500) / 1000;
        if (roundedSeconds == 0) roundedSeconds = 1;
        return roundedSeconds;
    }

    private void ensureJson()
    {
        if (jsonBody != null) return;
        // The empty object is assigned before parsing, so non-media types and failed parses leave
        // an empty body that is not parsed again.
        jsonBody = new JSONObject();

        // Parsing goes ahead only for audio, photo, file-text and group membership-change types.
        if (this instanceof TeamMessage)
        { if (!isAudio() && !isPhoto() && !isFileText() && ((TeamMessage)this).type != TeamMessageType.IMSDKGroupNewUser
                && ((TeamMessage)this).type != TeamMessageType.IMSDKGroupUserRemoved)
            return; }
        if (this instanceof UserMessage)
        { if (!isAudio() && !isPhoto() && !isFileText() && ((UserMessage)this).type != UserMessageType.IMSDKGroupNoticeBeAdded
                && ((UserMessage)this).type != UserMessageType.IMSDKGroupNoticeBeRemoved)
            return; }
        if (json == null || json.length() == 0)
            { EmojiTextRenderer.logError();  return; }
        try
        { jsonBody = new JSONObject(json); } catch (org.json.JSONException err)
        {
            err.printStackTrace();
            EmojiTextRenderer.logError();
        }
    }

    private String getFormat()
    {
        if (!isAudio())
            { EmojiTextRenderer.logError();  return ""; }

        JSONObject object = getJsonBody();
        // A body without a format key falls back to "iLBC".
        try
        { return object.getString("format"); } catch (org.json.JSONException ee)
        { ee.printStackTrace();  return "iLBC"; }
    }

    public final JSONObject getJsonBody()
    { if (jsonBody != null) return jsonBody;  ensureJson();  return jsonBody; }

    /**
     * Height and width read as 0 when the key is missing.
     */
    private double getHeight()
    { try { return getJsonBody().getDouble("height"); } catch(org.json.JSONException ee) {ee.printStackTrace();  return 0; } }
    private double getWidth()
    { try { return getJsonBody().getDouble("width"); }
    catch(org.json.JSONException ee) {ee.printStackTrace();  return 0; } }
    private boolean isMedia()
    { return isAudio() || isPhoto() || isFileText(); }
    public final String getFileId()
    {
        if (!isAudio() && !isPhoto() && !isFileText())
            { EmojiTextRenderer.logError();  return ""; }//仅使用文件信息

        // If the body has no fileID, the whole json string is the candidate and must itself pass
        // isValidFileID.
        String fileId = json;//读取fileID失败时沿用json
        try
        { fileId = getJsonBody().getString("fileID"); } catch (org.json.JSONException ee)
        { ee.printStackTrace(); }
        if (!InputValidator.isValidFileID(fileId))
            { EmojiTextRenderer.logError();  return ""; }
        return fileId;
    }
    public final void setFileId(String fileId)
    {
        if (!InputValidator.isValidFileID(fileId))
            { EmojiTextRenderer.logError();  return ; }
        try
        {
            // The cached body keeps every key, including progress; only the stored json string has
            // it taken out.
            getJsonBody().put("fileID", fileId);

            //保存到json的副本不带progress
            JSONObject jsonCopy = new JSONObject(getJsonBody().toString());
            // In org.json, putting null removes the key, so progress is not written into json.
            jsonCopy.put("progress", null);
            json = jsonCopy.toString();
        } catch (org.json.JSONException ee)
        { ee.printStackTrace();  EmojiTextRenderer.logError();  return; }
    }

/**
 * True only for team messages announcing a member joining or being removed.
 */
private boolean isGroupMemberChange()
{ if (!(this instanceof TeamMessage)) { return false; }TeamMessage 
teamMsg = (TeamMessage)this;
        return teamMsg.type == TeamMessageType.IMSDKGroupNewUser || teamMsg.type == TeamMessageType.IMSDKGroupUserRemoved; }
    public final long getUid()
    {
        if (!isGroupMemberChange())
            { EmojiTextRenderer.logError();  return 0; }

        long uid = 0;
        try
        { uid = getJsonBody().getLong("uid"); } catch (org.json.JSONException ee)
        { ee.printStackTrace(); }
        // A uid stored in the body wins; otherwise the customUserID is resolved through
        // UserManager.
        if (uid != 0) return uid;

        String customUserID = getCustomUserId();
        if (!InputValidator.isValidCustomUserID(customUserID))
            { EmojiTextRenderer.logError();  return 0; }
        return UserManager.getInstance().getUidByName(customUserID);
    }

    public final String getGroupId()
    {
        String groupId = "";
        if (this instanceof UserMessage)
        {
            // User messages only carry a group id for being-added or being-removed notices.
            if (((UserMessage)this).type != UserMessageType.IMSDKGroupNoticeBeAdded
                    && ((UserMessage)this).type != UserMessageType.IMSDKGroupNoticeBeRemoved)
                { EmojiTextRenderer.logError();  return ""; }

            try
            { groupId = getJsonBody().getString("groupID"); } catch (org.json.JSONException ee)
            { ee.printStackTrace(); }
            if (InputValidator.isValidGroupID(groupId)) { return groupId; }
            if (!InputValidator.isValidGroupID(json))
            { EmojiTextRenderer.logError();  return ""; }
            return this.json;
        } else if (!(this instanceof TeamMessage))
            { EmojiTextRenderer.logError();  return ""; }
            // Team messages derive the id from teamId in hex, for example teamId 4096 gives
            // "1000".
            return Long.toHexString(((TeamMessage)this).teamId);
    }

public final String getCustomUserId()
{
        if (!isGroupMemberChange())
            { EmojiTextRenderer.logError();  return ""; }

        String customUserID = "";
        try
        { customUserID = getJsonBody().getString("customUserID"); } catch (org.json.JSONException ee)
        { ee.printStackTrace(); }
        // Prefers the customUserID key and falls back to the raw json string when it is a valid
        // id.
        if (InputValidator.isValidCustomUserID(customUserID)) { return customUserID; }
        if (!InputValidator.isValidCustomUserID(json))
        { EmojiTextRenderer.logError();  return ""; }
        return this.json;
}

    private boolean isAudio()
    {
        if (this instanceof UserMessage)
        { return ((UserMessage)this).type == UserMessageType.Audio; }
        // Any subclass other than UserMessage or TeamMessage is logged and treated as not audio;
        // isPhoto and isFileText do the same.
        if (!(this instanceof TeamMessage))
            { EmojiTextRenderer.logError();  return false; }
        return ((TeamMessage)this).type == TeamMessageType.Audio;
    }
    private boolean isPhoto()
    {
        if (this instanceof UserMessage)
        { return ((UserMessage)this).type == UserMessageType.Photo; }
        if (!(this instanceof TeamMessage))
            { EmojiTextRenderer.logError();  return false; }
        return ((TeamMessage)this).type == TeamMessageType.Photo;
    }
    private boolean isFileText()
    {
        // Both normal and custom file-text types count as file messages.
        if (this instanceof UserMessage)
        { return (((UserMessage)this).type == UserMessageType.NormalFileText || ((UserMessage)this).type == UserMessageType.CustomFileText); }
        if (!(this instanceof TeamMessage))
            { EmojiTextRenderer.logError();  return false; }
        return (((TeamMessage)this).type == TeamMessageType.NormalFileText || ((TeamMessage)this).type == TeamMessageType.CustomFileText);
    }
    public final boolean hasJson()
    {
        // Checks whether json parses at all; it does not touch jsonBody.
        if (json == null || json.length() == 0)
            return false;
        JSONObject temp = EncodingUtil.parseJson(json);
        if (temp != null) return true;
        return false;
    }
}
