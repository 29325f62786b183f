/*
 * Process-wide map that holds full images as ImageFile and resized copies as ScaledImageFile,
 * keyed by file id and by "key_width_height", so both kinds share one key space. The getters load
 * on a miss and cache the result; cacheBitmap registers a bitmap under the first free numeric
 * name, and renameImage re-keys an entry.
 */
package app.image;

import app.chat.InputValidator;
import app.animation.EmojiTextRenderer;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;

public final class ImageCache {
	private static volatile ImageCache instance;
	private HashMap entries;

	private ImageCache() {
		entries = new HashMap();
	}

	public ImageFile getImage(String key) {
		if (!InputValidator.isValidFileID(key)) {
			EmojiTextRenderer.logError();
			return null;
		}

		ImageFile cached = (ImageFile) entries.get(key);
		if (cached != null) {
			if (!(cached instanceof ImageFile)) {
				EmojiTextRenderer.logError();
				return null;
			}

			return cached;
		}

		// The new entry is cached even when load fails, so later lookups return the same object
		// without trying the disk again.
		ImageFile imageFile = new ImageFile();
		imageFile.key = key;
		imageFile.load();
		entries.put(key, imageFile);

		return imageFile;
	}

	public ImageFile cacheBitmap(Bitmap bitmap) {
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 50, outputStream);

		byte[] imageByte = outputStream.toByteArray();

		ImageFile imageFile = new ImageFile();

		int i = 0;
		int j = 100000;
		// Tries "0" to "99999". Unlike cacheAudio, the entry is registered even if every name
		// exists, keeping key "99999". Nothing is written to disk here; the returned ImageFile
		// carries the bitmap and its JPEG bytes at quality 50.
		do {
			if (j <= i) {
				break;
			}
			imageFile.key = Integer.valueOf(i).toString();
			if (!imageFile.fileExists()) {
				break;
			}
			i++;
		} while (true);

		imageFile.setBitmap(bitmap);
		imageFile.data = imageByte;

		entries.put(imageFile.key, imageFile);

		return imageFile;
	}

	public ScaledImageFile getScaledImage(String key, int width, int height) {
		if (key.length() == 0) {
			EmojiTextRenderer.logError();
			return null;
		}

		if (width == 0) {
			EmojiTextRenderer.logError();
			return null;
		}

		if (height == 0) {
			EmojiTextRenderer.logError();
			return null;
		}

		// For key "abc" at 64 by 48 the map key is "abc_64_48".
		String cacheKey = new StringBuilder(String.valueOf(key)) 
				.append("_").
				append(width).
				append("_").
				append(height).
				toString();

		ScaledImageFile cached = (ScaledImageFile) entries.get(cacheKey);
		if (cached != null) {
			if (!(cached instanceof ScaledImageFile)) {
				EmojiTextRenderer.logError();
				return null;
			}

			return cached;
		}

		ScaledImageFile scaledImageFile = new ScaledImageFile();
		scaledImageFile.key = key;
		scaledImageFile.width = width;
		scaledImageFile.height = height;
		scaledImageFile.load();
		entries.put(cacheKey, scaledImageFile);

		return scaledImageFile;
	}

	public void renameImage(String oldKey, String newKey) {
		if (!InputValidator.isValidFileID(newKey)) {
			EmojiTextRenderer.logError();
			return;
		}

		if ((oldKey == null) || (oldKey.length() == 0)) {
			EmojiTextRenderer.logError();
			return;
		}

		// getImage may load the file from disk if oldKey was not cached yet.
		ImageFile imageFile = getImage(oldKey);

		if (imageFile == null) {
			EmojiTextRenderer.logError();
			return;
		}

		if (!imageFile.fileExists()) {
			EmojiTextRenderer.logError();
			return;
		}

		// Only the map and the object's key change. This method moves no file, and the object's
		// computed file name now follows newKey.
		entries.put(oldKey, null);

		imageFile.key = newKey;
		entries.put(newKey, imageFile);
	}

	public static ImageCache getInstance() {
		if (instance == null) {
			synchronized (ImageCache.class) {
				if (instance == null) {
					instance = new ImageCache();
				}
			}
		}
		return instance;
	}
}
