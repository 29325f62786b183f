/*
 * Produces an image resized to width by height, stored beside full images under a name built from
 * the MD5 hex of key and the size. load tries three sources in turn: its own file, the full-size
 * image scaled down, or a larger stored size found through ThumbnailIndex and scaled down. Each
 * new result is compressed to JPEG at quality 50 and written back through save. ThumbnailIndex
 * records which sizes of a key were saved from a bitmap.
 */
package app.image;

import am.codec.EncodingUtil;
import am.codec.JsonConfig;
import app.animation.EmojiTextRenderer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Set;

public final class ScaledImageFile extends JsonConfig {
	public String key = "";
	public byte[] data;
	public Bitmap bitmap;
	public int width;
	public int height;

	public ScaledImageFile() {
		addPrimaryDir("II");
		addSecondaryDir("IMImage");
	}

	@Override
	public final boolean isEnabled() {
		if (key.length() == 0) {
			return false;
		}

		if (width == 0) {
			EmojiTextRenderer.logError();
			return false;
		}

		if (height == 0) {
			EmojiTextRenderer.logError();
			return false;
		}

		// For key "k" at 64 by 48 the fallback name is "k_64_48.jpg".
		name = (EncodingUtil.md5HexString(key) + "_" + width + "_" + height);
		fallbackName = (this.key + "_" + this.width + "_" + this.height + ".jpg");

		return true;
	}

	@Override
	public final boolean save() {
		if (!isEnabled()) {
			EmojiTextRenderer.logError();
			return false;
		}

		// The data branch writes the bytes and returns false without touching the thumbnail index,
		// which is only updated after a bitmap is written.
		if (data != null) {
			writeBytes(this.data, getFilePath());
			return false;
		}

		if (bitmap == null) {
			EmojiTextRenderer.logError();
			return false;
		}

		FileOutputStream output;
		try {
			output = new FileOutputStream(getFilePath());
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			EmojiTextRenderer.logError();
			return false;
		}

		bitmap.compress(Bitmap.CompressFormat.JPEG, 50, output);

		try {
			output.flush();
			output.close();
		} catch (IOException e) {
			e.printStackTrace();
			EmojiTextRenderer.logError();
			return false;
		}

		// Record the stored size in the thumbnail index of this key
		ThumbnailIndex ti = new ThumbnailIndex();
		ti.key = this.key;
		ti.load();
		String sizeKey = width + "_" + height;
		ti.sizes.put(sizeKey, true);
		return ti.save();
	}

	@Override
	public final boolean load() {
		if (!isEnabled()) {
			return false;
		}

		// First source: this size's own file, decoded into bitmap.
		if (fileExists()) {
			File file = new File(getFilePath());

			FileInputStream inputStream;
			try {
				inputStream = new FileInputStream(file);
			} catch (FileNotFoundException e1) {
				EmojiTextRenderer.logError();
				return false;
			}

			try {
				data = new byte[inputStream.available()];
				inputStream.read(data);
				inputStream.close();
			} catch (IOException e) {
				EmojiTextRenderer.logError();
				return false;
			}

			if (data == null) {
				EmojiTextRenderer.logError();
				return false;
			}

			bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
			if (bitmap == null) {
				EmojiTextRenderer.logError();
				return false;
			}

			return true;
		}

		// Second source: the full-size image from ImageCache, scaled with filtering off.
		ImageFile imageFile = ImageCache.getInstance().getImage(key);
		if (imageFile.getBitmap() != null) {
			if (imageFile.data == null) {
				EmojiTextRenderer.logError();
				return false;
			}

			Bitmap scaled = Bitmap.createScaledBitmap(imageFile.getBitmap(), width, height, false);
			if (scaled == null) {
				EmojiTextRenderer.logError();
				return false;
			}
			bitmap = scaled;

			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			if (!scaled.compress(Bitmap.CompressFormat.JPEG, 50, outputStream)) {
				EmojiTextRenderer.logError();
				try {
					outputStream.close();
					return false;
				} catch (IOException e) {
					e.printStackTrace();
					EmojiTextRenderer.logError();
					return false;
				}
			}

			data = outputStream.toByteArray();

			try {
				outputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
				EmojiTextRenderer.logError();
				return false;
			}

			// data is set by now, so save takes its byte-writing branch.
			save();

			return true;
		}

		ThumbnailIndex ti = new ThumbnailIndex();
		ti.key = key;

		if (!ti.load()) {
			return false;
		}

		if (ti.sizes.keySet().size() == 0) {
			return false;
		}

		// Find a stored size at least as large as the requested one
		int width = 0;
		int height = 0;
		// Takes the first entry in HashMap order whose width and height both reach the request,
		// not the closest; for a 64 by 48 request, "128_96" qualifies and "32_32" is skipped.
		for (String key : (Set<String>) ti.sizes.keySet()) {
			String[] sizes = key.split("_");
			if (sizes.length != 2) {
				EmojiTextRenderer.logError();
				return false;
			}

			int availableWidth = Integer.parseInt(sizes[0]);
			int availableHeight = Integer.parseInt(sizes[1]);
			if ((availableWidth >= this.width) && (availableHeight >= this.height)) {
				width = availableWidth;
				height = availableHeight;
				break;
			}
		}

		if (width == 0) {
			return false;
		}

		// An index entry equal to the request means fileExists found no such file above. Asking
		// getScaledImage for that same size would construct and load this size again, because the
		// cache stores an entry only after its load returns.
		if ((width == this.width) && (height == this.height)) {
			EmojiTextRenderer.logError();
			return false;
		}

		// Goes through ImageCache, so the larger size is itself loaded from whichever source
		// applies, and then cached.
		ScaledImageFile srcImg = ImageCache.getInstance().getScaledImage(key, width, height);
		if (srcImg.bitmap == null) {
			EmojiTextRenderer.logError();
			return false;
		}

		bitmap = Bitmap.createScaledBitmap(srcImg.bitmap, this.width, this.height, false);

		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 50, outputStream)) {
			EmojiTextRenderer.logError();
			try {
				outputStream.close();
				return false;
			} catch (IOException e) {
				e.printStackTrace();
				EmojiTextRenderer.logError();
				return false;
			}
		}

		data = outputStream.toByteArray();

		try {
			outputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
			EmojiTextRenderer.logError();
			return false;
		}

		save();

		return true;
	}

	/**
	 * Per-key list of saved sizes, kept as "width_height" keys mapped to true, in a file named by
	 * the MD5 hex of key plus "_ti".
	 */
	final static class ThumbnailIndex extends JsonConfig {
		private String key = "";
		private HashMap sizes;

		public ThumbnailIndex() {
			sizes = new HashMap();
			addPrimaryDir("II");
			addSecondaryDir("IMImage");
		}

		@Override
		public final boolean isEnabled() {
			if (this.key.length() == 0) {
				return false;
			}

			this.name = (EncodingUtil.md5HexString(this.key) + "_ti");
			this.fallbackName = (this.key + "thumbinfo.txt");

			return true;
		}
	}
}
