package imsdk.data;

/**
 * Version values are fixed literals, so they change only when this file is edited.
 * getVersionNumber, getVersionID and getVersionName are independent strings and numbers.
 */
public final class IMSDK {

	/**
	 * 返回Version
	 * @return version
	 */
	public static String getVersionNumber() {
		return "1.2.6";
	}

	/**
	 * 返回VersionID
	 * @return versionID
	 */
	public static int getVersionID() {
		return 16;
	}

	/**
	 * 返回VersionName
	 * @return versionName
	 */
	public static String getVersionName() {
		return "不会晃动的输入框";
	}

	/**
	 * 返回错误提示
	 * @return 错误提示
	 */
	public static String getLastError() {
		// Reads InputValidator's error, the same class that checks user IDs and text in
		// IMMyselfCustomMessage.send.
		return app.chat.InputValidator.getLastError();
	}

	/**
	 * 监听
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
	public interface OnDataChangedListener {

		/**
		 * 数据变化回调
		 */
		public void onDataChanged();
	}

}
