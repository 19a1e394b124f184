/*
 * Shows a non-cancelable loading dialog only after a 400 ms delay, and counts show and release
 * calls so several tasks share one dialog. A release that brings the count to zero, or a forced
 * one, removes the pending show and dismisses the dialog, so work that ends within 400 ms never
 * shows it. The Back key goes to the listener instead of closing the dialog.
 */
package com.pelrelio.parent.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.KeyEvent;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.pelrelio.blabloo.R;

public class WaitDialog {
	private int counter = 0;
	private AppCompatActivity activity;
	private Dialog dialog = null;
	private OnBackPressedListener listener;
	private Handler handler;

	public WaitDialog(AppCompatActivity activity, OnBackPressedListener listener) {
		this.activity = activity;
		this.listener = listener;
		// The no-argument Handler binds to the Looper of the constructing thread, so the instance
		// must be created on a thread that has one, normally the main thread, where the delayed
		// show then runs.
		handler = new Handler();
	}
	
	public void release(boolean force) {
		try {
			counter--;
			if ((counter<=0) || (force)) {
				counter = 0;
				handler.removeCallbacks(this.delayedShow);
				if (this.dialog!=null) {
					this.dialog.dismiss();
					this.dialog = null;
				}
			}
		}catch(Exception ex) {
		}
	}

	public void show() {
		try {
			if (this.dialog==null) {
				this.dialog = new Dialog(activity);
				this.dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
				this.dialog.setContentView(R.layout.dialog_waitnetwork);
				TextView txtMsg = (TextView)this.dialog.findViewById(R.id.txtMsg);
				txtMsg.setText(activity.getString(R.string.mensDialogProgressLoad));

				this.dialog.setCanceledOnTouchOutside(false);
				this.dialog.setCancelable(false);
				this.dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						try {
							if (keyCode == KeyEvent.KEYCODE_BACK) {
								if (listener!=null)
									listener.onWaitDialogBackPressed();
							}
						}catch(Exception ex) {
						}
						// Returning true consumes every key event, not only Back, so no key
						// reaches the dialog's default handling.
						return true;
					}
				});
				this.dialog = this.dialog;

				//show the dialog after a short delay
				handler.postDelayed(delayedShow, 400);
			}
			counter++;
		}catch(Exception ex) {
			//we can try the next time to show the dialog
			handler.removeCallbacks(this.delayedShow);
			this.dialog = null;
		}
	}

	private Runnable delayedShow = new Runnable() {
		@Override
		public void run() {
			try {
				// Guards against the field having been cleared before the delay ran out.
				if (dialog != null) {
					dialog.show();
				}
			}catch(Exception ex){}
		}
	};

}
