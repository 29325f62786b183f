/*
 * Uploads the byte array in data to the file server as one HTTP POST and stores the file ID it
 * returns. onRun checks the data and the logged-in uid. onLevel(1) starts UploadTask, which sends
 * the body on a background thread and reads back a short JSON reply. On the UI thread,
 * onPostExecute turns failures into network, server or IMSDK errors, or sets fileId and moves to
 * the next level. Progress is reported against getTotalSize, which counts the body plus the reply
 * buffer.
 */
package app.filedownload;

import app.animation.EmojiTextRenderer;
import app.chat.InputValidator;
import app.chat.MyselfManager;

import am.codec.EncodingUtil;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * 文件上传
 *
 * Protocol, on the same file host as DownloadTask (TransferProgress.getFileServer()):
 *   POST http://<host:port>/file/upload?fromuid=<my uid>&vercode=<md5hex(<byte count> + <my uid>)>
 *   Content-Type: application/octet-stream, Content-Length: <byte count>.
 *   The body is the file's bytes, unchanged (JPEG photo, AMR_NB audio, or the UTF-8 base64 of a
 *   long text).
 * Reply: a JSON body under 1024 bytes, with Content-Length:
 *   {"errcode":0,"fid":"<new file id, at most 60 characters>"}
 *   errcode > 0 refuses the upload (for example a wrong vercode or an empty body). The new id is
 *   then served by /file/download and /file/image.
 */
public class FileUploadTask extends TransferProgress
{
	// 要上传的文件内容，必须从外界写入
	public byte[] data;
	// 上传成功后服务器分配的fileID
	public String fileId = "";

	/**
	 * Set by onRun on the calling thread and read later by the background upload.
	 */
	private long mUserID;

	// the reply is read into a buffer of this size
	private static final int maxReplyLength = 1024;

	public FileUploadTask()
	{
		super();
		// The task has a single level; onLevel(1) starts the upload.
		maxLevel = 1;
	}

	@Override
	public final void onRun(){
		// A null or empty body fails before any network work.
		if (data == null || data.length == 0){
			failIMSDKError();
			return;
		}
		mUserID = MyselfManager.getInstance().getUid();
		// A uid of 0 means no user is logged in, and the server would reject the vercode.
		if (mUserID == 0){
			failIMSDKError();
			return;
		}
	}

	final class UploadTask extends AsyncTask{
		@Override
		protected final Object doInBackground(Object... params) {
			try {
				return upload();
			} catch (IOException e) {
				e.printStackTrace();
				EmojiTextRenderer.logError();
				return null;
			}
		}

		private String upload() throws IOException {
			// Checked again because the background thread may run after the fields have changed.
			if (mUserID == 0){
				EmojiTextRenderer.logError();
				return "";
			}
			if (data == null || data.length == 0){
				EmojiTextRenderer.logError();
				return "";
			}

			// The array is captured once, so its length, the vercode and the bytes sent all match
			// even if data is reassigned.
			final byte[] body = data;
			// The vercode hashes the decimal byte count followed by the uid. For example, 2048
			// bytes and uid 12345 give md5hex("204812345").
			String vercode = EncodingUtil.md5HexString(body.length + "" + mUserID);
			HttpClient client = new DefaultHttpClient();
			client.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
			// 5000 ms limits only connecting; no read timeout is set here.
			client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 5000);
			HttpPost httpRequest = new HttpPost("http://" + getFileServer() + "/file/upload?fromuid=" + mUserID + "&vercode=" + vercode);
			ByteArrayEntity entity = new ByteArrayEntity(body){
				@Override
				public void writeTo(OutputStream out) throws IOException {
					// written in pieces so that the progress follows the bytes sent
					int offset = 0;
					// Writes in 4096-byte chunks. For 10000 bytes, progress is reported at 4096,
					// 8192 and 10000 bytes; with a total size of 11024, the first report is about
					// 37.2.
					while (offset < body.length){
						int count = Math.min(4096, body.length - offset);
						out.write(body, offset, count);
						offset += count;
						bytesDone = offset;
						reportProgress(100.0 * bytesDone / getTotalSize());
					}
					out.flush();
				}
			};
			entity.setContentType("application/octet-stream");
			httpRequest.setEntity(entity);

			HttpResponse response = client.execute(httpRequest);
			if (response == null){
				EmojiTextRenderer.logError();
				return "";
			}

			InputStream responseStream = response.getEntity().getContent();
			byte[] buffer = new byte[maxReplyLength];
			int numRead = 0;
			int curIndex = 0;
			long replyLength = response.getEntity().getContentLength();
			// Reads until end of stream or until the 1024-byte buffer is full.
			while (numRead != -1 && curIndex < maxReplyLength)
			{
				numRead = responseStream.read(buffer, curIndex, maxReplyLength - curIndex);
				if (numRead != -1){
					curIndex += numRead;
				}
			}

			// A reply that fills the whole buffer counts as too long, so valid replies must stay
			// under 1024 bytes.
			if (curIndex == maxReplyLength){
				EmojiTextRenderer.logError();
				return "";
			}
			// The body length must equal the declared Content-Length. An unknown length of -1
			// never matches, so a reply without a length is rejected.
			if (replyLength != curIndex){
				EmojiTextRenderer.logError();
				return "";
			}
			// Counts the reply bytes, so a finished upload reports data.length plus the reply
			// length out of data.length plus 1024.
			bytesDone += replyLength;
			reportProgress(100.0 * bytesDone / getTotalSize());

			return new String(buffer, 0, curIndex, "UTF8");
		}

		@Override
		protected final void onPostExecute(Object result) {
			String jsonData = (String)result;
			super.onPostExecute(jsonData);
			// null means an IOException was thrown, which is a network error. "" means a rejected
			// or malformed reply, which is a server error.
			if (jsonData == null){
				failNetworkError();
				return;
			}
			if (jsonData.length() == 0){
				failServerError();
				return;
			}

			JSONObject jsonOb;
			long code = 0;
			try {
				jsonOb = new JSONObject(jsonData);
			} catch (JSONException e) {
				e.printStackTrace();
				failIMSDKError();
				return;
			}
			// A missing errcode leaves code at 0 and is treated as success. Only values above 0
			// refuse the upload.
			try {
				code = jsonOb.getLong("errcode");
			} catch (JSONException e) {
			}
			if (code > 0){
				failServerError();
				return;
			}
			String fid;
			try {
				fid = jsonOb.getString("fid");
			} catch (JSONException e) {
				e.printStackTrace();
				failIMSDKError();
				return;
			}
			// The returned ID must pass the same check used for file IDs elsewhere before it is
			// accepted.
			if (!InputValidator.isValidFileID(fid)){
				failServerError();
				return;
			}
			// fileId is set before nextLevel, so the next level can read it.
			fileId = fid;
			nextLevel();
		}
	}

	@Override
	public final void onLevel(int level)
	{
		switch (level)
		{
		case 1:
			new UploadTask().execute();
			break;

		default:
			break;
		}
	}

	@Override
	public final long getTotalSize() {
		// the body plus room for the reply
		return maxReplyLength + (data == null ? 0 : data.length);
	}
}
