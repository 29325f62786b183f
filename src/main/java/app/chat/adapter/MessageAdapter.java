/*
 * Feeds a list view with the messages of one chat history and binds each row to a layout whose
 * view ids arrive by index in layoutIds. getView inflates or reuses a row and tags it with its
 * message. For unflagged messages it also subscribes to the message's change channel in
 * NotificationCenter, so the row is rebound when that message changes, and releaseObservers drops
 * those channels. bindMessageViews fills the left side of a row for flagged messages and the right
 * side otherwise, and bindMessageContent fills text, audio or photo content and the send state.
 * Audio rows share playingPosition and playingAnimation with AudioPlayClickListener.
 */
package app.chat.adapter;

import app.animation.EmojiTextRenderer;
import app.emoticon.ResourceIds;
import app.emoticon.ViewFinder;
import app.chat.InputValidator;
import app.im.user.message.UserMessage;
import app.im.usermsg.UserChatHistory;
import app.im.usermsg.UserHistoryStore;
import app.image.ImageCache;
import app.image.ImageFile;
import am.codec.NotificationCenter;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import imsdk.views.IMChatView;
import imsdk.views.RoundedImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

public final class MessageAdapter extends BaseAdapter {

	private Context context;

	private EmojiTextRenderer textRenderer;

	private LayoutInflater inflater;

	private UserChatHistory messageList;

	private String chatId;

	private boolean showName;

	private boolean showAvatar;

    /**
     * Index 0 is the row layout, and indexes 1 to 21 are the view ids looked up in
     * bindMessageViews and bindMessageContent. Index 19 is the sending icon, and 20 and 21 are the
     * left and right send-status layouts. Every entry is cast to Integer.
     */
    private ArrayList layoutIds;

	private int cornerRadius;

	/**
	 * Bound to the Looper of the thread that builds the adapter, and handed to the emoji renderer
	 * for every Normal text row.
	 */
	private Handler handler = new Handler();

	private View.OnClickListener clickListener;

	private View.OnClickListener itemClickListener;

	/**
	 * Set on the resend button of failed rows, and that button's tag then holds the row position.
	 */
	private View.OnClickListener resendListener;

	/**
	 * Told to hide input when a text row is touched; it may be null, and the touch listener checks
	 * for that.
	 */
	private IMChatView.ActionEvent actionEvent;

	/**
	 * These limits are static, so they are shared by every instance. The constructor overwrites
	 * them from the screen width when it is given an Activity, so the adapter built last sets the
	 * limits for all adapters.
	 */
	private static int maxImageWidth = 200;
	private static int maxImageHeight = 200;

	/**
	 * Maps a photo message's serverId to the position of the row that showed the placeholder, and
	 * is filled only while the bitmap is missing from the cache. The constructor creates it only
	 * when a history is found.
	 */
	public HashMap photoPositions;

	/**
	 * Channels that rows of this adapter subscribed to; releaseObservers removes them.
	 */
	private HashSet observedTypes = new HashSet();

