/*
 * A group chat screen as an Android view that must be created with an Activity context: it
 * inflates a layout, shows a team's message history in a ListView through ChatAdapter, and offers
 * text, emoji, voice and photo input. One integer, mInputState, tracks which input is open (none,
 * keyboard, emoji panel, voice bar or plus panel). The handlers for the input buttons, the list,
 * the text box and the back key read it to close the old input before opening the next. View ids
 * are looked up once into the ids list and read back by position, so that list's order is shared
 * by initCtrls, onClick, the observers and the adapter. NotificationCenter observers refresh the
 * list when the history changes and update photo rows as images arrive; they are subscribed again
 * on attach and removed on detach, and emoji picked in the panel come back through this view's
 * Handler to be inserted into the text box as image spans.
 */
package imsdk.views;

import am.codec.EncodingUtil;
import am.codec.NotificationCenter;
import app.image.ImageCache;
import app.image.ImageFile;
import app.chat.InputValidator;
import app.chat.VoiceRecorder;
import app.im.team.message.TeamMessage;
import app.im.team.message.TeamMessage.TeamMessageType;
import app.im.team.message.TeamMessageCache;
import app.im.teammsg.TeamChatHistory;
import app.im.teammsg.TeamHistoryStore;
import app.animation.EmojiTextRenderer;
import app.animation.EmotionManager;
import app.emoticon.EmoticonLoader;
import app.emoticon.MediaHelper;
import app.emoticon.ResourceIds;
import lib.chat.ui.dialog.VoiceRecordDialog;
import app.chat.adapter.ChatAdapter;
import am.ui.ResizeLayout;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import imsdk.data.IMMyself;
import imsdk.data.group.IMMyselfGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 群组聊天视图。
 */
