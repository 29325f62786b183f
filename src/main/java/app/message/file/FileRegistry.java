/*
 * Keeps one process-wide map from file key to CachedFileRecord, reached through a lazily built
 * singleton. Records come either from getOrCreate, which loads and maps one for an existing key,
 * or from createNew, which picks the first numeric key with no file on disk. rename then moves a
 * mapped record to another key.
 */
package app.message.file;

import app.animation.EmojiTextRenderer;

import java.util.HashMap;

public final class
    FileRegistry
{
    private HashMap entries;

	private volatile static FileRegistry instance;

private
    FileRegistry()
    {
        entries = new HashMap();
    }

public CachedFileRecord
    getOrCreate(String fileKey)
    {
        Object data = entries.get(fileKey);
        if (data != null)
        {
            // A key mapped to something other than a record logs an error and yields null rather
            // than a new record.
            if(((data instanceof CachedFileRecord))) {
                return ((CachedFileRecord) data);
            }else {
                EmojiTextRenderer.logError();
                return null;
            }
        }

        CachedFileRecord file = new CachedFileRecord();

        file.fileKey = fileKey;
        file.load();
        entries.put(fileKey, file);

        return file;
    }

    public CachedFileRecord
    createNew(String filePath)
    {
        CachedFileRecord file = new CachedFileRecord();

        int i;
        // Tries "0", "1", "2" and so on; if files for "0" and "1" exist, the key becomes "2".
        for (i = 0; i < 100000000; i++)
        {
            file.fileKey = (new StringBuilder()).append(i).toString();

            if(!file.fileExists())
            {
                break ;
            }
        }
        // Still true only when all keys up to 99,999,999 exist, so no free key was found.
        if(file.fileExists())
        {
            EmojiTextRenderer.logError();
            return null;
        }

        // Nothing is written to disk here, so the key is reserved in the map only.
        file.filePath = filePath;
        entries.put(file.fileKey, file);

        return file;
    }

    public void
    rename(String originalFileKey, String newFileKey)
    {
        Object data = entries.get(originalFileKey);
        if (data == null)
        {
            return ;
        }
        // The old key stays mapped to null, so a later getOrCreate on it builds and loads a fresh
        // record.
        entries.put(originalFileKey, null);
        entries.put(newFileKey, data);
    }
    public static FileRegistry
    getInstance()
    {
	    // Double-checked locking; the volatile field makes the constructed registry visible to
	    // other threads.
	    if(instance == null)
        {
		    synchronized(FileRegistry.class)
            {
			    if(instance == null)
                {
				    instance = new FileRegistry();
			    }
                else
                {
				    return instance;
			    }
            }
        }
        return instance;
    }
}
