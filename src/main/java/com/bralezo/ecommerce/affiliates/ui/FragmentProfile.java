/*
 * Profile form that collects name and mail, then, depending on config, either gender with birth
 * year or one multiple-choice question, plus acceptance of contact and commercial terms.
 * onCreateView binds the views. SetupUIVisibilityAndLogic then chooses which sections show and
 * wires the listeners, and SetupUIByUserProfileData pre-fills the form from the stored
 * UserProfile. OK checks only the fields that are not hidden, saves them to the profile, posts
 * them to the backend and pops the fragment; Skip pops the fragment without saving. The fields
 * gender and optionSelected carry the user's choices between the listeners, the validation and the
 * save.
 */
package com.bralezo.ecommerce.affiliates.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.bralezo.ecommerce.affiliates.Analytics;
import com.bralezo.ecommerce.affiliates.R;
import com.bralezo.ecommerce.affiliates.Utils;
import com.bralezo.ecommerce.affiliates.backend.BackEndApi;
import com.bralezo.ecommerce.affiliates.backend.LeadUtil;
import com.bralezo.ecommerce.affiliates.model.UserData;
import com.bralezo.ecommerce.affiliates.model.UserProfile;

import java.util.Calendar;

import org.json.JSONArray;

public class FragmentProfile extends Fragment {

    EditText name;
    EditText mail;
    TextView birthyear;
    LinearLayout birthyearLayout;
    LinearLayout profile_sex_container;
    LinearLayout profile_birthyearContainer;
    LinearLayout profile_question_container;

    RadioButton radioContact;
    RadioButton radioCommercial;

    LinearLayout man;
    LinearLayout woman;
    /**
     * Empty until a gender tile is tapped; it is then "male" or "female".
     */
    String gender = "";

    TextView question;
    RadioButton answer1;
    RadioButton answer2;
    RadioGroup radioGroup;

    /**
     * 1-based index of the chosen answer, where -1 means none; it is stored in the profile as a
     * string.
     */
    int optionSelected = -1;