public class IMGroupChatView extends FrameLayout implements View.OnClickListener,
		VoiceRecordDialog.RecordErrorListener {
	/**
	 * Input modes held in mInputState. PLUS is 10 while the others run from 0 to 3; the code only
	 * ever tests them for equality, so the values just have to differ.
	 */
	private final int INPUT_STATE_NOTHING = 0;
	private final int INPUT_STATE_TEXT = 1;
	private final int INPUT_STATE_FACE = 2;
	private final int INPUT_STATE_AUDIO = 3;
	private final int INPUT_STATE_PLUS = 10;
	/**
	 * Starts as NOTHING: no keyboard, panel or voice bar is open. Each handler that opens an input
	 * sets this last, after closing the previous one.
	 */
	private int mInputState = INPUT_STATE_NOTHING;
	/** 默认设置允许显示的最大GIF数量。 */
	private static final int DEFAULTDISPLAYMAXGIFNUMINMESSAGE = 9;
	/** 群（组）ID */
	private String mGroupID = "";
	/**
	 * Numeric form of mGroupID from EncodingUtil.parseHexLong. It is used to look up the chat
	 * history and the message cache, while mGroupID goes to the send and record calls.
	 */
	private long mTeamID;

	private ResizeLayout mResizeLayout;
	private InputMethodManager mInputMethodManager;
	private Button mBackBtn;
	private TextView mTitleTextView;
	private EditText mContentEditText;
	private ListView mListView;
	private ChatAdapter mAdapter;
	private Button mTitleRightBtn;
	private ImageButton mSendOrAudioSwitchBtn;
	private ImageButton mFaceBtn;
	private ImageButton mPlusBtn;
	private Button mRecordBtn;
	private View mFooterView;
	private ViewPager mFacesViewPager;
	private View mFacesViewPagerIndexPanel;
	private Activity mActivity;
	private View mPlusContentView;
	private ImageButton mChoosePhotoBtn;
	private ImageButton mTakePhotoBtn;
	private VoiceRecordDialog mVoiceRecordDialog;
	/**
	 * History of the current team. Its change action keys mTeamMsgAddObserver's subscription, and
	 * its index order runs opposite to the list rows: history index 0 is the last row.
	 */
	private TeamChatHistory mTeamChatMsgHistory;
	/**
	 * Observers of mTeamChatMsgHistory and of the group photos, subscribed while the view is
	 * attached.
	 */
	private Observer mTeamMsgAddObserver, mBitmapObserver, mBitmapProgressObserver;
	/**
	 * Resource ids filled by initIDs and read by index elsewhere: 24 send/voice button, 25 back,
	 * 26 plus, 27 face, 28 choose photo, 29 take photo, 30 title right button, 31 root layout.
	 * Entries 6 and 14 are the left and right content text views, and 8 to 10 are the left image
	 * progress, mask and image. Inserting an entry shifts every later index.
	 */
	private ArrayList ids;
	/**
	 * Defaults to false, so the title bar stays hidden unless an XML attribute or
	 * setTitleBarVisible turns it on; initCtrls applies the value.
	 */
	private boolean mTitleBarVisible = false;
	/** 是否显示左上角主头像 */
	private boolean mUserMainPhotoVisible = true;
	/** 左上角主头像圆角的尺寸 */
	private int mUserMainPhotoCornerRadius = 0;
	/** 是否显示用户昵称 */
	private boolean mUserNameVisible = true;
	/** 每条消息允许显示的最大GIF总数量。 */
	private int mMaxGifCountInMessage = DEFAULTDISPLAYMAXGIFNUMINMESSAGE;

	private EmotionManager mEmotionManager;
	private EmojiTextRenderer mGifEmotionUtils;
	/**
	 * Keyboard height in pixels, measured once by the resize listener. A value of 0 means not yet
	 * known and makes reCountListHeight do nothing.
	 */
	private int mKeyboardHeight;
	/** 行为事件 */
	private ActionEvent mActionEvent = new ActionEvent() {
		// Closes whatever input is open; the object is passed to ChatAdapter and also called on
		// every touch-down on the list. FACE falls through into PLUS, so both hide the footer and
		// reset the state to NOTHING. TEXT only hides the keyboard, and AUDIO leaves the voice bar
		// showing.
		@Override
		public void hideAnyInput(View v) {
			switch (mInputState) {
			case INPUT_STATE_NOTHING:
				return;
			case INPUT_STATE_TEXT:
				mInputMethodManager.hideSoftInputFromWindow(v.getWindowToken(),
						0);
				break;
			case INPUT_STATE_FACE:
				mEmotionManager.hideEmotionPanel();
			case INPUT_STATE_PLUS:
				mFooterView.setVisibility(View.GONE);
				mInputState = INPUT_STATE_NOTHING;
				break;
			case INPUT_STATE_AUDIO:
				EmojiTextRenderer.logError();
				return;
			default:
				break;
			}
		}
	};

	private static final int CHOOSE_PHOTO = 0;
	private static final int TAKE_PHOTO = 1;
	public static final int MSG_SEND_EMOTION = 4;
	public static final int MSG_SEND_CLASSICAL_EMOTION = 5;
	private Uri mImageUri;
	private TeamMessage entity_team_photo;
	/**
	 * Result that onBackBtnClick hands to the Activity. It is set through setResult and is
	 * otherwise 0 and null, where 0 equals Activity.RESULT_CANCELED.
	 */
	private int resultCode;
	private Intent data;
	private Handler mHandler;
	/**
	 * Spanned copy of the input made by replace. While it is non-null, showNormalMsg inserts
	 * mid-text emoji into it directly instead of rescanning. It is reset to null after sending,
	 * after a delete, after appending at the end and when the emoji panel opens.
	 */
	private SpannableStringBuilder builder;
	/**
	 * Alternation of all emoji names, built on first use by buildPattern and then reused.
	 */
	private Pattern pattern;

	/**
	 * Last scroll state seen by the scroll listener. Together with the visible row range from
	 * onScroll, it drives re-rendering of GIF rows when scrolling stops.
	 */
	private int mScrollState;
	private int mFirstVisibleItem;
	private int mLastVisibleItem;

	public IMGroupChatView(Context context, String groupId) {
		super(context);
		// Constructor for use from code. It requires a non-null Activity context and a group id
		// that passes InputValidator.isValidTeamID once parsed, and otherwise throws. If the team
		// has no history, it returns before any layout is inflated.
		if (context == null) {
			EmojiTextRenderer.logError();
			throw new RuntimeException("context不能为null");
		}
		if (context instanceof Activity == false) {
			EmojiTextRenderer.logError();
			throw new RuntimeException("context必须为Activity 如:MainActivity.this");
		}
		if (!InputValidator.isValidTeamID(EncodingUtil.parseHexLong(groupId))) {
			throw new RuntimeException(InputValidator.getLastError());
		}
		mGroupID = groupId;
		mTeamID = EncodingUtil.parseHexLong(groupId);

		mTeamChatMsgHistory = TeamHistoryStore.getInstance().getChatHistory(
				mTeamID);
		if (mTeamChatMsgHistory == null) {
			EmojiTextRenderer.logError();
			return;
		}
		// The history observer is subscribed before initViews. It therefore checks mAdapter for
		// null, because the adapter is only created after the views.
		mTeamMsgAddObserver = new Observer() {

			@Override
			public void update(Observable observable, Object data) {
				EmojiTextRenderer.logMessage("getNewMsgNotificationKey");
				if (null == mAdapter) {
					return;
				}
				// On a history change the list is redrawn and scrolled to its last row.
				mAdapter.notifyDataSetChanged();
				mListView.setSelection(mAdapter.getCount() - 1);
			}

		};
		NotificationCenter.getInstance().subscribe(
				mTeamChatMsgHistory.getChangeAction(), mTeamMsgAddObserver);

		initViews(context);
		addListeners();
		// mAdapter is still null here, so the adapter is built with the current display flags, the
		// ids list and the GIF renderer made in initViews, and the list is scrolled to its last
		// row.
		if (mAdapter == null) {
			mAdapter = new ChatAdapter(context, mGifEmotionUtils, ids,
					mUserNameVisible, mUserMainPhotoVisible,
					mUserMainPhotoCornerRadius, mActionEvent, mGroupID);
			mListView.setAdapter(mAdapter);
			mListView.setSelection(mAdapter.getCount() - 1);
			mAdapter.setResendClickListener(this);
			mAdapter.setAvatarClickListener(this);
			mAdapter.setHeaderClickListener(this);
		} else {
			mAdapter.setGroupId(mGroupID);
			mListView.setSelection(mAdapter.getCount() - 1);
		}
	}

	/***
	 * 该方法用于切换聊天室，只需要把新的 groupId 传入即可！
	 * 
	 * @param groupId
	 */
	public void setCustomUserID(String groupId) {
		// Switches the view to another group. It validates the id string, re-keys mGroupID and
		// mTeamID, and moves the history observer from the old history's change action to the new
		// one's. It then creates the adapter if none exists, or points the existing one at the new
		// group. An invalid id throws before any state changes; a team without history returns
		// after the old observer has been removed.
		if (!InputValidator.isValidGroupID(groupId)) {
			EmojiTextRenderer.logError();
			throw new RuntimeException(InputValidator.getLastError());

		}
		mGroupID = groupId;
		mTeamID = EncodingUtil.parseHexLong(groupId);
		// With the XML constructor there is no observer and no history yet, so this check is what
		// guards the unsubscribe.
		if (mTeamMsgAddObserver != null) {
			NotificationCenter.getInstance().unsubscribe(
					mTeamChatMsgHistory.getChangeAction(), mTeamMsgAddObserver);
		}
		mTeamChatMsgHistory = TeamHistoryStore.getInstance().getChatHistory(
				mTeamID);
		if (mTeamChatMsgHistory == null) {
			EmojiTextRenderer.logError();
			return;
		}
		mTeamMsgAddObserver = new Observer() {
			@Override
			public void update(Observable observable, Object data) {
				EmojiTextRenderer.logMessage("getNewMsgNotificationKey");
				if (null == mAdapter) {
					EmojiTextRenderer.logError();
					return;
				}
				mAdapter.notifyDataSetChanged();
				mListView.setSelection(mAdapter.getCount() - 1);
			}
		};
		NotificationCenter.getInstance().subscribe(
				mTeamChatMsgHistory.getChangeAction(),mTeamMsgAddObserver);
		if (mAdapter == null) {
			mAdapter = new ChatAdapter(mActivity, mGifEmotionUtils, ids,
					mUserNameVisible, mUserMainPhotoVisible,
					mUserMainPhotoCornerRadius, mActionEvent, mGroupID);
			mListView.setAdapter(mAdapter);
			mAdapter.setResendClickListener(this);
			mAdapter.setAvatarClickListener(this);
			mAdapter.setHeaderClickListener(this);
		} else {
			mAdapter.setGroupId(mGroupID);
		}
	}

	/**
	 * 设置聊天视图标题的显示/隐藏。
	 * 
	 * @param v
	 */
	public void setTitleBarVisible(boolean v) {
		// The title bar is found by resource name; GONE also frees its space in the layout.
		if (v) {
			findViewById(
					ResourceIds.getResourceId(mActivity, "id",
							"imchatview_titlebar")).setVisibility(View.VISIBLE);
		} else {
			findViewById(
					ResourceIds.getResourceId(mActivity, "id",
							"imchatview_titlebar")).setVisibility(View.GONE);
		}
		mTitleBarVisible = v;
	}

	/** 是否显示标题栏 */
	public boolean isTitleBarVisible() {
		return mTitleBarVisible;
	}

	/**
	 * 设置是否显示用户左上角的头像。
	 * 
	 * @param v
	 */
	public void setUserMainPhotoVisible(boolean v) {
		mUserMainPhotoVisible = v;
		// Before the adapter exists, only the flag is stored; the adapter is built with the stored
		// value when it is created.
		if (mAdapter != null) {
			mAdapter.setShowAvatar(v);
			mAdapter.notifyDataSetChanged();
		}
	}

	/** 是否显示用户左上角的头像 */
	public boolean isUserMainPhotoVisible() {
		return mUserMainPhotoVisible;
	}

	/**
	 * 设置用户左上角的头像的圆角尺寸。
	 * 
	 * @param v
	 */
	public void setUserMainPhotoCornerRadius(int v) {
		mUserMainPhotoCornerRadius = v;
		if (mAdapter != null) {
			mAdapter.setCornerRadius(v);
			mAdapter.notifyDataSetChanged();
		}
	}

	/** 获取用户左上角的头像的圆角尺寸 */
	public int getUserMainPhotoCornerRadius() {
		return mUserMainPhotoCornerRadius;
	}

	/**
	 * 设置是否显示用户昵称。
	 * 
	 * @param v
	 */
	public void setUserNameVisible(boolean v) {
		mUserNameVisible = v;
		if (mAdapter != null) {
			mAdapter.setShowName(v);
			mAdapter.notifyDataSetChanged();
		}
	}

	/** 是否显示用户昵称。 */
	public boolean isUserNameVisible() {
		return mUserNameVisible;
	}

	/**
	 * 设置每条消息允许显示的最大GIF总数量。
	 * 
	 * @param v
	 */
	public void setMaxGifCountInMessage(int v) {
		// Values of 0 or below throw. A value such as 3 is passed to the renderer's setThreshold
		// if the renderer exists, and is stored as the value initViews builds the renderer with.
		if (v <= 0) {
			throw new RuntimeException("setMaxGifCountInMessage()方法，参数必须大于 0 !");
		}
		if (mGifEmotionUtils != null)
			mGifEmotionUtils.setThreshold(v);
		mMaxGifCountInMessage = v;
	}

	/** 所允许显示的最大GIF总数量。 */
	public int getMaxGifCountInMessage() {
		return mMaxGifCountInMessage;
	}

	public IMGroupChatView(Context context, AttributeSet attrs) {
		// XML inflation path with no default style.
		this(context, attrs, 0);
	}

	public IMGroupChatView(Context context, AttributeSet attrs, int defStyle) {
		// Inflation from XML reads the IMChatView attributes and then builds the views. No group
		// is bound here, so there is no history, history observer or adapter until setCustomUserID
		// is called.
		super(context, attrs, defStyle);
		if ((context instanceof Activity) == false) {
			throw new RuntimeException("context 上下文对象必须为 Activity 级别， 比如： MainActivity.this");
		}
		mActivity = (Activity) context;

		TypedArray typedArray = null;
		try {
			// Attribute indexes are looked up by name through ResourceIds rather than through
			// generated constants.
			typedArray = context.obtainStyledAttributes(attrs, ResourceIds
					.getResourceArray(mActivity, "styleable", "IMChatView"));
			final int IMChatView_max_gif_count_in_message = ResourceIds
					 .getResourceId(mActivity, "styleable",
							"IMChatView_max_gif_count_in_message");
			// A missing or non-positive attribute falls back to the default of 9; for example, 0
			// becomes 9.
			if (typedArray.hasValue(IMChatView_max_gif_count_in_message)) {
				mMaxGifCountInMessage = typedArray.getInteger(
						IMChatView_max_gif_count_in_message,
						DEFAULTDISPLAYMAXGIFNUMINMESSAGE);
				if (mMaxGifCountInMessage <= 0) { // 保证此值不超出范围值
					mMaxGifCountInMessage = DEFAULTDISPLAYMAXGIFNUMINMESSAGE;
				}
			} else {
				mMaxGifCountInMessage = DEFAULTDISPLAYMAXGIFNUMINMESSAGE;
			}

			final int IMChatView_title_bar_visible = ResourceIds
					.getResourceId(mActivity, "styleable",
							"IMChatView_title_bar_visible");
			if (typedArray.hasValue(IMChatView_title_bar_visible)) {
				mTitleBarVisible = typedArray.getBoolean(
						IMChatView_title_bar_visible, mTitleBarVisible);
			}

			final int IMChatView_main_photo_visible = ResourceIds
					 .getResourceId(
							mActivity, "styleable",
							"IMChatView_main_photo_visible");
			if (typedArray.hasValue(IMChatView_main_photo_visible)) {
				mUserMainPhotoVisible = typedArray.getBoolean(
						IMChatView_main_photo_visible, mUserMainPhotoVisible);
			}

			final int IMChatView_main_photo_corner_radius = ResourceIds
					.getResourceId(mActivity, "styleable",
							"IMChatView_main_photo_corner_radius");
			if (typedArray.hasValue(IMChatView_main_photo_corner_radius)) {
				mUserMainPhotoCornerRadius = typedArray.getDimensionPixelSize(
						IMChatView_main_photo_corner_radius,
						mUserMainPhotoCornerRadius);
			}
		} finally {
			// The TypedArray is recycled in finally, so it is released even if an attribute lookup
			// throws.
			if (typedArray != null) {
				typedArray.recycle();
			}
		}

		initViews(context);
		addListeners();
	}

	private void initIDs() {
		// Builds ids in a fixed order. Entries 22 and 23 are zeros; removing them would shift
		// indexes 24 to 31, which initCtrls and onClick use.
		ids = new ArrayList();
		ids.add(
				ResourceIds.getResourceId(mActivity, "layout",
						"imchatview_item_chatting"));
		ids.add(
				ResourceIds
						.getResourceId(mActivity, "id", "chatting_item_system"));
		ids.add(
				ResourceIds.getResourceId(mActivity, "id",
						"chatting_item_system_content"));
		ids.add(ResourceIds.getResourceId(mActivity, "id",
				"chatting_item_left_userhead"));
		ids.add(
				ResourceIds.getResourceId(mActivity, "id",
						"chatting_item_left_addon"));
		ids.add(ResourceIds.getResourceId(mActivity, "id",
				"chatting_item_left_username"));
		ids.add(
				ResourceIds.getResourceId(mActivity, "id",
						"chatting_item_left_content"));
		ids.add(
				ResourceIds.getResourceId(mActivity, "id",
						"content_left_image_root"));
		ids.add(
				ResourceIds.getResourceId(mActivity, "id",
						"content_left_image_progress"));
		ids.add(
				ResourceIds
						.getResourceId(mActivity, "id", "content_left_image_mask"));
		ids.add(
				ResourceIds.getResourceId(mActivity, "id",
						"content_left_image"));

		ids.add(ResourceIds.getResourceId(mActivity, "id",
				"chatting_item_right_userhead"));
		ids.add(
				ResourceIds.getResourceId(mActivity, "id",
						"chatting_item_right_addon"));
		ids.add(ResourceIds.getResourceId(mActivity, "id",
				"chatting_item_right_username"));
		ids.add(
				ResourceIds.getResourceId(mActivity, "id",
						"chatting_item_right_content"));
		ids.add(
				ResourceIds.getResourceId(mActivity, "id",
						"content_right_image_root"));
		ids.add(
				ResourceIds.getResourceId(mActivity, "id",
						"content_right_image_progress"));
		ids.add(
				ResourceIds
						.getResourceId(mActivity, "id", "content_right_image_mask"));
		ids.add(
				ResourceIds.getResourceId(mActivity, "id",
						"content_right_image"));
		ids.add(
				ResourceIds.getResourceId(mActivity, "id",
						"chatting_item_right_progress"));
		ids.add(
				ResourceIds
						.getResourceId(mActivity, "id", "chatting_item_left"));

		ids.add(
				ResourceIds
						.getResourceId(mActivity, "id", "chatting_item_right"));
		ids.add(0);
		ids.add(0);
		ids.add(
				ResourceIds.getResourceId(mActivity, "id",
						"imchatview_sendoraudioswtich"));
		ids.add(
				ResourceIds.getResourceId(mActivity, "id", "imchatview_back"));
		ids.add(
				ResourceIds.getResourceId(mActivity, "id", "imchatview_plus"));
		ids.add(
				ResourceIds.getResourceId(mActivity, "id", "imchatview_face"));
		ids.add(ResourceIds.getResourceId(mActivity, "id",
				"imchatview_choosephoto"));
		ids.add(ResourceIds.getResourceId(mActivity, "id",
				"imchatview_takephoto"));
		ids.add(ResourceIds.getResourceId(mActivity, "id",
				"imchatview_titlebarright"));
		ids.add(ResourceIds.getResourceId(mActivity, "id",
				"imchatview_root"));
	}

	private void initCtrls() {
		// Looks up child views in the inflated layout, so it must run after inflation and initIDs.
		// It applies mTitleBarVisible, which the XML constructor may have read from attributes.
		if (mTitleBarVisible) {
			findViewById(
					ResourceIds.getResourceId(mActivity, "id",
							"imchatview_titlebar")).setVisibility(View.VISIBLE);
		} else {
			findViewById(
					ResourceIds.getResourceId(mActivity, "id",
							"imchatview_titlebar")).setVisibility(View.GONE);
		}

		mBackBtn = (Button) findViewById((Integer) ids.get(25));
		mTitleTextView = (TextView) findViewById(ResourceIds.getResourceId(
				mActivity, "id", "imchatview_title"));
		mTitleRightBtn = (Button) findViewById((Integer) ids.get(30));
		mListView = (ListView) findViewById(ResourceIds.getResourceId(mActivity,
				"id", "imchatview_listview"));

		mFaceBtn = (ImageButton) findViewById((Integer) ids.get(27));
		mPlusBtn = (ImageButton) findViewById((Integer) ids.get(26));

		mContentEditText = (EditText) findViewById(ResourceIds.getResourceId(
				mActivity, "id", "imchatview_edittext"));
		mContentEditText.requestFocus();
		mSendOrAudioSwitchBtn = (ImageButton) findViewById((Integer) ids
				.get(24));
		mRecordBtn = (Button) findViewById(ResourceIds.getResourceId(mActivity,
				"id", "imchatview_record"));
		mFooterView = findViewById(ResourceIds.getResourceId(mActivity, "id",
				"imchatview_footer"));
		mFacesViewPager = (ViewPager) findViewById(ResourceIds.getResourceId(
				mActivity, "id", "imchatview_facesviewpager"));
		mFacesViewPagerIndexPanel = findViewById(ResourceIds.getResourceId(
				mActivity, "id", "imchatview_facesindexpanel"));
		mPlusContentView = findViewById(ResourceIds.getResourceId(mActivity,
				"id", "imchatview_pluscontent"));
		mChoosePhotoBtn = (ImageButton) findViewById((Integer) ids.get(28));
		mTakePhotoBtn = (ImageButton) findViewById((Integer) ids.get(29));

		mResizeLayout = (ResizeLayout) findViewById((Integer) ids.get(31));
		// Measures the keyboard once. The first time the root shrinks from a non-zero size, the
		// drop is taken as the keyboard height: for example, a height change from 1800 to 1000
		// gives 800. Resizes after a height is known are ignored.
		mResizeLayout
				.setOnResizeListener(new ResizeLayout.OnResizeListener() {
					@Override
					public void OnResize(int w, int h, int oldw, int oldh) {
						if (mKeyboardHeight > 0) {
							return;
						}
						if (oldw != 0 && oldh != 0 && h < oldh) {
							mKeyboardHeight = oldh - h;
							reCountListHeight();
						}
					}
				});
	}

	private void reCountListHeight() {
		// Sets the footer, which holds the emoji and plus panels, to the measured keyboard height,
		// so a panel opened in place of the keyboard takes the same height. It does nothing before
		// the height is known.
		if (mKeyboardHeight <= 0) {
			return;
		}
		ViewGroup.LayoutParams lp = mFooterView.getLayoutParams();
		lp.height = mKeyboardHeight;
		mFooterView.setLayoutParams(lp);
	}

	private void initListeners() {
		// Every button routes to onClick, which dispatches on the view id.
		mSendOrAudioSwitchBtn.setOnClickListener(this);
		mBackBtn.setOnClickListener(this);
		mPlusBtn.setOnClickListener(this);
		mFaceBtn.setOnClickListener(this);
		mChoosePhotoBtn.setOnClickListener(this);
		mTakePhotoBtn.setOnClickListener(this);
		mTitleRightBtn.setOnClickListener(this);
	}

	private void initViews(Context context) {
		// Order matters here. The layout is inflated into this view before initIDs and initCtrls
		// look up ids in it. The emoji manager is given the Handler returned by getHandler, whose
		// messages go to processHandlerMessage. The GIF renderer takes the current
		// mMaxGifCountInMessage.
		if ((context instanceof Activity) == false) {
			throw new RuntimeException("context 上下文对象必须为 Activity 级别， 比如： MainActivity.this");
		}
		mActivity = (Activity) context;
		// Paired with MediaHelper.clearContext in onDetachedFromWindow.
		MediaHelper.setContext(mActivity);
		LayoutInflater.from(context).inflate(
				 ResourceIds.getResourceId(context,
						"layout", "imchatview"), this);
		initIDs();
		mInputMethodManager = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		initCtrls();
		initListeners();
		mEmotionManager = new EmotionManager(mActivity, mFacesViewPager,
				mFacesViewPagerIndexPanel, getHandler());
		mGifEmotionUtils = new EmojiTextRenderer(mMaxGifCountInMessage);
		if (null != mEmotionManager) {
			EmojiTextRenderer.logMessage("mEmotionManager != null");
		}

	}

	/***
	 * 设置聊天视图标题
	 * 
	 * @param title
	 *            标题
	 */
	public void setChatRoomTitle(String title) {
		mTitleTextView.setText(title);
	}

	protected String getChatRoomTitle() {
		return mTitleTextView.getText().toString();
	}

	/**
	 * 点击处理事件
	 */
	@Override
	public void onClick(View v) {
		// Dispatches by comparing the clicked id with entries 24 to 29 of ids. Other ids,
		// including 30, 31, 3 and 11, lead to no action.
		final int id = v.getId();
		if (id == (Integer) ids.get(24)) {
			onSendOrSwithAudioBtnClick(v);
		} else if (id == (Integer) ids.get(25)) {
			onBackBtnClick(v);
		} else if (id == (Integer) ids.get(26)) {
			onPlusBtnClick(v);
		} else if (id == (Integer) ids.get(27)) {
			onFaceBtnClick(v);
		} else if (id == ((Integer) ids.get(28))) {
			onChoicePhotoBtnClick(v);
		} else if (id == ((Integer) ids.get(29))) {
			onTakePhotoBtnClick(v);
		} else if (id != (Integer) ids.get(30) && id != (Integer) ids.get(31)
				&& id != (Integer) ids.get(3) && id != (Integer) ids.get(11)) {
			ids.get(12);
		}
	}

	/**
	 * 发送文本，或在没有文本时切换语音
	 */
	private void onSendOrSwithAudioBtnClick(View v) {
		// The button doubles as send and voice switch: non-empty text is sent, and empty text
		// opens the voice bar. The send call gets the plain string, so emoji image spans go out as
		// their names. The box is cleared and builder dropped so the old spans are not reused.
		String content = mContentEditText.getText().toString();

		if (content.length() > 0) {

			mContentEditText.setText("");
			builder = null;
			IMMyselfGroup.sendText(mGroupID,
					content,
					new IMMyself.OnActionListener() {
						public void onSuccess() {

						}

						public void onFailure(String errorCode) {
							// Only error code "102" is shown to the user; other failures stay
							// silent.
							if (errorCode.equals("102")) {
								Toast.makeText(mActivity, "对方还没有安装最近版本，赞不能收到消息",
										Toast.LENGTH_LONG).show();
							}
						}
					});
		} else {
			onSwitchAudioBtnClick(v);
		}
	}

	/**
	 * 返回
	 */
	private void onBackBtnClick(View v) {
		// Hides the keyboard, then finishes the Activity with the result stored by setResult,
		// which is 0 and null if never set.
		mInputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
		mActivity.setResult(this.resultCode, this.data);
		mActivity.finish();
	}

	/**
	 * 点击加号：
	 * 
	 * 切换更多面板
	 */
	private void onPlusBtnClick(View v) {
		// A second tap closes the plus panel. Otherwise the current input is closed first. From
		// TEXT, the window is switched to ADJUST_PAN, the footer is sized to the keyboard and the
		// keyboard is hidden. From AUDIO, the voice bar is swapped back for the text box. The face
		// and plus panels share mFooterView, so only their contents are toggled.
		if (INPUT_STATE_PLUS == mInputState) {
			mFooterView.setVisibility(View.GONE);
			mInputState = INPUT_STATE_NOTHING;
			return;
		}
		switch (mInputState) {
		case INPUT_STATE_NOTHING:
			mFooterView.setVisibility(View.VISIBLE);
			mFacesViewPager.setVisibility(View.GONE);
			mPlusContentView.setVisibility(View.VISIBLE);
			break;
		case INPUT_STATE_TEXT:
			mFooterView.setVisibility(View.VISIBLE);
			mFacesViewPager.setVisibility(View.GONE);
			mPlusContentView.setVisibility(View.VISIBLE);
			mActivity.getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
			reCountListHeight();
			mInputMethodManager.hideSoftInputFromWindow(mFooterView.getWindowToken(), 0);
			break;
		case INPUT_STATE_FACE:
			mEmotionManager.hideEmotionPanel();
			mFacesViewPager.setVisibility(View.GONE);
			mPlusContentView.setVisibility(View.VISIBLE);
			break;
		case INPUT_STATE_AUDIO:
			// From AUDIO, onSwitchAudioBtnClick restores the text box and sets TEXT, which the end
			// of this method replaces with PLUS.
			onSwitchAudioBtnClick(mSendOrAudioSwitchBtn);
			mFooterView.setVisibility(View.VISIBLE);
			mFacesViewPager.setVisibility(View.GONE);
			mPlusContentView.setVisibility(View.VISIBLE);
			break;
		case INPUT_STATE_PLUS:
			EmojiTextRenderer.logError();
			break;
		default:
			EmojiTextRenderer.logError();
			break;
		}
		mInputState = INPUT_STATE_PLUS;
	}
	
	/**
	 * 点击表情按钮
	 */
	private void onFaceBtnClick(View v) {
		// Mirrors onPlusBtnClick for the emoji panel. A second tap closes it. Otherwise the
		// previous input is closed, the plus content hidden and the pager shown, then the emotion
		// manager shows its panel. builder is dropped so the next insertion rescans the text.
		if (mInputState == INPUT_STATE_FACE) {
			mEmotionManager.hideEmotionPanel();
			mFooterView.setVisibility(View.GONE);
			mInputState = INPUT_STATE_NOTHING;
			return;
		}
		switch (mInputState) {
		case INPUT_STATE_NOTHING:
			mPlusContentView.setVisibility(View.GONE);
			mFacesViewPager.setVisibility(View.VISIBLE);
			mFooterView.setVisibility(View.VISIBLE);
			break;
		case INPUT_STATE_TEXT:
			mPlusContentView.setVisibility(View.GONE);
			mFacesViewPager.setVisibility(View.VISIBLE);
			mFooterView.setVisibility(View.VISIBLE);
			mActivity.getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
			reCountListHeight();
			mInputMethodManager.hideSoftInputFromWindow(mFooterView.getWindowToken(), 0);
			break;
		case INPUT_STATE_FACE:
			EmojiTextRenderer.logError();
			break;
		case INPUT_STATE_AUDIO:
			onSwitchAudioBtnClick(mSendOrAudioSwitchBtn);
			mPlusContentView.setVisibility(View.GONE);
			mFacesViewPager.setVisibility(View.VISIBLE);
			mFooterView.setVisibility(View.VISIBLE);
			break;
		case INPUT_STATE_PLUS:
			mPlusContentView.setVisibility(View.GONE);
			mFacesViewPager.setVisibility(View.VISIBLE);
			mFooterView.setVisibility(View.VISIBLE);
			break;
		default:
			EmojiTextRenderer.logError();
			break;
		}
		mEmotionManager.showEmotionPanel();
		mInputState = INPUT_STATE_FACE;
		builder = null;
	}

	/**
	 * 选择相册
	 */
	private void onChoicePhotoBtnClick(View v) {
		// The picked image comes back through onActivityResult with request code CHOOSE_PHOTO.
		MediaHelper.pickImage(mActivity, CHOOSE_PHOTO);
	}

	/**
	 * 打开相机
	 */
	private void onTakePhotoBtnClick(View v) {
		// The target uri is kept in mImageUri because the TAKE_PHOTO branch of onActivityResult
		// reads the picture from it rather than from the returned Intent.
		mImageUri = MediaHelper.createImageUri();
		MediaHelper.captureImageToUri(mActivity, mImageUri, TAKE_PHOTO);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A View gets no activity results of its own, so the host Activity must forward them here.
		// A pick needs only a non-null Intent, while a camera shot needs RESULT_OK. Exceptions
		// raised while building or sending the photo are caught and dropped.
		try {
			switch (requestCode) {
			case CHOOSE_PHOTO:
				if (data != null) {
					showPhotoMessage(data.getData());
				}
				break;
			case TAKE_PHOTO:
				if (resultCode == Activity.RESULT_OK) {
					showPhotoMessage(mImageUri);
				}
				break;
			}
		} catch (Exception e) {
		}
	}

	private void showPhotoMessage(Uri data) {
		// Resolves the uri to a file path, reads the image size, then decodes a downscaled bitmap
		// and sends it to the group.
		String uri = MediaHelper.getFilePathFromUri(mActivity, data);
		BitmapFactory.Options options = new BitmapFactory.Options();
		// This first decode only fills outWidth and outHeight and allocates no pixels. The real
		// decode below runs after the flag is cleared.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(uri, options);
		// Time in whole seconds, passed as the message id of the cache entry.
		long time = System.currentTimeMillis() / 1000;
		entity_team_photo = TeamMessageCache.getInstance().obtainByMsgId(mTeamID,
				time);
		entity_team_photo.flagged = false;
		entity_team_photo.resultCode = 1;
		entity_team_photo.type = TeamMessageType.Photo;
		Map<String, Object> info = new HashMap<String, Object>();
		// Downscale factor: four times the pixel count divided by 262144, then its square root,
		// with a minimum of 1. For example, 2000 by 1500 gives 12000000 / 262144 = 45; the square
		// root makes 6, so the recorded width and height are 333 and 250. Small images give 0 and
		// fall back to 1.
		int count = (options.outWidth * options.outHeight * 4) / 262144;
		int sampleSize = (int) Math.sqrt(count);
		sampleSize = sampleSize == 0 ? 1 : sampleSize;
		info.put("width", options.outWidth / sampleSize);
		info.put("height", options.outHeight / sampleSize);
		info.put("small_height", 300);
		info.put("small_width", 300);
		info.put("percent", 0);
		info.put("uri", uri);
		options.inSampleSize = sampleSize == 0 ? 1 : sampleSize;
		options.inJustDecodeBounds = false;
		// Second decode, with pixels this time and the sample size applied.
		Bitmap bitmap = BitmapFactory.decodeFile(uri, options);
		IMMyselfGroup.sendBitmap(bitmap, mGroupID, 30L,
				new IMMyself.OnActionProgressListener() {

					@Override
					public void onSuccess() {
					}

					@Override
					public void onFailure(String errorCode) {
						if (errorCode.equals("102")) {
							Toast.makeText(mActivity, "对方还没有安装最近版本，赞不能收到消息",
									Toast.LENGTH_LONG).show();
						}
					}

					@Override
					public void onProgress(double percentage) {

					}
				});
	}

	public void setResult(int resultCode, Intent data) {
		// Only stores the values; they take effect when the back button finishes the Activity.
		this.resultCode = resultCode;
		this.data = data;
	}

	/**
	 * 点击切换语音
	 */
	public void onSwitchAudioBtnClick(View v) {
		// Toggles between the voice bar and the text box. v must be the ImageButton whose icon is
		// swapped; otherwise nothing happens. From AUDIO it restores the text box, shows the
		// keyboard and sets TEXT. From any other state it closes that input, then shows the record
		// button with the keyboard icon and sets AUDIO.
		if (!(v instanceof ImageButton)) {
			EmojiTextRenderer.logError();
			return;
		}
		ImageButton ibtn = ((ImageButton) v);
		if (mInputState == INPUT_STATE_AUDIO) {
			mRecordBtn.setVisibility(View.GONE);
			mContentEditText.setVisibility(View.VISIBLE);
			ibtn.setImageDrawable(getResources().getDrawable(
					ResourceIds.getResourceId(mActivity, "drawable",
							"chatting_setmode_voice_btn_normal")));
			mInputMethodManager.showSoftInput(mContentEditText, 0);
			mContentEditText.requestFocus();
			mInputState = INPUT_STATE_TEXT;
			return;
		} else {
			switch (mInputState) {
			case INPUT_STATE_NOTHING:
				break;
			case INPUT_STATE_TEXT:
				mInputMethodManager.hideSoftInputFromWindow(v.getWindowToken(),
						0);
				break;
			case INPUT_STATE_FACE:
				mEmotionManager.hideEmotionPanel();
				mFooterView.setVisibility(View.GONE);
				break;
			case INPUT_STATE_AUDIO:
				EmojiTextRenderer.logError();
				break;
			case INPUT_STATE_PLUS:
				mFooterView.setVisibility(View.GONE);
				break;
			default:
				EmojiTextRenderer.logError();
				break;
			}
		}

		mContentEditText.setVisibility(View.GONE);
		mRecordBtn.setVisibility(View.VISIBLE);
		ibtn.setImageDrawable(getResources().getDrawable(
				ResourceIds.getResourceId(mActivity, "drawable",
						"chatting_setmode_keyboard_btn_normal")));
		mInputState = INPUT_STATE_AUDIO;
	}

	public Handler getHandler() {
		// Overrides View.getHandler, so callers get this lazily created main-looper Handler rather
		// than the window's. The second check under the lock creates it once. Every message goes
		// to processHandlerMessage.
		if (mHandler == null) {
			synchronized (IMGroupChatView.this) {
				if (mHandler == null) {
					mHandler = new Handler(mActivity.getMainLooper()) {
						@Override
						public void handleMessage(Message msg) {
							processHandlerMessage(msg);
						}
					};
				}
			}
		}
		return mHandler;
	}

	public void processHandlerMessage(Message msg) {
		// Only MSG_SEND_CLASSICAL_EMOTION is handled, with the emoji name in obj. MSG_SEND_EMOTION
		// and other codes are ignored.
		switch (msg.what) {
		case MSG_SEND_CLASSICAL_EMOTION:
			String emojiName = (String) msg.obj;
			showNormalMsg(emojiName);
			break;
		default:
			break;
		}
	}

	private void showNormalMsg(String emojiName) {
		// Inserts an emoji name at the cursor as an image span. A name starting with "[DEL]" is
		// sent instead as a key-down/key-up pair, so the EditText handles it as a backspace.
		int index = mContentEditText.getSelectionStart();
		if (!mContentEditText.isFocused()) {
			mContentEditText.requestFocus();
		}
		mContentEditText.setCursorVisible(true);
		if (emojiName.startsWith("[DEL]")) {
			KeyEvent downOnly = new KeyEvent(KeyEvent.ACTION_DOWN,
					KeyEvent.KEYCODE_DEL);
			KeyEvent upOnly = new KeyEvent(KeyEvent.ACTION_UP,
					KeyEvent.KEYCODE_DEL);
			mContentEditText.onKeyDown(KeyEvent.KEYCODE_DEL, downOnly);
			mContentEditText.onKeyUp(KeyEvent.KEYCODE_DEL, upOnly);
			builder = null;
		} else {
			Editable et = mContentEditText.getEditableText();
			// If there is no cursor, or it sits at the end, a spanned copy of the name is
			// appended. A name with no cached bitmap inserts nothing; the bitmap is found by
			// mapping the name through getFaceNameMap, then looking it up in bitmapCache.
			if (index < 0 || index >= et.length()) {
				Bitmap bitmap = (Bitmap) EmoticonLoader.bitmapCache.get(
						EmoticonLoader.getFaceNameMap().get(emojiName));
				if (bitmap == null) {
					return;
				}
				ImageSpan span = new ImageSpan(mActivity, bitmap);
				SpannableString ss = new SpannableString(emojiName);
				// Text typed at either edge does not extend the image span.
				ss.setSpan(span, 0, emojiName.length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				mContentEditText.append(ss);
				builder = null;
			} else {
				// First mid-text insertion: the plain name is inserted, then the whole text is
				// rebuilt through replace, which spans every emoji name and stores the result in
				// builder. For example, cursor 2 with a 4-character name leaves the cursor at 6.
				if (builder == null) {
					et.insert(index, emojiName);
					mContentEditText.setText(replace(mContentEditText.getText()));
					// 设置下一次要插入的坐标，当前坐标加上插入的文字长度
					mContentEditText.setSelection(index + emojiName.length());
				} else {
					// Later mid-text insertions edit builder directly and span only the new name.
					Bitmap bitmap = (Bitmap) EmoticonLoader.bitmapCache.get(
							EmoticonLoader.getFaceNameMap().get(emojiName));
					if (bitmap == null) {
						return;
					}
					ImageSpan span = new ImageSpan(mActivity, bitmap);
					builder.insert(index, emojiName);
					builder.setSpan(span, index, index + emojiName.length(),
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					mContentEditText.setText(builder);
					mContentEditText.setSelection(index + emojiName.length());
				}
			}
		}
	}

	private Pattern buildPattern() {
		// Joins every emoji name except "[DEL]" entries into one group of alternatives, quoting
		// each so that brackets match literally. The final '|' is overwritten with ')'; for
		// example, names A and B give (\QA\E|\QB\E). The capacity argument is only an initial
		// size.
		StringBuilder patternString = new StringBuilder(EmoticonLoader
				.getFaceNameMap().size() * 3);

		patternString.append('(');
		for (String key : (Set<String>) EmoticonLoader.getFaceNameMap().keySet()) {
			if (key.startsWith("[DEL]")) {
				continue;
			}
			patternString.append(Pattern.quote(key));
			patternString.append('|');
		}
		patternString.replace(patternString.length() - 1,
				patternString.length(), ")");

		return Pattern.compile(patternString.toString());
	}

	private CharSequence replace(CharSequence text) {
		try {
			// Copies text into a new builder, stored in the field, and attaches an image span over
			// each emoji name that has a cached bitmap. Names without a bitmap stay plain text. If
			// anything throws, including building the pattern, the original text is returned.
			builder = new SpannableStringBuilder(text);
			if (pattern == null) {
				pattern = buildPattern();
			}

			Matcher matcher = pattern.matcher(text);
			while (matcher.find()) {
				String k = matcher.group();
				String drawableName = (String) EmoticonLoader.getFaceNameMap().get(k);
				Bitmap bitmap = (Bitmap) EmoticonLoader.bitmapCache
						.get(drawableName);
				if (bitmap != null) {
					ImageSpan span = new ImageSpan(mActivity, bitmap);
					builder.setSpan(span, matcher.start(), matcher.end(),
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}
			return builder;
		} catch (Exception e) {
		}
		return text;
	}

	private View getViewByPosition(int pos, ListView listView) {
		// Returns the on-screen row for pos. For an off-screen pos it returns a row newly built by
		// the adapter, which is not attached to the list, so changes made to it are not displayed.
		// For example, first visible position 10 with 5 children covers 10 to 14, and pos 12 is
		// child 2.
		final int firstListItemPosition = listView.getFirstVisiblePosition();
		final int lastListItemPosition = firstListItemPosition
				+ listView.getChildCount() - 1;

		if (pos < firstListItemPosition || pos > lastListItemPosition) {
			return listView.getAdapter().getView(pos, null, listView);
		} else {
			final int childIndex = pos - firstListItemPosition;
			return listView.getChildAt(childIndex);
		}
	}

	private void updataScreenGif(int startPosition, int endPosition) {
		// Re-renders emoji text in the given visible rows after scrolling stops. Row i maps to
		// history index size - 1 - i. Only Normal messages whose json holds both '{' and '}' are
		// redrawn: in the left content view when flagged, otherwise in the right one. A missing
		// message ends the loop.
		for (int i = startPosition; i <= endPosition; i++) {
			TeamMessage message = mTeamChatMsgHistory.getMessageAt(
					mTeamChatMsgHistory.messageKeys.size() - 1 - i);
			if (message == null) {
				EmojiTextRenderer.logError();
				return;
			}
			if (message instanceof TeamMessage == false) {
				EmojiTextRenderer.logError();
				return;
			}
			if (message.type == TeamMessageType.Normal) {
				if (message.json.indexOf("}") != -1
						&& message.json.indexOf("{") != -1) {
					View convertView = getViewByPosition(i, mListView);
					if (convertView == null) {
						continue;
					}
					int textviewid = 0;
					if (message.flagged) {
						textviewid = (Integer) ids.get(6);
					} else {
						textviewid = (Integer) ids.get(14);
					}
					TextView tv_content = (TextView) convertView
							.findViewById(textviewid);
					mGifEmotionUtils.setEmojiText(tv_content,
							message.json, mHandler);
				}
			}
		}
	}

	/**
	 * Subscribes the observers again after onDetachedFromWindow. The constructor or
	 * setCustomUserID may have subscribed them already, so each is unsubscribed first.
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (mTeamMsgAddObserver != null) {
			NotificationCenter.getInstance().unsubscribe(
					mTeamChatMsgHistory.getChangeAction(), mTeamMsgAddObserver);
			NotificationCenter.getInstance().subscribe(
					mTeamChatMsgHistory.getChangeAction(), mTeamMsgAddObserver);
		}
		// Both bitmap observers are created together in addListeners, so one null check covers
		// both.
		if (mBitmapObserver != null) {
			NotificationCenter.getInstance().unsubscribe("IMReceiveBitmapFromGroup", mBitmapObserver);
			NotificationCenter.getInstance().subscribe("IMReceiveBitmapFromGroup", mBitmapObserver);
			NotificationCenter.getInstance().unsubscribe("IMReceiveBitmapProgressFromGroup", mBitmapProgressObserver);
			NotificationCenter.getInstance().subscribe("IMReceiveBitmapProgressFromGroup", mBitmapProgressObserver);
		}
	}

	/**
	 * Unsubscribes the observers and the rows until the view is attached again, releases the media
	 * context and all GIF resources, and closes whichever input is open, so nothing stays bound to
	 * the finished Activity.
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (mTeamMsgAddObserver != null) {
			NotificationCenter.getInstance().unsubscribe(
					mTeamChatMsgHistory.getChangeAction(), mTeamMsgAddObserver);
		}
		NotificationCenter.getInstance().unsubscribe("IMReceiveBitmapFromGroup", mBitmapObserver);
		NotificationCenter.getInstance().unsubscribe("IMReceiveBitmapProgressFromGroup", mBitmapProgressObserver);
		if (mAdapter != null) {
			mAdapter.releaseObservers();
		}
		MediaHelper.clearContext();
		// onAttachedToWindow does not create a new renderer after this release.
		mGifEmotionUtils.releaseAll();
		// FACE falls through to PLUS, and both hide the footer. mInputState itself is left
		// unchanged.
		switch (mInputState) {
		case INPUT_STATE_NOTHING:
			break;
		case INPUT_STATE_TEXT:
			mInputMethodManager.hideSoftInputFromWindow(
					mContentEditText.getWindowToken(), 0);
			break;
		case INPUT_STATE_FACE:
			mEmotionManager.hideEmotionPanel();
		case INPUT_STATE_PLUS:
			mFooterView.setVisibility(View.GONE);
			break;
		case INPUT_STATE_AUDIO:
			mFooterView.setVisibility(View.GONE);
			break;
		default:
			break;
		}
	}

	/**
	 * 添加事件
	 */
	private void addListeners() {
		// Any touch-down on the list closes the open input. Returning false leaves scrolling and
		// item clicks to the list.
		mListView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					mActionEvent.hideAnyInput(v);
					break;
				default:
					break;
				}
				return false;
			}
		});
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Reacts only when the state changes. Idle re-renders the rows recorded by
				// onScroll, a finger drag stops all animations, and a fling only updates the
				// renderer's mode.
				if (mScrollState != scrollState) {
					mScrollState = scrollState;
					mGifEmotionUtils.setMode(mScrollState);
					if (mScrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
						updataScreenGif(mFirstVisibleItem, mLastVisibleItem);
					} else if (mScrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
						mGifEmotionUtils.stopAllAnimations();
					}
				}
			}

			@Override
			public void onScroll(AbsListView listView, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Inclusive visible range: first item 3 with 5 visible gives rows 3 to 7.
				mFirstVisibleItem = firstVisibleItem;
				mLastVisibleItem = firstVisibleItem + visibleItemCount - 1;
			}

		});

		/**
		 * RecordButton的触摸事件
		 */
		mRecordBtn.setOnTouchListener(new View.OnTouchListener() {
			// Touch state for one press: the last finger position, and the button's visible bounds
			// in its own coordinates, taken on down.
			private float mLastX;
			private float mLastY;
			private Rect mRect;

			public boolean onTouch(View v, MotionEvent event) {
				// On down it records bounds and position, shows the pressed look, creates the
				// dialog once with this view as its error listener, and then starts recording. If
				// recording cannot start, the dialog is not shown.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// down...
					mRect = new Rect();
					mRecordBtn.getLocalVisibleRect(mRect);
					mLastX = event.getX();
					mLastY = event.getY();
					mRecordBtn.setText(mActivity.getString(ResourceIds
							.getResourceId(mActivity, "string", "str_voice_up")));
					mRecordBtn
							.setBackground(getResources()
									.getDrawable(
											ResourceIds.getResourceId(mActivity,
													"drawable",
													"chatting_send_btn_bg_pressed")));
					if (mVoiceRecordDialog == null) {
						mVoiceRecordDialog = new VoiceRecordDialog(mActivity,
								ResourceIds.getResourceId(mActivity,
										"style", "custom_dialog_transparent"));
						mVoiceRecordDialog.setRecordErrorListener(IMGroupChatView.this);
					}

					//开始录音
					if (!VoiceRecorder.getInstance().startGroupRecording(mGroupID)) {
						EmojiTextRenderer.logError();
						return false;
					}
					mVoiceRecordDialog.show();
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					// up...
					mRecordBtn.setText(mActivity.getString(ResourceIds
							.getResourceId(mActivity, "string", "str_voice_press")));
					mRecordBtn.setBackground(getResources().getDrawable(ResourceIds.getResourceId(mActivity,"drawable","chatting_send_btn_bg")));
					if (mVoiceRecordDialog != null
							&& mVoiceRecordDialog.isShowing()) {
						mVoiceRecordDialog.finishRecording();
					}
					// The last finger position decides. If it is inside the bounds and the dialog
					// was not cancelled, recording stops and is sent with the current time in
					// seconds; otherwise recording stops without sending.
					if (mRect != null
							&& mRect.contains((int) mLastX, (int) mLastY)
							&& !mVoiceRecordDialog.isCancelled()) {
						long time = System.currentTimeMillis() / 1000;
						if(!VoiceRecorder.getInstance().stopRecording(true, 10, new VoiceRecorder.RecordCallback() {

							@Override
							public void onSendSuccess() {
								
							}

							@Override
							public void onSendFailure(String errorCode) {

							}

							@Override
							public void onRecordSuccess() {
								// A successful recording redraws the list and scrolls to the end.
								mAdapter.notifyDataSetChanged();
								mListView.setSelection(mAdapter.getCount() - 1);
							}

							@Override
							public void onRecordFailure(String errorCode) {
								
							}
						},time)){
							EmojiTextRenderer.logError();
							return false;
						}
					} else {
						IMMyselfGroup.stopRecording(false, 0, null);
					}
					// Cleared so that moves after release no longer change the dialog hint.
					mRect = null;
				} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
					// getX and getY share the button's coordinate frame with mRect, so leaving the
					// button shows the cancel hint and coming back restores the recording hint.
					float currX = event.getX();
					float currY = event.getY();
					mLastX = currX;
					mLastY = currY;
					if (mRect != null) {
						if (mRect.contains((int) currX, (int) currY)) {
							if (mVoiceRecordDialog != null)
								mVoiceRecordDialog.showRecordingHint();
						} else { // is out of the editText...
							if (mVoiceRecordDialog != null)
								mVoiceRecordDialog.showCancelHint();
						}
					}
				}
				// Every branch returns false, so the button's own touch handling still runs.
				return false;
			}
		});
		mContentEditText.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// In TEXT, the touch is left to the EditText for cursor placement. From another
				// state, the open panel is closed, the window is set to ADJUST_RESIZE, the
				// keyboard is forced open, and the touch is consumed, so this first tap only opens
				// the keyboard.
				if (mInputState == INPUT_STATE_TEXT) {
					return false;
				} else {
					switch (mInputState) {
					case INPUT_STATE_NOTHING:
						break;
					case INPUT_STATE_TEXT:
						EmojiTextRenderer.logError();
						break;
					case INPUT_STATE_FACE:
						mEmotionManager.hideEmotionPanel();
					case INPUT_STATE_PLUS:
						mFooterView.setVisibility(View.GONE);
						break;
					case INPUT_STATE_AUDIO:
						EmojiTextRenderer.logError();
						break;
					default:
						break;
					}
				}
				mActivity.getWindow()
						.setSoftInputMode(
								WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
				mInputMethodManager.showSoftInput(mContentEditText,
						InputMethodManager.SHOW_FORCED);
				mInputState = INPUT_STATE_TEXT;
				return true;
			}
		});
		mContentEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Keeps the icon in step with onSendOrSwithAudioBtnClick's choice: non-empty text
				// shows the send icon, empty text the voice icon.
				if (mContentEditText.getText().length() > 0) {
					mSendOrAudioSwitchBtn
							.setImageDrawable(getResources()
									.getDrawable(
											ResourceIds.getResourceId(mActivity,
													"drawable",
													"chatting_setmode_send_btn_normal")));
				} else {
					mSendOrAudioSwitchBtn
							.setImageDrawable(getResources()
									.getDrawable(
											ResourceIds.getResourceId(mActivity,
													"drawable",
													"chatting_setmode_voice_btn_normal")));
				}
				if (mInputState != INPUT_STATE_TEXT) {
					EmojiTextRenderer.logError();
					return;
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		// When a group photo arrives, checks the message type, sender, team, time and file id,
		// then finds its row. It hides the progress and mask and shows the image sized to the
		// bitmap's pixels. The row index reverses the history position: count 10 with position 0
		// gives row 9. ids 8, 9 and 10 are the left image progress, mask and image views.
		NotificationCenter.getInstance().subscribe("IMReceiveBitmapFromGroup",
				mBitmapObserver = new Observer() {

					@Override
					public void update(Observable observable, Object data) {
						if ((data instanceof TeamMessage) == false) {
							EmojiTextRenderer.logError();
							return;
						}
						TeamMessage msg = (TeamMessage) data;
						if (msg.type != TeamMessageType.Photo) {
							EmojiTextRenderer.logError();
							return;
						}
						if (!InputValidator.isValidCustomUserID(msg.userKey)) {
							EmojiTextRenderer.logError();
							return;
						}
						if (msg.teamId == 0) {
							EmojiTextRenderer.logError();
							return;
						}
						if (!InputValidator.isValidGroupID(Long
								.toHexString(msg.teamId))) {
							EmojiTextRenderer.logError();
							return;
						}
						if (msg.time == 0) {
							EmojiTextRenderer.logError();
							return;
						}
						if (msg.type != TeamMessageType.Photo) {
							EmojiTextRenderer.logError();
							return;
						}
						if (!InputValidator.isValidFileID(msg.getFileId())) {
							EmojiTextRenderer.logError();
							return;
						}
						ImageFile photo = ImageCache.getInstance().getImage(
								msg.getFileId());
						// 收到的消息以 "R_" 为键，发出的以 "S_" 为键，否则用本地ID
						int position = mTeamChatMsgHistory.indexOfMessage(msg);
						if (position == -1) {
							EmojiTextRenderer.logError();
							return;
						}

						if (null == mAdapter) {
							return;
						}
						int index = mAdapter.getCount() - position - 1;
						View view = getViewByPosition(index, mListView);
						if (msg.type == null
								|| msg.type.equals(TeamMessageType.Photo) == false) {
							return;
						}
						TextView progressText = (TextView) view
								.findViewById(((Integer) ids.get(8)));
						View maskView = view
								.findViewById(((Integer) ids.get(9)));
						maskView.setVisibility(View.GONE);
						progressText.setVisibility(View.GONE);
						ImageView photoview = (ImageView) view
								.findViewById(((Integer) ids.get(10)));
						RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) photoview
								.getLayoutParams();
						lp.height = photo.getBitmap().getHeight();
						lp.width = photo.getBitmap().getWidth();
						EmojiTextRenderer.logMessage("=== IMGroupVIew  photo.mBitmap 尺寸 ："
								+ " 宽= " + lp.height + "  高=" + lp.width);
						photoview.setLayoutParams(lp);
						photoview.setImageBitmap(photo.getBitmap());

					}

				});
		// While a photo transfer runs, shows the mask and the percentage on its row, found by the
		// same reversed index as above.
		NotificationCenter.getInstance().subscribe("IMReceiveBitmapProgressFromGroup",
				mBitmapProgressObserver = new Observer() {

					@Override
					public void update(Observable observable, Object data) {
						if ((data instanceof TeamMessage) == false) {
							EmojiTextRenderer.logError();
							return;
						}
						TeamMessage msg = (TeamMessage) data;
						// The row is found as for the downloaded image above.
						int position = mTeamChatMsgHistory.indexOfMessage(msg);
						if (position == -1 || null == mAdapter) {
							return;
						}
						View view = getViewByPosition(mAdapter.getCount() - position - 1, mListView);
						TextView percentview = (TextView) view
								.findViewById(((Integer) ids.get(8)));
						view.findViewById(((Integer) ids.get(9))).setVisibility(View.VISIBLE);
						percentview.setVisibility(View.VISIBLE);
						// The progress is a fraction, shown as a whole percent: 0.427 shows as "42%".
						percentview.setText((int) (msg.getJsonBody().optDouble("progress", 0) * 100) + "%");
					}

				});
	}

	@Override
	public void onError(String errorCode) {
		// Called by VoiceRecordDialog as its RecordErrorListener. The dialog exists here, because
		// the listener is only registered right after the dialog is created.
		mVoiceRecordDialog.finishRecording();
	}

	protected Activity getActivity() {
		return mActivity;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes an open emoji or plus panel and returns true, so the Activity does not also
		// handle it. Other states and other keys return false.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:// 监控/拦截/屏蔽返回键：屏蔽也是拦截
			switch (mInputState) {
			case INPUT_STATE_FACE:
				mEmotionManager.hideEmotionPanel();
				mFooterView.setVisibility(View.GONE);
			    mInputState = INPUT_STATE_NOTHING;
			    return true;
			case INPUT_STATE_PLUS:
				mInputState = INPUT_STATE_NOTHING;
				mFooterView.setVisibility(View.GONE);
				return true;
			default:
				return false;
			}
		default:
			break;
		}
		return false;
	}

	/**
	 * Handed to ChatAdapter; mActionEvent implements it with hideAnyInput.
	 */
	public interface ActionEvent {

		void hideAnyInput(View view);

	}

}
