/*
 * Stores a team's custom-message history. It uses the same owner/team directory layout as
 * TeamChatHistory, and only the file names differ, so both lists sit side by side.
 */
package app.im.teammsg;

import app.animation.EmojiTextRenderer;

public final class TeamCustomHistory extends TeamMessageList
{
    @Override
    public final boolean isEnabled()
    {
        // Returns false quietly without an owner; an unset team id also logs an error.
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
            this.name = "ITCUMH";
            this.fallbackName = "IMTeamCustomMsgHistory";
            return true;
        }
    }
}
