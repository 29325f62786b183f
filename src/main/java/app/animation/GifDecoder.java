/*
 * Decodes a whole GIF stream into a list of Bitmap frames and their delays, using Glide's
 * StandardGifDecoder. read() fills both lists in step and closes the stream. The getters then
 * index into them, returning null or -1 out of range. Each read replaces the previous result.
 */
package app.animation;

import android.graphics.Bitmap;

import com.bumptech.glide.gifdecoder.StandardGifDecoder;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * GIF 解码器：把 GIF 的每一帧解码成 Bitmap，解码由 Glide 的 StandardGifDecoder 完成。
 */
public class GifDecoder {
	/** Hands the decoder plain new bitmaps and arrays; the frames it returns stay ours. */
	private static final com.bumptech.glide.gifdecoder.GifDecoder.BitmapProvider BITMAPS = new com.bumptech.glide.gifdecoder.GifDecoder.BitmapProvider() {
		@Override
		public Bitmap obtain(int width, int height, Bitmap.Config config) {
			return Bitmap.createBitmap(width, height, config);
		}

		@Override
		public void release(Bitmap bitmap) {
		}

		@Override
		public byte[] obtainByteArray(int size) {
			return new byte[size];
		}

		@Override
		public void release(byte[] bytes) {
		}

		@Override
		public int[] obtainIntArray(int size) {
			return new int[size];
		}

		@Override
		public void release(int[] array) {
		}
	};

	/**
	 * Applies to the next read() call only.
	 */
	private boolean firstFrameOnly;
	private final List<Bitmap> frames = new ArrayList<Bitmap>();
	private final List<Integer> delays = new ArrayList<Integer>();

	/**
	 * 设置为 true 时只解码第一帧
	 */
	public void setFirstFrameOnly(boolean firstFrameOnly) {
		this.firstFrameOnly = firstFrameOnly;
	}

	/**
	 * 读取并解码整个输入流，结束后关闭它。返回 0 表示成功，其它值表示失败。
	 */
	public int read(InputStream is) {
		// Cleared first, so a failed or null read leaves no frames from an earlier stream.
		frames.clear();
		delays.clear();
		if (is == null) {
			return StandardGifDecoder.STATUS_OPEN_ERROR;
		}
		StandardGifDecoder decoder = new StandardGifDecoder(BITMAPS);
		int status;
		try {
			status = decoder.read(is, 0);
		} finally {
			// The stream is closed even if the decoder throws.
			try {
				is.close();
			} catch (IOException e) {
			}
		}
		// A truncated GIF keeps the frames that could be read.
		if (status != StandardGifDecoder.STATUS_OK && status != StandardGifDecoder.STATUS_PARTIAL_DECODE) {
			return status;
		}
		// firstFrameOnly caps the count at 1, or at 0 for a GIF with no frames.
		int count = firstFrameOnly ? Math.min(1, decoder.getFrameCount()) : decoder.getFrameCount();
		for (int i = 0; i < count; i++) {
			// The decoder starts before the first frame, so it must advance before getNextFrame
			// returns frame i.
			decoder.advance();
			Bitmap frame = decoder.getNextFrame();
			if (frame == null) {
				// Stops at the first frame that cannot be rendered, keeping the frames before it
				// and their delays at the same index.
				break;
			}
			frames.add(frame);
			delays.add(decoder.getDelay(i));
		}
		// Releases the decoder's state. The returned frames survive because BITMAPS.release does
		// nothing.
		decoder.clear();
		// A header that read OK but produced no frames is still reported as a format error.
		return frames.isEmpty() ? StandardGifDecoder.STATUS_FORMAT_ERROR : StandardGifDecoder.STATUS_OK;
	}

	/**
	 * 返回第一帧，没有时返回 null
	 */
	public Bitmap getImage() {
		return getFrame(0);
	}

	/**
	 * 返回第 n 帧，越界时返回 null
	 */
	public Bitmap getFrame(int n) {
		if (n < 0 || n >= frames.size()) {
			return null;
		}
		return frames.get(n);
	}

	/**
	 * 返回第 n 帧的显示时长（毫秒），越界时返回 -1
	 */
	public int getDelay(int n) {
		if (n < 0 || n >= delays.size()) {
			return -1;
		}
		return delays.get(n);
	}

	/**
	 * 返回帧数
	 */
	public int getFrameCount() {
		return frames.size();
	}
}
