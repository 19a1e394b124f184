/*
 * Base fragment for chat screens: while resumed it registers itself as the host MainChatActivity's
 * current fragment and sets chatResumed, and it finishes the activity when the fragment manager's
 * back stack empties. sendMessage and loadMessages do nothing here and are meant to be overridden.
 * Subclasses that override the lifecycle methods must call through to super, or the host link, the
 * flag and the back-stack listener go stale.
 */
package com.pelrelio.familychat.ui;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.pelrelio.familychat.MainChatActivity;

public class BaseChatFragment extends Fragment {
    /**
     * Subclasses read this to decide whether to notify their adapters; it is true only between
     * onResume and onPause.
     */
    protected boolean chatResumed = false;
    private androidx.fragment.app.FragmentManager.OnBackStackChangedListener backStackListener;

    @Override
    public void onPause() {
        super.onPause();

        // The flag is dropped before the host stops pointing here. onResume does the same two steps in
        // reverse order.
        chatResumed = false;
        // The cast requires a MainChatActivity host; any other activity type throws
        // ClassCastException here and in onResume.
        MainChatActivity mainChatActivity = (MainChatActivity) BaseChatFragment.this.getActivity();

        mainChatActivity.setCurrentFragment(null);
    }

    @Override
    public void onResume() {
        super.onResume();

        MainChatActivity mainChatActivity = (MainChatActivity) BaseChatFragment.this.getActivity();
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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Called on every back stack change; the activity finishes once the count reaches 0, for
        // example after the last entry is popped.
        backStackListener = new androidx.fragment.app.FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                if (getFragmentManager().getBackStackEntryCount() == 0) {
                    BaseChatFragment.this.getActivity().finish();
                }
            }
        };
        getFragmentManager().addOnBackStackChangedListener(backStackListener);
    }

    @Override
    public void onDestroy() {
        // Unregistered before super.onDestroy so the fragment manager stops calling a listener
        // that points at this destroyed fragment.
        getFragmentManager().removeOnBackStackChangedListener(backStackListener);
        super.onDestroy();
    }
}
