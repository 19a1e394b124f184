/*
 * Shows a confirmation dialog with a message and two buttons, reusing the new-record layout with
 * its text field hidden. Any earlier dialog from the same instance is dismissed first. Each button
 * dismisses the dialog, clears the field and then calls one method of the callback.
 */
package com.pelrelio.parent.dialogs;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.pelrelio.blabloo.R;

public class ConfirmDialog {
	private AppCompatActivity activity;
	private Dialog dialog = null;
	
	public ConfirmDialog(AppCompatActivity activity) {
		this.activity = activity;
	}
	
	/**
	 * Because the dialog is not cancelable, Back and outside taps do nothing, and the callback
	 * fires only through one of the two buttons; if building the dialog throws, nothing is shown
	 * and no callback runs.
	 */
	public void show(String msg, final ActionCallback callback) {
		try {
			if (this.dialog!=null)
				this.dialog.dismiss();
			this.dialog = new Dialog(activity);
			this.dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
			this.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			this.dialog.setCancelable(false);
			this.dialog.setContentView(R.layout.dialogo_nuevoregistro);
			TextView txtTitulo = (TextView) this.dialog.findViewById(R.id.txtTitulo);
			txtTitulo.setText(R.string.confirm);
			TextView txtMsg = (TextView)this.dialog.findViewById(R.id.txtMsg);
			txtMsg.setText(msg);
			EditText nuevoRegistro = (EditText)this.dialog.findViewById(R.id.nuevoRegistro);
			nuevoRegistro.setVisibility(View.GONE);
			Button btnOk = (Button)this.dialog.findViewById(R.id.btnOk);
			ButtonSpans.applyOkSpansVariant2(activity, btnOk);
			btnOk.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						dialog.dismiss();
						dialog = null;
						callback.onCancel();
					}catch(Exception ex) {
					}
				}
			});
			Button btnCancel = (Button)this.dialog.findViewById(R.id.btnCancel);
			ButtonSpans.applyBackSpansVariant(activity, btnCancel);
			btnCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						dialog.dismiss();
						dialog = null;
						callback.onConfirm();
					}catch(Exception ex) {
					}
				}
			});

			this.dialog.show();
		}catch(Exception ex) {
		}
	}
}
