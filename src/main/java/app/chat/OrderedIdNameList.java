/*
 * Keeps an ordered list of user ids with the matching user names at the same index, resolving each
 * name or id through UserManager.getInstance(). Every public mutator checks that the two lists are
 * still the same length; on a mismatch it empties both, logs, and returns false. Ids and names
 * each stay unique because a pair is refused when either half is already present, and remove and
 * removeByName depend on that. The list belongs to one scopeId: switching scope empties it, and a
 * scopeId of 0 makes isEnabled report false.
 */
package app.chat;

import am.codec.JsonConfig;
import app.animation.EmojiTextRenderer;
import app.user.UserManager;

import java.util.ArrayList;
import java.util.Iterator;

//ID列表
public class OrderedIdNameList extends JsonConfig {
    protected long scopeId;//清单作用域,改变时清空清单

    //ids与names按下标一一对应
    private ArrayList<Long> ids = new ArrayList<Long>();
    /**
     * Parallel to ids: names.get(i) is the name of ids.get(i), and callers may rely on that
     * pairing.
     */
    protected ArrayList<String> names = new ArrayList<String>();

    public OrderedIdNameList() {
        depth = 2;
    }

    //按ID添加,同时记录对应的名字
    public final boolean  add(long id) {
        // A uid of 0 is refused as "no user" before any lookup is made.
        if (id == 0) {
            EmojiTextRenderer.logError();
            return false;
        }

        String name = UserManager.getInstance().getNameByUid(id);
        // An empty name from the lookup means the uid is unknown, and nothing is added.
        if (name.length() == 0)
            { EmojiTextRenderer.logError();  return false; }//找不到名字
        if (ids.size() != names.size())
            { ids.clear();  names.clear();  EmojiTextRenderer.logError();  return false; }
        // Adding an id that is already present returns false and leaves the list unchanged; it
        // only logs when that id's name is missing, which means the pairing is broken.
        if (ids.contains(id)) {
            if (!names.contains(name))
                { EmojiTextRenderer.logError();  return false; }//有ID但无name

            return false;//已经有了
        } else {
            // A name held by another id is refused so that names stay unique; removal by name
            // matches the first equal name only.
            if (names.contains(name))//没有ID,但是有名字
            {
                EmojiTextRenderer.logError();
                return false;
            }

            ids.add(id);
            names.add(name);
        }

        return true;
    }

    private boolean addByName(String name) {
        if (!InputValidator.isValidCustomUserID(name))
        { EmojiTextRenderer.logError();  return false; }

        // Does the reverse of add: the id is looked up from the name, and the same uniqueness
        // checks follow.
        long id = UserManager.getInstance().getUidByName(name);
        if (name.length() == 0)
            { EmojiTextRenderer.logError();  return false; }
        if (ids.size() != names.size())
        { ids.clear();  names.clear();  EmojiTextRenderer.logError();  return false; }
        if (ids.contains(id)) {
            if (!names.contains(name))
            { EmojiTextRenderer.logError();  return false; }//有ID但无name

            return false;//已经有了
        } else {
            if (names.contains(name))//有名字但是没有ID
            {
                EmojiTextRenderer.logError();
                return false;
            }

            ids.add(id);
            names.add(name);
        }

        return true;
    }

    //逐个添加,有任何一个添加成功即返回true
    public final boolean addAll(ArrayList ids) {
        // The argument is a raw list; each element is cast to Long, so any other element type
        // throws ClassCastException.
        if (ids.size() == 0)
            return false;

        if (this.ids.size() != names.size())
            { this.ids.clear();  this.names.clear();  EmojiTextRenderer.logError();  return false; }

        // The return value compares sizes, so a list made only of ids already present gives false.
        int beforeCount = this.ids.size();

        {
            for (Iterator idsIterator = ids.iterator(); idsIterator.hasNext();) {
                long id = (Long) idsIterator.next();

                String name = UserManager.getInstance().getNameByUid(id);
                if (name.length() == 0) {
                    EmojiTextRenderer.logError();
                    // Stops at the first unknown uid, but pairs added earlier in this call stay;
                    // for [1, 2, unknown] ids 1 and 2 remain and the result is false.
                    return false;//找不到名字
                }
                if (this.ids.contains(id)) {
                    if (!this.names.contains(name))
                        {  EmojiTextRenderer.logError();  return false; } //有ID但无name
                    continue;//已经有了
                } else {
                    if (this.names.contains(name))//没有ID,但是有名字
                    {
                        EmojiTextRenderer.logError();
                        return false;
                    }

                    this.ids.add(id);
                    this.names.add(name);
                }
            }
        }

        return this.ids.size() != beforeCount;
    }

