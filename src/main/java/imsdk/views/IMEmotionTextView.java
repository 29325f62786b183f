/*
 * TextView that shows text with emoticons. Each setter clears the view for null or empty input.
 * Otherwise it calls init to make sure the emoticon table is loaded, first from EmoticonLoader and
 * then, if needed, by parsing face.xml from the gif path. When loading works, one
 * EmojiTextRenderer is created the first time and reused by both setters. When it fails, the raw
 * string is shown unchanged.
 */
package imsdk.views;

import app.animation.EmojiTextRenderer;
import app.emoticon.EmoticonLoader;
import app.emoticon.MediaHelper;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * 带表情（原生/动画）的TextView
 */
public class IMEmotionTextView extends TextView {
    private EmojiTextRenderer mGifEmotionUtils;
    private Context mContext;
    /**
     * This Handler is created when the view is constructed. It is passed to the renderer for gif
     * emoticons only.
     */
    private Handler mHandler = new Handler();

    public IMEmotionTextView(Context context, AttributeSet set, int defStyle) {
        super(context, set, defStyle);
        mContext = context;
    }

    public IMEmotionTextView(Context context, AttributeSet set) {
        super(context, set);
        mContext = context;
    }

    public IMEmotionTextView(Context context) {
        super(context);
        mContext = context;
    }

    /**
     * 用来加载静态原生表情,不是gif
     */
    public void setStaticEmotionText(String str) {
        if (str == null || "".equals(str)) {
            setText("");
        } else {
            if (init(mContext) == true) {
                if (mGifEmotionUtils == null) {
                    // The renderer is created lazily on the first successful call and shared with
                    // setGifEmotionText.
                    mGifEmotionUtils = new EmojiTextRenderer(10);
                }

                mGifEmotionUtils.applyEmojiText(this, str);
            } else {
                setText(str);
            }
        }
    }

    /**
     * 用来加载静态原生表情和动态gif表情
     */
    public void setGifEmotionText(String str) {
        if (str == null || "".equals(str)) {
            setText("");
        } else {
            if (init(mContext) == true) {
                if (mGifEmotionUtils == null) {
                    mGifEmotionUtils = new EmojiTextRenderer(10);
                }
                // The gif path also passes mHandler, unlike the static path.
                mGifEmotionUtils.setEmojiText(this, str, mHandler);
            } else {
                // If the emoticon table could not be loaded, the text is shown as plain text with
                // no emoticon rendering.
                setText(str);
            }
        }
    }



    /**
     * Returns true once emoticons are available. It parses face.xml only when EmoticonLoader does
     * not already report loaded, and returns whatever parseFaces returns.
     */
    private boolean init(Context context) {
        if (EmoticonLoader.isLoaded() == true) {
            return true;
        } else {

            //如果对应的xml都不存在，就不往下走了
            File faceFile = new File(MediaHelper.getGifPath(),"face.xml");
            if(!faceFile.exists())
            {
                // When face.xml is missing, gifLoaded is recorded as false in the private
                // "gifLoaded" preferences before returning.
                SharedPreferences share = context.getSharedPreferences("gifLoaded", Context.MODE_PRIVATE);
                share.edit().putBoolean("gifLoaded", false).commit();
                return false;
            }

            FileInputStream in = null;
            try {
                in = new FileInputStream(faceFile);
                return EmoticonLoader.parseFaces(in);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                // A file that disappears between the exists check and opening it is treated as not
                // loaded.
                return false;
            }finally{
                // The finally block closes the stream on every path, including a successful return
                // from parseFaces.
                if(in != null){
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }


}
