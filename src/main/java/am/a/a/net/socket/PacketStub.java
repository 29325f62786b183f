/*
 * Base class for packets whose body build and every callback only log an error; four overrides are
 * final, so subclasses can replace only onResponse.
 */
package am.a.a.net.socket;

import app.animation.EmojiTextRenderer;

import org.json.JSONException;
import org.json.JSONObject;

/** 所有回调只记录错误日志的数据包. */
public abstract class PacketStub extends Packet {
    /**
     * Writes nothing into json, so an encoded subclass packet carries an empty JSON object body.
     */
    @Override
    public final void buildBody() {
        EmojiTextRenderer.logError();
    }

    @Override
    public final void onTimeout() {
        EmojiTextRenderer.logError();
    }

    @Override
    public final void onSent() {
        EmojiTextRenderer.logError();
    }

    @Override
    public final void onFinish() {
        EmojiTextRenderer.logError();
    }

    @Override
    public void onResponse(JSONObject params) throws JSONException {
        EmojiTextRenderer.logError();
    }
}
