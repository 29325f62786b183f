package app.message;

import am.a.a.net.socket.RecvListener;

import org.json.JSONObject;

/**
 * Reply listener for the team info refresh. It ignores both the owner and the response.
 */
final class RecvEndCallback
  implements RecvListener
{
  RecvEndCallback(GroupMessageHandler owner) {}
  
  @Override
  public final void onRecvEnd(JSONObject json) {}
}
