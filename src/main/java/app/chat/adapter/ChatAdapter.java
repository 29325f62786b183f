/*
 * Feeds a list view with the messages of one group's chat history, read back to front from the
 * history's key list. getView reuses or inflates one row layout, subscribes non-flagged rows to a
 * notification channel for their message so a status change re-binds them, then calls bindRow.
 * bindRow shows the left half for flagged messages and the right half otherwise, and bindContent
 * fills it by message type. Audio rows get an AudioClickListener that reads and writes
 * playingPosition and playingAnimation. Subscriptions stay registered until releaseObservers
 * removes them.
 */
package app.chat.adapter;

import am.codec.EncodingUtil;
import am.codec.NotificationCenter;
import app.chat.InputValidator;
import app.im.team.message.TeamMessage;
import app.im.teammsg.TeamChatHistory;
import app.im.teammsg.TeamHistoryStore;
import app.image.ImageCache;
import app.image.ImageFile;
import app.emoticon.ResourceIds;
import app.emoticon.ViewFinder;
import app.animation.EmojiTextRenderer;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import imsdk.views.IMGroupChatView;
import imsdk.views.RoundedImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 群组聊天消息列表Adapter
 */
public final class ChatAdapter extends BaseAdapter {

	/**
	 * Static, so every adapter shares the bound last computed by any constructor; it starts at 200
	 * until an Activity context sets it.
	 */
	private static int maxImageWidth = 200;
	private static int maxImageHeight = 200;
	/**
	 * Created on the constructing thread and passed to the text renderer for emoji text.
	 */
	private Handler handler = new Handler();

	private TeamChatHistory messageList;

	private Context context;
	private LayoutInflater inflater;
	private EmojiTextRenderer textRenderer;

	private boolean showName;
	private boolean showAvatar;
	private int cornerRadius;

	private IMGroupChatView.ActionEvent actionEvent;

	private String groupId;

	/**
	 * Package-private so AudioClickListener can record the row that is playing; -1 means none.
	 */
	AnimationDrawable playingAnimation;
	int playingPosition = -1;
	/**
	 * Maps a photo message's serverId to the row position that showed a placeholder because its
	 * bitmap was not yet loaded.
	 */
	private HashMap pendingPositions;
	/** Channels that rows of this adapter subscribed to; releaseObservers removes them. */
	private HashSet observedTypes = new HashSet();
	/**
	 * Ordered view ids: 0 is the row layout, 1 the time, 2 the system text, 3 to 10 the left half,
	 * 11 to 18 the right half, 19 the sending icon, 20 and 21 the left and right containers.
	 */
	private ArrayList layoutIds;
	private OnClickListener avatarClickListener, headerClickListener;
	private OnClickListener resendClickListener;
	
