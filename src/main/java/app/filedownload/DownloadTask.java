/*
 * Downloads a file in two AsyncTask stages: onRun checks the file ID in url and the current user
 * ID, onLevel(1) posts the ID to the file server to look up a real URL, and onLevel(2) fetches
 * that URL with a GET into data. Each stage's onPostExecute either fails the action or calls
 * nextLevel. Both stages add to the inherited bytesDone and overheadBytes counters and report
 * progress as a percentage of getTotalSize.
 */
package app.filedownload;

import app.animation.EmojiTextRenderer;
import app.chat.InputValidator;
import app.chat.MyselfManager;

import am.codec.EncodingUtil;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

//文件下载
public class DownloadTask extends TransferProgress
{
	public String url = "";
	
	/**
	 * Either check failing ends the action before any request is made; postRequest also refuses to
	 * send when the user ID is 0.
	 */
	@Override
	public final void onRun(){
		//验证url是否正确
		if (!InputValidator.isValidFileID(url)){
			failIMSDKError();
			return;
		}
		mUserID = MyselfManager.getInstance().getUid();
		if (mUserID == 0){
			failIMSDKError();
			return;
		}
	}
	
	/**
	 * Stage one: doInBackground posts the file ID on a worker thread and returns the reply text,
	 * or "" on any failure; onPostExecute parses that text as JSON on the UI thread.
	 */
	final class UrlLookupTask extends AsyncTask{
		// user ID captured when the task is created
		private long userID = 0L;

        @Override
        protected final Object doInBackground(Object... params) {
			String url = null;
        	try {
				url = postRequest((String) params[0]);
			} catch (IOException e) {
				e.printStackTrace();
				EmojiTextRenderer.logError();
				return "";
			}
        	return url;
        }

        private HttpPost buildRequest(String url, boolean reverse) throws UnsupportedEncodingException
        {
            // Request signature: the MD5 hex of the file ID joined with the decimal user ID, so
            // fid "abc" with user 42 hashes the string "abc42".
            String vercode = EncodingUtil.md5HexString(url + userID);
            // getUrl is overridable, so an ImageDownloadTask with a non-zero width posts to its
            // own endpoint here.
            String surl = getUrl();
    		HttpPost httpRequest = new HttpPost(surl);
    		List<NameValuePair> params = new ArrayList<NameValuePair>();
    		params.add(new BasicNameValuePair("fid", url));
    		params.add(new BasicNameValuePair("fromuid", userID+""));
    		params.add(new BasicNameValuePair("vercode", vercode));
    		//添加请求参数到请求对象
    		httpRequest.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
    		return httpRequest;
        }

        private String postRequest(String url) throws IOException {
			if (userID == 0){
				EmojiTextRenderer.logError();
				return "";
			}
			if (url == null){
				EmojiTextRenderer.logError();
				return "";
			}
			if (url.length() == 0){
				EmojiTextRenderer.logError();
				return "";
			}

			String data;
			HttpClient client = new DefaultHttpClient();
			client.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
			client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 5000);
			HttpPost httpRequest = buildRequest(url, false);
			HttpResponse response = null;
			boolean networkException = false;
			// On UnknownHostException the request is rebuilt and sent once more, and any exception
			// from that retry returns ""; other IOExceptions from the first try propagate to
			// doInBackground, which also returns "".
			try
			{
				response = client.execute(httpRequest);
			}
			catch (UnknownHostException ex)
			{
				networkException = true;
			}
			
			if (networkException){
				httpRequest = buildRequest(url, true);
				try
				{
					response = client.execute(httpRequest);
				}
				catch (Exception ex)
				{
					EmojiTextRenderer.logError();
					return "";
				}
			}
			
			if (response == null){
				EmojiTextRenderer.logError();
				return "";
			}
			
			// The size of the sent form body counts as transferred bytes; getTotalSize still
			// returns 1048576 at this point because mRealFileLength is 0.
			bytesDone = httpRequest.getEntity().getContentLength();
			overheadBytes += (bytesDone - 121);
			reportProgress(100.0 * bytesDone / getTotalSize());

			InputStream responseStream = response.getEntity().getContent();
			final int maxLength = 1024;
			byte[] buffer = new byte[maxLength];
			int numRead = 0;
			int curIndex = 0;
			long realFileLength = response.getEntity().getContentLength();
			EmojiTextRenderer.logMessage("downstep2:" + realFileLength);
			while (numRead != -1 && curIndex < maxLength)
			{
				numRead = responseStream.read(buffer, curIndex /* bufferOffset */, maxLength - curIndex /* maxBytes */);
				// Update the current buffer offset, since InputStream.read might
				// not fill the whole buffer in a single call.
				if (numRead != -1){
					curIndex += numRead;
				}
			}

			// A full 1024-byte buffer means the reply may be longer, so it is rejected rather than
			// cut off.
			if (curIndex == maxLength){
				EmojiTextRenderer.logError();
				return "";
			}
			
			// The declared Content-Length must equal the bytes read: 300 declared and 300 read
			// passes, while a chunked reply reports -1 and fails.
			if (realFileLength != curIndex){
				EmojiTextRenderer.logError();
				return "";
			}
			bytesDone += realFileLength;
			overheadBytes += (realFileLength - 188);
			reportProgress(100.0 * bytesDone / getTotalSize());
			
			data = new String(buffer, 0, curIndex, "UTF8");
			return data;
        }
        
