/*
 * Offers three entries: the parent's advanced settings screen, the child's advanced settings
 * screen, and an about dialog built from the installed package's info. The list's click listener
 * is removed on each tap and put back in onResume or when the about dialog is dismissed, so a
 * second tap cannot start another action before the first one completes. sessionListener toggles a
 * connection dialog while resumed. refreshTitle and onResume post a finish through handler when
 * isPhoneKid is set, and every finish plays the slide transition set in the finish override.
 */
package com.pelrelio.parent.advanced;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.pelrelio.blabloo.R;
import com.pelrelio.parent.SettingsStore;
import com.pelrelio.parent.adapters.Elementos;
import com.pelrelio.parent.devices.DeviceSelectDialog;
import com.pelrelio.parent.dialogs.ActionBarHelper;
import com.pelrelio.parent.dialogs.NetworkMonitor;
import com.pelrelio.parent.dialogs.OnBackPressedListener;
import com.pelrelio.parent.dialogs.TouchHintLayout;
import com.pelrelio.parent.dialogs.WaitDialog2;
import com.pelrelio.sync.ChatSyncManager;
import com.pelrelio.sync.ParentNotificationStore;
import com.pelrelio.sync.PhoneList;
import com.pelrelio.sync.StatusListener;

import java.util.ArrayList;

/**
 * Menu with three entries: the parent's advanced settings, the child's advanced settings, and an
 * about dialog. The screen closes itself whenever isPhoneKid is true.
 */
public class MenuAdvancedActivity extends AppCompatActivity implements AdapterView.OnItemClickListener, OnBackPressedListener
{
  private ArrayList<Elementos>    menuItems;
  private ElementsAdapter         menuAdapter;
  private ListView 				    menuList;
  private ChatSyncManager         sessionManager					= null;
  private WaitDialog2             connectionHelper                   = null;
  private boolean                 resumed                         = false;
  /**
   * Created on the thread that builds the activity, which is the main thread, so posted runnables
   * run there after the current message finishes.
   */
  private Handler                 handler                         = new Handler();
  private TextView                titleView;

  StatusListener sessionListener = new StatusListener()
  {
    @Override
    public void onResult(boolean connected)
    {
      try
      {
        // A disconnect shows the connection dialog and a reconnect dismisses it, only while
        // resumed.
        if (connectionHelper != null && resumed)
        {
          if (!connected)
            connectionHelper.show();
          else
            connectionHelper.dismiss(true);
        }
      }
      catch (Exception e) {}
    }
    @Override
    public void onFailure()
    {
      try
      {
        if (sessionManager != null)
        {
          // Restarts session polling and closes the whole task when a session manager exists.
          sessionManager.startPolling();
          finishAndRemoveTask();
        }
      }
      catch (Exception e) {}
    }
    @Override
    public void onCancelled()
    {
      try
      {
        // Refreshes the title, which may post a finish, and shows the next stored notification for
        // the selected phone.
        refreshTitle();
        ParentNotificationStore notifStore = new ParentNotificationStore( MenuAdvancedActivity.this, PhoneList.SELECTED );
        notifStore.showNext( MenuAdvancedActivity.this );
      }
      catch (Exception e) {}
    }
  };

  ActionBarHelper.ActionBarListener helpListener = new ActionBarHelper.ActionBarListener()
  {
    @Override
    public void onTitleClick()
    {
      try
      {
        ActionBarHelper.showHelp(MenuAdvancedActivity.this, 64, R.array.help_advancedmenu, new TouchHintLayout.OverlayListener() {});
      }
      catch (Exception e) {}
    }

    @Override
    public void onInfoClick()
    {
      DeviceSelectDialog dialog;

      try
      {
        dialog = new DeviceSelectDialog(MenuAdvancedActivity.this, 0);
        // The device picker opens only when hasMultipleDevices reports more than one device.
        if (dialog.hasMultipleDevices())
          dialog.show();
      }
      catch(Exception e){}
    }
  };

  /**
   * Updates the top bar from the selected phone. When isPhoneKid is true, finish is posted rather
   * than called, so it runs after the current callback or onCreate returns.
   */
  private void refreshTitle()
  {
    String		title;
    SettingsStore   settings;

    try
    {
      settings = SettingsStore.getInstance(this);
      title = settings.getChildName(PhoneList.SELECTED);
      ActionBarHelper.setStatusText(this, titleView, title, settings.isConnected(PhoneList.SELECTED));
      if(settings.isPhoneKid()){
        handler.post(finishRunnable);
      }
    }
    catch (Exception e) {}
  }

  @Override
  public void onWaitDialogBackPressed() {
    finish();
  }

  @Override
  public void finish()
  {
    super.finish();
    // Every path that closes this screen, including back, up and the posted runnables, goes
    // through here and gets the slide-in-left and slide-out-right transition.
    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
  }

  @Override
  public boolean onSupportNavigateUp() {
    finish();
    return true;
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
    finish();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // With no session manager, only the connection helper is built and the screen gets no layout
    // or list.
    sessionManager = ChatSyncManager.getInstanceOrRedirect(this);
    connectionHelper  = new WaitDialog2(this, this);

    if (sessionManager != null)
    {
      // The listener is added here, added again in every onResume, and removed in onPause.
      sessionManager.addListener(sessionListener);
      setContentView(R.layout.activity_menuadvanced);
      findViewById(R.id.baseLayout);
      titleView = ActionBarHelper.setupTopBar(null, this, getString(R.string.ajustesavanzados), helpListener);
      // refreshTitle runs before the list is built, and any finish it posts runs only after
      // onCreate returns.
      refreshTitle();
      menuList = (ListView)findViewById(R.id.lista);
      menuItems = new ArrayList<Elementos>();
      populateMenu();
    }
  }

