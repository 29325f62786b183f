/*
 * A process-wide holder for saved SDK fields, stored as a file through JsonConfig. getInstance
 * creates it lazily, persist writes it, hasSavedInfo checks that the file exists, and reset swaps
 * in a blank object.
 */
package app.chat;

import am.codec.JsonConfig;

/**
 * 本机保存的SDK信息: appKey, 上次登录的用户与密码, 一键登录的账号, setup id, 客服uid.
 */
public final class ChatInfo extends JsonConfig {
	private static volatile ChatInfo instance;

	/** appKey. */
	public String content = "";

	/** 首次运行标记, 不大于0时清空缓存一次, 然后置为1. */
	public int type;

	/** 上次登录成功的customUserID, 为空时不自动登录. */
	public String filePath = "";

	/** 上次登录的密码. */
	public String fileName = "";

	/** 一键登录得到的customUserID. */
	public String remark = "";

	/** 一键登录使用的密码. */
	public String extra = "";

	/** setup id. */
	public long size;

	/** 客服的uid. */
	public long createTime;

	/**
	 * Unlike ConnectionConfig, the constructor does not call load(), so a new instance holds only
	 * the defaults until something loads it.
	 */
	private ChatInfo() {
	}

	/**
	 * 获取单例.
	 *
	 * @return ChatInfo
	 */
	public static ChatInfo getInstance() {
		if (instance == null) {
			synchronized (ChatInfo.class) {
				if (instance == null) {
					instance = new ChatInfo();
				}
			}
		}
		return instance;
	}

	/**
	 * 以空白的单例替换当前单例, 不读文件.
	 */
	public static void reset() {
		// Code that still holds the old instance keeps its old fields. Only later getInstance
		// calls see the blank one.
		synchronized (ChatInfo.class) {
			instance = new ChatInfo();
		}
	}

	/**
	 * 是否已有保存的信息, 自动登录的前提.
	 *
	 * @return boolean
	 */
	public boolean hasSavedInfo() {
		// Depends only on whether the file exists, not on the values it holds.
		return fileExists();
	}

	/**
	 * 保存到文件.
	 */
	public void persist() {
		save();
	}
}