        @Override
		protected final void onPostExecute(Object result) {
        	String jsonData = (String)result;
        	super.onPostExecute(jsonData);
            // A null result is treated like an empty reply and reported as a server error.
            if (jsonData == null){
            	jsonData = "";
            }
            if (jsonData.length() == 0){
                failServerError();
                return;
            }

            //解析消息，决定检查结果是什么
            JSONObject jsonOb;
            long code = 0;
			try {
				jsonOb = new JSONObject(jsonData);
			} catch (JSONException e) {
				e.printStackTrace();
				failIMSDKError();
                return;
			}
        	// A missing errcode leaves code at 0, so {"url":"x"} passes; {"errcode":3} fails with
        	// "Illegal FileID", and a negative code goes on to the url check.
        	try {
				code = jsonOb.getLong("errcode");
			} catch (JSONException e) {
			}
            if (code > 0){
				fail("Illegal FileID");
                return;
			}
            try {
				mRealURL = jsonOb.getString("url");
			} catch (JSONException e) {
				e.printStackTrace();
				failIMSDKError();
                return;
			}
            if (mRealURL.length() == 0){
            	failIMSDKError();
                return;
            }
            nextLevel();
        }
    }
	
	/**
	 * Stage two: GETs mRealURL into a byte array sized from Content-Length and stores it in the
	 * outer data field.
	 */
	final class FileFetchTask extends AsyncTask{
		@Override
		protected final Object doInBackground(Object... params) {
			byte[] buffer = null;
        	try {
				buffer = download((String) params[0]);
			} catch (IOException e) {
				e.printStackTrace();
				EmojiTextRenderer.logError();
				return null;
			}
        	return buffer;
        }

        private byte[] download(String url) throws IOException {
			if (url == null){
				EmojiTextRenderer.logError();
				return null;
			}
			if (url.length() == 0){
				EmojiTextRenderer.logError();
				return null;
			}

			HttpClient client = new DefaultHttpClient();
			client.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
			client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 5000);
			HttpGet httpRequest = new HttpGet(url);
			HttpResponse response = client.execute(httpRequest);
			// The length of the requested URL is counted as sent bytes before the body is read.
			bytesDone += url.length();
			overheadBytes += (url.length() - 166);
			reportProgress(100.0 * bytesDone / getTotalSize());
			
			if (response == null){
				EmojiTextRenderer.logError();
				return null;
			}
			
			InputStream responseStream = response.getEntity().getContent();
			int numRead = 0;
			int curIndex = 0;
			// Once this is non-zero, getTotalSize switches from the 1048576 default to a sum based
			// on this length.
			mRealFileLength = (int)(response.getEntity().getContentLength());
			EmojiTextRenderer.logMessage("mRealFileLength:" + mRealFileLength);
			// -1 means no Content-Length (a chunked reply): the size is unknown, so nothing is read.
			if (mRealFileLength < 0 || mRealFileLength > maxSize){
				EmojiTextRenderer.logError();
				return null;
			}
			// A declared length of 0 passes the check and yields an empty array, which
			// ImageDownloadTask.onDone rejects.
			byte[] buffer = new byte[mRealFileLength];
			while (numRead != -1 && curIndex < mRealFileLength)
			{
				numRead = responseStream.read(buffer, curIndex /* bufferOffset */, mRealFileLength - curIndex /* maxBytes */);
				// Update the current buffer offset, since InputStream.read might
				// not fill the whole buffer in a single call.
				if (numRead != -1){
					curIndex += numRead;
					// Progress is reported per chunk, so the percentage rises while the body
					// arrives.
					bytesDone += numRead;
					reportProgress(100.0 * bytesDone / getTotalSize());
				}
			}

			// A stream that ends before the declared length gives null, which onPostExecute
			// reports as a server error.
			if (mRealFileLength != curIndex){
				EmojiTextRenderer.logError();
				return null;
			}
			
			return buffer;
        }
		
		@Override
		protected final void onPostExecute(Object result) {
			byte[] fileData = (byte[])result;
        	super.onPostExecute(fileData);
        	if (fileData == null){
        		failServerError();
        		return;
        	}
        	data = fileData;
        	nextLevel();
		}
	}
	
	protected String getUrl(){
		return "http://" + getFileServer() + "/file/download";
	}
	
	protected String mRealURL = "";
	private long mUserID;

	public byte[] data;
	public int mRealFileLength;

	/**
	 * Limit in bytes, 1048576, for the fetched body.
	 */
	private static int maxSize = 1024 * 1024;

    public DownloadTask()
    {
        super();
        // Two stages, matching cases 1 and 2 of onLevel.
        maxLevel = 2;
    }

    @Override
    public final void onLevel(int level)
    {
        switch (level)
        {
        case 1:
            UrlLookupTask task = new UrlLookupTask();
            // The task signs its request with this ID, so it is copied in before execute.
            task.userID = mUserID;
            task.execute(url);
            break;

        case 2:
        	EmojiTextRenderer.logMessage("mRealURL:" + mRealURL);
    		if (mRealURL == null){
        		failIMSDKError();
                return;
    		} 
    		if (mRealURL.length() == 0){
        		failIMSDKError();
                return;
    		}
        	// An AsyncTask can be executed only once, so each call creates a new FileFetchTask.
        	new FileFetchTask().execute(mRealURL);
        	break;
        	
        default:
            break;
        }
    }

	/**
	 * Progress denominator: 1048576 until the body length is known, then 475 plus that length plus
	 * overheadBytes; a length of 2000 with overheadBytes 100 gives 2575.
	 */
	@Override
	public final long getTotalSize() {
		if (mRealFileLength == 0)
        {
            return 1024 * 1024;
        }
        else
        {
            return 475 + mRealFileLength + overheadBytes;
        }
	}
}
