/*
 * Sends one 128-byte UDP request to the sis host and port that connect picked, then reads replies
 * until the joined bytes parse as JSON. The request holds fixed fields at set offsets plus a
 * carrier code from the telephony service. The reply's ips array replaces
 * ConnectionConfig.addressList on the main thread and is saved. A failure before that post is
 * logged and leaves the list as it was.
 */
package am.a.a.net.socket;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import am.sdk.im.config.ConnectionConfig;
import app.animation.EmojiTextRenderer;
import app.env.AppEnv;

final class UdpIpProbeTask implements Runnable {

	private final String host;
	private final int port;
	
	UdpIpProbeTask(ImSocketClient _owner, String _host, int _port)
	{
		this.host = _host;
		this.port = _port;
	}
	
	@Override
	public void run() { 
		
		EmojiTextRenderer.logIf(false, "udpThread");

		DatagramSocket soc;

		try {
			soc = new DatagramSocket();
		} catch (SocketException e) {

			e.printStackTrace();
			EmojiTextRenderer.logError();
			EmojiTextRenderer.logToDownloadFile(e.toString());
			return;
		}

		// Request layout, zero-filled by Java: bytes 0-1 and 2-3 are fixed, 4-33 hold a device id
		// of up to 30 bytes, 34-37 the carrier, 42-91 a device type of up to 50 bytes, and 92-101
		// a version of up to 10 bytes. Every other byte stays zero.
		int capacity = 128;
		byte[] data = new byte[capacity];

		data[0] = 0;
		data[1] = (byte) 0x80;

		byte[] mid;
		try {
			mid = "UE".getBytes("UTF8");
		} catch (UnsupportedEncodingException e) {

			e.printStackTrace();
			EmojiTextRenderer.logError();
			EmojiTextRenderer.logToDownloadFile(e.toString());
			return;
		}

		data[2] = mid[0];
		data[3] = mid[1];

		String deviceId = "NH-test";

		byte[] appId = null;
		try {
			appId = deviceId.getBytes("UTF8");
		} catch (UnsupportedEncodingException e) {

			e.printStackTrace();
			EmojiTextRenderer.logError();
			EmojiTextRenderer.logToDownloadFile(e.toString());
			return;
		}

		// Strings are cut at their field size, so they never spill into the next field.
		for (int i = 0; (i < 30) && (i < appId.length); ++i) {
			data[4 + i] = appId[i];
		}

		TelephonyManager telephonyManager = (TelephonyManager) AppEnv.getContext().getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager == null) {

			EmojiTextRenderer.logError();
			return;
		}

		// getNetworkOperator gives the MCC followed by the MNC as digits, or an empty string when
		// there is no network; in that case the carrier bytes stay zero.
		String network = telephonyManager.getNetworkOperator();
		if (network == null) {
			EmojiTextRenderer.logError();
			return;
		}

		if (network.length() != 0) {

			if (network.length() < 4) {
				EmojiTextRenderer.logError();
				return;
			}

			String mcc = network.substring(0, 3);
			String mnc = network.substring(3);

			// Packed as mcc * 100 + mnc, big-endian: "310260" gives 310 * 100 + 260 = 31260, bytes
			// 00 00 7A 1C.
			int carrier = Integer.parseInt(mcc);
			carrier = carrier * 100 + Integer.parseInt(mnc);

			data[34] = (byte) (carrier >> 24);
			data[35] = (byte) (carrier >> 16);
			data[36] = (byte) (carrier >> 8);
			data[37] = (byte) (carrier);
		}

		String deviceType = "qswddddddsddddsdwwssdsd";

		byte[] utf8Buffer = null;
		try {
			utf8Buffer = deviceType.getBytes("UTF8");
		} catch (UnsupportedEncodingException e) {

			e.printStackTrace();
			EmojiTextRenderer.logError();
			EmojiTextRenderer.logToDownloadFile(e.toString());
			return;
		}

		for (int i = 0; (i < 50) && (i < utf8Buffer.length); ++i) {
			data[42 + i] = utf8Buffer[i];
		}

		String versionUtf8Text;
		versionUtf8Text = "0.1.0";

		byte[] versionUtf8Buffer = null;
		try {
			versionUtf8Buffer = versionUtf8Text.getBytes("UTF8");
		} catch (UnsupportedEncodingException e) {
			versionUtf8Buffer = null;

			e.printStackTrace();
			EmojiTextRenderer.logError();
			EmojiTextRenderer.logToDownloadFile(e.toString());
			return;
		}

		for (int i = 0; (i < 10) && (i < versionUtf8Buffer.length); ++i) {
			data[92 + i] = versionUtf8Buffer[i];
		}

