/*
 * Displays a mixed list of chat messages as list rows, with received messages on the left and sent
 * ones on the right. Each row's message, whatever its class, is first reduced by extractInfo to a
 * MessageInfo. getView uses that to choose the time header, side, nickname and avatar, then hands
 * the chosen side's views to bindContent, which renders text, photo, audio or video content. Every
 * view is looked up by fixed index through the resource ids passed in layoutIds, and photo and
 * audio details come from the mediaInfo map keyed by message object. Audio playback state is
 * shared across rows through playingAudio and playingAnimation, so starting one clip stops the
 * previous one.
 */
package chat.adapter;

import app.animation.EmojiTextRenderer;
import app.emoticon.ResourceIds;
import app.emoticon.TimeUtil;
import app.emoticon.ViewFinder;
import app.im.team.message.TeamMessage;
import app.im.team.message.TeamMessage.TeamMessageType;
import app.im.user.message.UserMessage;
import app.im.user.message.UserMessage.UserMessageType;
import app.voice.AudioPlayer;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import imsdk.data.cache.CurrentUser;
import imsdk.data.recentcontacts.IMUserChatMessage;
import imsdk.views.IMBaseChatView;
import imsdk.views.RoundedImageView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 聊天视图Adapter
 */
public final class ChatMessageAdapter extends BaseAdapter {

	private Context context;
	/**
	 * Held by reference; items may be UserMessage, TeamMessage, IMUserChatMessage or CurrentUser
	 * objects. getCount, getItem and getView read it directly, so the owner's additions appear on
	 * the next refresh.
	 */
	private ArrayList messages;
	private EmojiTextRenderer textLoader;
	private View.OnClickListener textClickListener;
    private View.OnClickListener photoClickListener;
	private View.OnClickListener videoClickListener;
    private View.OnClickListener resendClickListener;
	private LayoutInflater inflater;
	/**
	 * Maps a row position to whether that row shows a time header; updateTimeFlags fills it and
	 * getView reads it.
	 */
	private SparseBooleanArray showTimeFlags;
	private boolean showSenderName;
	private boolean showAvatar;
	private int cornerRadius;
    /**
     * Created with the adapter, so it is bound to the looper of the constructing thread; it is
     * passed to the emoji renderer whenever text is set.
     */
    private Handler handler = new Handler();

	private IMBaseChatView.ActionEvent actionEvent;

	/**
	 * Resource ids read by fixed index: 0 row layout, 1 time, 2 system message; 3 to 10 the left
	 * avatar, retry, nickname, content, photo frame, percent, percent background and inner image;
	 * 11 to 18 the same for the right side; 19 sending icon; 20 and 21 the left and right
	 * containers; 22 the video placeholder drawable.
	 */
	private ArrayList layoutIds;

	/**
	 * Keyed by the message object itself. Each value is a HashMap read for "width", "height",
	 * "small_width", "small_height", "percent", "uri" and "audio_duration".
	 */
	private HashMap mediaInfo;
	/**
	 * Animation of the row whose clip is playing; it is stopped and reset to its first frame when
	 * another clip starts.
	 */
	AnimationDrawable playingAnimation;
	/**
	 * Path of the clip currently playing, or null. bindContent compares it with a row's path, so a
	 * recycled row keeps animating only if it shows that clip.
	 */
	Object playingAudio;
	/**
	 * Created lazily on the first audio tap and reused for every later clip.
	 */
	protected AudioPlayer audioPlayer;

	private View.OnClickListener getTextClickListener() {
		return textClickListener;
	}

	public final void setTextClickListener(View.OnClickListener listener) {
		this.textClickListener = listener;
	}

	private View.OnClickListener getVideoClickListener() {
		return videoClickListener;
	}

    public final void setPhotoClickListener(View.OnClickListener listener) {
        this.photoClickListener = listener;
	}

	public final void setVideoClickListener(View.OnClickListener listener) {
		this.videoClickListener = listener;
	}

