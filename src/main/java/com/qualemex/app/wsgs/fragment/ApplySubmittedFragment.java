/*
 * Shows a confirmation read from Var.stageUserInfo when the view is first built: the masked phone
 * number, the current stage name and its date range, and the next stage if there is one.
 */
package com.qualemex.app.wsgs.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qualemex.app.wsgs.R;
import com.qualemex.app.wsgs.core.Var;
import com.qualemex.app.wsgs.models.StageUserInfo;

public class ApplySubmittedFragment extends BaseFragment
{
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        if (view == null)
        {
            view = inflater.inflate(R.layout.apply_submit_layout, container, false);
            // The text is filled in only on the first creation, so later changes to
            // Var.stageUserInfo do not appear in a cached view.
            StageUserInfo info = Var.stageUserInfo;

            TextView phone = view.findViewById(R.id.phone);
            TextView curInfo = view.findViewById(R.id.info);
            TextView time = view.findViewById(R.id.time);
            TextView nextInfo = view.findViewById(R.id.next_info);
            TextView nextTime = view.findViewById(R.id.next_time);

            // Keeps characters 0–2 and 7–10 and masks the rest, so 12345678901 shows as
            // 123****8901. The mobile number needs at least 11 characters.
            phone.setText(info.getMobile().substring(0, 3) + "****" + info.getMobile().substring(7, 11));
            curInfo.setText(info.getStageName());
            time.setText(info.getStartdt() + "~" + info.getEnddt());
            if (info.getNextStageInfo() != null)
            {
                nextTime.setText(info.getNextStageInfo().getStartdt() + "~" + info.getNextStageInfo().getEnddt());
                nextInfo.setText(info.getNextStageInfo().getStageName());
            }
            else
            {
                // INVISIBLE hides the next-stage views but keeps their layout space.
                nextTime.setVisibility(View.INVISIBLE);
                nextInfo.setVisibility(View.INVISIBLE);
            }

        }
        return view;
    }
}
