package imsdk.data;

import im.api.IMFacade;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Static entry point for the current user's session. Every method forwards unchanged to IMFacade.
 * This class holds no state of its own, so argument checks, defaults and return meanings all come
 * from IMFacade.
 */
public class IMMyself {

	/**
	 * 初始化。
	 * @param applicationContext    application上下文
	 * @param appKey    appKey
	 * @param onAutoLoginListener    onAutoLoginListener
	 * @return 是否初始化成功
	 */
	public static boolean init(Context applicationContext, String appKey, OnAutoLoginListener onAutoLoginListener) {
		// The appKey and auto-login listener are passed on as given. The boolean result is
		// IMFacade's answer, not a check made here.
		return IMFacade.init(applicationContext, appKey, onAutoLoginListener);
	}

	/**
	 * 设置自定义用户id。
	 * @param userId    用户id
	 * @return 是否设置成功
	 */
	public static boolean setCustomUserID(String userId) {
		return IMFacade.setCustomUserID(userId);
	}

	/**
	 * 设置用户密码。
	 * @param password    密码
	 * @return 是否设置成功
	 */
	public static boolean setPassword(String password) {
		// The password is handed over as given. getPassword reads it back from IMFacade, not from
		// a field in this class.
		return IMFacade.setPassword(password);
	}

	/**
	 * 返回用户设置的密码。
	 * @return 密码
	 */
	public static String getPassword() {
		return IMFacade.getPassword();
	}

	/**
	 * 返回当前登录用户的信息。
	 * @return 当前登录用户的信息
	 */
	public static String getCustomUserInfo() {
		return IMFacade.getCustomUserInfo();
	}

	/**
	 * 本机是否已经登录
	 * @return 是否已经登录
	 */
	public static boolean isLogined() {
		// This is separate from getLoginStatus(). Both read IMFacade, so how the boolean and the
		// enum relate is decided there.
		return IMFacade.isLogined();
	}

	/**
	 * 把本机注册到服务器上
	 * @param timeout    超时时间
	 * @param onActionListener    onActionListener
	 */
	public static long register(long timeout, OnActionListener onActionListener) {
		return IMFacade.register(timeout, onActionListener);
	}

	/**
	 * 把本机登录到服务器上
	 */
	public static long login() {
		// This overload calls the matching no-argument IMFacade.login. No defaults for
		// autoRegister, timeout or listener are filled in here.
		return IMFacade.login();
	}

	/**
	 * 本机登录到服务器上
	 * @param autoRegister    是否自动注册
	 * @param timeout    超时时间
	 * @param onActionListener    onActionListener
	 */
	public static long login(boolean autoRegister, long timeout, OnActionListener onActionListener) {
		// autoRegister, timeout and listener go through untouched. The returned long comes
		// straight from IMFacade.
		return IMFacade.login(autoRegister, timeout, onActionListener);
	}

	/**
	 * 注销
	 */
	public static void logout() {
		// Returns nothing, so success or failure of logout is not reported to the caller here.
		IMFacade.logout();
	}

	/**
	 * 发送文本
	 * @param text    文本
	 * @param userId    用户id
	 */
	public static long sendText(String text, String userId) {
		// This forwards to the two-argument IMFacade.sendText rather than supplying a timeout or
		// listener locally.
		return IMFacade.sendText(text, userId);
	}

	/**
	 * 发送文本
	 * @param text    文本
	 * @param userId    用户id
	 * @param timeout    超时时间
	 * @param onActionListener    onActionListener
	 */
	public static long sendText(String text, String userId, long timeout, OnActionListener onActionListener) {
		return IMFacade.sendText(text, userId, timeout, onActionListener);
	}

	/**
	 * 开始录音
	 * @param userId    用户id
	 * @return 是否开始录音成功
	 */
	public static boolean startRecording(String userId) {
		// Paired with stopRecording, whose shouldSend flag decides whether the recording is
		// sent: true sends it, false drops it.
		return IMFacade.startRecording(userId);
	}

	/**
	 * 停止录音
	 * @param shouldSend    是否发送录音: true 发送, false 取消发送
	 * @param timeout    超时时间
	 * @param onActionListener    onActionListener
	 */
	public static long stopRecording(boolean shouldSend, long timeout, OnActionListener onActionListener) {
		return IMFacade.stopRecording(shouldSend, timeout, onActionListener);
	}

