/*
 * Keeps one AudioFile per path in a process-wide map and loads it from disk on first request.
 * cacheAudio stores new bytes under the first free numeric name, and renameAudio moves an entry to
 * a new key in the map only.
 */
package app.audio;

import app.animation.EmojiTextRenderer;

import java.util.HashMap;

public final class AudioCache {
	private static volatile AudioCache instance;

	private HashMap entries = new HashMap();

	private AudioCache() {
	}

	/**
	 * On a miss the new entry is cached whatever load returns, so a path without a file yields a
	 * cached AudioFile with null data.
	 */
	public AudioFile getAudio(String path) {
		AudioFile cached = (AudioFile) entries.get(path);
		if (cached != null) {
			if (!(cached instanceof AudioFile)) {
				EmojiTextRenderer.logError();
				return null;
			}

			return cached;
		}

		AudioFile audioFile = new AudioFile();
		audioFile.path = path;
		audioFile.load();
		entries.put(path, audioFile);

		return audioFile;
	}

	public AudioFile cacheAudio(byte[] data) {
		AudioFile audioFile = new AudioFile();

		int i = 0;
		int limit = 100000000;
		// Tries "0", "1", ... in turn; with files for 0 and 1 present, the loop stops at "2".
		do {
			if (limit <= i) {
				break;
			}
			audioFile.path = Integer.valueOf(i).toString();
			if (!audioFile.fileExists()) {
				break;
			}
			i++;
		} while (true);

		// The entry is registered, and the given bytes saved under it, only when a free name was
		// found. If every name is taken, the last probed path is returned unregistered.
		if (!audioFile.fileExists()) {
			audioFile.data = data;
			audioFile.save();
			entries.put(audioFile.path, audioFile);
		}

		return audioFile;
	}

	public void renameAudio(String oldPath, String newPath) {
		AudioFile audioFile = (AudioFile) entries.get(oldPath);
		if (audioFile != null) {
			// The old key keeps a null value, so a later getAudio(oldPath) misses and loads
			// afresh.
			entries.put(oldPath, null);
			entries.put(newPath, audioFile);
		}
	}

	public static AudioCache getInstance() {
		if (instance == null) {
			synchronized (AudioCache.class) {
				if (instance == null) {
					instance = new AudioCache();
				}
			}
		}
		return instance;
	}
}
