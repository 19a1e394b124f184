package com.pelrelio.familychat;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.transition.Slide;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.pelrelio.blabloo.R;
import com.pelrelio.familychat.image.ImageUtils;
import com.pelrelio.familychat.model.ChatContact;
import com.pelrelio.familychat.model.ChatMember;
import com.pelrelio.familychat.service.ChatSync;
import com.pelrelio.familychat.service.ImageCache;
import com.pelrelio.familychat.service.ImageUploadCallback;
import com.pelrelio.familychat.ui.BaseChatFragment;
import com.pelrelio.familychat.ui.ChatFragment;
import com.pelrelio.familychat.ui.ChatInfoFragment;
import com.pelrelio.familychat.ui.CustomViewPager;
import com.pelrelio.familychat.ui.FriendsFragment;
import com.pelrelio.familychat.ui.GroupChatFragment;
import com.pelrelio.parent.SettingsStore;
import com.pelrelio.parent.dialogs.ButtonSpans;
import com.pelrelio.parent.dialogs.OnBackPressedListener;
import com.pelrelio.parent.dialogs.WaitDialog;
import com.pelrelio.sync.CloudCalls;
import com.pelrelio.sync.InputCallback;
import com.pelrelio.sync.PhoneData;
import com.pelrelio.sync.PhoneList;
import com.pelrelio.sync.RemoteSync;
import com.pelrelio.sync.ResultCallback;
import com.pelrelio.sync.SyncListener;
import com.pelrelio.sync.UserSession;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

public class MainChatActivity extends AppCompatActivity implements ImageCache.ImageListener, OnBackPressedListener {
    private static String TAG = "MainChatActivity";


    private MainPagerAdapter pagerAdapter;
    private CustomViewPager viewPager;
    private TabLayout tabLayout=null;
    private WaitDialog loadingDialog=null;
    private MenuItem profileItem=null;
    private MenuItem changeAvatarItem=null;
    private MenuItem clearAvatarItem=null;
    private MenuItem cameraAvatarItem=null;
    private ImageView avatarView=null;
    private TextView titleView=null;
    private TextView subtitleView=null;
    private RelativeLayout mainLayout=null;
    private CoordinatorLayout coordinatorLayout=null;
    private TextView messagesTitleView=null;
    private BaseChatFragment currentFragment = null;
    private String currentChatId="";
    private GroupChatFragment groupsFragment = null;
    private FriendsFragment friendsFragment = null;
    private ChatFragment chatRoomFragment = null;
    private ChatInfoFragment infoFragment = null;
    private String pendingSharedText = "";
    private Handler mainHandler = new Handler();
    private ArrayList<ChatMember> members = new ArrayList<>();

    /**
     * Page index equals insertion order. setupViewPager adds groups, friends, chat room and info,
     * so they sit at 0, 1, 2 and 3. Titles are stored but getPageTitle returns null, so tabs show
     * only the icons from setTabIcons.
     */
    class MainPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();
        /**
         * BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT moves only the visible page to RESUMED; the other
         * pages stop at STARTED.
         */
        public MainPagerAdapter(FragmentManager manager) {
            super(manager,FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }
        @Override
        public Fragment getItem(int position) {
            return this.fragments.get(position);
        }
        @Override
        public int getCount() {
            return this.fragments.size();
        }
        public void addFragment(Fragment fragment, String title) {
            this.fragments.add(fragment);
            this.titles.add(title);
        }
        @Override
        public CharSequence getPageTitle(int position) {
            return null;
        }
    }

