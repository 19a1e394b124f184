/*
 * Runs a first-run setup wizard on a paged ViewPager: intro, terms and privacy, permissions, QR
 * scan of a device serial, Google account choice, PIN creation, server registration and naming,
 * then launches Main2Activity. The integer s.operation holds the current step. refreshButtons
 * turns it into paging mode and button visibility, and nextClickListener and handleSwipeNext turn
 * it into the next action. Registration runs from a QR result through checkDeviceSerial, the PIN
 * dialogs, registerAccount, startChildLink, startSync and fetchParentData. ensureAccountSync then
 * hooks syncListener, which picks naming dialogs, a blocked page or proceedToMain. Handler
 * runnables poll session state, retry listing and re-watch the serial.
 */
package com.pelrelio.parent.register;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.pelrelio.blabloo.R;
import com.pelrelio.familychat.image.ImageUtils;
import com.pelrelio.parent.DurationOptions;
import com.pelrelio.parent.Main2Activity;
import com.pelrelio.parent.SettingsStore;
import com.pelrelio.parent.dialogs.ButtonSpans;
import com.pelrelio.parent.dialogs.NetworkMonitor;
import com.pelrelio.parent.dialogs.NetworkStateListener;
import com.pelrelio.parent.dialogs.OnBackPressedListener;
import com.pelrelio.parent.dialogs.WaitDialog;
import com.pelrelio.parent.dialogs.WaitDialog2;
import com.pelrelio.sync.ChatSyncManager;
import com.pelrelio.sync.ChildProfileSync;
import com.pelrelio.sync.CloudCalls;
import com.pelrelio.sync.DatabasePaths;
import com.pelrelio.sync.FirebaseSync;
import com.pelrelio.sync.ParentData;
import com.pelrelio.sync.PhoneList;
import com.pelrelio.sync.StatusListener;
import com.pelrelio.sync.SyncCallback;
import com.pelrelio.sync.SyncCallback2;
import com.pelrelio.sync.SyncUtils;
import com.pelrelio.sync.UserSession;
import com.google.android.gms.common.AccountPicker;
import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.google.zxing.client.android.CaptureActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class SplashPhoneKid extends AppCompatActivity
		implements SyncCallback2, OnBackPressedListener {

	/**
	 * Re-entry guard for initEnterPin. It is static, so all instances share it, and the finally
	 * block resets it, so it only blocks calls made while that method is still running.
	 */
	private static boolean pinSubmitting;

	/**
	 * Wait dialog shown by showWaitDialog and released by hideWaitDialog. It is created in
	 * onCreate; earlier calls fail inside their try blocks and are ignored.
	 */
	private WaitDialog dialogHelper = null;

	/**
	 * Non-null while the recovery dialog is open. showRecoverDialog does nothing while it is set,
	 * and the dismiss listener clears it, so at most one recovery dialog exists at a time.
	 */
	private Dialog sosDialog = null;
	/**
	 * Offline indicator. showOfflineIndicator and syncListener show it, and hideOfflineIndicator
	 * dismisses it.
	 */
	private WaitDialog2 indicatorController = null;

	/**
	 * Handler bound to the thread that builds the activity. Page changes and the poll, timeout,
	 * fetch and logout runnables are all posted here, so they run one after another on that
	 * thread.
	 */
	private Handler handler = new Handler();

	// Count of invalid PIN entries
	private int pinErrors = 0;

	// Flag para controlar cambio de fondo
	public boolean backgroundFlag = true;

	/**
	 * The first back press only increments this and shows a toast. Once it is above zero, the next
	 * back press finishes the activity.
	 */
	public int backPressCount = 0;

	/**
	 * Absolute path of the last camera capture. It is written for request codes 1101 and 1102 and
	 * stored as an avatar.
	 */
	public static String cameraPath;
	/**
	 * Path resolved from the last gallery pick by getPathFromUri. It stays "NONE" until a gallery
	 * result arrives.
	 */
	public static String galleryPath = "NONE";

	/**
	 * Must point at the capture target before a camera result (1101 or 1102) arrives. Otherwise
	 * the dereference throws, and onActivityResult only logs the error.
	 */
	public File cameraFile;
	public Uri galleryUri;

	/**
	 * Login attempts left. onSessionFailed decrements it when devices exist and finishes the
	 * activity at zero. showRetriesMessage shows pinintento2 at 2 and pinintento3 at 1, so 3 → 2 →
	 * 1 → finish.
	 */
	public int retriesLeft = 3;

	/**
	 * These six strings are saved in onSaveInstanceState and restored by restoreState.
	 * checkSetupState treats the case where all six are empty as a fresh start rather than a step
	 * in progress.
	 */
	private String childName  = "";
	private String parentName = "";
	private String scanSerial = "";
	private String accountMail = "";
	private String pinEnter   = "";
	private String pinReenter = "";

	/**
	 * ChatSyncManager obtained by ensureAccountSync. When it is non-null, checkSetupState only
	 * reports the session, and onDestroy removes syncListener from it.
	 */
	private ChatSyncManager cloudLink  = null;

	/**
	 * Keeps startSync from issuing a second registerDevice while one is pending. Every callback of
	 * that call, and the connectivity failure path, clears it again.
	 */
	private boolean isSyncing = false;

	/**
	 * Naming dialogs. Each is non-null only while shown. dismissOtherDialogs keeps at most one
	 * open, and proceedToMain shows no wait dialog while either is up.
	 */
	private Dialog childNameDialog = null;
	private Dialog parentNameDialog = null;

	/**
	 * Database reference for the scanned serial that queryListener is attached to. It is non-null
	 * only while that listener is attached.
	 */
	private DatabaseReference scanQuery = null;

	/**
	 * Custom pager. refreshButtons sets paging mode 2 on the terms and permissions steps and mode
	 * 0 on every other step.
	 */
	public CustomViewPager pager;
	public LinearLayout circles;
	public ImageButton nextButton;
	public Button nextScanButton;
	public Button doneButton;
	public Button skipButton;

	/**
	 * Item 1 is the terms and privacy fragment with its two checkboxes. Item 8 is the fragment
	 * whose mail-sent notice refreshButtons toggles.
	 */
	public WelcomePagerAdapter pagerAdapter;

	/**
	 * Setup status flags shared across the life-cycle.
	 */
	class SetupState {
		// Main2Activity has already been launched
		public boolean launched = false;

		/**
		 * True between onResume and onPause. showWaitDialog (unless forced) and
		 * showOfflineIndicator only show their dialog while it is set.
		 */
		public boolean resumed = false;

		/**
		 * Set when a session exists but the network was down. The network listener,
		 * handleWaitingNetwork and syncListener then resume toward the main screen. While it is
		 * set, back exits at once.
		 */
		public boolean waitingNetwork = false;

		/**
		 * Set once a session start or failure has been handled. pollRunnable uses it to stop
		 * asking for the session result.
		 */
		public boolean authDone = false;

		/**
		 * Keeps requestPermissionsStep from stacking permission requests.
		 * onRequestPermissionsResult clears it.
		 */
		public boolean permissionPending = false;
		/**
		 * Blocks a second scanner launch until the 1010 result clears it.
		 */
		public boolean cameraLaunched = false;

		// Current UI “operation” state (values used by various steps)
		public int operation = -1;

		// Individual step ready flags
		public boolean step2Ready = false;
		/**
		 * Ready flags are set by updateStepFlag when the page fragment reports reaching its
		 * bottom. They gate the Next button and the swipe for their step.
		 */
		public boolean step1Ready = false;
		public boolean step13Ready = false;
		public boolean step5Ready = false;
		public boolean step9Ready = false;
		public boolean step8Ready = false;
		public boolean step12Ready = false;

		// Terms and privacy acceptance
		public boolean termsAccepted = false;
		/**
		 * Mirrors the privacy checkbox of fragment 1. Next on the terms step also needs
		 * termsAccepted and step13Ready.
		 */
		public boolean privacyAccepted = false;

		/**
		 * Private, so only the enclosing activity creates the single instance in s.
		 */
		private SetupState() { }
	}

	// Single state object for the whole activity
	SetupState s = new SetupState();

	/**
	 * Registered with NetworkMonitor in onCreate and removed in onDestroy. On reconnect it resumes
	 * a login that was parked by waitingNetwork; on loss it shows the offline indicator.
	 */
	NetworkStateListener networkListener = new NetworkStateListener() {
		@Override
		public void onNetworkStateChanged(boolean connected) {
			try {
				if (connected) {
					hideOfflineIndicator();
					if (s.waitingNetwork) {
						s.waitingNetwork = false;
						showWaitDialog(false);
						ensureAccountSync();
						proceedToMain();
					}
				} else {
					showOfflineIndicator();
				}
			} catch (Exception ignored) { }
		}
	};

	/** Recupera estado após recriação (tela rotacionada, etc.) */
	private void restoreState(Bundle savedInstanceState) {
		// Runs from both onCreate and onRestoreInstanceState with the same bundle. A bundle
		// without "operation" gives 0 (the intro step), not the field's initial -1.
		if (savedInstanceState != null) {
			childName = savedInstanceState.getString("childName", "");
			parentName = savedInstanceState.getString("parentName", "");
			scanSerial = savedInstanceState.getString("scanSerial", "");
			accountMail = savedInstanceState.getString("accountMail", "");
			pinEnter = savedInstanceState.getString("pinEnter", "");
			pinReenter = savedInstanceState.getString("pinReenter", "");

			s.waitingNetwork = savedInstanceState.getBoolean("waitnetwork", false);
			s.authDone = savedInstanceState.getBoolean("authdone", false);
			s.operation = savedInstanceState.getInt("operation", 0);
		}
	}

	/** Atualiza bolinhas + botões após mudar de página */
	private void updateProgressCircles(int page) {
		try {
			// Called from onPageSelected and setupCircles. For pages 0, 2 and 3 it aligns
			// operation with the page reached by swiping and clears the ready flag of a newly
			// entered step.
			switch (page) {
				case 0:
					// Leave the initial state (-1) untouched
					if (s.operation != -1) {
						s.operation = 0;
					}
					break;

				case 2:
					if (s.operation != 1) {
						s.operation = 1;
						s.step1Ready = false;
					}
					break;

				case 3:
					if (s.operation != 2) {
						s.operation = 2;
						s.step2Ready = false;
					}
					break;

				default:
					break;
			}

			// setupCircles adds exactly 7 indicators. Page 3 tints indicator 3 with the "other"
			// color and the rest as previous. Page 0 tints indicator 0 active. Page 7 matches no
			// index, so all seven turn previous.
			if (page < 8) {
				for (int k = 0; k < 7; k++) {
					ImageView im_vw = (ImageView) circles.getChildAt(k);
					if (k == page) {
						if (k < 1)
							im_vw.setColorFilter(getResources().getColor(R.color.colorSplashActive));
						else
							im_vw.setColorFilter(getResources().getColor(R.color.colorSplashOther));
					} else{
						im_vw.setColorFilter(getResources().getColor(R.color.colorSplashPrevious));
					}
				}
			}

			refreshButtons();
		} catch (Exception ignored) { }
	}

	/**
	 * Layout click handler. It opens the recovery dialog without the disconnect flag.
	 */
	public void recoverPin(View view) {
		showRecoverDialog(false);
	}

	/**
	 * Layout click handler that returns to the QR step on page 3.
	 */
	public void retryQr(View view) {
		try {
			s.operation = 2;
			setPage(3);
			refreshButtons();
		} catch (Exception ignored) { }
	}

	/**
	 * Closes the wizard. onSkipPressed also calls it for the swipe-back gesture.
	 */
	public void salir(View view) {
		finish();
	}

	/**
	 * Non-cancelable dialog with the terms HTML. OK checks the terms box in fragment 1 and sets
	 * termsAccepted; Cancel clears both. Either way refreshButtons re-evaluates Next.
	 */
	private void showTermsDialog() {
		final Dialog termsDialog = new Dialog(this);
		try { termsDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT)); } catch (Exception e) { Log.d("SplashPhonekid",Log.getStackTraceString(e)); }
		termsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		termsDialog.setCancelable(false);
		termsDialog.setContentView(R.layout.dialogo_termsandprivacy);

		TextView ti = (TextView) termsDialog.findViewById(R.id.txtMsg3);
		ti.setVisibility(View.GONE);

		String text = getResources().getString(R.string.textterms);

		WebView wv = (WebView) termsDialog.findViewById(R.id.webviewHtml);
		// An empty base URL renders the HTML string resource directly.
		wv.loadDataWithBaseURL("", text, "text/html", "UTF-8", "");

		Button okButton = (Button) termsDialog.findViewById(R.id.btnOk);
		ButtonSpans.applyOkPressedSpans(this, okButton);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try {
					// When fragment 1 is missing, acceptance stays unchanged but the dialog still
					// closes.
					WelcomeFragment wfr = (WelcomeFragment) pagerAdapter.getItem(1);
					if (wfr != null) {
						wfr.setTermsChecked(true);
						s.termsAccepted = true;
						refreshButtons();
					}
					termsDialog.dismiss();
				} catch (Exception ignored) { }
			}
		});

		Button cancelButton = (Button) termsDialog.findViewById(R.id.btnCancel);
		ButtonSpans.applyBackSpans(this, cancelButton);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try {
					WelcomeFragment wfr = (WelcomeFragment) pagerAdapter.getItem(1);
					if (wfr != null) {
						wfr.setTermsChecked(false);
						s.termsAccepted = false;
						refreshButtons();

					}
					termsDialog.dismiss();

				} catch (Exception ignored) { }
			}
		});
		cancelButton.setVisibility(View.VISIBLE);

		termsDialog.show();
	}

	/**
	 * Same flow as showTermsDialog for privacy. The HTML is built from two string resources joined
	 * together.
	 */
	private void showPrivacyDialog() {
		final Dialog privDialog = new Dialog(this);
		try { privDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT)); } catch (Exception e) {Log.d("SplashPhonekid",Log.getStackTraceString(e)); }
		privDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		privDialog.setCancelable(false);
		privDialog.setContentView(R.layout.dialogo_termsandprivacy);

		TextView ti = (TextView) privDialog.findViewById(R.id.txtMsg3);
		ti.setVisibility(View.GONE);

		String text = getResources().getString(R.string.textprivacy1)+getResources().getString(R.string.textprivacy2);

		WebView wv = (WebView) privDialog.findViewById(R.id.webviewHtml);
		wv.loadDataWithBaseURL("", text, "text/html", "UTF-8", "");

		Button okButton = (Button) privDialog.findViewById(R.id.btnOk);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try {
					WelcomeFragment wfr = (WelcomeFragment) pagerAdapter.getItem(1);
					if (wfr != null) {
						wfr.setPrivacyChecked(true);
						s.privacyAccepted = true;
						refreshButtons();
					}
					privDialog.dismiss();
				} catch (Exception ignored) { }
			}
		});

		Button cancelButton = (Button) privDialog.findViewById(R.id.btnCancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try {
					WelcomeFragment wfr = (WelcomeFragment) pagerAdapter.getItem(1);
					if (wfr != null) {
						wfr.setPrivacyChecked(false);
						s.privacyAccepted = false;
						refreshButtons();

					}
					privDialog.dismiss();

				} catch (Exception ignored) { }
			}
		});
		cancelButton.setVisibility(View.VISIBLE);

		privDialog.show();
	}

	/**
	 * Exceptions are swallowed, so this is safe to call before onCreate has created dialogHelper.
	 */
	final void hideWaitDialog() {
		try {
			dialogHelper.release(true);
		} catch (Exception ignored) { }
	}

	/** Fecha diálogos filhos que não sejam o que acabou de ser mostrado */
	private void dismissOtherDialogs(Dialog except) {
		try {
			if (childNameDialog != except) {
				if (childNameDialog != null) childNameDialog.dismiss();
				childNameDialog = null;
			}
			if (parentNameDialog != except) {
				if (parentNameDialog != null) parentNameDialog.dismiss();
				parentNameDialog = null;
			}
		} catch (Exception ignored) { }
	}

	/**
	 * Request code 1010 is matched in onActivityResult, which clears cameraLaunched so the scanner
	 * can start again.
	 */
	public void startQrScan() {
		if (!s.cameraLaunched) {
			s.cameraLaunched = true;
			s.operation = 3;
			startActivityForResult(new Intent(SplashPhoneKid.this, CaptureActivity.class),
					1010);
		}
	} // startQrScan

	/** Obtém o nome gmail do usuário */
	public String getGoogleAccountName() {
		// Returns the first Google account name on the device, or null when none is found.
		// initEnterPin uses it when no account is stored.
		Account[] accounts = AccountManager.get(this).getAccountsByType("com.google");
		List<String> possibleEmails = new LinkedList<>();

		for (Account account : accounts) {
			possibleEmails.add(account.name);
		}

		if(!possibleEmails.isEmpty() && possibleEmails.get(0) != null){
			return possibleEmails.get(0);
		}
		else
			return null;
	} // getGoogleAccountName

	/**
	 * With a session, it reuses the stored account and goes to the camera step. Without one, it
	 * opens the account picker (result code 11) as step 4.
	 */
	public void startLogin() {
		if (UserSession.isLoggedIn()) {
			s.operation = 3;
			refreshButtons();
			accountMail = SettingsStore.getInstance(this).getAccountName();
			requestCameraPermission();
		} else {
			s.operation = 4;
			refreshButtons();
			pickGoogleAccount();
		}
	} // startLogin

	/**
	 * Moves to page 2 as step 1. step1Ready is cleared only when the page actually changes, so
	 * Next then waits for the fragment to report its bottom again.
	 */
	private void goToPermissionStep() {
		try {
			// setPage posts the change, so getCurrentItem here still reports the page before any
			// queued move.
			if (pager.getCurrentItem() != 2) {
				setPage(2);
				s.step1Ready = false;
			}
			s.operation = 1;
			refreshButtons();
		} catch (Exception ee) {
			Log.d("Genio", Log.getStackTraceString(ee));
		}
	}

	/**
	 * Same pattern for the QR step: page 3, step 2, step2Ready cleared when the page changes.
	 */
	private void goToQrStep() {
		try {
			if (pager.getCurrentItem() != 3) {
				setPage(3);
				s.step2Ready = false;
			}
			s.operation = 2;
			refreshButtons();
		} catch (Exception ee) {
			Log.d("Genio", Log.getStackTraceString(ee));
		}
	}

	private void goToStart() {
		s.operation = 0;
		setPage(0);
	}

	/**
	 * Coming from another page clears both acceptances and the scroll flag, so the user must read
	 * and check again.
	 */
	private void goToTermsStep() {
		try {
			if (pager.getCurrentItem() != 1) {
				setPage(1);
				// reset step specific flags
				s.step13Ready = false;
				s.termsAccepted = false;
				s.privacyAccepted = false;
			}
			s.operation = 13;
			refreshButtons();
		} catch (Exception ee) {
			Log.d("Genio", Log.getStackTraceString(ee));
		}
	}

	private void openPinDialog(){
		showCreatePinDialog();
	}

	/**
	 * Page 8 shown with the nav row hidden, used for step 6.
	 */
	private void showPinFailure(){
		setPage(8);
		hideNavButtons();
	}

	/**
	 * Recovery that passes disconnect=true to EmailSendCallback.
	 */
	private void showSosDialog() {
		showRecoverDialog(true);
	}

	private void onActivationStep() { }

	private void continueToLogin() {
		refreshButtons();
		startLogin();
	}

	/**
	 * Before Lollipop there is no runtime check, so it scans straight away. Otherwise it scans
	 * when CAMERA is granted, or requests it with code 10001.
	 */
	private void requestCameraPermission() {
		try {
			s.operation = 3;   // step3
			refreshButtons(); // keep UI consistent even if dialog dismissed
			int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
					startQrScan();
				} else {
					ActivityCompat.requestPermissions(
							SplashPhoneKid.this,
							new String[]{Manifest.permission.CAMERA},
							10001
					);
				}
			} else {
				startQrScan();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Without a parent name it asks for one. Otherwise it selects a pending unnamed device and
	 * asks for the child's name if that device is registered but unnamed. With no pending device
	 * it goes to proceedToMain.
	 */
	private void goToUsernameStep() {
		SettingsStore settings = SettingsStore.getInstance(this);
		s.operation = 12;
		setPage(4);
		if (settings.getParentName().equals("")) {
			showParentNameDialog();
		} else {
			PhoneList device = new PhoneList(this);
			String temporaryid = device.findUnnamedDevice(this);
			if (!temporaryid.equals("")) {
				device.selectDevice(temporaryid);
				if (settings.isChildRegistered(temporaryid)) {
					if (settings.getChildName(temporaryid).equals(""))
						showChildNameDialog();
				}
			} else {
				proceedToMain();
			}
		}
	}

	// ------------------------------------------------------------------
	// Permissions step
	private void requestPermissionsStep() {
		// Asks for one permission per call in a fixed order: camera, contacts, call, phone state,
		// fine location. A granted result calls back in through onRequestPermissionsResult.
		// Example: with camera granted and contacts missing it requests code 1001 and returns; if
		// that is granted, the next pass asks for CALL_PHONE.
		try {
			// Requires the page to have been read to its bottom, and that no request is already
			// open.
			if (!s.step1Ready || s.permissionPending) return;
			s.permissionPending = true;

			// Se por algum motivo a câmera não foi aceita ainda, pedir antes dos demais
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(SplashPhoneKid.this,
						new String[]{ Manifest.permission.CAMERA }, 10001);
				return;
			}

			// CONTACTS, CALL_PHONE, READ_PHONE_STATE, FINE_LOCATION
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(SplashPhoneKid.this,
						new String[]{ Manifest.permission.READ_CONTACTS}, 1001);
				return;
			}
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(SplashPhoneKid.this,
						new String[]{ Manifest.permission.CALL_PHONE}, 998);
				return;
			}
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(SplashPhoneKid.this,
						new String[]{ Manifest.permission.READ_PHONE_STATE}, 1002);
				return;
			}
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(SplashPhoneKid.this,
						new String[]{ Manifest.permission.ACCESS_FINE_LOCATION}, 1003);
				return;
			}

			// Tudo concedido -> avançar
			s.permissionPending = false;
			goToQrStep();

		} catch (Exception ee) {
			Log.d("Genio", Log.getStackTraceString(ee));
		}
	} // requestPermissionsStep

	/**
	 * Layout click handler for a returning user. It logs in quietly with the stored or device
	 * account and the salted PIN hash. The button and form stay disabled unless an exception
	 * re-enables them.
	 */
	public void initEnterPin(View view) {
		if(pinSubmitting)
			return;
		pinSubmitting = true;
		try {
			try{
				InputMethodManager inputManager =
						(InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
				// getCurrentFocus can return null; the inner catch ignores that.
				inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
			}catch(Exception e){
			}
			SettingsStore settings = SettingsStore.getInstance(this);
			String pin;
			String mail;
			Button b = (Button)view;
			LinearLayout ll = (LinearLayout) findViewById(R.id.queryLayout);
			ProgressBar pb = (ProgressBar) findViewById(R.id.indeterminateBar);
			try {
				if (b!=null) b.setEnabled(false);
				ll.setEnabled(false);
				showWaitDialog(false);

				TextInputEditText edPin = (TextInputEditText) findViewById(R.id.nuevoRegistro);
				pinEnter = edPin.getText().toString().trim();
				mail = settings.getAccountName();
				// An empty stored account falls back to the first Google account on the device,
				// which may be null.
				if (mail.equals(""))
					accountMail = getGoogleAccountName();
				else
					accountMail = mail;
				// Demo mode uses fixed demo credentials instead of the account and hashed PIN.
				if (settings.isDemo()) {
					mail = "demo@demo-user.example";
					pin = "DEMO_PASSWORD_PLACEHOLDER";
				} else {
					mail = accountMail;
					// registerAccount, queryListener and fetchParentData derive the password the
					// same way, so all four must stay identical for the logins to match.
					pin = DurationOptions.hashWithSalt(accountMail, pinEnter);
				}
				if (settings.isDemo()) {
					settings.setDemoPin(pinEnter);
				}

				UserSession.loginQuiet(SplashPhoneKid.this, mail, pin);
			} catch (Exception e) {
				Log.d("Genio", Log.getStackTraceString(e));
				if (b!=null) b.setEnabled(true);
				ll.setEnabled(true);
				pb.setVisibility(View.GONE);
			}
		}finally{
			pinSubmitting = false;
		}
	} // initEnterPin

	/**
	 * Shows the wait dialog even when paused. EmailSendCallback runs through
	 * SyncUtils.runIfConnected.
	 */
	public void sendRecoveryMail(String recipient, boolean disconnect) {
		showWaitDialog(true);
		SyncUtils.runIfConnected(this, new EmailSendCallback(this, recipient, disconnect));
	} // sendRecoveryMail

	/**
	 * Asks the user to retype the account address. A match sends the recovery mail; a mismatch
	 * shows an error dialog. The address comes from the stored account, else the session email
	 * when logged in, else accountMail.
	 */
	public void showRecoverDialog(final boolean disconnect) {
		if (sosDialog == null) {
			hideWaitDialog();
			final SettingsStore settings = SettingsStore.getInstance(this);

			sosDialog = new Dialog(this);
			sosDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
			sosDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			sosDialog.setCancelable(true);
			sosDialog.setContentView(R.layout.dialogo_sos);
			TextView title = (TextView) sosDialog.findViewById(R.id.txtTitulo);
			title.setVisibility(View.GONE);
			TextView ti = (TextView) sosDialog.findViewById(R.id.txtMsg);
			ti.setText(R.string.enviomail);
			final EditText edCorreo = (EditText) sosDialog.findViewById(R.id.edCorreo);
			Button okButton = (Button) sosDialog.findViewById(R.id.btnOk);
			okButton.setText(getString(R.string.enviar));
			okButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					try {
						String mail = settings.getAccountName().trim();
						if (mail.equals("")) {
							if (UserSession.isLoggedIn())
								mail = UserSession.getUserEmail();
							else
								mail = accountMail;
						}
						if (edCorreo.getText().toString().trim().equalsIgnoreCase(mail)) {
							sosDialog.dismiss();
							sendRecoveryMail(mail, disconnect);
						} else {
							sosDialog.dismiss();
							final Dialog sos1Dialog = new Dialog(SplashPhoneKid.this);
							sos1Dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
							sos1Dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
							sos1Dialog.setCancelable(true);
							sos1Dialog.setContentView(R.layout.dialogo_sos);
							TextView title = (TextView) sos1Dialog.findViewById(R.id.txtTitulo);
							title.setText(R.string.error);
							TextView ti = (TextView) sos1Dialog.findViewById(R.id.txtMsg);
							ti.setText(R.string.errormail);
							final EditText edCorreo = (EditText) sos1Dialog.findViewById(R.id.edCorreo);
							edCorreo.setVisibility(View.GONE);
							Button okButton = (Button) sos1Dialog.findViewById(R.id.btnOk);
							ButtonSpans.applyOkPressedSpans(SplashPhoneKid.this, okButton);
							okButton.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									try {
										sos1Dialog.dismiss();
									} catch (Exception ignored) { }
								}
							});
							Button cancelButton = (Button) sos1Dialog.findViewById(R.id.btnCancel);
							cancelButton.setVisibility(View.GONE);
							sos1Dialog.show();
						}
					} catch (Exception e) {
					}
				}
			});
			Button cancelButton = (Button) sosDialog.findViewById(R.id.btnCancel);
			ButtonSpans.applyBackSpans(this, cancelButton);
			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					try {
						sosDialog.dismiss();
					} catch (Exception ignored) { }
				}
			});

			// Clearing the field on every close path lets showRecoverDialog open a fresh dialog
			// next time.
			sosDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialogInterface) {
					sosDialog = null;
				}
			});

			sosDialog.show();
		}
	} // showRecoverDialog

	final void hideNavButtons() {
		try {
			circles.setVisibility(View.GONE);
			nextButton.setVisibility(View.GONE);
			skipButton.setVisibility(View.GONE);
		} catch (Exception ignored) { }
	}

	/**
	 * The move is posted, so it happens after the current call returns. The smooth scroll fires
	 * onPageSelected, which runs updateProgressCircles.
	 */
	final void setPage(final int page) {
		if (page != pager.getCurrentItem()) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					pager.setCurrentItem(page, true);
				}
			});
		}
	}

	/**
	 * Gesture version of nextClickListener. Most steps also require their ready flag here, so
	 * swiping cannot skip an unread page.
	 */
	private void handleSwipeNext() {
		// Quando usuário desliza para a próxima página, emule a ação do botão Next correspondente
		switch (s.operation) {
			case 13: // terms -> permissions
				if (s.step13Ready && s.termsAccepted && s.privacyAccepted) {
					goToPermissionStep();
				}
				break;
			case 0:
				goToTermsStep();
				break;

			case 1:
				if (s.step1Ready) {
					requestPermissionsStep();
				}
				break;

			case 2:
				if (s.step2Ready) {
					continueToLogin();
				}
				break;

			case 5:
				if (s.step5Ready) {
					openPinDialog();
				}
				break;

			case 8:
				if (s.step8Ready) {
					showSosDialog();
				}
				break;

			case 9:
				if (s.step9Ready) {
					onActivationStep();
				}
				break;

			case 12:
				if (s.step12Ready) {
					goToUsernameStep();
				}
				break;

			// Step 11 shares step8Ready with step 8.
			case 11:
				if (s.step8Ready) {
					goToStart();
				}
				break;

			default:
				break;
		}
	}

	/**
	 * Maps s.operation to paging mode and button state. Steps used: -1 splash, 0 intro, 13 terms,
	 * 1 permissions, 2 QR, 3 scanning, 4 account picking, 5 PIN, 7 activation error, 8 and 11
	 * recovery, 9 registered, 12 username. Cases that return early leave skipButton as they set it
	 * or as it was.
	 */
	final void refreshButtons() {
		try {
			// The scan button is hidden on every call, and only step 2 with step2Ready shows it
			// again.
			nextScanButton.setVisibility(View.GONE);

			switch (s.operation) {
				case 13: // terms and privacy page
					pager.setPagingMode(2);
					// next only when both aceitam
					if (s.step13Ready && s.termsAccepted && s.privacyAccepted) {
						nextButton.setVisibility(View.VISIBLE);
					} else {
						nextButton.setVisibility(View.GONE);
					}
					// Writes the checkbox state back into fragment 1, so a recreated fragment
					// shows the accepted state.
					WelcomeFragment wfr2 = (WelcomeFragment) pagerAdapter.getItem(1);
					wfr2.setTermsChecked(s.termsAccepted);
					wfr2.setPrivacyChecked(s.privacyAccepted);
					circles.setVisibility(View.VISIBLE);
					break;

				case 12:
					pager.setPagingMode(0);
					if (s.step12Ready) {
						nextButton.setVisibility(View.VISIBLE);
					} else {
						nextButton.setVisibility(View.GONE);
					}
					circles.setVisibility(View.GONE);
					break;

				case 11:
					pager.setPagingMode(0);
					if (s.step8Ready) {
						nextButton.setVisibility(View.VISIBLE);
					} else {
						nextButton.setVisibility(View.GONE);
					}
					circles.setVisibility(View.GONE);
					skipButton.setVisibility(View.VISIBLE);
					// Step 11 shows the mail-sent notice on fragment 8, and step 8 hides it.
					WelcomeFragment wfr3 = (WelcomeFragment) pagerAdapter.getItem(8);
					wfr3.setMailSentVisible(true);
					return;

				case 9:
					pager.setPagingMode(0);
					nextButton.setVisibility(View.GONE);
					circles.setVisibility(View.VISIBLE);
					break;

				case 8:
					pager.setPagingMode(0);
					if (s.step8Ready) {
						nextButton.setVisibility(View.VISIBLE);
					} else {
						nextButton.setVisibility(View.GONE);
					}
					circles.setVisibility(View.GONE);
					skipButton.setVisibility(View.VISIBLE);
					WelcomeFragment wfr5 = (WelcomeFragment) pagerAdapter.getItem(8);
					wfr5.setMailSentVisible(false);
					return;

				case 7:
					pager.setPagingMode(0);
					nextButton.setVisibility(View.GONE);
					circles.setVisibility(View.GONE);
					break;

				case 5:
					pager.setPagingMode(0);
					if (s.step5Ready) {
						nextButton.setVisibility(View.VISIBLE);
					} else {
						nextButton.setVisibility(View.GONE);
					}
					circles.setVisibility(View.VISIBLE);
					break;

				case 4:
					pager.setPagingMode(0);
					nextButton.setVisibility(View.GONE);
					return;

				case 3:
					pager.setPagingMode(0);
					nextButton.setVisibility(View.GONE);
					return;

				case 2:
					pager.setPagingMode(0);
					if (s.step2Ready) {
						nextScanButton.setVisibility(View.VISIBLE);
					}
					nextButton.setVisibility(View.GONE);
					circles.setVisibility(View.VISIBLE);
					break;

				case 1:
					pager.setPagingMode(2);
					if (s.step1Ready) {
						nextButton.setVisibility(View.VISIBLE);
					} else {
						nextButton.setVisibility(View.GONE);
					}
					circles.setVisibility(View.VISIBLE);
					break;

				case 0:
					pager.setPagingMode(0);
					nextButton.setVisibility(View.VISIBLE);
					circles.setVisibility(View.VISIBLE);
					break;

				case -1:
					pager.setPagingMode(0);
					nextButton.setVisibility(View.GONE);
					circles.setVisibility(View.GONE);
					skipButton.setVisibility(View.GONE);
					return;

				default:
					pager.setPagingMode(0);
					return;
			}
			// Only the cases that end with break reach this line and show skip.
			skipButton.setVisibility(View.VISIBLE);
		} catch (Exception ignored) { }
	} // refreshButtons

	/**
	 * Dismisses the offline indicator. The wait dialog then appears only while resumed, unless
	 * forced.
	 */
	private void showWaitDialog(boolean force) {
		try {
			hideOfflineIndicator();
			if (s.resumed || force) dialogHelper.show();
		} catch (Exception ignored) { }
	}

	/**
	 * Runs from onResume unless the activity is waiting for the network. With nothing entered yet,
	 * it decides from the session and registered devices where to start. Otherwise it resumes the
	 * step in progress. It then moves to the step's page and refreshes the buttons.
	 */
	private void checkSetupState() {
		try {
			// The negated OR is true only when all six strings are empty.
			if (!(!childName.equals("") ||
					!parentName.equals("") ||
					!scanSerial.equals("") ||
					!accountMail.equals("") ||
					!pinEnter.equals("") ||
					!pinReenter.equals(""))) {
				// Sync is already hooked, so it only reports the session if one exists.
				if (cloudLink != null) {
					if (UserSession.isLoggedIn())
						onSessionStarted();
					return;
				}
				if (UserSession.isLoggedIn()) {
					s.authDone = true;
					// A session with no registered devices is logged out, so the wizard starts
					// clean.
					PhoneList children = new PhoneList(SplashPhoneKid.this);
					if (!children.isEmpty()) {
						SettingsStore settings = SettingsStore.getInstance(this);
						if (settings.isPhoneKid()) {
							s.operation = 10;    // step 10
						} else {
							// proceedToMain runs here only when an existing sync manager was
							// reused. A new one leaves routing to syncListener.
							if (!ensureAccountSync()) {
								proceedToMain();
							}
						}
					} else {
						UserSession.logout();
					}
				}
				// Splash and intro steps hide navigation and start polling. The first poll comes
				// after 2000 ms from -1 and after 5000 ms from 0.
				if (s.operation == -1) {
					hideNavButtons();
					handler.removeCallbacks(pollRunnable);
					handler.postDelayed(pollRunnable, 2000);
					return;
				} else if (s.operation == 0) {
					setPage(0);
					hideNavButtons();
					handler.removeCallbacks(pollRunnable);
					handler.postDelayed(pollRunnable, 5000);
					return;
				} else if (s.operation == 1) {
					setPage(2);
				} else if (s.operation == 2) {
					setPage(3);
				} else if (s.operation == 5) {
					setPage(5);
				} else if (s.operation == 6) {
					showPinFailure();
				} else if (s.operation == 10) {  // step 10
					setPage(7);
					hideNavButtons();
					showRetriesMessage();
					return;
				} else if (s.operation == 13) {
					setPage(1);
				} else {
					return;
				}
			} else {
				// Steps 0 and 2 only refresh. Step 5 discards the half-entered PINs. Step 6 shows
				// the failure page. Any other step leaves the UI as it is.
				if (s.operation == 0 || s.operation == 2) {
					// Operational step already ongoing – only refresh the buttons
				} else if (s.operation == 5) {
					pinEnter = "";
					pinReenter = "";
				} else if (s.operation == 6) {
					setPage(8);
					hideNavButtons();
					return;
				} else {
					return;
				}
			}
			refreshButtons();
		} catch (Exception e) {
		}
	} // checkSetupState

	/**
	 * Both PIN strings are cleared, so the next Next tap starts with a new create dialog.
	 */
	private void restartPinEntry() {
		pinEnter = "";
		pinReenter = "";
		setPage(5);
		refreshButtons();
	}

	// Handles the account picker, QR scanner and avatar image results
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		hideWaitDialog();
		refreshButtons();
		Bitmap bmImg = null;
		try {
			switch (requestCode) {
				case 11: { // Conta Google
					if (resultCode == RESULT_OK) {
						// The picked account name is used later for login, hashing and
						// registration.
						accountMail = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
						int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
							startQrScan();
						} else {
							if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										startQrScan();
									}
								});
							} else {
								ActivityCompat.requestPermissions(
										SplashPhoneKid.this,
										new String[]{Manifest.permission.CAMERA},
										10001
								);
							}
						}
					} else if (resultCode == RESULT_CANCELED) {
						// A cancelled picker returns to the QR step.
						s.operation = 2;
						refreshButtons();
					}
					break;

				}
				case 1010: { // Retorno do QR
					s.cameraLaunched = false;
					if (resultCode == RESULT_OK) {
						// The scanner returns the text under the "codeqr" extra. A valid token
						// becomes scanSerial; an invalid one reopens the scanner at once.
						String contents = data.getStringExtra("codeqr");
						if (contents != null) {
							if (DurationOptions.isValidToken(this, contents, true)) {
								scanSerial = DurationOptions.transformCode(contents);
								checkDeviceSerial();
							} else {
								startQrScan();
							}
							// Returns before refreshButtons, because checkDeviceSerial and the
							// rescan set the UI themselves.
							return;
						} else{
							// Nothing scanned: stay on QR step and allow retry.
							s.operation = 2;
						}
					} else {
						// Scanner closed without result. Stay on QR step.
						s.operation = 2;
					}
					refreshButtons();
					break;
				}
				case 1101: { // Câmera (avatar crianca)
					if (resultCode == RESULT_OK) {
						cameraPath = cameraFile.getAbsolutePath();
						SettingsStore.getInstance(this).setChildAvatar(cameraPath);
						// The avatar is read back from the path just stored in settings, prepared,
						// encoded and scaled to 128×128.
						bmImg = ImageUtils.prepareAvatar(BitmapFactory.decodeFile(
								SettingsStore.getInstance(getApplicationContext()).getAvatarChild()));
						byte[] img = ImageUtils.encode(bmImg);
						ImageUtils.decodeScaled(img, bmImg.getWidth(), bmImg.getHeight(),
								128, 128);
						Log.d("CAM", cameraPath);
					}
					break;
				}
				case 1102: { // Câmera (avatar pai)
					if (resultCode == RESULT_OK) {
						cameraPath = cameraFile.getAbsolutePath();
						SettingsStore.getInstance(this).setAvatarParent(cameraPath);
						bmImg = ImageUtils.prepareAvatar(BitmapFactory.decodeFile(
								SettingsStore.getInstance(getApplicationContext()).getAvatarParent()));
						byte[] img = ImageUtils.encode(bmImg);
						ImageUtils.decodeScaled(img, bmImg.getWidth(), bmImg.getHeight(),
								128, 128);
						Log.d("CAM", cameraPath);
						// Only the parent avatar paths move on to the next page.
						setPage(pager.getCurrentItem() + 1);
						refreshButtons();
					}
					break;
				}
				case 1111: { // Galeria de imagens (avatar crianca)
					if (resultCode == RESULT_OK) {
						galleryUri = data.getData();
						galleryPath = getPathFromUri(galleryUri);
						SettingsStore.getInstance(this).setChildAvatar(galleryPath);
						bmImg = ImageUtils.prepareAvatar(BitmapFactory.decodeFile(
								SettingsStore.getInstance(getApplicationContext()).getAvatarChild()));
						byte[] img = ImageUtils.encode(bmImg);
						ImageUtils.decodeScaled(img, bmImg.getWidth(), bmImg.getHeight(),
								128, 128);
						Log.d("GAL", galleryPath);
					}
					break;
				}
				case 1112: { // Galeria de imagens (avatar pai)
					if (resultCode == RESULT_OK) {
						galleryUri = data.getData();
						galleryPath = getPathFromUri(galleryUri);
						SettingsStore.getInstance(this).setAvatarParent(galleryPath);
						bmImg = ImageUtils.prepareAvatar(BitmapFactory.decodeFile(
								SettingsStore.getInstance(getApplicationContext()).getAvatarParent()));
						byte[] img = ImageUtils.encode(bmImg);
						ImageUtils.decodeScaled(img, bmImg.getWidth(), bmImg.getHeight(),
								128, 128);
						Log.d("GAL", galleryPath);
						setPage(pager.getCurrentItem() + 1);
						refreshButtons();
					}
					break;
				}
			}
		} catch (Exception e) {
			Log.d("Genio", e.toString());
		}
	}

	/**
	 * Reads the MediaStore DATA column of the first row, turning a content URI into a file path
	 * for the avatar settings.
	 */
	public String getPathFromUri(Uri cUri) {
		String[] filePathColumn = { MediaStore.Images.Media.DATA };
		Cursor cursor = managedQuery(cUri, filePathColumn, null, null, null);
		int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		return cursor.getString(columnIndex);
	}

	/**
	 * Three outcomes. A pending unnamed device is selected, and a wait dialog appears if it is not
	 * registered and no naming dialog is open. A missing parent name leads to the username step.
	 * Otherwise Main2Activity is launched once.
	 */
	private void proceedToMain() {
		try {
			SettingsStore settings = SettingsStore.getInstance(this);
			PhoneList device = new PhoneList(this);
			String temporaryid = device.findUnnamedDevice(this);
			if (!temporaryid.equals("")) {
				refreshButtons();
				device.selectDevice(temporaryid);
				if (!settings.isChildRegistered(temporaryid)) {
					if (childNameDialog == null && parentNameDialog == null) {
						showWaitDialog(true);
					}
				}
			} else if (settings.getParentName().equals("")) {
				if (s.operation != 12) {
					s.operation = 12;
					setPage(4);
					refreshButtons();
				}
			} else if (!s.launched) {
				// s.launched makes the launch run only once, even when several callbacks reach
				// this point.
				s.launched = true;
				ChatSyncManager.setNotifyEnabled(false);
				ensureAccountSync();
				Intent mainActivity = new Intent(SplashPhoneKid.this, Main2Activity.class);
				// NEW_TASK plus CLEAR_TASK removes the wizard from the back stack.
				mainActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(mainActivity);
				overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
				finish();
			}
		} catch (Exception e) { }
	} // proceedToMain

	/**
	 * Name dialog pre-filled with the stored parent name. OK with text saves it through
	 * FirebaseSync.updateName. OK with an empty field or Cancel only closes it.
	 */
	private void showParentNameDialog() {
		try {
			dismissOtherDialogs(parentNameDialog);
			if (parentNameDialog == null) {

				parentNameDialog = new Dialog(this);
				parentNameDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
				parentNameDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				parentNameDialog.setCancelable(true);
				parentNameDialog.setContentView(R.layout.dialogo_username);
				TextView title = (TextView) parentNameDialog.findViewById(R.id.txtTitulo);
				title.setText(R.string.username);
				TextView ti = (TextView) parentNameDialog.findViewById(R.id.txtMsg);
				ti.setVisibility(View.GONE);
				String storedParentName = SettingsStore.getInstance(this).getParentName();
				final EditText ed = (EditText) parentNameDialog.findViewById(R.id.nuevoRegistro);
				ed.setText(storedParentName);
				Button okButton = (Button) parentNameDialog.findViewById(R.id.btnOk);
				ButtonSpans.applyOkSpansVariant(this, okButton);
				okButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						try {
							if (parentNameDialog != null)
								parentNameDialog.dismiss();
							parentNameDialog = null;
							if (ed.getText().length() > 0) {
								parentName = ed.getText().toString();
								FirebaseSync.updateName(SplashPhoneKid.this, parentName, null);
							}
						} catch (Exception e) {
						}
					}
				});
				Button cancelButton = (Button) parentNameDialog.findViewById(R.id.btnCancel);
				ButtonSpans.applyBackSpans(this, cancelButton);
				cancelButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						try {
							if (parentNameDialog != null)
								parentNameDialog.dismiss();
						} catch (Exception e) {
						}
						parentNameDialog = null;
					}
				});
				// The dialog is cancelable, so back also closes it; this listener clears the field
				// on that path too.
				parentNameDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						try {
							if (parentNameDialog != null)
								parentNameDialog.dismiss();
						} catch (Exception e) {
						}
						parentNameDialog = null;
					}
				});
				parentNameDialog.show();
			}
		} catch (Exception ee) {
			parentNameDialog = null;
		}
	} // showParentNameDialog

	/**
	 * Google account picker limited to "com.google" accounts, returning under code 11. Without a
	 * picker activity the wizard closes.
	 */
	private void pickGoogleAccount() {
		try {
			startActivityForResult(AccountPicker.newChooseAccountIntent(
					null, null, new String[] { "com.google" }, true, null, null, null, null),
					11);
		} catch (android.content.ActivityNotFoundException ane) {
			finish();
		}
	} // pickGoogleAccount

	@Override public void onWaitDialogBackPressed() { }

	/**
	 * Registers the user on the server with account, PIN and serial, only when connected. Limit
	 * reached watches the serial and shows page 9. Invalid input shows page 9. An existing user
	 * shows page 8 as step 8. Success runs registerAccount to log in.
	 */
	private void startChildLink() {
		SyncUtils.runIfConnected(SplashPhoneKid.this, new SyncCallback() {
			@Override
			public boolean onFailure() {
				hideWaitDialog();
				return false;
			}

			@Override
			public void onSuccess() {
				CloudCalls.registerUser(SplashPhoneKid.this, accountMail,
						pinEnter, scanSerial,
						(new CloudCalls.RegisterCallback() {
					@Override
					public void onFailure() {
						hideWaitDialog();
						refreshButtons();
						SyncUtils.showConnectionError(SplashPhoneKid.this);
					}

					@Override
					public void onLimitReached() {
						hideWaitDialog();
						s.operation = 7;
						listenForScanSerial();
						setPage(9);
						refreshButtons();
					}

					@Override
					public void onExpired() {
						hideWaitDialog();
					}

					@Override
					public void onInvalidInput() {
						hideWaitDialog();
						s.operation = 7;
						setPage(9);
						refreshButtons();
					}

					@Override
					public void onAlreadyExists() {
						hideWaitDialog();
						s.operation = 8;
						setPage(8);
						refreshButtons();
					}

					@Override
					public void onSuccess() {
						registerAccount();
					}
				}));
			}
		});
	} // startChildLink

	/**
	 * Clears the entered strings and restores saved ones. It builds the pager and its fragment
	 * callbacks, creates both dialogs and wires the buttons, swipe and page listeners. Then it
	 * registers for network changes and attaches the user session.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash_phone_kid);

		childName  = "";
		parentName  = "";
		scanSerial = "";
		accountMail = "";
		pinEnter   = "";
		pinReenter = "";

		// Restore possible pre-existing state (rotation, etc.)
		restoreState(savedInstanceState);

		// Ícones escuros na status bar
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

		RelativeLayout buttonLayout = (RelativeLayout) findViewById(R.id.button_layout);
		pager = (CustomViewPager) findViewById(R.id.pager);
		pagerAdapter = new WelcomePagerAdapter(
				getSupportFragmentManager(),
				new WelcomeActions() {
					// Checkbox changes in fragment 1 are copied into SetupState so that Next
					// follows them.
					@Override
					public void onCheckChanged() {
						try {
							WelcomeFragment wfr = (WelcomeFragment) pagerAdapter.getItem(1);
							if (wfr != null) {
								s.termsAccepted = wfr.isTermsChecked();
								s.privacyAccepted = wfr.isPrivacyChecked();
								refreshButtons();
							}
						} catch (Exception ignored) { }
					}

					@Override
					public void onTermsClick() {
						showTermsDialog();
					}

					@Override
					public void onPrivacyClick() {
						showPrivacyDialog();
					}

					@Override
					public void onBottomReached(boolean atBottom) {
						// The fragment reports reaching or leaving its bottom; this arms the
						// current step's ready flag.
						updateStepFlag(atBottom);
					}
				}
		);
		pager.setPagingMode(0);
		pager.setAdapter(pagerAdapter);

		dialogHelper = new WaitDialog(this, SplashPhoneKid.this);
		indicatorController = new WaitDialog2(this, SplashPhoneKid.this);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if ((ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)&&
					(ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED)&&
					(ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED)){
				ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			}
		}


		skipButton = (Button) findViewById(R.id.skip);
		skipButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				skipOrExit();
			}
		});
		nextButton = (ImageButton) findViewById(R.id.next);
		nextButton.setOnClickListener(nextClickListener);
		nextScanButton = (Button) findViewById(R.id.nextScan);
		nextScanButton.setOnClickListener(nextClickListener);
		doneButton = (Button) findViewById(R.id.done);
		doneButton.setOnClickListener(doneClickListener);

		// Custom swipe listener to mimic next button action
		pager.setListener(new SwipeListener() {
			@Override
			public void onSwipePrevious() {
				onSkipPressed();
			}

			@Override
			public void onSwipeNext() {
				handleSwipeNext();
			}
		});

		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
										 int positionOffsetPixels) {
				// While scrolling from page 6 the pager background is transparent. backgroundFlag
				// makes each color change happen once rather than on every scroll event.
				if (position == 6 && positionOffset > 0) {
					if(backgroundFlag)
					{
						pager.setBackgroundColor(android.graphics.Color.TRANSPARENT);
						backgroundFlag = false;
					}
				}
				else {
					if(!backgroundFlag)
					{
						pager.setBackgroundColor(getResources().getColor(R.color.primary_material_light));
						backgroundFlag = true;
					}
				}
			}

			@Override
			public void onPageSelected(int position) {
				updateProgressCircles(position);
			}
		});

		NetworkMonitor.addListener(networkListener);
		NetworkMonitor.register(this);

		setupCircles();

		// Inicializa UserSession
		UserSession.init(this);
		UserSession.attach(this, this);

		// s.resumed is still false here, so this only hides the offline indicator; onResume
		// decides whether anything waits.
		showWaitDialog(false);
	} // onCreate

	/**
	 * Converts 5 dp of padding to pixels, e.g. density 2.0 gives 5*2+0.5 = 10.5 → 10 px. Exactly 7
	 * indicators are added, as updateProgressCircles expects.
	 */
	private void setupCircles() {
		try {
			circles = (LinearLayout) findViewById(R.id.circles);
			final float scale = getResources().getDisplayMetrics().density;
			int pixels = (int) (5 * scale + 0.5f);
			for (int k = 0; k < 7; ++k) {
				ImageView im_vw = new ImageView(this);
				im_vw.setImageResource(R.drawable.ic_swipe_indicator2_white_18dp);
				ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				im_vw.setLayoutParams(params);
				im_vw.setAdjustViewBounds(true);
				im_vw.setPadding(pixels, 0, pixels, 0);
				circles.addView(im_vw);
			}
			updateProgressCircles(0);
		} catch (Exception ignored) { }
	}

	/**
	 * Removes listeners, callbacks and the database watcher. If no device is registered when the
	 * activity is destroyed, it stores the start flag through setPhoneKidStart(true).
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		try { pager.setListener(null); } catch (Exception ignored) { }
		try {
			NetworkMonitor.removeListener(networkListener);
			NetworkMonitor.unregister(this);
		} catch (Exception ignored) { }

		UserSession.detach(this);
		ChatSyncManager link = cloudLink;
		if (link != null) link.removeListener(syncListener);
		// onPause removes pollRunnable and onStop removes fetchRunnable. Only the serial-watch
		// timeout is cleared here.
		handler.removeCallbacks(timeoutRunnable);
		try {
			if (scanQuery != null) {
				scanQuery.removeEventListener(queryListener);
				scanQuery = null;
			}
		} catch (Exception ignored) { }
		if (pager != null) pager.clearOnPageChangeListeners();
		try { if (childNameDialog != null) childNameDialog.dismiss(); } catch (Exception ignored) { }
		PhoneList dev = new PhoneList(SplashPhoneKid.this);

		if (dev.isEmpty()) {
			SettingsStore.getInstance(SplashPhoneKid.this).setPhoneKidStart(true);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Navigation stays hidden until checkSetupState or refreshButtons shows it for the current
		// step.
		hideNavButtons();
	}

	/**
	 * Closes the recovery dialog and stops fetchParentData retries while not visible.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		try {
			if (sosDialog != null) {
				sosDialog.dismiss();
				sosDialog = null;
			}
		} catch (Exception ignored) { }
		try { handler.removeCallbacks(fetchRunnable); } catch (Exception ignored) { }
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		// The keys must match those read in restoreState.
		savedInstanceState.putString("childName", childName);
		savedInstanceState.putString("parentName", parentName);
		savedInstanceState.putString("scanSerial", scanSerial);
		savedInstanceState.putString("accountMail", accountMail);
		savedInstanceState.putString("pinEnter", pinEnter);
		savedInstanceState.putString("pinReenter", pinReenter);
		savedInstanceState.putBoolean("waitnetwork", s.waitingNetwork);
		savedInstanceState.putBoolean("authdone", s.authDone);
		savedInstanceState.putInt("operation", s.operation);
		super.onSaveInstanceState(savedInstanceState);
	}

	/**
	 * Stops polling and closes every dialog. Leaving during the activation-error step exits,
	 * logging out first if a session exists.
	 */
	@Override
	public void onPause() {
		super.onPause();
		s.resumed = false;
		try {
			handler.removeCallbacks(pollRunnable);
			hideWaitDialog();
			hideOfflineIndicator();
			dismissPinDialog();
			dismissPinConfirmDialog();
			if (s.operation == 7) {
				skipOrExit();
			}
		} catch (Exception ee) { }
	}

	/**
	 * Hides the wait dialog first, so the two indicators do not stack.
	 */
	private void showOfflineIndicator() {
		try {
			hideWaitDialog();
			if (s.resumed) {
				indicatorController.show();
			}
		} catch (Exception ee) { }
	}

	/**
	 * @return true if the activity is waiting for the network, otherwise false.
	 */
	private boolean handleWaitingNetwork() {
		boolean waiting = false;
		try {
			// Returns true even after resuming toward the main screen, so onResume skips
			// checkSetupState in both cases.
			if (s.waitingNetwork) {
				if (NetworkMonitor.isNetworkConnected(this)) {
					s.waitingNetwork = false;
					ensureAccountSync();
					proceedToMain();
				} else {
					showOfflineIndicator();
				}
				waiting = true;
			}
		} catch (Exception ignored) { }
		return waiting;
	}

	@Override
	public void onResume() {
		super.onResume();
		s.resumed = true;
		try {
			if (!handleWaitingNetwork()) checkSetupState();
		} catch (Exception ee) { }
	} //onResume

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		restoreState(savedInstanceState);
	}

	@Override
	public void onBackPressed() {
		// While waiting for the network, a single back press exits.
		if (s.waitingNetwork == true || backPressCount > 0) {
			super.onBackPressed();
			finish();
		} else {
			backPressCount++;
			Toast.makeText(this, getString(R.string.dosvecessalir), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * PIN entry. Only length is checked: "123" raises pinErrors and reopens the dialog with the
	 * pinerror2 text; "1234" becomes pinEnter and opens the confirm dialog. If the dialog cannot
	 * be built, the activity finishes.
	 */
	public void showCreatePinDialog() {
		try {
			hideWaitDialog();
			refreshButtons();
			dismissPinDialog();

			pinEnter = "";
			pinDialog = new Dialog(this);
			pinDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
			pinDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			pinDialog.setCancelable(false);
			pinDialog.setContentView(R.layout.dialogo_crearpin);
			TextView title = (TextView) pinDialog.findViewById(R.id.txtTitulo);
			title.setText(R.string.menspin);
			TextView ti = (TextView) pinDialog.findViewById(R.id.txtMsg);
			ti.setVisibility(View.GONE);
			final TextInputEditText input = (TextInputEditText) pinDialog.findViewById(R.id.nuevoRegistro);
			final TextView err = (TextView) pinDialog.findViewById(R.id.txtError);
			if (pinErrors > 0) {
				err.setText(getString(R.string.pinerror2));
				err.setVisibility(View.VISIBLE);
			}
			Button okButton = (Button) pinDialog.findViewById(R.id.btnOk);
			ButtonSpans.applyOkSpansVariant(this, okButton);
			okButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					String inp = input.getText().toString();
					// The dialog is closed before validating, so the retry always builds a new
					// one.
					pinDialog.dismiss();
					pinDialog = null;
					try {
						if (inp.length() == 4) {
							pinEnter = input.getText().toString();
							showPinConfirmDialog();
						} else {
							pinErrors++;
							showCreatePinDialog();
						}
					} catch (Exception e) {
						pinEnter = "";
					}
				}
			});
			Button cancelButton = (Button) pinDialog.findViewById(R.id.btnCancel);
			ButtonSpans.applyBackSpans(this, cancelButton);
			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					try {
						pinDialog.dismiss();
						pinDialog = null;
						pinEnter = "";
					} catch (Exception e) {
					}
				}
			});
			pinDialog.show();
		} catch (Exception e) {
			finish();
		}
	} // showCreatePinDialog

	/**
	 * Step 5 login with the account and salted PIN hash. On success it stores account and PIN and
	 * registers the device. On failure outside demo mode it creates the user with startChildLink,
	 * whose success calls back here.
	 */
	private void registerAccount() {
		final SettingsStore settingsBefore = SettingsStore.getInstance(SplashPhoneKid.this);
		s.operation = 5;
		showWaitDialog(true);
		final SettingsStore settings = SettingsStore.getInstance(SplashPhoneKid.this);
		String mail, password;
		if(settings.isDemo()) {
			mail = "demo@demo-user.example";
			password = "DEMO_PASSWORD_PLACEHOLDER";
		} else {
			mail = accountMail;
			password = DurationOptions.hashWithSalt(accountMail, pinEnter);
		}
		UserSession.login(SplashPhoneKid.this,
				mail,
				password,
				(new SyncCallback() {
			@Override
			public void onSuccess() {
				hideNavButtons();
				settings.setAccountName(accountMail);
				settings.setPin(pinEnter);
				startSync();
			}

			@Override
			public boolean onFailure() {
				if(!settingsBefore.isDemo())
					startChildLink();
				return false;
			}
		}));
	} // registerAccount

	/**
	 * Registers the scanned device when connected. Success or an existing device moves to step 9
	 * and loads parents. Limit reached watches the serial and shows page 9. Other failures end at
	 * step 7.
	 */
	private void startSync() {
		if (!isSyncing) {
			isSyncing = true;
			showWaitDialog(true);
			SyncUtils.runIfConnected(SplashPhoneKid.this, new SyncCallback() {
				@Override
				public void onSuccess() {
					CloudCalls.registerDevice(SplashPhoneKid.this, scanSerial,
							(new CloudCalls.RegisterCallback() {
								@Override
								public void onFailure() {
									isSyncing = false;
									hideWaitDialog();
									s.operation = 7;
									refreshButtons();
									SyncUtils.showConnectionError(SplashPhoneKid.this);
								}

								@Override
								public void onLimitReached() {
									isSyncing = false;
									hideWaitDialog();
									listenForScanSerial();
									s.operation = 7;
									setPage(9);
									refreshButtons();
								}

								@Override
								public void onExpired() {
									isSyncing = false;
									hideWaitDialog();
								}

								@Override
								public void onInvalidInput() {
									isSyncing = false;
									hideWaitDialog();
									s.operation = 7;
									setPage(9);
									refreshButtons();
								}

								@Override
								public void onAlreadyExists() {
									s.operation = 9;
									hideWaitDialog();
									fetchParentData();
									isSyncing = false;
								}

								@Override
								public void onSuccess() {
									s.operation = 9;
									hideWaitDialog();
									fetchParentData();
									isSyncing = false;
								}
							}));
				}

				@Override
				public boolean onFailure() {
					isSyncing = false;
					hideWaitDialog();
					return false;
				}
			});

		}
	} // startSync

	/**
	 * Re-subscribes to the serial every 10 s until data for it arrives.
	 */
	private Runnable timeoutRunnable = new Runnable() {
		@Override
		public void run() {
			try { listenForScanSerial(); } catch (Exception ignored) { }
		}
	};

	/**
	 * Replaces any existing watcher on the serial's details node and schedules a fresh
	 * subscription in 10000 ms. With an empty serial it does nothing.
	 */
	private void listenForScanSerial() {
		try {
			if (!scanSerial.equals("")) {
				if (scanQuery != null) {
					scanQuery.removeEventListener(queryListener);
					scanQuery = null;
				}
				if (scanQuery == null) {
					scanQuery = DatabasePaths.detailsRef(scanSerial);
					scanQuery.addValueEventListener(queryListener);
				}
				handler.removeCallbacks(timeoutRunnable);
				handler.postDelayed(timeoutRunnable, 10000);
			}
		} catch (Exception ignored) { }
	} // listenForScanSerial

	/**
	 * When the snapshot key equals the scanned serial, it stops the timeout, retries startSync and
	 * detaches itself. Any exception re-arms the 10 s timeout instead.
	 */
	private ValueEventListener queryListener = new ValueEventListener() {
		@Override
		public void onDataChange(DataSnapshot dataSnapshot) {
			try {
				if (dataSnapshot.getKey().equals(scanSerial)) {
					handler.removeCallbacks(timeoutRunnable);
					startSync();

					if(scanQuery != null) {
						scanQuery.removeEventListener(queryListener);
						scanQuery = null;
					}
				}
			} catch (Exception ignored) {
				handler.removeCallbacks(timeoutRunnable);
				handler.postDelayed(timeoutRunnable, 10000);
			}
		}

		@Override
		public void onCancelled(DatabaseError databaseError) {
			try {
				if (accountMail.equals("") || pinEnter.equals("")) {
					return;
				}
				handler.removeCallbacks(timeoutRunnable);
				handler.postDelayed(timeoutRunnable, 10000);
				if (UserSession.isLoggedIn()) {
					UserSession.reconnect();
				} else {
					String mail, password;
					SettingsStore settings = SettingsStore.getInstance(SplashPhoneKid.this);
					if(settings.isDemo()) {
						mail = "demo@demo-user.example";
						password = "DEMO_PASSWORD_PLACEHOLDER";
					} else {
						mail = accountMail;
						password = DurationOptions.hashWithSalt(accountMail, pinEnter);
					}
					UserSession.login(SplashPhoneKid.this,
							mail,
							password,
							(new SyncCallback() {
							@Override
							public void onSuccess() {
							}

							@Override
							public boolean onFailure() {
								return false;
							}
					}));
				}
			} catch (Exception ignored) { }
		}
	};

	/**
	 * Connectivity changes and routing after sync are delivered here by the ChatSyncManager that
	 * ensureAccountSync hooks up.
	 */
	private StatusListener syncListener = new StatusListener() {
		@Override
		public void onFailure() {}

		@Override
		public void onResult(boolean connected) {
			// Connectivity is reflected only while resumed. A reconnect while waitingNetwork is
			// set resumes toward the main screen.
			if (s.resumed) {
				if (!connected) {
					dialogHelper.release(true);
					indicatorController.show();
				} else {
					indicatorController.dismiss(true);
					if (s.waitingNetwork) {
						ensureAccountSync();
						proceedToMain();
					}
				}
			}
		}

		// Routing after sync. Parent named with no pending device: non-phone-kid goes to main,
		// phone-kid to blocked page 7. Pending unregistered device: wait. Registered and named:
		// the same split. Registered but unnamed, or no parent name: username step.
		@Override
		public void onCancelled() {
			hideWaitDialog();

			SettingsStore settings = SettingsStore.getInstance(SplashPhoneKid.this);
			if (!settings.getParentName().equals("")) {
				PhoneList devices = new PhoneList(SplashPhoneKid.this);
				String tempid = devices.findUnnamedDevice(SplashPhoneKid.this);
				if (tempid.equals("")) {
					if (!settings.isPhoneKid()) {
						if (!s.launched) {
							setPage(6);
						}
						proceedToMain();
						return;
					}
					setPage(7);
					hideNavButtons();
					showRetriesMessage();
					return;
				}
				refreshButtons();
				devices.selectDevice(tempid);
				if (!settings.isChildRegistered(tempid)) {
					showWaitDialog(true);
					return;
				}
				if (!settings.getChildName(tempid).equals("")) {
					if (settings.isPhoneKid()) {
						hideWaitDialog();
						// Blocks the iPhone child instead of showing the registered screen
						setPage(7);
						hideNavButtons();
						showRetriesMessage();
					} else {
						setPage(6);
						proceedToMain();
					}
					return;
				} else {
					hideWaitDialog();
				}
			}
			s.operation = 12;
			setPage(4);
			refreshButtons();
		}
	};

	/**
	 * Drives the splash and intro steps. -1 becomes 0 and polls again in 1 s. At 0, before
	 * authDone, a non-phone-kid with devices keeps polling every 5 s; otherwise the session
	 * decides. After authDone, no session and no network wait refreshes the buttons and stops. Any
	 * other step stops polling.
	 */
	private Runnable pollRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				switch (s.operation) {
					case -1:
						s.operation = 0;
						handler.postDelayed(pollRunnable, 1000);
						break;

					case 0:
						if (s.authDone != true) {
							PhoneList d = new PhoneList(SplashPhoneKid.this);
							SettingsStore settings = SettingsStore.getInstance(SplashPhoneKid.this);
							if (!settings.isPhoneKid() && !d.isEmpty()) {
								handler.postDelayed(pollRunnable, 5000);
							} else if (UserSession.isLoggedIn()) {
								onSessionStarted();
							} else {
								onSessionFailed();
							}
						} else if (s.waitingNetwork != true && UserSession.isLoggedIn() != true) {
							refreshButtons();
						} else {
							handler.postDelayed(pollRunnable, 1000);
						}
						break;
					default:
						break;
				}
			} catch (Exception ignore) { }
		}
	}; // pollRunnable

	/**
	 * No devices: only refresh. A PIN entered this run: hook sync or go to main, then store the
	 * PIN. Otherwise a phone-kid is blocked, and others continue when connected or park in
	 * waitingNetwork. authDone is set on every path, inside the callbacks for the last one.
	 */
	@Override
	public void onSessionStarted() {
		hideWaitDialog();
		SettingsStore settings = SettingsStore.getInstance(this);
		PhoneList d = new PhoneList(this);
		if (d.isEmpty()) {
			refreshButtons();
		} else if (!pinEnter.equals("")) {
			showWaitDialog(false);
			if (!ensureAccountSync())
				proceedToMain();
			settings.setPin(pinEnter);
			settings.setPhoneKidStart(false);
		} else {
			dismissOtherDialogs(null);
			if (settings.isPhoneKid()) {
				setPage(7);
				hideNavButtons();
				showRetriesMessage();
			} else {
				SyncUtils.runIfConnected(this, new SyncCallback() {
					@Override
					public void onSuccess() {
						s.waitingNetwork = false;
						showWaitDialog(false);
						if (!ensureAccountSync())
							proceedToMain();
						s.authDone = true;
					}

					@Override
					public boolean onFailure() {
						s.waitingNetwork = true;
						showOfflineIndicator();
						s.authDone = true;
						return false;
					}
				});
				return;
			}
		}
		s.authDone = true;
	}

	/**
	 * No devices: clears stored account, PIN and demo mode so setup restarts. Otherwise it spends
	 * one retry: at zero the activity finishes, else page 7 shows the attempts left.
	 */
	@Override
	public void onSessionFailed() {
		s.authDone = true;
		PhoneList pd = new PhoneList(this);
		SettingsStore settings = SettingsStore.getInstance(this);
		settings.getAccountName();
		if (pd.isEmpty()) {
			settings.setAccountName("");
			settings.setPin("");
			settings.setPhoneKidStart(true);
			settings.setDemo(false);
			hideWaitDialog();
			refreshButtons();
		} else {
			handler.removeCallbacks(pollRunnable);
			hideWaitDialog();
			retriesLeft--;
			if (retriesLeft <= 0) {
				finish();
			} else {
				setPage(7);
				hideNavButtons();
				showRetriesMessage();
			}
		}
	}

	/**
	 * Lists parents for the serial. A failure retries after 5 s through fetchRunnable. Success
	 * shows page 6, hooks sync, logs in quietly if sync neither was new nor is listening, and
	 * stores the PIN.
	 */
	private void fetchParentData() {
		CloudCalls.listParents(this, scanSerial, new CloudCalls.ListCallback() {

			@Override
			public void onFailure() {
				handler.postDelayed(fetchRunnable, 5000);
			}

			@Override
			public void onLoaded(ArrayList<ParentData> results) {
				try {
					SettingsStore settings = SettingsStore.getInstance(SplashPhoneKid.this);

					setPage(6);
					hideNavButtons();
					hideWaitDialog();
					refreshButtons();

					if(!ensureAccountSync() && !ChatSyncManager.getInstance(SplashPhoneKid.this).ensureListening()) {
						String mail, password;
						if(settings.isDemo()) {
							mail = "demo@demo-user.example";
							password = "DEMO_PASSWORD_PLACEHOLDER";
						} else {
							mail = accountMail;
							password = DurationOptions.hashWithSalt(accountMail, pinEnter);
						}

						UserSession.loginQuiet(SplashPhoneKid.this, mail, password);
					}

					settings.setPin(pinEnter);
				} catch (Exception ignored) {}
			}

		});

	}

	private Runnable fetchRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				fetchParentData();

			} catch (Exception ignored) {
			}
		}
	};

	/**
	 * Reuses the ChatSyncManager instance or creates one, and adds syncListener to it. Returns
	 * true only when it created a new manager.
	 */
	private boolean ensureAccountSync() {
		boolean isnew = false;
		try {
			this.cloudLink = ChatSyncManager.getInstance(SplashPhoneKid.this);
			if (cloudLink == null) {
				cloudLink = new ChatSyncManager(SplashPhoneKid.this);
				isnew = true;
			}
			cloudLink.addListener(syncListener);
		} catch (Exception ignored) {
		}
		return isnew;
	} // ensureAccountSync

	/**
	 * Compares the serial with a fixed demo serial. A match turns demo mode on if it was off,
	 * storing an MD5 of ANDROID_ID and the account, and logging out. A session with a normal
	 * serial goes straight to startSync; otherwise PIN entry starts.
	 */
	private void checkDeviceSerial() {
		SettingsStore settings = SettingsStore.getInstance(SplashPhoneKid.this);
		boolean demoSerial = true;
		if (("b00000000000000000000000000000000").equals(scanSerial)) {
			if (!settings.isDemo()) {
				settings.setDemo(true);
				settings.setDemoNumber(DurationOptions.md5Hex(Settings.Secure.getString(getApplicationContext().getContentResolver(),
						Settings.Secure.ANDROID_ID)));
				if (UserSession.isLoggedIn())
					UserSession.logout();
				settings.setDemoEmail(accountMail);
			}
		}
		else {
			settings.setDemo(false);
			demoSerial = false;
		}
		if (UserSession.isLoggedIn() && !demoSerial) {
			s.operation = 5;
			startSync();
		} else {
			s.operation = 5; // step 5
			restartPinEntry();
		}
	}

	/**
	 * Reage ao resultado da requisição de permissões.
	 * Mantém flag permissionPending para evitar múltiplos diálogos.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[],
										   int[] grantResults) {
		try {
			// Libera flag para permitir nova tentativa em caso de negação
			s.permissionPending = false;

			// Only the permissions step continues the chain. Requests made from other steps end
			// here once the flag is cleared.
			if (s.operation != 1) return;
			// Each request asks for one permission, so only the first result is checked.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// Reavalia permissões para verificar se houve mais concedidas e se já pode avançar
				requestPermissionsStep();
			}
		} catch (Exception ignored) { }
	}

	/**
	 * Runs only when connected. OK with text saves the name for the selected device, sets step 9
	 * and shows page 6. Empty text or Cancel only closes the dialog.
	 */
	private void showChildNameDialog() {
		SyncUtils.runIfConnected(SplashPhoneKid.this, new SyncCallback() {
			@Override
			public boolean onFailure() {
				return false;
			}

			@Override
			public void onSuccess() {
				dismissOtherDialogs(childNameDialog);
				if (childNameDialog == null) {
					childNameDialog = new Dialog(SplashPhoneKid.this);
					childNameDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
					childNameDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					childNameDialog.setCancelable(true);
					childNameDialog.setContentView(R.layout.dialogo_username);
					TextView title = (TextView) childNameDialog.findViewById(R.id.txtTitulo);
					title.setText(R.string.usernamehijo);
					TextView ti = (TextView) childNameDialog.findViewById(R.id.txtMsg);
					ti.setVisibility(View.GONE);
					final EditText ed = (EditText) childNameDialog.findViewById(R.id.nuevoRegistro);
					Button okButton = (Button) childNameDialog.findViewById(R.id.btnOk);
					ButtonSpans.applyOkSpansVariant(SplashPhoneKid.this, okButton);
					okButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							try {
								if (childNameDialog != null)
									childNameDialog.dismiss();
								childNameDialog = null;
								if (ed.getText().length() > 0) {
									childName = ed.getText().toString();
									ChildProfileSync.setChildName(PhoneList.SELECTED, childName, null);
									s.operation = 9;
									setPage(6);
								}
							} catch (Exception e) {
								try {
									if (childNameDialog != null)
										childNameDialog.dismiss();
								} catch (Exception e1) {
								}
								childNameDialog = null;
							}
						}
					});
					Button cancelButton = (Button) childNameDialog.findViewById(R.id.btnCancel);
					ButtonSpans.applyBackSpans(SplashPhoneKid.this, cancelButton);
					cancelButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							try {
								if (childNameDialog != null)
									childNameDialog.dismiss();
							} catch (Exception ignored) {
							}
							childNameDialog = null;
						}
					});
					childNameDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							try {
								if (childNameDialog != null)
									childNameDialog.dismiss();
							} catch (Exception ignored) {
							}
							childNameDialog = null;
						}
					});
					childNameDialog.show();
				}
			}
		});
	}

	/**
	 * With a session, it logs out and lets logoutRunnable finish once the logout completes.
	 * Without one, it finishes at once.
	 */
	private void skipOrExit() {
		if (UserSession.isLoggedIn() != false) {
			UserSession.logout();
			handler.post(logoutRunnable);
		} else {
			finish();
		}
	} // skipOrExit

	/**
	 * Re-enables the start form and shows the attempts left: 2 → pinintento2, 1 → pinintento3, any
	 * other value hides the text. The views are looked up across the whole activity and may be
	 * absent.
	 */
	private void showRetriesMessage() {
		try {
			dismissOtherDialogs(null);
			LinearLayout ll = (LinearLayout) findViewById(R.id.queryLayout);
			ProgressBar pb = (ProgressBar) findViewById(R.id.indeterminateBar);
			Button b = (Button) findViewById(R.id.btnStart);
			if (b != null) b.setEnabled(true);
			if (ll != null) ll.setEnabled(true);
			if(pb != null) pb.setVisibility(View.GONE);
			TextView err = (TextView) findViewById(R.id.txtError);
			if (err != null) {
				switch (retriesLeft) {
					case 2:
						err.setText(getString(R.string.pinintento2));
						err.setVisibility(View.VISIBLE);
						break;
					case 1:
						err.setText(getString(R.string.pinintento3));
						err.setVisibility(View.VISIBLE);
						break;
					default:
						err.setVisibility(View.GONE);
				}

			}
		} catch (Exception ignored) { }
	}

	/**
	 * Confirms the PIN. It needs 4 characters equal to pinEnter after trimming and ignoring case.
	 * A match stores pinReenter (and the demo PIN) and registers the account. A mismatch shows a
	 * toast and clears pinEnter, so Next starts over.
	 */
	public void showPinConfirmDialog() {
		try {
			dismissPinConfirmDialog();
			pinConfirmDialog = new Dialog(SplashPhoneKid.this);
			pinConfirmDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
			pinConfirmDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			pinConfirmDialog.setCancelable(false);
			pinConfirmDialog.setContentView(R.layout.dialogo_crearpin);
			TextView title = (TextView) pinConfirmDialog.findViewById(R.id.txtTitulo);
			title.setText(R.string.menspinrep);
			TextView ti = (TextView) pinConfirmDialog.findViewById(R.id.txtMsg);
			ti.setVisibility(View.GONE);
			final TextInputEditText input = (TextInputEditText) pinConfirmDialog.findViewById(R.id.nuevoRegistro);
			final TextView err = (TextView) pinConfirmDialog.findViewById(R.id.txtError);
			if (pinErrors > 0) {
				err.setText(getString(R.string.pinerror2));
				err.setVisibility(View.VISIBLE);
			}
			Button okButton = (Button) pinConfirmDialog.findViewById(R.id.btnOk);
			ButtonSpans.applyOkSpansVariant(SplashPhoneKid.this, okButton);
			okButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					try {
						String inp = input.getText().toString();
						pinConfirmDialog.dismiss();
						pinConfirmDialog = null;
						if ((inp.length() == 4) && (inp.trim().equalsIgnoreCase(pinEnter.trim()))) {
							pinReenter = inp;
							SettingsStore settings = SettingsStore.getInstance(SplashPhoneKid.this);
							if(settings.isDemo()) {
								settings.setDemoPin(inp);
							}
							hideKeyboard(SplashPhoneKid.this);
							registerAccount();
						} else {
							Toast.makeText(SplashPhoneKid.this, getString(R.string.pinerror), Toast.LENGTH_LONG).show();
							pinEnter = "";
						}
					} catch (Exception e) {
						pinEnter = "";
					}
				}
			});
			Button cancelButton = (Button) pinConfirmDialog.findViewById(R.id.btnCancel);
			ButtonSpans.applyBackSpans(SplashPhoneKid.this, cancelButton);
			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					try {
						pinConfirmDialog.dismiss();
						pinConfirmDialog = null;
						pinEnter = "";
					} catch (Exception e) {
						pinEnter = "";
					}
				}
			});
			pinConfirmDialog.show();
		} catch (Exception ignored) { }
	} // showPinConfirmDialog

	/**
	 * Both PIN dialogs are closed in onPause and by their show methods before a new one is built.
	 */
	private Dialog pinDialog = null;
	private Dialog pinConfirmDialog = null;

	public static void hideKeyboard(Activity activity) {
		InputMethodManager inputManager = (InputMethodManager) activity.getSystemService( Activity.INPUT_METHOD_SERVICE );
		if(inputManager != null)
			inputManager.hideSoftInputFromWindow(activity.getWindow().getDecorView().getApplicationWindowToken(), 0);
		// Setting the window to always-hidden also keeps the keyboard closed when focus changes
		// later.
		activity.getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	private void dismissPinDialog() {
		try {
			if (pinDialog != null) {
				pinDialog.dismiss();
				pinDialog = null;
			}
		} catch (Exception ignored) { }
	} // dismissPinDialog

	private void dismissPinConfirmDialog() {
		try {
			if (pinConfirmDialog != null) {
				pinConfirmDialog.dismiss();
				pinConfirmDialog = null;
			}
		} catch (Exception ignored) { }
	} // dismissPinConfirmDialog

	private void hideOfflineIndicator() {
		try {
			indicatorController.dismiss(true);
		} catch (Exception ignored) { }
	} // hideOfflineIndicator

	/**
	 * A pending unregistered device refreshes the device list and waits. A phone-kid goes to
	 * blocked page 7. Everyone else goes to proceedToMain.
	 */
	private View.OnClickListener doneClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			refreshButtons();

			SettingsStore settings = SettingsStore.getInstance(SplashPhoneKid.this);
			PhoneList d = new PhoneList(SplashPhoneKid.this);
			String temporaryid = d.findUnnamedDevice(SplashPhoneKid.this);
			if (!temporaryid.equals("")) {
				d.selectDevice(temporaryid);
				if (!settings.isChildRegistered(temporaryid)) {
					ChatSyncManager cl = ChatSyncManager.getInstance(SplashPhoneKid.this);
					if (cl != null)
						cl.refreshDevices(true);
					showWaitDialog(true);
					return;
				}
				if(settings.isPhoneKid()) {
					setPage(7);
					hideNavButtons();
					showRetriesMessage();
					return;
				}

			} else if(settings.isPhoneKid()) {
				setPage(7);
				hideNavButtons();
				showRetriesMessage();
				return;
			}
			proceedToMain();
		}
	};

	/** Botão Next principal */
	private View.OnClickListener nextClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Steps 3 and 10 ignore Next. Unknown steps advance one page.
			switch (s.operation) {
				case 0: // intro
					goToTermsStep();
					break;
				case 13: // terms -> permissions
					if (s.step13Ready && s.termsAccepted && s.privacyAccepted) {
						goToPermissionStep();
					}
				case 1: // permissions
					requestPermissionsStep();
					break;
				case 2: // login + qr
					continueToLogin();
					break;
				case 3:
				case 10:
					break;
				case 5: // pin
					openPinDialog();
					break;
				case 6: // activa credencial
					setPage(0);
					refreshButtons();
					break;
				case 7: // erro activacion
					skipOrExit();
					break;
				case 8: // error síncronia
					showSosDialog();
					break;
				case 11:
					goToStart();
					break;
				case 12: // username
					goToUsernameStep();
					break;
				default:
					setPage(pager.getCurrentItem() + 1);
					break;
			}
		}
	};

	/**
	 * Reaching the bottom of the terms page also arms the permissions step. step1Ready is then
	 * already set when the pager reaches page 2.
	 */
	private void updateStepFlag(boolean atBottom) {
		try {
			// Refresh only when a flag actually changes, because the fragment can report the same
			// position repeatedly.
			switch (s.operation) {
				case 13:
					if (s.step13Ready != atBottom) {
						s.step13Ready = atBottom;
						refreshButtons();
					}
					// the permissions step flag follows the same flag
					if (s.step1Ready != atBottom) {
						s.step1Ready = atBottom;
						refreshButtons();
					}
					break;
				case 1:
					if (s.step1Ready != atBottom) {
						s.step1Ready = atBottom;
						refreshButtons();
					}
					break;
				case 2:
					if (s.step2Ready != atBottom) {
						s.step2Ready = atBottom;
						refreshButtons();
					}
					break;
				case 5:
					if (s.step5Ready != atBottom) {
						s.step5Ready = atBottom;
						refreshButtons();
					}
					break;
				case 8:
				// Steps 8 and 11 share step8Ready.
				case 11:
					if (s.step8Ready != atBottom) {
						s.step8Ready = atBottom;
						refreshButtons();
					}
					break;
				case 9:
					if (s.step9Ready != atBottom) {
						s.step9Ready = atBottom;
						refreshButtons();
					}
					break;
				case 12:
					if (s.step12Ready != atBottom) {
						s.step12Ready = atBottom;
						refreshButtons();
					}
					break;
				default:
					break;
			}
		} catch (Exception ignored) { }
	}

	/** Chamado pelo gesto de saída do ViewPager */
	private void onSkipPressed() {
		salir(skipButton);
	}

	/**
	 * Calls logout every 100 ms until the session reports logged out, then finishes the activity.
	 */
	private Runnable logoutRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				if (UserSession.isLoggedIn()) {
					UserSession.logout();
					handler.postDelayed(logoutRunnable, 100);
				} else {
					finish();
				}
			} catch (Exception ignored) { }
		}
	};

} // class SplashPhoneKid
