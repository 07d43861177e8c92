/*
 * Runs the phone-confirmation step of registration. It shows a row of single-digit boxes sized to
 * the expected code length and a countdown that ends in a change-phone link. When the code is
 * marked expired, it shows a phone-entry form in place of the boxes. User name, phone, confirm
 * type, code length, remaining seconds and the expired flag live in the AppPreferences singleton,
 * so setArguments, onViewCreated and the view-model observers all render through showPhoneStage
 * from the same stored values. Typed or pasted digits go through submitCodeConfirm to the view
 * model. A submitted phone goes through requestCode, and its result restores the code stage and
 * restarts the countdown. Connectivity broadcasts, received between onResume and onPause, gate
 * phone submission.
 */
package ru.quavinia.android.ui.login_phased;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.lifecycle.ViewModelProviders;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import ru.quavinia.android.Injection;
import ru.quavinia.android.api.vo.ConfirmPhoneError;
import ru.quavinia.android.firebase.AnalyticsUtils;
import ru.quavinia.android.ui.common.ProgressFragment;
import ru.quavinia.android.ui.feedback.FeedbackCategoriesUnauthActivity;
import ru.quavinia.android.ui.login_phased.models.SubmitStageViewModel;
import ru.quavinia.android.utils.ActivityUtils;
import ru.quavinia.android.utils.AndroidUtils;
import ru.quavinia.android.utils.AppPreferences;
import ru.quavinia.android.utils.ToastHelper;
import ru.quavinia.android.utils.broadcast.RxReceivers;
import ru.quavinia.android.utils.network.ConnectionUtil;
import ru.quavinia.android.vo.ConfirmPhoneInfo;
import ru.quavinia.dating.R;

public class CodeConfirmFragment extends ProgressFragment {


    private static final String TAG = CodeConfirmFragment.class.toString();
    TextView timerView;
    TextView changePhoneView;
    TextView codeErrorView;
    TextView phoneErrorView;
    TextView titleView;
    TextView descriptionView;
    TextView phoneView;
    LinearLayout codeLayout;
    ArrayList<EditText> codeEditTexts = new ArrayList<>();
    EditText phoneEditText;
    View supportView;
    Timer timer;
    /**
     * Countdown length in seconds; 180 until a server timeout replaces it in the phone-submit or
     * code-status observer.
     */
    int timerDuration = 180;
    /**
     * Shared between the timer task, which decrements it on the Timer thread, and timerHandler,
     * which displays and persists it.
     */
    int secondsLeft = timerDuration;
    AppPreferences prefs;

    private CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Stays false until observeNetworkChanges receives a connectivity broadcast; validatePhone
     * refuses to submit while it is false.
     */
    private boolean isNetworkConnected;
    SubmitStageViewModel viewModel;
    Button getCodeButton;
    /**
     * Set to true only when a phone-submit error reports the number as blocked; the flag is handed
     * to the view model with each later submitPhone.
     */
    boolean phoneBlocked = false;
    ConstraintLayout codeConfirmLayout;
    ConstraintLayout enterPhoneLayout;

