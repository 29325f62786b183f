/*
 * Turns a TeamMessageList into the stored chat-message history of one team. isEnabled sets the
 * level-1 directories from the owner uid and the level-2 directories from the team id, hex for
 * primary and decimal for secondary, then names the file.
 */
package app.im.teammsg;

import app.animation.EmojiTextRenderer;

public final class TeamChatHistory extends TeamMessageList
{
    @Override
    public final boolean isEnabled()
    {
        // A missing owner turns storage off silently, while a missing team id is logged as an
        // error.
        if (super.ownerId == 0L)
            return false;
        else if (super.teamId == 0L)
        {
            EmojiTextRenderer.logError();
            return false;
        } else
        {
            this.pushPrimaryDir(Long.toHexString(super.ownerId), 1);
            this.pushSecondaryDir((new StringBuilder(String.valueOf(super.ownerId))).toString(), 1);
            this.pushPrimaryDir(Long.toHexString(super.teamId), 2);
            this.pushSecondaryDir((new StringBuilder(String.valueOf(super.teamId))).toString(), 2);
            this.name = "ITCMH";
            this.fallbackName = "IMTeamChatMsgHistory";
            return true;
        }
    }
}
