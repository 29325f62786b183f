/*
 * Downloads an image through the two DownloadTask stages, then onDone decodes data into a Bitmap
 * and stores it in ImageCache under the file ID. A non-zero width selects a scaled variant for
 * both the lookup request and the cache entry.
 */
package app.filedownload;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.animation.EmojiTextRenderer;
import app.image.ImageCache;
import app.image.ImageFile;
import app.image.ScaledImageFile;

/**
 * 图片下载
 */
public final class ImageDownloadTask extends DownloadTask
{
    public Bitmap bitmap;

    public int width;                                          // 配置，必须从外界写入
    public int height;                                         // 配置，必须从外界写入

    /**
     * Called while the lookup request is built, so width and height must be set before the task
     * runs; 0 or a negative width gives the plain download path.
     */
    @Override
    protected final String getUrl(){
    	if (width == 0){
    		return super.getUrl();
    	} else {
    		// The server scales /file/image to width x height.
    		return "http://" + getFileServer() + "/file/" + ((width > 0) ? "image?width=" + width + "&height=" + height : "download");
    	}
    }
    
    @Override
    public final void onDone()
    {
    	if (data == null){
    		EmojiTextRenderer.logError();
            return;
    	}
    	if (data.length == 0){
    		EmojiTextRenderer.logError();
            return;
    	}
    	EmojiTextRenderer.logMessage("mBuffer.length:" + data.length);
        bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        if (null == bitmap)
        {
        	EmojiTextRenderer.logError();
            return;
        }

        // Any non-zero width, even negative, stores into the scaled entry keyed by url, width and
        // height; url here is the file ID, not mRealURL.
        if (width != 0)
        {
            ScaledImageFile file =
                    ImageCache.getInstance().getScaledImage(url, width, height);
            file.bitmap = bitmap;
            file.data = data;
            file.save();
        }
        else
        {
            ImageFile file = ImageCache.getInstance().getImage(url);
            file.setBitmap(bitmap);
            file.data = data;
            file.save();
        }
    }
}