    /**
     * Delivers text shared into the app once a chat page is current. It sends only when the
     * current fragment is a GroupChatFragment or ChatFragment, then clears pendingSharedText so
     * the same text is never sent twice. Otherwise it reposts itself. The first try runs at 100
     * ms, then at 600 ms, 1100 ms and so on, until a chat page is shown or onPause clears the text
     * and removes the callback.
     */
    private Runnable deliverSharedTextTask = new Runnable() {
        public void run() {
            try {
                if (pendingSharedText!=null && (!pendingSharedText.equals(""))) {
                    if(currentFragment != null) {
                        if (currentFragment instanceof GroupChatFragment) {
                            currentFragment.sendMessage(pendingSharedText);

                            pendingSharedText = "";

                            return;
                        } else if (currentFragment instanceof ChatFragment) {
                            currentFragment.sendMessage(pendingSharedText);
                            pendingSharedText = "";
                            return;
                        }
                    }
                    // No retry limit: this loop ends only when the text is sent, becomes empty, or
                    // onPause removes the callback.
                    mainHandler.postDelayed(deliverSharedTextTask,500L);
                }
            } catch (Exception localException){}
        }
    };

    private ImageUploadCallback contactSyncTask=null;

    private ArrayList<PhoneData> phoneDataList=null;

    // Syncs the queued phones one after another, then notifies contactSyncTask.
    private SyncListener contactSyncListener = new SyncListener(){
        @Override
        public void onSyncStarted(){}
        @Override
        public void onDataChanged(){
            try{
                RemoteSync.stop(contactSyncListener);
                // When the queue is empty, contactSyncTask.onSuccess runs once and the field is
                // nulled, so a later finish or failure event cannot fire it a second time.
                if(phoneDataList.size()==0){
                    if(contactSyncTask!=null){
                        contactSyncTask.onSuccess();
                        contactSyncTask=null;
                    }
                } else {
                    PhoneData data=phoneDataList.get(0);
                    phoneDataList.remove(0);
                    RemoteSync.start(MainChatActivity.this,data.getSnumber(),true,contactSyncListener);
                }
            }catch(Exception e){
                // Any exception, including a null queue, drops the queue and stops the listener
                // without notifying contactSyncTask.
                phoneDataList=null;
                RemoteSync.stop(contactSyncListener);
            }
        }
        @Override
        public void onSyncCancelled(){
            // A failed number is handled exactly like a finished one, so one failure does not stop
            // the rest of the queue from syncing.
            try{
                RemoteSync.stop(contactSyncListener);
                if(phoneDataList.size()==0){
                    if(contactSyncTask!=null){
                        contactSyncTask.onSuccess();
                        contactSyncTask=null;
                    }
                } else {
                    PhoneData data=phoneDataList.get(0);
                    phoneDataList.remove(0);
                    RemoteSync.start(MainChatActivity.this,data.getSnumber(),true,contactSyncListener);
                }
            }catch(Exception e){
                phoneDataList=null;
                RemoteSync.stop(contactSyncListener);
            }
        }
        @Override
        public void onSyncFinished(){}
    };

    /**
     * The chat id is mapped through getChildUidReverse, and the group is created with an empty
     * member list. The loading dialog is released on either outcome; the groups list is refreshed
     * only on success.
     */
    private void createGroupChat(String childUid, String fname) {
        try {
            SettingsStore store = SettingsStore.getInstance(this);
            String uuid = store.getChildUidReverse(childUid);
            ArrayList<String> members = new ArrayList<String>();
            loadingDialog.show();
            CloudCalls.createChatGroup(this, fname, uuid, members, new CloudCalls.ResultCallback() {
                @Override
                public void onFailure() {
                    try {
                        loadingDialog.release(true);

                    } catch (Exception e) {}
                }

                @Override
                public void onSuccess() {
                    try {
                        loadingDialog.release(true);
                        groupsFragment.onRefresh();
                    } catch (Exception e) {}
                }
            });
        } catch (Exception e) {
            if(loadingDialog!=null) {
                loadingDialog.release(true);
            }
        }
    }

    /**
     * Back from the chat room or the info page returns to the groups page, and back from the
     * groups page closes the activity. It returns false when none of them is resumed or a check
     * throws, so the caller can fall back to default back handling.
     */
    private boolean handleBack(){
        try {
            if(chatRoomFragment.isChatResumed()) {
                showGroupsTab();
                return true;
            }
            if(groupsFragment.isChatResumed()) {
                finish();
                return true;
            }
            if(infoFragment.isChatResumed()) {
                showGroupsTab();
                return true;
            }
        } catch(Exception e){}
        return false;
    }