    @Override
    public void onCreate (Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View view = inflater.inflate(R.layout.fragment_profile, container, false);

        getActivity().findViewById(R.id.toolbar2).setVisibility(View.VISIBLE);
        DrawerLayout drawer = getActivity().findViewById(R.id.drawer_layout);
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        //Initializations
        name = view.findViewById(R.id.profile_name);
        // Restricts the name field to letters.
        Utils.ApplyLetterOnlyFilter(name);

        mail = view.findViewById(R.id.profile_mail);
        birthyear = view.findViewById(R.id.profile_birthyear);
        birthyearLayout = view.findViewById(R.id.profile_birthyearContainer);

        man = view.findViewById(R.id.profile_man);
        woman = view.findViewById(R.id.profile_woman);

        radioContact = view.findViewById(R.id.contact_terms_radio);
        radioCommercial = view.findViewById(R.id.comercial_terms_radio);

        radioGroup = view.findViewById(R.id.radio_group);

        answer1 = view.findViewById(R.id.profile_answer1);
        answer2 = view.findViewById(R.id.profile_answer2);

        //TERMS LINKS
        TextView conditions = view.findViewById(R.id.contact_terms_text);
        conditions.setMovementMethod(LinkMovementMethod.getInstance());

        //Set the listener of clicks
        birthyearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SetUpPickerDialog();
            }
        });

        profile_sex_container = view.findViewById(R.id.profile_sex_container);
        profile_birthyearContainer = view.findViewById(R.id.profile_birthyearContainer);
        profile_question_container = view.findViewById(R.id.profile_question_container);

        // Order matters: visibility is set first, and validation later reads it to decide which
        // fields are required; pre-filling then runs over the configured controls.
        SetupUIVisibilityAndLogic(view);
        SetupUIByUserProfileData(view);

        return view;
    }

    private void SetupUIVisibilityAndLogic(View view) {
        boolean bGender = UserData.Instance().GetConfigOptionBool("PROFILE", "gender");
        String question = UserData.Instance().GetConfigOptionString("PROFILE", "question");

        // Header-only mode: with no gender flag and no question, the birth year, gender and
        // question sections are all hidden, while name, mail and the terms stay.
        if (!bGender && question.isEmpty()) { // Neither gender nor question configured
            profile_birthyearContainer.setVisibility(View.GONE);
            profile_sex_container.setVisibility(View.GONE);
            profile_question_container.setVisibility(View.GONE);
            view.findViewById(R.id.profile_header_only).setVisibility(View.VISIBLE);
            
        } else {
            //GENDER or QUESTION
            profile_birthyearContainer.setVisibility(bGender ? View.VISIBLE : View.GONE);
            profile_sex_container.setVisibility(bGender ? View.VISIBLE : View.GONE);
            profile_question_container.setVisibility(bGender ? View.GONE : View.VISIBLE);
            view.findViewById(R.id.profile_header_only).setVisibility(View.GONE);

            //QUESTION
            if (!bGender) {
                JSONArray answers = (JSONArray)UserData.Instance().GetConfigOption("PROFILE", "answers");
                TextView textQuestion = view.findViewById(R.id.profile_question);
                textQuestion.setText(question);

                //Answers
                for (int i = 0; i < 3; i++) {
                    int id = getResources().getIdentifier("profile_answer" + (i+1), "id", getContext().getPackageName());
                    RadioButton answer = view.findViewById(id);
                    if (i < answers.length()) {
                        answer.setVisibility(View.VISIBLE);
                        final int j = i + 1;
                        answer.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Records the 1-based answer number; tapping the second button
                                // stores 2.
                                optionSelected = j;
                            }
                        });

                        answer.setChecked(false);
                        try {
                            String answerText = answers.getString(i);
                            answer.setText(answerText);
                        } catch (Exception e) {
                            answer.setVisibility(View.GONE);
                        }

                    } else {
                        answer.setVisibility(View.GONE);
                    }
                }

            }
        }

        //CONDITIONS
        TextView contact_terms_text = view.findViewById(R.id.contact_terms_text);
        // Builds anchor tags whose targets come from config and whose labels are fixed,
        // substitutes them into the string resource, and renders the result as HTML so the links
        // can be tapped.
        String part1 = "<a href=" +UserData.Instance().GetConfigOptionString("PROFILE", "gdprPart1") + ">"+ "parte 1" + "</a>";
        String part2 = "<a href=" +UserData.Instance().GetConfigOptionString("PROFILE", "gdprPart2") + ">"+ "parte 2" + "</a>";
        String terms = String.format(getString(R.string.contact_terms_button), part1, part2);
        contact_terms_text.setText(Html.fromHtml(terms));
        contact_terms_text.setMovementMethod(LinkMovementMethod.getInstance());


        TextView comercial_terms_text = view.findViewById(R.id.comercial_terms_text);
        String comercialInfo = UserData.Instance().GetConfigOptionString("PROFILE", "comercialInfo");
        // The commercial-information text from config is formatted into its string resource and
        // rendered as HTML, but without a link movement method.
        String comerciaText = String.format(getString(R.string.comercial_terms_button), comercialInfo);
        comercial_terms_text.setText(Html.fromHtml(comerciaText));

        //Set the listener of clicks
        man.setBackground(null);
        woman.setBackground(null);

        // Tapping a tile highlights it with rounded_square, clears the other tile's background and
        // records the gender string.
        man.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                man.setBackground(getResources().getDrawable(R.drawable.rounded_square));
                woman.setBackground(null);
                gender = "male";

                // UpdateQuestion clears whatever button is checked in radioGroup.
                UpdateQuestion(1);
            }
        });
        woman.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                woman.setBackground(getResources().getDrawable(R.drawable.rounded_square));
                man.setBackground(null);
                gender = "female";

                UpdateQuestion(2);
            }
        });

        View button_ok = view.findViewById(R.id.profile_button_ok);
        // The buttons are optional in the layout; a listener is attached only when the view
        // exists.
        if (button_ok != null) {
            button_ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Saves and closes only when validation passes; otherwise AllDataIsCorrect has
                    // already shown a toast and the form stays open.
                    if (AllDataIsCorrect()) {
                        SaveProfile();
                        RemoveFragmentFromStack();
                    }
                }
            });
        }

        View button_skip = view.findViewById(R.id.profile_button_skip);
        if (button_skip != null) {
            button_skip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    RemoveFragmentFromStack();
                    Analytics.ClickSkipProfile();
                }
            });
        }
    }

    private void SetupUIByUserProfileData(View view) {
        // Installs the keyboard-hiding touch listeners across the whole view tree.
        SetUpUIToHideSoftKeyboard(view,getActivity());

        //Initialize values if they are already set
        UserProfile userProfile = UserData.Instance().getProfile();
        // Only non-empty stored values overwrite the fields, so layout defaults remain for
        // anything not yet saved.
        if (!userProfile.getProperty("name").isEmpty()) {
            name.setText(userProfile.getProperty("name"));
        }

        if (!userProfile.getProperty("mail").isEmpty()) {
            mail.setText(userProfile.getProperty("mail"));
        }
        // The terms checkboxes are restored only after a completed save, so before the first save
        // they keep their layout state.
        if (userProfile.getBoolProperty("completed_profile") && userProfile.AcceptedContactConditions())
            radioContact.setChecked(true);
        if (userProfile.getBoolProperty("completed_profile") && userProfile.AcceptedCommercialConditions())
            radioCommercial.setChecked(true);

        // Any stored non-empty value other than "male" highlights the woman tile.
        gender = userProfile.getProperty("gender");
        if (!gender.isEmpty()) {
            if (gender.equals("male"))
                man.setBackground(getResources().getDrawable(R.drawable.rounded_square));
            else
                woman.setBackground(getResources().getDrawable(R.drawable.rounded_square));
        }

        if (!userProfile.getProperty("birth_year").isEmpty()) {
            birthyear.setText(userProfile.getProperty("birth_year"));
        }

        // An empty stored value maps to -1, meaning no answer; a stored "2" checks
        // profile_answer2.
        optionSelected = Integer.parseInt(userProfile.getProperty("option_selected").isEmpty() ? "-1" : userProfile.getProperty("option_selected"));
        if (optionSelected != -1) {
            int id = getResources().getIdentifier("profile_answer" + optionSelected, "id", getContext().getPackageName());
            RadioButton answer = view.findViewById(id);
            answer.setChecked(true);
        }
    }

    private void SetUpPickerDialog() {
        // The picker spans the last 100 years up to the current one and opens 18 years back.
        int currentYear = Calendar.getInstance().get(Calendar.YEAR);
        final NumberPicker numberPicker  = new NumberPicker(getActivity());
        numberPicker.setMinValue(currentYear - 100);
        numberPicker.setMaxValue(currentYear);
        numberPicker.setValue(currentYear - 18);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(numberPicker);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Only OK writes the chosen year; Cancel leaves the field as it was.
                birthyear.setText(numberPicker.getValue() + "");
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });

        AlertDialog ad = builder.create();
        ad.show();
    }

    /**
     * Checks run in a fixed order and the first failure picks the toast message. Each field is
     * required only when it is not GONE, except the question, which is required only when VISIBLE.
     */
    private boolean AllDataIsCorrect() {
        boolean dataIsCorrect = true;
        String msg = "";

        // The mail is lower-cased before it is checked, but SaveProfile stores the text as typed.
        String mailValue = mail.getText().toString().toLowerCase();
        if (mail.getVisibility() != View.GONE && (mailValue.isEmpty() || !Utils.CheckEmail(mailValue))) {
            msg = getString(R.string.profile_mail_incorrect);
            dataIsCorrect = false;
        }
        else if ((name.getVisibility() != View.GONE && name.getText().toString().isEmpty()) || (profile_sex_container.getVisibility() != View.GONE && gender.isEmpty())  || (profile_birthyearContainer.getVisibility() != View.GONE && birthyear.getText().toString().isEmpty()) ) {
            msg = getString(R.string.profile_missing_data);
            dataIsCorrect = false;
        }
        else if (profile_question_container.getVisibility() == View.VISIBLE && optionSelected == -1) {
            msg = getString(R.string.profile_missing_data);
            dataIsCorrect = false;
        }
        else if (radioContact.getVisibility() != View.GONE && !radioContact.isChecked()) {
            msg = getString(R.string.profile_terms_not_accepted);
            dataIsCorrect = false;
        }
        else if (radioCommercial.getVisibility() != View.GONE && !radioCommercial.isChecked()) {
            msg = getString(R.string.profile_terms_not_accepted);
            dataIsCorrect = false;
        }


        if (!dataIsCorrect) {
            Toast toast = Toast.makeText(getContext(), msg,Toast.LENGTH_SHORT);
            toast.show();
        }
        return dataIsCorrect;
    }

    private void SaveProfile() {
        UserProfile userProfile = UserData.Instance().getProfile();
        // Every field is written, including those in hidden sections, and completed_profile is set
        // true; on the next visit that flag lets the form restore the terms checkboxes.
        userProfile.setProperty("name", name.getText().toString());
        userProfile.setProperty("mail", mail.getText().toString());
        userProfile.setProperty("option_selected", optionSelected + "");
        userProfile.setProperty("gender", gender);
        userProfile.setProperty("birth_year", birthyear.getText().toString());
        userProfile.setProperty("conditions", radioContact.isChecked());
        userProfile.setProperty("comercial_conditions", radioCommercial.isChecked());
        userProfile.setProperty("completed_profile", true);
        // The EmailConfirmed event fires only while the profile's "posted" flag is false, and it
        // is checked before PostUserProfile runs.
        if (!userProfile.getBoolProperty("posted"))
            Analytics.EmailConfirmed();
        userProfile.PostUserProfile();
        //Post or update our own lead
        LeadUtil.PostLead(getActivity());
        Utils.PostTestsResults(getActivity());

        // When a question is configured, the mail and the chosen answer are also posted off the UI
        // thread through AsyncTask's shared executor.
        if (!UserData.Instance().GetConfigOptionString("PROFILE", "question").isEmpty())
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    BackEndApi.PostAppData(Utils.GetMailAndProfileAnswer(), "Profile");
                }
            });
    }

    private void RemoveFragmentFromStack() {
        FragmentManager fragmentManager = getFragmentManager();
        // Pops the top back-stack entry to return to the previous screen.
        fragmentManager.popBackStack();
    }

    private void SetUpUIToHideSoftKeyboard(View view, final Activity activity) {
        // Set up touch listener for non-text box views to hide keyboard.
        if (!(view instanceof EditText)) {
            view.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    Utils.HideSoftKeyboard(activity);
                    return false;
                }
            });
        }
        //If a layout container, iterate over children and set up the touch listener
        if (view instanceof ViewGroup) {
            // Recurses into every child, so nested containers and their views are covered too.
            for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++) {
                View innerView = ((ViewGroup)view).getChildAt(i);
                SetUpUIToHideSoftKeyboard(innerView, activity);
            }
        }
    }

    private void UpdateQuestion(int option)
    {
        radioGroup.clearCheck();
    }

}
