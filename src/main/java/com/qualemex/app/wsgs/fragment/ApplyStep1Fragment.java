/*
 * Collects the applicant's personal details for the first application step, using picker dialogs
 * for sex, birth date, country, native place, address and ID type, and free text for the rest. On
 * first creation it loads province, city and country lists from the app's JSON assets, then
 * inflates the layout, fills the fixed option lists and wires the pickers in initView, which needs
 * those lists already filled. Picker callbacks keep coded values (sex, cardType) and the last
 * birth date in fields and update the shown text. getBundle later copies all of it into the
 * hosting ApplyActivity's bundle, adding guardian fields only for an applicant not judged adult.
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
import com.bigkoo.pickerview.OptionsPickerView;
import com.bigkoo.pickerview.TimePickerView;

import java.io.IOException;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApplyStep1Fragment extends BaseFragment {

    private View mSexLayout;
    private View mBirthLayout;
    private View mCountryLayout;
    private View mPlaceLayout;
    private View mCardTypeLayout;
    private View mAddressLayout;
    private View mGuardianView;

    private TextView mInfo;
    private EditText mNameTextView;
    private TextView mSexTextView;
    private TextView mBirthTextView;
    private EditText mAgeTextView;
    private TextView mCountryTextView;
    private TextView mPlaceTextView;
    private EditText mPhoneTextView;
    private TextView mCardTypeTextView;
    private EditText mCardNumTextView;
    private EditText mCompanyTextView;
    private EditText mSchoolTextView;
    private TextView mAddressTextView;
    private EditText mGuardianNameTextView;
    private EditText mGuardianCardNumTextView;
    private EditText mGuardianRelationTextView;


    /**
     * Picker position is the code: index 0 is stored as sex "1", index 1 as "2".
     */
    private ArrayList<String> sexItems = new ArrayList<>();
    private ArrayList<String> cardTypeItems = new ArrayList<>();
    private ArrayList<String> countryItems = new ArrayList<>();
    private ArrayList<String> provinceItems = new ArrayList<>();
    private ArrayList<String> otherItems = new ArrayList<>();
    /**
     * Parallel to provinceItems: entry i holds the city names of province i, which the two-level
     * pickers rely on.
     */
    private ArrayList<ArrayList<String>> cityItems = new ArrayList<ArrayList<String>>();
    /**
     * True once the chosen birth date is at least 18 years back; it stays false until a date is
     * picked, so guardian fields are sent by default.
     */
    private boolean isGrowUp = false;

    /**
     * Stays empty if the user never opens the sex picker.
     */
    private String sex = "";
    /**
     * Defaults to "1", matching the first ID type, which is also what the picker yields for
     * position 0.
     */
    private String cardType = "1";

    /**
     * Last picked birth date, reused to open the date picker on the previous choice.
     */
    private Date lastDate;

    private JSONArray mCityJson;
    private JSONArray mCountryJson;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View cacheView = super.onCreateView(inflater, container, savedInstanceState);
        // Everything below runs only when the superclass returns no view, so a reused view is
        // returned without appending the option lists a second time.
        if (cacheView == null) {
            // Must run before initView, which reads countryItems.get(0) and needs at least one
            // country loaded.
            initJsonData();
            View v = inflater.inflate(R.layout.apply_step1_layout, container, false);
            mInfo = v.findViewById(R.id.apply_title);
            mInfo.setText(getString(R.string.apply_title) + Var.stageUserInfo.getStageName());
            mNameTextView = v.findViewById(R.id.name_edit_text);
            mSexTextView = v.findViewById(R.id.sex_edit_text);
            mBirthTextView = v.findViewById(R.id.bith_edit_text);
            mAgeTextView = v.findViewById(R.id.age_edit_text);
            mCountryTextView = v.findViewById(R.id.country_edit_text);
            mPlaceTextView = v.findViewById(R.id.place_edit_text);
            mPhoneTextView = v.findViewById(R.id.phone_edit_text);
            mCardTypeTextView = v.findViewById(R.id.id_type_edit_text);
            mCardNumTextView = v.findViewById(R.id.id_edit_text);
            mGuardianView = v.findViewById(R.id.guardian_layout);
            mGuardianNameTextView = v.findViewById(R.id.guardian_name_edit_text);
            mGuardianRelationTextView = v.findViewById(R.id.guardian_type_edit_text);
            mGuardianCardNumTextView = v.findViewById(R.id.guardian_type__edit_text);
            mCompanyTextView = v.findViewById(R.id.company_edit_text);
            mSchoolTextView = v.findViewById(R.id.school_edit_text);
            mAddressTextView = v.findViewById(R.id.live_place_edit_text);

            mSexLayout = v.findViewById(R.id.sex_layout);
            mBirthLayout = v.findViewById(R.id.bith_layout);
            mCountryLayout = v.findViewById(R.id.country_layout);
            mPlaceLayout = v.findViewById(R.id.place_layout);
            mCardTypeLayout = v.findViewById(R.id.id_type_layout);
            mAddressLayout = v.findViewById(R.id.live_place_layout);

            // Order matters: the selected position is turned into the sex code in the picker
            // callback.
            sexItems.add("男");
            sexItems.add("女");

            // The stored cardType is position plus one, so reordering these changes the codes
            // sent.
            cardTypeItems.add("身份证");
            cardTypeItems.add("军官证");
            cardTypeItems.add("护照");
            cardTypeItems.add("港澳通行证");
            cardTypeItems.add("台湾通行证");

            // Single choice offered as native place whenever the selected country is not the first
            // one.
            otherItems.add("其他");
            initView();
            cacheView = v;
        }
        return cacheView;
    }

    private void initView() {
        mSexLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ApplyActivity) getActivity()).hideInput();
                OptionsPickerView opView = new OptionsPickerView(getActivity());
                opView.setPicker(sexItems);
                opView.setCyclic(false);
                opView.setOnoptionsSelectListener(new OptionsPickerView.OnOptionsSelectListener() {
                    @Override
                    public void onOptionsSelect(int options1, int option2, int options3) {
                        // Maps position 0 to "1" and any other position to "2".
                        sex = options1 == 0 ? "1" : "2";
                        mSexTextView.setText(sexItems.get(options1));
                    }
                });
                opView.show();
            }
        });
        mBirthLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ApplyActivity) getActivity()).hideInput();
                TimePickerView pvTime = new TimePickerView(getActivity(), TimePickerView.Type.YEAR_MONTH_DAY);

                Calendar calendar = Calendar.getInstance();
                // Allows birth years from 100 years ago up to the current year.
                pvTime.setRange(calendar.get(Calendar.YEAR) - 100, calendar.get(Calendar.YEAR));
                if (lastDate != null) {
                    pvTime.setTime(lastDate);
                } else {
                    pvTime.setTime(new Date());
                }
                pvTime.setCyclic(false);
                pvTime.setCancelable(true);
                pvTime.setOnTimeSelectListener(new TimePickerView.OnTimeSelectListener() {
                    @Override
                    public void onTimeSelect(Date date) {
                        lastDate = date;
                        // Shows the guardian section only for an applicant who is not yet an adult
                        // by isGrow's rule.
                        isGrowUp = isGrow(date);
                        mGuardianView.setVisibility(isGrowUp ? View.GONE : View.VISIBLE);
                        mBirthTextView.setText(getTime(date));
                        // getAge is declared to throw Exception, so a failure leaves the age field
                        // unchanged instead of aborting the callback.
                        try {
                            mAgeTextView.setText(getAge(lastDate) + "岁");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                pvTime.show();
            }
        });

        // The first country from country.json is the default, and it is the only one with province
        // and city data.
        mCountryTextView.setText(countryItems.get(0));
        mCountryLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ApplyActivity) getActivity()).hideInput();
                final OptionsPickerView opView = new OptionsPickerView(getActivity());
                opView.setPicker(countryItems);
                opView.setCyclic(false);
                opView.setOnoptionsSelectListener(new OptionsPickerView.OnOptionsSelectListener() {
                    @Override
                    public void onOptionsSelect(int options1, int option2, int options3) {
                        mCountryTextView.setText(countryItems.get(options1));
                        // Choosing any country other than the first overwrites the native place
                        // with the single fallback option; choosing the first leaves the current
                        // place text as it was.
                        if (options1 != 0) {
                            mPlaceTextView.setText(otherItems.get(0));
                        }
                    }
                });
                opView.show();
            }
        });
        mPlaceLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ApplyActivity) getActivity()).hideInput();
                // Decides the picker by comparing the shown country text with the first country: a
                // mismatch offers only the fallback option and returns early.
                if (!countryItems.get(0).equals(mCountryTextView.getText().toString())) {
                    OptionsPickerView opView = new OptionsPickerView(getActivity());
                    opView.setPicker(otherItems);
                    opView.setCyclic(false);
                    opView.setOnoptionsSelectListener(new OptionsPickerView.OnOptionsSelectListener() {
                        @Override
                        public void onOptionsSelect(int options1, int option2, int options3) {
                            mPlaceTextView.setText(otherItems.get(0));
                        }
                    });
                    opView.show();
                    return;
                }

                //条件选择器
                OptionsPickerView pNativeView = new OptionsPickerView(getActivity());
                //二级联动效果
                pNativeView.setPicker(provinceItems, cityItems, true);
                pNativeView.setCyclic(false);
                pNativeView.setOnoptionsSelectListener(new OptionsPickerView.OnOptionsSelectListener() {
                    @Override
                    public void onOptionsSelect(int options1, int option2, int options3) {
                        // Stores the place as province name, a space, then city name.
                        mPlaceTextView.setText(provinceItems.get(options1) + " " + cityItems.get(options1).get(option2));
                    }
                });
                pNativeView.show();
            }
        });
        mAddressLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ApplyActivity) getActivity()).hideInput();
                OptionsPickerView pNativeView = new OptionsPickerView(getActivity());
                pNativeView.setPicker(provinceItems, cityItems, true);
                pNativeView.setCyclic(false);
                pNativeView.setOnoptionsSelectListener(new OptionsPickerView.OnOptionsSelectListener() {
                    @Override
                    public void onOptionsSelect(int options1, int option2, int options3) {
                        mAddressTextView.setText(provinceItems.get(options1) + " " + cityItems.get(options1).get(option2));
                    }
                });
                pNativeView.show();
            }
        });
        mCardTypeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OptionsPickerView opView = new OptionsPickerView(getActivity());
                opView.setPicker(cardTypeItems);
                opView.setCyclic(false);
                opView.setOnoptionsSelectListener(new OptionsPickerView.OnOptionsSelectListener() {
                    @Override
                    public void onOptionsSelect(int options1, int option2, int options3) {
                        // For example, the third entry (position 2) becomes cardType "3".
                        cardType = (options1 + 1) + "";
                        mCardTypeTextView.setText(cardTypeItems.get(options1));
                    }
                });
                opView.show();
            }
        });
    }

    /**
     * Formats the date as year-month-day with dashes, which is the text later sent under the "age"
     * key.
     */
    public static String getTime(Date date) {//可根据需要自行截取数据显示
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        return format.format(date);
    }

    /**
     * Treats the person as adult when the same calendar day 18 years after the birth date lies
     * strictly before the current moment. For a birth on day D of month M in year Y, the date
     * built is D/M/(Y+18). Returns false if parsing fails.
     */
    public static boolean isGrow(Date cardTime) {
        boolean flag = false;
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
        try {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(cardTime);
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH);
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            // Calendar.MONTH is zero-based; pad to match yyyyMMdd
            Date adultDate = df.parse(String.format(Locale.US, "%04d%02d%02d", year + 18, month + 1, day));
            // SimpleDateFormat is lenient by default, so a 29 February birth in a year whose
            // plus-18 counterpart is not a leap year parses as 1 March.
            flag = adultDate.before(new Date(System.currentTimeMillis()));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return flag;
    }

    /**
     * Copies the form into the activity's shared bundle, using the coded sex and cardType values
     * and the shown text for everything else.
     */
    public void getBundle() {
        Bundle b = ((ApplyActivity) getActivity()).mBundle1;
        // Clearing first drops guardian keys left from an earlier call in which the applicant was
        // a minor.
        b.clear();
        b.putString("cnname", mNameTextView.getText().toString());
        b.putString("sex", sex);
        b.putString("mobile", mPhoneTextView.getText().toString());
        // The "age" key carries the formatted birth date, not the computed age.
        b.putString("age", mBirthTextView.getText().toString());
        b.putString("country", mCountryTextView.getText().toString());
        b.putString("nativePlace", mPlaceTextView.getText().toString());
        b.putString("cardType", cardType);
        b.putString("cardNum", mCardNumTextView.getText().toString());
        b.putString("jobCompany", mCompanyTextView.getText().toString());
        b.putString("school", mSchoolTextView.getText().toString());
        b.putString("address", mAddressTextView.getText().toString());
        // Guardian keys are written only for a minor, with the guardian ID type fixed to "1", the
        // first ID type.
        if (!isGrowUp) {
            b.putString("guardianRelate", mGuardianRelationTextView.getText().toString());
            b.putString("guardianName", mGuardianNameTextView.getText().toString());
            b.putString("guardianCardType", "1");
            b.putString("guardianCardNum", mGuardianCardNumTextView.getText().toString());
        }
        // Also updates the global stage user record with the entered phone number.
        Var.stageUserInfo.setMobile(mPhoneTextView.getText().toString());
    }

    /**
     * Computes completed years as the difference of calendar years, minus one if this year's
     * birthday has not yet come. Month and day are read from today first, then the same Calendar
     * is reset to the birth date.
     */
    public static int getAge(Date birthDay) throws Exception {
        Calendar cal = Calendar.getInstance();
        int yearNow = cal.get(Calendar.YEAR);
        int monthNow = cal.get(Calendar.MONTH);
        int dayOfMonthNow = cal.get(Calendar.DAY_OF_MONTH);
        cal.setTime(birthDay);
        int yearBirth = cal.get(Calendar.YEAR);
        int monthBirth = cal.get(Calendar.MONTH);
        int dayOfMonthBirth = cal.get(Calendar.DAY_OF_MONTH);
        int age = yearNow - yearBirth;
        // Example with zero-based months: now is month 3 day 10, birth is month 5 day 1, so the
        // year difference drops by one; with birth month 3 day 12 it also drops, while birth month
        // 3 day 10 keeps it.
        if (monthNow <= monthBirth) {
            if (monthNow == monthBirth) {
                if (dayOfMonthNow < dayOfMonthBirth) {
                    age--;
                }
            } else {
                age--;
            }
        }
        return age;
    }

    /**
     * Reads two asset files into the picker lists: city.json into the parallel province and city
     * lists, and country.json into countryItems. Each file is in its own try block, so a failure
     * in one still lets the other load.
     */
    private void initJsonData() {
        try {

            InputStream is = getActivity().getAssets().open("city.json");
            int len = -1;
            byte[] buf = new byte[1024];
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            while ((len = is.read(buf)) != -1) {
                // Collect the raw bytes and decode once, so no UTF-8 character is split.
                bytes.write(buf, 0, len);
            }
            is.close();
            // Each element is expected to be an object with a "name" and a "city" array of objects
            // that also have a "name".
            mCityJson = new JSONArray(bytes.toString("utf-8"));
            for (int i = 0; i < mCityJson.length(); i++) {
                JSONObject obj = mCityJson.getJSONObject(i);
                provinceItems.add(obj.getString("name"));
                JSONArray array = obj.getJSONArray("city");
                ArrayList<String> citys = new ArrayList<>();
                for (int j = 0; j < array.length(); j++) {
                    citys.add(array.getJSONObject(j).getString("name"));
                }
                // Added at the same index as its province name, keeping the two lists aligned.
                cityItems.add(citys);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {

            InputStream is = getActivity().getAssets().open("country.json");
            int len = -1;
            byte[] buf = new byte[1024];
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            while ((len = is.read(buf)) != -1) {
                bytes.write(buf, 0, len);
            }
            is.close();
            mCountryJson = new JSONArray(bytes.toString("utf-8"));
            for (int i = 0; i < mCountryJson.length(); i++) {
                // country.json is expected to be a flat array of strings, the first one being the
                // country that has province data.
                countryItems.add(mCountryJson.getString(i));
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
