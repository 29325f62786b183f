/*
 * Readies UI resources by passing AppEnv's context to EmoticonLoader, so AppEnv must be
 * initialized first.
 */
package am.ui;

import app.emoticon.EmoticonLoader;
import app.env.AppEnv;

/**
 * 界面资源初始化
 */
public final class UiHelper {
	private UiHelper() {
	}

	/**
	 * 初始化界面资源：检查表情包，缺失时下载并解压到表情目录。须在 AppEnv.init 之后调用。
	 */
	public static void init() {
		EmoticonLoader.initialize(AppEnv.getContext());
	}
}
