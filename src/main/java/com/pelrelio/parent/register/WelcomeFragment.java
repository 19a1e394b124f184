/*
 * Shows one welcome page whose layout id comes from its arguments and wires whichever optional
 * views that layout has: a scroll view, a mail-sent text, terms and privacy links, and two check
 * boxes. Events go to the WelcomeActions handler given to setListener. Scroll reporting runs only
 * between onResume and onPause. Attaching the scroll listener needs onCreateView to have found the
 * scroll view already. Check states are kept in fields, read through isTermsChecked and
 * isPrivacyChecked, and pushed to the views by the setters.
 */
package com.pelrelio.parent.register;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.CheckedTextView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.pelrelio.blabloo.R;

public class WelcomeFragment extends Fragment {
    private ViewGroup rootView = null;
    /**
     * Set on each resume. While it is true every scroll event is reported; otherwise only changes
     * from lastAtBottom are reported.
     */
    private boolean firstScroll = true;
    private boolean lastAtBottom = false;
    /**
     * Cleared in onPause, so a check that is still queued reports nothing once the page is paused.
     */
    private boolean listening = false;
    private TextView mailSentText = null;
    private ScrollView scrollView = null;
    private CheckedTextView termsCheckBox = null;
    private CheckedTextView privacyCheckBox = null;
    /**
     * These fields hold the check states even when the layout has no check boxes. The click
     * handlers and the setters write them.
     */
    private boolean termsChecked = false;
    private boolean privacyChecked = false;
    //Actions handler
    private WelcomeActions actions = null;

    private ViewTreeObserver.OnScrollChangedListener scrollListener = new ViewTreeObserver.OnScrollChangedListener() {
        @Override
        public void onScrollChanged() {
            try {
                // Reports whether the scroll view has reached its bottom
                if (listening) {
                    View view = scrollView.getChildAt(0);

                    // The bottom counts as reached within 10 px. Example: a child bottom of 2000,
                    // a height of 800 and a scrollY of 1195 give 1990 <= 1995, which is true.
                    boolean atBottom = view.getBottom() - 10 <= scrollView.getHeight() + scrollView.getScrollY();
                    if (actions != null) {
                        if (firstScroll || atBottom != lastAtBottom)
                            actions.onBottomReached(atBottom);
                    }
                    lastAtBottom = atBottom;
                }
            } catch (Exception ex) {
            }
        }
    };

    /**
     * The layout id goes under "layoutid" and the position under "tagid". onCreateView inflates whatever is
     * stored under "layoutid".
     */
    public static WelcomeFragment newInstance(int layoutId, int tagId) {
        WelcomeFragment retValue = new WelcomeFragment();
        Bundle b = new Bundle();
        b.putInt("layoutid", layoutId);
        b.putInt("tagid", tagId);
        retValue.setArguments(b);

        return retValue;
    }

    @Override
    public void onPause() {
        // Stops reporting and detaches the scroll listener; onResume attaches it again.
        super.onPause();
        listening = false;
        try {
            if (scrollView != null) {
                scrollView.getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
            }

        } catch (Exception ex) {

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reset so the first check after resuming is reported even when the bottom state matches
        // the last one seen.
        this.firstScroll = true;
        try {
            if (scrollView != null) {
                scrollView.getViewTreeObserver().addOnScrollChangedListener(scrollListener);
            }

        } catch (Exception ex) {

        }
        listening = true;
        // A page that fits on screen never scrolls, so its initial state is reported once too.
        if (scrollView != null) scrollView.post(new Runnable() { public void run() { scrollListener.onScrollChanged(); } });
    }

    public boolean isPrivacyChecked() {
        return privacyChecked;
    }

    public boolean isTermsChecked() {
        return termsChecked;
    }

    public void setPrivacyChecked(boolean privacyChecked) {
        try {
            // The field is updated even when the layout has no check box, so isPrivacyChecked
            // still returns the value set here.
            this.privacyChecked = privacyChecked;
            if (this.privacyCheckBox != null) {
                this.privacyCheckBox.setChecked(this.privacyChecked);
            }
        } catch (Exception ex) {
        }
    }

    public void setListener(WelcomeActions welcomeActions) {
        this.actions = welcomeActions;
    }

    public void setTermsChecked(boolean termsChecked) {
        try {
            // As with privacy, the field is kept even when there is no check box view.
            this.termsChecked = termsChecked;
            if (this.termsCheckBox != null) {
                this.termsCheckBox.setChecked(this.termsChecked);
            }
        } catch (Exception ex) {
        }
    }

    public void setMailSentVisible(boolean visible) {
        // Does nothing when the layout has no txtMailSend view.
        if (this.mailSentText != null) {
            this.mailSentText.setVisibility((visible ? View.VISIBLE : View.GONE));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // scrollView is only set here, so onResume attaches the scroll listener only if it runs after
        // this method. newInstance always sets "layoutid"; without it, -1 would go to inflate.
        rootView = (ViewGroup) inflater.inflate(getArguments().getInt("layoutid", -1),
                container, false);

        try {
            // A layout without a welcomeBase view leaves scrollView null, and that page reports no
            // scrolling. A view of another type fails the cast and is treated the same way.
            scrollView = ((ScrollView) rootView.findViewById(R.id.welcomeBase));
        } catch (Exception ex) {
            scrollView = null;
        }

        try {
            mailSentText = (TextView) rootView.findViewById(R.id.txtMailSend);
        } catch (Exception e1) {
            mailSentText = null;
        }
        try {
            TextView tv = (TextView) this.rootView.findViewById(R.id.labelTerms);
            if (tv != null) {
                tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            if (actions != null)
                                actions.onTermsClick();
                        } catch (Exception e1) {
                        }
                    }
                });
            }

        } catch (Exception e1) {
        }

        try {
            TextView tv = (TextView) this.rootView.findViewById(R.id.labelPrivacy);
            if (tv != null) {
                tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            if (actions != null)
                                actions.onPrivacyClick();
                        } catch (Exception e1) {
                        }
                    }
                });
            }

        } catch (Exception e1) {
        }


        try {
            termsCheckBox = (CheckedTextView) this.rootView.findViewById(R.id.chTerms);
            if (termsCheckBox != null) {
                termsCheckBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            // Reads the state shown before the click and stores its opposite. The
                            // view's check mark is not changed here; setTermsChecked is what calls
                            // setChecked on it.
                            if (!((CheckedTextView) view).isChecked()) {
                                termsChecked = true;
                            } else {
                                termsChecked = false;
                            }
                            if (actions != null)
                                actions.onCheckChanged();
                        } catch (Exception e1) {
                        }
                    }
                });
            }
        } catch (Exception e1) {
            termsCheckBox = null;
        }
        try {
            privacyCheckBox = (CheckedTextView) this.rootView.findViewById(R.id.chPrivacy);
            if (privacyCheckBox != null) {
                privacyCheckBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            // Same inversion as for terms: the field takes the opposite of the
                            // shown state, and setPrivacyChecked updates the view.
                            if (!((CheckedTextView) view).isChecked()) {
                                privacyChecked = true;
                            } else {
                                privacyChecked = false;
                            }
                            if (actions != null)
                                actions.onCheckChanged();
                        } catch (Exception e1) {
                        }
                    }
                });
            }
        } catch (Exception e1) {
            privacyCheckBox = null;
        }

        return rootView;
    }


}
