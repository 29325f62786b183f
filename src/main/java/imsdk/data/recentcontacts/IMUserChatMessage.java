/*
 * Read-only wrapper around a UserMessage. The constructor takes the message from the static
 * UserMessage.constructingMessage field, so an instance must be created while that field is set.
 * If it is not, the constructor logs an error and the wrapper stays empty. Each getter then logs
 * again and returns a default: "" for strings, 0 for numbers and state, false for the direction.
 */
package imsdk.data.recentcontacts;

import app.animation.EmojiTextRenderer;
import app.im.user.message.UserMessage;

public final class IMUserChatMessage {
	/**
	 * Stays null when construction found no message. Every getter checks it first.
	 */
	private UserMessage mUserMsg;
	public static final int FAILURE = -1;
	public static final int SUCCESS = 0;
	public static final int SENDING_OR_RECVING = 1;
	public IMUserChatMessage(){
		// Reads a static field rather than taking a parameter, so the result depends on what is
		// being built at the time of the call.
		if(UserMessage.constructingMessage == null){
			EmojiTextRenderer.logError();
			return;
		}
		mUserMsg = UserMessage.constructingMessage;
	}


	/** 返回消息发出者的用户名*/
	public final String getFromCustomUserID() 
	{
		if(mUserMsg == null){
			EmojiTextRenderer.logError();
			return "";
		}
		
		return mUserMsg.userKey;
	}
	
	/** 返回消息接受者的用户名 */
	public final String getToCustomUserID()
	{
		if(mUserMsg == null){
			EmojiTextRenderer.logError();
			return "";
		}
		
		return mUserMsg.peerAccount;
	}
	
	/** 返回消息内容 */
	public final String getText()
	{
		if(mUserMsg == null){
			EmojiTextRenderer.logError();
			return "";
		}
		
		// The message text is returned from the message's json field as stored.
		return mUserMsg.json;
	}
	
	/** 返回客户端时间戳(本地发出时间) */
	public final long getClientSendTime()
	{
		if(mUserMsg == null){
			EmojiTextRenderer.logError();
			return 0;
		}
		
		// The client send time is the message's msgId value.
		return mUserMsg.msgId;
	}

	/** 返回服务器时间戳(实际发出时间) */
	public final long getServerSendTime()
	{
		if(mUserMsg == null){
			EmojiTextRenderer.logError();
			return 0;
		}
		
		// The server send time is the message's time field.
		return mUserMsg.time;
	}
	
	/** 获取当前消息的发送状态 
	 * 
	 * @return <p>-1 发送失败</p>
	 * <p>0 	发送/接收成功</p>
	 * <p>1	发送/接收中</p>
	 * */
	public final int getState(){
		if(mUserMsg == null){
			EmojiTextRenderer.logError();
			// For a missing message the fallback is 0, which is the same value as SUCCESS.
			return 0;
		}
		return mUserMsg.resultCode;
	}
	
	/** 判断该条信息是否为接收到的消息
	 * 
	 * @return <p>true：接收到的消息</p>
	 * <p>false：发出的消息</p>
	 */
	public final boolean isReceivedMessage(){
		if(mUserMsg == null){
			EmojiTextRenderer.logError();
			return false;
		}
		// The received/sent direction is taken from the message's flagged field.
		return mUserMsg.flagged;
	}

}
