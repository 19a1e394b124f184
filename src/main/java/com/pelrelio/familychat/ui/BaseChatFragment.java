package com.pelrelio.familychat.ui;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.pelrelio.familychat.MainChatActivity;

/**
 * Keeps the host's current fragment in step with this one. The host must be a MainChatActivity, or
 * the casts below fail.
 */
public class BaseChatFragment extends Fragment {
    protected boolean chatResumed = false;

    @Override
    public void L0() {
        super.L0();

        // The flag is dropped before the host stops pointing here. Q0 does the same two steps in
        // reverse order.
        chatResumed = false;
        MainChatActivity mainChatActivity = (MainChatActivity) BaseChatFragment.this.p();

        mainChatActivity.setCurrentFragment(null);
    }

    @Override
    public void Q0() {
        super.Q0();

        MainChatActivity mainChatActivity = (MainChatActivity) BaseChatFragment.this.p();
        mainChatActivity.setCurrentFragment(BaseChatFragment.this);

        chatResumed = true;
    }

    public void sendMessage(String message) {

    }

    public boolean isChatResumed() {
        return chatResumed;
    }

    public void loadMessages() {

    }


    @Override
    public void v0(Bundle savedInstanceState) {
        super.v0(savedInstanceState);
        D1(true);
        H().a(new androidx.fragment.app.FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                if (H().f() != 0) {
                    if (H().f() == 0) {
                        BaseChatFragment.this.p().finish();
                    }
                }
            }
        });
    }
}
