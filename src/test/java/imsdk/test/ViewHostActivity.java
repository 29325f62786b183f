/*
 * Holds one chat view passed to show and forwards onActivityResult to it when it is an IMChatView
 * or IMGroupChatView.
 */
package imsdk.test;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import imsdk.views.IMChatView;
import imsdk.views.IMGroupChatView;

/**
 * An Activity that hosts one chat view, as an app does: it shows the view and forwards its
 * activity results (gallery, camera) to it.
 */
public class ViewHostActivity extends Activity {
	public View chatView;

	public void show(View view) {
		chatView = view;
		setContentView(view);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any other view, or none before show, gets no results.
		if (chatView instanceof IMChatView) {
			((IMChatView) chatView).onActivityResult(requestCode, resultCode, data);
		} else if (chatView instanceof IMGroupChatView) {
			((IMGroupChatView) chatView).onActivityResult(requestCode, resultCode, data);
		}
	}
}