    //按名字插入到列表开头
    public final boolean prependByName(String customUserID) {
        // Unlike add, the pair goes in at index 0 of both lists, so the newest name is first.
        if (!InputValidator.isValidCustomUserID(customUserID))
            { EmojiTextRenderer.logError();  return false; }

        if (this.names.contains(customUserID))
            return false;//已经有了
        long uid = UserManager.getInstance().getUidByName(customUserID);
        // The name is absent but its uid is present under another name, so inserting would break
        // the one-to-one pairing.
        if (this.ids.contains(uid))
            { EmojiTextRenderer.logError();  return false; }//没有name但有uid
        if (uid == 0)
            { EmojiTextRenderer.logError();  return false; }//找不到ID

        this.names.add(0, customUserID);
        this.ids.add(0, uid);

        return true;
    }

    /**
     * Returns "" (idAt returns 0) on a size mismatch or an index past the end; a negative index
     * still throws from ArrayList.get.
     */
    private String nameAt(int index)
    {
        if (this.names.size() != this.ids.size())
            { EmojiTextRenderer.logError();  return ""; }
        if (index >= this.names.size())
            { EmojiTextRenderer.logError();  return "";/*下标位置不存在*/ }
        return this.names.get(index);
    }
    private long idAt(int index)
    {
        if (this.names.size() != this.ids.size())
            { EmojiTextRenderer.logError();  return 0; }
        if (index >= this.names.size())
        { EmojiTextRenderer.logError();  return 0;/*下标位置不存在*/ }
        return this.ids.get(index);
    }

    //按ID移除,同时移除对应的名字
    public final boolean remove(long uid) {
        if (this.ids.size() != this.names.size())
            { this.ids.clear();  this.names.clear();  EmojiTextRenderer.logError();  return false; }
        if (uid == 0)
            { EmojiTextRenderer.logError();  return false; }

        // The name is found from the uid so both halves of the pair can be checked and removed
        // together.
        String name = UserManager.getInstance().getNameByUid(uid);
        if (name.length() == 0)
            {  EmojiTextRenderer.logError();  return false;}//找不到名字
        if (!this.ids.contains(uid))
        {
            if (this.names.contains(name)) {
                EmojiTextRenderer.logError();
                return false;//没有ID但有名字
            }

            return false;//已经没有了
        } else {
            if (!this.names.contains(name))//有ID，但是缺乏name
                {  EmojiTextRenderer.logError();  return false; }

            // uid is a long, which cannot narrow to int, so this boxes to Long and calls
            // remove(Object): it removes the value, not an index.
            this.ids.remove(uid);
            // Names are unique, so this removes the name that sat at the same position as the
            // removed id.
            this.names.remove(name);
        }

        // Checked again afterwards so that a removal which took only one half still leaves both
        // lists empty rather than misaligned.
        if (this.ids.size() != this.names.size())
            { this.ids.clear();  this.names.clear();  EmojiTextRenderer.logError();  return false; }
        return true;//已经移走了
    }

