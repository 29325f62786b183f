/*
 * Implements an abstract chat-screen widget that inflates the chat layout and shows a
 * conversation's messages in a ListView through ChatMessageAdapter. It turns typed text,
 * emoticons, held-to-record voice clips and picked or captured photos into message entities, and
 * appends them to mDataArrays with extra row data in mDatakeys. Subclasses supply the history, the
 * sending calls, some click handlers and isMultiChat, which chooses between TeamMessage and
 * UserMessage everywhere. Resource ids are looked up by name and kept in the positional ids list,
 * which onClick, updataScreenGif and the adapter all index. Main-thread work goes through the
 * Handler from getHandler, and uploads report back through FileUploadTask listeners that update
 * the message's row in place.
 */
package imsdk.views;

import am.codec.EncodingUtil;
import am.codec.JsonConfig;
import app.action.BaseAction;
import app.filedownload.FileUploadTask;
import app.im.team.message.TeamMessage;
import app.im.team.message.TeamMessageCache;
import app.im.user.message.UserMessage;
import app.im.user.message.UserMessageCache;
import chat.adapter.ChatMessageAdapter;
import lib.chat.ui.dialog.VoiceRecordDialog;
import app.animation.EmojiTextRenderer;
import app.animation.EmotionManager;
import app.emoticon.EmoticonLoader;
import app.emoticon.MediaHelper;
import app.emoticon.ResourceIds;
import app.voice.VoiceRecorder;
import imsdk.data.cache.CurrentUser;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import imsdk.data.recentcontacts.IMUserChatMessage;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The hosting Activity must forward its onActivityResult to this view, because gallery and camera
 * results reach only the Activity.
 */