    /**
     * Reuses the dialogo_nuevoregistro layout with its input field hidden. chatId is turned into
     * the group id before the delete call. On failure only the loading dialog is released, so the
     * confirm dialog stays open for another try or cancel.
     */
    private void showConfirmDialog(String chatId) {
        try {
            Dialog dialog = new Dialog(this);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(true);
            dialog.setContentView(R.layout.dialogo_nuevoregistro);

            TextView txtTitulo = (TextView) dialog.findViewById(R.id.txtTitulo);
            txtTitulo.setText(R.string.confirm);

            TextView txtMsg = (TextView) dialog.findViewById(R.id.txtMsg);
            txtMsg.setText(R.string.areyousurenorm);

            EditText nuevoRegistro = (EditText) dialog.findViewById(R.id.nuevoRegistro);
            nuevoRegistro.setVisibility(View.GONE);

            Button btnOk = (Button) dialog.findViewById(R.id.btnOk);
            ButtonSpans.applyOkSpansVariant2(MainChatActivity.this, btnOk);
            btnOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        ChatDatabase db = ChatDatabase.getInstance(MainChatActivity.this);
                        loadingDialog.show();
                        String chatRoomId = db.getGroupId(chatId);
                        CloudCalls.deleteChatGroup(MainChatActivity.this, chatRoomId, new CloudCalls.ResultCallback() {
                            @Override
                            public void onFailure() {
                                try {
                                    loadingDialog.release(true);
                                } catch (Exception e) {}
                            }

                            @Override
                            public void onSuccess() {
                                try {
                                    loadingDialog.release(true);
                                    dialog.dismiss();
                                    groupsFragment.onRefresh();
                                } catch (Exception e) {}
                            }
                        });
                    } catch (Exception e) {
                        loadingDialog.release(true);
                        dialog.dismiss();
                    }
                }
            });

            Button btnCancel = (Button) dialog.findViewById(R.id.btnCancel);
            ButtonSpans.applyBackSpansVariant(MainChatActivity.this, btnCancel);
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });

            dialog.show();
        } catch (Exception e) {}
    }

    /**
     * Prefills the prompt with the chat's current name from ChatDatabase.
     */
    private void showRenameDialog(String chatId) {
        try {
            ChatDatabase db = ChatDatabase.getInstance(this);
            String chatName = db.getChatName(chatId);
            showNameDialog(chatId, chatName, new InputCallback() {
                @Override
                public void onConfirm(String newName) {
                    loadingDialog.show();
                    ChatSync.setRoomName(chatId, newName, new ResultCallback() {
                        @Override
                        public void onFailure() {
                            try {
                                loadingDialog.release(true);
                            } catch (Exception e) {}
                        }

                        @Override
                        public void onSuccess() {
                            try {
                                loadingDialog.release(true);
                                infoFragment.updateDisplayName(chatId,newName);
                            } catch (Exception e) {}
                        }
                    });

                }

                @Override
                public void onCancel() {}
            });
        } catch (Exception e) {}
    }

    /**
     * Index 3 is the info page; this holds only when all four pages were added, which happens only
     * when logged in.
     */
    private void openInfoTab(String chatId) {
        try {
            if(infoFragment!=null) {
                infoFragment.setUserId(chatId);
                infoFragment.setMembers(members);
                infoFragment.loadMessages();
            }
            viewPager.setCurrentItem(3);
        } catch (Exception e) {}
    }

    private void scheduleSharedText(){
        mainHandler.postDelayed(deliverSharedTextTask,100L);
    }

    private void setupTabs() {
        try {
            tabLayout = (TabLayout) findViewById(R.id.tabs);
            tabLayout.setSelectedTabIndicatorColor(getResources().getColor(R.color.colorIndivateTab));
            setupViewPager(viewPager);
            tabLayout.setupWithViewPager(viewPager);
            setTabIcons();
        } catch (Exception e) {}
    }

    /**
     * Action codes: 1 creates a group named through the prompt, 2 opens the info page, 3 asks
     * before deleting, and 4 renames. Any other code does nothing.
     */
    public void handleMenuAction(String chatId,int action)
    {
        switch(action)
        {
            case 1:
                showNameDialog(chatId,"", new InputCallback(){
                    @Override
                    public void onConfirm(String groupName) {
                        createGroupChat(chatId,groupName);
                    }

                    @Override
                    public void onCancel() {
                    }
                });
                break;
            case 2:
                openInfoTab(chatId);
                break;
            case 3:
                showConfirmDialog(chatId);
                break;
            case 4:
                showRenameDialog(chatId);
                break;
        }
    }

    /**
     * Shared single-line name prompt. OK with non-blank text calls onConfirm and then closes the
     * dialog. OK with blank or whitespace-only text calls onCancel but leaves the dialog open.
     * Cancel closes the dialog, then calls onCancel.
     */
    private void showNameDialog(String chatId,String chatName, InputCallback callback) {
        try {
            Dialog dialog = new Dialog(this);

            try {
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            } catch (Exception e) {
                Log.d(TAG,Log.getStackTraceString(e));
            }

            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(true);
            dialog.setContentView(R.layout.dialogo_username);

            TextView txtTitulo = (TextView) dialog.findViewById(R.id.txtTitulo);
            txtTitulo.setVisibility(View.GONE);

            TextView txtMsg = (TextView) dialog.findViewById(R.id.txtMsg);
            txtMsg.setText(R.string.nombre);

            final EditText nuevoRegistro = (EditText) dialog.findViewById(R.id.nuevoRegistro);
            try {
                nuevoRegistro.setText(chatName);
            } catch (Exception e) {
                Log.d(TAG,Log.getStackTraceString(e));
            }

            Button btnOk = (Button) dialog.findViewById(R.id.btnOk);
            ButtonSpans.applyOkSpans(MainChatActivity.this, btnOk);
            btnOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String value = nuevoRegistro.getText().toString().trim();
                    // After trim, matches("") is true only for an empty string, so input made only
                    // of spaces counts as empty.
                    if(!value.matches("")) {
                        if (callback != null) {
                            callback.onConfirm(value);
                        }
                        dialog.dismiss();
                    } else {
                        if (callback != null) {
                            callback.onCancel();
                        }
                    }
                }
            });

            Button btnCancel = (Button) dialog.findViewById(R.id.btnCancel);
            ButtonSpans.applyBackSpans(MainChatActivity.this, btnCancel);
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    if (callback != null) {
                        callback.onCancel();
                    }
                }
            });
            dialog.show();
        } catch (Exception e) {
            if(callback!=null) {
                callback.onCancel();
            }
        }
    }

    /**
     * Both avatar helpers crop the image to a 48 dp square and draw it as a circle with an
     * accent-colored border whose width comes from avatar_circle_bar.
     */
    private void setDefaultAvatar() {
        try {
            Bitmap idImg = BitmapFactory.decodeResource(getResources(), R.drawable.vacio);
            int accent = getResources().getColor(R.color.colorAccent2);
            int controlThickness = (int) getResources().getDimension(R.dimen.avatar_circle_bar);
            int px = ImageUtils.dpToPx(48f, this);
            Bitmap result2 = ImageUtils.addBorder(this, ImageUtils.resize(idImg,px,px), accent, controlThickness);
            avatarView.setImageBitmap(result2);
        } catch (Exception e) {}
    }

    private void setAvatarBitmap(Bitmap idImg) {
        int accent = getResources().getColor(R.color.colorAccent2);
        int controlThickness = (int) getResources().getDimension(R.dimen.avatar_circle_bar);
        int px = ImageUtils.dpToPx(48f, this);
        Bitmap result2 = ImageUtils.addBorder(this, ImageUtils.resize(idImg,px,px), accent, controlThickness);
        avatarView.setImageBitmap(result2);
    }

    private void setupTransitions() {
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
            Slide slide = new Slide();
            slide.setSlideEdge(Gravity.LEFT);
            slide.setDuration(400L);
            slide.setInterpolator(new DecelerateInterpolator());
            getWindow().setExitTransition(slide);
            getWindow().setEnterTransition(slide);
        }
    }

    private void setTabIcons() {
        try {
            int[] tabIcons = {
                    R.drawable.ic_tab_group,
                    R.drawable.ic_tab_infor,
                    R.drawable.ic_signup
            };
            tabLayout.getTabAt(0).setIcon(tabIcons[0]);
            tabLayout.getTabAt(1).setIcon(tabIcons[1]);
            // The room and info pages are opened from the lists only.
            tabLayout.getTabAt(2).view.setVisibility(View.GONE);
            tabLayout.getTabAt(3).view.setVisibility(View.GONE);
        } catch (Exception e) {}
    }

    /**
     * Fragments are created only when UserSession.isLoggedIn() is true; otherwise the adapter
     * stays empty. Each one is created only while its field is null, so calling this again does
     * not add duplicate pages.
     */
    private void setupViewPager(CustomViewPager pager) {
        try {
            boolean isRegistered = UserSession.isLoggedIn();
            if(pagerAdapter==null) {
                pagerAdapter = new MainPagerAdapter(getSupportFragmentManager());
            }
            if(isRegistered && groupsFragment==null) {
                groupsFragment = new GroupChatFragment();
                pagerAdapter.addFragment(groupsFragment, "GROUP");
            }
            if(isRegistered && friendsFragment==null) {
                friendsFragment = new FriendsFragment();
                pagerAdapter.addFragment(friendsFragment, "FRIEND");
            }
            if(isRegistered && chatRoomFragment==null) {
                chatRoomFragment = new ChatFragment();
                pagerAdapter.addFragment(chatRoomFragment, "CHATROOM");
            }
            if(isRegistered && infoFragment==null) {
                infoFragment = new ChatInfoFragment();
                pagerAdapter.addFragment(infoFragment, "INFO");
            }
            pager.setAdapter(pagerAdapter);
            // Swiping is off, so pages change only through setCurrentItem calls in this class.
            pager.setPagingEnabled(false);
            // A limit of 4 with four pages keeps every page attached, so their state survives
            // switching tabs.
            pager.setOffscreenPageLimit(4);
            pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrollStateChanged(int position) {}
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
                @Override
                public void onPageSelected(int position) {
                    try {
                        boolean isGroupsPage = pagerAdapter.getItem(position) instanceof GroupChatFragment;
                    } catch (Exception e) {}
                }
            });
            viewPager.setCurrentItem(0);
        } catch (Exception e) {}
    }

    /**
     * The chat page gets tighter padding and an avatar, bold title and subtitle, but only when a
     * room id is set. Every other case shows the plain 20 sp title with no avatar or subtitle.
     */
    private void updateToolbar() {
        try {
            if (currentFragment instanceof ChatFragment) {
                coordinatorLayout.setPadding(0, 5, 0, 0);
                mainLayout.setPadding(0, 0, 0, 0);
            } else {
                coordinatorLayout.setPadding(5, 5, 5, 5);
                mainLayout.setPadding(10, 10, 10, 10);
            }
            if(avatarView!=null) {
                if (currentFragment instanceof ChatFragment) {
                    String chatRoomId = ((ChatFragment)currentFragment).getRoomId();
                    if (!chatRoomId.equals("")) {
                        Resources res = this.getResources();
                        ChatDatabase db = ChatDatabase.getInstance(this);
                        ChatContact contact = db.getContact(chatRoomId);
                        boolean isProfile = false;
                        // A missing contact or kind 0 requests the profile image; any other kind
                        // requests the non-profile image.
                        if(contact==null || contact.kind==0) {
                            isProfile = true;
                        }
                        Drawable img = ImageCache.getDrawable(this, chatRoomId, isProfile, true);
                        // The cast assumes the cache returns a BitmapDrawable. Any other drawable
                        // type throws and ends in the catch, which shows the default avatar.
                        Bitmap idImg = img == null ? BitmapFactory.decodeResource(res, R.drawable.vacio) : ((BitmapDrawable) img).getBitmap();
                        setAvatarBitmap(idImg);
                        avatarView.setVisibility(View.VISIBLE);
                        titleView.setTextSize(14);
                        titleView.setTypeface(titleView.getTypeface(), Typeface.BOLD);
                        subtitleView.setVisibility(View.VISIBLE);
                    } else {
                        avatarView.setVisibility(View.GONE);
                        titleView.setTextSize(20);
                        titleView.setTypeface(titleView.getTypeface(), Typeface.NORMAL);
                        subtitleView.setVisibility(View.GONE);
                    }
                } else {
                    avatarView.setVisibility(View.GONE);
                    titleView.setTextSize(20);
                    titleView.setTypeface(titleView.getTypeface(), Typeface.NORMAL);
                    subtitleView.setVisibility(View.GONE);
                }
            }
        }catch(Exception e){
            try {
                setDefaultAvatar();
            } catch(Exception e1) {}
        }
    }

    /**
     * Starts the first number here; contactSyncListener pulls the rest from the front of
     * phoneDataList one at a time. With an empty list or an error, callback is told at once.
     */
    public void startContactSync(ImageUploadCallback callback) {
        try {
            contactSyncTask=callback;
            PhoneList list=new PhoneList(this);
            phoneDataList=list.getList();
            PhoneData data=phoneDataList.get(0);
            phoneDataList.remove(0);
            RemoteSync.start(MainChatActivity.this,data.getSnumber(),true,contactSyncListener);
        } catch(Exception e) {
            contactSyncTask=null;
            if(callback!=null) callback.onSuccess();
        }
    }

    @Override
    public void onWaitDialogBackPressed() {

    }

    public String getCurrentChatId() {
        return currentChatId;
    }

    /**
     * Clears the current chat id before returning to page 0, so getCurrentChatId reports "" while
     * the groups list is shown.
     */
    public void showGroupsTab() {
        setCurrentChatId("");
        if(groupsFragment!=null) {
            groupsFragment.loadMessages();
        }
        viewPager.setCurrentItem(0);
    }

    public void showProfileTab() {
        if(infoFragment!=null) {
            infoFragment.setUserId(UserSession.getUserId());
            infoFragment.loadMessages();
        }
        viewPager.setCurrentItem(3);
    }

    /**
     * Builds the subtitle from member names joined by ", ". The own id uses getOwnName, and blank
     * names are skipped. For example, names "A", "" and "B" give "A, B".
     */
    public void openChatRoom(String chatRoomId,String text) {
        setCurrentChatId(chatRoomId);
        if(chatRoomFragment!=null) {
            chatRoomFragment.openRoom(chatRoomId, text);
        }
        ChatDatabase db = ChatDatabase.getInstance(this);
        ArrayList<String> members = db.getMemberIds(chatRoomId);
        String builder = "";
        for(String memberId :
                members) {
            String name = "";
            if(memberId.equals(UserSession.getUserId())) {
                name = db.getOwnName();
            } else {
                name = db.getDisplayName(memberId).trim();
            }
            if(!name.equals("")) {
                if (!builder.equals("")) {
                    builder += ", ";
                }
                builder += name;
            }
        }
        setSubtitle(builder);
        // Index 2 is the chat room page.
        viewPager.setCurrentItem(2);
    }

    public void dismissLoading() {
        try{
            if(loadingDialog!=null) {
                loadingDialog.release(true);
            }

        }catch(Exception e){}
    }

    public void setCurrentFragment(BaseChatFragment currentFragment) {
        this.currentFragment = currentFragment;
        updateMenuItems();
        updateToolbar();
    }

    public void setCurrentChatId(String currentChatId) {
        this.currentChatId = currentChatId;
    }

    /**
     * Copies into the activity's own list, and the info fragment holds that same list instance.
     * Later calls therefore change its contents in place instead of handing over a new list.
     */
    public void setMembers(ArrayList<ChatMember> members2)
    {
        try {
            members.clear();
            for(ChatMember item:members2)
            {
                members.add(item);
            }
            if(infoFragment!=null) {
                infoFragment.setMembers(members);
            }
        } catch(Exception e){}
    }

    /**
     * The up indicator is tinted with colorAccent using SRC_ATOP.
     */
    public void setHomeEnabled(boolean homeEnabled) {
        ActionBar actionBar = getSupportActionBar();
        if(homeEnabled) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            Drawable unwrappedDrawable = getResources().getDrawable(R.drawable.ic_back2);
            unwrappedDrawable.setColorFilter(getResources().getColor(R.color.colorAccent), PorterDuff.Mode.SRC_ATOP);
            actionBar.setHomeAsUpIndicator(unwrappedDrawable);
        } else {
            actionBar.setDisplayHomeAsUpEnabled(false);
        }
    }

    public void setSubtitle(String subTitle) {
        subtitleView.setText(subTitle);
    }

    public void setChatTitle(String title){
        titleView.setText(title);
    }

    /**
     * Any image change reloads the info page or groups page when one is current; chatId is not
     * checked.
     */
    @Override
    public void onImageUpdated(String chatId){
        try{
            if(currentFragment instanceof ChatInfoFragment) {
                currentFragment.loadMessages();
            }
            if(currentFragment instanceof GroupChatFragment) {
                currentFragment.loadMessages();
            }
        }catch(Exception e){}
    }

    public void showLoading() {
        try{
            if(loadingDialog!=null) {
                loadingDialog.show();
            }
        }catch(Exception e){}
    }

    public void updateMenuItems() {
        try {
            if (profileItem != null) {
                if (currentFragment instanceof GroupChatFragment) {
                    profileItem.setVisible(true);
                } else {
                    profileItem.setVisible(false);
                }
            }
            if (changeAvatarItem != null) {
                changeAvatarItem.setVisible(false);
            }
            if (clearAvatarItem != null) {
                clearAvatarItem.setVisible(false);
            }
            if (cameraAvatarItem != null) {
                cameraAvatarItem.setVisible(false);
            }
        }catch(Exception e){}
    }

    @Override
    public void finish() {
        // The slide animation is applied after super.finish() so it replaces the default exit
        // transition.
        super.finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public boolean onSupportNavigateUp() {
        handleBack();
        return true;
    }

    @Override
    public void onBackPressed() {
        try {
            // Default back handling runs only when handleBack did not consume the press.
            if(!handleBack()) {
                super.onBackPressed();
            }
        } catch(Exception e) {}
    }

    /**
     * FEATURE_CONTENT_TRANSITIONS has to be requested before super.onCreate and setContentView add
     * content; Android throws if a window feature is requested after that.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.chat_activity_main);
        setupTransitions();
        Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        // Every view lookup sits in this one try block. If one of them throws, the fields after it
        // stay null, and later calls that use them fail inside their own catch blocks.
        try {
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                getSupportActionBar().setTitle(this.getResources().getString(R.string.familychat_title));
            }
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            ActionBar actionBar = getSupportActionBar();
            messagesTitleView = new TextView(this);
            ViewGroup.MarginLayoutParams layoutParams = new ActionBar.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            messagesTitleView.setLayoutParams(layoutParams);
            messagesTitleView.setText(getString(R.string.mensajes));
            messagesTitleView.setTextColor(getResources().getColor(R.color.colorAccent));
            messagesTitleView.setGravity(Gravity.LEFT);
            // Uses system display density to turn 30 dp into pixels, e.g. density 3.0 gives a 90
            // px right margin.
            final float scale = Resources.getSystem().getDisplayMetrics().density;
            layoutParams.rightMargin = (int) (30*scale);
            messagesTitleView.setLayoutParams(layoutParams);
            messagesTitleView.setTextSize(24);
            messagesTitleView.setMaxLines(1);
            messagesTitleView.setEllipsize(TextUtils.TruncateAt.END);

            Typeface face = AppFonts.getTypeface(this);

            messagesTitleView.setTypeface(face);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(messagesTitleView);
            avatarView = (ImageView) toolbar.findViewById(R.id.logoBar);
            titleView = (TextView) toolbar.findViewById(R.id.logoTitle);
            subtitleView = (TextView) toolbar.findViewById(R.id.logoSubTitle);
            actionBar.setDisplayHomeAsUpEnabled(true);
            viewPager = (CustomViewPager) findViewById(R.id.viewpager);
            coordinatorLayout = (CoordinatorLayout) findViewById(R.id.appBase);
            mainLayout = (RelativeLayout) findViewById(R.id.mainBase);
            loadingDialog = new WaitDialog(this, this);
        } catch(Exception e) {}
        setupTabs();
        // Routes the launch intent through onNewIntent, so a share that starts the activity is
        // handled the same way as a share into a running one.
        onNewIntent(getIntent());
    }

    /**
     * The menu can be created after a fragment is already current, so item visibility is applied
     * again once the items exist.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.chat_menu_main, menu);
        profileItem = menu.findItem(R.id.mnuProfile);
        changeAvatarItem = menu.findItem(R.id.mnuChangeAvatar);
        clearAvatarItem = menu.findItem(R.id.mnuClearAvatar);
        cameraAvatarItem = menu.findItem(R.id.mnuCameraAvatar);
        updateMenuItems();
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Only ACTION_SEND with type text/plain is handled. A null EXTRA_TEXT becomes "", and in that
     * case no delivery is scheduled.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String action = intent.getAction();
        String type = intent.getType();
        Bundle bundle = intent.getExtras();
        String chatId = "";
        if (bundle!=null) {
            if (bundle.containsKey("id")) {
                chatId = bundle.getString("id");
            }
        }
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if ("text/plain".equals(type)) {
                try {
                    pendingSharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
                    if (pendingSharedText == null) {
                        pendingSharedText = "";
                    }
                    if (!pendingSharedText.equals("")) {
                        scheduleSharedText();
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            switch (item.getItemId()) {
                // Keyboard hiding sits in its own try block: when nothing has focus,
                // getCurrentFocus() is null and it throws, but back handling still runs.
                case android.R.id.home:
                case R.id.home:
                case R.id.homeAsUp:
                    try {
                        InputMethodManager imm2 = (InputMethodManager) this.getSystemService(Activity.INPUT_METHOD_SERVICE);
                        imm2.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
                    } catch (Exception e) {}
                    handleBack();
                    break;
                case R.id.mnuProfile:
                    showProfileTab();
                    break;
                case R.id.mnuChangeAvatar:
                    if(currentFragment instanceof ChatInfoFragment) {
                        ((ChatInfoFragment) currentFragment).pickAvatarFromGallery();
                    }
                    break;
                case R.id.mnuClearAvatar:
                    if(currentFragment instanceof ChatInfoFragment) {
                        ((ChatInfoFragment) currentFragment).confirmClearAvatar();
                    }
                    break;
                case R.id.mnuCameraAvatar:
                    if(currentFragment instanceof ChatInfoFragment) {
                        ((ChatInfoFragment) currentFragment).takeAvatarPhoto();
                    }
                    break;
                default:
                    return super.onOptionsItemSelected(item);
            }
        } catch(Exception e) {}
        return true;
    }

    /**
     * Drops any pending shared text and its queued delivery, so nothing is sent after the activity
     * leaves the foreground.
     */
    @Override
    public void onPause() {
        try {
            pendingSharedText = "";
            mainHandler.removeCallbacks(deliverSharedTextTask);
        } catch(Exception e){}
        super.onPause();
    }

    /**
     * The image listener is registered only between onStart and onStop, so updates reach this
     * activity only while it is visible.
     */
    @Override
    protected void onStart() {
        super.onStart();
        try {
            ImageCache.addListener(this);
        } catch(Exception localException) {}
    }

    @Override
    protected void onStop() {
        super.onStop();
        try {
            ImageCache.removeListener(this);
        } catch (Exception localException) {
        }
    }
}
