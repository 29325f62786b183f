/*
 * Looks up Android resource ids by name through reflection on the app's generated R class, and
 * also serves as the completion listener of the emoticon download. Each typed getter passes its
 * resource type name to getResourceId, which finds the nested class of R with that simple name and
 * reads the static int field. getResourceArray does the same for int-array fields such as
 * styleable groups. An instance built with a task and a context hands both to
 * EmoticonLoader.saveDownloadedFiles when the download ends.
 */
package app.emoticon;

import app.action.BaseAction;
import app.filedownload.DownloadTask;

import android.content.Context;

public class ResourceIds implements BaseAction.DoneEndListener {
	public ResourceIds() {
	}

	public static int getLayoutId(Context context, String layoutName) {
		return ResourceIds.getResourceId(context, "layout", layoutName);
	}
	
	private static int getAnimId(Context context, String animName) {
		return ResourceIds.getResourceId(context, "anim", animName);
	}

	public static int getStringId(Context context, String stringName) {
		return ResourceIds.getResourceId(context, "string", stringName);
	}

	public static int getDrawableId(Context context, String drawableName) {
		return ResourceIds.getResourceId(context, "drawable", drawableName);
	}

	public static int getStyleId(Context context, String styleName) {
		return ResourceIds.getResourceId(context, "style", styleName);
	}

	public static int getStyleableId(Context context, String styleableName) {
		return ResourceIds.getResourceId(context, "styleable", styleableName);
	}

	public static int[] getStyleableArray(Context context, String styleableArrayName) {
		return ResourceIds.getResourceArray(context, "styleable", styleableArrayName);
	}

	public static int getViewId(Context context, String viewName) {
		return ResourceIds.getResourceId(context, "id", viewName);
	}

	private static int getColorId(Context context, String colorName) {
		return ResourceIds.getResourceId(context, "color", colorName);
	}
	
	private static int getArrayId(Context context, String arrayName) {
		return ResourceIds.getResourceId(context, "array", arrayName);
	}
	
	private static int getDimenId(Context context, String dimenName) {
		return ResourceIds.getResourceId(context, "dimen", dimenName);
	}
	
	/**
	 * 反射读取R类, 得到资源ID
	 * @param context
	 * @param className 要读取的类
	 * @param resName 要读取的资源名
	 * @return 要读取的资源ID
	 */
	public static int getResourceId(Context context, String className,
			String resName) {
		String packageName = context.getPackageName();
		Class<?> rClass = null;
		int id = 0;
		try {
			// R is looked up as the context's package name plus .R. If it is not there,
			// ClassNotFoundException is printed and 0 is returned.
			rClass = Class.forName(packageName + ".R");
			Class<?>[] classes = rClass.getClasses();
			Class<?> desireClass = null;

			for (int i = 0; i < classes.length; ++i) {
				// Nested class names take the form package.R$layout, so the part after $ is
				// compared with className, for example layout.
				if (classes[i].getName().split("\\$")[1].equals(className)) {
					desireClass = classes[i];
					break;
				}
			}

			// The class object passed to getInt is ignored for a static field. A missing type or
			// field leaves id at 0.
			if (desireClass != null)
				id = desireClass.getField(resName).getInt(desireClass);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		}

		return id;
	}
	
	/**
	 * 反射读取R类, 得到资源ID数组
	 * @param context
	 * @param className 要读取的类
	 * @param resName 要读取的资源名
	 * @return 要读取的资源ID
	 */
	public static int[] getResourceArray(Context context, String className,
			String resName) {
		String packageName = context.getPackageName();
		Class<?> rClass = null;
		int[] array = null;
		try {
			rClass = Class.forName(packageName + ".R");
			Class<?>[] classes = rClass.getClasses();
			Class<?> desireClass = null;

			for (int i = 0; i < classes.length; ++i) {
				if (classes[i].getName().split("\\$")[1].equals(className)) {
					desireClass = classes[i];
					break;
				}
			}

			if (desireClass != null) {
				// The field value must be non-null and an array before the cast. A single int
				// field, such as one styleable index, gives null, as does any lookup failure.
				if(desireClass.getField(resName).get(desireClass) != null && desireClass.getField(resName).get(desireClass).getClass().isArray())
					array = (int[]) desireClass.getField(resName).get(desireClass);
			}
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		}

		return array;
	}

	DownloadTask request;
	Context context;
	
	/**
	 * Used by EmoticonLoader.initialize to bind the callback to its download task and context.
	 */
	ResourceIds(DownloadTask request, Context context) {
		this.request = request;
		this.context = context;
	}
	
	@Override
	public void onActionDoneEnd() {
		EmoticonLoader.saveDownloadedFiles(request, context);				
	}
}
