/*
 * Runs on its own thread, started by connect, and resolves the sis domain and then the IM domain
 * with blocking lookups. Each address found is posted to the main handler, which writes it into
 * ConnectionConfig through imServer and saves it, so this task changes the config only on the main
 * thread. A failed lookup is only logged, and an empty imDomain stops the task after the sis
 * lookup.
 */
package am.a.a.net.socket;

import java.net.InetAddress;
import java.net.UnknownHostException;

import app.animation.EmojiTextRenderer;
import app.env.AppEnv;
import am.sdk.im.config.ConnectionConfig;

/**
 * Resolves domain and imDomain with blocking DNS on a background thread. Results are written on
 * the main thread as ip:18000 and ip:9100 into ConnectionConfig, then saved; with the imsdk.server
 * property set, its host:imPort is written instead.
 */
final class DomainResolveTask implements Runnable {

	final ImSocketClient owner;

	DomainResolveTask(ImSocketClient _owner)	
	{
		this.owner = _owner;
	}
	
	@Override
	public void run() {

		InetAddress sisInetAddress = null;
		try {
			sisInetAddress = InetAddress.getByName(owner.domain);
		} catch (UnknownHostException e) {

			// Lookup errors reach the download log only while the network is up, so an offline
			// start does not fill it.
			if (AppEnv.isNetworkAvailable()) {
				EmojiTextRenderer.logError();
				EmojiTextRenderer.logToDownloadFile(e.toString());
			}
		}

		// An empty string marks a failed lookup; getHostAddress gives the numeric text used to
		// build host:port.
		final String sisIp = (sisInetAddress != null) ? sisInetAddress.getHostAddress() : "";

			if (sisIp.length() > 0) {

			// Posting keeps the write and the save off this DNS thread.
			AppEnv.getHandler().post(new Runnable() {

				@Override
				public void run() {

					ConnectionConfig.getInstance().sisAddress = ConnectionConfig.imServer(sisIp + ":18000");
					ConnectionConfig.getInstance().save();

						EmojiTextRenderer.logToDownloadFile("sis domain name " + owner.domain + " to ip:" + ConnectionConfig.getInstance().sisAddress);
				}
			});
		} else {
			EmojiTextRenderer.logError();
			EmojiTextRenderer.logToDownloadFile("Failed transfer sis domain name " + owner.domain + " to IP Address");
		}

		// By this point the sis result has already been handled; an empty imDomain skips only the
		// IM lookup.
		if (owner.imDomain.length() == 0) {
			EmojiTextRenderer.logError();
			return;
		}


		InetAddress inetAddress = null;
		try {
			inetAddress = InetAddress.getByName(owner.imDomain);
		} catch (UnknownHostException e) {
			if (AppEnv.isNetworkAvailable()) {
				EmojiTextRenderer.logError();
				EmojiTextRenderer.logToDownloadFile(e.toString());
			}
		}

		final String ip = (inetAddress != null) ? inetAddress.getHostAddress() : "";
		EmojiTextRenderer.logIf(false, "imAddress: " + ip);


		if (ip.length() > 0) {

			AppEnv.getHandler().post(new Runnable() {

				@Override
				public void run() {

					ConnectionConfig.getInstance().imAddress = ConnectionConfig.imServer(ip + ":9100");

					ConnectionConfig.getInstance().save();

					EmojiTextRenderer.logToDownloadFile("domain name " + owner.imDomain + " to ip:" + ConnectionConfig.getInstance().imAddress);
				}
			});

		} else {
			EmojiTextRenderer.logError();
			EmojiTextRenderer.logToDownloadFile("Failed transfer sis domain name " + owner.imDomain + " to IP Address");
		}

		return;
	}
}
