/*
 * Renders text containing brace-delimited emoticon tokens into a TextView as image spans,
 * optionally animated from GIF frames. setEmojiText stops any animations held for the view, finds
 * tokens present in EmoticonLoader's name map, shows static images at once through
 * replaceEmojiSpans, and, when count, scroll mode and the clearing flag allow, decodes frames on a
 * new thread and posts the animated spannable through the caller's Handler. Drawables built for
 * each view stay in activeAnimations, guarded by that map's monitor, until a later call for the
 * same view, stopAllAnimations or releaseAll stops and drops them; releaseAll also empties the
 * shared bitmap cache. applyEmojiText gives the static result only. The remaining static helpers
 * print caller stack frames to Log and stdout or append them to the DEL and DL files in the app
 * cache directory.
 */
package app.animation;

import app.emoticon.EmoticonLoader;
import app.emoticon.MediaHelper;
import app.env.AppEnv;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.Log;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 动画文本渲染器
 *
 */
public class EmojiTextRenderer {
    /**
     * Notified from the decoding thread once the animated text has been posted; only the private
     * setCallback assigns it.
     */
    RenderCallback callback;
    /**
     * Keyed by view, one list per view; every access in this class happens inside
     * synchronized(activeAnimations).
     */
    Map<TextView, List<TextAnimationDrawable>> activeAnimations;//正在播放的动画资源
    /**
     * Compared with the number of mapped tokens: with 9, a text holding 10 emoticons keeps only
     * static images and is never animated.
     */
    private int threshold;//设置动画阀值
    /**
     * Maps a whole token such as "{name}" to a file name; it is reloaded from EmoticonLoader on
     * each render call.
     */
    private HashMap emojiMap;
    /**
     * setEmojiText compares this with AbsListView's scroll-state constants; changing it does not
     * touch animations already running.
     */
    private int mode;//动画模式
    /**
     * True only while stopAllAnimations stops drawables; setEmojiText checks it before starting a
     * decode thread.
     */
    private boolean clearing;//销毁标志

    /**
     * 设置动画阀值
     */
    public final void setThreshold(int threshold) {
        // Affects later setEmojiText calls only; animations already built are kept.
        this.threshold = threshold;
    }

    /**
     * The default of 9 written first is always replaced by the argument.
     */
    public EmojiTextRenderer(int threshold) {
        this.threshold = 9;//默认阀值
        emojiMap = EmoticonLoader.getFaceNameMap();//动画文本映射
        callback = null;
        activeAnimations = new LinkedHashMap();//动画资源容器
        this.threshold = threshold;
    }

