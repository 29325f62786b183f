/*
 * STAND-IN: the GIF decoder the renderer was built against is outside code that cannot be had,
 * and no served package has its API. This is a small GIF87a/GIF89a decoder written for the
 * members EmojiTextRenderer calls: it reads the whole stream, decodes every image (LZW, local and
 * global colour tables, interlacing, transparency, disposal methods) into full-size ARGB frames
 * and keeps each frame's delay.
 */
package app.animation;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * GIF 解码器：把 GIF 的每一帧解码成 Bitmap。
 */
public class GifDecoder {
	/** read() results: 0 decoded, 1 not a decodable GIF, 2 no stream or a read failure. */
	private static final int STATUS_OK = 0;
	private static final int STATUS_FORMAT_ERROR = 1;
	private static final int STATUS_OPEN_ERROR = 2;

	/** Delays under MIN_DELAY (GIFs often give 0 or 10 ms) become DEFAULT_DELAY, as browsers do. */
	private static final int DEFAULT_DELAY = 100;
	private static final int MIN_DELAY = 20;
	private static final int MAX_CODES = 4096;

	private boolean firstFrameOnly;
	private final List<Bitmap> frames = new ArrayList<Bitmap>();
	private final List<Integer> delays = new ArrayList<Integer>();

	private byte[] data;
	private int pos;
	private int width;
	private int height;
	private int[] globalColors;

	// Graphic control values for the next image.
	private int disposal;
	private boolean transparency;
	private int transparentIndex;
	private int delay;

	public GifDecoder() {
	}

	/**
	 * 设置为 true 时只解码第一帧
	 */
	public void setFlag(boolean firstFrameOnly) {
		this.firstFrameOnly = firstFrameOnly;
	}

