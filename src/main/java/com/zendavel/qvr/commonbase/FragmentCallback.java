/*
 * Interface with two callbacks: one receives the fragment being switched from; the other takes no
 * arguments.
 */
package com.zendavel.qvr.commonbase;

import androidx.fragment.app.Fragment;

public interface FragmentCallback
{
    void onSwitchChildFragment(Fragment fromFragment);

    void backToMainFragment();
}
