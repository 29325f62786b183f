/*
 * Thin wrapper over View.findViewById for child lookups in a message row. It returns null when no
 * descendant has the id.
 */
package app.emoticon;

import android.view.View;

/**
 * 在消息行中按 id 查找子控件。
 */
public final class ViewFinder {
	private ViewFinder() {
	}

	/**
	 * 查找 row 中 id 对应的控件
	 * @param row 消息行
	 * @param id 控件 id
	 * @return 找到的控件，没有时返回 null
	 */
	public static View findView(View row, int id) {
		return row.findViewById(id);
	}
}
