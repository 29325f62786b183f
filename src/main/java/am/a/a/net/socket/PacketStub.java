package am.a.a.net.socket;

import am.base.util.log.Logger;

import org.json.JSONObject;

/** 所有回调只记录错误日志的数据包. */
public abstract class PacketStub extends Packet {
    /**
     * buildBody is final and writes nothing, so json stays empty and the body is "{}".
     */
    @Override
    public final void buildBody() {
        Logger.logError();
    }

    @Override
    public final void onTimeout() {
        Logger.logError();
    }

    @Override
    public final void onSent() {
        Logger.logError();
    }

    @Override
    public final void onFinish() {
        Logger.logError();
    }

    @Override
    public void onResponse(JSONObject params) {
        Logger.logError();
    }
}