	/**
	 * 读取并解码整个输入流，结束后关闭它。返回 0 表示成功，其它值表示失败。
	 */
	public int read(InputStream is) {
		frames.clear();
		delays.clear();
		if (is == null) {
			return STATUS_OPEN_ERROR;
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = is.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			data = out.toByteArray();
		} catch (IOException e) {
			return STATUS_OPEN_ERROR;
		} finally {
			try {
				is.close();
			} catch (IOException e) {
			}
		}
		int status;
		try {
			status = decode();
		} catch (RuntimeException e) {
			// Truncated data: the frames already decoded are kept.
			status = frames.size() > 0 ? STATUS_OK : STATUS_FORMAT_ERROR;
		}
		data = null;
		return status;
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

	private int decode() {
		if (data.length < 13 || data[0] != 'G' || data[1] != 'I' || data[2] != 'F') {
			return STATUS_FORMAT_ERROR;
		}
		pos = 6;
		width = readShort();
		height = readShort();
		int packed = readByte();
		readByte(); // background colour index; disposal 2 clears to transparent instead
		readByte(); // pixel aspect ratio
		if (width <= 0 || height <= 0) {
			return STATUS_FORMAT_ERROR;
		}
		globalColors = null;
		if ((packed & 0x80) != 0) {
			globalColors = readColorTable(2 << (packed & 7));
		}

		int[] canvas = new int[width * height];
		int[] saved = null;
		resetControl();
		boolean done = false;
		while (!done && pos < data.length) {
			int block = readByte();
			switch (block) {
			case 0x2C: // image descriptor
				int ix = readShort();
				int iy = readShort();
				int iw = readShort();
				int ih = readShort();
				int imagePacked = readByte();
				int[] colors = globalColors;
				if ((imagePacked & 0x80) != 0) {
					colors = readColorTable(2 << (imagePacked & 7));
				}
				boolean interlaced = (imagePacked & 0x40) != 0;
				int minCodeSize = readByte();
				byte[] pixels = decodeLzw(minCodeSize, readSubBlocks(), iw * ih);
				if (colors == null) {
					return frames.size() > 0 ? STATUS_OK : STATUS_FORMAT_ERROR;
				}
				if (disposal == 3) {
					saved = canvas.clone();
				}
				drawImage(canvas, pixels, colors, ix, iy, iw, ih, interlaced);
				frames.add(Bitmap.createBitmap(canvas.clone(), width, height, Bitmap.Config.ARGB_8888));
				delays.add(delay < MIN_DELAY ? DEFAULT_DELAY : delay);
				if (firstFrameOnly) {
					done = true;
					break;
				}
				// Disposal prepares the canvas for the next image.
				if (disposal == 2) {
					clearRect(canvas, ix, iy, iw, ih);
				} else if (disposal == 3 && saved != null) {
					canvas = saved;
				}
				resetControl();
				break;
			case 0x21: // extension
				int label = readByte();
				if (label == 0xF9) {
					readByte(); // block size, always 4
					int controlPacked = readByte();
					disposal = (controlPacked >> 2) & 7;
					transparency = (controlPacked & 1) != 0;
					delay = readShort() * 10;
					transparentIndex = readByte();
					readSubBlocks(); // block terminator
				} else {
					readSubBlocks();
				}
				break;
			case 0x3B: // trailer
				done = true;
				break;
			default:
				// Unknown block: stop with what has been decoded.
				done = true;
				break;
			}
		}
		return frames.size() > 0 ? STATUS_OK : STATUS_FORMAT_ERROR;
	}

	private void resetControl() {
		disposal = 0;
		transparency = false;
		transparentIndex = -1;
		delay = 0;
	}

	private void drawImage(int[] canvas, byte[] pixels, int[] colors, int ix, int iy, int iw, int ih,
			boolean interlaced) {
		int pass = 0;
		int step = 8;
		int row = 0;
		for (int i = 0; i < ih; i++) {
			int line = i;
			if (interlaced) {
				// Rows come in four passes: every 8th from 0, every 8th from 4, every 4th from 2,
				// every 2nd from 1.
				while (row >= ih && pass < 3) {
					pass++;
					switch (pass) {
					case 1:
						row = 4;
						break;
					case 2:
						row = 2;
						step = 4;
						break;
					default:
						row = 1;
						step = 2;
						break;
					}
				}
				line = row;
				row += step;
			}
			int y = iy + line;
			if (y >= height) {
				continue;
			}
			for (int x = 0; x < iw; x++) {
				int cx = ix + x;
				if (cx >= width) {
					break;
				}
				int index = pixels[i * iw + x] & 0xFF;
				if (transparency && index == transparentIndex) {
					continue;
				}
				if (index < colors.length) {
					canvas[y * width + cx] = colors[index];
				}
			}
		}
	}

	private void clearRect(int[] canvas, int ix, int iy, int iw, int ih) {
		for (int y = iy; y < iy + ih && y < height; y++) {
			for (int x = ix; x < ix + iw && x < width; x++) {
				canvas[y * width + x] = 0;
			}
		}
	}

	/**
	 * Variable-length-code LZW as GIF uses it: codes grow from minCodeSize + 1 to 12 bits, with a
	 * clear code and an end code. Missing pixels stay at index 0.
	 */
	private byte[] decodeLzw(int minCodeSize, byte[] block, int pixelCount) {
		byte[] pixels = new byte[pixelCount];
		if (minCodeSize < 1 || minCodeSize > 11) {
			return pixels;
		}
		int clear = 1 << minCodeSize;
		int end = clear + 1;
		int codeSize = minCodeSize + 1;
		int nextCode = clear + 2;
		int[] prefix = new int[MAX_CODES];
		byte[] suffix = new byte[MAX_CODES];
		byte[] stack = new byte[MAX_CODES + 1];
		for (int i = 0; i < clear; i++) {
			prefix[i] = -1;
			suffix[i] = (byte) i;
		}
		int old = -1;
		byte firstChar = 0;
		int datum = 0;
		int bits = 0;
		int in = 0;
		int out = 0;
		while (out < pixelCount) {
			while (bits < codeSize) {
				if (in >= block.length) {
					return pixels;
				}
				datum |= (block[in++] & 0xFF) << bits;
				bits += 8;
			}
			int code = datum & ((1 << codeSize) - 1);
			datum >>>= codeSize;
			bits -= codeSize;

			if (code == clear) {
				codeSize = minCodeSize + 1;
				nextCode = clear + 2;
				old = -1;
				continue;
			}
			if (code == end || code > nextCode) {
				break;
			}
			if (old == -1) {
				if (code >= clear) {
					break;
				}
				pixels[out++] = suffix[code];
				old = code;
				firstChar = suffix[code];
				continue;
			}
			int current = code;
			int top = 0;
			if (code == nextCode) {
				// The code being defined right now: old's string plus its own first byte.
				stack[top++] = firstChar;
				code = old;
			}
			while (code > end) {
				stack[top++] = suffix[code];
				code = prefix[code];
			}
			firstChar = suffix[code];
			stack[top++] = firstChar;
			if (nextCode < MAX_CODES) {
				prefix[nextCode] = old;
				suffix[nextCode] = firstChar;
				nextCode++;
				if (nextCode == (1 << codeSize) && codeSize < 12) {
					codeSize++;
				}
			}
			old = current;
			while (top > 0 && out < pixelCount) {
				pixels[out++] = stack[--top];
			}
		}
		return pixels;
	}

	private int[] readColorTable(int count) {
		int[] colors = new int[count];
		for (int i = 0; i < count; i++) {
			int r = readByte();
			int g = readByte();
			int b = readByte();
			colors[i] = 0xFF000000 | (r << 16) | (g << 8) | b;
		}
		return colors;
	}

	/** Joins the data sub-blocks up to the zero-length terminator. */
	private byte[] readSubBlocks() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int size;
		while ((size = readByte()) > 0) {
			if (pos + size > data.length) {
				throw new ArrayIndexOutOfBoundsException("truncated GIF");
			}
			out.write(data, pos, size);
			pos += size;
		}
		return out.toByteArray();
	}

	private int readByte() {
		if (pos >= data.length) {
			throw new ArrayIndexOutOfBoundsException("truncated GIF");
		}
		return data[pos++] & 0xFF;
	}

	private int readShort() {
		int low = readByte();
		return low | (readByte() << 8);
	}
}
