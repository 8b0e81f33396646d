package com.jalnolio.common.view;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

/**
 * The base of the app's fragments.
 */
public class BaseFragment extends Fragment {

    /** Closes this fragment: pops the host's back stack, or removes it when it was never stacked. */
    public void popBackStack() {
        if (getActivity() == null) return;
        FragmentManager manager = getActivity().getSupportFragmentManager();
        if (manager.getBackStackEntryCount() > 0) {
            manager.popBackStack();
        } else {
            manager.beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }
}