    public final void setResendClickListener(View.OnClickListener listener) {
        this.resendClickListener = listener;
    }

	public ChatMessageAdapter(Context context, EmojiTextRenderer textLoader,
							  ArrayList messages, ArrayList layoutIds, HashMap mediaInfo,
							  boolean showSenderName,  boolean showAvatar,
							  int cornerRadius, IMBaseChatView.ActionEvent actionEvent) {

		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.messages = messages;
		this.textLoader = textLoader;
		this.showSenderName = showSenderName;
		this.showAvatar = showAvatar;
		this.cornerRadius = cornerRadius;
		this.actionEvent = actionEvent;
		this.layoutIds = layoutIds;
		this.mediaInfo = mediaInfo;
		showTimeFlags = new SparseBooleanArray();
		// Flags are computed once here for the initial list; getView recomputes them only when it
		// meets a position that has no flag.
		updateTimeFlags();
	}

	/**
	 * Marks which rows get a time header. The first row always does. A later row stays hidden
	 * while its timestamp is within 1000*60*5 = 300000 units of the last shown row and fewer than
	 * 14 rows in a row have been hidden. Example: with every row inside the window, row 0 shows,
	 * rows 1 to 14 hide as count rises to 14, and row 15 shows and becomes the new anchor. Keys
	 * are overwritten for every position, so a full rerun also refreshes earlier rows.
	 */
	private void updateTimeFlags() {
		long previousTimestamp = 0;
		MessageInfo info = null;
		int count = 0;
		for (int i = 0; i < messages.size(); i++) {
			Object message = messages.get(i);
			info = this.extractInfo(message);
			long timestamp = 0;
			// Received messages are timed by receive time and sent ones by send time, matching the
			// value getView formats.
			if (info.isReceived) {
				timestamp = info.receivedTime;
			} else {
				timestamp = info.sentTime;
			}
			if (i == 0) {
				showTimeFlags.put(i, true);
				previousTimestamp = timestamp;
			} else {
				// The gap is measured from the last row that showed a time, not the row just
				// above. A slow stream of messages therefore still gets a header once the total
				// drift passes the window.
				if (timestamp - previousTimestamp <= 1000 * 60 * 5
						&& count < 14) {
					showTimeFlags.put(i, false);
					count++;
				} else {
					showTimeFlags.put(i, true);
					previousTimestamp = timestamp;
					count = 0;
				}
			}
		}
	}

	/**
	 * The SOURCE_ constants record which message class the info came from.
	 * bindContent uses them to decide which enum to cast messageType to.
	 */
	final class MessageInfo {
		/**
		 * Only SOURCE_USER_MESSAGE and SOURCE_TEAM_MESSAGE select an enum cast in bindContent; the
		 * other two fall through to the text case.
		 */
		private static final int SOURCE_USER_MESSAGE = 0;
		private static final int SOURCE_TEAM_MESSAGE = 1;
		private static final int SOURCE_USER_CHAT_MESSAGE = 2;
		private static final int SOURCE_CURRENT_USER = 3;

		/**
		 * 消息发送端用户ID
		 */
		public String senderId;

		/**
		 * 发送时间（只有Message发送后有效）
		 */
		public long sentTime;

		/**
		 * 收到时间（只有Message消息接收后有效）
		 */
		public long receivedTime;

		/**
		 * 标识是否为接收消息
		 */
		public boolean isReceived;

		/**
		 * 消息内容文本
		 */
		public String text;

		/**
		 * 消息状态码
		 */
		public int state;

		/**
		 * 消息来源类型<0:UserChat,1:TeamChat,2/3:SDKChat>
		 */
		public int sourceType;

		/**
		 * 消息类型（UserChat/TeamChat有效）
		 */
		public Object messageType;

        /**
         * UserChat/TeamChat有效
         */
        public String localUri;
	}

