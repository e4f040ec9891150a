/*
 * Caches the first view a subclass builds so later onCreateView calls reuse it. Subclasses call
 * super and inflate only when it returns null.
 */
package com.qualemex.app.wsgs.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class BaseFragment extends Fragment
{
    private View mCachedView;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        // The first call returns null, which tells the subclass to inflate.
        if (mCachedView != null)
        {
            ViewGroup parent = (ViewGroup) mCachedView.getParent();
            if (parent != null)
            {
                // A view that still has a parent cannot be attached again, so it is detached from
                // the old container first.
                parent.removeView(mCachedView);
            }
        }

        return mCachedView;
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // The view is stored after the subclass's onCreateView has returned it.
        mCachedView = view;
    }
}
