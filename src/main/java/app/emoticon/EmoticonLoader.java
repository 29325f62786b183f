/*
 * Builds two ordered maps of emoticon tags from an XML face list and makes sure the emoticon image
 * files are present in the gif directory. initialize compares a SharedPreferences flag with the
 * number of files in that directory. When files are missing it starts a download whose completion
 * listener, ResourceIds, calls saveDownloadedFiles to split the bundle into files and record the
 * flag. parseFaces fills faceNameMap (tag to file name) and faceIndexMap (position to tag), and
 * isLoaded reports whether both are full.
 */
package app.emoticon;

import app.action.BaseAction;
import app.animation.EmojiTextRenderer;
import app.filedownload.DownloadTask;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Xml;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class EmoticonLoader {
	private static LinkedHashMap faceNameMap;
	private static LinkedHashMap faceIndexMap;
	private static String loadedFlagKey = "gifLoaded";
	/**
	 * Both maps must hold at least this many entries for isLoaded to be true; divided by 3 it
	 * gives the 21-slot page that parseFaces uses.
	 */
	private static int packSlotCount = 63;
	private static int facesPerPageLimit = 61;
	public static ConcurrentHashMap bitmapCache = new ConcurrentHashMap();
	
	public static volatile int faceHeight = 0;
    public static volatile int faceWidth = 0;
	
	public static LinkedHashMap getFaceNameMap() {
		return faceNameMap;
	}

	public static LinkedHashMap getFaceIndexMap() {
		return faceIndexMap;
	}
		
	/**
	 * Returns true at once if the maps are already full. Otherwise both maps are recreated at
	 * START_DOCUMENT, so entries from an earlier partial parse are dropped. A parse or read error
	 * returns false and leaves whatever was added up to that point.
	 */
	public static boolean parseFaces(InputStream inputStream) {
		if (isLoaded()) {
			return true;
		}
        int index = 0;
        int seq   = 0; /**序号**/ 
        int delSeq = 0;/**删除按钮数**/
        XmlPullParser parser = Xml.newPullParser();
        try {
        	parser.setInput(inputStream, "UTF-8");  
            int event = parser.getEventType();  
            while (event != XmlPullParser.END_DOCUMENT) {
            	switch (event) {
            		case XmlPullParser.START_DOCUMENT:
            			faceNameMap = new LinkedHashMap();
            			faceIndexMap = new LinkedHashMap();
            	        break; 
	            	case XmlPullParser.START_TAG:
	            		String name = parser.getName();
	                    if(name.equals("Face")){
	                    	// Attributes are read by position, so their order in the XML matters;
	                    	// for example, name smile and file png give the tag {/fac:smile.png}.
	                    	String faceName = parser.getAttributeValue(2);
	                    	String file = parser.getAttributeValue(3);
	                    	String tag = "{/fac:" + faceName + "." + file + "}";
	                    	
	                    	faceNameMap.put(tag, faceName + "." + file);
	                    	// index is shared by faces and delete entries, so the keys of
	                    	// faceIndexMap run 0, 1, 2, … with no gaps.
	                    	faceIndexMap.put(index++, new String(tag));
	                    }
	                    break;  
	                case XmlPullParser.END_TAG:
	                	String end = parser.getName();
	                	if(end.equals("Face")){
	                		seq ++;
	                		// the last slot of every 21 is a delete button
	                		if(seq % (packSlotCount / 3) == packSlotCount / 3 - 1){
	                			faceNameMap.put("[DEL]" + delSeq, "emoticon_delete_button@2x.png");
	                			faceIndexMap.put(index++, new String("[DEL]" + delSeq++));
	                			seq++;
	                		}
	                	}
	                	break;
	                default:
	                	break;
            	}
            	event = parser.next();
            }
            
        } catch (XmlPullParserException e) {
        	e.printStackTrace();
        	return false;
        } catch (IOException e) {
        	e.printStackTrace();
        	return false;
        }
        return true;
	}
	
	/**
	 * Null maps, as before any parse, count as not loaded.
	 */
	public static boolean isLoaded() {
		if (faceNameMap == null || 
			faceNameMap.size() < packSlotCount ||
			faceIndexMap == null || 
			faceIndexMap.size() < packSlotCount
			) {
			return false;
		}
		return true;
	}
	
	/**
	 * Returns null when the file is absent; BitmapFactory.decodeFile also gives null for a file it
	 * cannot decode.
	 */
	public static Bitmap loadBitmap(String fileName) {
		File f = new File(MediaHelper.getGifPath(), fileName);
		if (!f.exists()) {
			return null;
		}
		
		return BitmapFactory.decodeFile(f.getAbsolutePath());
	}
	
	public static void initialize(final Context context) {		
		SharedPreferences sp = context.getSharedPreferences(loadedFlagKey, Context.MODE_PRIVATE);
		
		// The context is held only long enough to resolve the gif path and is cleared right after.
		MediaHelper.setContext(context);
		// 获取指定路径下的文件数量	
		File gifDir = new File(MediaHelper.getGifPath());	
		MediaHelper.clearContext();
		
		boolean needDownload = false;
		// Flag set with at least 62 files: nothing to do. Flag set but the directory is missing or
		// holds fewer files: the flag is cleared and a download starts. Flag unset with at least
		// 62 files: the flag is set and no download starts. Otherwise a download starts.
		if (sp.getBoolean(loadedFlagKey, false)) {
			if (gifDir.exists()) {
				if (gifDir.listFiles().length < 62) {
					sp.edit().putBoolean(loadedFlagKey, false).commit();
					needDownload = true;
				}
			} else {
				sp.edit().putBoolean(loadedFlagKey, false).commit();
				needDownload = true;
			}
		} else {
			if (gifDir.exists()) {
				if (gifDir.listFiles().length >= 62) {
					sp.edit().putBoolean(loadedFlagKey, true).commit();
					return;
				}
			}
			needDownload = true;
		}
		
		if (!needDownload) {
			return;
		}
	    //	下载表情资源包
		DownloadTask request = new DownloadTask();
		request.mRealFileLength = 582045;
		request.timeout = 30;
		request.url = "c00491677735021792154de316703732c531514bce841cfe25872";
		request.progressListener = new BaseAction.ProgressListener() {
			@Override
			public void onActionPartiallyDone(double progress) {
			}
		};
		// Completion passes this same task to saveDownloadedFiles, which reads the bundle from its
		// data. The progress and failure listeners do nothing, so a failed download leaves the
		// flag as set above.
		request.doneEndListener = new ResourceIds(request, context);
		request.failedListener = new BaseAction.FailedListener() {
			@Override
			public void onActionFailed(String msg) {
			}
		};

		request.start();
	}
	
	/**
	 * The bundle begins with 1402 bytes of UTF-8 JSON: an array of one-key objects that map a file
	 * name to a byte length. The file bodies follow back to back in the same order. For example,
	 * a.png:100 then b.png:50 puts a.png at bytes 1402–1501 and b.png at 1502–1551.
	 */
	static void saveDownloadedFiles(DownloadTask request, Context context) {
		// 解析数据格式
		LinkedHashMap fileSizes = null;
		
		byte[] data = request.data;
		try {

			String strContent = new String(data, "UTF-8");
			String subContent = strContent.substring(0, 1402);
			try {
				JSONArray json = new JSONArray(subContent);
				fileSizes = new LinkedHashMap();
				for (int i = 0; i < json.length(); ++i) {
					JSONObject jsonObj = json.getJSONObject(i);
					Iterator it = jsonObj.keys();
					// Only the first key of each object is read.
					String key = (String)it.next();
					fileSizes.put(key, jsonObj.getInt(key));
				}				
			} catch (JSONException e) {
				e.printStackTrace();
				EmojiTextRenderer.logError();
			}			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			EmojiTextRenderer.logError();
		}
		
		// A JSON or encoding failure leaves fileSizes null, so the method returns without writing
		// files or touching the flag.
		if (fileSizes == null) {
			return;
		}
		
		// 把解析出来的表情拆分成对应的文件分别存到指定目录下
		String fileName = "";
		int fileSize = 0;
		int offset = 1402;
		FileOutputStream fos = null;
		boolean allSaved = true;
		java.util.Iterator iter = fileSizes.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry entry = (Map.Entry) iter.next();
			fileName = (String)entry.getKey();
			fileSize = (Integer)entry.getValue();
			File gifDir = new File(MediaHelper.getGifPath());
			File file = new File(gifDir, fileName);
			// Names that resolve outside the gif directory, such as ones that climb with .., are
			// not written, but the offset still moves past their bytes so later files stay
			// aligned.
			if (!isInsideDirectory(gifDir, file)) {
				offset = offset + fileSize;
				continue;
			}
			// Files that already exist are left as they are; only their bytes are skipped.
			if(!file.exists()){
				file.getParentFile().mkdirs();
				// A file that cannot be written is dropped and its bytes still stepped over, so the
				// files after it get their own bytes; the loaded flag then stays unset.
				try {
					fos = new FileOutputStream(file);
					fos.write(data, offset, fileSize);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					allSaved = false;
				} catch (IOException e) {
					e.printStackTrace();
					file.delete();
					allSaved = false;
				}finally{
					try {
						if(fos != null) {
							fos.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
						EmojiTextRenderer.logError();
					}
				}
				offset += fileSize;
			}else{
				offset += fileSize;
			}
		}
		request.data = null;
		SharedPreferences sp = context.getSharedPreferences(loadedFlagKey, Context.MODE_PRIVATE);
		// The flag records whether every missing file was written, and initialize checks it again
		// against the file count.
		sp.edit().putBoolean(loadedFlagKey, allSaved).commit();
	}

	/**
	 * Canonical paths resolve .. and symbolic links before the comparison. The added separator
	 * stops a sibling directory such as gif2 from matching base gif. Any I/O error counts as
	 * outside.
	 */
	private static boolean isInsideDirectory(File base, File file) {
		try {
			String basePath = base.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return filePath.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}	
}