	/**
	 * A message of any other class comes back with default fields: sourceType
	 * SOURCE_USER_MESSAGE, null messageType and null text.
	 */
	private MessageInfo extractInfo(Object message) {
		// Each branch copies either the send time or the receive time, depending on the direction
		// flag, so one of sentTime and receivedTime stays 0.
		MessageInfo info = new MessageInfo();
		if (message instanceof UserMessage) {
			UserMessage msg = (UserMessage) message;
			// For UserMessage the flagged field marks a received message; a sent one takes msgId
			// as its sentTime.
			if (msg.flagged) {
				info.receivedTime = msg.time;
			} else {
				info.sentTime = msg.msgId;
			}
			info.text = msg.json;
			info.isReceived = msg.flagged;
			info.senderId = msg.userKey;
			info.state = msg.resultCode;
			info.sourceType = MessageInfo.SOURCE_USER_MESSAGE;
			info.messageType = msg.type;
		} else if (message instanceof TeamMessage) {
			TeamMessage msg = ((TeamMessage) message);
			if (msg.flagged) {
				info.receivedTime = msg.time;
			} else {
				info.sentTime = msg.msgId;
			}
			info.text = msg.json;
			info.isReceived = msg.flagged;
			info.senderId = msg.userKey;
			info.state = msg.resultCode;
			info.sourceType = MessageInfo.SOURCE_TEAM_MESSAGE;
            info.messageType = msg.type;
		} else if (message instanceof IMUserChatMessage) {
			IMUserChatMessage msg = ((IMUserChatMessage) message);
			if (msg.isReceivedMessage()) {
				info.receivedTime = msg.getServerSendTime();
			} else {
				info.sentTime = msg.getClientSendTime();
			}
			info.text = msg.getText();
			info.isReceived = msg.isReceivedMessage();
			info.senderId = msg.getFromCustomUserID();
			info.state = msg.getState();
			// SDK messages leave messageType null, so bindContent finds no type enum and renders
			// them as text.
			info.sourceType = MessageInfo.SOURCE_USER_CHAT_MESSAGE;
		} else if (message instanceof CurrentUser) {
			CurrentUser msg = ((CurrentUser) message);
			// For a CurrentUser the online flag stands in for received, so an online user renders
			// on the left, timed by last activity and with the nickname as text.
			if (msg.isOnline()) {
				info.receivedTime = msg.getLastActive();
			} else {
				info.sentTime = msg.getTimestamp();
			}
			info.text = msg.getNickname();
			info.isReceived = msg.isOnline();
			info.senderId = msg.getUserId();
			info.state = msg.getStatusCode();
			info.sourceType = MessageInfo.SOURCE_CURRENT_USER;
		}
		return info;
	}

	public final void setShowSenderName(boolean flag) {
		showSenderName = flag;
	}

	public final void setShowAvatar(boolean flag) {
		showAvatar = flag;
	}

	public final void setCornerRadius(int cornerRadius) {
		this.cornerRadius = cornerRadius;
	}

	public final Object getItem(int position) {
		return messages.get(position);
	}

	/**
	 * Ids are plain positions, so they shift when items are inserted before a row.
	 */
	public final long getItemId(int position) {
		return position;
	}

