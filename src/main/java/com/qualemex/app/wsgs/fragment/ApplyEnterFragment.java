/*
 * Shows the entry screen of the application flow, where one button sends the user on to the first
 * form step. It inflates the layout only when the superclass hands back no view, and otherwise
 * returns that view unchanged.
 */
package com.qualemex.app.wsgs.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.qualemex.app.wsgs.R;
import com.qualemex.app.wsgs.activity.ApplyActivity;

public class ApplyEnterFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View cacheView = super.onCreateView(inflater, container, savedInstanceState);
        if (cacheView == null) {
            View v = inflater.inflate(R.layout.apply_enter_layout, container, false);
            // The cast assumes the hosting activity is always an ApplyActivity, which performs the
            // actual switch to the step-one fragment.
            v.findViewById(R.id.apply_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((ApplyActivity) getActivity()).goToStep1Fragment();
                }
            });
            cacheView = v;
        }
        return cacheView;
    }
}
