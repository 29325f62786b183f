/*
 * Works out which packet handler the socket client uses for each incoming IM command code, and
 * holds the one shared client. getHandler turns a numeric code into an ImCommand and returns a new
 * handler for each of four push commands. Code 0, unknown codes and other commands get null. The
 * constructor is private, so getClient is the only way to obtain the instance.
 */
package am.im;

import am.a.a.net.socket.ImSocketClient;
import am.a.a.net.socket.PacketStub;
import app.message.GroupMessageHandler;
import app.message.PushMessageReceiver;
import app.message.SystemMsgPush;
import app.user.command.UserLoginConflictPush;
import app.animation.EmojiTextRenderer;

public final class ImCommandFactory extends ImSocketClient {

    private ImCommandFactory() {
    }

    @Override
    public final PacketStub getHandler(int cmd) {
        if (cmd == 0) {
            EmojiTextRenderer.logError();
            return null;
        }
        // A new handler object is made on every call, and none is cached or reused.
        ImCommand command = ImCommand.fromCode(cmd);
        if (command == null) {
            EmojiTextRenderer.logError();
            return null;
        }
        switch (command) {
            case IM_PUSH_CMD_IM_USER_MSG:
                return new PushMessageReceiver();
            case IM_PUSH_CMD_IM_TEAM_MSG:
                return new GroupMessageHandler();
            case IM_PUSH_CMD_IM_SYSTEM_MSG:
                return new SystemMsgPush();
            case IM_PUSH_CMD_USER_LOGIN_CONFLICT:
                return new UserLoginConflictPush();
            // Known commands without a handler are logged by name as well as through logError.
            default:
                EmojiTextRenderer.logError();
                EmojiTextRenderer.logToDownloadFile(command.toString());
                return null;
        }
    }

    // Lazily creates the shared instance held by ImSocketClient.
    public static ImSocketClient getClient() {
        if (instance == null) {
            synchronized (ImCommandFactory.class) {
                // Checked again inside the lock, so two threads that both saw null do not each
                // create an instance.
                if (instance == null) {
                    instance = new ImCommandFactory();
                }
            }
        }
        return instance;
    }
}
