/*
 * Shows a two-row menu for the parent's own settings and follows the session state while on
 * screen. onCreate builds the menu only when ChatSyncManager returns a session. onResume registers
 * sessionListener and onPause removes it, and the resumed flag decides whether the no-connection
 * dialog may appear. A PIN change runs as a chain of three PinDialog steps. sendPin then checks
 * connectivity, opens progress and calls the backend; on success it stores the new PIN, and done
 * posts the result toast on the UI thread.
 */
package com.pelrelio.parent.advanced;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.pelrelio.blabloo.R;
import com.pelrelio.parent.SettingsStore;
import com.pelrelio.parent.adapters.Elementos;
import com.pelrelio.parent.devices.DeviceSelectDialog;
import com.pelrelio.parent.dialogs.ActionBarHelper;
import com.pelrelio.parent.dialogs.NetworkMonitor;
import com.pelrelio.parent.dialogs.OnBackPressedListener;
import com.pelrelio.parent.dialogs.PinDialog;
import com.pelrelio.parent.dialogs.ResultListener;
import com.pelrelio.parent.dialogs.TouchHintLayout;
import com.pelrelio.parent.dialogs.WaitDialog;
import com.pelrelio.parent.dialogs.WaitDialog2;
import com.pelrelio.sync.ChatSyncManager;
import com.pelrelio.sync.CloudCalls;
import com.pelrelio.sync.ParentNotificationStore;
import com.pelrelio.sync.PhoneList;
import com.pelrelio.sync.StatusListener;
import com.pelrelio.sync.SyncCallback;
import com.pelrelio.sync.SyncUtils;

import java.util.ArrayList;

/**
 * The parent's own advanced settings: change the PIN (current, new, repeated) and open the
 * other parents of the selected device.
 */
public class AdvancedParentActivity extends AppCompatActivity implements AdapterView.OnItemClickListener, OnBackPressedListener
{
  /**
   * Built in onCreate. Its order fixes the positions handled in onItemClick.
   */
  private ArrayList<Elementos>    menuItems;
  private ListView                menuList;
  private ChatSyncManager         sessionManager                  = null;
  private WaitDialog2             connectionHelper                   = null;
  private WaitDialog              progress                        = null;
  /**
   * True between onResume and onPause. The connection dialog is shown or dismissed only while this
   * holds.
   */
  private boolean                 resumed                         = false;
  private TextView                titleView;

