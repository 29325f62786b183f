/*
 * Turns a UserMessageList into the stored chat history of one session. The owner uid forms the
 * level-1 directories, and the session id forms level 2: its MD5 hex digest as primary and the raw
 * string as secondary.
 */
package app.im.usermsg;

import app.animation.EmojiTextRenderer;
import am.codec.EncodingUtil;

public final class UserChatHistory extends UserMessageList
{
    public UserChatHistory()
    {
    }

    @Override
    public final boolean isEnabled()
    {
        if (super.userId == 0L)
            return false;
        // An empty session id cannot form a path, so it is logged and storage stays off.
        if (super.sessionId.length() == 0)
        {
            EmojiTextRenderer.logError();
            return false;
        } else
        {
            this.pushPrimaryDir(Long.toHexString(super.userId), 1);
            this.pushSecondaryDir((new StringBuilder(String.valueOf(super.userId))).toString(), 1);
            this.pushPrimaryDir(EncodingUtil.md5HexString(super.sessionId), 2);
            this.pushSecondaryDir(super.sessionId, 2);
            this.name = "IUCMH";
            this.fallbackName = "IMUserChatMsgHistory";
            return true;
        }
    }
}