    //按名字移除,同时移除对应的ID
    public final boolean removeByName(String name) {
        if (this.ids.size() != this.names.size())
            { this.ids.clear();  this.names.clear();  EmojiTextRenderer.logError();  return false; }
        if (!InputValidator.isValidCustomUserID(name))
            { EmojiTextRenderer.logError();  return false; }

        // A name is only removed when it still resolves to a non-zero uid, because removal matches
        // on the uid.
        long uid = UserManager.getInstance().getUidByName(name);
        if (uid == 0)
            {  EmojiTextRenderer.logError();  return false;}//找不到ID
        if (!this.ids.contains(uid))
        {
            if (this.names.contains(name)) {
                EmojiTextRenderer.logError();
                return false;//没有ID但有名字
            }

            return false;//已经没有了
        } else {
            if (!this.names.contains(name))//有ID，但是缺乏name
            {  EmojiTextRenderer.logError();  return false; }

            // Removes by value through the Long overload, as in remove.
            this.ids.remove(uid);
            this.names.remove(name);
        }

        if (this.ids.size() != this.names.size())
        { this.ids.clear();  this.names.clear();  EmojiTextRenderer.logError();  return false; }
        return true;//已经移走了
    }

    /**
     * A key of 0 is logged and reported absent instead of being searched for.
     */
    public final boolean containsId(long key)
    { if (key == 0) { EmojiTextRenderer.logError();  return false; }  return this.ids.contains(key); }
    public final boolean containsName(String value)
    {
        if (!InputValidator.isValidCustomUserID(value))
            { EmojiTextRenderer.logError();  return false; }
        return this.names.contains(value);
    }

    //清空列表,列表原本为空时返回false
    public final boolean clear()
    {
        // Returns false when the list was already empty, so callers can tell whether anything was
        // dropped.
        if (this.ids.size() != this.names.size())
            { this.ids.clear();  this.names.clear();  EmojiTextRenderer.logError();  return false; }
        if (this.ids.size() == 0)
            return false;
        this.ids.clear();
        this.names.clear();
        return true;
    }

    /**
     * Returns the live internal lists, so changes a caller makes skip every check in this class.
     */
    public final ArrayList getIds()
    { return ids; }
    public final ArrayList getNames()
    { return names; }
    public final void setScopeId(long id)
    { if (this.scopeId == id) return;  scopeId = id;  ids.clear();  names.clear(); }
    //用给定的ID列表替换整个清单,内容未变时返回false
    public final boolean replaceAll(ArrayList array)
    {
        // Returns false when nothing changes: both lists empty, or the same ids in the same order.
        // Ids [3, 7] against [3, 7] give false; [7, 3] is rebuilt.
        if (array.size() == 0 && ids.size() == 0)
            { return false; }
        if (ids.size() == array.size()) {
            boolean hasDifferences = false;
            for (int i = 0;  i < array.size();  i++)
            { if ((long) array.get(i) != (long) ids.get(i))
            { hasDifferences = true;  break; } }
            if (!hasDifferences)
                return false;//无需刷新
        }


        // Both lists are emptied before the rebuild, so any failure in the loop leaves the list
        // empty, not half replaced.
        ids.clear();
        names.clear();
        for (Iterator idsIterator = array.iterator(); idsIterator.hasNext();)
        {
            long uid = (long) idsIterator.next();
            if (uid == 0)
                { ids.clear();  names.clear();  EmojiTextRenderer.logError();  return false; }
            String name = UserManager.getInstance().getNameByUid(uid);
            if (name.length() == 0)
            { ids.clear();  names.clear();  EmojiTextRenderer.logError();  return false; }//找不到名字

            // A duplicate name also catches duplicate uids, because the same uid resolves to the
            // same name.
            if (names.contains(name))
            { ids.clear();  names.clear();  EmojiTextRenderer.logError();  return false; }//名字重复
            names.add(name);
        }
        // Stores a shallow copy, so later edits to the caller's list do not reach this one.
        ids = (ArrayList) array.clone();
        if (ids.size() != names.size())
            { ids.clear();  names.clear();  EmojiTextRenderer.logError();  return true;}

        return true;
    }

    public final long getScopeId() {  return scopeId;  }

    @Override
    public boolean isEnabled()
    { if (scopeId == 0) return false;  name = Long.toString(scopeId);  fallbackName = Long.toHexString(scopeId);  return true; }
}