	/**
	 * 发送图片
	 * @param img    图片
	 * @param userId    用户id
	 * @param timeout    超时时间
	 * @param onActionProgressListener    onActionProgressListener
	 */
	public static long sendBitmap(Bitmap img, String userId, long timeout, OnActionProgressListener onActionProgressListener) {
		// Progress is reported through OnActionProgressListener.onProgress as a double, between
		// the success and failure callbacks.
		return IMFacade.sendBitmap(img, userId, timeout, onActionProgressListener);
	}

	/**
	 * 设置监听
	 * @param listener 监听
	 */
	public static void setListener(IMMyselfListener listener) {
		// Listener setters keep no reference in this class, so replacing or clearing a listener
		// behaves however IMFacade stores it.
		IMFacade.setListener(listener);
	}

	/**
	 * 返回当前登录用户id
	 * @return 用户id
	 */
	public static String getCustomUserID() {
		return IMFacade.getCustomUserID();
	}

	/**
	 * 返回AppKey
	 * @return AppKey
	 */
	public static String getAppKey() {
		return IMFacade.getAppKey();
	}

	/**
	 * 返回登录状态
	 * @return 登录状态
	 */
	public static LoginStatus getLoginStatus() {
		// The result is one of the LoginStatus constants below.
		return IMFacade.getLoginStatus();
	}

	/**
	 * 设置OnReceiveTextListener监听
	 * @param listener    OnReceiveTextListener监听
	 */
	public static void setOnReceiveTextListener(OnReceiveTextListener listener) {
		IMFacade.setOnReceiveTextListener(listener);
	}

	/**
	 * 设置OnReceiveBitmapListener监听
	 * @param listener    OnReceiveBitmapListener监听
	 */
	public static void setOnReceiveBitmapListener(OnReceiveBitmapListener listener) {
		IMFacade.setOnReceiveBitmapListener(listener);
	}

	/**
	 * 设置OnConnectionChangedListener监听
	 * @param listener    OnConnectionChangedListener监听
	 */
	public static void setOnConnectionChangedListener(OnConnectionChangedListener listener) {
		IMFacade.setOnConnectionChangedListener(listener);
	}

	/**
	 * 设置OnLoginStatusChangedListener监听
	 * @param listener    OnLoginStatusChangedListener监听
	 */
	public static void setOnLoginStatusChangedListener(OnLoginStatusChangedListener listener) {
		IMFacade.setOnLoginStatusChangedListener(listener);
	}

	/**
	 * 登录状态枚举类
	 */
	public enum LoginStatus {
		/**
		 * Codes are not contiguous: 0, 1, 2, 4, 11. Store or compare getValue(), not ordinal().
		 * For example, Logined has ordinal 4 but value 11, and AutoLogining has ordinal 3 but
		 * value 4.
		 */
		None(0), Logining(1), Reconnecting(2), AutoLogining(4), Logined(11);

		private final int value;

		private LoginStatus(int value) {
			this.value = value;
		}

		/**
		 * Returns the code given in the constructor, never the ordinal.
		 */
		public final int getValue() {
			return value;
		}
	}

	/**
	 * 自动登录监听
	 */
	public interface OnAutoLoginListener {

		/**
		 * 自动登录成功的回调
		 */
		public void onAutoLoginSuccess();

		/**
		 * 自动登录失败的回调
		 */
		public void onAutoLoginFailure(boolean disconnectByServer);
	}

	/**
	 * 请求监听
	 */
	public interface OnActionListener {

		/**
		 * 请求成功
		 */
		public void onSuccess();

		/**
		 * 请求失败
		 * @param errorMessage    错误信息
		 */
		public void onFailure(String errorMessage);
	}

	/**
	 * 请求监听
	 */
	public interface OnActionResultListener {

		/**
		 * 请求成功
		 * @param attachParam    附加参数
		 */
		public void onSuccess(Object attachParam);

		/**
		 * 请求失败
		 * @param errorMessage    错误信息
		 */
		public void onFailure(String errorMessage);
	}

