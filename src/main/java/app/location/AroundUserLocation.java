/*
 * Builds a request packet that asks the server for users around a position, sending the x/y
 * coordinates, a level and a page number in the JSON body written by buildBody.
 */
package app.location;

import am.a.a.net.socket.Packet;
import am.im.ImCommand;
import app.animation.EmojiTextRenderer;

import org.json.JSONException;
import org.json.JSONObject;

public final class AroundUserLocation extends Packet {
    public int page;
    public double xPos;
    public double yPos;
    private int level;

    public AroundUserLocation() {
        // Level starts at 1 and no member here changes it, so each request sends level 1.
        this.level = 1;
        this.command = ImCommand.IM_CMD_AROUND_GET_AROUND_USER_LOCATION.getCode();
    }

    @Override
    public final void onResponse(JSONObject body) {
    }

    @Override
    public final void buildBody() throws JSONException {
        this.json.put("xpos", this.xPos);
        this.json.put("ypos", this.yPos);
        this.json.put("level", this.level);
        this.json.put("page", this.page);
    }

    @Override
    public final void onTimeout() {
        EmojiTextRenderer.logError();
    }

    @Override
    public final void onFinish() {
    }

    @Override
    public final void onSent() {
    }
}