		InetAddress inetAddress;
		try {
			inetAddress = InetAddress.getByName(host);
		} catch (UnknownHostException e) {

			e.printStackTrace();
			EmojiTextRenderer.logError();
			EmojiTextRenderer.logToDownloadFile(e.toString());
			return;
		}

		// The request is sent once with no resend, and no receive timeout is set, so the thread
		// blocks until a reply arrives or the socket fails.
		DatagramPacket packet = new DatagramPacket(data,
				data.length, inetAddress, port);
		try {
			soc.send(packet);
		} catch (IOException e) {

			// Send errors are logged only while the network is up.
			if (AppEnv.isNetworkAvailable()) {

				e.printStackTrace();
				EmojiTextRenderer.logError();
				EmojiTextRenderer.logToDownloadFile(e.toString());
			}
			return;
		}

		EmojiTextRenderer.logIf(false, "udpSocket sent");

		// Replies are appended to mergedBuffer until the joined bytes parse as JSON, so an answer
		// split over several datagrams is put back together. The fourth empty datagram in a row,
		// or the fourth failed parse overall, ends the probe.
		int emptyPacketCount = 0;
		int emptyStringCount = 0;
		int recvBufferCapacity = 1024;
		byte[] recvBuffer = new byte[recvBufferCapacity];
		byte[] mergedBuffer = new byte[recvBufferCapacity];

		int mergeSize = 0;

		int jsonErrorCount = 0;
		JSONObject jObject = null;
		while (true) {
			DatagramPacket recvPacket = new DatagramPacket(recvBuffer,
					recvBuffer.length);
			try {
				soc.receive(recvPacket);
			} catch (IOException e) {

				e.printStackTrace();
				EmojiTextRenderer.logError();
				EmojiTextRenderer.logToDownloadFile(e.toString());
				return;
			}

			EmojiTextRenderer.logIf(false, "udpSocket recv Length:" + recvPacket.getLength());

			if (recvPacket.getLength() == 0) {
				if (++emptyPacketCount <= 3) {
					continue;
				}
				break;
			}
			emptyPacketCount = 0;

			// Stops if the next datagram would overflow the 1024-byte merge buffer: with 1000
			// bytes held, a 30-byte datagram ends the probe.
			if (recvPacket.getLength() > mergedBuffer.length - mergeSize) {
				EmojiTextRenderer.logError();
				break;
			}

			for (int i = 0; i < recvPacket.getLength(); ++i) {
				mergedBuffer[mergeSize + i] = recvBuffer[i];
			}
			mergeSize += recvPacket.getLength();

			// Decoded with the platform default charset.
			String recvString = new String(mergedBuffer, 0, mergeSize);
			EmojiTextRenderer.logIf(false, "udpSocket recv String:" + recvString);

			if (recvString.length() == 0) {
				if (++emptyStringCount <= 3) {
					continue;
				}
				break;
			}
			emptyStringCount = 0;

			try {
				jObject = new JSONObject(recvString);
			} catch (JSONException e) {
				jObject = null;
			}

			if (jObject == null) {
				if (++jsonErrorCount <= 3) {
					continue;
				}
				break;
			}

			EmojiTextRenderer.logIf(false, "UDP Result:" + recvString);
			soc.close();
			break;
		}

		// Without a JSON reply the address list is left unchanged.
		if (jObject == null) {

			EmojiTextRenderer.logToDownloadFile("UDP Failed");
			return;
		}

		EmojiTextRenderer.logToDownloadFile("UDP Succeeded");

		JSONArray array = null;
		try
		{
			array = jObject.getJSONArray("ips");
		}
		catch (JSONException e) {
			e.printStackTrace();
			EmojiTextRenderer.logError();
			EmojiTextRenderer.logToDownloadFile(e.toString());
			return;
		}

		if (array == null) {
			EmojiTextRenderer.logError();
			return;
		}

		if (!(array instanceof JSONArray)) {
			EmojiTextRenderer.logError();
			return;
		}

		final JSONArray ips = array;
		AppEnv.getHandler().post(new Runnable() {

			@Override
			public void run() {

				// Cleared first so that the probe's answer fully replaces any earlier list, which
				// selectAddress and the candidate walk then read.
				ConnectionConfig.getInstance().addressList.clear();

				for (int i = 0; i < ips.length(); ++i) {
					try {
						ConnectionConfig.getInstance().addressList.add(ips.getString(i));
					} catch (JSONException e) {

						e.printStackTrace();
						EmojiTextRenderer.logError();
						EmojiTextRenderer.logToDownloadFile(e.toString());
						return;
					}
				}

				ConnectionConfig.getInstance().save();
			}
		});
	}
}
