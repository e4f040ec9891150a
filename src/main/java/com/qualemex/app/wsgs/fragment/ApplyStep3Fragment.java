/*
 * Collects five free-text answers for the third application step and copies them into the host
 * ApplyActivity's mBundle3 when getBundle is called.
 */
package com.qualemex.app.wsgs.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.qualemex.app.wsgs.R;
import com.qualemex.app.wsgs.activity.ApplyActivity;
import com.qualemex.app.wsgs.core.Var;

public class ApplyStep3Fragment extends BaseFragment
{

    private TextView mInfo;

    private EditText mFavouriteSinger;
    private EditText mFavouriteSong;
    private EditText mSingerTalent;
    private EditText mVoteReason;
    private EditText mApplyReason;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        // The cached view from BaseFragment skips the lookups below after the first creation.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        if (view == null)
        {
            view = inflater.inflate(R.layout.apply_step3_layout, container, false);
            mInfo = view.findViewById(R.id.apply_title);
            // Var.stageUserInfo must be set when the view is first built.
            mInfo.setText(getString(R.string.apply_title) + Var.stageUserInfo.getStageName());

            mFavouriteSinger = view.findViewById(R.id.favourite_singer);
            mFavouriteSong = view.findViewById(R.id.favourite_song);
            mSingerTalent = view.findViewById(R.id.singer_talent);
            // mVoteReason is bound to R.id.singer_appearance, and its text is sent as
            // "singerVoteCond".
            mVoteReason = view.findViewById(R.id.singer_appearance);
            mApplyReason = view.findViewById(R.id.apply_reason);
        }
        return view;
    }

    /**
     * Clears mBundle3 and writes all five keys every time, using empty strings for blank fields,
     * so each key is always present. mVoteReason maps to "singerVoteCond" and mApplyReason to
     * "signReason".
     */
    public void getBundle()
    {
        // getBundle reads the EditText fields, so it must be called only after this fragment's
        // view has been created, and the host must be ApplyActivity.
        Bundle temp = ((ApplyActivity) getActivity()).mBundle3;
        temp.clear();
        temp.putString("likeSinger", mFavouriteSinger.getText().toString());
        temp.putString("likeSong", mFavouriteSong.getText().toString());
        temp.putString("singerCond", mSingerTalent.getText().toString());
        temp.putString("singerVoteCond", mVoteReason.getText().toString());
        temp.putString("signReason", mApplyReason.getText().toString());
    }
}
