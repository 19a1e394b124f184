/*
 * Supplies ten welcome pages to a ViewPager. Each page is a WelcomeFragment built from a fixed
 * layout for its position and given the shared WelcomeActions handler. Fragments are kept in a map
 * by position, so getItem returns the same instance each time it is asked. Under
 * BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT only the visible page is resumed, so only that page has
 * its scroll listener attached.
 */
package com.pelrelio.parent.register;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.pelrelio.blabloo.R;

import java.util.HashMap;
import java.util.Map;

public class WelcomePagerAdapter extends FragmentPagerAdapter {
    private Map<Integer, WelcomeFragment> fragments = new HashMap<Integer, WelcomeFragment>();
    private WelcomeActions actions = null;

    public WelcomePagerAdapter(FragmentManager fm, WelcomeActions wa) {
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        actions = wa;
    }

    @Override
    public int getCount() {
        // Must stay in step with the cases in getItem, which cover positions 0 to 9.
        return 10;
    }

    @Override
    public Fragment getItem(int position) {
        // The position is passed as the fragment's tag id.
        WelcomeFragment retValue = null;
        try {
            if (fragments.containsKey(position)) {
                return fragments.get(position);
            }
            // The page order is set by this switch, and layout names do not follow position
            // numbers: position 1 uses welcome_fragment02a and position 2 uses welcome_fragment01.
            // A position outside 0–9 matches no case, so null is stored in the map and returned.
            switch (position) {
                case 0:
                    retValue = WelcomeFragment.newInstance(R.layout.welcome_fragment00, position);
                    retValue.setListener(actions);
                    break;
                case 1:
                    retValue = WelcomeFragment.newInstance(R.layout.welcome_fragment02a, position);
                    retValue.setListener(actions);

                    break;
                case 2:
                    retValue = WelcomeFragment.newInstance(R.layout.welcome_fragment01, position);
                    retValue.setListener(actions);

                    break;
                case 3:
                    retValue = WelcomeFragment.newInstance(R.layout.welcome_fragment02, position);
                    retValue.setListener(actions);
                    break;
                case 4:
                    retValue = WelcomeFragment.newInstance(R.layout.welcome_fragment03, position);
                    retValue.setListener(actions);
                    break;
                case 5:
                    retValue = WelcomeFragment.newInstance(R.layout.welcome_fragment05, position);
                    retValue.setListener(actions);
                    break;
                case 6:
                    retValue = WelcomeFragment.newInstance(R.layout.welcome_fragment06, position);
                    retValue.setListener(actions);
                    break;
                case 7:
                    retValue = WelcomeFragment.newInstance(R.layout.welcome_fragment00_carga, position);
                    retValue.setListener(actions);
                    break;
                case 8:
                    retValue = WelcomeFragment.newInstance(R.layout.welcome_fragment07, position);
                    retValue.setListener(actions);
                    break;
                case 9:
                    retValue = WelcomeFragment.newInstance(R.layout.welcome_fragment08, position);
                    retValue.setListener(actions);
                    break;

            }
            fragments.put(position, retValue);

        } catch (Exception e1) {
            retValue = null;
        }
        return retValue;
    }
}
