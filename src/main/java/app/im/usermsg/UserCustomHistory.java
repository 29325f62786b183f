/*
 * Stores the custom-message history of one session. It shares UserChatHistory's layout, with the
 * owner uid at level 1 and the session id's MD5 digest or raw text at level 2, and uses its own
 * file names.
 */
package app.im.usermsg;

import app.animation.EmojiTextRenderer;
import am.codec.EncodingUtil;

public final class UserCustomHistory extends UserMessageList
{
    public UserCustomHistory()
    {
    }

    @Override
    public final boolean isEnabled()
    {
        // No owner disables storage quietly; an empty session id is also logged.
        if (super.userId == 0L)
            return false;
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
            this.name = "IUCUMH";
            this.fallbackName = "IMUserCustomMsgHistory";
            return true;
        }
    }
}
