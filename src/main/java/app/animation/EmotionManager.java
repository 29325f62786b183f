/*
 * Builds the emoticon picker from the face tables held in EmoticonLoader. The constructor and
 * show() call buildPages, which parses face.xml if needed and splits the slot order into lists of
 * 21 tags. The pager adapter then turns each list into a grid of image cells on demand. buildDots
 * adds one dot per page, and the page-change listener recolours them through selectDot. Tapping a
 * cell makes sure its bitmap is in the shared cache, then posts the tag to the Handler so the chat
 * view can insert it.
 */
package app.animation;

import app.emoticon.EmoticonLoader;
import app.emoticon.MediaHelper;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 表情面板：把表情分页放进 ViewPager，每页 3 行 7 列（20 个表情加 1 个删除键），下方显示页码圆点。
 * 点击表情时向构造时给出的 Handler 发送 what=5、obj=表情文本 的消息。
 */
public final class EmotionManager {
	/** what-code the chat views handle as MSG_SEND_CLASSICAL_EMOTION. */
	private static final int MSG_SEND_CLASSICAL_EMOTION = 5;
	/** Slots per page: 20 faces then a delete key, as EmoticonLoader.parseFaces lays them out. */
	private static final int FACES_PER_PAGE = 21;
	/**
	 * 21 slots over 7 columns gives 3 rows per page.
	 */
	private static final int COLUMNS = 7;
	/**
	 * Colours are ARGB: unselected dots are grey, and the current page's dot is blue.
	 */
	private static final int DOT_COLOR = 0xFFBBBBBB;
	private static final int DOT_COLOR_SELECTED = 0xFF3F7FD0;

	private Activity activity;
	private ViewPager pager;
	private View indexPanel;
	private Handler handler;
	/**
	 * One raw List of tag strings per page, read by the adapter by position. It stays empty until
	 * a face pack is available.
	 */
	private List pages = new ArrayList();
	/**
	 * Tracks only show()/hide() calls, not the views' real visibility.
	 */
	private boolean showing;