	/**
	 * Attached only to Normal text content. It returns false so that the touch still reaches the
	 * view's own click and selection handling.
	 */
	private View.OnTouchListener touchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (actionEvent != null) {
					actionEvent.hideAnyInput(v);
				}
				break;
			}
			return false;
		}
	};

	public final void setShowName(boolean showName) {
		this.showName = showName;
	}

	public final void setShowAvatar(boolean showAvatar) {
		this.showAvatar = showAvatar;
	}

	public final void setCornerRadius(int cornerRadius) {
		this.cornerRadius = cornerRadius;
	}

	private View.OnClickListener getClickListener() {
		return clickListener;
	}

	public final void setClickListener(View.OnClickListener listener) {
		clickListener = listener;
	}

	public final void setItemClickListener(View.OnClickListener listener) {

	}

	public final void setResendListener(View.OnClickListener listener) {
		resendListener = listener;
	}

	/**
	 * Ids that fail validation leave chatId and messageList unchanged. chatId is assigned before
	 * the lookup, so a missing history still leaves the new id set. A found history is shown at
	 * once.
	 */
	public final void setChatId(String id) {
        if (InputValidator.isValidCustomUserID(id)) {
            this.chatId = id;
            this.messageList = UserHistoryStore.getInstance().getChatHistory(this.chatId);

            if (this.messageList == null) {
                EmojiTextRenderer.logError();
                return;
            }
            notifyDataSetChanged();
        } else
            EmojiTextRenderer.logError();
    }

	/**
	 * A null context or a missing history makes the constructor return early, leaving messageList
	 * null or photoPositions unset. getCount and getView read messageList directly, so a history
	 * must be found before the list asks for rows.
	 */
	public MessageAdapter(Context context, EmojiTextRenderer textRenderer,
			ArrayList layoutIds, boolean showName,
			boolean showAvatar, int cornerRadius, IMChatView.ActionEvent event,
			String chatId) {
		if (context != null) {

			if ((context instanceof Activity)) {
				// photos are limited to half the screen width, at most 500 px
				Activity activity = (Activity) context;
				WindowManager mgr = activity.getWindowManager();
				// Example: a 1080 px wide display gives 540, which is capped to 500; a 720 px
				// display gives 360 for both limits.
				int w = mgr.getDefaultDisplay().getWidth();
				maxImageWidth = w / 2;
				if (maxImageWidth > 500) {
					maxImageWidth = 500;
				}
				maxImageHeight = maxImageWidth;
			}

			this.context = context;
			this.inflater = LayoutInflater.from(context);
			this.textRenderer = textRenderer;
			this.showName = showName;
			this.showAvatar = showAvatar;
			this.cornerRadius = cornerRadius;

            this.layoutIds = layoutIds;
			this.actionEvent = event;
			this.chatId = chatId;
			this.messageList = UserHistoryStore.getInstance().getChatHistory(
					this.chatId);

			if (this.messageList == null) {
				EmojiTextRenderer.logError();
				return;
			}

			this.photoPositions = new HashMap();

		} else
			EmojiTextRenderer.logError();
	}

	// rows are shown in reverse order of the history list
	@Override
	public final Object getItem(int position) {
		// With 5 keys, position 0 reads index 4 and position 4 reads index 0.
		return messageList.getMessageAt((messageList.messageKeys.size() - 1) - position);
	}

	@Override
	public final long getItemId(int position) {
		return position;
	}

	@Override
	public final int getCount() {
		return messageList.messageKeys.size();
	}

	@Override
	public final View getView(final int position, View rowView, ViewGroup parent) {
		// A recycled row is reused as it is. bindMessageContent resets the listeners, tags and
		// visibility it touches before setting new ones.
		if (rowView == null) {
			rowView = inflater.inflate(
					((Integer) layoutIds.get(0)).intValue(),
					null);
		}

		if (rowView == null) {
			EmojiTextRenderer.logError();
			return null;
		}

		// Uses the same reversed index as getItem.
		final UserMessage message = messageList.getMessageAt((messageList.messageKeys.size() - 1) - position);
		final View itemView = rowView;
		itemView.setTag(message);

        // The channel for this message type is cleared before each subscribe. Only the last bound
        // unflagged row of a type is rebound on notifications, and only while the list has not
        // reused that row for another message.
        if (!message.flagged) {
            // The change action is recorded so releaseObservers can remove its channel later; the
            // HashSet keeps each action once, however many rows bind it.
            observedTypes.add(message.getChangeAction());
            NotificationCenter.getInstance().removeChannel(message.getChangeAction());
            NotificationCenter.getInstance().subscribe(message.getChangeAction(),
                    new Observer() {
                        @Override
                        public final void update(Observable observable, Object arg) {
                            if (itemView.getTag() == message) {
                                // position is the value captured when the row was bound, so the
                                // rebind uses the index the row had at that time.
                                bindMessageViews(position, itemView, message);
                            }
                        }
                    });
        }

		bindMessageViews(position, rowView, message);

		return rowView;
	}

	/**
	 * 取消各行对其消息状态的订阅，列表离开窗口时调用；列表再次显示各行时会重新订阅
	 */
	public final void releaseObservers() {
		// Each entry is a change action that getView added. Clearing the set afterwards lets
		// getView record the actions again when rows are rebound.
		for (Object type : observedTypes) {
			NotificationCenter.getInstance().removeChannel((String) type);
		}
		observedTypes.clear();
	}

	/**
	 * Looks up the row's views by layoutIds index and hides the time and info text. A System
	 * message shows its json in the info text with both status layouts hidden. Any other message
	 * fills the left views when flagged and the right views otherwise, through bindMessageContent.
	 * Nickname and avatar visibility follow showName and showAvatar, and only the chosen side's
	 * nickname receives text.
	 */
	private void bindMessageViews(final int position, View rowView, final UserMessage message) {
		TextView timeText = (TextView) ViewFinder.findView(
				rowView, (Integer) this.layoutIds.get(1));
		TextView message_info = (TextView) ViewFinder
				.findView(rowView, (Integer) this.layoutIds.get(2));

		ImageView left_avatar = (ImageView) ViewFinder
				.findView(rowView,
						(Integer) layoutIds.get(3));
		ImageView left_resend_btn = (ImageView) ViewFinder
				.findView(rowView,
						(Integer) layoutIds.get(4));
		TextView left_nickname = (TextView) ViewFinder
				.findView(rowView, (Integer) layoutIds.get(5));
		TextView left_content = (TextView) ViewFinder
				.findView(rowView, (Integer) layoutIds.get(6));
		View left_progressLayout = ViewFinder
				.findView(rowView, (Integer) layoutIds.get(7));
		TextView left_progress = (TextView) ViewFinder
				.findView(rowView,
						(Integer) layoutIds.get(8));
		View left_progressBar = ViewFinder
				.findView(rowView,
						(Integer) layoutIds.get(9));
		ImageView left_photo = (ImageView) ViewFinder
				.findView(rowView,
						(Integer) layoutIds.get(10));

		ImageView right_avatar = (ImageView) ViewFinder
				.findView(rowView,
						(Integer) layoutIds.get(11));

		ImageView right_resend_btn = (ImageView) ViewFinder
				.findView(rowView,
						(Integer) layoutIds.get(12));
		TextView right_nickname = (TextView) ViewFinder
				.findView(rowView, (Integer) layoutIds.get(13));
		TextView right_content = (TextView) ViewFinder
				.findView(rowView, (Integer) layoutIds.get(14));
		View right_progressLayout = ViewFinder
				.findView(rowView, (Integer) layoutIds.get(15));
		TextView right_progress = (TextView) ViewFinder
				.findView(rowView,
						(Integer) layoutIds.get(16));
		View right_progressBar = ViewFinder
				.findView(rowView,
						(Integer) layoutIds.get(17));
		ImageView right_photo = (ImageView) ViewFinder
				.findView(rowView,
						(Integer) layoutIds.get(18));

		View left_sendStatusLayout = ViewFinder
				.findView(rowView,
						(Integer) layoutIds.get(20));
		View right_sendStatusLayout = ViewFinder
				.findView(rowView,
						(Integer) layoutIds.get(21));

		// Both are hidden on every bind so that a reused row does not keep them. Only System
		// messages show message_info again, and timeText is never made visible here.
		timeText.setVisibility(View.GONE);
		message_info.setVisibility(View.GONE);

		if (message.type == UserMessage.UserMessageType.System) {
			left_sendStatusLayout.setVisibility(View.GONE);
			right_sendStatusLayout.setVisibility(View.GONE);

			message_info.setText(message.json);
			message_info.setVisibility(View.VISIBLE);
		} else {

			int sendStatus = message.resultCode;
			ImageView curAvatar = null;
			TextView curNicknameTv = null;

			if (message.flagged) {
				right_sendStatusLayout.setVisibility(View.GONE);
				left_sendStatusLayout.setVisibility(View.VISIBLE);
				curNicknameTv = left_nickname;
				curAvatar = left_avatar;

				bindMessageContent(position, left_content,
						left_progressLayout, left_photo, left_progress,
						left_progressBar, left_resend_btn, message, 
						sendStatus, rowView);
			} else {
				left_sendStatusLayout.setVisibility(View.GONE);
				right_sendStatusLayout.setVisibility(View.VISIBLE);
				curNicknameTv = right_nickname;
				curAvatar = right_avatar;

				bindMessageContent(position, right_content,
						right_progressLayout, right_photo, right_progress,
						right_progressBar, right_resend_btn, message, 
						sendStatus, rowView);
			}

			if (showName) {
				left_nickname.setVisibility(View.VISIBLE);
				right_nickname.setVisibility(View.VISIBLE);
				curNicknameTv.setText(message.userKey);
			} else {
				left_nickname.setVisibility(View.GONE);
				right_nickname.setVisibility(View.GONE);
			}

			// showAvatar controls whether the avatar is shown at all. The corner radius applies
			// only when the view is a RoundedImageView.
			if (this.showAvatar) {
				curAvatar.setVisibility(View.VISIBLE);

				if ((curAvatar instanceof RoundedImageView)) {
					RoundedImageView r = (RoundedImageView) curAvatar;
					r.setCornerRadius(cornerRadius);
				}
			} else {
				curAvatar.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Resets what a reused row may still carry: content listeners and tags, the resend button, the
	 * progress layout, the sending icon and the audio icon. It then applies the send state and
	 * fills the content by message type. Normal text goes through the emoji renderer, Audio gets a
	 * duration label and a play listener, and Photo gets a scaled bitmap or a placeholder. Any
	 * other type is only logged.
	 */
	private void bindMessageContent(final int position, TextView content, View progressLayout,
			ImageView photo, TextView progressTv, View progressBar, final ImageView resendBtn,
			final UserMessage message, final int sendStatus, View rowView) {
		String msgJson = message.json;

		content.setOnTouchListener(null);
		content.setTag(null);
		content.setVisibility(View.GONE);
		content.setOnClickListener(null);

		progressLayout.setVisibility(View.GONE);

		photo.setTag(null);
		resendBtn.setTag(null);
		// INVISIBLE rather than GONE keeps the button's space in the layout, so the bubble does
		// not shift when the button appears.
		resendBtn.setVisibility(View.INVISIBLE);
		resendBtn.setOnClickListener(null);

		View sendingIcon = ViewFinder.findView(rowView, (Integer) layoutIds.get(19));
		sendingIcon.setVisibility(View.INVISIBLE);
		
		EmojiTextRenderer.logMessage("=== state：" + " (F -1 S 0 send 1) " + " ==" + sendStatus + 
				"   position = " + position + " type："+ message.type);
		// A failed send shows the resend button tagged with the row position so resendListener can
		// tell which row was clicked. A message still sending shows the sending icon only on
		// unflagged rows.
		if(sendStatus == -1){
			resendBtn.setVisibility(View.VISIBLE);
			resendBtn.setTag(position);
			resendBtn.setImageResource(ResourceIds.getResourceId(context, "drawable", "btn_style_resend"));
			if (resendListener != null) {
				resendBtn.setOnClickListener(resendListener);
			}
			
			sendingIcon.setVisibility(View.INVISIBLE);
		}else if(sendStatus == 1){
			if(!message.flagged){
				sendingIcon.setVisibility(View.VISIBLE);
			}
		}
		

		// mainView is the clickable content area and audioIcon holds the voice animation,
		// whose background must be an AnimationDrawable.
		View mainView, audioIcon;
		// These ids are found by resource name through ResourceIds rather than through layoutIds,
		// so the row layout must define views with exactly these names.
		if (message.flagged) {
			mainView = ViewFinder.findView(
					rowView,
					ResourceIds.getResourceId(context, "id",
							"left_content_p"));
			audioIcon = ViewFinder.findView(
					rowView,
					ResourceIds.getResourceId(context, "id",
							"chatting_item_left_audio"));
		} else {
			mainView = ViewFinder.findView(
					rowView,
					ResourceIds.getResourceId(context, "id",
							"right_content_p"));
			audioIcon = ViewFinder.findView(
					rowView,
					ResourceIds.getResourceId(context, "id",
							"chatting_item_right_audio"));
		}
		// Both are cleared on every bind, and only the Audio case below sets them again.
		mainView.setOnClickListener(null);
		audioIcon.setVisibility(View.GONE);

		switch (message.type) {
		case Normal:
			if (msgJson != null) {
				textRenderer.setEmojiText(content, msgJson, handler);
				

				content.setVisibility(View.VISIBLE);
				// Clearing the compound drawables keeps a reused row from showing an image left
				// from its earlier content.
				content.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
				content.setOnTouchListener(touchListener);
			} else {
				// A Normal message without json still shows an empty but visible text view.
				content.setText("");
				content.setVisibility(View.VISIBLE);
			}
			break;
		case Audio:
			EmojiTextRenderer.logMessage("=== id = " + position + "  = " + message.getDurationSeconds());
			// With json present, the label comes from its durationInMilliSeconds field, cut to
			// whole seconds, so 4700 gives 4". If parsing or the field lookup throws
			// JSONException, the content stays hidden from the reset above, while the audio icon
			// and listener are still set.
			if (message.hasJson()) {
				JSONObject obj;
				try {
					obj = new JSONObject(message.json);
					int milSec = (Integer) obj.get("durationInMilliSeconds");
					content.setVisibility(View.VISIBLE);
					content.setText("");
					content.setText((milSec / 1000) + "\"");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				long duration = message.getDurationSeconds();
				int len = (int) duration;
				content.setVisibility(View.VISIBLE);
				content.setText("");
				// This value is already in whole seconds, so it is shown as it is.
				content.setText(len + "\"");
			}

			
			audioIcon.setVisibility(View.VISIBLE);
			
			AnimationDrawable voiceAnimation = (AnimationDrawable) audioIcon
					.getBackground();
			// keep the animation running only on the row that is playing
			if (playingPosition != -1 && position == playingPosition) {
				voiceAnimation.start();
			} else {
				if (voiceAnimation.isRunning()) {
					voiceAnimation.stop();
					voiceAnimation.selectDrawable(0);
				}
			}
			
			// A new listener is built on each bind, capturing the current position and this row's
			// animation, and both the bubble and the text start or stop playback.
			AudioPlayClickListener audioPlayClickListener = new AudioPlayClickListener(
					MessageAdapter.this, position, voiceAnimation, message);
			mainView.setOnClickListener(audioPlayClickListener);
			content.setOnClickListener(audioPlayClickListener);
			
			break;
		case Photo:
			// The bitmap comes from ImageCache, looked up by the message's file id.
			ImageFile imageFile = ImageCache.getInstance().getImage(message.getFileId());
			progressLayout.setVisibility(View.VISIBLE);

			if (imageFile.getBitmap() != null) {

				RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) photo
						.getLayoutParams();

				int w = imageFile.getBitmap().getWidth();
				int h = imageFile.getBitmap().getHeight();

				// With both limits at 500, an 800×400 bitmap gets scale 0.625 and is laid out at
				// 500×250, while a 300×200 bitmap keeps scale 1.
				float scale = MessageAdapter.computeScale(w, h);

				layout.width = (int) (w * scale);
				layout.height = (int) (h * scale);
				EmojiTextRenderer.logMessage("=== photo.mBitmap 尺寸 ： 宽= " + layout.width
						+ "  高=" + layout.height);

				photo.setLayoutParams(layout);
				photo.setImageBitmap(imageFile.getBitmap());
				
				// The send progress is updated only when the bitmap is available.
				updateSendStatus(position, progressTv, 100, progressBar,
						resendBtn, sendStatus, sendingIcon);
				
			} else {

				// remember the row so it can be refreshed once the image is loaded
				photoPositions.put(message.serverId, position);
				RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) photo
						.getLayoutParams();

				// The placeholder fills the whole maximum box until the real bitmap is known.
				layout.width = MessageAdapter.maxImageWidth;
				layout.height = MessageAdapter.maxImageHeight;
				photo.setLayoutParams(layout);

				photo.setImageResource(ResourceIds.getResourceId(context, "drawable", "imsdk_default"));
			}

			break;
		default:
			EmojiTextRenderer.logError();
			break;
		}
	}

	/**
	 * Gives the factor that fits w×h inside the static limits while keeping the aspect ratio. Each
	 * side longer than a positive limit yields limit divided by size, the smaller factor wins, and
	 * an image inside both limits keeps 1.0, so images are never enlarged. Example: a 1000×2000
	 * image with limits of 500 gives 0.5 and 0.25, so it takes 0.25 and is laid out at 250×500.
	 */
	private static float computeScale(int w, int h) {
		float scale = 1.0f;
		float heightScale = 1.0f;
		if (MessageAdapter.maxImageWidth > 0 && w > MessageAdapter.maxImageWidth)
			scale = MessageAdapter.maxImageWidth / (float) w;
		if (MessageAdapter.maxImageHeight > 0 && h > MessageAdapter.maxImageHeight)
			heightScale = MessageAdapter.maxImageHeight / (float) h;
		return Math.min(heightScale, scale);
	}

	// sendStatus: -1 failed, 0 sent, 1 sending
	private void updateSendStatus(int position, TextView progressTv, int progress,
			View progressBar, ImageView resendBtn, int sendStatus,
			View sendingIcon) {
		// While sending, it shows the bar and a progress text fixed at 100%. A failure hides both
		// and sets up the resend button the same way bindMessageContent does. A sent message hides
		// both, and any other value changes nothing.
		if(sendStatus == 1) {
			progressTv.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.VISIBLE);
			progressTv.setText(100 + "%");

		} else if (sendStatus == -1) {
			progressTv.setVisibility(View.GONE);
			progressBar.setVisibility(View.GONE);
			resendBtn.setVisibility(View.VISIBLE);
			resendBtn.setTag(position);
			resendBtn.setImageResource(ResourceIds.getResourceId(context, "drawable", "btn_style_resend"));

			if (resendListener != null) {
				resendBtn.setOnClickListener(resendListener);
			}
			sendingIcon.setVisibility(View.INVISIBLE);
		} else if (sendStatus == 0) {
			progressTv.setVisibility(View.GONE);
			progressBar.setVisibility(View.GONE);
		}
	}

	/**
	 * Position of the row whose audio is playing, or -1 when none is. AudioPlayClickListener
	 * writes it and audio rows read it when they bind; it is package-private so that listener can
	 * reach it.
	 */
	int playingPosition = -1;
	
	/**
	 * The animation running for the current playback, kept so that a click on another row can stop
	 * it; it is null when nothing plays.
	 */
	AnimationDrawable playingAnimation;
}
