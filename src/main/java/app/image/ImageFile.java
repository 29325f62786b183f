/*
 * Holds one full-size image both as encoded bytes and as a decoded Bitmap, stored in a file named
 * by the MD5 hex of key. load fills both from disk, getBitmap decodes the bytes lazily, and save
 * writes the bytes if present or else compresses the bitmap.
 */
package app.image;

import am.codec.EncodingUtil;
import am.codec.JsonConfig;
import app.animation.EmojiTextRenderer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public final class ImageFile extends JsonConfig {
	public String key = "";
	public byte[] data;
	private Bitmap bitmap;

	public ImageFile() {
		addPrimaryDir("II");
		addSecondaryDir("IMImage");
		noExtension = true;
	}

	@Override
	public final boolean isEnabled() {
		if (key.length() == 0) {
			return false;
		}

		name = EncodingUtil.md5HexString(key);
		fallbackName = (this.key + ".jpg");

		return true;
	}

	@Override
	public final boolean save() {
		if (!isEnabled()) {
			EmojiTextRenderer.logError();
			return false;
		}

		// Bytes take precedence over the bitmap. This branch returns false after writing, so a
		// true result only comes from a JPEG written from the bitmap.
		if (data != null) {
			String path = getFilePath();
			writeBytes(data, path);
			return false;
		}

		if (bitmap == null) {
			EmojiTextRenderer.logError();
			return false;
		}

		try {
			FileOutputStream output = new FileOutputStream(getFilePath());
			bitmap.compress(Bitmap.CompressFormat.JPEG, 50, output);
			try {
				output.flush();
				output.close();
				return true;
			} catch (IOException e) {
				e.printStackTrace();
				EmojiTextRenderer.logError();
				return false;
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			EmojiTextRenderer.logError();
			return false;
		}
	}

	@Override
	public final boolean load() {
		if (!isEnabled()) {
			EmojiTextRenderer.logError();
			return false;
		}

		if (!fileExists()) {
			return false;
		}

		File file = new File(getFilePath());

		FileInputStream inputStream;
		try {
			inputStream = new FileInputStream(file);
		} catch (FileNotFoundException e) {
			EmojiTextRenderer.logError();
			return false;
		}

		try {
			data = new byte[inputStream.available()];
			inputStream.read(data);
			inputStream.close();
		} catch (IOException e) {
			return false;
		}

		if (data == null) {
			return false;
		}

		// data stays set even when decoding fails, so a false result can still leave bytes in the
		// object.
		bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
		if (bitmap != null) {
			return true;
		}

		return false;
	}

	public final void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public final Bitmap getBitmap() {
		// Decodes from data until one decode succeeds, then returns the stored Bitmap; without
		// bytes this returns null.
		if (bitmap == null) {
			if ((data != null) && (data.length != 0)) {
				bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
			}
		}
		return bitmap;
	}
}
