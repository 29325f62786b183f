/*
 * Persists an object's own fields as a UTF-8 JSON file and reads them back by reflection.
 * getFilePath builds the location from the cache directory, an ordered list of subdirectories and
 * a name. load reads and parses that file and hands it to fillFields, while save builds a
 * JSONObject with toJson and writes it through writeBytes. fillFields and toJson apply the same
 * conversions for string lists, long lists, string-keyed maps and the nested field names, and both
 * look at depth class levels starting from the runtime class.
 */
package am.codec;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import app.animation.EmojiTextRenderer;
import app.env.AppEnv;
import org.apache.http.util.EncodingUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonConfig
{

	public String               name                     = "";
	public String               fallbackName             = "";
	// number of class levels, starting at the runtime class, whose declared fields are read and written
	protected int               depth                    = 0;
	protected boolean           noExtension              = false;

	/**
	 * Field names never read from or written to the file; consulted by load, by the top-level
	 * fillFields call, by toJson and by save.
	 */
	private ArrayList           excludedFields           = new ArrayList();
	/**
	 * Names of fields stored as a JSON object and rebuilt into a new instance of the field's type;
	 * fillFields checks this list at every level of its recursion, but toJson applies it only at
	 * the top level.
	 */
	private ArrayList         nestedFields             = new ArrayList();
	/**
	 * Chooses name and primaryDirs over fallbackName and secondaryDirs in getFilePath.
	 */
	private boolean             primary                  = false;

	private ArrayList        primaryDirs              = new ArrayList();
	private ArrayList        secondaryDirs            = new ArrayList();

	public final void addExcludedField(final String name)
	{
		excludedFields.add(name);
	}

	public final void addNestedField(final String name)
	{
		nestedFields.add(name);
	}

	/**
	 * Maps the name of every public field, inherited ones included since getFields is used, to its
	 * current value on this object; a field that can't be read is left out after its stack trace
	 * is printed.
	 */
	private HashMap getFieldValues()
	{
		HashMap fieldValues = new HashMap();
		Field[] fields = getClass().getFields();
		for (Field field : fields)
		{
			try
			{
				fieldValues.put(field.getName(), field.get(this));
			}
			catch (IllegalArgumentException e)
			{
				e.printStackTrace();
			}
			catch (IllegalAccessException e)
			{
				e.printStackTrace();
			}
		}

		return fieldValues;
	}

	public JsonConfig()
	{
		AppEnv.isReady();
		primary = true;
		// Only the runtime class's own declared fields are handled unless a subclass raises depth.
		depth = 1;
	}

	public final void addPrimaryDir(final String value)
	{
		primaryDirs.add(value);
	}

	public final void addSecondaryDir(final String value)
	{
		secondaryDirs.add(value);
	}

	/**
	 * Keeps the first count entries and then appends value, so it replaces the tail of the path:
	 * with [a, b, c], pushPrimaryDir("x", 1) leaves [a, x]. A list shorter than count is not
	 * padded, so [a] with count 3 becomes [a, x].
	 */
	public final void pushPrimaryDir(final String value, final int count)
	{
		while (primaryDirs.size() > count)
		{
			primaryDirs.remove(primaryDirs.size() - 1);
		}

		primaryDirs.add(value);
	}

	/**
	 * Same trimming as pushPrimaryDir, applied to the fallback directory list.
	 */
	public final void pushSecondaryDir(final String value, final int count)
	{
		while (secondaryDirs.size() > count)
		{
			secondaryDirs.remove(secondaryDirs.size() - 1);
		}

		secondaryDirs.add(value);
	}

	/**
	 * When this returns false, fileExists and load report false, save returns false without
	 * writing and delete does nothing.
	 */
	public boolean isEnabled()
	{
		return true;
	}

	public final String getFilePath()
	{
		String fname = primary ? name : fallbackName;
		// A null or empty name becomes the runtime class's simple name.
		if (fname == null || fname.length() == 0) fname = getClass().getSimpleName();

		String filePath = "";
		// The .txt suffix is added only when the fallback name is used, and not when noExtension
		// is set or the name already ends with it.
		if (!primary && !noExtension && !fname.endsWith(".txt")) fname += ".txt";
		if (AppEnv.getCacheDir().length() > 0) filePath = AppEnv.getCacheDir();

		// Directories are joined in list order onto the cache directory: cache /c, dirs [a, b] and
		// a class named Settings with an empty name give /c/a/b/Settings.
		Iterator it = primary ? primaryDirs.iterator() : secondaryDirs.iterator();
		while (it.hasNext())
		{
			filePath = new File(filePath, (String) it.next()).toString();
		}

		// The directory part, not the file, goes to ensureDirectory, and this happens on every
		// call, including those made by fileExists, load, save and delete.
		EmojiTextRenderer.ensureDirectory(filePath);
		return new File(filePath, fname).toString();
	}

	public final boolean fileExists()
	{
		if (!isEnabled()) return false;

		String filePath = getFilePath();
		File file = new File(filePath);
		return file.exists() && file.isFile();
	}

	/**
	 * Returns false when disabled, missing, unreadable, empty or not a JSON object; otherwise the
	 * result of fillFields, which may already have set some fields before it returns false.
	 */
	public boolean load()
	{
		if (!fileExists()) return false;

		File file = new File(getFilePath());
		FileInputStream is;
		try
		{
			is = new FileInputStream(file);
		}
		catch (FileNotFoundException e1)
		{
			EmojiTextRenderer.logError();
			return false;
		}

		byte[] bytes;
		try
		{
			bytes = new byte[is.available()];
			is.read(bytes);
			is.close();
		}
		catch (IOException e)
		{
			return false;
		}

		String configString = EncodingUtils.getString(bytes,"UTF-8");
		if (configString == null) return false;
		if (configString.length() == 0) return false;

		JSONObject json;
		try
		{
			json = new JSONObject(configString);
		}
		catch (JSONException e4)
		{
			e4.printStackTrace();
			EmojiTextRenderer.logError();
			EmojiTextRenderer.logToDownloadFile(e4.toString());
			return false;
		}

		// Keys named in excludedFields are ignored even when the file contains them.
		boolean success = fillFields(this, json, excludedFields);
		return success;
	}

	/**
	 * Copies each JSON key onto the same-named field that findField locates; keys with no such
	 * field are skipped. A list or map key whose JSON value has the wrong shape makes it return
	 * false at once, leaving fields set earlier in place and later keys unread, while a failure on
	 * an enum, a nested object or the final set only skips that key.
	 */
	private boolean fillFields(Object object, final JSONObject json, final ArrayList exclude)
	{
		if (object == null) object = this;

		Iterator it = json.keys();
		while (it.hasNext())
		{
			String key = (String) it.next();

			if (exclude != null && exclude.contains(key)) continue;

			Object val;
			try
			{
				val = json.get(key);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
				EmojiTextRenderer.logError();
				continue;
			}

			Field field = findField(object, key);
			if (field == null) continue;

			if (val != null)
			{
				// Generic type strings are compared exactly, so only fields declared as
				// ArrayList<String> are converted here; a field declared with another list type is
				// not.
				if (field.getGenericType().toString().equals("java.util.ArrayList<java.lang.String>"))
				{
					if (!(val instanceof JSONArray))
					{
						EmojiTextRenderer.logError();
						return false;
					}
					JSONArray array = (JSONArray) val;
					ArrayList list = new ArrayList();
					for (int i = 0; i < array.length(); i++)
					{
						try { list.add(array.getString(i)); }
						catch (JSONException e)
						{
							e.printStackTrace();
							EmojiTextRenderer.logError();
							EmojiTextRenderer.logToDownloadFile(e.toString());
							return false;
						}
					}
					val = list;
				}

				if (field.getGenericType().toString().equals("java.util.ArrayList<java.lang.Long>"))
				{
					if (!(val instanceof JSONArray))
					{
						EmojiTextRenderer.logError();
						return false;
					}
					JSONArray array = (JSONArray) val;
					ArrayList list = new ArrayList();
					for (int i = 0; i < array.length(); i++)
					{
						try { list.add(array.getLong(i)); }
						catch (JSONException e)
						{
							e.printStackTrace();
							EmojiTextRenderer.logError();
							EmojiTextRenderer.logToDownloadFile(e.toString());
							return false;
						}
					}
					val = list;
				}

				// Any HashMap keyed by String with a java.lang value type matches; values are
				// stored as org.json returns them, without conversion to the declared value type.
				if (field.getGenericType().toString().startsWith("java.util.HashMap<java.lang.String, java.lang."))
				{
					if (!(val instanceof JSONObject))
					{
						EmojiTextRenderer.logError();
						return false;
					}

					JSONObject mapJson = (JSONObject) val;
					HashMap map = new HashMap();
					Iterator mapKeys = mapJson.keys();
					while (mapKeys.hasNext())
					{
						String mapKey = (String) mapKeys.next();
						Object mapValue;
						try { mapValue = mapJson.get(mapKey); }
						catch (JSONException e)
						{
							e.printStackTrace();
							EmojiTextRenderer.logError();
							EmojiTextRenderer.logToDownloadFile(mapKey);
							return false;
						}
						map.put(mapKey, mapValue);
					}
					val = map;
				}

				// Enum constants are resolved by calling the enum's static valueOf with the JSON
				// value, so "FAST" becomes Mode.FAST for a Mode field. A value that isn't a String
				// or names no constant makes the call throw, and the key is skipped, keeping the
				// field's current value.
				if (field.getType().isEnum())
				{
					Class cls = field.getType();
					Method method;
					try
					{
						method = cls.getDeclaredMethod("valueOf", String.class);
					}
					catch (NoSuchMethodException e)
					{
						e.printStackTrace();
						EmojiTextRenderer.logError();
						EmojiTextRenderer.logToDownloadFile(e.toString());
						continue;
					}

					try
					{
						// The first argument is ignored because valueOf is static.
						val = method.invoke(cls, val);
					}
					catch (IllegalArgumentException e)
					{
						e.printStackTrace();
						EmojiTextRenderer.logError();
						EmojiTextRenderer.logToDownloadFile(e.toString());
						continue;
					}
					catch (IllegalAccessException e)
					{
						e.printStackTrace();
						EmojiTextRenderer.logError();
						EmojiTextRenderer.logToDownloadFile(e.toString());
						continue;
					}
					catch (InvocationTargetException e)
					{
						e.printStackTrace();
						EmojiTextRenderer.logError();
						EmojiTextRenderer.logToDownloadFile(e.toString());
						continue;
					}
				}

				// A nested field is rebuilt as a fresh instance from its type's no-argument
				// constructor and filled recursively with no exclusions, still using this config's
				// depth for lookups; the new object replaces the old value only if that whole fill
				// returns true.
				if (nestedFields.contains(field.getName()))
				{
					if (!(val instanceof JSONObject))
					{
						EmojiTextRenderer.logError();
						continue;
					}

					JSONObject nestedJson = (JSONObject) val;
					try
					{
						val = field.getType().newInstance();
					}
					catch (InstantiationException e)
					{
						e.printStackTrace();
						EmojiTextRenderer.logError();
						continue;
					}
					catch (IllegalAccessException e)
					{
						e.printStackTrace();
						EmojiTextRenderer.logError();
						continue;
					}

					if (!fillFields(val, nestedJson, null))
					{
						EmojiTextRenderer.logError();
						continue;
					}
				}
			}

			// Suppresses access checks so non-public fields can be written.
			field.setAccessible(true);
			try
			{
				field.set(object, val);
			}
			catch (IllegalArgumentException e)
			{
				e.printStackTrace();
				EmojiTextRenderer.logError();
				EmojiTextRenderer.logToDownloadFile(e.toString());
				EmojiTextRenderer.logToDownloadFile(field.getName());
				EmojiTextRenderer.logToDownloadFile(field.getGenericType().toString());
				EmojiTextRenderer.logToDownloadFile(field.getType().toString());
				EmojiTextRenderer.logToDownloadFile("" + field.getType().isEnum());
				EmojiTextRenderer.logToDownloadFile(field.getDeclaringClass().toString());
				EmojiTextRenderer.logToDownloadFile("" + field.getDeclaringClass().isEnum());
			}
			catch (IllegalAccessException e)
			{
				e.printStackTrace();
				EmojiTextRenderer.logError();
				EmojiTextRenderer.logToDownloadFile(e.toString());
				EmojiTextRenderer.logToDownloadFile(field.getName());
				EmojiTextRenderer.logToDownloadFile(field.getGenericType().toString());
				EmojiTextRenderer.logToDownloadFile(field.getType().toString());
			}
		}

		// True even when single keys were skipped or could not be set.
		return true;
	}

	/**
	 * Builds a JSONObject from the declared fields of depth class levels, subclass first, skipping
	 * fields typed exactly as Runnable, static fields and names in exclude. If a list or map field
	 * holds a value of another class, it returns the object built so far and later fields are left
	 * out.
	 */
	private JSONObject toJson(Object object, final int depth, final ArrayList nested, final ArrayList exclude)
	{
		if (object == null) object = this;

		Class cls = object.getClass();
		ArrayList fields = new ArrayList();
		for(int i=0; i<depth; i++)
		{
			Field[] flds = cls.getDeclaredFields();
			for (Field field : flds)
			{
				if (field.getGenericType().toString().equals("java.lang.Runnable")) continue;
				fields.add(field);
			}
			cls = cls.getSuperclass();
		}

		JSONObject json = new JSONObject();
		Iterator it = fields.iterator();
		while (it.hasNext())
		{
			Field field = (Field) it.next();

			if (exclude != null && exclude.contains(field.getName()) || Modifier.isStatic(field.getModifiers())) continue;
			// As in findField, a subclass field hides a same-named superclass field: the first one
			// written wins, so a null superclass field cannot remove the subclass's key.
			if (json.has(field.getName())) continue;

			field.setAccessible(true);
			Object val = null;
			try
			{
				val = field.get(object);
			}
			catch (IllegalArgumentException e)
			{
				e.printStackTrace();
				EmojiTextRenderer.logError();
				EmojiTextRenderer.logToDownloadFile(e.toString());
				EmojiTextRenderer.logToDownloadFile(field.getName());
				EmojiTextRenderer.logToDownloadFile(field.getGenericType().toString());
			}
			catch (IllegalAccessException e)
			{
				e.printStackTrace();
				EmojiTextRenderer.logError();
				EmojiTextRenderer.logToDownloadFile(e.toString());
				EmojiTextRenderer.logToDownloadFile(field.getName());
				EmojiTextRenderer.logToDownloadFile(field.getGenericType().toString());
			}

			if (val != null)
			{
				if (field.getGenericType().toString().equals("java.util.ArrayList<java.lang.String>"))
				{
					if (!(val instanceof ArrayList))
					{
						EmojiTextRenderer.logError();
						return json;
					}
					ArrayList list = (ArrayList) val;
					val = new JSONArray(list);
				}

				if (field.getGenericType().toString().equals("java.util.ArrayList<java.lang.Long>"))
				{
					if (!(val instanceof ArrayList))
					{
						EmojiTextRenderer.logError();
						return json;
					}
					ArrayList list = (ArrayList) val;
					val = new JSONArray(list);
				}

				if (field.getGenericType().toString().startsWith("java.util.HashMap<java.lang.String, java.lang."))
				{
					if (!(val instanceof HashMap))
					{
						EmojiTextRenderer.logError();
						return json;
					}

					HashMap map = (HashMap) val;
					val = new JSONObject(map);
				}

				// Nested values are written with depth 1, so only the nested object's own class's
				// declared fields are included, and neither exclusions nor nesting carry down.
				if (nested != null && nested.contains(field.getName())) val = toJson(val, 1, null, null);
			}

			// org.json's put removes the key when the value is null, so null fields do not appear
			// in the output.
			try
			{
				json.put(field.getName(), val);
			}
			catch (JSONException e1)
			{
				e1.printStackTrace();
				EmojiTextRenderer.logError();
				EmojiTextRenderer.logToDownloadFile(e1.toString());
				EmojiTextRenderer.logToDownloadFile(field.getName());
				EmojiTextRenderer.logToDownloadFile(field.getGenericType().toString());
			}
		}

		return json;
	}

	/**
	 * writeBytes reports failures only to the log, so the result shows that the JSON text was
	 * encoded, not that the file was written.
	 */
	public boolean save()
	{
		if (!isEnabled()) return false;

		// Top-level exclusions and nested names come from this config, and depth sets how many
		// class levels are serialized.
		JSONObject json = toJson(null, depth, nestedFields, excludedFields);

		if (!excludedFields.isEmpty())
		{
			Iterator it = excludedFields.iterator();
			while (it.hasNext())
			{
				String key = (String) it.next();
				json.remove(key);
			}
		}

		try
		{
			JsonConfig.writeBytes(json.toString().getBytes("UTF8"), getFilePath());
			return true;
		}
		catch (UnsupportedEncodingException e3)
		{
			e3.printStackTrace();
			EmojiTextRenderer.logError();
			return false;
		}
	}

	public final void delete()
	{
		if (!isEnabled()) return;

		// The path follows the current primary flag and directory lists, so changing them after a
		// save points at a different file.
		String filePath = getFilePath();
		File file = new File(filePath);
		if (file.exists()) file.delete();
	}

	/**
	 * Searches declared fields from the runtime class upward through depth levels and returns the
	 * first match, so a subclass field hides a same-named superclass field; with depth 2 and B
	 * extending A, a key declared only in A is found on the second pass. Returns null for a null
	 * or empty key or when no level declares it.
	 */
	private Field findField(Object object, final String key)
	{
		if (key == null)
		{
			EmojiTextRenderer.logError();
			return null;
		}

		if (key.length() == 0)
		{
			EmojiTextRenderer.logError();
			return null;
		}

		if (object == null) object = this;

		Field field = null;
		Class cls = object.getClass();
		for (int d=0; d<depth; d++)
		{
			try
			{
				field = cls.getDeclaredField(key);
				break;
			}
			catch (NoSuchFieldException e)
			{
			}
			cls = cls.getSuperclass();
		}

		return field;
	}

	/**
	 * Returns the file's bytes, or null when the file is missing or can't be opened or read.
	 */
	private static byte[] readBytes(final String filePath)
	{
		File file = new File(filePath);
		if (!file.exists()) return null;

		FileInputStream in;
		try
		{
			in = new FileInputStream(file);
		}
		catch (FileNotFoundException e1)
		{
			return null;
		}

		byte[] bytes;
		try
		{
			bytes = new byte[in.available()];
			in.read(bytes);
			in.close();
		}
		catch (IOException e)
		{
			return null;
		}

		return bytes;
	}

	/**
	 * Creates the file if needed, then overwrites it with data; every failure is logged and the
	 * method returns normally, so callers get no signal.
	 */
	protected static void writeBytes(final byte[] data, final String filePath)
	{
		File file = new File(filePath);
		if (!file.exists())
		{
			try
			{
				boolean success = file.createNewFile();
				if (!success)
				{
					EmojiTextRenderer.logError();
					return;
				}
			}
			catch (IOException e2)
			{
				e2.printStackTrace();
				EmojiTextRenderer.logError();
				EmojiTextRenderer.logToDownloadFile(e2.toString());
				EmojiTextRenderer.logToDownloadFile("localPath:" + filePath);
				return;
			}
		}

		FileOutputStream out;
		try
		{
			// Opening without append truncates any existing content.
			out = new FileOutputStream(filePath);
		}
		catch (FileNotFoundException e1)
		{
			e1.printStackTrace();
			EmojiTextRenderer.logError();
			EmojiTextRenderer.logToDownloadFile(e1.toString());
			return;
		}

		try
		{
			out.write(data);
			out.flush();
		}
		catch (IOException e)
		{
			e.printStackTrace();
			EmojiTextRenderer.logError();
			EmojiTextRenderer.logToDownloadFile(e.toString());
		}
		finally
		{
			// The stream is closed whether or not the write failed.
			try
			{
				out.close();
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
				EmojiTextRenderer.logError();
				EmojiTextRenderer.logToDownloadFile(ex.toString());
				return;
			}
		}
	}
}
