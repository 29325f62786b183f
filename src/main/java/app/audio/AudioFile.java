/*
 * Holds one audio clip as raw bytes in a file named by the MD5 hex of path. save and load each
 * call isEnabled first, which sets name and fallbackName from path, so path must be set and
 * non-empty before either is called.
 */
package app.audio;

import am.codec.EncodingUtil;
import am.codec.FileUtils;
import am.codec.JsonConfig;
import app.animation.EmojiTextRenderer;

public final class AudioFile extends JsonConfig {
	public String path;
	public byte[] data;

	public AudioFile() {
		noExtension = true;
		this.pushPrimaryDir("IA", 0);
		this.pushSecondaryDir("IMAudio", 0);
	}

	@Override
	public final boolean isEnabled() {
		if (path.length() == 0) {
			return false;
		}

		name = EncodingUtil.md5HexString(path);
		fallbackName = path;

		return true;
	}

	@Override
	public final boolean save() {
		if (!isEnabled()) {
			EmojiTextRenderer.logError();
			return false;
		}

		String filePath = getFilePath();
		// An existing file is never overwritten; with null or empty data nothing is written, yet
		// true is returned.
		if (FileUtils.fileExists(filePath)) {
			return false;
		}

		if ((data != null) && (data.length > 0)) {
			FileUtils.writeBytes(data, filePath);
		}

		return true;
	}

	@Override
	public final boolean load() {
		if (!isEnabled()) {
			return false;
		}

		String filePath = getFilePath();
		if (!FileUtils.fileExists(filePath)) {
			return false;
		}

		data = FileUtils.readBytes(filePath);
		if (data.length == 0) {
			EmojiTextRenderer.logError();
			return false;
		}
		return true;
	}
}