	public final int getCount() {
		return messages.size();
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		// A recycled convertView keeps whatever state a previous message left on it, which is why
		// bindContent resets every content view before drawing.
		if (convertView == null) {
			convertView = inflater.inflate((Integer) layoutIds.get(0), null);
		}

		// 时间
		TextView time = (TextView) ViewFinder.findView(convertView,
				(Integer) layoutIds.get(1));
		// 系统消息
		TextView systemMessage = (TextView) ViewFinder.findView(convertView,
				(Integer) layoutIds.get(2));

		// 左侧头像
		ImageView icon_left = (ImageView) ViewFinder.findView(convertView,
				(Integer) layoutIds.get(3));

		// 左侧重试按钮
		ImageView retry_left = (ImageView) ViewFinder.findView(convertView,
                (Integer) layoutIds.get(4));

		//左侧NickName
		TextView nickname_left = (TextView) ViewFinder.findView(convertView,
                (Integer) layoutIds.get(5));

		// 左侧内容
		TextView content_left = (TextView) ViewFinder.findView(convertView,
                (Integer) layoutIds.get(6));

        View photo_left = ViewFinder.findView(convertView, (Integer) layoutIds.get(7));
        TextView percent_left = (TextView) ViewFinder.findView(convertView, (Integer) layoutIds.get(8));
        View percent_bg_left = ViewFinder.findView(convertView, (Integer) layoutIds.get(9));
        ImageView photo_inner_left = (ImageView) ViewFinder.findView(convertView, (Integer) layoutIds.get(10));

		// 右侧头像
		ImageView icon_right = (ImageView) ViewFinder.findView(convertView,
				(Integer) layoutIds.get(11));
		// 右侧重试按钮
		ImageView retry_right = (ImageView) ViewFinder.findView(convertView,
                (Integer) layoutIds.get(12));

        //右侧NickName
        TextView nickname_right = (TextView) ViewFinder.findView(convertView,
                (Integer) layoutIds.get(13));
		// 右侧内容
		TextView content_right = (TextView) ViewFinder.findView(convertView,
                (Integer) layoutIds.get(14));
        View photo_right = ViewFinder.findView(convertView, (Integer) layoutIds.get(15));
        TextView percent_right = (TextView) ViewFinder.findView(convertView, (Integer) layoutIds.get(16));
        View percent_bg_right = ViewFinder.findView(convertView, (Integer) layoutIds.get(17));
        ImageView photo_inner_right = (ImageView) ViewFinder.findView(convertView, (Integer) layoutIds.get(18));
        // Looked up here only; bindContent finds the sending icon again by the same index.
        ViewFinder.findView(convertView, (Integer) layoutIds.get(19));
        View leftContent = ViewFinder.findView(convertView, (Integer) layoutIds.get(20));
        View rightContent = ViewFinder.findView(convertView, (Integer) layoutIds.get(21));

		// 获取消息
		Object msg = messages.get(position);
		MessageInfo info = extractInfo(msg);
		final String username = info.senderId;
		final boolean received = info.isReceived;

        systemMessage.setVisibility(View.GONE);

		// 判断是否显示时间
		// A row added after the flags were last computed has no stored flag yet, so they are
		// computed again.
		if (showTimeFlags.indexOfKey(position) < 0) {
			this.updateTimeFlags();
		}
		if (showTimeFlags.get(position)) {
			if (received) {
				// The stored value is scaled by 1000 before TimeUtil formats it, so a stored 60 is
				// passed as 60000.
				time.setText(TimeUtil.formatTime(info.receivedTime * 1000L));
			} else {
				time.setText(TimeUtil.formatTime(info.sentTime * 1000L));
			}
			time.setVisibility(View.VISIBLE);
		} else {
			time.setVisibility(View.GONE);
		}

		int state = info.state;

        // 我发送的消息以及我接收到的消息的内容显示到左侧或者右侧
        ImageView icon;
        TextView nickname;
        ImageView retry;
        TextView content;
        View photo;
        TextView percent;
        View percent_bg;
        ImageView photo_inner;

        // Only the chosen side's container is visible and only its views are bound; the other side
        // is hidden rather than reset.
        if (received) {
            rightContent.setVisibility(View.GONE);
            leftContent.setVisibility(View.VISIBLE);
            icon = icon_left;
			retry = retry_left;
            nickname = nickname_left;
            content = content_left;
            photo = photo_left;
            percent = percent_left;
            percent_bg = percent_bg_left;
            photo_inner = photo_inner_left;
            this.bindContent(position, content, photo, photo_inner, percent, percent_bg, retry, info, received, state, convertView);
        } else {
			leftContent.setVisibility(View.GONE);
            rightContent.setVisibility(View.VISIBLE);
            icon = icon_right;
			retry = retry_right;
            nickname = nickname_right;
            content = content_right;
            photo = photo_right;
            percent = percent_right;
            percent_bg = percent_bg_right;
            photo_inner = photo_inner_right;
            this.bindContent(position, content, photo, photo_inner, percent, percent_bg, retry, info, received, state, convertView);
        }

		// Both nicknames are toggled together, but text is set only on the visible side.
		if (showSenderName) {
			nickname_left.setVisibility(View.VISIBLE);
			nickname_right.setVisibility(View.VISIBLE);
			nickname.setText(username);
		} else {
			nickname_left.setVisibility(View.GONE);
			nickname_right.setVisibility(View.GONE);
		}

		// Only the visible side's avatar is toggled, since the other sits inside a GONE container.
		// The corner radius applies only when the layout uses a RoundedImageView.
		if (showAvatar) {
			icon.setVisibility(View.VISIBLE);
			if (icon instanceof RoundedImageView) {
				RoundedImageView roundedIcon = (RoundedImageView) icon;
				roundedIcon.setCornerRadius(cornerRadius);
			}

		} else {
			icon.setVisibility(View.GONE);
		}

		return convertView;
	}

