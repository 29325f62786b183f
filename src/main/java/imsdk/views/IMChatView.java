/*
 * Provides a chat screen, embedded in an Activity as a FrameLayout. It inflates its own layout and
 * lists one user's message history through a MessageAdapter. It sends text and face codes through
 * IMMyself, photos through IMMyself.sendBitmap and voice clips through VoiceRecorder. The bottom
 * input area is driven by mInputState: each button, touch and key handler reads it to close
 * whatever is open and then records the new mode. New messages reach the list through an Observer
 * subscribed on NotificationCenter under the history's change action, which is dropped on detach
 * and added again on attach. Face codes typed into the edit text are drawn as ImageSpan bitmaps
 * from EmoticonLoader, and GIF faces in list rows are redrawn by EmojiTextRenderer once scrolling
 * stops.
 */
package imsdk.views;

import app.env.AppEnv;
import am.codec.EncodingUtil;
import am.codec.NotificationCenter;
import app.chat.InputValidator;
import app.chat.VoiceRecorder;
import app.im.usermsg.UserChatHistory;
import app.im.usermsg.UserHistoryStore;
import app.im.user.message.UserMessage;
import app.im.user.message.UserMessageCache;
import lib.chat.ui.dialog.VoiceRecordDialog;
import app.animation.EmojiTextRenderer;
import app.animation.EmotionManager;
import app.emoticon.EmoticonLoader;
import app.emoticon.MediaHelper;
import app.emoticon.ResourceIds;
import app.chat.adapter.MessageAdapter;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implements RecordErrorListener so the voice dialog can report errors back, and OnClickListener
 * so one onClick serves both the toolbar buttons and the adapter rows.
 */
public final class IMChatView extends FrameLayout implements VoiceRecordDialog.RecordErrorListener, View.OnClickListener
{
	/**
	 * Handler message code whose obj is a face name string; processHandlerMessage inserts that
	 * name into the edit text.
	 */
	public static final int MSG_SEND_CLASSICAL_EMOTION = 5;	
	/**
	 * Request codes handed to MediaHelper and matched again in onActivityResult.
	 */
	private static final int CHOOSE_PHOTO = 0;
	private static final int TAKE_PHOTO = 1;
	
	
	public static final int MSG_SEND_EMOTION = 4;
	
	
	/**
	 * Builds the view for a chat with the user id. It throws for a null or non-Activity context or
	 * an invalid id. It returns before inflating anything when UserHistoryStore has no history for
	 * the id.
	 */
	public IMChatView(Context context, String id)
	{
		super(context);
		
		if(context == null)
		{
			EmojiTextRenderer.logError();
			throw new RuntimeException("context不能为null");
		}
		
		if(!(context instanceof Activity))
		{
			EmojiTextRenderer.logError();
			throw new RuntimeException("context必须为Activity 如:MainActivity.this");
		}
		
		if(InputValidator.isValidCustomUserID(id) == false){
			throw new RuntimeException(InputValidator.getLastError());
		}
		
		mCustomUserID = id;
		
		mUserChatMsgHistory = UserHistoryStore.getInstance().getChatHistory(mCustomUserID);
		
		if(mUserChatMsgHistory == null)
		{
			EmojiTextRenderer.logError();
			return;
		}
		
		// Refreshes the list and scrolls to its last row whenever the history posts its change
		// action. The null check covers any notification that arrives before the adapter below is
		// built.
		mMsgAddObserver = new Observer()
		{

			@Override
			public void update(Observable observable, Object data)
			{
				EmojiTextRenderer.logMessage("getNewMsgNotificationKey");
				
				if(mAdapter == null)
				{
					return;
				}
				
				mAdapter.notifyDataSetChanged();
				mListView.setSelection(mAdapter.getCount() -1);
			}
			
		};
		NotificationCenter.getInstance().subscribe(mUserChatMsgHistory.getChangeAction(), mMsgAddObserver);
		
		// initViews must run first, because addListeners and the adapter creation use mListView,
		// mGifEmotionUtils and ids, which it sets.
		initViews(context);
		addListeners();
		
		if(mAdapter == null)
		{
			// The adapter shares the renderer, the id table, the display flags and mActionEvent,
			// and reports resends, clicks and item clicks back to this view.
			mAdapter = new MessageAdapter(context, mGifEmotionUtils, ids,mUserNameVisible,mUserMainPhotoVisible,mUserMainPhotoCornerRadius,mActionEvent,mCustomUserID);
			mListView.setAdapter(mAdapter);
			mListView.setSelection(mAdapter.getCount() -1);
			mAdapter.setResendListener(this);
			mAdapter.setClickListener(this);
			mAdapter.setItemClickListener(this);
		}
		else
		{
			mAdapter.setChatId(mCustomUserID);
			mListView.setSelection(mAdapter.getCount() -1);
		}

		// The id is cut to mCustomViewMaxStringShowLimit characters, so a 25-character id shows
		// only its first 19.
		if(mTitleBarVisible && mTitleTextView != null){
			String chatRoomTitle = mCustomUserID;
			if(chatRoomTitle.length() > mCustomViewMaxStringShowLimit)
			{
				chatRoomTitle = chatRoomTitle.substring(0,mCustomViewMaxStringShowLimit);
			}
			mTitleTextView.setText(chatRoomTitle);
		}
		
	}
	
	/**
	 * Requires the view to be inflated already, since mListView is used. Unlike the constructor,
	 * it leaves the title unchanged; it moves the subscription to the new history's key.
	 */
	public final void setCustomUserID(String id)
	{
		if(InputValidator.isValidCustomUserID(id) == false){
			EmojiTextRenderer.logError();
			throw new RuntimeException(InputValidator.getLastError());
		}
		
		mCustomUserID = id;
		
		// The observer is removed from the old history's key before the field is replaced, so it
		// stops refreshing this list for the previous chat.
		if(mMsgAddObserver != null)
		{
			NotificationCenter.getInstance().unsubscribe(mUserChatMsgHistory.getChangeAction(), mMsgAddObserver);
		}
		mUserChatMsgHistory = UserHistoryStore.getInstance().getChatHistory(mCustomUserID);
		
		// With no history for the new id, the method returns with the old observer already
		// unsubscribed and no new one registered.
		if(mUserChatMsgHistory == null)
		{
			EmojiTextRenderer.logError();
			return;
		}
		
		mMsgAddObserver = new Observer()
		{

			@Override
			public void update(Observable observable, Object data)
			{
				EmojiTextRenderer.logMessage("getNewMsgNotificationKey");
				
				if(mAdapter == null)
				{
					EmojiTextRenderer.logError();
					return;
				}
				
				mAdapter.notifyDataSetChanged();
				mListView.setSelection(mAdapter.getCount() -1);
			}
			
		};
		NotificationCenter.getInstance().subscribe(mUserChatMsgHistory.getChangeAction(), mMsgAddObserver);
		
		// This branch builds the adapter for a view created from XML, where none is made; an
		// existing adapter is only retargeted to the new id.
		if(mAdapter == null)
		{
			mAdapter = new MessageAdapter(mActivity, mGifEmotionUtils, ids,mUserNameVisible,mUserMainPhotoVisible,mUserMainPhotoCornerRadius,mActionEvent,mCustomUserID);
			mListView.setAdapter(mAdapter);
			mListView.setSelection(mAdapter.getCount() -1);
			mAdapter.setResendListener(this);
			mAdapter.setClickListener(this);
			mAdapter.setItemClickListener(this);
		}
		else
		{
			mAdapter.setChatId(mCustomUserID);
		}
	}
	
	/**
	 * 返回时设置给 Activity 的结果码
	 */
	private int resultCode;
	/**
	 * 返回时设置给 Activity 的结果数据
	 */
	private Intent data;
	
	
	/**
	 * History of the current chat; its messageKeys and getMessageAt back the list positions used
	 * in updataScreenGif and the bitmap listeners.
	 */
	private UserChatHistory mUserChatMsgHistory;
	/**
	 * Refreshes the list when mUserChatMsgHistory changes; subscribed while the view is attached.
	 */
	private Observer mMsgAddObserver;
		
