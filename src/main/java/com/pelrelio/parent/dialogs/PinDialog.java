/*
 * Asks for a PIN in a non-cancelable dialog and reports the outcome through a ResultListener, with
 * the behavior chosen by a mode number. Modes 0 and 1 check the typed text against the stored PIN
 * through SettingsStore, while modes 2 and 3 accept any four characters and hand them back. The OK
 * handler dismisses the dialog before it judges the input, so a caller that wants another attempt
 * has to call show again.
 */
package com.pelrelio.parent.dialogs;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.pelrelio.blabloo.R;
import com.pelrelio.parent.SettingsStore;

public class PinDialog {
	private AppCompatActivity activity;
	private Dialog dialog = null;
	
	public PinDialog(AppCompatActivity activity) {
		this.activity = activity;
	}
	
	/**
	 * Modes 0 to 3 choose the prompt text and the button styles; any other value keeps the
	 * layout's default text and button look, and OK is then handled as in modes 0 and 1.
	 */
	public void show(final int mode, final ResultListener listener) {
		try {
			final SettingsStore settings = SettingsStore.getInstance(activity);

			// Only one dialog is kept per instance: one that is still open is dismissed before the
			// new one replaces it.
			if (this.dialog!=null)
				dialog.dismiss();
			this.dialog = new Dialog(activity);
			//quitar el marco
			try {
				this.dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
			}catch(Exception ex) {
				Log.d("ActivityQueryPinDialog", ex.toString());
			}
			//completar con datos
			this.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			this.dialog.setCancelable(false);
			this.dialog.setContentView(R.layout.dialogo_crearpin);
			
			TextView txtTitulo = (TextView)this.dialog.findViewById(R.id.txtTitulo);
			txtTitulo.setVisibility(View.GONE);

			TextView mensaje = (TextView) this.dialog.findViewById(R.id.txtMsg);
			Button btnOk = (Button) this.dialog.findViewById(R.id.btnOk);
			Button btnCancel = (Button) this.dialog.findViewById(R.id.btnCancel);

			switch (mode) {
                case 0: {
                    mensaje.setText(R.string.menspinpedir);
					ButtonSpans.applyOkPressedSpans(activity, btnOk);
                    ButtonSpans.applyBackSpansVariant(activity, btnCancel);
                    break;
                }
                case 1: {
                    mensaje.setText(R.string.menspinpediractual);
					ButtonSpans.applyOkPressedSpans(activity, btnOk);
                    ButtonSpans.applyBackSpansVariant(activity, btnCancel);
                    break;
                }
                case 2:  {
                    mensaje.setText(R.string.mensnuevopin);
					ButtonSpans.applyOkSpansVariant(activity, btnOk);
                    ButtonSpans.applyBackSpans(activity, btnCancel);
                    break;
                }
				case 3: {
					mensaje.setText(R.string.menspinrep);
					ButtonSpans.applyOkPressedSpans(activity, btnOk);
					ButtonSpans.applyBackSpansVariant(activity, btnCancel);
					break;
				}
			}

			final EditText pinField = (EditText)this.dialog.findViewById(R.id.nuevoRegistro);
			
			btnOk.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						String txt = pinField.getText().toString();
						dialog.dismiss();
						dialog = null;
						// In modes 2 and 3 the length is the only check: "1234" goes to onResult,
						// while "123" or "12345" shows the pinerror2 toast and then calls onError.
						if ((mode==2) || (mode==3)) {
							if (txt.length()==4) {
								txt = pinField.getText().toString();
								listener.onResult(txt);
								return;
							}
							
							//pin invalido
							Toast.makeText(activity, activity.getString(R.string.pinerror2), Toast.LENGTH_SHORT).show();
						}else {
							// In the other modes a matching PIN calls onComplete; a mismatch shows
							// the pinerror toast and falls through to onError.
							if (settings.isPinValid(txt)) {
								listener.onComplete();
								return;
							}
							Toast.makeText(activity, activity.getString(R.string.pinerror), Toast.LENGTH_SHORT).show();
						}
						listener.onError();
					}catch(Exception ex) {
					}
				}
			});
			btnCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						dialog.dismiss();
						dialog = null;
						// Cancel reports through onProgress, which keeps it apart from a rejected
						// entry.
						listener.onProgress();
					}catch(Exception ex) {
					}
				}
			});
			dialog.show();
		}catch(Exception ex) {
		}
	}

}
