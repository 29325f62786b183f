/*
 * Holds three untyped HashMaps of entries and the local user's uid, read once when the cache is
 * constructed.
 */
package app.chat.model.base;

import app.chat.MyselfManager;

import java.util.HashMap;

//消息缓存
public class MessageCache {
    protected HashMap entriesById = new HashMap<>();
    protected HashMap sentEntries = new HashMap<>();
    protected HashMap receivedEntries = new HashMap<>();
    public long ownerUid = MyselfManager.getInstance().getUid();
}