  StatusListener sessionListener = new StatusListener()
  {
    @Override
    public void onResult(boolean connected)
    {
      try
      {
        // Status changes that arrive while paused are ignored; onResume checks the network again
        // on its own.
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
        // With no session there is nothing to poll, so the activity stays open in that case.
        if (sessionManager != null)
        {
          sessionManager.startPolling();
          // finishAndRemoveTask closes the whole task, not only this screen.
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
        refreshTitle();
        // Refreshes the child's name and connection state in the title, then shows the next stored
        // notification for the selected device.
        new ParentNotificationStore(AdvancedParentActivity.this, PhoneList.SELECTED).showNext(AdvancedParentActivity.this);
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
        // The overlay listener overrides nothing, so closing the help triggers no further action.
        ActionBarHelper.showHelp(AdvancedParentActivity.this, 64, R.array.help_advancedmenu, new TouchHintLayout.OverlayListener() {});
      }
      catch (Exception e) {}
    }

    @Override
    public void onInfoClick()
    {
      try
      {
        DeviceSelectDialog dialog = new DeviceSelectDialog(AdvancedParentActivity.this, 0);
        // The device picker opens only when there is more than one device; with a single device
        // the tap does nothing.
        if (dialog.hasMultipleDevices())
          dialog.show();
      }
      catch(Exception e){}
    }
  };

  private void refreshTitle()
  {
    try
    {
      SettingsStore settings = SettingsStore.getInstance(this);
      ActionBarHelper.setStatusText(this, titleView, settings.getChildName(PhoneList.SELECTED), settings.isConnected(PhoneList.SELECTED));
    }
    catch (Exception e) {}
  }

  @Override
  public void onWaitDialogBackPressed() {
    // Backing out of a wait dialog leaves the screen rather than leaving it blocked.
    finish();
  }

  @Override
  public void finish()
  {
    super.finish();
    // Called after super.finish so that every exit path, including up navigation and back from a
    // wait dialog, plays the slide-right transition.
    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
  }

  @Override
  public boolean onSupportNavigateUp() {
    finish();
    return true;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // When no session comes back, nothing below is set up: no layout, progress dialog, title view
    // or list. Later calls on those null fields throw and are swallowed by their try blocks.
    sessionManager = ChatSyncManager.getInstanceOrRedirect(this);
    connectionHelper  = new WaitDialog2(this, this);

    if (sessionManager != null)
    {
      setContentView(R.layout.activity_menuadvanced);
      progress = new WaitDialog(this, this);
      titleView = ActionBarHelper.setupTopBar(null, this, getString(R.string.advancedsettingsyour), helpListener);
      refreshTitle();
      menuList = (ListView)findViewById(R.id.lista);
      menuItems = new ArrayList<Elementos>();
      // Row 0 starts the PIN change and row 1 opens the other-parents screen, matching the cases
      // in onItemClick.
      menuItems.add(new Elementos(getString(R.string.cambiarpin), R.drawable.ic_https_black_24dp, 2));
      menuItems.add(new Elementos(getString(R.string.menuotherparents), R.drawable.ic_guardians, 2));
      menuList.setAdapter(new ElementsAdapter(this, menuItems));
      menuList.setOnItemClickListener(this);
    }
  }

  @Override
  protected void onDestroy()
  {
    super.onDestroy();
    // progress is null if onCreate returned early; the catch keeps onDestroy from failing in that
    // case.
    try     {       progress.release(true);   }
    catch (Exception e) {}
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id)
  {
    // Positions follow the order the rows were added in onCreate. Any other position is ignored.
    switch (position)
    {
      case 0:
        askCurrentPin();
        break;
      case 1:
        startActivity(new Intent(this, OtherParentActivity.class));
        break;
    }
  }

  /**
   * PIN change: the current PIN (mode 1), then the new one (mode 2), then the new one again
   * (mode 3). Only a matching pair is sent; the stored PIN changes once the backend accepts it.
   */
  private void askCurrentPin()
  {
    // Because PinStep's methods are empty, a cancel or an error at any step simply ends the chain
    // with no message.
    new PinDialog(this).show(1, new PinStep()
    {
      @Override
      public void onComplete()
      {
        // The first step passes nothing forward and continues only through onComplete, so the
        // current PIN never reaches this class.
        new PinDialog(AdvancedParentActivity.this).show(2, new PinStep()
        {
          @Override
          public void onResult(final String pin)
          {
            new PinDialog(AdvancedParentActivity.this).show(3, new PinStep()
            {
              @Override
              public void onResult(String repeated)
              {
                // Example: a new PIN of 1234 repeated as 1243 shows pinnocoincide and sends
                // nothing; the user must start again from the first dialog.
                if (!repeated.equals(pin))
                {
                  Toast.makeText(AdvancedParentActivity.this, getString(R.string.pinnocoincide), Toast.LENGTH_SHORT).show();
                  return;
                }
                sendPin(pin);
              }
            });
          }
        });
      }
    });
  }

  private void sendPin(final String pin)
  {
    // On failure only the connection error is shown. Progress is never opened, so there is nothing
    // to release.
    SyncUtils.runIfConnected(this, new SyncCallback()
    {
      @Override
      public boolean onFailure()
      {
        SyncUtils.showConnectionError(AdvancedParentActivity.this);
        return false;
      }

      @Override
      public void onSuccess()
      {
        // Opened before the backend call and released in done for both outcomes.
        progress.show();
        CloudCalls.changeParentPin(AdvancedParentActivity.this, pin, new CloudCalls.ResultCallback()
        {
          @Override
          public void onSuccess()
          {
            // The local PIN is written only after the backend accepts the change, so a failed call
            // leaves the stored PIN as it was.
            SettingsStore.getInstance(AdvancedParentActivity.this).setPin(pin);
            done(R.string.pincambiado);
          }

          @Override
          public void onFailure()
          {
            done(R.string.error);
          }
        });
      }
    });
  }

  private void done(final int message)
  {
    // Posted to the UI thread so the dialog release and the toast run there, whichever thread
    // delivers the backend result.
    runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        try     {       progress.release(true);   }
        catch (Exception e) {}
        Toast.makeText(AdvancedParentActivity.this, getString(message), Toast.LENGTH_SHORT).show();
      }
    });
  }

  @Override
  public void onPause()
  {
    super.onPause();
    try
    {
      // Removed on pause so status callbacks never touch the dialogs of a screen in the
      // background.
      sessionManager.removeListener(sessionListener);
      resumed = false;
      connectionHelper.dismiss(true);
    }
    catch (Exception e) {}
  }

  @Override
  public void onResume()
  {
    super.onResume();
    try
    {
      resumed = true;
      sessionManager.addListener(sessionListener);
      ActionBarHelper.adjustActionBar(this);
      // Shown at once when offline, rather than waiting for a status callback to report it.
      if (!NetworkMonitor.isNetworkConnected(this))
        connectionHelper.show();
    }
    catch (Exception e) {}
  }

  /**
   * A PinDialog step: cancel and a wrong PIN end the chain.
   */
  private static class PinStep implements ResultListener
  {
    /**
     * Each step overrides only the callback it needs; the rest stay no-ops.
     */
    @Override
    public void onResult(String msg) {}
    @Override
    public void onError() {}
    @Override
    public void onProgress() {}
    @Override
    public void onComplete() {}
  }
}