	/**
	 * 构造表情面板
	 * @param activity 所在 Activity
	 * @param pager 放表情页的 ViewPager
	 * @param indexPanel 页码圆点的容器（LinearLayout）
	 * @param handler 接收表情点击消息的 Handler
	 */
	public EmotionManager(Activity activity, ViewPager pager, View indexPanel, Handler handler) {
		this.activity = activity;
		this.pager = pager;
		this.indexPanel = indexPanel;
		this.handler = handler;
		// The adapter must be set before buildPages, which calls
		// pager.getAdapter().notifyDataSetChanged().
		pager.setAdapter(new FacePagerAdapter());
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				selectDot(position);
			}
		});
		// The dots start hidden and appear only with show().
		indexPanel.setVisibility(View.GONE);
		buildPages();
	}

	/**
	 * 显示表情面板
	 */
	public void show() {
		// The pack may have arrived after construction.
		if (pages.size() == 0) {
			buildPages();
		}
		pager.setVisibility(View.VISIBLE);
		indexPanel.setVisibility(View.VISIBLE);
		showing = true;
	}

	/**
	 * 隐藏表情面板
	 */
	public void hide() {
		pager.setVisibility(View.GONE);
		indexPanel.setVisibility(View.GONE);
		showing = false;
	}

	/**
	 * 显示表情面板，同 show()
	 */
	public void showEmotionPanel() {
		show();
	}

	/**
	 * 隐藏表情面板，同 hide()
	 */
	public void hideEmotionPanel() {
		hide();
	}

	/**
	 * 表情面板是否显示中
	 */
	public boolean isShowing() {
		return showing;
	}

	/**
	 * Parses face.xml from the face directory when no one has yet and makes one page per 21 slots.
	 */
	private void buildPages() {
		// Skips parsing when EmoticonLoader already holds the tables. A missing face.xml leaves
		// pages empty, so show() tries again later.
		if (!EmoticonLoader.isLoaded()) {
			File faceFile = new File(MediaHelper.getGifPath(), "face.xml");
			if (!faceFile.exists()) {
				return;
			}
			FileInputStream in = null;
			try {
				in = new FileInputStream(faceFile);
				EmoticonLoader.parseFaces(in);
			} catch (IOException e) {
				// A read failure is only logged. The null and size checks below then decide
				// whether any pages are built.
				EmojiTextRenderer.logError();
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
					}
				}
			}
		}
		Map indexMap = EmoticonLoader.getFaceIndexMap();
		Map nameMap = EmoticonLoader.getFaceNameMap();
		// Both maps must exist and the index map must be non-empty. Otherwise the current pages
		// are kept unchanged.
		if (indexMap == null || nameMap == null || indexMap.size() == 0) {
			return;
		}

		// Clearing first makes a rebuild replace pages rather than append to them.
		pages.clear();
		List page = null;
		// The index map is read with keys 0 to size-1, so slot order decides layout. For example,
		// 45 slots make pages of 21, 21 and 3 tags.
		for (int slot = 0; slot < indexMap.size(); slot++) {
			String tag = (String) indexMap.get(slot);
			if (page == null || page.size() == FACES_PER_PAGE) {
				page = new ArrayList();
				pages.add(page);
			}
			page.add(tag);
		}
		// getItemPosition returns POSITION_NONE, so this notification makes existing page views be
		// recreated from the new lists.
		pager.getAdapter().notifyDataSetChanged();
		buildDots();
	}

	private void buildDots() {
		if (!(indexPanel instanceof ViewGroup)) {
			return;
		}
		ViewGroup dots = (ViewGroup) indexPanel;
		// Removing the old dots keeps exactly one dot per page after a rebuild.
		dots.removeAllViews();
		if (dots instanceof LinearLayout) {
			((LinearLayout) dots).setGravity(Gravity.CENTER);
		}
		// At density 2.0, dp(6) is 12 px, so each dot is 12 by 12 px with 6 px margins on every
		// side.
		int size = dp(6);
		for (int i = 0; i < pages.size(); i++) {
			View dot = new View(activity);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
			params.setMargins(size / 2, size / 2, size / 2, size / 2);
			dot.setLayoutParams(params);
			GradientDrawable shape = new GradientDrawable();
			shape.setShape(GradientDrawable.OVAL);
			// Each dot gets its own GradientDrawable, which selectDot later casts and recolours.
			dot.setBackground(shape);
			dots.addView(dot);
		}
		// Marks the page the pager is already on, which may not be 0 after a rebuild.
		selectDot(pager.getCurrentItem());
	}

	private void selectDot(int position) {
		if (!(indexPanel instanceof ViewGroup)) {
			return;
		}
		ViewGroup dots = (ViewGroup) indexPanel;
		for (int i = 0; i < dots.getChildCount(); i++) {
			// Relies on every child having been created by buildDots with a GradientDrawable
			// background.
			GradientDrawable shape = (GradientDrawable) dots.getChildAt(i).getBackground();
			shape.setColor(i == position ? DOT_COLOR_SELECTED : DOT_COLOR);
		}
	}

	/**
	 * One page: rows of COLUMNS cells, each the face image; a tap posts the face's tag.
	 */
	private View makePage(List page) {
		LinearLayout grid = new LinearLayout(activity);
		grid.setOrientation(LinearLayout.VERTICAL);
		int cellSize = dp(40);
		int padding = dp(6);
		LinearLayout row = null;
		for (int i = 0; i < page.size(); i++) {
			// A new row starts every 7 cells. A full page of 21 tags gives 3 rows, and a 3-tag
			// page gives one partly filled row.
			if (i % COLUMNS == 0) {
				row = new LinearLayout(activity);
				row.setOrientation(LinearLayout.HORIZONTAL);
				grid.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						cellSize));
			}
			// Final so the click listener can capture it.
			final String tag = (String) page.get(i);
			ImageView cell = new ImageView(activity);
			cell.setPadding(padding, padding, padding, padding);
			cell.setScaleType(ImageView.ScaleType.FIT_CENTER);
			// A face whose bitmap cannot be found still gets a clickable, empty cell.
			Bitmap bitmap = cachedFace(tag);
			if (bitmap != null) {
				cell.setImageBitmap(bitmap);
			}
			cell.setTag(tag);
			cell.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Put back into the cache before posting, so the input field finds the bitmap
					// even if the cache was emptied after the page was drawn.
					cachedFace(tag);
					handler.obtainMessage(MSG_SEND_CLASSICAL_EMOTION, tag).sendToTarget();
				}
			});
			// Width 0 with weight 1 splits the row into 7 equal cells. The last row of a short
			// page keeps the same cell width.
			row.addView(cell, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
		}
		return grid;
	}

	/**
	 * The face's bitmap in EmoticonLoader.bitmapCache under its file name, where the input field
	 * reads it; loaded from the file again when a releaseAll has emptied the cache.
	 */
	private static Bitmap cachedFace(String tag) {
		// A tag missing from the name map gives a null file name, and the cache lookup and load
		// use that null.
		String fileName = (String) EmoticonLoader.getFaceNameMap().get(tag);
		Bitmap bitmap = (Bitmap) EmoticonLoader.bitmapCache.get(fileName);
		// Loads from file only on a cache miss, and caches only a non-null result.
		if (bitmap == null && (bitmap = EmoticonLoader.loadBitmap(fileName)) != null) {
			EmoticonLoader.bitmapCache.put(fileName, bitmap);
		}
		return bitmap;
	}

	private int dp(int value) {
		// Rounds to the nearest pixel. For example, 40 dp at density 1.5 gives 60.5, which
		// truncates to 60.
		return (int) (value * activity.getResources().getDisplayMetrics().density + 0.5f);
	}

	private final class FacePagerAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return pages.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Page views are built only when the pager asks for a position, using the current list
			// at that position.
			View view = makePage((List) pages.get(position));
			container.addView(view);
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public int getItemPosition(Object object) {
			// Pages are rebuilt when the face pack arrives.
			return POSITION_NONE;
		}
	}
}
