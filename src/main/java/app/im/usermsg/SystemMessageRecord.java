/*
 * Stores one system message per file, named after its system message id, in its recipient's
 * directory. The JSON constructor reads touid, sendtime, msgcontent and systemmsgid in that order.
 * A missing or mistyped key stops parsing there, leaving later fields at their defaults, and is
 * only logged. isEnabled always returns true after deriving the paths from the current field
 * values.
 */
package app.im.usermsg;

import app.animation.EmojiTextRenderer;
import am.codec.JsonConfig;
import imsdk.data.IMSystemMessage;

import org.json.JSONException;
import org.json.JSONObject;

public final class SystemMessageRecord extends JsonConfig
{
    public long toUid;
    public IMSystemMessage message;
    public long systemMsgId;

    public SystemMessageRecord()
    {
        this.message = new IMSystemMessage();
        this.addNestedField("systemMessage");
        this.addPrimaryDir("ISMR");
        this.addSecondaryDir("IMSystemMsgRecord");
    }

    public SystemMessageRecord(JSONObject obj)
    {
        this();
        try
        {
            // Values read before a failing key are kept.
            this.toUid = obj.getLong("touid");
            this.message.mServerSendTime = obj.getLong("sendtime");
            this.message.mContent = obj.getString("msgcontent");
            this.systemMsgId = obj.getLong("systemmsgid");
        }
        catch (JSONException ex)
        {
            ex.printStackTrace();
            EmojiTextRenderer.logError();
        }

    }

    @Override
    public final boolean isEnabled()
    {
        // Called after the fields are filled, so the directory follows the recipient uid.
        this.pushPrimaryDir(Long.toHexString(this.toUid), 1);
        this.pushSecondaryDir(new StringBuilder().append(this.toUid).toString(), 1);
        // Hex name with a decimal fallback, e.g. id 255 gives "ff" and "255".
        this.name = Long.toHexString(this.systemMsgId);
        this.fallbackName = new StringBuilder().append(this.systemMsgId).toString();
        return true;
    }
}