	private InputMethodManager mInputMethodManager;
	private ResizeLayout mResizeLayout;
	private Button mBackBtn;
	private TextView mTitleTextView;
	private Button mTitleRightBtn;
	private ListView mListView;
	private ImageButton mFaceBtn;
	private ImageButton mPlusBtn;
	private EditText mContentEditText;
	/**
	 * Shows a send icon while the edit text has content and a voice or keyboard icon otherwise; a
	 * click either sends or toggles audio mode.
	 */
	private ImageButton mSendOrAudioSwitchBtn;
	/**
	 * Hold-to-record button, shown in place of the edit text while in audio mode.
	 */
	private Button mRecordBtn;
	
	/**
	 * 界面底部控件的主容器
	 */
	private View mFooterView;
	/**
	 * 表情选择列表
	 */
	private ViewPager mFacesViewPager;
	/**
	 * 表情选择组件的 index panel
	 */
	private View mFacesViewPagerIndexPanel;
	/**
	 * 表情
	 */
	private EmotionManager mEmotionManager;
	/**
	 * 多功能面板(位于 表情选择组件 的同级)
	 */
	private View mPlusContentView;
	private ImageButton mChoosePhotoBtn;
	private ImageButton mTakePhotoBtn;
	/**
	 * Host Activity, taken from the context in initViews or the XML constructor; used for
	 * resources, the window input mode, results and dialogs.
	 */
	private Activity mActivity;
	private MessageAdapter mAdapter;

	/**
	 * Created on the first press of the record button and reused afterwards.
	 */
	private VoiceRecordDialog mVoiceRecordDialog;
	
	/**
	 * Draws GIF faces in list rows; created in initViews with mMaxGifCountInMessage and released
	 * in onDetachedFromWindow.
	 */
	private EmojiTextRenderer mGifEmotionUtils;
	
	/**
	 * Resource ids resolved by name in initIDs and read by fixed index. The order of the adds is
	 * therefore relied on by onClick, initCtrls, updataScreenGif, the bitmap listeners and
	 * MessageAdapter.
	 */
	private ArrayList ids;
	
	/** 输入状态  */
	private final int INPUT_STATE_NOTHING = 0;   //什么都没有选中
	private final int INPUT_STATE_TEXT = 1;      //文字输入
	private final int INPUT_STATE_FACE = 2;      //表情
	private final int INPUT_STATE_AUDIO = 3;     //语音
	private final int INPUT_STATE_PLUS = 10;      //更多(包括拍照等功能)
	/**
	 * One of the five INPUT_STATE values. Handlers switch on it to close the previous panel or
	 * keyboard before opening the next.
	 */
	private int mInputState = INPUT_STATE_NOTHING;
	
	//****** 聊天室，用户MainVC属性 ************/
	/** 聊天对象的用户ID */
	private String mCustomUserID = ""; 
	/**是否显示标题栏*/
	private boolean mTitleBarVisible=false;
	/**是否显示用户头像*/
	private boolean mUserMainPhotoVisible=false;
	/**头像圆角*/
	private int    mUserMainPhotoCornerRadius=0;
	/**是否显示用户登录发送消息的用户话名 */
	private boolean	mUserNameVisible=false;
	/**
	 * 消息中最多显示的 GIF 表情数量
	 */
	private int mMaxGifCountInMessage = DEFAULTDISPLAYMAXGIFNUMINMESSAGE;
	/**
	 * Fallback used when the XML attribute is missing or not positive.
	 */
	private static final int DEFAULTDISPLAYMAXGIFNUMINMESSAGE = 9;
	
	/**
	 * 处理器
	 */
	private Handler mHandler;

	/**
	 * Handed to MessageAdapter and called from the list's touch listener to close the input area.
	 */
	private ActionEvent mActionEvent = new ActionEvent()
	{

		@Override
		public void hideAnyInput(View window)
		{
			switch(mInputState)
			{
			case INPUT_STATE_NOTHING:
				break;
			case INPUT_STATE_TEXT:
				mInputMethodManager.hideSoftInputFromWindow(window.getWindowToken(), 0);
				break;
			// FACE falls through to PLUS, so both hide the footer and reset the state to NOTHING.
			// The TEXT case only hides the keyboard and keeps the TEXT state.
			case INPUT_STATE_FACE:
				mEmotionManager.hide();
			case INPUT_STATE_PLUS:
				mFooterView.setVisibility(View.GONE);
				mInputState = INPUT_STATE_NOTHING;
				break;
			case INPUT_STATE_AUDIO:
				EmojiTextRenderer.logError();
				break;
			default:
				break;
			}
		}
		
	};

