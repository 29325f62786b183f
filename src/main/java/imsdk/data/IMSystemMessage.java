package imsdk.data;

/**
 * 系统消息
 */
public final class IMSystemMessage {
	/** 消息内容 */
	public String mContent = "";
	/** 服务器发送时间(秒) */
	public long mServerSendTime;

	/**
	 * 构造方法
	 */
	public IMSystemMessage() {
	}
}