	/**
	 * Renders one message into the chosen side's views. It first resets every view that any
	 * message type may have changed, then shows a retry or sending indicator from state, and
	 * finally branches on the message type: plain text, a scaled photo with upload percent, an
	 * audio clip with duration and play animation, or a video placeholder. layout is the whole
	 * row, used to find views that are not passed in.
	 */
	private void bindContent(int position, TextView content, View photo, ImageView photo_inner,
                             TextView percent, View percent_bg, ImageView retry, MessageInfo info,
                             boolean received, int state, View layout) {
		String chatTextMsg = info.text;
		TeamMessageType teamType = null;
		UserMessageType userType = null;
		// messageType holds an enum only for the first two sources. For any other source both
		// enums stay null, which the text branch accepts.
		switch (info.sourceType) {
		case MessageInfo.SOURCE_USER_MESSAGE:
			userType = (UserMessageType) info.messageType;
			break;
		case MessageInfo.SOURCE_TEAM_MESSAGE:
			teamType = (TeamMessageType) info.messageType;
			break;
		default:
			break;
		}
        // Reset
        content.setOnTouchListener(null);
        content.setTag(null);
        content.setVisibility(View.GONE);
        photo.setVisibility(View.GONE);
        photo_inner.setTag(null);
        retry.setTag(null);
        retry.setVisibility(View.GONE);
        retry.setOnClickListener(null);
        // The sending icon is shared by both sides and is found in the row by index 19.
        final View sendingIcon = ViewFinder.findView(layout, (Integer) layoutIds.get(19));
        sendingIcon.setVisibility(View.GONE);

        // State -1 shows the resend button tagged with the row position, so resendClickListener
        // can find the message. State 1 on an outgoing message shows the sending icon.
        if (state == -1) {
            retry.setVisibility(View.VISIBLE);
            retry.setTag(position);
            retry.setImageResource(ResourceIds.getResourceId(context, "drawable", "btn_style_resend"));
            retry.setOnClickListener(resendClickListener);
            sendingIcon.setVisibility(View.GONE);
        } else if (state == 1 && !received) {
            sendingIcon.setVisibility(View.VISIBLE);
        }

        // 获取容器
        View mainView;
        View audioIcon;
        if (received) {
            // The containers and audio icons are found by resource name at bind time rather than
            // through layoutIds.
            mainView = ViewFinder.findView(layout, ResourceIds.getResourceId(context, "id", "left_content_p"));
            audioIcon = ViewFinder.findView(layout, ResourceIds.getResourceId(context, "id", "chatting_item_left_audio"));
        } else {
            mainView = ViewFinder.findView(layout, ResourceIds.getResourceId(context, "id", "right_content_p"));
            audioIcon = ViewFinder.findView(layout, ResourceIds.getResourceId(context, "id", "chatting_item_right_audio"));
        }
        mainView.setOnClickListener(null);
        audioIcon.setVisibility(View.GONE);

		// A message with no type enum, such as an SDK or CurrentUser item, is treated as text. A
		// null text shows an empty bubble.
		if (teamType != null && teamType.equals(TeamMessageType.Normal)
				|| userType != null && userType.equals(UserMessageType.Normal)
				|| teamType == null && userType == null) {
			if (chatTextMsg != null) {
                this.textLoader.setEmojiText(content, chatTextMsg, handler);
                content.setVisibility(View.VISIBLE);
                content.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                // The touch listener reports presses to actionEvent without consuming them.
                content.setOnTouchListener(this.touchListener);
			} else {
                content.setText("");
				content.setVisibility(View.VISIBLE);
			}
		} else if (teamType != null && teamType.equals(TeamMessageType.Photo)
                || userType != null && userType.equals(UserMessageType.Photo)) {

            // These zero defaults remain if the size lookups below fail.
            int w = 0, h = 0;
            int w_real = 0, h_real = 0;
            float scale = 0;
            String thumbnail;
            HashMap map = (HashMap) this.mediaInfo.get(this.messages.get(position));
            try {
                w = (Integer) map.get("width");
                h = (Integer) map.get("height");
                int w_t = (Integer) map.get("small_width");
                int h_t = (Integer) map.get("small_height");
                float scale1 = 1;
                float scale2 = 1;
                // Each axis scales down only when the full size exceeds a positive thumbnail
                // limit; otherwise its factor stays 1.
                if (w_t > 0) {
                    if (w > w_t) {
                        scale1 = (float)w_t / w;
                    }
                }
                if (h_t > 0) {
                    if (h > h_t) {
                        scale2 = (float)h_t / h;
                    }
                }
                // Taking the smaller factor keeps the aspect ratio. A full 800x600 with 200x200
                // limits gives factors 0.25 and 0.333, so 0.25 and a 200x150 view. A null map or a
                // missing key lands in the empty catch, leaving the layout params unchanged and
                // scale at 0.
                scale = Math.min(scale2, scale1);
                w_real = (int)(w * scale);
                h_real = (int)(h * scale);

                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) photo_inner.getLayoutParams();
                params.width = w_real;
                params.height = h_real;
                photo_inner.setLayoutParams(params);
            } catch (Exception e) {
            }

            // State 1 shows upload progress from the "percent" entry, or 0 if it is absent. State
            // -1 repeats the resend setup from above. State 0 hides the progress.
            if (state == 1) {
                percent.setVisibility(View.VISIBLE);
                percent_bg.setVisibility(View.VISIBLE);
                int p = 0;
                try {
                    p = (Integer) map.get("percent");
                } catch (Exception e) {
                }
                percent.setText(p + "%");
            } else if (state == -1) {
                percent.setVisibility(View.GONE);
                percent_bg.setVisibility(View.GONE);
                retry.setVisibility(View.VISIBLE);
                retry.setTag(position);
                retry.setImageResource(ResourceIds.getResourceId(context, "drawable", "btn_style_resend"));
                retry.setOnClickListener(resendClickListener);
                sendingIcon.setVisibility(View.GONE);
            } else if (state == 0) {
                percent.setVisibility(View.GONE);
                percent_bg.setVisibility(View.GONE);
            }

            // The "uri" entry in mediaInfo takes precedence; otherwise the path falls back to
            // info.localUri.
            if (map != null && map.get("uri") != null) {
                thumbnail = (String) map.get("uri");
            } else {
                thumbnail = info.localUri;
            }
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // 按缩放比例计算采样率，再翻倍
                int inSampleSize = (int)(1 / scale + 1) << 1;
                options.inSampleSize = inSampleSize;
                photo_inner.setImageBitmap(BitmapFactory.decodeFile(thumbnail, options));
                photo.setTag(thumbnail);
            } catch (Exception e) {
                e.printStackTrace();
            }