    /**
     * Receives one message per timer tick, on the looper of the thread that created the fragment,
     * so the views are touched there rather than on the Timer thread. A "timerText" key means the
     * countdown continues and a "status" of DONE means it has ended.
     */
    @SuppressLint("HandlerLeak")
    final Handler timerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            String textValue = bundle.getString("timerText");
            String state = bundle.getString("status");
            // The label shows the shared secondsLeft field; the string in the bundle only signals
            // that a tick happened.
            if (textValue != null) {
                // обновляем TextView
                timerView.setText(String.valueOf(secondsLeft));
            }
            // At DONE the countdown label is swapped for the change-phone link, which calls
            // resendCode.
            if (state != null && state.equals("DONE")) {
                timerView.setVisibility(View.GONE);
                changePhoneView.setVisibility(View.VISIBLE);
            }
            // Stored on every tick so a recreated fragment resumes from the same second; after
            // DONE this stores 0, and startTimer then shows the link at once.
            prefs.setTimerSeconds(secondsLeft);
        }
    };
    boolean isSubmitting = false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Log.d(TAG, "----------------> onCreateView() CodeConfirmFragment");
        // Binds every view once and sets the starting state: code stage visible, phone form and
        // both error labels hidden.
        View view = inflater.inflate(R.layout.fragment_index_code_confirm, container, false);
        codeLayout = view.findViewById(R.id.code_layout);
        codeErrorView = view.findViewById(R.id.codeErrorTextView);
        titleView = view.findViewById(R.id.titleAcceptCode);
        descriptionView = view.findViewById(R.id.descrAcceptCode);
        changePhoneView = view.findViewById(R.id.changePhoneTextView);
        timerView = view.findViewById(R.id.timerTextView);
        phoneView = view.findViewById(R.id.phoneTextView);
        phoneEditText = view.findViewById(R.id.phone_edittext);
        phoneErrorView = view.findViewById(R.id.phoneErrorTextView);
        getCodeButton = view.findViewById(R.id.getCodeButton);
        codeConfirmLayout = view.findViewById(R.id.codeConfirmLayout);
        enterPhoneLayout = view.findViewById(R.id.enterPhoneLayout);
        supportView = view.findViewById(R.id.support);
        codeErrorView.setVisibility(View.GONE);
        changePhoneView.setVisibility(View.GONE);
        phoneErrorView.setVisibility(View.GONE);
        codeConfirmLayout.setVisibility(View.VISIBLE);
        enterPhoneLayout.setVisibility(View.GONE);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.d(TAG, "----------------> onViewCreated() CodeConfirmFragment");
        // The change-phone link does not request a code itself; resendCode switches to the phone
        // form, and only its button or IME action sends a request.
        supportView.setOnClickListener(v -> openFeedback());
        changePhoneView.setOnClickListener(v -> {
            resendCode();
        });
        getCodeButton.setOnClickListener(v -> {
            submitPhone();
        });
        phoneEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit of the phone field hides the last phone error.
                phoneErrorView.setVisibility(View.GONE);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        phoneEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    submitPhone();
                }
                // Returning false leaves the action unconsumed, so the editor's default handling
                // still runs after submitPhone.
                return false;
            }
        });
        // Rendering from prefs here covers the case where setArguments ran before the views
        // existed and could only store its values.
        prefs = AppPreferences.getInstance();
        showPhoneStage(prefs.getUserName(), prefs.getPhone(), prefs.getConfirmType(), prefs.getCodeLength());
    }

    @Override
    public void setArguments(@Nullable Bundle args) {
        super.setArguments(args);
        prefs = AppPreferences.getInstance();
        Log.d(TAG, "-------------------> setArguments()");
        if (args != null) {
            if (codeConfirmLayout != null) {
                codeConfirmLayout.setVisibility(View.VISIBLE);
            }
            if (enterPhoneLayout != null) {
                enterPhoneLayout.setVisibility(View.GONE);
            }
            // A new set of arguments always starts on the code stage, so the expired flag is
            // cleared before anything is rendered.
            prefs.setCodeExpired(false);
            int codeLength = 4;
            String type = "sms";
            String userName = "";
            String userPhone = "";
            if (args.containsKey("userName") && args.getString("userName") != null) {
                userName = args.getString("userName");
                prefs.setUserName(userName);
            } else {
                Log.d(TAG, "------------> no key 'userName' !");
            }
            if (args.containsKey("userPhone") && args.getString("userPhone") != null) {
                userPhone = args.getString("userPhone");
                prefs.setPhone(userPhone);
                prefs.setLoginPhone(userPhone);
                // Registration status 101 is recorded only when a phone number came with the
                // arguments.
                prefs.setRegistrationStatus(101);
            } else {
                Log.d(TAG, "------------> no key 'userPhone' !");
            }
            if (args.containsKey("type") && args.getString("type") != null) {
                type = args.getString("type");
                prefs.setConfirmType(type);
            }
            if (args.containsKey("codeLength") && args.getInt("codeLength") > 0) {
                codeLength = args.getInt("codeLength");
                prefs.setCodeLength(codeLength);
            }
            // The countdown restarts at the full duration, because startTimer reads its start
            // value from prefs.
            prefs.setTimerSeconds(timerDuration);
            // Only with views present is the countdown started and the stage drawn; otherwise
            // onViewCreated and onActivityCreated do it from prefs.
            if (changePhoneView != null) {
                startTimer();
                showPhoneStage(userName, userPhone, type, codeLength);
            }
            // The recursive call with null only calls super and logs, clearing the stored
            // arguments so this bundle is not applied again.
            setArguments(null);
        } else
            Log.d(TAG, "---------------> args is NULL");
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d(TAG, "----------------------> onActivityCreated");
        // The view model is scoped to this fragment, and its LiveData observers are bound to the
        // view lifecycle so they stop with the view.
        viewModel = ViewModelProviders.of(this, Injection.provideViewModelFactory()).get(SubmitStageViewModel.class);
        // On success registration moves to stage 2. On error the message is shown under the boxes,
        // and an error without a message shows nothing. Progress is hidden in every case.
        viewModel.getCodeConfirmResult().observe(getViewLifecycleOwner(), response -> {
            if (response.getData() != null) {
                Log.d(TAG, "---------------> codeConfirm SUCCESS");
                AnalyticsUtils.logEvent("view_reg_screen_enterConfirmPhone");
                MainRegistrationFragment.showStage(2, null);
            } else if (response.getError() != null) {
                Log.d(TAG, "---------------> codeConfirm FAIL");
                if (response.getError().getMessage() != null) {
                    codeErrorView.setVisibility(View.VISIBLE);
                    codeErrorView.setText(response.getError().getMessage());
                }
            }
            hideProgress();
        });
        viewModel.getPhoneSubmitResult().observe(getViewLifecycleOwner(), response -> {
            // The server's phone, code length and type overwrite the stored values, and the
            // expired flag is cleared so showPhoneStage draws the code boxes instead of the phone
            // form.
            if (response.getData() != null) {
                ConfirmPhoneInfo result = response.getData();
                prefs.setPhone(result.getPhone());
                prefs.setLoginPhone(result.getPhone());
                prefs.setCodeLength(result.getCodeLength());
                prefs.setConfirmType(result.getType());
                prefs.setCodeExpired(false);
                timerDuration = result.getTimeout();
                secondsLeft = timerDuration;
                // The server timeout must be in prefs before startTimer reads it.
                prefs.setTimerSeconds(timerDuration);
                showPhoneStage(prefs.getUserName(), prefs.getPhone(), prefs.getConfirmType(), prefs.getCodeLength());
                startTimer();
            } else if (response.getError() != null) {
                if (response.getError().getMessage() != null) {
                    showPhoneError(response.getError().getMessage());
                    // The error details are cast to ConfirmPhoneError; a blocked result is
                    // remembered in phoneBlocked for the next request.
                    if (response.getError().getDetails() != null && ((ConfirmPhoneError) response.getError().getDetails()).isBlocked()) {
                       phoneBlocked = true;
                    }
                } else {
                    showPhoneError(getString(R.string.invalid_phone));
                }
            }
            // Cleared on both success and error so the button works again once a response has
            // arrived.
            isSubmitting = false;
            hideProgress();
        });
        // Code status is observed only when the user is at stage 1 and the code is not yet known
        // to be expired. The stored flag changes only when the server's view differs from it: no
        // active code leads to resendCode and the phone form, while an active code redraws the
        // boxes.
        if (!prefs.isCodeExpired() && prefs.getRegistrationStage() == 1)
            viewModel.getCodeStatus().observe(getViewLifecycleOwner(), response -> {
                if (response.getData() != null) {
                    boolean isExpired;
                    if (response.getData().getActiveCode() == null) {
                        isExpired = true;
                        Log.d(TAG, "-------------> code expired: YES");
                    } else {
                        isExpired = false;
                        Log.d(TAG, "-------------> code expired: NO");
                    }
                    if (prefs.isCodeExpired() != isExpired) {
                        prefs.setCodeExpired(isExpired);
                        if (isExpired) {
                            resendCode();
                        } else {
                            showPhoneStage(prefs.getUserName(), prefs.getPhone(), prefs.getConfirmType(), prefs.getCodeLength());
                        }
                    }
                    // The running timer task decrements this same field, so an active countdown
                    // jumps to the server timeout instead of restarting. For example, with 120
                    // seconds left and a timeout of 60, the next tick shows 59.
                    timerDuration = response.getData().getTimeout();
                    secondsLeft = timerDuration;
                    prefs.setTimerSeconds(timerDuration);
                }
            });
        // Entering with a live code resumes the countdown from the seconds stored by earlier
        // ticks.
        if (prefs.getRegistrationStage() == 1 && !prefs.isCodeExpired())
            startTimer();
    }

    void openFeedback() {
        getActivity().startActivity(FeedbackCategoriesUnauthActivity.createIntent(getActivity()));
    }


    /**
     * The expired flag in prefs, not the arguments, picks the stage. With a live code it shows the
     * description for the type, the number formatted for the network country, and a freshly built
     * set of boxes. With an expired code it shows the phone form with the raw number, the cursor
     * at its end and the keyboard raised. The type must not be null, because a switch on a null
     * String throws NullPointerException, and in the expired branch the number must not be null
     * because its length is read.
     */
    public void showPhoneStage(String name, String number, String type, int codeLen) {
        String title = getString(R.string.confirm_phone_title, name);
        titleView.setText(title);
        if (!AppPreferences.getInstance().isCodeExpired()) {
            codeConfirmLayout.setVisibility(View.VISIBLE);
            enterPhoneLayout.setVisibility(View.GONE);
            String description = "";
            if (number != null) {
                TelephonyManager tm = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
                String countryCodeValue = tm.getNetworkCountryIso().toUpperCase();
                // Before Lollipop the single-argument formatNumber is used, so the country code is
                // read but not applied.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    number = PhoneNumberUtils.formatNumber(number);
                } else {
                    number = PhoneNumberUtils.formatNumber(number, countryCodeValue);
                }
            }

            switch (type) {
                case "sms":
                    description = getString(R.string.confirm_phone_code_description_sms, "");
                    break;
                case "call":
                    description = getString(R.string.confirm_phone_code_description_call, "");
                    break;
                case "voice":
                    description = getString(R.string.confirm_phone_code_description_voice, "");
                    break;
                // Any type other than "call" or "voice" shows the SMS description.
                default:
                    description = getString(R.string.confirm_phone_code_description_sms, "");
            }

            descriptionView.setText(description);
            phoneView.setText(number);
            initCodeEditTexts(codeLen);
        } else {
            codeConfirmLayout.setVisibility(View.GONE);
            enterPhoneLayout.setVisibility(View.VISIBLE);
            phoneEditText.setText(number);
            phoneEditText.setSelection(number.length());
            showKeyboardForPhone();
        }

    }

    /**
     * Removes all existing boxes and builds codeLen new ones whose id equals their index, which
     * setEditTextListeners uses to find neighbours. Each box is 30dp wide and 50dp tall with 5dp
     * side margins. For codeLen 4, ids 0 to 2 get IME action NEXT and id 3 gets DONE. A codeLen of
     * 0 leaves the row empty.
     */
    private void initCodeEditTexts(int codeLen) {
        Log.d(TAG, "-----------------> initCodeEditTexts() codeLength = " + codeLen);
        codeEditTexts.clear();
        codeLayout.removeAllViewsInLayout();
        for (int i = 0; i < codeLen; i++) {
            Log.d(TAG, "--------> add EditText: i = " + i);
            EditText et = new EditText(getContext(), null, 0);
            LinearLayout.LayoutParams par = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            et.setBackgroundResource(R.drawable.edittext_confirm_code);
            et.setLayoutParams(par);
            et.setText("");
            et.setId(i);
            et.setWidth(ActivityUtils.dpToPx(getContext(), 30));
            et.setHeight(ActivityUtils.dpToPx(getContext(), 50));
            par.setMargins(ActivityUtils.dpToPx(getContext(), 5), 0, ActivityUtils.dpToPx(getContext(), 5), 0);
            et.setGravity(Gravity.CENTER);
            int paddingDp = ActivityUtils.dpToPx(getContext(), 15);
            et.setPadding(0, paddingDp, 0, paddingDp);
            et.setCursorVisible(true);
            et.setTextColor(Color.BLACK);
            et.setFocusable(true);
            et.setFocusableInTouchMode(true);
            // The cursor drawable is set by reflection on a private TextView field; if that fails,
            // the exception is swallowed and the default cursor stays.
            try {
                Field f = TextView.class.getDeclaredField("mCursorDrawableRes");
                f.setAccessible(true);
                f.set(et, R.drawable.bg_cursor);
            } catch (Exception ignored) {
            }
            et.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            et.setImeOptions(i < codeLen - 1 ? EditorInfo.IME_ACTION_NEXT : EditorInfo.IME_ACTION_DONE);
            codeEditTexts.add(et);
            codeLayout.addView(et);
        }
        setEditTextListeners();
    }

    /**
     * Focus is requested at once, and the keyboard is shown 300ms later from ShowKeyboard; nothing
     * happens with no boxes or no activity.
     */
    private void showKeyboardForCode() {
        Log.d(TAG, "-----------> showKeyboardForCode()");
        if (codeEditTexts.size() > 0 && getActivity() != null) {
            codeEditTexts.get(0).setFocusableInTouchMode(true);
            codeEditTexts.get(0).requestFocus();
            codeEditTexts.get(0).postDelayed(new ShowKeyboard(), 300);
            Log.d(TAG, "--------------> request focus");
        } else {
            Log.d(TAG, "-----------> codeEditTextList.size is EMPTY");
        }
    }

    /**
     * Runs on the UI thread through postDelayed. It forces the soft input visible, then clicks the
     * first box 300ms later, which also runs that box's click listener, clearing the code error
     * and calling hideKeyboardDelayed.
     */
    private class ShowKeyboard implements Runnable {
        @Override
        public void run() {
            codeEditTexts.get(0).setFocusableInTouchMode(true);
            codeEditTexts.get(0).requestFocus();
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(codeEditTexts.get(0), 0);
            codeEditTexts.get(0).postDelayed(new Runnable() {
                @Override
                public void run() {
                    codeEditTexts.get(0).performClick();
                }
            }, 300);
        }
    }

    /**
     * Same sequence as ShowKeyboard, applied to the phone field, which has no click listener of
     * its own in this class.
     */
    private class ShowPhoneKeyboard implements Runnable {
        @Override
        public void run() {
            phoneEditText.setFocusableInTouchMode(true);
            phoneEditText.requestFocus();
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(phoneEditText, 0);
            phoneEditText.postDelayed(new Runnable() {
                @Override
                public void run() {
                    phoneEditText.performClick();
                }
            }, 300);
        }
    }

    private void showKeyboardForPhone() {
        Log.d(TAG, "-----------> showKeyboardForPhone()");
        if (getActivity() != null) {

            phoneEditText.setFocusableInTouchMode(true);
            phoneEditText.requestFocus();
            // The phone keyboard is shown after 400ms.
            phoneEditText.postDelayed(new ShowPhoneKeyboard(), 400);
            Log.d(TAG, "--------------> request focus");
        } else {
            Log.d(TAG, "-----------> codeEditTextList.size is EMPTY");
        }
    }

    private void hideKeyboard(EditText editText) {
        if (getActivity() != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editText.getApplicationWindowToken(), 0);
        }
    }

    /**
     * Marks the code expired and redraws, which turns the screen into the phone form; a new code
     * is requested only when that phone is submitted. Called from the change-phone link and when
     * the server reports no active code.
     */
    private void resendCode() {
        if (prefs == null)
            prefs = AppPreferences.getInstance();
        prefs.setCodeExpired(true);
        if (getView() != null)
            AndroidUtils.hideKeyboard(getView());
        showPhoneStage(prefs.getUserName(), prefs.getPhone(), prefs.getConfirmType(), prefs.getCodeLength());
    }

    /**
     * Wires each box by its id: prevIndex and nextIndex are id - 1 and id + 1, so with 4 boxes box
     * 2 steps back to 1 and forward to 3. The loop counter i follows the same order, which decides
     * which boxes get the watcher that moves forward and which get the key listener that steps
     * back.
     */
    public void setEditTextListeners() {
        Log.d(TAG, "---------------> set EditText Listeners <------------------");
        int i = 0;
        for (final EditText editText : codeEditTexts) {
            Log.d(TAG, "----------------------> EditText: id = " + editText.getId());
            final int prevIndex = editText.getId() - 1;
            final int nextIndex = editText.getId() + 1;
            //trigger click
            editText.setOnClickListener(v -> {
                Log.d(TAG, "-----------------> onClick() editText id: " + editText.getId());
                hideKeyboardDelayed();
                codeErrorView.setVisibility(View.GONE);
            });
            //TextWatcher for automatic move focus to next EditText
            if (i < codeEditTexts.size() - 1)
                editText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        Log.d(TAG, "-------------> beforeTextChanged: count = " + count + " | s = " + s + " | s.length = " + s.length());
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        Log.d(TAG, "-----------------> onTextChanged() editText id: " + editText.getId() + " | start = " + start + " | before = " + before + " | count = " + count);
                        if (s.length() == 1) {
                            if (isCodeComplete()) {
                                hideKeyboard(editText);
                                submitCodeConfirm();
                            } else
                                codeEditTexts.get(nextIndex).requestFocus();
                        } else if (s.length() > 1) {
                            editText.setText(String.valueOf(s.charAt(s.length() - 1)));
                            Log.d(TAG, "--------------> textPaste()");
                        }
                        // An insertion of more than one character at once is treated as a paste,
                        // and the clipboard is spread over all boxes.
                        if (count > 1)
                            pasteCode(editText);
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                });
            else
                editText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        Log.d(TAG, "-----------------> onTextChanged() editText id: " + editText.getId() + " | start = " + start + " | before = " + before + " | count = " + count);
                        if (s.length() == 1) {
                            if (isCodeComplete()) {
                                hideKeyboard(editText);
                                submitCodeConfirm();
                            }
                        } else if (s.length() > 1) {
                            editText.setText(String.valueOf(s.charAt(s.length() - 1)));
                            editText.setSelection(1);
                            Log.d(TAG, "--------------> textPaste()");
                        }
                        if (count > 1)
                            pasteCode(editText);
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                });
            //move to previous EditText or clear EditText when press "delete"
            if (i == 0) {
                // The first box has no previous box, so delete only clears the error; only
                // ACTION_DOWN is handled, so each key press acts once.
                editText.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        Log.d(TAG, "-----------------> onEditorAction() editText id: " + editText.getId());
                        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                            if (event.getKeyCode() == KeyEvent.KEYCODE_DEL)
                                codeErrorView.setVisibility(View.GONE);
                            else if (event.getKeyCode() == KeyEvent.KEYCODE_PASTE)
                                pasteCode(editText);
                        }
                        return false;
                    }
                });
            } else
                editText.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        Log.d(TAG, "-----------------> onEditorAction() editText id: " + editText.getId() + " | prevEditText.id = " + codeEditTexts.get(prevIndex).getId() + " | prevIndex = " + prevIndex);
                        Log.d(TAG, "event.getAction() = " + event.getAction() + " | KeyEvent.ACTION_DOWN = 0" + " | event.getKeyCode = " + event.getKeyCode() + " | KeyEvent.KEYCODE_DEL = 67");
                        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                            if (event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
                                codeErrorView.setVisibility(View.GONE);
                                if (editText.getSelectionStart() == 0) {
                                    codeEditTexts.get(prevIndex).setText("");
                                    codeEditTexts.get(prevIndex).requestFocus();
                                }
                                if (editText.getText().length() == 0)
                                    codeEditTexts.get(prevIndex).requestFocus();
                            } else if (event.getKeyCode() == KeyEvent.KEYCODE_PASTE)
                                pasteCode(editText);
                        }
                        return false;
                    }
                });
            // NEXT on a middle box submits only when the code is already complete; returning false
            // keeps the default move to the next field.
            if (i < codeEditTexts.size() - 1)
                editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        if (actionId == EditorInfo.IME_ACTION_NEXT) {
                            if (isCodeComplete()) {
                                hideKeyboard(editText);
                                submitCodeConfirm();
                            }
                        }
                        return false;
                    }
                });
            i++;
        }
        // DONE on the last box submits even when the code is incomplete, so submitCodeConfirm
        // shows the invalid-code error.
        if (codeEditTexts.size() > 0)
            codeEditTexts.get(codeEditTexts.size() - 1).setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    Log.d(TAG, "-----------------> onEditorAction() SUBMIT");
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        submitCodeConfirm();
                    }
                    return false;
                }
            });

    }

    /**
     * Joins the box contents in order and compares the length with the box count. For example,
     * boxes "1", "2", "" and "4" give "124", whose length of 3 is not 4, so the error is shown.
     * The result comes back through the code-confirm observer, which hides the progress.
     */
    private void submitCodeConfirm() {
        Log.d(TAG, "------------------> submitCodeConfirm()");
        StringBuilder codeStringBuilder = new StringBuilder();
        for (EditText el : codeEditTexts) {
            codeStringBuilder.append(el.getText().toString());
        }
        // Only a code that fills every box is sent. Anything else shows the invalid-code error.
        if (codeStringBuilder.length() == codeEditTexts.size()) {
            showProgress(getString(R.string.checking));
            viewModel.setCode(codeStringBuilder.toString());
            viewModel.confirmCode();
        } else {
            codeErrorView.setVisibility(View.VISIBLE);
            codeErrorView.setText(R.string.invalid_confirm_code);
        }
    }

    /**
     * Each call creates its own one-shot Timer that fires after 550ms on that Timer's thread, not
     * on the main thread, and then cancels itself.
     */
    public void hideKeyboardDelayed() {
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                MainRegistrationFragment.hideKeyboard();
                timer.cancel();
            }
        }, 550);
    }

    /**
     * Reads only the first clipboard item. One character goes into the given box. Longer text
     * fills boxes by position from index 0, and a non-digit leaves its box unchanged without
     * shifting later digits: "12a4" into 4 boxes sets boxes 0, 1 and 3. Characters beyond the box
     * count are ignored. Each setText fires that box's watcher, so filling the final empty box can
     * submit.
     */
    public void pasteCode(EditText editText) {
        ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData primaryClip = clipboard.getPrimaryClip();
        if (primaryClip == null || primaryClip.getItemCount() == 0) {
            Log.d(TAG, "--------------> pasteText = null !");
            return;
        }
        ClipData.Item copyText = primaryClip.getItemAt(0);
        if (copyText.getText() != null) {
            String pasteText = copyText.getText().toString();
            Log.d(TAG, "--------------> pasteText = " + pasteText);
            if (pasteText.length() == 1)
                editText.setText(pasteText);
            else {
                for (int i = 0; i < codeEditTexts.size(); i++) {
                    if (i < pasteText.length() && Character.isDigit(pasteText.charAt(i)))
                        codeEditTexts.get(i).setText(String.valueOf(pasteText.charAt(i)));
                }
            }
        } else
            Log.d(TAG, "--------------> pasteText = null !");
    }

    /**
     * True when no box is empty, which also holds when there are no boxes.
     */
    public boolean isCodeComplete() {
        boolean isComplete = true;
        for (EditText editText : codeEditTexts) {
            if (editText.getText().length() == 0)
                isComplete = false;
        }
        return isComplete;
    }

    /**
     * Hidden again by the phone field's text watcher on the next edit.
     */
    public void showPhoneError(String error) {
        phoneErrorView.setVisibility(View.VISIBLE);
        phoneErrorView.setText(error);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "----------------> onCreate() CodeConfirmFragment");
    }

    /**
     * The observers hide this view again with hideProgress once a response arrives.
     */
    protected void showProgress(String message) {
        setProgressMessage(message);
        showProgressView();
    }

    /**
     * Each call also raises the code keyboard. The start value comes from prefs, not
     * timerDuration. With 0 stored, the change-phone link is shown right away and no timer runs.
     */
    public void startTimer() {
        changePhoneView.setVisibility(View.GONE);
        timerView.setVisibility(View.VISIBLE);
        showKeyboardForCode();
        secondsLeft = prefs.getTimerSeconds();
        timerView.setText(String.valueOf(secondsLeft));
        if (prefs.getTimerSeconds() == 0) {
            timerView.setVisibility(View.GONE);
            changePhoneView.setVisibility(View.VISIBLE);
        } else {
            // A countdown already running is stopped, so that only one timer ticks
            if (timer != null) {
                timer.cancel();
            }
            timer = new Timer();
            TimerTask doAsynchronousTask = new TimerTask() {
                @Override
                public void run() {
                    Bundle bundle = new Bundle();
                    Message msg = new Message();
                    secondsLeft--;
                    if (secondsLeft <= 0) {
                        timer.cancel();
                        bundle.putString("status", "DONE");
                    } else
                        bundle.putString("timerText", String.valueOf(secondsLeft));
                    msg.setData(bundle);
                    timerHandler.sendMessage(msg);
                }
            };
            // The first tick runs at once, so a stored 180 shows 179 immediately. DONE follows
            // after 179 more one-second ticks, when secondsLeft reaches 0.
            timer.schedule(doAsynchronousTask, 0, 1000);
        }
    }

    /**
     * isSubmitting blocks repeat requests until a response or a connectivity broadcast clears it.
     * The expired flag is cleared as soon as the request is sent, and the success observer then
     * draws the code stage.
     */
    public void submitPhone() {
        String phone = phoneEditText.getText().toString();
        if (!isSubmitting && validatePhone(phone)) {
            isSubmitting = true;
            viewModel.setPhone(phone);
            viewModel.setPhoneBlocked(phoneBlocked);
            viewModel.requestCode();
            AppPreferences.getInstance().setCodeExpired(false);
            showProgress(this.getString(R.string.checking));
        }
    }

    /**
     * Checks only that the field is not empty and that the network is up; a number the server
     * rejects comes back as the submit error.
     */
    public boolean validatePhone(String phone) {
        if (TextUtils.isEmpty(phone)) {
            showPhoneError(getString(R.string.invalid_phone));
            isSubmitting = false;
            return false;
        }
        if (!isNetworkConnected) {
            ToastHelper.showError(getActivity(), getString(R.string.error_network));
            isSubmitting = false;
            return false;
        }
        return true;
    }
    private void observeNetworkChanges() {
        // Every connectivity broadcast re-reads the connection state and also clears isSubmitting;
        // an error in the stream is only printed.
        Disposable disposable = RxReceivers.fromIntentFilter(new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION), getActivity())
                .subscribe(intent -> {
                    isNetworkConnected = ConnectionUtil.isConnected(getActivity());
                    isSubmitting = false;
                    if (!isNetworkConnected) {
                        ToastHelper.showErrorById(getActivity(), R.string.error_network);
                    }
                }, Throwable::printStackTrace);
        disposables.add(disposable);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Subscribed on every resume, and the subscription is cleared on pause.
        observeNetworkChanges();
    }

    @Override
    public void onPause() {
        super.onPause();
        // clear disposes the current subscription but keeps the container usable, so onResume can
        // add a new one.
        disposables.clear();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The countdown is cancelled with the view so its task stops sending ticks that would
        // update views that no longer exist.
        disposables.dispose();
        if (timer != null) {
            timer.cancel();
        }
    }
}
