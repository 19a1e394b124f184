/*
 * Shows a dismissible message dialog and counts show calls, so nested callers share one dialog.
 * Each show adds one and each release takes one away, and the dialog closes once the count reaches
 * zero or the release is forced.
 */
package com.pelrelio.parent.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.pelrelio.blabloo.R;

public class MessageDialog {
	private AppCompatActivity activity;
	private Dialog dialog = null;
	private int counter = 0;
	
	public MessageDialog(AppCompatActivity activity) {
		this.activity = activity;
	}

	/**
	 * Two show calls give a count of 2; release(false) lowers it to 1 and keeps the dialog, and a
	 * second release(false) lowers it to 0 and dismisses it. The count never stays below 0.
	 */
	public void release(boolean force) {
		try {
			counter--;
			if ((counter<=0) || (force)) {
				counter = 0;
				if (this.dialog!=null) {
					this.dialog.dismiss();
					this.dialog = null;
				}
			}
		}catch(Exception ex) {
		}
	}

	public void show(String msg) {
		try {
			// While a dialog is open, a further show only raises the count; the new message is not
			// displayed.
			if (dialog==null) {
				this.dialog = new Dialog(activity);
				this.dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
				this.dialog.setContentView(R.layout.dialog_message);

				this.dialog.setCanceledOnTouchOutside(true);
				this.dialog.setCancelable(true);

				TextView txtMsg = (TextView)this.dialog.findViewById(R.id.txtMsg);
				txtMsg.setText(msg);

				Button btnOk = (Button) this.dialog.findViewById(R.id.btnOk);
				ButtonSpans.applyOkPressedSpans(activity, btnOk);
				btnOk.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						release(true);
					}
				});

				//forget the dialog however it gets dismissed
				this.dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						try {
							MessageDialog.this.dialog = null;
						}catch(Exception ex){}
					}
				});

				this.dialog.show();
			}
			counter++;
		}catch(Exception ex) {
			// On failure the reference is dropped, so the next show builds a new dialog.
			this.dialog = null;
		}
	}
}