            photo.setVisibility(View.VISIBLE);
            // The inner image carries the MessageInfo as its tag for photoClickListener, while the
            // frame carries the thumbnail path.
            photo_inner.setTag(info);
            photo_inner.setOnClickListener(photoClickListener);
        } else if (teamType != null && teamType.equals(TeamMessageType.Audio)
                || userType != null && userType.equals(UserMessageType.Audio)) {
            final String audioPath;
            HashMap map = (HashMap) this.mediaInfo.get(this.messages.get(position));
            // The recorded file's path is kept in mediaInfo, as a photo's is.
            if (map != null && map.get("uri") != null) {
                audioPath = (String) map.get("uri");
            } else {
                audioPath = info.localUri;
            }

            // 获取时长
            content.setVisibility(View.VISIBLE);
            content.setText("");
            int duration = 0;
            try {

                // Integer division by 1000 gives the shown value, so 4500 becomes 4 followed by a
                // double quote. If the entry is missing, the text stays empty.
                duration = (Integer) map.get("audio_duration");
                content.setText((duration / 1000) + "\"");
            } catch (Exception e) {
            }

            audioIcon.setVisibility(View.VISIBLE);
            // The audio icon's background must be an AnimationDrawable. It is final so the click
            // and completion listeners below animate this row's icon.
            final AnimationDrawable background = (AnimationDrawable) audioIcon.getBackground();
            // Recycled rows reuse the drawable of earlier messages. The animation therefore starts
            // only when this row's path is the one playing; otherwise it is stopped and reset to
            // the first frame.
            if (playingAudio != null && playingAudio.equals(audioPath)) {
                background.start();
            } else if (background.isRunning()) {
                background.stop();
                background.selectDrawable(0);
            }

            mainView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Any previous clip and its animation are stopped before this one plays, so at
                    // most one clip plays through this adapter at a time.
                    if (audioPlayer == null) {
                        audioPlayer = new AudioPlayer();
                    }
                    if (audioPlayer.getPlayer() != null) {
                        audioPlayer.release();
                        if (playingAnimation != null) {
                            playingAnimation.stop();
                            playingAnimation.selectDrawable(0);
                        }
                    }

                    try {
                        // The completion listener is set before play, so finishing resets this
                        // row's animation and clears the shared playing state.
                        audioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                background.stop();
                                background.selectDrawable(0);
                                playingAudio = null;
                                playingAnimation = null;
                            }
                        });

                        audioPlayer.play(audioPath);

                        // The shared state is recorded only after play returns. If play throws,
                        // playingAudio and playingAnimation keep their earlier values.
                        playingAudio = audioPath;
                        background.start();

                        playingAnimation = null;
                        playingAnimation = background;
                    } catch (Exception e) {
                    }
                }
            });
        } else if (teamType != null && teamType.equals(TeamMessageType.Video)
                || userType != null && userType.equals(UserMessageType.Video)) {

			// For video, the message text is the identifier tag passed to videoClickListener. The
			// image shows the fixed placeholder from layoutIds index 22 rather than a thumbnail.
			String uuid = info.text;
			photo_inner.setVisibility(View.VISIBLE);
			Drawable dr = context.getResources().getDrawable((Integer) layoutIds.get(22));

			photo_inner.setImageDrawable(dr);
            photo_inner.setTag(uuid);
            photo_inner.setOnClickListener(videoClickListener);
		}
	}

	/**
	 * Shared by every text bubble; on a press it passes the bubble to actionEvent.updataUI.
	 */
	private View.OnTouchListener touchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				actionEvent.updataUI(v);
			}
			// Returning false leaves the event unconsumed, so the view's own click and long-press
			// handling still run.
			return false;
		}
	};
}