    /**
     * 设置动画模式
     */
    public final void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * 设置动画文本
     */
    public final void setEmojiText(TextView view, String emojiText, Handler handler) {
        // Old drawables for this view are stopped and removed first, so a view never keeps two
        // animation sets.
        synchronized (activeAnimations) {
            List<TextAnimationDrawable> list = activeAnimations.get(view);//获取资源
            if (list != null) {
                for (TextAnimationDrawable drawable : list) {
                    drawable.stop();//停止
                }
                activeAnimations.remove(view);//删除
            }
        }
        // Read before the text is cleared so the cursor can be put back after the new text is set.
        int selectionStart = view.getSelectionStart();
        // Clearing the text also makes an earlier decode thread for this view see a different
        // string and give up.
        view.setText("");
        // Both braces must be present and the name map must load; otherwise the plain text is set
        // directly below.
        if (emojiText.indexOf('{') >= 0 && emojiText.indexOf('}') >= 0 && (emojiMap = EmoticonLoader.getFaceNameMap()) != null) {
            List spanRanges = new ArrayList();
            for (int i = 0; i < emojiText.length(); i++) {
                // Unmapped tokens move the scan only one past their '{': in "{a{smile}" the span
                // "{a{smile}" misses, i goes 0 then 1 after i++, and "{smile}" at 2 matches.
                int tokenStart = emojiText.indexOf('{', i);
                if (tokenStart == -1)
                    break;
                int tokenEnd = emojiText.indexOf('}', tokenStart + 1);
                if (tokenEnd == -1)
                    break;
                String text = emojiText.substring(tokenStart, tokenEnd + 1);//分解动画文本
                if (emojiMap.containsKey(text)) {
                    spanRanges.add(new SpanRange(tokenStart, tokenEnd, (String) emojiMap.get(text)));
                    // After a match i++ resumes the search just past the '}'.
                    i = tokenEnd;
                } else {
                    i = tokenStart;
                }
            }

            if (spanRanges.size() == 0) {
                // Plain text goes through view.post rather than being set here.
                view.post(new Runnable() {
                    @Override
                    public final void run() {
                        view.setText(emojiText);
                        if (view instanceof EditText)
                            ((EditText) view).setSelection(selectionStart);
                    }
                });
                return;
            }
            // Counted before replaceEmojiSpans so the threshold test uses the number of mapped
            // tokens.
            int animationCount = spanRanges.size();
            replaceEmojiSpans(view, emojiText, spanRanges);
            // Static images are always shown first. Frames are decoded only when the count is
            // within threshold, mode (the list's scroll state) is neither touch scroll nor fling,
            // and no stop is in progress; otherwise the static spans stay.
            if (animationCount <= threshold && mode != AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL && mode != AbsListView.OnScrollListener.SCROLL_STATE_FLING && !clearing) {
                (new Thread(new Runnable() {

                    @Override
                    public final void run() {
                        // The thread builds its own SpannableString of the same text; the view
                        // keeps the static spans until the posted runnable swaps them.
                        SpannableString spannableText = new SpannableString(emojiText);
                        List animations = new ArrayList();
                        for (int i = 0; i < spanRanges.size(); i++) {
                            // One drawable per token, each tied to the view.
                            TextAnimationDrawable animationDrawable = new TextAnimationDrawable(view);
                            GifDecoder gifDecoder = new GifDecoder();
                            FileInputStream fis = null;
                            try {
                                // A missing file leaves fis null and it is still passed to read.
                                fis = new FileInputStream(new File(MediaHelper.getGifPath(), ((SpanRange) spanRanges.get(i)).fileName));
                            } catch (FileNotFoundException e1) {
                                e1.printStackTrace();
                            }
                            // Status 0 takes the multi-frame path; any other status falls back to
                            // one still image.
                            int status = gifDecoder.read(fis);
                            String emojiFileName = ((SpanRange) spanRanges.get(i)).fileName;
                            // A cached first frame is reused as frame 0 instead of the decoded
                            // one.
                            Bitmap bitmap = (Bitmap) EmoticonLoader.bitmapCache.get(emojiFileName);
                            if (status == 0) {
                                BitmapDrawable drawable;
                                if (bitmap != null) {
                                    drawable = new BitmapDrawable(bitmap);
                                } else {
                                    Bitmap bmp = gifDecoder.getFrame(0);
                                    drawable = new BitmapDrawable(bmp);
                                    EmoticonLoader.bitmapCache.put(emojiFileName, bmp);
                                }
                                // Each frame keeps the decoder's own delay for that index.
                                animationDrawable.addFrame(drawable, gifDecoder.getDelay(0));
                                for (int j = 1; j < gifDecoder.getFrameCount(); j++) {
                                    BitmapDrawable frame = new BitmapDrawable(gifDecoder.getFrame(j));
                                    animationDrawable.addFrame(frame, gifDecoder.getDelay(j));
                                }
                            } else {
                                try {
                                    BitmapDrawable drawable;
                                    if (bitmap != null) {
                                        drawable = new BitmapDrawable(bitmap);
                                    } else {
                                        // Fallback still image shown for 1000 ms; any exception
                                        // leaves the drawable without frames.
                                        Bitmap bmp = EmoticonLoader.loadBitmap(emojiFileName);
                                        drawable = new BitmapDrawable(bmp);
                                        EmoticonLoader.bitmapCache.put(emojiFileName, bmp);
                                    }
                                    animationDrawable.addFrame(drawable, 1000);
                                } catch (Exception ee) {
                                }
                            }

                            // Uses the size fixed by replaceEmojiSpans, which already ran for this
                            // text.
                            animationDrawable.setBounds(0, 0, EmoticonLoader.faceWidth, EmoticonLoader.faceHeight);
                            // Frames loop rather than stopping after one pass.
                            animationDrawable.setOneShot(false);
                            ImageSpan span = new ImageSpan(animationDrawable, ImageSpan.ALIGN_BOTTOM);
                            // Text typed at either edge does not join the image span.
                            spannableText.setSpan(span, ((SpanRange) spanRanges.get(i)).start, ((SpanRange) spanRanges.get(i)).end + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                            // On the early return below nothing is stored in activeAnimations and
                            // the callback is not called.
                            animations.add(animationDrawable);
                            // 文本已被替换时放弃
                            if (!view.getText().toString().equals(emojiText))
                                return;
                        }
                        // Stored before posting so stopAllAnimations or releaseAll can stop these
                        // drawables even before they start.
                        synchronized (activeAnimations) {
                            activeAnimations.put(view, animations);
                        }
                        // Runs on the caller's Handler 50 ms later; the fields capture this
                        // thread's locals for that runnable.
                        handler.postDelayed(new Runnable() {
                            private final TextView textView;
                            private final String expectedText;
                            private final SpannableString spannable;
                            private final int selection;
                            private final List drawables;

                            {
                                // Copied in an instance initializer because the anonymous class
                                // has no constructor.
                                textView = view;
                                expectedText = emojiText;
                                spannable = spannableText;
                                selection = selectionStart;
                                drawables = animations;
                            }

                            @Override
                            public final void run() {
                                // After replaceEmojiSpans the view holds emojiText with its spans, so
                                // its string form still equals emojiText unless the text changed
                                // meanwhile.
                                if (!textView.getText().toString().equals(expectedText))
                                    return;
                                // Replaces the static spans with the animated ones and restores
                                // the cursor saved at the start.
                                textView.setText(spannable);
                                if (textView instanceof EditText)
                                    ((EditText) textView).setSelection(selection);
                                // Drawables start only after their spans are in the view.
                                for (int i = 0; i < drawables.size(); i++)
                                    ((TextAnimationDrawable) drawables.get(i)).start();

                            }


                        }, 50L);
                        // Fires on the decoding thread without waiting for the posted runnable.
                        if (callback != null) {
                            callback.onRendered();
                        }
                    }
                })).start();
                // When the threshold, mode or clearing test fails, the method ends with only the
                // static spans from replaceEmojiSpans.
                return;
            }
        } else {
            // Set directly rather than posted, unlike the no-match case above.
            view.setText(emojiText);
            return;
        }
    }

    /**
     * 设置动画文本（不带动画）
     */
    public final void applyEmojiText(TextView view, String emojiText) {
        // Same token scan as setEmojiText, but it only ever produces static images and never
        // touches activeAnimations.
        if (emojiText.indexOf('{') >= 0 && emojiText.indexOf('}') >= 0 && (emojiMap = EmoticonLoader.getFaceNameMap()) != null) {
            // Collects the same SpanRange entries as setEmojiText for replaceEmojiSpans.
            List spanRanges = new ArrayList();
            int i = 0;
            do {
                if (i >= emojiText.length())
                    break;
                i = emojiText.indexOf('{', i);
                if (i == -1)
                    break;
                int j = emojiText.indexOf('}', i + 1);
                if (j == -1)
                    break;
                String text = emojiText.substring(i, j + 1);
                if (emojiMap.containsKey(text)) {
                    spanRanges.add(new SpanRange(i, j, (String) emojiMap.get(text)));
                    i = j;
                }
                // After a match i sits on '}', so this step moves past it; after a miss it moves
                // one past the '{'.
                i++;
            } while (true);
            // No mapped token falls through to the plain setText below.
            if (spanRanges.size() != 0) {
                replaceEmojiSpans(view, emojiText, spanRanges);
                return;
            }
        }
        // Also reached when the braces are missing or the name map is null.
        view.setText(emojiText);
    }

    /**
     * 表情文本替换
     */
    private static void replaceEmojiSpans(TextView textView, String emoticonText, List spanRanges) {
        // The plain text is set first and the cursor is read after it, then restored once the
        // spannable replaces it.
        textView.setText(emoticonText);
        SpannableString sbs = new SpannableString(emoticonText);
        int count = spanRanges.size();
        int cursorPosition = textView.getSelectionStart();
        textView.setText(sbs);
        if (textView instanceof EditText)
            ((EditText) textView).setSelection(cursorPosition);
        // Each bitmap comes from bitmapCache, else the first GIF frame, else
        // EmoticonLoader.loadBitmap, and is cached for later calls.
        for (int i = 0; i < count; i++) {
            String emojiFileName = ((SpanRange) spanRanges.get(i)).fileName;
            Bitmap bm;
            // The first bitmap ever shown fixes the shared emoticon size: faceHeight takes its
            // height and faceWidth its width, only while faceHeight is still 0. If the first
            // one is 32 wide and 24 high, every later span here gets bounds 0,0,32,24.
            if ((bm = (Bitmap) EmoticonLoader.bitmapCache.get(emojiFileName)) == null) {
                FileInputStream emoticonFileStream = null;
                try {
                    // A missing file leaves the stream null and it is still handed to the decoder.
                    emoticonFileStream = new FileInputStream(new File(MediaHelper.getGifPath(), emojiFileName));
                } catch (FileNotFoundException e1) {
                    e1.printStackTrace();
                }
                GifDecoder gifDecoder;
                (gifDecoder = new GifDecoder()).setFirstFrameOnly(true);
                // Status 0 means the first frame was read; any other value uses loadBitmap
                // instead, whose exceptions are ignored.
                if (gifDecoder.read(emoticonFileStream) == 0) {
                    bm = gifDecoder.getImage();
                    if (EmoticonLoader.faceHeight == 0) {
                        EmoticonLoader.faceHeight = bm.getHeight();
                        EmoticonLoader.faceWidth = bm.getWidth();
                    }
                    EmoticonLoader.bitmapCache.put(emojiFileName, bm);
                } else {
                    try {
                        bm = EmoticonLoader.loadBitmap(emojiFileName);
                        if (EmoticonLoader.faceHeight == 0) {
                            EmoticonLoader.faceHeight = bm.getHeight();
                            EmoticonLoader.faceWidth = bm.getWidth();
                        }
                        EmoticonLoader.bitmapCache.put(emojiFileName, bm);
                    } catch (Exception e) {
                    }
                }
            } else if (EmoticonLoader.faceHeight == 0) {
                // A cache filled elsewhere (the face panel) fixes the shared size the same way.
                EmoticonLoader.faceHeight = bm.getHeight();
                EmoticonLoader.faceWidth = bm.getWidth();
            }
            BitmapDrawable bitmapDrawable;
            (bitmapDrawable = new BitmapDrawable(bm)).setBounds(0, 0, EmoticonLoader.faceWidth, EmoticonLoader.faceHeight);
            ImageSpan imageSpan = new ImageSpan(bitmapDrawable, ImageSpan.ALIGN_BOTTOM);
            // end is inclusive, so end + 1 makes the span cover the closing '}'.
            sbs.setSpan(imageSpan, ((SpanRange) spanRanges.get(i)).start, ((SpanRange) spanRanges.get(i)).end + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // Set again after all spans are attached to sbs.
        textView.setText(sbs);
    }

    /**
     * 释放动画资源
     */
    public final void releaseAll() {
        // Stops each stored drawable and drops every view, then empties the shared bitmap cache so
        // later renders reload images from files; faceWidth and faceHeight keep their values.
        synchronized (activeAnimations) {
            for (TextView view : activeAnimations.keySet()) {
                List<TextAnimationDrawable> list;
                if ((list = activeAnimations.get(view)) == null)
                    continue;
                for (TextAnimationDrawable drawable : list) {
                    drawable.stop();
                }
            }
            activeAnimations.clear();
            EmoticonLoader.bitmapCache.clear();
        }
    }

    private void setCallback(RenderCallback callback) {
        this.callback = callback;
    }

    /**
     * 停止所有动画
     */
    public final void stopAllAnimations() {
        // Same stop as releaseAll but the bitmap cache is kept; an empty map returns without
        // touching clearing.
        synchronized (activeAnimations) {
            if (activeAnimations.size() <= 0)
                return;
            // While set, setEmojiText starts no decode thread.
            clearing = true;
            for (TextView view : activeAnimations.keySet()) {
                List<TextAnimationDrawable> list;
                if ((list = activeAnimations.get(view)) == null)
                    continue;
                for (TextAnimationDrawable drawable : list) {
                    drawable.stop();
                }
            }
            activeAnimations.clear();
            clearing = false;
        }
    }

    public EmojiTextRenderer() {
        // Uses the same default threshold of 9.
        this(9);//默认阀值
    }

    /**
     * Error log file "DEL" in the app cache directory; the isReady result is ignored.
     */
    public static String getDelFilePath() {
        AppEnv.isReady();
        return new File(AppEnv.getCacheDir(), "DEL").toString();
    }

    /**
     * General log file "DL" in the same cache directory.
     */
    public static String getDownloadFilePath() {
        AppEnv.isReady();
        return new File(AppEnv.getCacheDir(), "DL").toString();
    }

    private static boolean isExistingDir(String path) {
        File dir;
        // False for a missing path and for a path that is a plain file.
        return (dir = new File(path)).exists() && dir.isDirectory();
    }

    public static void ensureDirectory(String path) {
        File dir;
        // A missing path, or one that is a plain file, is passed to mkdirs; a failed mkdirs writes
        // "Error Occured!" to both log files.
        if (!(dir = new File(path)).exists() || !dir.isDirectory())
            if (!dir.mkdirs())
                logError();
    }

    private static void logLocation() {
        // Index 4 counts from the top of Thread.getStackTrace(), so the reported frame lies a few
        // calls above logStackFrame.
        logStackFrame(4);
    }

    public static void logIf(boolean expression, String content) {
        // Delegates to logMessage only when expression is true.
        if (expression) {
            logMessage(content);
        }
    }

    public static void logMessage(String content) {
        // Logs the caller location and calls AppEnv.isReady; content is not written anywhere.
        logStackFrame(4);
        AppEnv.isReady();
    }

    private static void logInt(int value) {
        // Each of these typed helpers logs the caller location, then the value as text to Log
        // under tag "IMSDK" and to stdout.
        logStackFrame(4);
        Log.i("IMSDK", (new StringBuilder()).append(value).toString());
        System.out.println((new StringBuilder()).append(value).toString());
    }

    private static void logFloat(float value) {
        logStackFrame(4);
        Log.i("IMSDK", (new StringBuilder()).append(value).toString());
        System.out.println((new StringBuilder()).append(value).toString());
    }

    private static void logLong(long value) {
        logStackFrame(4);
        Log.i("IMSDK", (new StringBuilder()).append(value).toString());
        System.out.println((new StringBuilder()).append(value).toString());
    }

    private static void logByte(byte value) {
        logStackFrame(4);
        Log.i("IMSDK", (new StringBuilder()).append(value).toString());
        System.out.println((new StringBuilder()).append(value).toString());
    }

    private static void logBoolean(boolean value) {
        logStackFrame(4);
        Log.i("IMSDK", (new StringBuilder()).append(value).toString());
        System.out.println((new StringBuilder()).append(value).toString());
    }

    private static void logStackDepth(int depth) {
        // Logs depth frames starting at index 4: depth 3 prints indices 4, 5 and 6.
        for (int i = 0; i < depth; i++) {
            logStackFrame(i + 4);
        }

    }

    public static void logStackFrame(int index) {
        // Indexes the stack trace with no bounds check, so an index at or past its length throws
        // ArrayIndexOutOfBoundsException.
        Log.i("IMSDK", (new StringBuilder("File:")).append(Thread.currentThread().getStackTrace()[index].getFileName()).append(" Line:").append(Thread.currentThread().getStackTrace()[index].getLineNumber()).append(" Class:").append(Thread.currentThread().getStackTrace()[index].getClassName()).append(" Method:").append(Thread.currentThread().getStackTrace()[index].getMethodName()).toString());
        System.out.println((new StringBuilder("File:")).append(Thread.currentThread().getStackTrace()[index].getFileName()).append(" Line:").append(Thread.currentThread().getStackTrace()[index].getLineNumber()).append(" Class:").append(Thread.currentThread().getStackTrace()[index].getClassName()).append(" Method:").append(Thread.currentThread().getStackTrace()[index].getMethodName()).toString());
    }

    private static void logEmpty() {
        // A null message writes a blank line where the "---" line would go.
        writeLog(null, false);
    }

    public static void logToDownloadFile(String content) {
        // Appends content with caller frames to the DL file only.
        writeLog(content, false);
    }

    public static void logError() {
        String errorMessage = "Error Occured!";
        // The same message goes to DEL, with a stderr echo, and then to DL.
        writeLog(errorMessage, true);
        writeLog(errorMessage, false);
    }

    private static void logBytes(byte data[]) {
        String s;
        try {
            // An unsupported charset name gives an empty message rather than failing.
            s = new String(data, "UTF8");
        } catch (UnsupportedEncodingException uee) {
            s = "";
        }
        writeLog(s, false);
    }

    private static void writeLog(String message, boolean isError) {
        // hh is 12-hour with no AM/PM field, so 13:05 and 01:05 print alike.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss", Locale.getDefault());
        String time = sdf.format(new Date());
        // Frame 4 is always read; frames 5 to 8 are added only when the stack is long enough, so
        // up to five frames are written.
        String tags = (new StringBuilder(String.valueOf(time))).append("  \r\n  \r\n").append("File:").append(Thread.currentThread().getStackTrace()[4].getFileName()).append("  \r\n-").append("--").append("Line:").append(Thread.currentThread().getStackTrace()[4].getLineNumber()).append("  \r\n-").append("--").append("Class:").append(Thread.currentThread().getStackTrace()[4].getClassName()).append("  \r\n-").append("--").append("Method:").append(Thread.currentThread().getStackTrace()[4].getMethodName()).append("  \r\n  \r\n").toString();
        if (Thread.currentThread().getStackTrace().length > 5)
            tags = (new StringBuilder(String.valueOf(tags))).append("File:").append(Thread.currentThread().getStackTrace()[5].getFileName()).append("  \r\n-").append("--").append("Line:").append(Thread.currentThread().getStackTrace()[5].getLineNumber()).append("  \r\n-").append("--").append("Class:").append(Thread.currentThread().getStackTrace()[5].getClassName()).append("  \r\n-").append("--").append("Method:").append(Thread.currentThread().getStackTrace()[5].getMethodName()).append("  \r\n  \r\n").toString();
        if (Thread.currentThread().getStackTrace().length > 6)
            tags = (new StringBuilder(String.valueOf(tags))).append("File:").append(Thread.currentThread().getStackTrace()[6].getFileName()).append("  \r\n-").append("--").append("Line:").append(Thread.currentThread().getStackTrace()[6].getLineNumber()).append("  \r\n-").append("--").append("Class:").append(Thread.currentThread().getStackTrace()[6].getClassName()).append("  \r\n-").append("--").append("Method:").append(Thread.currentThread().getStackTrace()[6].getMethodName()).append("  \r\n  \r\n").toString();
        if (Thread.currentThread().getStackTrace().length > 7)
            tags = (new StringBuilder(String.valueOf(tags))).append("File:").append(Thread.currentThread().getStackTrace()[7].getFileName()).append("  \r\n-").append("--").append("Line:").append(Thread.currentThread().getStackTrace()[7].getLineNumber()).append("  \r\n-").append("--").append("Class:").append(Thread.currentThread().getStackTrace()[7].getClassName()).append("  \r\n-").append("--").append("Method:").append(Thread.currentThread().getStackTrace()[7].getMethodName()).append("  \r\n  \r\n").toString();
        if (Thread.currentThread().getStackTrace().length > 8)
            tags = (new StringBuilder(String.valueOf(tags))).append("File:").append(Thread.currentThread().getStackTrace()[8].getFileName()).append("  \r\n-").append("--").append("Line:").append(Thread.currentThread().getStackTrace()[8].getLineNumber()).append("  \r\n-").append("--").append("Class:").append(Thread.currentThread().getStackTrace()[8].getClassName()).append("  \r\n-").append("--").append("Method:").append(Thread.currentThread().getStackTrace()[8].getMethodName()).append("  \r\n  \r\n").toString();
        try {
            FileWriter fw;
            (fw = new FileWriter(isError ? getDelFilePath() : getDownloadFilePath(), true)).append("  \r\n");
            fw.append("  \r\n");
            fw.append("  \r\n");
            // A null message becomes a blank line, any other text one line prefixed with "---".
            if (message == null)
                fw.append("  \r\n");
            else
                fw.append((new StringBuilder("---")).append(message).append("  \r\n").toString());
            fw.append(tags);
            fw.append("  \r\n");
            fw.append("  \r\n");
            fw.append("  \r\n");
            fw.close();
        } catch (IOException ioe) {
        }
        // Only error entries are echoed to stderr, message first and then the frames.
        if (isError) {
            System.err.println(message);
            System.err.println(tags);
        }
    }

    private static String readErrorLog() {
        String errorLines = "";
        try {
            FileReader fr;
            // Reads DEL with a 500-character buffer, ending each line with \r\n.
            BufferedReader br = new BufferedReader((fr = new FileReader(getDelFilePath())), 500);
            String line;
            while ((line = br.readLine()) != null) {
                errorLines = errorLines + line + "\r\n";
            }

            br.close();
            fr.close();
        } catch (FileNotFoundException fne) {
            // On failure both log files get an error entry, DL also the exception text, and an
            // empty string is returned.
            logError();
            writeLog(errorLines = fne.toString(), false);
            return "";
        } catch (IOException ioe) {
            logError();
            writeLog(errorLines = ioe.toString(), false);
            return "";
        }
        return errorLines;
    }

    private static void deleteLogFiles() {
        File file = new File(getDelFilePath());
        // File.delete also returns false for a missing file, and logError then appends to both
        // files, so they exist again afterwards.
        if (!file.delete())
            logError();
        file = new File(getDownloadFilePath());
        if (!file.delete())
            logError();
    }

    /**
     * start is the index of '{', end the inclusive index of '}', and fileName the file name
     * mapped from emojiMap.
     */
    final class SpanRange {
        int start;
        int end;
        String fileName;

        public SpanRange(int start, int end, String fileName) {
            this.start = start;
            this.end = end;
            this.fileName = fileName;
        }
    }

}