	/**
	 * Callback passed to MessageAdapter so rows can ask the view to close its input area.
	 */
	public static interface ActionEvent
	{
		/**
		 * 隐藏可能存在的输入法
		 * @param window
		 */
		public void hideAnyInput(View window);
	}

	
	/**
	 * Visible range kept by onScroll and the last scroll state, so GIFs are refreshed only when
	 * scrolling becomes idle.
	 */
	private int mLastVisibleItem;
	private int mFirstVisibleItem;
	private int						 mScrollState;

	
	/**
	 * A smaller height spec than the previous measure means something, such as the keyboard, took
	 * space from the bottom. The face pager and footer are hidden then, but mInputState is not
	 * changed here. The spec is stored after measuring for the next comparison.
	 */
	@Override
	protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{

		if(this.mLastHeightMeasureSpec > heightMeasureSpec) //键盘弹出或者+框弹出
		{
			mEmotionManager.hide();
			mFooterView.setVisibility(View.GONE);           //同时隐藏表情框
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		this.mLastHeightMeasureSpec = heightMeasureSpec;
		
		
	}
	
	/**
	 * Sets the text directly, without the 19-character cut applied to user ids.
	 */
	public final void setTitle(String title)
	{
		mTitleTextView.setText(title);
	}
	
	protected final String getChatRoomTitle()
	{
		return mTitleTextView.getText().toString();
	}
	
	/**
	 * Dispatches by comparing the clicked id with entries of ids, so initIDs must have run before
	 * any click. Indexes 30, 31, 3, 11 and 12 are matched but take no action.
	 */
	@Override
	public final void onClick(View v)
	{
		int id = v.getId();
		
		if(id == (Integer)ids.get(24))  //点击发送或者切换语音按钮   24：imchatview_sendoraudioswtich
		{
			onSendOrSwithAudioBtnClick(v);
		}
		else if(id == (Integer)ids.get(25))//点击返回按钮   25: imchatview_back
		{
			onBackBtnClick(v);
		}
		else if(id == (Integer)ids.get(26))//点击＋按钮   26: imchatview_plus
		{
			onPlusBtnClick(v);
		}
		else if(id == (Integer)ids.get(27))//点击表情按钮   27: imchatview_face
		{
			onFaceBtnClick(v);
		}
		else if(id == (Integer)ids.get(28))//点击选择照片按钮   28: imchatview_choosephoto
		{
			onChoicePhotoBtnClick(v);
		}
		else if(id == (Integer)ids.get(29))//点击拍照按钮   29: imchatview_takephoto
		{
			onTakePhotoBtnClick(v);
		}
		else if(id == (Integer)ids.get(30))//30: imchatview_titlebarright
		{
			
		}
		else if(id == (Integer)ids.get(31))//31: imchatview_root
		{
			
		}
		else if(id == (Integer)ids.get(3))//3: chatting_item_left_userhead
		{
			
		}
		else if(id == (Integer)ids.get(11))//11: chatting_item_right_userhead
		{
			
		}
		else if(id == (Integer)ids.get(12))//12: chatting_item_right_addon
		{
			
		}
	}
	
	/**
	 * 点击发送或者切换语音按钮事件
	 * @param v
	 */
	private void onSendOrSwithAudioBtnClick(View v)
	{
		
		// Non-empty text is sent. An empty field makes the same button toggle audio mode, which
		// matches the icon chosen by the TextWatcher.
		String content  = mContentEditText.getText().toString();

		if(content.length() > 0)
		{
			//发送文本消息
			mContentEditText.setText("");

			// Dropping builder makes the next face insert rebuild its spans from the new, empty
			// text.
			builder = null;
			
			// The 10 is passed unchanged to IMMyself.sendText. On failure a long toast appears
			// only for error code "102".
			IMMyself.sendText(content, mCustomUserID, 10, new IMMyself.OnActionListener() {

				@Override
				public void onSuccess() {}

				@Override
				public void onFailure(String errorCode) {
					if(errorCode.equals("102")){
						Toast.makeText( mActivity, "对方还没有安装最近版本，赞不能收到消息", Toast.LENGTH_LONG).show();
					}
				}

			});
		}
		else
		{
			onSwitchAudioBtnClick(v);
		}
	}
	
	/**
	 * 点击返回按钮事件
	 * @param v
	 */
	private void onBackBtnClick(View v)
	{
		// Hides the keyboard, hands the resultCode and data stored by setResult to the Activity,
		// then finishes it.
		mInputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
		mActivity.setResult(resultCode, data);
		mActivity.finish();
	}
	
	/**
	 * 点击＋按钮事件
	 * @param v
	 */
	private void onPlusBtnClick(View v)
	{
		// A second press while the plus panel is open closes it.
		if(INPUT_STATE_PLUS == mInputState)
		{
			mFooterView.setVisibility(View.GONE);
			mInputState = INPUT_STATE_NOTHING;
			return;
		}
		
		switch(mInputState)
		{
		case INPUT_STATE_NOTHING:
			mFooterView.setVisibility(View.VISIBLE);
			mFacesViewPager.setVisibility(View.GONE);
			mPlusContentView.setVisibility(View.VISIBLE);
			break;
		// Coming from the keyboard, the window switches to pan mode and the footer takes the
		// learned keyboard height before the keyboard hides, so the panel fills the space the
		// keyboard used.
		case INPUT_STATE_TEXT:
	
			mFooterView.setVisibility(View.VISIBLE);
			mFacesViewPager.setVisibility(View.GONE);
			mPlusContentView.setVisibility(View.VISIBLE);
			mActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
			reCountListHeight();
			mInputMethodManager.hideSoftInputFromWindow(mFooterView.getWindowToken(), 0);
			break;
		// From the face panel only the pager is swapped for the plus content; the footer stays
		// visible.
		case INPUT_STATE_FACE:
			mEmotionManager.hide();
			mFacesViewPager.setVisibility(View.GONE);
			mPlusContentView.setVisibility(View.VISIBLE);
			break;
		case INPUT_STATE_PLUS:
			EmojiTextRenderer.logError();
			break;
		// onSwitchAudioBtnClick first restores the edit text and sets TEXT; the panel then opens
		// and the state ends as PLUS.
		case INPUT_STATE_AUDIO:
			onSwitchAudioBtnClick(mSendOrAudioSwitchBtn);
			mFooterView.setVisibility(View.VISIBLE);
			mFacesViewPager.setVisibility(View.GONE);
			mPlusContentView.setVisibility(View.VISIBLE);
			break;
		default:
			EmojiTextRenderer.logError();
			break;
		}
		mInputState = INPUT_STATE_PLUS;
	}
	
	/**
	 * 点击文字表情按钮事件
	 * @param v
	 */
	private void onFaceBtnClick(View v)
	{
		
		// A second press while faces are shown closes the pager and footer.
		if(mInputState == INPUT_STATE_FACE) //隐藏表情
		{
			mEmotionManager.hide();
			mFooterView.setVisibility(View.GONE);
			mInputState = INPUT_STATE_NOTHING;
			return;
		}
		
		switch(mInputState)
		{
		case INPUT_STATE_NOTHING:
			mPlusContentView.setVisibility(View.GONE);
			mFacesViewPager.setVisibility(View.VISIBLE);
			mFooterView.setVisibility(View.VISIBLE);
			break;
		case INPUT_STATE_TEXT:
			mPlusContentView.setVisibility(View.GONE);
			mFacesViewPager.setVisibility(View.VISIBLE);
			mFooterView.setVisibility(View.VISIBLE);
			mActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
			reCountListHeight();
			mInputMethodManager.hideSoftInputFromWindow(mFooterView.getWindowToken(), 0);
			break;
		case INPUT_STATE_FACE:
			EmojiTextRenderer.logError();
			break;
		case INPUT_STATE_PLUS:
			mPlusContentView.setVisibility(View.GONE);
			mFacesViewPager.setVisibility(View.VISIBLE);
			mFooterView.setVisibility(View.VISIBLE);
			break;
		case INPUT_STATE_AUDIO:
			onSwitchAudioBtnClick(mSendOrAudioSwitchBtn);
			mPlusContentView.setVisibility(View.GONE);
			mFacesViewPager.setVisibility(View.VISIBLE);
			mFooterView.setVisibility(View.VISIBLE);
			break;
		default:
			EmojiTextRenderer.logError();
			break;
		}
		// Reached by every non-return path, including the logged FACE case. builder is reset so
		// the next face insert re-parses the text.
		mEmotionManager.show();
		mInputState = INPUT_STATE_FACE;
		
		builder = null;
	}
		
	
	/**
	 * 点击选择图片按钮事件
	 * @param v
	 */
	private void onChoicePhotoBtnClick(View v)
	{
		// The picked image comes back through onActivityResult under CHOOSE_PHOTO.
		MediaHelper.pickImage(mActivity, CHOOSE_PHOTO);
	}
	
	/**
	 * 点击拍照图片按钮事件
	 * @param v
	 */
	private void onTakePhotoBtnClick(View v)
	{
		// The target Uri is kept in mImageUri because the TAKE_PHOTO result is read from this
		// field, not from the returned Intent.
		mImageUri = MediaHelper.createImageUri();
        MediaHelper.captureImageToUri(mActivity, mImageUri, TAKE_PHOTO);
	}
	
	private Uri mImageUri;
	
	/**
	 * Has to be called by the host Activity with its own results. CHOOSE_PHOTO needs only non-null
	 * data, while TAKE_PHOTO needs RESULT_OK and reuses mImageUri. Exceptions from
	 * showPhotoMessage are caught and ignored.
	 */
	public final void onActivityResult(int requestCode, int resultCode, Intent data)
    {
		switch (requestCode)
		{
			case CHOOSE_PHOTO:
				if( data != null){
				try
				{
					showPhotoMessage(data.getData());
				}
				catch (Exception e)
				{
				}
				}
				break;
			case TAKE_PHOTO:
				if (resultCode == Activity.RESULT_OK)
				{
					try
					{
						showPhotoMessage(mImageUri);
					}
					catch (Exception e)
					{
					}
				}
				break;

			default:
				break;
		}
    }

	/**
	 * Resolves the file path, reads only the image bounds to pick a sample size, prepares a cached
	 * photo message, then decodes the scaled bitmap and sends it.
	 */
	private void showPhotoMessage(Uri imagePath)
	{
		String path = MediaHelper.getFilePathFromUri(mActivity, imagePath);

		BitmapFactory.Options opts = new BitmapFactory.Options();
		// With inJustDecodeBounds set, decodeFile only fills outWidth and outHeight, so bm here is
		// not a usable image.
		opts.inJustDecodeBounds = true;
		Bitmap bm = BitmapFactory.decodeFile(path, opts);

		long time = System.currentTimeMillis() / 1000;

		// Fetched from the cache under the chat id and the current time in seconds. flagged false
		// is what updataScreenGif maps to the right-side content id.
		entity_user_photo = UserMessageCache.getInstance().obtainByMsgId(mCustomUserID, time);
		entity_user_photo.flagged = false;
		entity_user_photo.resultCode = 1;
		entity_user_photo.type = UserMessage.UserMessageType.Photo;
		HashMap<String, Object> info = new HashMap<String, Object>();

		// Aims at roughly a 256K-pixel-sized budget: a 2048x1536 image gives 3145728 << 2 =
		// 12582912, divided by 262144 is 48, whose square root truncates to 6, so sizes 341x256.
		// Small images give 0, which becomes 1.
		int scale = (int) Math.sqrt(((opts.outWidth * opts.outHeight) << 2) / (256 * 1024)); // 256K
		if (scale == 0)
		{
			scale = 1;
		}
		info.put("width", opts.outWidth / scale);
		info.put("height", opts.outHeight / scale);
		info.put("small_height", 300);
		info.put("small_width", 300);
		info.put("percent", 0);
		info.put("uri", path);
		
		// The scale from above becomes inSampleSize; BitmapFactory may round it down to a power of
		// two.
		opts.inSampleSize = scale;
		opts.inJustDecodeBounds = false;
		bm = BitmapFactory.decodeFile(path, opts);
		// 30 is passed unchanged to sendBitmap. Failure code "102" shows the same toast as for
		// text.
		IMMyself.sendBitmap(bm, mCustomUserID, 30, new IMMyself.OnActionProgressListener() {

			@Override
			public void onSuccess() {}

			@Override
			public void onProgress(double percent) {}

			@Override
			public void onFailure(String errorCode) {
				if(errorCode.equals("102")){
					Toast.makeText( mActivity, "对方还没有安装最近版本，赞不能收到消息", Toast.LENGTH_LONG).show();
				}
			}

		});
	}
	
	/**
	 * Last photo message prepared by showPhotoMessage.
	 */
	private UserMessage entity_user_photo;
	
	/**
	 * Stored until the back button passes them to Activity.setResult.
	 */
	public final void setResult(int resultCode, Intent data)
	{
		this.resultCode = resultCode;
		this.data = data;
	}
	
	
	/**
	 * 切换模式（声音/文字键盘）
	 * @param view 模式切换按钮
	 */
	public final void onSwitchAudioBtnClick(View view)
	{
		// Only an ImageButton is accepted because its icon is swapped between the voice and
		// keyboard images.
		if(!(view instanceof ImageButton))
		{
			EmojiTextRenderer.logError();
			return;
		}
		
		ImageButton button = (ImageButton)view;

		// Leaving audio mode brings back the edit text, asks the keyboard to show and sets TEXT.
		if(mInputState == INPUT_STATE_AUDIO)
		{
			mRecordBtn.setVisibility(View.GONE);
			mContentEditText.setVisibility(View.VISIBLE);
			button.setImageDrawable(getResources().getDrawable(ResourceIds.getResourceId(mActivity,"drawable", "chatting_setmode_voice_btn_normal")));
			
			mInputMethodManager.showSoftInput(mContentEditText,0);
			mContentEditText.requestFocus();
			mInputState = INPUT_STATE_TEXT;
			return;
		}
		
		// Entering audio mode first closes whatever the current state has open, then swaps the
		// edit text for the record button.
		switch(mInputState)
		{
		case INPUT_STATE_NOTHING:
			break;
		case INPUT_STATE_TEXT:
			mInputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
			break;
		case INPUT_STATE_FACE:
			mEmotionManager.hide();
			mFooterView.setVisibility(View.GONE);
			break;
		case INPUT_STATE_PLUS:
			mFooterView.setVisibility(View.GONE);
			break;
		case INPUT_STATE_AUDIO:
			EmojiTextRenderer.logError();
			break;
		default:
			EmojiTextRenderer.logError();
			break;
		}
		mContentEditText.setVisibility(View.GONE);
		mRecordBtn.setVisibility(View.VISIBLE);
		button.setImageDrawable(getResources().getDrawable(
				ResourceIds.getResourceId(mActivity,"drawable", "chatting_setmode_keyboard_btn_normal")));
		mInputState = INPUT_STATE_AUDIO;
	}
	
		
	/**
	 * Double-checked creation under this object's lock, so one Handler is made; it runs
	 * processHandlerMessage on the Activity's main looper. initViews passes it to EmotionManager.
	 */
	public final Handler getHandler()
	{
		if(mHandler == null)
		{
			synchronized (this)
			{
				if(mHandler == null)
				{
					mHandler = new Handler(mActivity.getMainLooper())
					{
						public void handleMessage(Message msg)
						{
							processHandlerMessage(msg);
						}
					};
				}
			}
		}
		
		return mHandler;
	}
	
	/**
	 * 处理 Handler 收到的消息
	 * @param msg
	 */
	public final void processHandlerMessage(Message msg)
	{

		// Only MSG_SEND_CLASSICAL_EMOTION is handled; other codes are ignored.
		switch(msg.what)
		{
		case MSG_SEND_CLASSICAL_EMOTION:
			String value = (String)msg.obj;
			showNormalMsg(value);
			break;
		}
	}
	/**
	 * Spanned copy of the edit text built by replace. While it is non-null, inserts in the middle
	 * of the text update this copy instead of re-parsing. It is reset after sending, deleting,
	 * appending at the end or opening the face panel.
	 */
	private SpannableStringBuilder builder;

	/**
	 * Inserts the face name at the cursor and draws it as an image span.
	 */
	private void showNormalMsg(String name) 
	{
		SpannableString spannableString = null;

		// The selection is read before requestFocus, so the insert point is where the cursor
		// already was.
		int start = mContentEditText.getSelectionStart();
		
		if (!mContentEditText.isFocused()) 
		{
			mContentEditText.requestFocus();
		}
		
		mContentEditText.setCursorVisible(true);
		
		
		// Any name beginning with [DEL] acts as backspace: a synthetic key down and key up is sent
		// to the edit text.
		if(name.startsWith("[DEL]"))
		{
			KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
			KeyEvent event2 = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL);
			mContentEditText.onKeyDown(KeyEvent.KEYCODE_DEL,event);
			mContentEditText.onKeyUp(KeyEvent.KEYCODE_DEL,event2);
			
			builder = null;
			return;
		}
		
		Editable editable = mContentEditText.getEditableText();

		// A missing selection, or a cursor at or past the end, appends the name; an empty field
		// has start 0 and length 0, so it takes this branch too. Nothing is added when no bitmap
		// is cached for the name.
		if (start < 0 || start >= editable.length()) 
		{
			Bitmap bitmap = (Bitmap)EmoticonLoader.bitmapCache.get(EmoticonLoader
					.getFaceNameMap().get(name));
			if (bitmap != null) 
			{
				ImageSpan imageSpan = new ImageSpan(mActivity, bitmap);
				spannableString = new SpannableString(name);
				spannableString.setSpan(imageSpan, 0, name.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				mContentEditText.append(spannableString);
				
				
				builder = null;
			}
		} 
		else 
		{
			// Without builder the name is inserted as plain text and the whole text is re-parsed
			// by replace, which also creates builder. The cursor then moves past the name, e.g.
			// start 4 with a 5-character name goes to 9.
			if(builder == null)
			{
				editable.insert(start, name);
				mContentEditText.setText(replace(mContentEditText.getText()));
				mContentEditText.setSelection(start + name.length());
				return;
			}
			
			// With builder cached, only the new name gets a span, and builder then replaces the
			// field's text.
			Bitmap bitmap = (Bitmap) EmoticonLoader.bitmapCache.get(EmoticonLoader.getFaceNameMap().get(name));
			
			
			if (bitmap != null) 
			{
				ImageSpan imageSpan = new ImageSpan(mActivity, bitmap);
				builder.insert(start, name);
				builder.setSpan(imageSpan, start, start + name.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				mContentEditText.setText(builder);
				mContentEditText.setSelection(start + name.length());
			}
		}
	}
	
	/**
	 * Alternation of all face names, built once on first use by replace.
	 */
	private Pattern pattern;
	/**
	 * Quotes each name so bracket characters match literally, and leaves out [DEL] entries. The
	 * trailing '|' is swapped for ')', so names a and b give (\Qa\E|\Qb\E). With no usable names
	 * the string is just ")" and compiling throws, which replace catches.
	 */
	private Pattern buildPattern() 
	{
		int size = EmoticonLoader.getFaceNameMap().size();
		StringBuilder patternString = new StringBuilder(size * 3);
		patternString.append('(');
		for (String s : (Set<String>) EmoticonLoader.getFaceNameMap().keySet()) 
		{
			if(s.startsWith("[DEL]"))
			{
				continue;
			}
			patternString.append(Pattern.quote(s)).append('|');
		}
		patternString.replace(patternString.length() - 1,
				patternString.length(), ")");

		return Pattern.compile(patternString.toString());
		
	}
	
	/**
	 * Copies the text into a new builder, finds every face name and spans its bitmap over the
	 * match. Names without a cached bitmap stay plain text. Any exception returns the input
	 * unchanged, though builder has already been replaced by then.
	 */
	private CharSequence replace(CharSequence text) {

		try {
			builder = new SpannableStringBuilder(text);

			if (pattern == null) {
				pattern = buildPattern();
			}

			Matcher matcher = pattern.matcher(text);
			while (matcher.find()) {
				
				String name = matcher.group();
				// The map turns the matched face name into the key used by bitmapCache.
				name = (String) EmoticonLoader.getFaceNameMap().get(name);
				
				Bitmap bitmap = (Bitmap) EmoticonLoader.bitmapCache.get(name);
				if (bitmap != null) {
					ImageSpan imageSpan = new ImageSpan(mActivity, bitmap);
					builder.setSpan(imageSpan, matcher.start(), matcher.end(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}
			return builder;
		} 
		catch (Exception e) {
			return text;
		}
	}
	
	/**
	 * Inside the visible range the on-screen child is returned; otherwise the adapter builds a
	 * fresh row that is not attached to the list. With first visible 10 and 6 children, positions
	 * 10 to 15 map to children 0 to 5.
	 */
	private View getViewByPosition(int pos, ListView listView) 
	{  
        final int firstListItemPosition = listView.getFirstVisiblePosition();  
        final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;  
  
        if (pos < firstListItemPosition || pos > lastListItemPosition ) 
        {  
            return listView.getAdapter().getView(pos, null, listView);  
        } 
        else 
        {  
            final int childIndex = pos - firstListItemPosition;  
            return listView.getChildAt(childIndex);  
        }  
    } 
	
	/**
	 * List position i reads history index size - 1 - i, so with 10 keys position 0 reads index 9.
	 * Only Normal messages whose json holds both braces are passed to the renderer, and a missing
	 * message ends the whole loop.
	 */
	private void updataScreenGif(int firstitem,int lastitem)
	{
		UserMessage entity = null;
		for(int i = firstitem; i <= lastitem; i++ )
		{
			entity = mUserChatMsgHistory.getMessageAt(mUserChatMsgHistory.messageKeys.size() - 1 - i);
			if(entity == null)
			{
				EmojiTextRenderer.logError();
				return;
			}
			
			if(!(entity instanceof UserMessage))
			{
				EmojiTextRenderer.logError();
				return;
			}
			
			if(  entity.type ==  UserMessage.UserMessageType.Normal && 
					entity.json.indexOf("}") != -1 &&  entity.json.indexOf("{") != -1
					)
			{
				View view = getViewByPosition(i, mListView);  
				if(view != null)
				{
					int contentId;
					if(entity.flagged)
					{
						contentId = (Integer) ids.get(6);//chatting_item_left_content
					}
					else
					{
						contentId = (Integer) ids.get(14);//chatting_item_right_content
					}
					
					TextView text = (TextView)view.findViewById(contentId);

					// mHandler is set by the getHandler call in initViews.
					mGifEmotionUtils.setEmojiText(text, entity.json, mHandler);
				}

			}
		}
	}

	
	/**
	 * Subscribes the list to its history again after onDetachedFromWindow. The constructor or
	 * setCustomUserID may have subscribed it already, so it is unsubscribed first.
	 */
	@Override
	protected final void onAttachedToWindow()
	{
		super.onAttachedToWindow();

		if(mMsgAddObserver != null)
		{
			NotificationCenter.getInstance().unsubscribe(mUserChatMsgHistory.getChangeAction(), mMsgAddObserver);
			NotificationCenter.getInstance().subscribe(mUserChatMsgHistory.getChangeAction(), mMsgAddObserver);
		}
	}

	/**
	 * Releases the GIFs and the media helper context, unsubscribes the list and its rows until the
	 * view is attached again, and hides any open input. mInputState is left unchanged.
	 */
	@Override
	protected final void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();

		if(mMsgAddObserver != null)
		{
			NotificationCenter.getInstance().unsubscribe(mUserChatMsgHistory.getChangeAction(), mMsgAddObserver);
		}
		if(mAdapter != null)
		{
			mAdapter.releaseObservers();
		}
		MediaHelper.clearContext();
		
		mGifEmotionUtils.releaseAll();
		
		// FACE falls through to PLUS, so both hide the footer.
		switch (mInputState)
		{
			case INPUT_STATE_NOTHING:
				break;
			case INPUT_STATE_TEXT:
				mInputMethodManager.hideSoftInputFromWindow(mContentEditText.getWindowToken(), 0);
				break;
			case INPUT_STATE_FACE:
				mEmotionManager.hide();
			case INPUT_STATE_PLUS:
				mFooterView.setVisibility(View.GONE);
				break;
			case INPUT_STATE_AUDIO:
				mFooterView.setVisibility(View.GONE);
				break;
		}
	}
	
	/**
	 * Installs the list, record button, edit text and image receive listeners. It needs initViews
	 * to have set the controls, ids and renderer.
	 */
	private void addListeners()
	{
		// Returning false lets the list still scroll and handle the touch after the input is
		// closed.
		mListView.setOnTouchListener(new OnTouchListener()
		{
			
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				switch (event.getAction())
				{
					case MotionEvent.ACTION_DOWN:
						mActionEvent.hideAnyInput(v);
						break;
				}
				
				return false;
			}
		});
		
        mListView.setOnScrollListener(new AbsListView.OnScrollListener()
        {
			
			@Override  
            public void onScrollStateChanged(AbsListView view, int scrollState)  
            {  
                // Repeated calls with the same state are ignored. On idle the visible rows get
                // their GIFs redrawn; on a finger drag every animation stops. A fling changes only
                // the renderer's mode.
                if(mScrollState ==  scrollState)
                {        
                	return;
                }
                
                mScrollState = scrollState;
                mGifEmotionUtils.setMode(mScrollState);//1表示在滑动，0表示停下了
                
                if(mScrollState  == SCROLL_STATE_IDLE)  
                {  
                	updataScreenGif(mFirstVisibleItem, mLastVisibleItem);
                }
                else if(mScrollState == SCROLL_STATE_TOUCH_SCROLL)
                {
                	mGifEmotionUtils.stopAllAnimations();
                }

            }  
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount)
			{
				mFirstVisibleItem = firstVisibleItem;
				// e.g. first 5 with 8 visible rows gives last 12.
				mLastVisibleItem = firstVisibleItem + visibleItemCount - 1;
				
			}
        });
    
        // Handles one recording per press. mRect is the button's visible area at press time, and
        // mLastX and mLastY follow the pointer to choose between sending and cancelling.
        mRecordBtn.setOnTouchListener(new OnTouchListener() 
        {
        	private float mLastY;
        	private float mLastX;
        	private Rect mRect;
        	private long mGapTime;
        		
        	@Override
        	public boolean onTouch(View v, MotionEvent event)
        	{
        		// For 500 ms after a release every touch is consumed and ignored, so a quick
        		// re-press does not start a new recording.
        		if(System.currentTimeMillis() - mGapTime < 500)
        		{
        			return true;
        		}
        		
        	    if(event.getAction() == MotionEvent.ACTION_DOWN)
        	    {
        	    	mRect = new Rect();
        	    	mRecordBtn.getLocalVisibleRect(mRect);
        	    	mLastX = event.getX();
        	    	mLastY = event.getY();
        	    	
        	    	mRecordBtn.setText(mActivity.getString(ResourceIds.getResourceId(mActivity,"string", "str_voice_up")));
        	    	mRecordBtn.setBackground(getResources().getDrawable(ResourceIds.getResourceId(mActivity,"drawable", "chatting_send_btn_bg_pressed")));
        	    	
        	    	if(mVoiceRecordDialog == null)
        	    	{
                    	mVoiceRecordDialog = new VoiceRecordDialog(mActivity, ResourceIds.getResourceId(mActivity,"style", "custom_dialog_transparent"));
                    	mVoiceRecordDialog.setRecordErrorListener(IMChatView.this);
        	    	}
        	    	
        	    	// If recording cannot start, false is returned before the dialog is shown.
        	    	if(!VoiceRecorder.getInstance().startChatRecording(mCustomUserID))
        	    	{
        	    		EmojiTextRenderer.logError();
        	    		return false;
        	    	}

        	    	mVoiceRecordDialog.show();
        	    	if(!mVoiceRecordDialog.isShowing()){
        	    		mVoiceRecordDialog.show();
        	    	}
        	    }
        	    else if(event.getAction() == MotionEvent.ACTION_UP)
        	    {
        	    	// The release time arms the 500 ms guard above.
        	    	mGapTime = System.currentTimeMillis();
        	    	mRecordBtn.setText(mActivity.getString(ResourceIds.getResourceId(mActivity,"string", "str_voice_press")));
        	    	mRecordBtn.setBackground(getResources().getDrawable(ResourceIds.getResourceId(mActivity,"drawable", "chatting_send_btn_bg")));
        	    	 
        	    	mVoiceRecordDialog.finishRecording();
        	    	
        	    	// The recording is sent only when the last pointer position lies inside the
        	    	// record button's visible rectangle and the dialog was not cancelled. Otherwise
        	    	// it is stopped and discarded.
        	    	if(mRect != null && mRect.contains((int)mLastX, (int)mLastY) && !mVoiceRecordDialog.isCancelled())
        	    	{
        	    		
        	        	// The time in seconds goes to stopRecording with the send flag set;
        	        	// onRecordSuccess refreshes the list and scrolls to the end.
        	        	long time = System.currentTimeMillis()/1000;
        	    		
        	    		if(!VoiceRecorder.getInstance().stopRecording(true, 10, new VoiceRecorder.RecordCallback() {

        					@Override
        					public void onSendSuccess() {}

        					@Override
        					public void onSendFailure(String errorCode) {}

        					@Override
        					public void onRecordSuccess() {
        	        			mAdapter.notifyDataSetChanged();
        	        		    mListView.setSelection(mAdapter.getCount() -1);
        					}

        					@Override
        					public void onRecordFailure(String reason) {}

        				},time))
        	        	{
        	        		EmojiTextRenderer.logError();
        	        		return false;
        	        	}
        	    		
        	    	}
        	    	else
        	    	{
        	    		// When the pointer left the button or the dialog was cancelled, recording
        	    		// stops without sending.
        	    		IMMyself.stopRecording(false, 0, null);
        	    	}
        	    	
        	    	// Clearing mRect makes later MOVE events skip the hint updates until the next
        	    	// press.
        	    	mRect = null;
        	    }
        	    else if(event.getAction() == MotionEvent.ACTION_MOVE)
        	    {
        	    	// Each move swaps the dialog between the recording and cancel hints, depending
        	    	// on whether the pointer is still inside the button.
        	    	mLastX = event.getX();
        	    	mLastY = event.getY();
        	    	if(mRect != null)
        	    	{
            	    	if(mRect.contains((int)mLastX, (int)mLastY))
            	    	{
            	    		if(mVoiceRecordDialog != null)
            	    		{
                	    		mVoiceRecordDialog.showRecordingHint();
            	    		}
            	    	}
            	    	else
            	    	{
            	    		if(mVoiceRecordDialog != null)
            	    		{
                	    		mVoiceRecordDialog.showCancelHint();
            	    		}
            	    	}
        	    	}

        	    }
        	    
        		return false;
        	}
		});
        
        // Outside TEXT mode a touch switches the window to resize mode, forces the keyboard and
        // sets TEXT. It returns true, so the edit text does not handle that touch itself. The
        // footer is not hidden here; onMeasure hides it when the keyboard shrinks the view.
        mContentEditText.setOnTouchListener(new OnTouchListener() 
        {
        	@Override
        	public boolean onTouch(View view, MotionEvent event)
        	{
        		if(mInputState == INPUT_STATE_TEXT)
        		{
        			return false;
        		}
        		
        		switch(mInputState)
        		{
        		case INPUT_STATE_NOTHING:
        			break;
        		case INPUT_STATE_TEXT:
        			EmojiTextRenderer.logError();
        			break;
        		case INPUT_STATE_FACE:
        			break;
        		case INPUT_STATE_PLUS:
        			break;
        		case INPUT_STATE_AUDIO:
        			EmojiTextRenderer.logError();
        			break;
        		default:
        			break;
        		}
        		
        		mActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        		mInputMethodManager.showSoftInput(mContentEditText, InputMethodManager.SHOW_FORCED);
        		
        		mInputState = INPUT_STATE_TEXT;
        		return true;
        	}
        });
        
        mContentEditText.addTextChangedListener(new TextWatcher() 
        {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) 
			{
				// Runs for changes made in code too, such as setText("") after sending, so the
				// icon goes back to voice.
				if (mContentEditText.getText().length() > 0) 
				{
					mSendOrAudioSwitchBtn.setImageDrawable(getResources()
							.getDrawable(ResourceIds.getResourceId(mActivity,"drawable", "chatting_setmode_send_btn_normal")));
				} 
				else 
				{
					mSendOrAudioSwitchBtn.setImageDrawable(getResources()
							.getDrawable(ResourceIds.getResourceId(mActivity,"drawable", "chatting_setmode_voice_btn_normal")));
				}

				if(mInputState != INPUT_STATE_TEXT)
				{
					EmojiTextRenderer.logError();
					return;
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) 
			{

			}

			@Override
			public void afterTextChanged(Editable s) 
			{

			}
		});
        
        // Registered through the static IMMyself setter. Each callback finds the message row from
        // the image id.
        IMMyself.setOnReceiveBitmapListener(new IMMyself.OnReceiveBitmapListener() {

			@Override
			public void onReceiveBitmapMessage(String uid, String iid,
					long sendingTime) { /* 接收到图片信息，下载图片中 */
			}

			@Override
			public void onReceiveBitmap(Bitmap b, String uid, String imageID,
					long sendingTime) { /* 接收图片成功 */
				
				//隐藏进度和遮罩，显示收到的图片
				if( mAdapter == null){
					return;
				}
				// Photo positions are keyed by the serial id parsed as a hex long. A null position
				// means the message is not in the adapter.
				Integer position = (Integer) mAdapter.photoPositions.get(EncodingUtil.parseHexLongObject(imageID));
				if( position == null){
					return;
				}
				UserMessage entity = mUserChatMsgHistory.getMessageAt(mUserChatMsgHistory.messageKeys.size() - 1 - position);
				
				// v may be a detached row built by the adapter when the position is off screen.
				View v = getViewByPosition(position, mListView);
				if( entity.type == null || entity.type.equals(UserMessage.UserMessageType.Photo)== false){
					return;
				}
				
				// Indexes 8, 9 and 10 are the left-side progress text, mask and image ids from
				// initIDs.
				TextView text = (TextView)v.findViewById((Integer)ids.get(8));
				View maskView = v.findViewById((Integer)ids.get(9));
				maskView.setVisibility(View.GONE);
				text.setVisibility(View.GONE);
				
				ImageView iv = (ImageView)v.findViewById((Integer)ids.get(10));
				// The image view is sized to the bitmap's pixel size before the bitmap is set.
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)iv.getLayoutParams();
				params.height = b.getHeight();
				params.width = b.getWidth();
				EmojiTextRenderer.logMessage("=== IMchatVIew  photo.mBitmap 尺寸 ： 宽= " + params.height + "  高=" +params.width);
				iv.setLayoutParams(params);
				iv.setImageBitmap(b);
			}

			@Override
			public void onReceiveBitmapProgress(double progress, String uid,
					String iid, long sendingTime) {
				
				//加载图片进度显示
				if( mAdapter == null){
					return;
				}
				Integer position = (Integer) mAdapter.photoPositions.get(EncodingUtil.parseHexLongObject(iid));
				if( position == null){
					return;
				}
				UserMessage entity = mUserChatMsgHistory.getMessageAt(mUserChatMsgHistory.messageKeys.size() - 1 - position);
				
				View v = getViewByPosition(position, mListView);
				// Each progress update makes the mask and text visible again.
				if( entity.type != null && entity.type.equals(UserMessage.UserMessageType.Photo)){
						TextView text = (TextView)v.findViewById((Integer)ids.get(8));
						View maskView =  v.findViewById((Integer)ids.get(9));
						maskView.setVisibility(View.VISIBLE);
						text.setVisibility(View.VISIBLE);
						// Progress comes as a fraction and is shown as a whole percent, so 0.427 shows as "42%".
						String percentText = new StringBuilder(String.valueOf((int)(progress * 100))).append("%").toString();
						text.setText(percentText);
						
				}
				
			}
		});
	}
	
	/**
	 * Called by the voice dialog on a recording error; it only calls finishRecording on the
	 * dialog.
	 */
	@Override
	public final void onError(String error)
	{
		mVoiceRecordDialog.finishRecording();
	}
	
	protected final Activity getActivity()
	{
		return mActivity;
	}
	
	/**
	 * Back closes an open face or plus panel and consumes the key. Other states and other keys
	 * return false.
	 */
	@Override
	public final boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			switch(mInputState)
			{
			case INPUT_STATE_FACE:
				mEmotionManager.hide();
				mFooterView.setVisibility(View.GONE);
				mInputState = INPUT_STATE_NOTHING;
				return true;
			case INPUT_STATE_PLUS:
				mInputState = INPUT_STATE_NOTHING;
				mFooterView.setVisibility(View.GONE);
				return true;
			default:
				break;
			}
		}
		return false;
	}
	
	/**
	 * Height spec from the previous onMeasure, compared to detect shrinking.
	 */
	private int	mLastHeightMeasureSpec;
    /**
     * Keyboard height learned from the first shrink reported by the root ResizeLayout; zero until
     * then.
     */
    private int	mKeyboardHeight;
    
	/**
	 * Sizes the footer to the keyboard height so a face or plus panel takes the keyboard's place;
	 * it does nothing until the height is known.
	 */
	private void reCountListHeight()
    {
		if(mKeyboardHeight <= 0)
		{
			return;
		}

    	ViewGroup.LayoutParams params = mFooterView.getLayoutParams();
    	params.height = mKeyboardHeight;
    	mFooterView.setLayoutParams(params);
    }
	
	/**
	 * Resolves layout and view ids by name into ids. Each add position is an index read elsewhere,
	 * so new entries belong only at the end.
	 */
	private void initIDs()
	{
		ids = new ArrayList();
		//imchatview_item_chatting 0
		ids.add(ResourceIds.getResourceId(mActivity,"layout", "imchatview_item_chatting"));
		//chatting_item_system 1
		ids.add(ResourceIds.getResourceId(mActivity,"id", "chatting_item_system"));
		//chatting_item_system_content 2
		ids.add(ResourceIds.getResourceId(mActivity,"id", "chatting_item_system_content"));
		//chatting_item_left_userhead 3
		ids.add(ResourceIds.getResourceId(mActivity,"id", "chatting_item_left_userhead"));
		//chatting_item_left_addon 4
		ids.add(ResourceIds.getResourceId(mActivity,"id", "chatting_item_left_addon"));
		//chatting_item_left_username 5
		ids.add(ResourceIds.getResourceId(mActivity,"id", "chatting_item_left_username"));
		//chatting_item_left_content 6
		ids.add(ResourceIds.getResourceId(mActivity,"id", "chatting_item_left_content"));
		//content_left_image_root  7
		ids.add(ResourceIds.getResourceId(mActivity,"id", "content_left_image_root"));
		//content_left_image_progress  8
		ids.add(ResourceIds.getResourceId(mActivity,"id", "content_left_image_progress"));
		//content_left_image_mask 9
		ids.add(ResourceIds.getResourceId(mActivity,"id", "content_left_image_mask"));
		//content_left_image 10
		ids.add(ResourceIds.getResourceId(mActivity,"id", "content_left_image"));
		//chatting_item_right_userhead 11
		ids.add(ResourceIds.getResourceId(mActivity,"id", "chatting_item_right_userhead"));
		//chatting_item_right_addon 12
		ids.add(ResourceIds.getResourceId(mActivity,"id", "chatting_item_right_addon"));
		//chatting_item_right_username 13
		ids.add(ResourceIds.getResourceId(mActivity,"id", "chatting_item_right_username"));
		//chatting_item_right_content 14
		ids.add(ResourceIds.getResourceId(mActivity,"id", "chatting_item_right_content"));
		//content_right_image_root 15
		ids.add(ResourceIds.getResourceId(mActivity,"id", "content_right_image_root"));
		//content_right_image_progress 16
		ids.add(ResourceIds.getResourceId(mActivity,"id", "content_right_image_progress"));
		//content_right_image_mask 17
		ids.add(ResourceIds.getResourceId(mActivity,"id", "content_right_image_mask"));
		//content_right_image 18
		ids.add(ResourceIds.getResourceId(mActivity,"id", "content_right_image"));
		//chatting_item_right_progress 19
		ids.add(ResourceIds.getResourceId(mActivity,"id", "chatting_item_right_progress"));
		
		//chatting_item_left 20
		ids.add(ResourceIds.getResourceId(mActivity,"id", "chatting_item_left"));
		
		//chatting_item_right 21
		ids.add(ResourceIds.getResourceId(mActivity,"id", "chatting_item_right"));
		// The two zeros occupy indexes 22 and 23, so the next id lands at 24, as onClick expects.
		ids.add(0);
		ids.add(0);
		
		//imchatview_sendoraudioswtich   24
		ids.add(ResourceIds.getResourceId(mActivity,"id", "imchatview_sendoraudioswtich"));
		//imchatview_back  25
		ids.add(ResourceIds.getResourceId(mActivity,"id", "imchatview_back"));
		//imchatview_plus  26
		ids.add(ResourceIds.getResourceId(mActivity,"id", "imchatview_plus"));
		//imchatview_face  27
		ids.add(ResourceIds.getResourceId(mActivity,"id", "imchatview_face"));
		//imchatview_choosephoto  28
		ids.add(ResourceIds.getResourceId(mActivity,"id", "imchatview_choosephoto"));
		//imchatview_takephoto  29
		ids.add(ResourceIds.getResourceId(mActivity,"id", "imchatview_takephoto"));
		//imchatview_titlebarright  30
		ids.add(ResourceIds.getResourceId(mActivity,"id", "imchatview_titlebarright"));		
		//imchatview_root  31
		ids.add(ResourceIds.getResourceId(mActivity,"id", "imchatview_root"));
	}

	
	
	/**
	 * Finds every control in the inflated layout, so ids must be filled first. It also applies
	 * mTitleBarVisible and sets the user id, cut to 19 characters, as the title.
	 */
	private void initCtrls()
	{
		/**标题栏*/
		if(mTitleBarVisible)
		{
			findViewById(ResourceIds.getResourceId(mActivity,"id", "imchatview_titlebar")).setVisibility(View.VISIBLE);
		}else
		{
			findViewById(ResourceIds.getResourceId(mActivity,"id", "imchatview_titlebar")).setVisibility(View.GONE);
		}
		mBackBtn = (Button)findViewById((Integer)ids.get(25));
		mTitleTextView = (TextView)findViewById(ResourceIds.getResourceId(mActivity,"id", "imchatview_title"));
		
		if(mCustomUserID != null)
		{
			String chatRoomTitle = mCustomUserID;
			if(chatRoomTitle.length() > mCustomViewMaxStringShowLimit)
			{
				chatRoomTitle = chatRoomTitle.substring(0,mCustomViewMaxStringShowLimit);
			}
			mTitleTextView.setText(chatRoomTitle);
		}
		mTitleRightBtn = (Button)findViewById((Integer)ids.get(30));
		
		/**聊天内容列表*/
		mListView = (ListView)findViewById(ResourceIds.getResourceId(mActivity,"id", "imchatview_listview"));
		
		/**底部编辑框*/
		mPlusBtn = (ImageButton)findViewById((Integer)ids.get(26));
		mFaceBtn = (ImageButton)findViewById((Integer)ids.get(27));
		mContentEditText = (EditText)findViewById(ResourceIds.getResourceId(mActivity,"id", "imchatview_edittext"));
		mContentEditText.requestFocus();
		mSendOrAudioSwitchBtn = (ImageButton)findViewById((Integer)ids.get(24));
		mRecordBtn = (Button)findViewById(ResourceIds.getResourceId(mActivity,"id", "imchatview_record"));
		
		/**更多（表情/图片）面板*/
		mFooterView = findViewById(ResourceIds.getResourceId(mActivity,"id", "imchatview_footer"));
		mFacesViewPager = (ViewPager)findViewById(ResourceIds.getResourceId(mActivity,"id", "imchatview_facesviewpager"));
		mFacesViewPagerIndexPanel = findViewById(ResourceIds.getResourceId(mActivity,"id", "imchatview_facesindexpanel"));
		/**其他功能面板*/
		mPlusContentView = findViewById(ResourceIds.getResourceId(mActivity,"id", "imchatview_pluscontent"));
		mChoosePhotoBtn = (ImageButton)findViewById((Integer)ids.get(28));
		mTakePhotoBtn = (ImageButton)findViewById((Integer)ids.get(29));
		/**根布局*/
		mResizeLayout = (ResizeLayout)findViewById((Integer)ids.get(31));
		// Only the first shrink with a non-zero old size is used. A drop from 1800 to 1000 pixels
		// sets mKeyboardHeight to 800, and later resizes are ignored.
		mResizeLayout.setOnResizeListener(new ResizeLayout.OnResizeListener()
		{
			@Override
			public void OnResize(int w,int h,int oldw,int oldh)
			{
			    if(mKeyboardHeight > 0)
			    {
			    	return;
			    }
			    
			    if(oldw != 0 && oldh != 0)
			    {
			    	boolean change = h < oldh;//键盘被打开
			    	if(change)
			    	{
			    		mKeyboardHeight = oldh - h;
			    		reCountListHeight();
			    	}
			    }
			}
		});
	}
	
	/**
	 * mActivity and the media context are set before the layout is inflated into this view. ids
	 * are filled before initCtrls reads them, and listeners are attached once the controls exist.
	 * EmotionManager needs the pager, index panel and handler, and the renderer takes the current
	 * GIF limit.
	 */
	private void initViews(Context context)
	{

		if(!(context instanceof Activity))
		{
			throw new RuntimeException("context上下文对象必须为某个Activity，例如：MainActivity.this");
		}
		
		mActivity = (Activity)context;
		MediaHelper.setContext(mActivity);
		LayoutInflater.from(context).inflate(ResourceIds.getResourceId(context,"layout", "imchatview"), this);
		initIDs();
		mInputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		initCtrls();
		initListeners();
		
		mEmotionManager = new EmotionManager(mActivity, mFacesViewPager, mFacesViewPagerIndexPanel, getHandler());
		
		mGifEmotionUtils = new EmojiTextRenderer(mMaxGifCountInMessage);
		
		if(mEmotionManager != null)
		{
			EmojiTextRenderer.logMessage("mEmotionManager != null");
		}

	}
	
	
	
	/**
	 * One onClick serves all these buttons.
	 */
	private void initListeners() 
	{
		mSendOrAudioSwitchBtn.setOnClickListener(this);
		mBackBtn.setOnClickListener(this);
		mPlusBtn.setOnClickListener(this);
		mFaceBtn.setOnClickListener(this);
		mChoosePhotoBtn.setOnClickListener(this);
		mTakePhotoBtn.setOnClickListener(this);
		mTitleRightBtn.setOnClickListener(this);
	}

	
	/**
	 * 最大限度显示标题栏字串长度
	 */
	private static final int mCustomViewMaxStringShowLimit=19;
	

	/** 开放接口 **/

	/**
	 * 是否显示标题
	 */
	public final void setTitleBarVisible(boolean visible) {
		// Only toggles the title bar; the title text is not updated here.
		if (visible) {
			findViewById(
					ResourceIds.getResourceId(mActivity, "id",
							"imchatview_titlebar")).setVisibility(View.VISIBLE);
		} else {
			findViewById(
					ResourceIds.getResourceId(mActivity, "id",
							"imchatview_titlebar")).setVisibility(View.GONE);
		}
		mTitleBarVisible = visible;
	}

	public final boolean isTitleBarVisible() {
		return mTitleBarVisible;
	}

	/**
	 * 是否显示用户头像
	 */
	public final void setUserMainPhotoVisible(boolean visible) {
		// Before the adapter exists the value is only stored, and it is passed along when the
		// adapter is created.
		mUserMainPhotoVisible = visible;

		if (mAdapter != null) {
			mAdapter.setShowAvatar(visible);
			mAdapter.notifyDataSetChanged();
		}
	}

	public final boolean isUserMainPhotoVisible() {
		return mUserMainPhotoVisible;
	}

	/**
	 * 头像圆角幅度
	 */
	public final void setUserMainPhotoCornerRadius(int r) {
		// Stored for adapter creation, or applied and redrawn at once when the adapter exists.
		mUserMainPhotoCornerRadius = r;

		if (mAdapter != null) {
			mAdapter.setCornerRadius(r);
			mAdapter.notifyDataSetChanged();
		}
	}

	public final int getUserMainPhotoCornerRadius() {
		return mUserMainPhotoCornerRadius;
	}

	/**
	 * 是否显示用户名（群聊）
	 */
	public final void setUserNameVisible(boolean visible) {
		// Same pattern as the avatar setters: stored, then pushed to any existing adapter and
		// redrawn.
		mUserNameVisible = visible;

		if (mAdapter != null) {
			mAdapter.setShowName(visible);
			mAdapter.notifyDataSetChanged();
		}
	}

	public final boolean isUserNameVisible() {
		return mUserNameVisible;
	}
	
	/**
	 * 设置消息中最多显示的 GIF 表情数量
	 * @param count 必须大于 0
	 */
	public final void setMaxGifCountInMessage(int count)
	{
		// The renderer is updated now if it exists; otherwise initViews creates it with the stored
		// value.
		if(count <= 0)
		{
			throw new RuntimeException("setMaxGifCountInMessage()方法，参数必须大于 0 !");
		}

		if(mGifEmotionUtils != null)
		{
			mGifEmotionUtils.setThreshold(count);
		}
		
		mMaxGifCountInMessage = count;
	}
	
	public final int getMaxGifCountInMessage()
	{
		return mMaxGifCountInMessage;
	}
	
	/**
	 * 从 XML 布局创建
	 */
	public IMChatView(Context context, AttributeSet attrs) {
		// Delegates with defStyle 0.
		this(context, attrs, 0);
	}
	
	/**
	 * Reads the styled attributes before inflating, so initViews and initCtrls see them. No chat
	 * id, history or adapter is set here; setCustomUserID loads a chat afterwards.
	 */
	public IMChatView(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);
	    
	    if(!(context instanceof Activity)) {
	    	throw new RuntimeException("context 上下文对象必须为 Activity 级别， 比如： MainActivity.this");
	    }
	    
	    mActivity = (Activity) context;
	    
	    TypedArray attributes = null;
	    
	    try {
	        attributes = 
	        		context.obtainStyledAttributes(attrs, 
														ResourceIds.getResourceArray(mActivity, "styleable", "IMChatView"));
	        
	        int attrIndex = ResourceIds.getResourceId(mActivity, "styleable", "IMChatView_max_gif_count_in_message");
	        if(attributes.hasValue(attrIndex)) {
	    		// A zero or negative count falls back to 9.
	    		mMaxGifCountInMessage = attributes.getInteger(attrIndex, DEFAULTDISPLAYMAXGIFNUMINMESSAGE);
	    		if(mMaxGifCountInMessage <= 0) {
	    			mMaxGifCountInMessage = DEFAULTDISPLAYMAXGIFNUMINMESSAGE;
	    		}
	    	}
	    	else {
	    		mMaxGifCountInMessage = DEFAULTDISPLAYMAXGIFNUMINMESSAGE;
	    	}
	    	
	    	attrIndex = ResourceIds.getResourceId(mActivity, "styleable", "IMChatView_title_bar_visible");
	    	if(attributes.hasValue(attrIndex)) {
	    		mTitleBarVisible = attributes.getBoolean(attrIndex, mTitleBarVisible);
	    	}
	    	
	    	attrIndex = ResourceIds.getResourceId(mActivity, "styleable", "IMChatView_main_photo_visible");
	    	if(attributes.hasValue(attrIndex)) {
	    		mUserMainPhotoVisible = attributes.getBoolean(attrIndex, mUserMainPhotoVisible);
	    	}
	    	
	    	attrIndex = ResourceIds.getResourceId(mActivity, "styleable", "IMChatView_main_photo_corner_radius");
	    	if(attributes.hasValue(attrIndex)) {
	    		// getDimensionPixelSize converts a dimension such as dp into whole pixels.
	    		mUserMainPhotoCornerRadius = attributes.getDimensionPixelSize(attrIndex, mUserMainPhotoCornerRadius);
	    	}
	    	
	    	
	    } finally { 
	        // recycle runs even when reading an attribute throws.
	        if(attributes != null)
	        attributes.recycle();
	    }

		initViews(context);
		addListeners();
	}
	
	
	
}