public abstract class IMBaseChatView extends FrameLayout implements VoiceRecordDialog.RecordErrorListener,
		View.OnClickListener {

	/**
	 * Set from the constructor context. Every resource lookup, dialog and result call goes through
	 * it, so a non-Activity context is rejected with a RuntimeException.
	 */
	protected Activity activity;

	/**
	 * Handler codes dispatched by processHandlerMessage. init posts MSG_RECORD_READED, and a
	 * voice-button release posts MSG_SEND_AUDIO. The public codes can be posted by anything
	 * holding getHandler().
	 */
	private static final int MSG_RECORD_READED = 3;
	public static final int MSG_SEND_EMOTION = 4;
	public static final int MSG_SEND_CLASSICAL_EMOTION = 5;
	public static final int MSG_SEND_AUDIO = 6;

	/**
	 * Request codes passed to MediaHelper and matched again in onActivityResult. They must stay
	 * distinct.
	 */
	private static final int CHOOSE_PHOTO = 0;
	private static final int TAKE_PHOTO = 1;

	// 数据适配器
	protected ChatMessageAdapter gifAdapter;

	// 消息数据
	protected ArrayList mDataArrays = new ArrayList();
	// 消息附加数据
	protected HashMap mDatakeys = new HashMap();

	/**
	 * 会话ID
	 */
	protected String mCustomUserOrGroupID = "";

	// 聊天列表
	protected ListView mListView;
	// 表情区域
	private View mFooterView;

	/**
	 * Emoticon pages inside mFooterView. They are shown by onEmoBtnClick and hidden whenever the
	 * tools panel is opened, because both share the same footer.
	 */
	private ViewPager mFooterPager;

	// 底部工具栏
	private View mToolsView;
	// 输入文本域
	private EditText mEditTextContent;
	// 发送按钮
	private ImageButton mSendBtn;
	// 用户名称
	private TextView mTitleTextView;
	/**
	 * Its isShowing state, together with mFooterView visibility and mTypeShow, decides what the
	 * bottom panel currently shows.
	 */
	private EmotionManager mEmotionManager;
	private Button mBackBtn;

	private View mPagerIndexPanel;

	/**
	 * Hold-to-talk button. Its visibility doubles as the voice-mode flag, and
	 * onVoiceChooseBtnClick swaps it with the text field.
	 */
	private Button mVoiceButton;

	private InputMethodManager mInputMethodManager;

	/**
	 * Created on the first press of the voice button and reused afterwards. It is registered as
	 * the error listener only after creation, so onError always finds it set.
	 */
	private VoiceRecordDialog mVoiceRecordDialog;

	// Records the voice message while the voice button is held.
	private VoiceRecorder mVoiceRecorder = new VoiceRecorder();

	/**
	 * Renders animated emoticons in message text, capped per message by displayMaxGifNumInMessage.
	 * Scroll-state changes switch its mode and stop animations while dragging.
	 */
	private EmojiTextRenderer mGifEmotionUtils;

	private ImageButton mTypeSelectBtn;
	private ImageButton mEmoBtn;

	private ImageButton mChoosePhotoBtn;
	private ImageButton mTakePhotoBtn;
	private ImageButton mVideoCallBtn;
	private ImageButton mChooseVideoBtn;

	private Button mTitleRightBtn;

	// 头像框圆角设置
	private int userHeadCornerRadius = 5;

	// 单条消息最大表情数
	private int displayMaxGifNumInMessage = DEFAULTDISPLAYMAXGIFNUMINMESSAGE;
	// 是否在聊天Item界面显示发送者名字
	private boolean displayUserName;
	// 是否显示发送者头像
	private boolean displayUserHead;
	private static final int DEFAULTDISPLAYMAXGIFNUMINMESSAGE = 9;
	/**
	 * Given to the adapter and called on every list touch-down. It hides the soft keyboard and, if
	 * the bottom panel is open, closes the tools panel and the emoticon pages.
	 */
	private ActionEvent actionEvent = new ActionEvent() {

		@Override
		public void updataUI(View target) {

			mInputMethodManager.hideSoftInputFromWindow(target.getWindowToken(),
					0); // 隐藏软键盘
			if (mFooterView.getVisibility() == View.VISIBLE) {
				_onTypeSelectBtnClick(false);
				if (mEmotionManager.isShowing()) {
					mEmotionManager.hide();
					mFooterView.setVisibility(View.GONE);
				}
			}

		}
	};

	/**
	 * Resource ids resolved by name in initViews and read by index. The index map is in the list
	 * built there.
	 */
	private ArrayList ids;

	/**
	 * Adapter positions of messages added by this view. Each is recorded as getCount() - 1 right
	 * after its row is appended, and this class only appends to the list.
	 */
	protected ArrayList positions = new ArrayList();

	/**
	 * Scroll state and visible range cached by the scroll listener. mScrollState starts at 0,
	 * which equals SCROLL_STATE_IDLE, so a first idle callback is not treated as a change.
	 */
	private int mScrollState, mFirstVisibleItem, mLastVisibleItem;
	private Uri mImageUri;
	// 消息体，图片消息
	private UserMessage entity_user_photo;
	// 群消息体，图片消息
	private TeamMessage entity_team_photo;
	// 群消息体，语音消息
	private TeamMessage entity_team_audio;
	// 消息体，语音消息
	private UserMessage entity_user_audio;
	/**
	 * Returned to the Activity when the back button finishes it. Until setResult is called, they
	 * stay 0 (RESULT_CANCELED) and null.
	 */
	private Intent data;
	private int resultCode;
	/**
	 * Set when the list enters a fling. The list touch listener clears it once a later release
	 * outside a fling refreshes the visible emoticons.
	 */
	private boolean hasMoved;

	/**
	 * Code-only constructor. The display flags default to isMultiChat(), so group chats show names
	 * and avatars and one-to-one chats do not.
	 */
	public IMBaseChatView(Context context) {
		super(context);

		displayUserHead = isMultiChat();
		displayUserName = isMultiChat();

		initViews(context);

	}

	/**
	 * The XML constructors route through the four-argument form with no conversation, so init must
	 * be called later to load a chat.
	 */
	public IMBaseChatView(Context context, AttributeSet attrs, int defStyle) {
		this(context, null, attrs, defStyle);
	}

	public IMBaseChatView(Context context, AttributeSet attrs) {
		this(context, null, attrs, 0);
	}

	/**
	 * Opens the given conversation at once when it is not null; otherwise the caller must call
	 * init.
	 */
	public IMBaseChatView(Context context, Conversation targetConversation) {
		super(context);
		displayUserHead = isMultiChat();
		displayUserName = isMultiChat();
		initViews(context);
		if (targetConversation != null) {
			init(targetConversation);
		}

	}

	/**
	 * Defaults come from isMultiChat() first. The IMChatView styleable attributes then override
	 * them, before initViews builds the adapter with the final values.
	 */
	public IMBaseChatView(Context context, Conversation targetConversation,
			AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if (context instanceof Activity) {
			this.activity = (Activity) context;

			displayUserHead = isMultiChat();
			displayUserName = isMultiChat();

			TypedArray ta = null;
			try {
				// The styleable array and its indices are looked up by name through ResourceIds,
				// so the attrs resource must define exactly these names.
				ta = context.obtainStyledAttributes(attrs,
						ResourceIds.getResourceArray(activity, "styleable",
								"IMChatView"));
				// 最多显示的表情数量
				int gifNumResId = ResourceIds.getResourceId(activity,
						"styleable",
						"IMChatView_displayMaxGifNumInMessage");
				if (ta.hasValue(gifNumResId)) {
					displayMaxGifNumInMessage = ta.getInteger(gifNumResId,
							DEFAULTDISPLAYMAXGIFNUMINMESSAGE);
					// A zero or negative value falls back to 9 instead of disabling emoticons. For
					// example, displayMaxGifNumInMessage="0" becomes 9.
					if (displayMaxGifNumInMessage <= 0) {
						displayMaxGifNumInMessage = DEFAULTDISPLAYMAXGIFNUMINMESSAGE;
					}
				} else {
					displayMaxGifNumInMessage = DEFAULTDISPLAYMAXGIFNUMINMESSAGE;
				}

				// 是否显示用户姓名
				int idUserName = ResourceIds.getResourceId(activity,
						"styleable", "IMChatView_displayUserName");
				if (ta.hasValue(idUserName)) {
					displayUserName = ta.getBoolean(idUserName,
							displayUserName);
				}

				// 是否显示用户头像
				int idUserHead = ResourceIds.getResourceId(activity,
						"styleable", "IMChatView_displayUserHead");
				if (ta.hasValue(idUserHead)) {
					displayUserHead = ta.getBoolean(idUserHead,
							displayUserHead);
				}

				// 获取圆角参数
				int cornerRadiusResId = ResourceIds.getResourceId(activity,
						"styleable", "IMChatView_displayUserHead_corner_radius");
				// Read in pixels. Without the attribute, the radius keeps its field default of 5.
				if (ta.hasValue(cornerRadiusResId)) {
					userHeadCornerRadius = ta
							.getDimensionPixelSize(
									cornerRadiusResId,
									5);
				}
			} finally {
				// Recycled in finally, so the TypedArray is returned even if a lookup throws.
				if (ta != null) {
					ta.recycle();
				}
			}
			// Must come after the attributes are read, since the renderer and adapter are
			// constructed with these values.
			initViews(context);
			if (targetConversation != null) {
				init(targetConversation);
			}

		} else {

			// 这里让使用 view 的用户知道用错了
			throw new RuntimeException(
					"context 上下文对象必须为 Activity 级别， 比如： MainActivity.this");
		}
	}

	/**
	 * 设置单条聊天消息中显示的表情的最大数量(该参数必须大于 0)，默认为9
	 * 
	 * @param displayMaxGifNum
	 */
	public void setDisplayMaxGifNumPerMessage(int displayMaxGifNum) {
		// Also pushes the new limit into the renderer. Zero or negative values throw instead of
		// being ignored.
		if (displayMaxGifNum > 0) {
			this.displayMaxGifNumInMessage = displayMaxGifNum;
			mGifEmotionUtils.setThreshold(displayMaxGifNumInMessage);
		} else {

			throw new RuntimeException("setMaxGifNumInMessage（）方法，参数必须大于 0 !");
		}

	}

	/**
	 * 设置聊天界面，是否显示发送者姓名
	 * 
	 * @param displayUserName
	 *            true: 显示用户姓名 ；false：不显示用户姓名
	 */
	public void setDisplayUserName(boolean displayUserName) {
		// Forwards to the adapter built in initViews, so it can be called any time after
		// construction.
		gifAdapter.setShowSenderName(displayUserName);

	}

	/**
	 * 设置聊天界面，是否显示发送者头像
	 * 
	 * @param displayUserHead
	 *            true: 显示用户头像 ；false：不显示用户头像
	 */
	public void setDisplayUserHead(boolean displayUserHead) {
		gifAdapter.setShowAvatar(displayUserHead);

	}

	/**
	 * 设置聊天界面，发送者头像的圆角参数
	 * 
	 * @param corner_radius
	 *            圆角参数
	 */
	public void setDisplayUserHeadRoundCorner(int corner_radius) {
		// The radius is passed as given, with no unit conversion here. The XML attribute path
		// already converts it to pixels.
		gifAdapter.setCornerRadius(corner_radius);

	}

	/**
	 * 初始化视图对象
	 * 
	 * @param mContext
	 */
	private void initViews(Context mContext) {
		// activity is set before anything else because getHandler(), used below for
		// EmotionManager, builds its Handler from activity's main looper.
		if (mContext instanceof Activity) {
			this.activity = (Activity) mContext;

			/*
			 * 这里初始化一下 MediaRecorder
			 */
			try {
				// The instance is not kept, and any failure here is swallowed so building the view
				// continues.
				new MediaRecorder();
			} catch (Exception e) {
			}

			// Static context used by MediaHelper for picking and capturing images.
			// onDetachedFromWindow clears it again.
			MediaHelper.setContext(activity);

			// Inflates into this FrameLayout, so the findViewById calls below search the inflated
			// layout.
			LayoutInflater.from(mContext).inflate(
					ResourceIds.getResourceId(mContext, "layout",
							"imchatview_chat"), this);

			mInputMethodManager = (InputMethodManager) mContext
					.getSystemService(Context.INPUT_METHOD_SERVICE);

			mTitleTextView = (TextView) findViewById(ResourceIds.getResourceId(
					mContext, "id", "title_bar_title"));

			mListView = (ListView) findViewById(ResourceIds.getResourceId(
					mContext, "id", "chat_listview"));

			mFooterView = findViewById(ResourceIds.getResourceId(
					mContext, "id", "chat_footer"));

			mFooterPager = (ViewPager) findViewById(ResourceIds.getResourceId(
					mContext, "id", "chat_viewpager"));

			mEditTextContent = (EditText) findViewById(ResourceIds.getResourceId(
					mContext, "id", "chat_msg_edit"));

			mToolsView = findViewById(ResourceIds.getResourceId(
					mContext, "id", "chat_tools"));

			mPagerIndexPanel = findViewById(ResourceIds.getResourceId(
					mContext, "id", "chat_pager_index"));

			// 语音按钮
			mVoiceButton = (Button) findViewById(ResourceIds.getResourceId(
					mContext, "id", "chat_btn_voice"));

			// The adapter receives this list too, so the order of adds defines the indices. 0 is
			// the item layout and 1-2 the system row. 3-10 are the left side (3 avatar, 6 text),
			// 11-18 the right side (11 avatar, 12 add-on, 14 text), 19 the right progress, and
			// 20-21 the left and right roots.
			ids = new ArrayList();
			ids.add(ResourceIds.getResourceId(mContext, "layout",
					"imchatview_item_chatting"));

			ids.add(ResourceIds.getResourceId(mContext, "id",
					"chatting_item_system"));
			ids.add(ResourceIds.getResourceId(mContext, "id",
					"chatting_item_system_content"));

			// 左【包住头像、内容】
			ids.add(ResourceIds.getResourceId(mContext, "id",
					"chatting_item_left_userhead"));
			ids.add(ResourceIds.getResourceId(mContext, "id",
					"chatting_item_left_addon"));
			ids.add(ResourceIds.getResourceId(mContext, "id",
					"chatting_item_left_username"));
			ids.add(ResourceIds.getResourceId(mContext, "id",
					"chatting_item_left_content"));

			ids.add(ResourceIds.getResourceId(mContext, "id",
					"content_left_image_root"));
			ids.add(ResourceIds.getResourceId(mContext, "id",
					"content_left_image_progress"));
			ids.add(ResourceIds.getResourceId(mContext, "id",
					"content_left_image_mask"));
			ids.add(ResourceIds.getResourceId(mContext, "id",
					"content_left_image"));

			// 右【包住头像、内容】
			ids.add(ResourceIds.getResourceId(mContext, "id",
					"chatting_item_right_userhead"));
			ids.add(ResourceIds.getResourceId(mContext, "id",
					"chatting_item_right_addon"));
			ids.add(ResourceIds.getResourceId(mContext, "id",
					"chatting_item_right_username"));
			ids.add(ResourceIds.getResourceId(mContext, "id",
					"chatting_item_right_content"));

			ids.add(ResourceIds.getResourceId(mContext, "id",
					"content_right_image_root"));
			ids.add(ResourceIds.getResourceId(mContext, "id",
					"content_right_image_progress"));
			ids.add(ResourceIds.getResourceId(mContext, "id",
					"content_right_image_mask"));
			ids.add(ResourceIds.getResourceId(mContext, "id",
					"content_right_image"));
			// 聊天进度条
			ids.add(ResourceIds.getResourceId(mContext, "id",
					"chatting_item_right_progress"));

			ids.add(ResourceIds.getResourceId(mContext, "id",
					"chatting_item_left"));

			ids.add(ResourceIds.getResourceId(mContext, "id",
					"chatting_item_right"));

			// Index 22 is the adapter's video placeholder drawable and 23 an unused slot, which keep
			// the button ids at indices 24 to 32. Code in this class reads the list by position: 24
			// to 32 for buttons, 3, 11 and 12 in onClick, and 6 and 14 in updataScreenGif. The whole
			// list also goes to the adapter, so inserting or reordering an entry shifts every later
			// index.
			ids.add(ResourceIds.getResourceId(mContext, "drawable",
					"imsdk_default"));
			ids.add(0);

			ids.add(ResourceIds.getResourceId(mContext, "id", "chat_btn_send"));// 发送
			ids.add(ResourceIds
					.getResourceId(mContext, "id", "title_back_btn"));// 头部返回按钮
			ids.add(ResourceIds.getResourceId(mContext, "id",
					"onTypeSelectBtnClick"));
			ids.add(ResourceIds.getResourceId(mContext, "id", "onEmoBtnClick"));
			ids.add(ResourceIds.getResourceId(mContext, "id",
					"onChoicePhotoBtnClick"));
			ids.add(ResourceIds.getResourceId(mContext, "id",
					"onTakePhotoBtnClick"));
			ids.add(ResourceIds
					.getResourceId(mContext, "id", "onVideoCallClick"));
			ids.add(ResourceIds.getResourceId(mContext, "id",
					"onChoiceVideoBtnClick"));

			ids.add(ResourceIds
					.getResourceId(mContext, "id", "title_rightClick"));// 右侧按钮的ID

			// Indices 24-32 map in order to send, back, type select, emoticon, choose photo, take
			// photo, video call, choose video and the title's right button, matching the onClick
			// branches.
			mSendBtn = (ImageButton) findViewById((Integer) ids.get(24));
			mBackBtn = (Button) findViewById((Integer) ids.get(25));
			mTypeSelectBtn = (ImageButton) findViewById((Integer) ids
					.get(26));
			mEmoBtn = (ImageButton) findViewById((Integer) ids.get(27));
			mChoosePhotoBtn = (ImageButton) findViewById((Integer) ids
					.get(28));
			mTakePhotoBtn = (ImageButton) findViewById((Integer) ids
					.get(29));
			mVideoCallBtn = (ImageButton) findViewById((Integer) ids.get(30));
			mChooseVideoBtn = (ImageButton) findViewById((Integer) ids
					.get(31));
			mTitleRightBtn = (Button) findViewById((Integer) ids.get(32));

			// All buttons share this view as their listener. onClick tells them apart by comparing
			// against ids from the same list.
			mSendBtn.setOnClickListener(this);
			mBackBtn.setOnClickListener(this);
			mTypeSelectBtn.setOnClickListener(this);
			mEmoBtn.setOnClickListener(this);
			mChoosePhotoBtn.setOnClickListener(this);
			mTakePhotoBtn.setOnClickListener(this);
			mVideoCallBtn.setOnClickListener(this);
			mChooseVideoBtn.setOnClickListener(this);
			mTitleRightBtn.setOnClickListener(this);

			// Receives this view's main-looper handler, so messages it posts land in
			// processHandlerMessage.
			mEmotionManager = new EmotionManager(activity, mFooterPager,
					mPagerIndexPanel, getHandler());

			// Renderer and adapter are built once, with the display settings known at this point.
			// The public setters push later changes into them.
			mGifEmotionUtils = new EmojiTextRenderer(displayMaxGifNumInMessage);
			gifAdapter = new ChatMessageAdapter(activity, mGifEmotionUtils,
					mDataArrays, ids, mDatakeys, displayUserName,
					displayUserHead, userHeadCornerRadius, actionEvent);

		} else {
			// 这里让使用 view 的用户知道用错了
			throw new RuntimeException(
					"context 上下文对象必须为 Activity 级别， 比如： MainActivity.this");
		}

	};

	/**
	 * 设置标题
	 * 
	 * @param title
	 */
	public void setChatRoomTitle(String title) {
		this.mTitleTextView.setText(title);
	}

	/**
	 * 获取标题
	 */
	protected String getChatRoomTitle() {
		return this.mTitleTextView.getText().toString();
	}

	/**
	 * 初始化从数据库里面拿出聊天记录
	 */
	public abstract ArrayList getHistoryMessage(String customUserOrGroupID);

	/**
	 * 初始化，并打开某个聊天会话窗口
	 */
	public void init(Conversation targetConversation) {
		// The target id is used raw for one-to-one chats and parsed as a hexadecimal long for
		// group chats when messages are created. It is also the title until setChatRoomTitle
		// replaces it.
		this.mCustomUserOrGroupID = targetConversation.getTargetId();
		mTitleTextView.setText(mCustomUserOrGroupID);
		// 子类针对不同业务场景，实现该抽象方法
		ArrayList list = getHistoryMessage(mCustomUserOrGroupID);
		// History is appended, not replaced, so calling init twice shows the history twice. A null
		// result leaves the list as it is.
		if (list != null) {
			mDataArrays.addAll(list);
		}

		// Attaching the adapter is deferred to a handler message, so it runs on the main thread
		// after the current call stack returns.
		getHandler().sendMessage(getHandler().obtainMessage(MSG_RECORD_READED));
		// Listeners are attached here, not in initViews, so they are attached again on every init
		// call, and one more TextWatcher is added each time.
		addListeners();

	}

	/**
	 * 初始化消息监听器
	 */
	private void addListeners() {
		// Returning false lets the list still scroll and handle clicks. A touch-down also closes
		// the keyboard and panels through actionEvent.
		mListView.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View target, MotionEvent event) {
				switch (event.getAction()) {

				// 有时候 view 会堵住消息，让点击事件传不到 父view,所以在这里处理下
				case MotionEvent.ACTION_DOWN:
					actionEvent.updataUI(target);
					break;
				case MotionEvent.ACTION_UP:
					// Refreshes emoticons on release only if a fling was seen and the list is not
					// flinging now. Clearing hasMoved stops the next release from refreshing
					// again.
					if (hasMoved && mScrollState != AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
						updataScreenGif(mFirstVisibleItem, mLastVisibleItem);
						hasMoved = false;
					}
					break;

				}
				return false;
			}
		});

		mListView
				.setOnScrollListener(new android.widget.AbsListView.OnScrollListener() {

					/**
					 * 滚动状态改变时调用
					 * 
					 * @param view
					 *            滚动视图
					 * @param scrollState
					 *            目前滚动状态
					 */
					@Override
					public void onScrollStateChanged(AbsListView view,
							int scrollState) {

						// Acts only on real state changes. Idle redraws emoticons in the cached
						// visible range, dragging stops all animations, and a fling only records
						// hasMoved.
						if (mScrollState != scrollState) {
							mScrollState = scrollState;
							// 根据滚动状态设置表情动画 mode
							mGifEmotionUtils.setMode(scrollState);
							if (mScrollState == SCROLL_STATE_IDLE) {
								// 显示屏幕内的 表情动画
								updataScreenGif(mFirstVisibleItem,
										mLastVisibleItem);

							} else if (mScrollState == SCROLL_STATE_TOUCH_SCROLL) {
								// 停止表情动画
								mGifEmotionUtils.stopAllAnimations();

							}

							else {
								hasMoved = true;

							}

						}

					}

					/**
					 * 滚动时调用，记录可视范围
					 * 
					 * @param firstVisiblePosition
					 *            当前第一个可视的位置
					 * @param visibleItemCount
					 *            当前一页显示多少行
					 * @param totalItemCount
					 *            总共数据数量
					 */
					@Override
					public void onScroll(AbsListView view,
							int firstVisiblePosition, int visibleItemCount,
							int totalItemCount) {
						// Caches the inclusive range for updataScreenGif. For example, first
						// position 10 with 5 visible rows gives 10 to 14.
						mFirstVisibleItem = firstVisiblePosition;
						mLastVisibleItem = firstVisiblePosition
								+ visibleItemCount - 1;
					}
				});

		// A press starts recording and shows the dialog. Dragging outside the button switches the
		// dialog to its cancel hint. A release stops recording and queues MSG_SEND_AUDIO only when
		// the last known finger position is inside the button and the dialog was not cancelled.
		mVoiceButton.setOnTouchListener(new OnTouchListener() {

			Rect rect = null;
			float lastX;
			float lastY;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// 按住录音
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// The button's own bounds in local coordinates, which match
					// event.getX()/getY() because both are relative to the button.
					rect = new Rect();
					mVoiceButton.getLocalVisibleRect(rect);
					lastX = event.getX();
					lastY = event.getY();

					mVoiceButton.setText(activity.getString(ResourceIds
							.getResourceId(activity, "string", "str_voice_up")));
					mVoiceButton.setBackground(getResources().getDrawable(
							ResourceIds.getResourceId(activity, "drawable",
									"chatting_send_btn_bg_pressed")));

					if (mVoiceRecordDialog == null) {
						mVoiceRecordDialog = new VoiceRecordDialog(activity, ResourceIds
								.getResourceId(activity, "style", "custom_dialog_transparent"));
						mVoiceRecordDialog.setRecordErrorListener(IMBaseChatView.this);
					}
					// If recording cannot start, the dialog is not shown and the release sends nothing.
					try {
						mVoiceRecorder.startRecording();
					} catch (Exception e) {
						EmojiTextRenderer.logError();
						rect = null;
						return false;
					}
					mVoiceRecordDialog.show();
				}

				// 松开发送
				else if (event.getAction() == MotionEvent.ACTION_UP) {

					mVoiceButton.setText(activity.getString(ResourceIds
							.getResourceId(activity, "string", "str_voice_press")));

					mVoiceButton.setBackground(getResources().getDrawable(
							ResourceIds.getResourceId(activity, "drawable",
									"chatting_send_btn_bg")));

					// Stops only when the dialog is showing, and a failed start never shows it.
					if (mVoiceRecordDialog != null
							&& mVoiceRecordDialog.isShowing()) {
						mVoiceRecordDialog.finishRecording();
						stopVoiceRecorder();
					}

					// 是否在区域内松开
					if (rect != null
							&& rect.contains((int) lastX, (int) lastY)
							&& !mVoiceRecordDialog.isCancelled()) {
						// The check uses lastX/lastY from the press or the last move, not the
						// release point. rect is non-null only when recording started, which also
						// guarantees the dialog exists for isCancelled(). The send runs 300 ms
						// later through the handler.
						getHandler()
								.sendEmptyMessageDelayed(MSG_SEND_AUDIO, 300);

					}
					// Cleared so that a later release without a fresh successful press sends
					// nothing.
					rect = null;

				}
				// 手指移动到区域外。取消发送
				else if (event.getAction() == MotionEvent.ACTION_MOVE) {
					lastX = event.getX();
					lastY = event.getY();

					// Moves after a failed start are ignored, because rect was reset to null.
					if (rect != null) {
						if (rect.contains((int) lastX, (int) lastY)) {
							if (mVoiceRecordDialog != null) {
								mVoiceRecordDialog.showRecordingHint();
							}
						}

						else {
							if (mVoiceRecordDialog != null) {
								mVoiceRecordDialog.showCancelHint();
							}
						}

					}

				}
				// Returning false leaves the Button to process the touch itself.
				return false;
			}
		});

		// Any touch on the text field closes the tools and emoticon panels. Returning false keeps
		// normal focus and cursor handling.
		mEditTextContent.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				_onTypeSelectBtnClick(false); // 按钮的状态改变
				if (mEmotionManager.isShowing()) {
					mEmotionManager.hide();
					mFooterView.setVisibility(View.GONE);
				}
				return false;
			}
		});

		// 设置全局输入监听，控制按钮切换
		mEditTextContent.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Runs on every edit, including setText("") after sending. The send button shows
				// the send icon only while there is text, and the voice icon otherwise.
				if (mEditTextContent.getText().length() > 0) {
					mSendBtn.setImageDrawable(getResources()
							.getDrawable(
									ResourceIds.getResourceId(
											activity,
											"drawable",
											"chatting_setmode_send_btn_normal")));

				} else {
					mSendBtn.setImageDrawable(getResources()
							.getDrawable(
									ResourceIds.getResourceId(
											activity,
											"drawable",
											"chatting_setmode_voice_btn_normal")));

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

		// Subclass hook, called last, after the widgets, adapter and handler exist.
		setOnReceiveTextListener();

	}

	/**
	 * Recorder error callback that closes the dialog and stops recording. Nothing is queued for
	 * sending here.
	 */
	@Override
	public void onError(String errorMSG) {
		mVoiceRecordDialog.finishRecording();
		stopVoiceRecorder();

	}

	/**
	 * Stop failures are logged and swallowed, so the UI reset around the call continues.
	 */
	private void stopVoiceRecorder() {
		try {
			mVoiceRecorder.stop();
		} catch (Exception e) {
			EmojiTextRenderer.logError();
		}
	}

	/**
	 * 设置接收文本消息监听
	 */
	protected abstract void setOnReceiveTextListener();

	/**
	 * 处理控件点击事件
	 */
	@Override
	public void onClick(View v) {
		// The clicked id is compared with the positional ids list, and the first match wins. Ids
		// 3, 11 and 12 (the two avatars and the right add-on) belong to list rows reached through
		// the adapter's click-listener setters.
		if (v.getId() == ((Integer) ids.get(24))) {
			showMessage(v);
		}

		else if (v.getId() == (Integer) ids.get(25)) {
			left_TitleBarBtnClick(v);
		} else if (v.getId() == (Integer) ids.get(26)) {
			onTypeSelectBtnClick(v);
		} else if (v.getId() == (Integer) ids.get(27)) {
			onEmoBtnClick(v);
		} else if (v.getId() == (Integer) ids.get(28)) {
			onChoicePhotoBtnClick(v);
		} else if (v.getId() == (Integer) ids.get(29)) {
			onTakePhotoBtnClick(v);
		} else if (v.getId() == (Integer) ids.get(30)) {
			onVideoCallClick(v);
		} else if (v.getId() == (Integer) ids.get(31)) {
			onChoiceVideoBtnClick(v);
		} else if (v.getId() == (Integer) ids.get(32)) {
			right_TitleBarBtnClick(v);
		} else if (v.getId() == (Integer) ids.get(3)) {
			onHeadPhotoClick(v);
		} else if (v.getId() == (Integer) ids.get(11)) {
			onHeadPhotoClick(v);
		} else if (v.getId() == (Integer) ids.get(12)) {
			resendMessage(v);
		}

	}

	/**
	 * 发送文本消息。创建时间戳等于当前系统时间戳除以一千；输入框为空时切换语音输入
	 * 
	 * @param view
	 */
	private void showMessage(View view) {

		// Non-empty text becomes a Normal message marked pending (resultCode 1), with flagged
		// false so updataScreenGif uses the right-side text view. Empty text switches between text
		// and voice input instead.
		String contString = mEditTextContent.getText().toString();
		if (contString.length() > 0) {
			// Seconds, not milliseconds. The same value keys the cached entity and is passed to
			// sendMessage; for example, 12345678 ms becomes 12345.
			long actionTime = System.currentTimeMillis() / 1000;
			if (isMultiChat()) {
				// The group id string is parsed as hex to key the cache, so group ids must be
				// valid hex.
				TeamMessage entity = TeamMessageCache.getInstance()
						.obtainByMsgId(
								EncodingUtil.parseHexLong(mCustomUserOrGroupID),
								actionTime);
				entity.flagged = false;
				entity.resultCode = 1;
				entity.json = contString;
				entity.type = TeamMessage.TeamMessageType.Normal;

				mDataArrays.add(entity);

				// Order matters: notify first so getCount() includes the new row, then select and
				// record that last index. Clearing the text also flips the send icon back through
				// the TextWatcher.
				gifAdapter.notifyDataSetChanged();
				mEditTextContent.setText("");
				mListView.setSelection(gifAdapter.getCount() - 1);
				positions.add(gifAdapter.getCount() - 1);
				sendMessage(entity, actionTime);

			} else {
				UserMessage entity = UserMessageCache.getInstance().obtainByMsgId(
						mCustomUserOrGroupID, actionTime);
				entity.flagged = false;
				entity.resultCode = 1;
				entity.json = contString;
				entity.type = UserMessage.UserMessageType.Normal;
				entity.peerAccount = mCustomUserOrGroupID;

				// 更新listview中的显示
				mDataArrays.add(entity);

				gifAdapter.notifyDataSetChanged();
				mEditTextContent.setText("");
				mListView.setSelection(gifAdapter.getCount() - 1);
				positions.add(gifAdapter.getCount() - 1);
				sendMessage(entity, actionTime);

			}

		} else {
			// view is the send button, whose icon onVoiceChooseBtnClick swaps. An open bottom
			// panel is closed as well.
			onVoiceChooseBtnClick(view);
			if (mFooterView.getVisibility() == View.VISIBLE) {
				_onTypeSelectBtnClick(false); // 按钮的状态改变
				if (mEmotionManager.isShowing()) {
					mEmotionManager.hide();
					mFooterView.setVisibility(View.GONE);
				}
			}

		}

	}

	/**
	 * 标题栏左边按钮，点击事件
	 * 
	 * @param v
	 */
	private void left_TitleBarBtnClick(View v) {

		// Hands back whatever setResult stored, then finishes the hosting Activity.
		activity.setResult(resultCode, data);
		activity.finish();

	}

	/**
	 * 标题栏右边按钮，点击事件
	 * 
	 * @param v
	 */
	protected abstract void right_TitleBarBtnClick(View v);

	/**
	 * 发送文本消息
	 * 
	 * @param msg
	 * @param actionTime
	 */
	protected abstract void sendMessage(Object msg, long actionTime);

	/**
	 * 发送语音消息
	 * 
	 * @param msg
	 * @param actionTime
	 */
	protected abstract void sendAudioMessage(Object msg, long actionTime);

	/**
	 * 发送图片消息
	 * 
	 * @param msg
	 * @param actionTime
	 */
	protected abstract void sendPhotoMessage(Object msg, long actionTime);

	/**
	 * 对方资料的点击处理
	 * 
	 * @param v
	 */
	protected abstract void onHeadPhotoClick(View v);

	/**
	 * 选择视频按钮
	 * 
	 * @param v
	 */
	protected abstract void onChoiceVideoBtnClick(View v);

	/**
	 * 视频通话按钮
	 * 
	 * @param v
	 */
	protected abstract void onVideoCallClick(View v);

	/**
	 * 重新发送失败的消息
	 * 
	 * @param v
	 */
	protected abstract void resendMessage(View v);

	/**
	 * 侧边栏按钮
	 * 
	 * @param v
	 */
	private void onTypeSelectBtnClick(View v) {
		// true toggles the tools panel: it opens it unless it was already opened this way.
		_onTypeSelectBtnClick(true);
	}

	/**
	 * 表情列表按钮
	 * 
	 * @param v
	 */
	private void onEmoBtnClick(View v) {
		// Toggles the emoticon pages. Opening swaps the tools panel for the pager inside the same
		// footer and clears mTypeShow so the next type-select click reopens tools. It also hides
		// the keyboard and leaves voice mode, so chosen emoticons go into the text field.
		if (mEmotionManager.isShowing()) {
			mEmotionManager.hide();
			mFooterView.setVisibility(View.GONE);
		} else {
			mToolsView.setVisibility(View.GONE);
			mFooterPager.setVisibility(View.VISIBLE);
			mFooterView.setVisibility(View.VISIBLE);
			mEmotionManager.show();
			mTypeShow = false;

			// 隐藏输入键盘
			mInputMethodManager.hideSoftInputFromWindow(
					mFooterView.getWindowToken(), 0);

			// 判断发送按钮保持方式
			if (mVoiceButton.getVisibility() == View.VISIBLE) {
				onVoiceChooseBtnClick(mSendBtn);

			}

		}

	}

	/**
	 * 相册选择按钮
	 * 
	 * @param v
	 */
	private void onChoicePhotoBtnClick(View v) {
		MediaHelper.pickImage(activity, CHOOSE_PHOTO);
	}

	/**
	 * 拍摄按钮
	 * 
	 * @param v
	 */
	private void onTakePhotoBtnClick(View v) {
		// The Uri is kept in mImageUri because onActivityResult reads the photo from it, not from
		// the result intent.
		mImageUri = MediaHelper.createImageUri();
		MediaHelper.captureImageToUri(activity, mImageUri, TAKE_PHOTO);
	}

	/**
	 * True only while the tools panel is open from the type-select button. _onTypeSelectBtnClick
	 * reads it to choose between opening and closing.
	 */
	private boolean mTypeShow = false;

	/**
	 * 获取点击事件传递来的 Intent
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Must be called by the hosting Activity. A gallery result needs only non-null data, a
		// camera result needs RESULT_OK, and any exception while building the photo message is
		// swallowed.
		switch (requestCode) {
		case CHOOSE_PHOTO:
			if (data != null) {
				try {
					showPhotoMessage(data.getData());
				} catch (Exception e) {
				}
			}
			break;
		case TAKE_PHOTO:
			if (resultCode == Activity.RESULT_OK) {
				try {
					showPhotoMessage(mImageUri);
				} catch (Exception e) {
				}
			}
			break;
		}
	}

	private void showPhotoMessage(Uri uri) {
		// The file path is stored under "uri" and used again to decode the image off the main
		// thread.
		final String path = MediaHelper.getFilePathFromUri(activity, uri);

		final BitmapFactory.Options options = new BitmapFactory.Options();
		// A bounds-only decode fills outWidth and outHeight without allocating pixels, which the
		// scale factor below needs.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);

		long actionTime = System.currentTimeMillis() / 1000;

		final int position;
		if (isMultiChat()) {
			// 这里，初始化，图片消息附加内容
			entity_team_photo = TeamMessageCache.getInstance().obtainByMsgId(
					EncodingUtil.parseHexLong(mCustomUserOrGroupID), actionTime);
			entity_team_photo.flagged = false;
			entity_team_photo.resultCode = 1;
			entity_team_photo.type = TeamMessage.TeamMessageType.Photo;

			HashMap map = new HashMap();
			// The scale factor comes from the pixel count: (w*h*4)/32768 + 1, square-rooted and
			// truncated; the shift applies after the multiply. For 1024x768: 786432*4 = 3145728,
			// /32768 = 96, +1 = 97, sqrt ≈ 9.85, so s = 9 and the stored size is 113x85. Any image
			// under 8192 pixels gives s = 1.
			int s = (int) Math.sqrt(((options.outWidth * options.outHeight << 2) / (128 * 256)) + 1);
			map.put("width", options.outWidth / s);
			map.put("height", options.outHeight / s);
			// The thumbnail size is fixed at 300 by 300, and percent starts at 0 for the progress
			// label.
			map.put("small_height", 300);
			map.put("small_width", 300);
			map.put("percent", 0);
			map.put("uri", path);
			mDatakeys.put(entity_team_photo, map);

			mDataArrays.add(entity_team_photo);

			gifAdapter.notifyDataSetChanged();

			mListView.setSelection(gifAdapter.getCount() - 1);
			positions.add(gifAdapter.getCount() - 1);
			// The same options object is reused for the background full decode, now sampling by s.
			options.inSampleSize = s;
			options.inJustDecodeBounds = false;

			// This row index is captured now, and the callbacks keep updating it because new rows
			// are only appended after it.
			position = gifAdapter.getCount() - 1;

		} else {
			// 这里，初始化，图片消息附加内容
			entity_user_photo = UserMessageCache.getInstance().obtainByMsgId(
					mCustomUserOrGroupID, actionTime);
			entity_user_photo.peerAccount = mCustomUserOrGroupID;
			entity_user_photo.flagged = false;
			entity_user_photo.resultCode = 1;
			entity_user_photo.type = UserMessage.UserMessageType.Photo;

			HashMap map = new HashMap();
			int s = (int) Math.sqrt(((options.outWidth * options.outHeight << 2) / (128 * 256)) + 1);
			map.put("width", options.outWidth / s);
			map.put("height", options.outHeight / s);
			map.put("small_height", 300);
			map.put("small_width", 300);
			map.put("percent", 0);
			map.put("uri", path);
			mDatakeys.put(entity_user_photo, map);

			mDataArrays.add(entity_user_photo);

			gifAdapter.notifyDataSetChanged();

			mListView.setSelection(gifAdapter.getCount() - 1);
			positions.add(gifAdapter.getCount() - 1);
			options.inSampleSize = s;
			options.inJustDecodeBounds = false;

			position = gifAdapter.getCount() - 1;
		}
		final long actionTimeF = actionTime;
		// The upload callbacks below act on this photo's message, even when another photo is sent
		// before this upload ends.
		final TeamMessage entity_team_photo = this.entity_team_photo;
		final UserMessage entity_user_photo = this.entity_user_photo;

		final FileUploadTask uploadEngine = new FileUploadTask();

		// 在子线程中解码图片，再回到主线程开始上传
		new Thread(new Runnable() {

			@Override
			public void run() {
				// The full decode with inSampleSize s runs on a worker thread, and the result is
				// PNG-encoded into the upload payload.
				Bitmap bm = BitmapFactory.decodeFile(path, options);

				uploadEngine.data = Bitmap2Bytes(bm);
				// start() is posted to the main handler. When this method runs on the main thread,
				// as it does from onActivityResult, that post cannot run before the three
				// listeners below are assigned.
				getHandler().post(new Runnable() {

					@Override
					public void run() {
						uploadEngine.start();

					}
				});

			}
		}).start();

		// 上传完成
		uploadEngine.doneEndListener = new BaseAction.DoneEndListener() {

			@Override
			public void onActionDoneEnd() {

				// Shows the returned file id as a toast before marking the row complete.
				Toast.makeText(activity, "" + uploadEngine.fileId,
						Toast.LENGTH_SHORT).show();

				if (isMultiChat()) {

					HashMap map = (HashMap) mDatakeys.get(entity_team_photo);
					// Percent 100 makes updateConversation hide the progress label and mask. The
					// file id goes into json before sendPhotoMessage, which gets the original
					// seconds timestamp.
					map.put("percent", 100);

					updateConversation(position, entity_team_photo);

					entity_team_photo.json = uploadEngine.fileId;

					sendPhotoMessage(entity_team_photo, actionTimeF);
				} else {
					HashMap map = (HashMap) mDatakeys.get(entity_user_photo);
					map.put("percent", 100);

					updateConversation(position, entity_user_photo);

					entity_user_photo.json = uploadEngine.fileId;

					sendPhotoMessage(entity_user_photo, actionTimeF);
				}

			}
		};

		// 上传进度
		uploadEngine.progressListener = new BaseAction.ProgressListener() {

			@Override
			public void onActionPartiallyDone(double progress) {
				// Truncates the progress, so 42.7 shows as 42%.
				int pr = (int) progress;

				if (isMultiChat()) {
					HashMap map = (HashMap) mDatakeys.get(entity_team_photo);
					map.put("percent", pr);

					updateConversation(position, entity_team_photo);
				} else {
					HashMap map = (HashMap) mDatakeys.get(entity_user_photo);
					map.put("percent", pr);

					updateConversation(position, entity_user_photo);
				}

			}
		};

		uploadEngine.failedListener = new BaseAction.FailedListener() {

			@Override
			public void onActionFailed(String errorMsg) {

				// A failed upload sets resultCode -1 so the row shows the retry add-on. It also
				// sets percent to 100, so the label and mask disappear.
				if (isMultiChat()) {
					// 标记消息发送失败
					entity_team_photo.resultCode = -1;
					HashMap map = (HashMap) mDatakeys.get(entity_team_photo);
					map.put("percent", 100);

					updateConversation(position, entity_team_photo);
				} else {
					entity_user_photo.resultCode = -1;
					HashMap map = (HashMap) mDatakeys.get(entity_user_photo);
					map.put("percent", 100);

					updateConversation(position, entity_user_photo);
				}

			}
		};
	}

	/**
	 * 把图片转为字节数组
	 * 
	 * @param bm
	 * @return PNG 格式的字节数组
	 */
	private byte[] Bitmap2Bytes(Bitmap bm) {
		// PNG is lossless, so the quality argument 100 does not change the bytes.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bm.compress(Bitmap.CompressFormat.PNG, 100, baos);// 把图片转变为png格式。
		return baos.toByteArray();
	}

	/**
	 * Only stores what left_TitleBarBtnClick passes to Activity.setResult. Nothing reaches the
	 * Activity until the back button is pressed.
	 */
	public void setResult(int resultCode, Intent data) {
		this.resultCode = resultCode;
		this.data = data;

	}

	/**
	 * 侧边栏按钮
	 * 
	 * @param open
	 */
	private void _onTypeSelectBtnClick(boolean open) {
		// Always resets the footer to the tools panel first. With open false, or when tools were
		// already shown, the footer is hidden. Otherwise emoticons are closed, the keyboard is
		// hidden and tools are shown.
		mFooterPager.setVisibility(View.GONE);
		mToolsView.setVisibility(View.VISIBLE);

		if (mTypeShow || !open) {
			mFooterView.setVisibility(View.GONE);
			mTypeShow = false;
		} else {
			if (mEmotionManager.isShowing()) {
				mEmotionManager.hide();
			}

			// 隐藏输入键盘
			mInputMethodManager.hideSoftInputFromWindow(
					mFooterView.getWindowToken(), 0);

			mFooterView.setVisibility(View.VISIBLE);
			mTypeShow = true;

			// 判断发送按钮保持方式
			if (mVoiceButton.getVisibility() == View.VISIBLE) {
				// Leaves voice mode so the text field is visible alongside the tools.
				onVoiceChooseBtnClick(mSendBtn);
				return;
			}
		}

	}

	/**
	 * 语音切换按钮
	 * 
	 * @param v
	 */
	public void onVoiceChooseBtnClick(View v) {
		// v must be an ImageButton, normally mSendBtn, because its icon is swapped to show the
		// mode the next click switches to.
		ImageButton mSetModeKeyboardButton = (ImageButton) v;

		// A hidden voice button means text mode, so this switches to voice: it hides the keyboard,
		// swaps the field for the voice button and shows the keyboard icon. Otherwise it does the
		// reverse and shows the voice icon.
		if (mVoiceButton.getVisibility() == View.GONE) {

			// 隐藏输入键盘
			mInputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);

			mEditTextContent.setVisibility(View.GONE);
			mVoiceButton.setVisibility(View.VISIBLE);

			// 替换按钮背景
			mSetModeKeyboardButton.setImageDrawable(getResources().getDrawable(
					ResourceIds.getResourceId(activity, "drawable",
							"chatting_setmode_keyboard_btn_normal")));

		} else {

			mVoiceButton.setVisibility(View.GONE);
			mEditTextContent.setVisibility(View.VISIBLE);

			// 替换按钮背景
			mSetModeKeyboardButton.setImageDrawable(getResources().getDrawable(
					ResourceIds.getResourceId(activity, "drawable",
							"chatting_setmode_voice_btn_normal")));
		}

	}

	/**
	 * Created on first use by getHandler. updataScreenGif reads the field directly.
	 */
	private Handler mHandler;

	/**
	 * Overrides View.getHandler() to return a Handler bound to the Activity's main looper, so it
	 * works before the view is attached and every message runs on the main thread. activity must
	 * already be set, and creation is checked again under the lock.
	 */
	public Handler getHandler() {
		if (mHandler == null) {
			synchronized (this) {
				if (mHandler == null) {
					mHandler = new Handler(activity.getMainLooper()) {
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

	// 处理消息，队列
	public void processHandlerMessage(Message msg) {
		// Runs on the main thread for every code, and unknown codes are ignored.
		switch (msg.what) {

		case MSG_RECORD_READED:
			// Attaches the adapter, routes its resend, text, photo and video clicks to onClick,
			// and jumps to the newest row.
			mListView.setAdapter(gifAdapter);
			gifAdapter.setResendClickListener(this);
			gifAdapter.setTextClickListener(this);
			gifAdapter.setPhotoClickListener(this);
			gifAdapter.setVideoClickListener(this);

			mListView.setSelection(gifAdapter.getCount() - 1);

			break;
		case MSG_SEND_AUDIO: {
			showAudioMsg();
			break;
		}

		case MSG_SEND_CLASSICAL_EMOTION:
			// msg.obj is either an emoticon key to insert at the cursor or a string starting with
			// [DEL].
			showNormalMsg((String) msg.obj);
			break;

		// Sends through the subclass, then closes the bottom panel the same way other paths do.
		case MSG_SEND_EMOTION:
			// 1.发送表情包
			sendBigEmotion();

			// 2.发送表情包，后隐藏表情选择键盘
			_onTypeSelectBtnClick(false); // 按钮的状态改变
			if (mEmotionManager.isShowing()) { // 点击消息后，隐藏，使用中的表情包列表

				mEmotionManager.hide();
				mFooterView.setVisibility(View.GONE);
			}

			break;

		default:
			break;
		}

	}

	/**
	 * 处理 图文混排的 表情
	 * 
	 * @param str
	 */
	private void showNormalMsg(String str) {

		// The cursor is read before focus is requested, and reused to place the cursor after the
		// inserted key.
		int start = mEditTextContent.getSelectionStart();

		if (!mEditTextContent.isFocused()) {
			mEditTextContent.requestFocus();
		}

		mEditTextContent.setCursorVisible(true); // 显示输入光标

		KeyEvent delKeyEvent = new KeyEvent(KeyEvent.ACTION_DOWN,
				KeyEvent.KEYCODE_DEL);
		KeyEvent upKeyEvent = new KeyEvent(KeyEvent.ACTION_UP,
				KeyEvent.KEYCODE_DEL);

		// Any string starting with [DEL] acts as one backspace, delivered to the text field as a
		// key-down and key-up pair.
		if (str.startsWith("[DEL]")) {
			// 删除键 的响应，模拟 EDIT TEXT 的物理键盘事件。
			mEditTextContent.onKeyDown(KeyEvent.KEYCODE_DEL, delKeyEvent);
			mEditTextContent.onKeyUp(KeyEvent.KEYCODE_DEL, upKeyEvent);

		}

		else {

			Editable edit = mEditTextContent.getEditableText();

			// A cursor outside the text or at its end appends; otherwise the key is inserted. For
			// example, text "ab" with the cursor at 1 and a 4-character key gives a, key, b, and
			// the cursor ends at 5.
			if (start < 0 || start >= edit.length()) {
				edit.append(str);
			} else {
				edit.insert(start, str);
			}

			// The whole text is replaced with a copy carrying emoticon image spans, which moves
			// the cursor, so it is set again afterwards. The TextWatcher runs for this replacement
			// too.
			mEditTextContent.setText(replace(mEditTextContent.getText()));
			mEditTextContent.setSelection(start + str.length());

		}

	}

	/**
	 * 处理 语音消息结构，并上传音频
	 */
	private void showAudioMsg() {
		MediaPlayer player = null;
		FileInputStream stream = null;
		// The path comes from the recorder the voice button uses. MediaPlayer is prepared only to
		// read the clip's duration in milliseconds.
		final String path = mVoiceRecorder.getFilePath();
		try {
			player = new MediaPlayer();
			player.setDataSource(path); // 设置播放源
			player.prepare(); // 准备缓冲
			final long actionTime = System.currentTimeMillis() / 1000;

			if (isMultiChat()) {
				entity_team_audio = TeamMessageCache.getInstance()
						.obtainByMsgId(
								EncodingUtil.parseHexLong(mCustomUserOrGroupID),
								actionTime);
				entity_team_audio.flagged = false;
				entity_team_audio.resultCode = 1;
				entity_team_audio.json = null;
				entity_team_audio.type = TeamMessage.TeamMessageType.Audio;

				HashMap map = new HashMap();
				// Extra row data for audio: the duration in milliseconds and the local file path.
				map.put("audio_duration", player.getDuration());
				map.put("uri", path);
				mDatakeys.put(entity_team_audio, map);

				mDataArrays.add(entity_team_audio);

				gifAdapter.notifyDataSetChanged();
				mEditTextContent.setText("");
				mListView.setSelection(gifAdapter.getCount() - 1);
				positions.add(gifAdapter.getCount() - 1);

			} else {
				entity_user_audio = UserMessageCache.getInstance()
						.obtainByMsgId(mCustomUserOrGroupID, actionTime);
				entity_user_audio.peerAccount = mCustomUserOrGroupID;
				entity_user_audio.flagged = false;
				entity_user_audio.resultCode = 1;
				entity_user_audio.type = UserMessage.UserMessageType.Audio;

				HashMap map = new HashMap();
				map.put("audio_duration", player.getDuration());
				map.put("uri", path);
				mDatakeys.put(entity_user_audio, map);

				mDataArrays.add(entity_user_audio);

				gifAdapter.notifyDataSetChanged();

				mListView.setSelection(gifAdapter.getCount() - 1);
				positions.add(gifAdapter.getCount() - 1);

			}

			// The upload starts synchronously at the end of the try block, after both listeners
			// are set.
			final FileUploadTask uploadEngine = new FileUploadTask();

			final int position = gifAdapter.getCount() - 1;
			// The upload callbacks below act on this voice's message, even when another voice is
			// sent before this upload ends.
			final TeamMessage entity_team_audio = this.entity_team_audio;
			final UserMessage entity_user_audio = this.entity_user_audio;

			uploadEngine.doneEndListener = new BaseAction.DoneEndListener() {

				@Override
				public void onActionDoneEnd() {

					if (isMultiChat()) {

						// In group chats the row is refreshed, then the file id goes into json and
						// sendAudioMessage gets the original timestamp. The one-to-one branch only
						// stores the id and sends.
						updateConversation(position, entity_team_audio);

						entity_team_audio.json = uploadEngine.fileId;

						sendAudioMessage(entity_team_audio, actionTime);
					} else {

						entity_user_audio.json = uploadEngine.fileId;

						sendAudioMessage(entity_user_audio, actionTime);
					}

				}
			};

			uploadEngine.failedListener = new BaseAction.FailedListener() {

				@Override
				public void onActionFailed(String errorMsg) {

					if (isMultiChat()) {
						// 标记消息发送失败
						entity_team_audio.resultCode = -1;
						updateConversation(position, entity_team_audio);
					} else {
						entity_user_audio.resultCode = -1;
						updateConversation(position, entity_user_audio);
					}

				}
			};

			// 开始上传
			stream = new FileInputStream(path);
			// The whole file is read into one buffer sized by available() and handed to the
			// upload.
			byte[] fileB = new byte[stream.available()];
			stream.read(fileB);

			uploadEngine.data = fileB;
			uploadEngine.start();

		} catch (Exception e) {
			// Any failure, such as a missing file or a prepare error, is only printed. If it
			// happens before the row is added, the clip is not shown.
			e.printStackTrace();
		} finally {
			// The player is released and the stream closed whether or not the upload started.
			if (player != null) {
				player.release();
			}

			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 构建匹配表情文字的正则表达式
	 */
	private Pattern buildPattern() {
		// Rebuilt on every call from the current face-name map, skipping [DEL] keys. Each key is
		// quoted and joined by |, and the trailing | becomes ), so keys A and B yield
		// (\QA\E|\QB\E). With no usable keys the string is ")" and compile throws.
		StringBuilder patternString = new StringBuilder(
				EmoticonLoader.getFaceNameMap().size() * 3);

		patternString.append('(');

		for (String key : (Set<String>) EmoticonLoader.getFaceNameMap().keySet()) {
			if (!key.startsWith("[DEL]")) {
				patternString.append(Pattern.quote(key));
				patternString.append('|');
			}

		}

		patternString.replace(patternString.length() - 1,
				patternString.length(), ")");

		return Pattern.compile(patternString.toString());
	}

	/**
	 * 匹配 EMOJI表情
	 */
	private CharSequence replace(CharSequence text) {
		try {
			SpannableStringBuilder builder = new SpannableStringBuilder(text);

			Pattern pattern = buildPattern();
			Matcher matcher = pattern.matcher(text);
			String tempText = "";

			// Each match is mapped to an image name, and a span is set only when that bitmap is
			// already in bitmapCache. Keys without a cached bitmap stay plain text.
			while (matcher.find()) {
				tempText = matcher.group();
				if (EmoticonLoader.getFaceNameMap().containsKey(tempText)) {
					tempText = (String) EmoticonLoader.getFaceNameMap().get(
							matcher.group()); // 文本

					Bitmap bitmap = (Bitmap) EmoticonLoader.bitmapCache
							.get(tempText);

					// 将图片显示到视图
					if (bitmap != null) {
						ImageSpan span = new ImageSpan(activity, bitmap);
						builder.setSpan(span, matcher.start(), matcher.end(),
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					}

				}
			}

			return builder;
		} catch (Exception e) {

		}

		// Any exception, including a failed pattern compile, falls back to the original text
		// without spans.
		return text;
	}

	/**
	 * 发送大表情包。支持播放动画
	 */
	protected abstract void sendBigEmotion();

	/**
	 * 显示 图片消息 的进度状态
	 */
	protected void updateConversation(int position, JsonConfig entity) {
		// Updates one sent row's status views. For photos it also shows the upload percent, or at
		// 100 hides the label and mask.
		View item = getViewByPosition(position, mListView);

		if (item == null) {
			return;
		}

		View progress = item.findViewById(ResourceIds
				.getResourceId(activity, "id", "chatting_item_right_progress"));
		ImageView chat_retry_btn = (ImageView) item.findViewById(ResourceIds
				.getResourceId(activity, "id", "chatting_item_right_addon"));
		// The entity must match isMultiChat(), since it is cast accordingly. Its resultCode always
		// replaces the 0 default here.
		int result = 0;
		if (isMultiChat()) {

			TeamMessage entityTmp = (TeamMessage) entity;
			result = entityTmp.resultCode;

			if (entityTmp.type != null
					&& entityTmp.type.equals(TeamMessage.TeamMessageType.Photo)) {
				TextView percentProgress = (TextView) item
						.findViewById(ResourceIds.getResourceId(activity, "id",
								"content_right_image_progress"));

				View maskView = item.findViewById(ResourceIds
						.getResourceId(activity, "id",
								"content_right_image_mask"));

				HashMap map = (HashMap) mDatakeys.get(entity);

				// Percent is stored as an Integer, so toString() gives "100" once the upload is
				// complete.
				if (map.get("percent").toString().equals("100")) {
					percentProgress.setVisibility(View.GONE);
					maskView.setVisibility(View.GONE);
				} else {
					percentProgress.setText(map.get("percent").toString()
							+ "%");
				}
			}

		} else {
			UserMessage entityTmp = (UserMessage) entity;
			result = entityTmp.resultCode;
			if (entityTmp.type != null
					&& entityTmp.type.equals(UserMessage.UserMessageType.Photo)) {
				TextView percentProgress = (TextView) item
						.findViewById(ResourceIds.getResourceId(activity, "id",
								"content_right_image_progress"));

				View maskView = item.findViewById(ResourceIds
						.getResourceId(activity, "id",
								"content_right_image_mask"));

				HashMap map = (HashMap) mDatakeys.get(entity);

				if (map.get("percent").toString().equals("100")) {
					percentProgress.setVisibility(View.GONE);
					maskView.setVisibility(View.GONE);
				} else {
					percentProgress.setText(map.get("percent").toString()
							+ "%");

				}

			}

		}
		// -1 shows the retry add-on, 0 hides progress while keeping its space, and 1 shows
		// progress. Any other value leaves both views as they were.
		switch (result) {

		case -1: {// 发送失败
			progress.setVisibility(View.GONE);
			chat_retry_btn.setVisibility(View.VISIBLE);

			break;
		}

		case 0: { // 发送成功
			progress.setVisibility(View.INVISIBLE);
			chat_retry_btn.setVisibility(View.GONE);
			break;
		}

		case 1:
			progress.setVisibility(View.VISIBLE);
			chat_retry_btn.setVisibility(View.GONE);
			break;

		}

	}

	/**
	 * 通过ListView 的子View索引的到View项，并可以更新视图。
	 * 
	 * @param position
	 * @param mListView
	 * @return
	 */
	private View getViewByPosition(int position, ListView mListView) {

		// Visible positions map to attached children by offset. For first visible 10 and position
		// 12, child 2 is returned.
		final int firstListItemPosition = mListView.getFirstVisiblePosition();
		final int lastListItemPosition = firstListItemPosition
				+ mListView.getChildCount() - 1;

		if (position < firstListItemPosition
				|| position > lastListItemPosition) {
			// Off-screen positions get a newly created row view from the adapter, not one on
			// screen, so changes made to it are not displayed.
			return mListView.getAdapter().getView(position, null, mListView);
		} else {
			return mListView.getChildAt(position - firstListItemPosition);
		}
	}

	/**
	 * 刷新屏幕内可见消息项的 GIF 表情显示
	 */
	private void updataScreenGif(int firstVisiblePosition, int lastVisiblePosition) {

		// The inclusive range comes from the scroll cache, and each index must exist in
		// mDataArrays.
		for (int adapterIndex = firstVisiblePosition; adapterIndex <= lastVisiblePosition; adapterIndex++) {

			Object object = mDataArrays.get(adapterIndex);// 拿到数组项里面的内容，决定显示数据

			if (object instanceof UserMessage) {
				UserMessage entity = (UserMessage) object;

				// Only text rows hold emoticon text; audio and photo rows keep their own content.
				if (entity.type != UserMessage.UserMessageType.Normal) {
					continue;
				}

				View view = getViewByPosition(adapterIndex, mListView);

				if (view == null) {
					continue;
				}

				TextView text = null;// 找到文本组件
				// flagged selects the left text view (index 6); otherwise the right one (index 14)
				// is used.
				if (entity.flagged) {
					text = (TextView) view.findViewById((Integer) ids
							.get(6));
				} else {
					text = (TextView) view.findViewById((Integer) ids
							.get(14));
				}

				// 循环显示本文中的GIF表情图片。
				mGifEmotionUtils.setEmojiText(text,
						entity.json, mHandler);

			}

			else if (object instanceof TeamMessage) {
				TeamMessage entity = (TeamMessage) object;

				if (entity.type != TeamMessage.TeamMessageType.Normal) {
					continue;
				}

				View view = getViewByPosition(adapterIndex, mListView);

				if (view == null) {
					continue;
				}

				TextView text = null;// 找到文本组件
				if (entity.flagged) {
					text = (TextView) view.findViewById((Integer) ids
							.get(6));
				} else {
					text = (TextView) view.findViewById((Integer) ids
							.get(14));
				}

				// 循环显示本文中的GIF表情图片。
				mGifEmotionUtils.setEmojiText(text,
						entity.json, mHandler);

			}

			else if (object instanceof IMUserChatMessage) {
				IMUserChatMessage entity = (IMUserChatMessage) object;

				View view = getViewByPosition(adapterIndex, mListView);

				if (view == null) {
					continue;
				}

				TextView text = null;// 找到文本组件
				// Received messages use the left text view, sent ones the right.
				if (entity.isReceivedMessage()) {
					text = (TextView) view.findViewById((Integer) ids
							.get(6));
				} else {
					text = (TextView) view.findViewById((Integer) ids
							.get(14));
				}

				// 循环显示本文中的GIF表情图片。
				mGifEmotionUtils.setEmojiText(text,
						entity.getText(), mHandler);

			}

			else if (object instanceof CurrentUser) {
				CurrentUser entity = (CurrentUser) object;

				View view = getViewByPosition(adapterIndex, mListView);

				if (view == null) {
					continue;
				}

				TextView text = null;// 找到文本组件
				// CurrentUser rows pass the nickname through the renderer, using the left text
				// view when online.
				if (entity.isOnline()) {
					text = (TextView) view.findViewById((Integer) ids
							.get(6));
				} else {
					text = (TextView) view.findViewById((Integer) ids
							.get(14));
				}

				// 循环显示本文中的GIF表情图片。
				mGifEmotionUtils.setEmojiText(text,
						entity.getNickname(), mHandler);

			}

		}

	}

	@Override
	protected void onDetachedFromWindow() {
		// Releases MediaHelper's static context and all renderer animations, then closes an open
		// bottom panel.
		super.onDetachedFromWindow();

		MediaHelper.clearContext();
		mGifEmotionUtils.releaseAll();

		if (mFooterView.getVisibility() == View.VISIBLE) {
			this._onTypeSelectBtnClick(false); // 按钮的状态改变
			if (mEmotionManager.isShowing()) {

				mEmotionManager.hide();
				mFooterView.setVisibility(View.GONE);
			}
		}

	}

	protected Activity getActivity() {
		return activity;
	}

	/**
	 * Identifies the chat partner or group. init uses its id as the first title and as the message
	 * key.
	 */
	public static class Conversation {
		private String targetId;

		public Conversation(String targetId) {
			this.targetId = targetId;

		}

		public String getTargetId() {
			return targetId;
		}
	}

	/**
	 * Callback handed to the adapter for closing the input panels. actionEvent implements it.
	 */
	public interface ActionEvent {
		public void updataUI(View view);

	}

	/**
	 * Selects group (TeamMessage) or one-to-one (UserMessage) handling throughout. It is also
	 * called from the constructors before a subclass's own fields are set, so overrides must not
	 * depend on them.
	 */
	protected abstract boolean isMultiChat();

}