	/**
	 * Returns false so the touch still reaches the text view after the input is hidden.
	 */
	private OnTouchListener hideInputTouchListener = new OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN && actionEvent != null) {
				actionEvent.hideAnyInput(v);
			}
			return false;
		}
	};

	/**
	 * The image bound is half the screen width, capped at 500, and height matches it: a 720 wide
	 * display gives 360 by 360, a 1080 wide one 540 capped to 500. If the history lookup fails,
	 * pendingPositions is not created.
	 */
	public ChatAdapter(Context context, EmojiTextRenderer textRenderer, ArrayList layoutIds, boolean showName, boolean showAvatar, int cornerRadius, IMGroupChatView.ActionEvent actionEvent, String groupId) {
		if (null == context) {
			EmojiTextRenderer.logError();
			return;
		}
		if (context instanceof Activity) {
			Activity activity = (Activity) context;
			Display display = activity.getWindowManager().getDefaultDisplay();
			int width = display.getWidth();
			maxImageWidth = width / 2;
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

		this.actionEvent = actionEvent;
		this.groupId = groupId;
		TeamHistoryStore chatHistoryStore = TeamHistoryStore.getInstance();
		// The group id string is turned into the store's numeric key with
		// EncodingUtil.parseHexLong.
		messageList = chatHistoryStore.getChatHistory(EncodingUtil.parseHexLong(this.groupId));
		if (null == messageList) {
			EmojiTextRenderer.logError();
			return;
		}
		pendingPositions = new HashMap();
	}

	public void setAvatarClickListener(OnClickListener listener) {
		this.avatarClickListener = listener;
	}

	public void setHeaderClickListener(OnClickListener listener) {
		return;
	}
	
	/**
	 * 设置消息发送失败之后的事件报名，其中View.getTag()返回消息的位置
	 */
	public void setResendClickListener(OnClickListener listener) {
		resendClickListener = listener;
	}

	public void setGroupId(String gid) {
		// An invalid id is rejected before anything changes, keeping the previous groupId and
		// history. A found history is shown at once.
		if (!InputValidator.isValidGroupID(gid)) {
			EmojiTextRenderer.logError();
			return;
		}
		this.groupId = gid;
		TeamHistoryStore chatHistoryStore = TeamHistoryStore.getInstance();
		messageList = chatHistoryStore.getChatHistory(EncodingUtil.parseHexLong(this.groupId));
		if (null == messageList) {
			EmojiTextRenderer.logError();
			return;
		}
		notifyDataSetChanged();
	}

	public void setShowName(boolean showName) {
		this.showName = showName;
	}

	public void setShowAvatar(boolean showAvatar) {
		this.showAvatar = showAvatar;
	}

	public void setCornerRadius(int cornerRadius) {
		this.cornerRadius = cornerRadius;
	}
	
	private OnClickListener getAvatarClickListener() {
		return avatarClickListener;
	}

	@Override
	public Object getItem(int pos) {
		// Positions run backwards over the history keys: with 5 keys, position 0 reads index 4 and
		// position 4 reads index 0.
		return messageList.getMessageAt(messageList.messageKeys.size() - 1 - pos);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position itself, so it changes when messages are added.
		return position;
	}

	@Override
	public int getCount() {
		return messageList.messageKeys.size();
	}

	@Override
	public View getView(final int position, View row, ViewGroup parent) {
		// Every row uses the same layout holding both halves; bindRow hides the half not needed.
		if (null == row) {
			row = inflater.inflate((Integer) layoutIds.get(0), null);
		}
		if (null == row) {
			EmojiTextRenderer.logError();
			return null;
		}

		final TeamMessage message = messageList.getMessageAt(messageList.messageKeys.size() - 1 - position);
		final View rowView = row;
		// The tag lets the observer check that this recycled row still shows the same message.
		rowView.setTag(message);
		// Removing the channel first leaves at most one observer per message type, so a
		// notification re-binds only the row bound most recently for that type, and only while
		// the list has not reused that row for another message.
		if (!message.flagged) {
			observedTypes.add(message.getChangeAction());
			NotificationCenter.getInstance().removeChannel(message.getChangeAction());
			NotificationCenter.getInstance().subscribe(message.getChangeAction(),
					new Observer() {
						@Override
						public void update(Observable observable, Object data) {
							EmojiTextRenderer.logMessage("=== " + message.resultCode);
							if (rowView.getTag() == message) {
								bindRow(position, rowView, message);
							}
						}
					});
		}

		// Binding happens on every call, whether or not a subscription was made.
		bindRow(position, row, message);
		return row;
	}

	/**
	 * 取消各行对其消息状态的订阅，列表离开窗口时调用；列表再次显示各行时会重新订阅
	 */
	public void releaseObservers() {
		for (Object type : observedTypes) {
			NotificationCenter.getInstance().removeChannel((String) type);
		}
		// Clearing keeps the set from naming channels already removed; later getView calls add
		// them again.
		observedTypes.clear();
	}

	private void bindRow(final int position, View row, final TeamMessage message) {
		// Index 19 and the left and right content holders are looked up later in bindContent.
		TextView timeText = (TextView) ViewFinder.findView(row, (Integer) layoutIds.get(1));
		TextView systemMessage = (TextView) ViewFinder.findView(row, (Integer) layoutIds.get(2));

		ImageView leftAvatarImage = (ImageView) ViewFinder.findView(row, (Integer) layoutIds.get(3));
		ImageView leftSendFailedImage = (ImageView) ViewFinder.findView(row, (Integer) layoutIds.get(4));
		TextView leftNameText = (TextView) ViewFinder.findView(row, (Integer) layoutIds.get(5));
		TextView leftContent = (TextView) ViewFinder.findView(row, (Integer) layoutIds.get(6));
		View leftProgressBar = ViewFinder.findView(row, (Integer) layoutIds.get(7));
		TextView leftProgressText = (TextView) ViewFinder.findView(row, (Integer) layoutIds.get(8));
		View leftIndicator = ViewFinder.findView(row, (Integer) layoutIds.get(9));
		ImageView leftContentImage = (ImageView) ViewFinder.findView(row, (Integer) layoutIds.get(10));

		ImageView rightAvatarImage = (ImageView) ViewFinder.findView(row, (Integer) layoutIds.get(11));
		ImageView rightSendFailedImage = (ImageView) ViewFinder.findView(row, (Integer) layoutIds.get(12));
		TextView rightNameText = (TextView) ViewFinder.findView(row, (Integer) layoutIds.get(13));
		TextView rightContent = (TextView) ViewFinder.findView(row, (Integer) layoutIds.get(14));
		View rightProgressBar = ViewFinder.findView(row, (Integer) layoutIds.get(15));
		TextView rightProgressText = (TextView) ViewFinder.findView(row, (Integer) layoutIds.get(16));

		View rightIndicator = ViewFinder.findView(row, (Integer) layoutIds.get(17));
		ImageView rightContentImage = (ImageView) ViewFinder.findView(row, (Integer) layoutIds.get(18));

		View leftLayout = ViewFinder.findView(row, (Integer) layoutIds.get(20));
		View rightLayout = ViewFinder.findView(row, (Integer) layoutIds.get(21));


		// Both are reset on each bind because the row may be recycled; the time text is not shown
		// again here.
		systemMessage.setVisibility(View.GONE);
		timeText.setVisibility(View.GONE);
		if (message.type == TeamMessage.TeamMessageType.System) {
			leftLayout.setVisibility(View.GONE);
			rightLayout.setVisibility(View.GONE);
			// For system messages the raw json string is the displayed text, and both halves stay
			// hidden.
			systemMessage.setText(message.json);
			systemMessage.setVisibility(View.VISIBLE);
			return;
		}

		TextView nameText;
		ImageView avatarImage;
		int state = message.resultCode;
		
		// Flagged messages go on the left, others on the right.
		if (message.flagged) {
			rightLayout.setVisibility(View.GONE);
			leftLayout.setVisibility(View.VISIBLE);
			bindContent(position, leftContent, leftProgressBar, leftContentImage, leftProgressText, leftIndicator, leftSendFailedImage, message, state, row);
			nameText = leftNameText;
			avatarImage = leftAvatarImage;
		} else {
			leftLayout.setVisibility(View.GONE);
			rightLayout.setVisibility(View.VISIBLE);
			bindContent(position, rightContent, rightProgressBar, rightContentImage, rightProgressText, rightIndicator, rightSendFailedImage, message, state , row);
			nameText = rightNameText;
			avatarImage = rightAvatarImage;
		}

		// Both name views are toggled together, but only the active half receives the user key.
		if (showName) {
			leftNameText.setVisibility(View.VISIBLE);
			rightNameText.setVisibility(View.VISIBLE);
			nameText.setText(message.userKey);
		} else {
			leftNameText.setVisibility(View.GONE);
			rightNameText.setVisibility(View.GONE);
		}

		// Only the active half's avatar is toggled; the other half's container is already hidden.
		if (showAvatar) {
			avatarImage.setVisibility(View.VISIBLE);

			if (avatarImage instanceof RoundedImageView) {
				final RoundedImageView roundAvatarImage = (RoundedImageView) avatarImage;
				roundAvatarImage.setCornerRadius(cornerRadius);
			}
		} else {
			avatarImage.setVisibility(View.GONE);
			return;
		}
	}

	private void bindContent(final int position, TextView content, View progressBar, 
			ImageView contentImage, TextView progressText, View indicator, 
			ImageView sendFailedImage, final TeamMessage message, int resultCode, View rowView) {
		final String msg = message.json;

		// Every listener, tag and visibility is reset first because a recycled row may still carry
		// the previous message's handlers.
		content.setOnTouchListener(null);
		content.setTag(null);
		content.setVisibility(View.GONE);
		content.setOnClickListener(null);

		progressBar.setVisibility(View.GONE);
		
		contentImage.setTag(null);
		sendFailedImage.setTag(null);
		sendFailedImage.setVisibility(View.INVISIBLE);
		sendFailedImage.setOnClickListener(null);
		
		View sendingIcon = ViewFinder.findView(rowView, (Integer) layoutIds.get(19));
		sendingIcon.setVisibility(View.INVISIBLE);
		
		EmojiTextRenderer.logMessage("=== state： (F -1 S 0 send 1) " + " ==" + resultCode + "   position = " + position + " type：" + message.type);
		//已发送的标志
		if (resultCode == -1) {
			sendFailedImage.setVisibility(View.VISIBLE);
			sendFailedImage.setTag(position);
			sendFailedImage.setImageResource(ResourceIds.getResourceId(context, "drawable", "btn_style_resend"));
			if (resendClickListener != null) {
				sendFailedImage.setOnClickListener(resendClickListener);
			}
			sendingIcon.setVisibility(View.INVISIBLE);
		} else if (resultCode == 1) {
			// While sending (1) the sending icon is shown only on right-side rows.
			if(!message.flagged){
				sendingIcon.setVisibility(View.VISIBLE);
			}
		}
		
		// These views are found by resource name rather than through layoutIds, and chosen by the
		// same flagged side.
		View mainView, audioIcon;
		if (message.flagged) {
			mainView = ViewFinder.findView(rowView, ResourceIds.getResourceId(context, "id", "left_content_p"));
			audioIcon = ViewFinder.findView(rowView, ResourceIds.getResourceId(context, "id", "chatting_item_left_audio"));
		} else {
			mainView = ViewFinder.findView(rowView, ResourceIds.getResourceId(context, "id", "right_content_p"));
			audioIcon = ViewFinder.findView(rowView, ResourceIds.getResourceId(context, "id", "chatting_item_right_audio"));
		}

		mainView.setOnClickListener(null);
		audioIcon.setVisibility(View.GONE);

		switch (message.type) {
		case Normal:
			// A null text still shows the content view, just empty.
			if (null != msg) {
				textRenderer.setEmojiText(content, msg, handler);
				content.setVisibility(View.VISIBLE);
				content.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
				content.setOnTouchListener(hideInputTouchListener);
			} else {
				content.setText("");
				content.setVisibility(View.VISIBLE);
			}
			break;
		case Photo: {
			ImageFile photo = ImageCache.getInstance().getImage(message.getFileId());
			// The progress bar stays visible when the bitmap is missing, because the early return
			// below skips updateSendState.
			progressBar.setVisibility(View.VISIBLE);
			if (null == photo.getBitmap()) {
				EmojiTextRenderer.logMessage("=== null " + position);
				pendingPositions.put(message.serverId, position);
				// The placeholder fills the full maximum box until the bitmap is cached and the
				// row is bound again.
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) contentImage.getLayoutParams();
				lp.width = maxImageWidth;
				lp.height = maxImageHeight;
				contentImage.setLayoutParams(lp);
				contentImage.setImageResource(ResourceIds.getResourceId(context, "drawable", "imsdk_default"));
				return;
			}
			final RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) contentImage.getLayoutParams();
			// The bitmap keeps its aspect ratio inside the box; with a 500 box a 1000 by 400 image
			// becomes 500 by 200.
			float scale = computeScale(photo.getBitmap().getWidth(), photo.getBitmap().getHeight());
			int targetWidth = (int) (photo.getBitmap().getWidth() * scale);
			int targetHeight = (int) (photo.getBitmap().getHeight() * scale);
			lp.width = targetWidth;
			lp.height = targetHeight;
			EmojiTextRenderer.logMessage("===" + position + " photo.mBitmap 尺寸 ： 宽= " + lp.width + "  高=" + lp.height);
			contentImage.setLayoutParams(lp);
			contentImage.setImageBitmap(photo.getBitmap());
			updateSendState(position, progressText, 100, indicator, sendFailedImage, resultCode, sendingIcon);
			break;
		}
		case Audio: {
			EmojiTextRenderer.logMessage("=== id = " + position + "  = " + message.getDurationSeconds());
			int sec = 0;
			// With json, the duration is integer milliseconds divided by 1000, so 3500 shows 3"; a
			// JSONException leaves the content hidden.
			if (message.hasJson()) {
				try {
					JSONObject jo = new JSONObject(message.json);
					int milSec = (Integer) jo.get("durationInMilliSeconds");
					content.setVisibility(View.VISIBLE);
					content.setText("");
					content.setText(milSec / 1000 + "\"");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				sec = (int) message.getDurationSeconds();
				content.setVisibility(View.VISIBLE);
				content.setText("");
				content.setText(sec + "\"");
			}

			audioIcon.setVisibility(View.VISIBLE);
			// The audio icon's background is expected to be an AnimationDrawable.
			final AnimationDrawable audioAnimation = (AnimationDrawable) audioIcon.getBackground();
			// A recycled row gets its animation restarted only if it is the playing position;
			// otherwise it is stopped on frame 0 so it does not show another row's playback.
			if (-1 != playingPosition && position == playingPosition) {
				audioAnimation.start();
			} else {
				if (audioAnimation.isRunning()) {
					audioAnimation.stop();
					audioAnimation.selectDrawable(0);
				}
			}

			// The same listener serves the bubble and the duration text, so a tap on either
			// toggles playback.
			AudioClickListener clickListener = new AudioClickListener(this, position, audioAnimation, message);
			mainView.setOnClickListener(clickListener);
			content.setOnClickListener(clickListener);
			break;
		}
		// These types are only logged, so their content stays hidden from the reset above.
		case Unit:
		case Video:
		case NormalFileText:
		default:
			EmojiTextRenderer.logError();
		}
	}


	// resultCode: -1 failed, 0 sent, 1 sending
	private void updateSendState(final int position, TextView progressText, int progress, View indicator, ImageView sendFailedImage, final int resultCode, View sendingIcon) {
		// Any code other than 1, -1 or 0 leaves these views as they were.
		if (resultCode == 1) {
			progressText.setVisibility(View.VISIBLE);
			indicator.setVisibility(View.VISIBLE);
			// Sending always shows 100%, whatever progress is passed in.
			progressText.setText(100 + "%");
		} else if (resultCode == -1) {
			progressText.setVisibility(View.GONE);
			indicator.setVisibility(View.GONE);
			sendFailedImage.setVisibility(View.VISIBLE);
			sendFailedImage.setTag(position);
			sendFailedImage.setImageResource(ResourceIds.getResourceId(context, "drawable", "btn_style_resend"));
			if (resendClickListener != null) {
				sendFailedImage.setOnClickListener(resendClickListener);
			}
			sendingIcon.setVisibility(View.INVISIBLE);
		} else if (resultCode == 0) {
			progressText.setVisibility(View.GONE);
			indicator.setVisibility(View.GONE);
		}
	}

	/**
	 * Returns the smaller of the width and height ratios and never more than 1, so images are only
	 * shrunk: 300 by 800 in a 500 box gives min(1, 0.625) = 0.625. A bound of 0 or less leaves
	 * that axis unconstrained.
	 */
	private static float computeScale(int width, int height) {
		float scale = 1;
		if (maxImageWidth > 0) {
			if (width > maxImageWidth) {
				scale = (float) maxImageWidth / (float) width;
			}
		}

		float extraScale = 1;
		if (maxImageHeight > 0) {
			if (height > maxImageHeight) {
				extraScale = (float) maxImageHeight / (float) height;
			}
		}

		scale = Math.min(extraScale, scale);

		return scale;
	}
}
