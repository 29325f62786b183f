/*
 * Holds the IM server addresses in a lazily created singleton that is backed by a file, and lets
 * the imsdk.server system property override them. getInstance loads the saved fields on first use.
 * useServer clears the probe list and the cached address, then saves, so only the forced server
 * remains. The static imServer and fileServer read the property on every call and split it into
 * host, IM port and file port. They fall back to the caller's default when the property is unset
 * or empty.
 */
package am.sdk.im.config;

import am.codec.JsonConfig;

import java.util.ArrayList;

/**
 * 连接配置.
 *
 * <p>保存服务器地址: UDP探测得到的地址列表, 最近一次连上的地址, 域名解析得到的地址.
 * 系统属性{@link #SERVER_PROPERTY}("host:imPort:filePort")设置时, 只使用该服务器.
 */
public final class ConnectionConfig extends JsonConfig {
	/** 指定服务器的系统属性名, 值为"host:imPort:filePort", 如"127.0.0.1:40100:40101". */
	public static final String SERVER_PROPERTY = "imsdk.server";

	private static volatile ConnectionConfig instance;

	/** 探测(UDP)地址, "ip:port". */
	public String sisAddress = "";

	/** 域名解析得到的IM地址, "ip:port". */
	public String imAddress = "";

	/** 最近一次连上的IM地址, "ip:port". */
	public String cachedAddress = "";

	/** UDP探测返回的IM地址列表. */
	public ArrayList<String> addressList = new ArrayList<String>();

	private ConnectionConfig() {
		load();
	}

	/**
	 * 获取单例, 首次调用时从文件加载.
	 *
	 * @return ConnectionConfig
	 */
	public static ConnectionConfig getInstance() {
		// Double-checked locking. The volatile field makes sure other threads see the fully loaded
		// instance once they skip the lock.
		if (instance == null) {
			synchronized (ConnectionConfig.class) {
				if (instance == null) {
					instance = new ConnectionConfig();
				}
			}
		}
		return instance;
	}

	/**
	 * 设置了{@link #SERVER_PROPERTY}时, 丢弃保存的地址, 只留该服务器.
	 *
	 * @param hostPort IM服务器"host:imPort"
	 */
	public void useServer(String hostPort) {
		addressList.clear();
		cachedAddress = "";
		sisAddress = hostPort;
		imAddress = hostPort;
		save();
	}

	/**
	 * IM服务器地址.
	 *
	 * @param defaultHostPort 未设置{@link #SERVER_PROPERTY}时返回的地址
	 * @return 设置时为"host:imPort", 否则为defaultHostPort
	 */
	public static String imServer(String defaultHostPort) {
		String[] parts = serverParts();
		return parts == null ? defaultHostPort : parts[0] + ":" + parts[1];
	}

	/**
	 * 文件服务器地址.
	 *
	 * @param defaultHostPort 未设置{@link #SERVER_PROPERTY}时返回的地址
	 * @return 设置时为"host:filePort", 否则为defaultHostPort
	 */
	public static String fileServer(String defaultHostPort) {
		String[] parts = serverParts();
		return parts == null ? defaultHostPort : parts[0] + ":" + parts[2];
	}

	private static String[] serverParts() {
		String value = System.getProperty(SERVER_PROPERTY);
		if (value == null || value.length() == 0) {
			return null;
		}

		String[] parts = value.split(":");
		if (parts.length != 3) {
			throw new IllegalArgumentException(SERVER_PROPERTY + " must be host:imPort:filePort, not " + value);
		}
		return parts;
	}
}
