/*
 * Builds in code a dialog holding a horizontal volume bar and a hint line, and switches its
 * background and hint between the recording and cancel states. show() subscribes an observer to
 * volumeUpdated so that posted volume values move the bar. finishRecording() removes that observer
 * and dismisses the dialog.
 */
package lib.chat.ui.dialog;

import am.codec.NotificationCenter;
import app.emoticon.ResourceIds;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Observable;
import java.util.Observer;

/**
 * 按住录音时显示的对话框：音量和提示（上滑取消 / 松开取消）。录音本身由 VoiceRecorder 完成。
 */
public final class VoiceRecordDialog extends Dialog {
	/**
	 * 录音出错监听
	 */
	public interface RecordErrorListener {
		void onError(String error);
	}

	/** 录音时的背景色 */
	private static final int RECORDING_COLOR = 0xCC263238;
	/** 将要取消时的背景色 */
	private static final int CANCEL_COLOR = 0xCCB71C1C;

	private final LinearLayout panel;
	private final ProgressBar volumeBar;
	private final TextView hintText;
	/**
	 * Set by the two hint methods, so isCancelled reports which of them ran last.
	 */
	private boolean cancelled;
	private RecordErrorListener recordErrorListener;

	/**
	 * VoiceRecorder 每 200 ms 发出的音量（0..100）
	 */
	private final Observer volumeObserver = new Observer() {
		@Override
		public void update(Observable observable, Object data) {
			// Only Integer payloads move the bar; anything else posted under volumeUpdated is
			// ignored.
			if (data instanceof Integer) {
				volumeBar.setProgress((Integer) data);
			}
		}
	};

	public VoiceRecordDialog(Context context, int theme) {
		super(context, theme);
		// 16 dp in pixels; the volume bar is ten times this, so it is 160 dp wide.
		int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
		panel = new LinearLayout(context);
		panel.setOrientation(LinearLayout.VERTICAL);
		panel.setGravity(Gravity.CENTER);
		panel.setPadding(padding, padding, padding, padding);
		volumeBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
		volumeBar.setMax(100);
		panel.addView(volumeBar, new LinearLayout.LayoutParams(padding * 10, LinearLayout.LayoutParams.WRAP_CONTENT));
		hintText = new TextView(context);
		hintText.setTextColor(Color.WHITE);
		hintText.setGravity(Gravity.CENTER);
		panel.addView(hintText);
		setContentView(panel);
		// Neither the back key nor an outside touch can close it, so finishRecording is the way
		// out, and it also drops the volume subscription.
		setCancelable(false);
	}

	/**
	 * 设置录音出错监听
	 */
	public void setRecordErrorListener(RecordErrorListener listener) {
		recordErrorListener = listener;
	}

	/**
	 * 显示对话框，回到“上滑取消”的提示
	 */
	@Override
	public void show() {
		showRecordingHint();
		volumeBar.setProgress(0);
		// Any earlier registration is removed first, so calling show() twice still leaves one
		// observer.
		NotificationCenter.getInstance().unsubscribe("volumeUpdated", volumeObserver);
		NotificationCenter.getInstance().subscribe("volumeUpdated", volumeObserver);
		super.show();
	}

	/**
	 * 录音结束，关闭对话框
	 */
	public void finishRecording() {
		NotificationCenter.getInstance().unsubscribe("volumeUpdated", volumeObserver);
		// The guard means finishing a dialog that was never shown, or is already closed, only
		// drops the subscription.
		if (isShowing()) {
			dismiss();
		}
	}

	/**
	 * 最后显示的是否为“松开取消”的提示
	 */
	public boolean isCancelled() {
		return cancelled;
	}

	/**
	 * 手指在录音按钮内：提示上滑取消
	 */
	public void showRecordingHint() {
		cancelled = false;
		panel.setBackgroundColor(RECORDING_COLOR);
		hintText.setText(ResourceIds.getResourceId(getContext(), "string", "str_voice_recording_hint"));
	}

	/**
	 * 手指移出录音按钮：提示松开取消
	 */
	public void showCancelHint() {
		cancelled = true;
		panel.setBackgroundColor(CANCEL_COLOR);
		hintText.setText(ResourceIds.getResourceId(getContext(), "string", "str_voice_cancel_hint"));
	}
}