	/**
	 * 请求监听
	 */
	public interface OnActionProgressListener {

		/**
		 * 请求成功
		 */
		public void onSuccess();

		/**
		 * 回调进度
		 * @param progress    进度
		 */
		public void onProgress(double progress);

		/**
		 * 请求失败
		 * @param errorMessage    错误信息
		 */
		public void onFailure(String errorMessage);
	}

	/**
	 * 监听
	 */
	public interface OnReceiveTextListener {

		/**
		 * 接收到文本消息
		 * @param userId    userId
		 * @param text    text
		 * @param receiveTime    接收时间
		 */
		public void onReceiveText(String userId, String text, long receiveTime);

		/**
		 * 接收到系统文本消息
		 * @param text    text
		 * @param receiveTime    接收时间
		 */
		public void onReceiveSystemText(String text, long receiveTime);
	}

	/**
	 * 监听
	 */
	public interface OnReceiveBitmapListener {

		/**
		 * 接收到图片消息
		 * @param userId    userId
		 * @param serialId    serialId
		 * @param receiveTime    接收时间
		 */
		public void onReceiveBitmapMessage(String userId, String serialId, long receiveTime);

		/**
		 * 接收到图片
		 * @param img    图片
		 * @param userId    userId
		 * @param serialId    serialId
		 * @param receiveTime    接收时间
		 */
		public void onReceiveBitmap(android.graphics.Bitmap img, String userId, String serialId, long receiveTime);

		/**
		 * 接收图片的进度
		 * @param progress    进度
		 * @param customUserID    自定义用户id
		 * @param serialID    serialID
		 */
		public void onReceiveBitmapProgress(double progress, String customUserID, String serialID, long receiveTime);
	}

	/**
	 * 监听
	 */
	public interface OnConnectionChangedListener {

		/**
		 * 连接关闭监听
		 * @param isServerClosed    是否是服务器关闭的
		 */
		public void onDisconnected(boolean isServerClosed);

		/**
		 * 重新连接
		 */
		public void onReconnected();
	}

	/**
	 * 监听
	 */
	public interface OnLoginStatusChangedListener {

		/**
		 * 登录状态变化监听
		 * @param oldStatus    旧的状态
		 * @param newStatus    新的状态
		 */
		public void onLoginStatusChanged(IMMyself.LoginStatus oldStatus, IMMyself.LoginStatus newStatus);
	}

	/**
	 * 监听
	 */
	public interface IMMyselfListener {

		/**
		 * 请求成功
		 * @param actionName    请求名称
		 * @param actionTime    actionTime
		 */
		public void onActionSuccess(String actionName, long actionTime);

		/**
		 * 请求失败
		 * @param actionName    actionName
		 * @param errorMessage    错误信息
		 * @param actionTime    actionTime
		 */
		public void onActionFailure(String actionName, String errorMessage, long actionTime);

		/**
		 * 连接关闭监听
		 * @param isServerClosed    是否是服务器关闭的
		 */
		public void onDisconnected(boolean isServerClosed);

		/**
		 * 重新连接
		 */
		public void onReconnected();

		/**
		 * 接收到文本消息
		 * @param userId    userId
		 * @param text    text
		 * @param receiveTime    接收时间
		 */
		public void onReceiveText(String userId, String text, long receiveTime);

		/**
		 * 接收到系统文本消息
		 * @param text    text
		 * @param receiveTime    接收时间
		 */
		public void onReceiveSystemText(String text, long receiveTime);

		/**
		 * 接收到图片消息
		 * @param userId    userId
		 * @param serialId    serialId
		 * @param receiveTime    接收时间
		 */
		public void onReceiveBitmapMessage(String userId, String serialId, long receiveTime);

		/**
		 * 接收到图片
		 * @param img    图片
		 * @param userId    userId
		 * @param serialId    serialId
		 * @param receiveTime    接收时间
		 */
		public void onReceiveBitmap(android.graphics.Bitmap img, String userId, String serialId, long receiveTime);

		/**
		 * 接收图片的进度
		 * @param progress    进度
		 * @param customUserID    自定义用户id
		 * @param serialID    serialID
		 */
		public void onReceiveBitmapProgress(double progress, String customUserID, String serialID, long receiveTime);
	}

}
