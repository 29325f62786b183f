/*
 * Holds one cached text record, a JsonConfig placed under the IFT and IMFileText directories,
 * named by the MD5 hex of its key; an empty key disables it.
 */
package app.message.file;

import am.codec.EncodingUtil;
import am.codec.JsonConfig;

public final class
CachedFileRecord extends JsonConfig
{
    String fileKey;
    String filePath;

public
    CachedFileRecord()
    {
	    pushPrimaryDir("IFT", 0);
        pushSecondaryDir("IMFileText", 0);
    }
@Override
public final boolean
    isEnabled()
    {
        if (fileKey.length() == 0)
        {
            return false;
        }
	    name = EncodingUtil.md5HexString(fileKey);
        fallbackName = fileKey;

        return true;
    }
}