  @Override
  protected void onDestroy() {   super.onDestroy();   }

  @Override
  public void onItemClick(AdapterView<?> parent, final View view, int position, long id)
  {
    Intent intent;

    // Detaching the listener first blocks further taps until onResume or the about dialog's
    // dismissal reattaches it.
    menuList.setOnItemClickListener(null);

    // The adapter's item id picks the action; cases 0 and 1 open the settings screens and rely on
    // onResume to reattach the click listener when the user comes back.
    switch((int)parent.getItemIdAtPosition(position))
    {
      case 0:
        intent = new Intent(this, AdvancedParentActivity.class);
        startActivity(intent);
        break;

      case 1:
        intent = new Intent(this, AdvancedChildActivity.class);
        startActivity(intent);
        break;

      case 2:
        final Dialog dialog = new Dialog(this);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_acercade);

        TextView versionView = (TextView)dialog.findViewById(R.id.txtV);
        TextView webTxt = (TextView)dialog.findViewById(R.id.txtWeb);
        TextView playTxt = (TextView) dialog.findViewById(R.id.txtPS);
        TextView marcaTxt = (TextView) dialog.findViewById(R.id.txtMarca);
        TextView funcTxt = (TextView) dialog.findViewById(R.id.txtFunc);

        // If the package lookup fails, the version line keeps its layout text and the store link
        // is built from this initial package name.
        String packageName = "";
        try
        {
          PackageManager manager = getPackageManager();
          PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
          versionView.setText(String.format("%s: %s", getString(R.string.version), info.versionName));
          packageName = info.packageName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
          e.printStackTrace();
        }

        webTxt.setText(getString(R.string.weblink));
        // The store link text is the label followed by the Play Store details URL, with this
        // package's name as the id.
        playTxt.setText(String.format("%s: https://play.google.com/store/apps/details?id=%s", getString(R.string.verenps), packageName));
        marcaTxt.setText(getString(R.string.marcareg));
        funcTxt.setText(getString(R.string.txtfunc));

        dialog.setCancelable(true);
        dialog.show();
        // The dialog is cancelable, so back dismisses it, and this listener then makes the list
        // clickable again.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
          @Override
          public void onDismiss(DialogInterface dialogInterface)
          {
            menuList.setOnItemClickListener(MenuAdvancedActivity.this);
          }
        });
        break;
    }
  }

  @Override
  public void onPause()
  {
    super.onPause();
    // Removing the listener and hiding the connection dialog sit in separate try blocks, so a null
    // session manager does not stop the dialog from being dismissed.
    try     {       sessionManager.removeListener(sessionListener);   }
    catch (Exception e) {}
    try
    {
      resumed = false;
      connectionHelper.dismiss(true);
    }
    catch (Exception e) {}
  }

  /**
   * Each step has its own try block, so a failure in one still lets the others run. isPhoneKid
   * posts a finish, and the item click listener is reattached after returning from a started
   * screen.
   */
  @Override
  public void onResume()
  {
    super.onResume();

    try
    {
      if(SettingsStore.getInstance(this).isPhoneKid()){
        handler.post(finishDelayedRunnable);
      }
    }
    catch (Exception e) {}
    try     {       sessionManager.addListener(sessionListener);
      menuList.setOnItemClickListener(this);}
    catch (Exception e) {}
    try
    {
      resumed = true;
      ActionBarHelper.adjustActionBar(this);
      if (!NetworkMonitor.isNetworkConnected(this))
        connectionHelper.show();
    }
    catch (Exception e) {}
  }

  public void populateMenu()
  {
    // Clearing first keeps repeated calls from adding the three entries twice, and a fresh adapter
    // is set each time.
    menuItems.clear();

    menuItems.add(new Elementos(getString(R.string.advancedsettingsyour), R.drawable.ic_subbuild_black_24dp, 2));
    menuItems.add(new Elementos(getString(R.string.advancedsettingschild), R.drawable.ic_subbuild_black_24dp, 2));
    menuItems.add(new Elementos(getString(R.string.acercade), R.drawable.ic_info_outline_black_24dp, 2));
    menuAdapter = new ElementsAdapter(this, menuItems);

    menuList.setOnItemClickListener(this);
    menuList.setAdapter(menuAdapter);
  }

  /**
   * Posted by refreshTitle through handler, so it already runs on the main thread, where
   * runOnUiThread calls finish straight away.
   */
  private Runnable finishRunnable = new Runnable()
  {
    @Override
    public void run(){
      runOnUiThread(new Runnable()
      {
        @Override
        public void run()
        {
          finish();
        }
      });
    }
  };

  /**
   * Posted by onResume; any exception from finish is caught.
   */
  private Runnable finishDelayedRunnable = new Runnable()
  {
    @Override
    public void run(){
      try
      {
        finish();
      }
      catch (Exception e) {}
    }
  };

}
