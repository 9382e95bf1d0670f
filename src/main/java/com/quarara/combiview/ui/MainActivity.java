/*
 * Runs the sign-in screen: login, account registration confirmed by a six-digit emailed code, and
 * a password reset done as email, then code, then new password. One layout holds every form. The
 * current step is kept in the tags of the login and register buttons (null, "press", "pswnew",
 * "verifycode", "verifycodenew") together with which containers are visible, and onBackPressed
 * walks these steps backwards. Each click validates its input on the UI thread, hides the buttons
 * behind a progress bar, calls a blocking UserController method on a new Thread, and posts the
 * result back with runOnUiThread, where a null response counts as a connection error. A successful
 * login waits briefly for a Firebase push token, loads the sensor list and starts
 * SensorStaActivity, forwarding the notification extras of the intent that launched this activity.
 */
package com.quarara.combiview.ui;

import static android.Manifest.permission.POST_NOTIFICATIONS;
import static android.content.ContentValues.TAG;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.quarara.combiview.R;
import com.quarara.combiview.Utility;
import com.quarara.combiview.controller.SensoriController;
import com.quarara.combiview.controller.UserController;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;

/**
 * Worker threads call back into this activity. Every view change is made on the UI thread, so
 * forgotPassword, attivaCodiceRequest and loginRequest only make the network call on the caller's
 * thread and post everything else.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * These containers are switched between visible and gone so that one step shows at a time.
     * bottomView holds the two main buttons, and verifyCodeL is the code step, shown together with
     * either stackOnlyCode (the code boxes) or stackNewPassword.
     */
    private LinearLayout bottomView, loginL, registerL,stackOnlyCode, verifyCodeL;
    private Button register, login, btnNewPSW, btnResendCode;
    /**
     * c1 to c6 are the six one-character code boxes inside codeL. emailtext_l and pwtext_l belong
     * to the login form, and emailtext and pwtext to the registration form; the code requests pick
     * one pair or the other by the current button tag.
     */
    private EditText nametext, cognometext, pw2text, c1, c2, c3, c4, c5, c6, emailtext_l;
    private EditText emailtext;
    private EditText pwtext;
    /**
     * On a password error, the TextInputLayout is what shakes, while the inner field gets the red
     * stroke background.
     */
    private TextInputEditText pwnewtext, pwtext_l;
    private TextInputLayout pwnewtext_lLayout, pwtext_lLayout,pwregLayout;
    private EditText pwnew2text;
    private TextView errorbox, combiView, loadingText, passwordLabel;
    private ProgressBar loadingProgressBar;
    /**
     * Loaded once in onCreate and started on every field that fails validation.
     */
    Animation shake;
    Handler handler = null;
    /**
     * Flipped in onPause and checked in onResume to decide whether the startup flow runs again on
     * the next resume.
     */
    boolean goback = false;
    /**
     * notificationPermission is written by the permission code and read by the token wait loop in
     * loginRequest. initPremium is filled from the "isPremium" preference after a successful
     * login. Both are static, so they outlive this activity instance.
     */
    public static boolean notificationPermission = false, initPremium;
    /**
     * Set once, from the wall clock in milliseconds, when the class is first loaded.
     */
    public static long lastLogin = System.currentTimeMillis();

    /**
     * Set by the first permission result, so the notification prompt is shown at most once per
     * activity instance even though every startup in onResume calls requestNotificationPermission.
     */
    boolean permissionBeenRequested = false;

    String checkNotif = "0";

    /**
     * Returns the screen to its start state. Both main buttons are shown with transparent
     * backgrounds and their default labels, every form is hidden, all fields are cleared and both
     * tags are null. The main layout goes back to full height, centered vertically, which undoes
     * the WRAP_CONTENT set while a registration request runs.
     */
    private void firstState() {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER_VERTICAL;
        LinearLayout lay = findViewById(R.id.mainLayout);
        lay.setLayoutParams(params);

        clearAllField();
        findViewById(R.id.txtInsMail).setVisibility(View.GONE);
        findViewById(R.id.stackNewPassword).setVisibility(View.GONE);
        verifyCodeL.setVisibility(View.GONE);
        loadingProgressBar.setVisibility(View.GONE);
        registerL.setVisibility(View.GONE);
        loginL.setVisibility(View.GONE);
        stackOnlyCode.setVisibility(View.VISIBLE);
        login.setVisibility(View.VISIBLE);
        register.setVisibility(View.VISIBLE);
        findViewById(R.id.layoutPassword).setVisibility(View.VISIBLE);
        bottomView.setVisibility(View.VISIBLE);
        combiView.setVisibility(View.VISIBLE);
        register.setText(getString(R.string.crea_account));
        login.setText(getString(R.string.accedi));
        register.setBackgroundColor(Color.TRANSPARENT);
        register.setTextColor(getResources().getColor(R.color.white));
        login.setBackgroundColor(Color.TRANSPARENT);
        login.setTextColor(getResources().getColor(R.color.white));
        // With both tags null, onBackPressed falls through to the default back behaviour, and the
        // next click on either button only opens its form.
        register.setTag(null);
        login.setTag(null);
    }

    /**
     * Removes the red stroke that Utility.strokeBackground puts on failed fields by giving each
     * input its default rounded drawable again. It runs before validation, so only the errors of
     * the current attempt stay marked.
     */
    private void resetBorderField() {
        nametext.setBackground(getDrawable(R.drawable.bg_radius5_textfield));
        cognometext.setBackground(getDrawable(R.drawable.bg_radius5_textfield));
        emailtext.setBackground(getDrawable(R.drawable.bg_radius5_textfield));
        pwtext.setBackground(getDrawable(R.drawable.bg_radius5_textfield));
        pw2text.setBackground(getDrawable(R.drawable.bg_radius5_textfield));
        pwnewtext.setBackground(getDrawable(R.drawable.bg_radius5_textfield));
        pwnew2text.setBackground(getDrawable(R.drawable.bg_radius5_textfield));
        c1.setBackground(getDrawable(R.drawable.bg_radius5_textfield));
        c2.setBackground(getDrawable(R.drawable.bg_radius5_textfield));
        c3.setBackground(getDrawable(R.drawable.bg_radius5_textfield));
        c4.setBackground(getDrawable(R.drawable.bg_radius5_textfield));
        c5.setBackground(getDrawable(R.drawable.bg_radius5_textfield));
        c6.setBackground(getDrawable(R.drawable.bg_radius5_textfield));
        emailtext_l.setBackground(getResources().getDrawable(R.drawable.bg_radius5_textfield));
        pwtext_l.setBackground(getResources().getDrawable(R.drawable.bg_radius5_textfield));
    }

    /**
     * Empties every input, unchecks the privacy box and restores all borders. The loop over codeL
     * clears the same code boxes as c1 to c6 a second time, by position instead of by field.
     */
    private void clearAllField() {
        nametext.setText("");
        cognometext.setText("");
        emailtext.setText("");
        pwtext.setText("");
        pw2text.setText("");
        pwnewtext.setText("");
        pwnew2text.setText("");
        c1.setText("");
        c2.setText("");
        c3.setText("");
        c4.setText("");
        c5.setText("");
        c6.setText("");
        emailtext_l.setText("");
        pwtext_l.setText("");
        CheckBox b = findViewById(R.id.privacyChk);
        b.setChecked(false);
        LinearLayout codeL = findViewById(R.id.codeL);
        // Each child is cast to EditText, so codeL must contain only EditText children or this
        // cast throws.
        for (int i = 0; i < codeL.getChildCount(); i++) {
            EditText c = (EditText) codeL.getChildAt(i);
            c.setText("");
        }

        resetBorderField();
    }

    /**
     * Back moves one step backwards through the button-tag states instead of leaving the activity.
     * It leaves only from the start screen.
     */
    @Override
    public void onBackPressed() {
        // Both tags null means the start screen, so the activity handles back in the usual way.
        if (register.getTag() == null && login.getTag() == null)
            super.onBackPressed();
        else {
            // Back is ignored while a request runs, so the form cannot change under the callback
            // that is still pending.
            if (loadingProgressBar.getVisibility() == View.VISIBLE)
                return;
            else {
                if (register.getTag() != null) {
                    // A register label equal to verify_code means the code step after
                    // registration. Back shows the filled registration form again and sets the tag
                    // to "press", so the next click resubmits the form instead of checking a code.
                    if (register.getText().equals(getString(R.string.verify_code))) {
                        verifyCodeL.setVisibility(View.GONE);
                        registerL.setVisibility(View.VISIBLE);
                        register.setText(getString(R.string.crea_account));
                        register.setTag("press");
                    } else {
                        firstState();
                    }
                } else {
                    resetBorderField();
                    // The accedi label means the plain login form is open, so back returns to the
                    // start screen.
                    if (login.getText().equals(getString(R.string.accedi))) {
                        firstState();
                    } else {
                        // forgotPassword sets the conferma label once a reset code has been sent.
                        // Back returns to the email step with tag "pswnew" and label invia, hiding
                        // both the code boxes and the new-password stack.
                        if (login.getText().equals(getString(R.string.conferma))) {
                            login.setText(getString(R.string.invia));
                            login.setTag("pswnew");
                            verifyCodeL.setVisibility(View.GONE);
                            findViewById(R.id.stackNewPassword).setVisibility(View.GONE);
                            loginL.setVisibility(View.VISIBLE);
                        } else {
                            // Any other label ends up here. That includes the literal text set by
                            // btnNewPSW and verify_code after an unconfirmed login. The login form
                            // returns with tag "press", the email prompt is hidden, the password
                            // row is shown and the code boxes are emptied.
                            clearCheckCode();
                            loginL.setVisibility(View.VISIBLE);
                            verifyCodeL.setVisibility(View.GONE);
                            findViewById(R.id.txtInsMail).setVisibility(View.GONE);
                            findViewById(R.id.layoutPassword).setVisibility(View.VISIBLE);
                            login.setText(getString(R.string.accedi));
                            login.setTag("press");
                        }
                    }
                }
            }
        }
    }

    /**
     * Wires the code boxes so focus moves on by itself. Each box is tagged with its index. Typing
     * a character moves focus to the next box, and delete on an empty box moves focus to the end
     * of the previous one. These are tags on the EditText boxes, not on the buttons.
     */
    public void setVerifyCodeListener(final ViewGroup parent) {
        try{
        // The child count is captured once so each listener knows which index is the last box.
        final int cc = parent.getChildCount();
        for (int i = 0; i < cc; i++) {
            final EditText edit = (EditText) parent.getChildAt(i);
            edit.setTag(i);
            edit.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Only the key-down of delete is handled, and false is returned, so the box
                    // still processes the key itself. Focus moves back only from an already empty
                    // box, and box 0 has no previous box.
                    if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DEL) {
                        if (edit.getText().toString().length() == 0) {
                            if ((int)edit.getTag() != 0){
                                EditText previous = (EditText) parent.getChildAt((int)edit.getTag()-1);
                                previous.requestFocus();
                                previous.setSelection(previous.getText().length());
                            }
                        }
                    }
                    // Returning false means the event is not consumed, so normal deletion inside a
                    // non-empty box still works.
                    return false;
                }
            });
            edit.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Each box keeps at most one character. Typing "5" at the end of a box holding
                    // "3" gives "35"; the last character is cut to leave "3", and that setText
                    // fires onTextChanged again with length 1, which advances focus. So the first
                    // digit stays and the extra one is dropped.
                    if (s.toString().length() > 1) {
                        edit.setText(s.toString().substring(0, s.length() - 1));
                    } else if (s.toString().length() > 0) {
                        // The last box, at index cc - 1, keeps focus after receiving its
                        // character.
                        if ((int)edit.getTag() != (cc - 1)){
                            parent.getChildAt((int)edit.getTag()+1).requestFocus();
                        }
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                }
            });
        }}
        catch (Exception e){

        }
    }

    /**
     * Maps a UserController response to a localized message by comparing it, ignoring case, with
     * the listed userEnum values. Any response that matches none of them falls through to
     * err_conn. Callers also pass the literal "CONNECTION ERROR" when the response is null.
     */
    private void showError(String r) {
        Utility.showError(this, (r.equalsIgnoreCase(UserController.userEnum.WRONG_CODE.toString()) ? getString(R.string.wrong_code) :
                r.equalsIgnoreCase(UserController.userEnum.EMAIL_ALREADY_PRESENT.toString()) ? getString(R.string.mail_already_present) : r.equalsIgnoreCase(UserController.userEnum.EMAIL_ERROR.toString()) ? getString(R.string.mail_err) :
                        r.equalsIgnoreCase(UserController.userEnum.WRONG_PASSWORD.toString()) ? getString(R.string.wrong_password) : r.equalsIgnoreCase(UserController.userEnum.EMAIL_NOT_PRESENT.toString()) ? getString(R.string.mail_not_present) :
                                r.equalsIgnoreCase(UserController.userEnum.CODE_NOT_CONFIRMED.toString()) ? getString(R.string.code_not_confirmed) : r.equalsIgnoreCase(UserController.userEnum.ALREADY_CONFIRMED.toString()) ? getString(R.string.code_already_confirmed) : getString(R.string.err_conn)));
    }

    /**
     * Only logs the event. The new intent is not passed to setIntent, so getIntent in goToHome
     * still returns the intent that first started this activity.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.e("tohome", "Entered onNewIntent Mainactivity");
    }

    /**
     * Flips goback on every pause. The privacy link sets it false, this pause makes it true, and
     * the next onResume resets it and skips startup, so the form survives. goToHome sets it true,
     * this pause makes it false, so returning from SensorStaActivity runs startup again. A plain
     * pause from false also makes it true, and that resume is skipped.
     */
    @Override
    protected void onPause() {
        super.onPause();
        goback = !goback;
    }

    /**
     * Runs the startup flow unless goback asks to skip it. Startup shows the progress bar, empties
     * the code boxes and asks for notification permission. It then either logs in again with the
     * stored credentials or shows the start screen.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.e("tohome", "Entered Onresume Mainactivity");

        if (goback) {
            goback = false;
        } else {
            loadingText.setVisibility(View.GONE);
            loadingProgressBar.setVisibility(View.VISIBLE);
            clearCheckCode();
            requestNotificationPermission();

            // With a stored account the login is repeated automatically. While the tag is still
            // null, as after onCreate, performClick takes the listener's last branch: it sets tag
            // "press" and opens the login form, so a later failure lands in the login state. The
            // following lines then hide that form behind the progress bar.
            if (UserController.getInstance(this).islogged()) {
                login.performClick();
                loadingProgressBar.setVisibility(View.VISIBLE);
                bottomView.setVisibility(View.GONE);
                loginL.setVisibility(View.GONE);

                final String mail = UserController.getInstance(this).mail;
                final String pw = UserController.getInstance(this).pw;
                // loginRequest blocks on the network, so it runs on a new thread and posts its own
                // view changes.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        loginRequest(mail, pw);
                    }
                }).start();
            } else {
                loadingProgressBar.setVisibility(View.GONE);
                bottomView.setVisibility(View.VISIBLE);
                firstState();
            }
        }
    }

    /**
     * Empties only the six code boxes and leaves the other fields alone, so a new or resent code
     * is typed into empty boxes while the email and password stay filled.
     */
    private void clearCheckCode() {
        c1.setText("");
        c2.setText("");
        c3.setText("");
        c4.setText("");
        c5.setText("");
        c6.setText("");
    }

    /**
     * Binds each view to its field and attaches the click listeners. No step is chosen here;
     * onResume, which follows, decides the first screen.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);
        Log.e("tohome", "Entered Oncreate MainActivity");

        passwordLabel = findViewById(R.id.passwordLabel);
        combiView = findViewById(R.id.combiView);
        loadingText = findViewById(R.id.loadingText);
        nametext = findViewById(R.id.name);
        c1 = findViewById(R.id.c1);
        c2 = findViewById(R.id.c2);
        c3 = findViewById(R.id.c3);
        c4 = findViewById(R.id.c4);
        c5 = findViewById(R.id.c5);
        c6 = findViewById(R.id.c6);
        cognometext = findViewById(R.id.cognome);
        emailtext = findViewById(R.id.email);
        pwtext = findViewById(R.id.psw);
        pw2text = findViewById(R.id.psw2);
        pwnewtext = findViewById(R.id.pswnew);
        pwnewtext_lLayout = findViewById(R.id.pswnewLayout);
        pwnew2text = findViewById(R.id.pswnew2);
        loadingProgressBar = findViewById(R.id.loading);
        stackOnlyCode = findViewById(R.id.stackOnlyCode);
        registerL = findViewById(R.id.registerLayout);
        verifyCodeL = findViewById(R.id.verifyCodeLayout);
        loginL = findViewById(R.id.loginLayout);
        bottomView = findViewById(R.id.btnContainer);
        emailtext_l = findViewById(R.id.emaill);
        pwtext_l = findViewById(R.id.pswl);
        pwtext_lLayout = findViewById(R.id.pswlLayout);
        pwregLayout = findViewById(R.id.pswLayout);

        ((Button) findViewById(R.id.btnReadprivacy)).setPaintFlags(((Button) findViewById(R.id.btnReadprivacy)).getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        // Opens the privacy page in the webview activity. goback is set false first, so the pause
        // flips it to true and the return skips the startup flow, which keeps the half-filled
        // registration form.
        findViewById(R.id.btnReadprivacy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(MainActivity.this, webview.class);
                goback = false;
                startActivity(i);

            }
        });

        // The code box listeners are attached once, to the children of codeL.
        setVerifyCodeListener(findViewById(R.id.codeL));
        login = findViewById(R.id.loginBtn);
        register = findViewById(R.id.registerBtn);
        btnResendCode = findViewById(R.id.btnResendCode);
        btnNewPSW = findViewById(R.id.btnNewPSW);
        shake = AnimationUtils.loadAnimation(MainActivity.this, R.anim.shake);

        // Starts the password reset. The login tag becomes "pswnew", the email prompt shows and
        // the password row hides, so the next login click sends only the email. The label is a
        // literal rather than R.string.invia, so onBackPressed sees neither accedi nor conferma
        // here and takes its last branch.
        btnNewPSW.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login.setTag("pswnew");
                login.setText("Invia");
                findViewById(R.id.txtInsMail).setVisibility(View.VISIBLE);
                findViewById(R.id.layoutPassword).setVisibility(View.GONE);
            }
        });

        // The login button drives login, the code step for an unconfirmed account, and the
        // password reset. Its tag picks the branch, tested in the order "verifycodenew", "pswnew",
        // "verifycode", "press"; any other value, including null, only opens the login form.
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marks from the previous attempt are cleared before any branch validates again.
                resetBorderField();
                // Hiding the keyboard is best effort. Any exception is ignored, so the click still
                // proceeds.
                try {
                    InputMethodManager im = ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE));
                    im.hideSoftInputFromWindow(v.getWindowToken(), 0);
                } catch (Exception e) {
                }

                // forgotPassword sets "verifycodenew" after a reset code was sent. stackOnlyCode
                // tells the two sub-steps apart: visible means the code is being entered, gone
                // means the code was accepted and the new password is being entered.
                if (login.getTag() != null && login.getTag().equals("verifycodenew")) {
                    if (stackOnlyCode.getVisibility() == View.VISIBLE) {
                        String code = "";
                        LinearLayout codeL = findViewById(R.id.codeL);
                        for (int i = 0; i < codeL.getChildCount(); i++) {
                            EditText c = (EditText) codeL.getChildAt(i);
                            code += c.getText().toString();
                        }
                        // Each box holds at most one character, so a length of 6 means all six
                        // boxes are filled. For example, five filled boxes give length 5 and fall
                        // to the highlighting below.
                        if (code.length() == 6) {
                            // The reset uses the address typed on the login form during the
                            // "pswnew" step.
                            String email = emailtext_l.getText().toString().trim();
                            verifyCodeL.setVisibility(View.GONE);
                            bottomView.setVisibility(View.GONE);
                            loadingProgressBar.setVisibility(View.VISIBLE);
                            // Copied into a final local so the anonymous Runnable can capture it.
                            final String codereal = code;
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    String resp = UserController.getInstance(MainActivity.this).codeNewPasswordRequest(email, codereal);
                                    MainActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // A null response is treated as a network failure.
                                            // Every non-null response ends the loading state
                                            // first.
                                            if (resp != null) {
                                                loadingProgressBar.setVisibility(View.GONE);

                                                // On OK the code boxes hide and the new-password
                                                // stack shows. The tag stays "verifycodenew", so
                                                // with stackOnlyCode now gone the next click takes
                                                // the password branch.
                                                if (resp.equalsIgnoreCase(UserController.userEnum.OK.toString())) {
                                                    findViewById(R.id.stackNewPassword).setVisibility(View.VISIBLE);
                                                    verifyCodeL.setVisibility(View.VISIBLE);
                                                    stackOnlyCode.setVisibility(View.GONE);
                                                    bottomView.setVisibility(View.VISIBLE);
                                                } else {
                                                    // A rejected code keeps the code step open with the
                                                    // typed digits, so they can be corrected and sent
                                                    // again.
                                                    verifyCodeL.setVisibility(View.VISIBLE);
                                                    loginL.setVisibility(View.GONE);
                                                    bottomView.setVisibility(View.VISIBLE);

                                                    showError(resp);
                                                }
                                            } else {
                                                loadingProgressBar.setVisibility(View.GONE);
                                                loginL.setVisibility(View.GONE);
                                                verifyCodeL.setVisibility(View.VISIBLE);
                                                bottomView.setVisibility(View.VISIBLE);

                                                showError("CONNECTION ERROR");
                                            }
                                        }
                                    });
                                }
                            }).start();
                        } else {
                            // Every empty box gets the stroke and the shake. The fixed indexes 0
                            // to 5 require codeL to have at least six children.
                            if (((EditText) codeL.getChildAt(0)).getText().toString().isEmpty()) {
                                codeL.getChildAt(0).startAnimation(shake);
                                codeL.getChildAt(0).setBackground(Utility.strokeBackground(MainActivity.this));
                            }
                            if (((EditText) codeL.getChildAt(1)).getText().toString().isEmpty()) {
                                codeL.getChildAt(1).startAnimation(shake);
                                codeL.getChildAt(1).setBackground(Utility.strokeBackground(MainActivity.this));
                            }
                            if (((EditText) codeL.getChildAt(2)).getText().toString().isEmpty()) {
                                codeL.getChildAt(2).startAnimation(shake);
                                codeL.getChildAt(2).setBackground(Utility.strokeBackground(MainActivity.this));
                            }
                            if (((EditText) codeL.getChildAt(3)).getText().toString().isEmpty()) {
                                codeL.getChildAt(3).startAnimation(shake);
                                codeL.getChildAt(3).setBackground(Utility.strokeBackground(MainActivity.this));
                            }
                            if (((EditText) codeL.getChildAt(4)).getText().toString().isEmpty()) {
                                codeL.getChildAt(4).startAnimation(shake);
                                codeL.getChildAt(4).setBackground(Utility.strokeBackground(MainActivity.this));
                            }
                            if (((EditText) codeL.getChildAt(5)).getText().toString().isEmpty()) {
                                codeL.getChildAt(5).startAnimation(shake);
                                codeL.getChildAt(5).setBackground(Utility.strokeBackground(MainActivity.this));
                            }
                        }
                    } else {
                        // In the new-password step the stroke from an earlier attempt is removed
                        // from both fields before validating.
                        pwnewtext.setBackground(getDrawable(R.drawable.bg_radius5_textfield));
                        pwnew2text.setBackground(getDrawable(R.drawable.bg_radius5_textfield));
                        String pass = pwnewtext.getText().toString().trim();
                        String pass2 = pwnew2text.getText().toString().trim();
                        String email = emailtext_l.getText().toString().trim();
                        // Submits only when both fields are filled, the password has at least
                        // eight characters after trimming, and the two match. Each failing rule
                        // below marks its own field, so one attempt can flag several.
                        if (pass.isEmpty() || pass2.isEmpty() || !isPasswordValid(pass) || !pass.equals(pass2)) {


                            if (pass.isEmpty()) {
                                pwnewtext.setBackground(Utility.strokeBackground(MainActivity.this));
                                pwnewtext_lLayout.startAnimation(shake);
                            }

                            if (pass2.isEmpty()) {
                                pwnew2text.setBackground(Utility.strokeBackground(MainActivity.this));
                                pwnew2text.startAnimation(shake);
                            }

                            // isPasswordValid is also false for an empty string, so an empty first
                            // field gets both marks and the pw_limit message.
                            if (!isPasswordValid(pass)) {
                                pwnewtext.setBackground(Utility.strokeBackground(MainActivity.this));
                                pwnewtext_lLayout.startAnimation(shake);
                                Utility.showError(MainActivity.this, getString(R.string.pw_limit));

                            }

                            if (!pass.equals(pass2)) {
                                pwnew2text.setBackground(Utility.strokeBackground(MainActivity.this));
                                pwnew2text.startAnimation(shake);
                            }

                        } else {
                            bottomView.setVisibility(View.GONE);
                            verifyCodeL.setVisibility(View.GONE);
                            loadingProgressBar.setVisibility(View.VISIBLE);
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // Sends only the email and the new password; the code was
                                    // checked by the earlier codeNewPasswordRequest.
                                    String resp = UserController.getInstance(MainActivity.this).confirmNewPasswordRequest(email, pass);
                                    MainActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (resp != null) {
                                                loadingProgressBar.setVisibility(View.GONE);

                                                if (resp.equalsIgnoreCase(UserController.userEnum.OK.toString())) {
                                                    // On success firstState clears all fields and both
                                                    // tags, so the user signs in with the new password
                                                    // from the start screen.
                                                    firstState();
                                                    Utility.showAllert(MainActivity.this, getString(R.string.changed_password), null, false);
                                                } else {
                                                    // On failure the new-password stack stays open with
                                                    // what was typed, together with the buttons to
                                                    // retry.
                                                    verifyCodeL.setVisibility(View.VISIBLE);
                                                    loginL.setVisibility(View.GONE);
                                                    bottomView.setVisibility(View.VISIBLE);
                                                    findViewById(R.id.stackNewPassword).setVisibility(View.VISIBLE);
                                                    showError(resp);
                                                }
                                            } else {
                                                loadingProgressBar.setVisibility(View.GONE);
                                                loginL.setVisibility(View.GONE);
                                                verifyCodeL.setVisibility(View.VISIBLE);
                                                bottomView.setVisibility(View.VISIBLE);
                                                findViewById(R.id.stackNewPassword).setVisibility(View.VISIBLE);
                                                showError("CONNECTION ERROR");
                                            }
                                        }
                                    });
                                }
                            }).start();

                        }
                    }
                } else if (login.getTag() != null && login.getTag().equals("pswnew")) {
                    // Only the mail is checked here. The request goes to forgotPassword with
                    // showAllert false, so a failure restores the login form.
                    emailtext_l.setBackground(getDrawable(R.drawable.bg_radius5_textfield));
                    String email = emailtext_l.getText().toString().trim();
                    // An invalid address only marks the field, and no request is sent.
                    if (!isEmailValid(email)) {
                        emailtext_l.setBackground(Utility.strokeBackground(MainActivity.this));
                        emailtext_l.startAnimation(shake);
                    } else {
                        bottomView.setVisibility(View.GONE);
                        loginL.setVisibility(View.GONE);
                        loadingProgressBar.setVisibility(View.VISIBLE);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                forgotPassword(email, false);
                            }
                        }).start();
                    }
                } else if (login.getTag() != null && login.getTag().equals("verifycode")) {
                    // loginRequest sets "verifycode" on the login button when the account is not
                    // confirmed. The code is then activated with the credentials from the login
                    // form.
                    String code = "";
                    LinearLayout codeL = findViewById(R.id.codeL);
                    for (int i = 0; i < codeL.getChildCount(); i++) {
                        EditText c = (EditText) codeL.getChildAt(i);
                        code += c.getText().toString();
                    }
                    // The same six-character rule as in the reset step applies here.
                    if (code.length() == 6) {
                        String email = emailtext_l.getText().toString().trim();
                        String pass = pwtext_l.getText().toString().trim();
                        verifyCodeL.setVisibility(View.GONE);
                        bottomView.setVisibility(View.GONE);
                        loadingProgressBar.setVisibility(View.VISIBLE);
                        final String codereal = code;
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // attivaCodiceRequest makes the network call on this thread and
                                // switches to the UI thread by itself.
                                attivaCodiceRequest(email, pass, codereal);
                            }
                        }).start();
                    } else {
                        // Each empty box is marked and shaken, as in the reset step.
                        if (((EditText) codeL.getChildAt(0)).getText().toString().isEmpty()) {
                            codeL.getChildAt(0).startAnimation(shake);
                            codeL.getChildAt(0).setBackground(Utility.strokeBackground(MainActivity.this));
                        }
                        if (((EditText) codeL.getChildAt(1)).getText().toString().isEmpty()) {
                            codeL.getChildAt(1).startAnimation(shake);
                            codeL.getChildAt(1).setBackground(Utility.strokeBackground(MainActivity.this));
                        }
                        if (((EditText) codeL.getChildAt(2)).getText().toString().isEmpty()) {
                            codeL.getChildAt(2).startAnimation(shake);
                            codeL.getChildAt(2).setBackground(Utility.strokeBackground(MainActivity.this));
                        }
                        if (((EditText) codeL.getChildAt(3)).getText().toString().isEmpty()) {
                            codeL.getChildAt(3).startAnimation(shake);
                            codeL.getChildAt(3).setBackground(Utility.strokeBackground(MainActivity.this));
                        }
                        if (((EditText) codeL.getChildAt(4)).getText().toString().isEmpty()) {
                            codeL.getChildAt(4).startAnimation(shake);
                            codeL.getChildAt(4).setBackground(Utility.strokeBackground(MainActivity.this));
                        }
                        if (((EditText) codeL.getChildAt(5)).getText().toString().isEmpty()) {
                            codeL.getChildAt(5).startAnimation(shake);
                            codeL.getChildAt(5).setBackground(Utility.strokeBackground(MainActivity.this));
                        }
                    }
                } else if (login.getTag() != null && login.getTag().equals("press")) {
                    // "press" means the login form is open. Both fields lose their old stroke
                    // before being validated again.
                    emailtext_l.setBackground(getDrawable(R.drawable.bg_radius5_textfield));
                    pwtext_l.setBackground(getDrawable(R.drawable.bg_radius5_textfield));
                    final String email = emailtext_l.getText().toString().trim();
                    final String pass = pwtext_l.getText().toString().trim();

                    // The password must have at least eight characters after trimming. For
                    // example, "abc1234" has 7, so its layout shakes and no request is made.
                    if (isEmailValid(email) && isPasswordValid(pass)) {
                        loginL.setVisibility(View.GONE);
                        bottomView.setVisibility(View.GONE);
                        loadingProgressBar.setVisibility(View.VISIBLE);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                loginRequest(email, pass);
                            }
                        }).start();
                    } else {
                        if (!isEmailValid(email)) {
                            emailtext_l.setBackground(Utility.strokeBackground(MainActivity.this));
                            emailtext_l.startAnimation(shake);
                        }

                        if (!isPasswordValid(pass)) {
                            pwtext_l.setBackground(Utility.strokeBackground(MainActivity.this));
                            pwtext_lLayout.startAnimation(shake);
                        }
                    }
                } else {
                    // With any other tag, such as null, the click only opens the login form. The
                    // login button is styled as selected and register is hidden; nothing is sent.
                    clearCheckCode();
                    login.setTag("press");
                    login.setBackgroundColor(getResources().getColor(R.color.white));
                    login.setTextColor(getResources().getColor(R.color.background));
                    register.setVisibility(View.GONE);
                    combiView.setVisibility(View.GONE);
                    loginL.setVisibility(View.VISIBLE);
                    // The reset link, the password label and the password layout are set visible
                    // here whatever earlier steps left them as.
                    btnNewPSW.setVisibility(View.VISIBLE);
                    passwordLabel.setVisibility(View.VISIBLE);
                    pwtext_lLayout.setVisibility(View.VISIBLE);
                }
            }
        });

        // In the reset flow a new reset code is requested through forgotPassword. Otherwise the
        // activation code is resent using the credentials from whichever form led to the code
        // step.
        btnResendCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (login.getTag() != null && login.getTag().equals("verifycodenew")) {
                    final String email = emailtext_l.getText().toString().trim();
                    loadingProgressBar.setVisibility(View.VISIBLE);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // true makes forgotPassword show code_sent on success and leave the
                            // code screen as it is on failure.
                            forgotPassword(email, true);
                        }
                    }).start();
                } else {
                    loadingProgressBar.setVisibility(View.VISIBLE);
                    // A register tag of "verifycode" means the code step came from registration,
                    // so the registration fields hold the credentials. Otherwise it came from an
                    // unconfirmed login, and the login fields are used.
                    final String email = register.getTag() != null && register.getTag().equals("verifycode") ? emailtext.getText().toString().trim() : emailtext_l.getText().toString().trim();
                    final String pass = register.getTag() != null && register.getTag().equals("verifycode") ? pwtext.getText().toString().trim() : pwtext_l.getText().toString().trim();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            String r = UserController.getInstance(MainActivity.this).connectResendCode(email, pass);
                            MainActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // On OK the boxes are emptied for the new code. On an error or
                                    // a null response only the message is shown, and the screen
                                    // stays on the code step.
                                    if (r != null) {
                                        loadingProgressBar.setVisibility(View.GONE);

                                        if (r.equalsIgnoreCase(UserController.userEnum.OK.toString())) {
                                            Utility.showAllert(MainActivity.this, getString(R.string.code_sent), null, false);
                                            clearCheckCode();
                                        } else {
                                            loadingProgressBar.setVisibility(View.GONE);

                                            showError(r);
                                        }
                                    } else {
                                        loadingProgressBar.setVisibility(View.GONE);

                                        showError("CONNECTION ERROR");
                                    }
                                }
                            });
                        }
                    }).start();
                }
            }
        });
        // The register button drives registration. With a null tag it opens the form, "press"
        // validates and submits the form, and "verifycode" sends the emailed code.
        register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    InputMethodManager im = ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE));
                    im.hideSoftInputFromWindow(v.getWindowToken(), 0);
                } catch (Exception e) {
                }

                // This is the code step after a successful registration. The code and the
                // credentials come from the registration form.
                if (register.getTag() != null && register.getTag().equals("verifycode")) {
                    String code = "";
                    LinearLayout codeL = findViewById(R.id.codeL);
                    for (int i = 0; i < codeL.getChildCount(); i++) {
                        EditText c = (EditText) codeL.getChildAt(i);
                        code += c.getText().toString();
                    }

                    // Six filled one-character boxes are required before anything is sent.
                    if (code.length() == 6) {
                        String email = emailtext.getText().toString().trim();
                        String pass = pwtext.getText().toString().trim();
                        verifyCodeL.setVisibility(View.GONE);
                        bottomView.setVisibility(View.GONE);
                        loadingProgressBar.setVisibility(View.VISIBLE);
                        final String codereal = code;
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                attivaCodiceRequest(email, pass, codereal);
                            }
                        }).start();
                    } else {
                        // Each empty box is given the stroke and the shake.
                        if (((EditText) codeL.getChildAt(0)).getText().toString().isEmpty()) {
                            codeL.getChildAt(0).setBackground(Utility.strokeBackground(MainActivity.this));
                            codeL.getChildAt(0).startAnimation(shake);
                        }
                        if (((EditText) codeL.getChildAt(1)).getText().toString().isEmpty()) {
                            codeL.getChildAt(1).setBackground(Utility.strokeBackground(MainActivity.this));
                            codeL.getChildAt(1).startAnimation(shake);
                        }
                        if (((EditText) codeL.getChildAt(2)).getText().toString().isEmpty()) {
                            codeL.getChildAt(2).setBackground(Utility.strokeBackground(MainActivity.this));
                            codeL.getChildAt(2).startAnimation(shake);
                        }
                        if (((EditText) codeL.getChildAt(3)).getText().toString().isEmpty()) {
                            codeL.getChildAt(3).setBackground(Utility.strokeBackground(MainActivity.this));
                            codeL.getChildAt(3).startAnimation(shake);
                        }
                        if (((EditText) codeL.getChildAt(4)).getText().toString().isEmpty()) {
                            codeL.getChildAt(4).setBackground(Utility.strokeBackground(MainActivity.this));
                            codeL.getChildAt(4).startAnimation(shake);
                        }
                        if (((EditText) codeL.getChildAt(5)).getText().toString().isEmpty()) {
                            codeL.getChildAt(5).setBackground(Utility.strokeBackground(MainActivity.this));
                            codeL.getChildAt(5).startAnimation(shake);
                        }
                    }
                } else if (register.getTag() != null && register.getTag().equals("press")) {
                    // The stroke from an earlier attempt is removed from every registration field
                    // before validating.
                    emailtext.setBackground(getDrawable(R.drawable.bg_radius5_textfield));
                    pwtext.setBackground(getDrawable(R.drawable.bg_radius5_textfield));
                    pw2text.setBackground(getDrawable(R.drawable.bg_radius5_textfield));
                    nametext.setBackground(getDrawable(R.drawable.bg_radius5_textfield));
                    cognometext.setBackground(getDrawable(R.drawable.bg_radius5_textfield));
                    final String name = nametext.getText().toString().trim();
                    final String cognome = cognometext.getText().toString().trim();
                    final String email = emailtext.getText().toString().trim();
                    final String pass = pwtext.getText().toString().trim();
                    final String pass2 = pw2text.getText().toString().trim();

                    // Submits only when the name is filled, the password has at least eight
                    // characters and matches the second one, the email is valid and the privacy
                    // box is checked. The checks below mark fields one at a time; the surname and
                    // second-password checks run only once this condition has already failed.
                    if (name.isEmpty() || pass.isEmpty() || !isPasswordValid(pass) || !pass.equals(pass2) || !isEmailValid(email) || !((CheckBox) findViewById(R.id.privacyChk)).isChecked()) {

                        if (name.isEmpty()) {
                            nametext.setBackground(Utility.strokeBackground(MainActivity.this));
                            nametext.startAnimation(shake);
                        }

                        if (cognome.isEmpty()) {
                            cognometext.setBackground(Utility.strokeBackground(MainActivity.this));
                            cognometext.startAnimation(shake);
                        }

                        if (!isEmailValid(email)) {
                            emailtext.setBackground(Utility.strokeBackground(MainActivity.this));
                            emailtext.startAnimation(shake);
                        }

                        if (!isPasswordValid(pass)) {
                            pwtext.setBackground(Utility.strokeBackground(MainActivity.this));
                            pwregLayout.startAnimation(shake);
                            Utility.showError(MainActivity.this, getString(R.string.pw_limit));
                        }

                        if (!isPasswordValid(pass2)) {
                            pw2text.setBackground(Utility.strokeBackground(MainActivity.this));
                            pw2text.startAnimation(shake);
                            Utility.showError(MainActivity.this, getString(R.string.pw_limit));
                        }
                        if (!pass.equals(pass2)) {
                            pw2text.setBackground(Utility.strokeBackground(MainActivity.this));
                            pw2text.startAnimation(shake);
                        }
                        // The privacy box only shakes; it gets no stroke background.
                        if (!((CheckBox) findViewById(R.id.privacyChk)).isChecked())
                            findViewById(R.id.privacyChk).startAnimation(shake);
                    } else {
                        // While the request runs, the main layout shrinks to WRAP_CONTENT and is
                        // centered, so the progress bar sits mid-screen. Both failure paths below
                        // restore full height with top gravity for the form.
                        registerL.setVisibility(View.GONE);
                        bottomView.setVisibility(View.GONE);
                        loadingProgressBar.setVisibility(View.VISIBLE);
                        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        params.gravity = Gravity.CENTER_VERTICAL;
                        LinearLayout lay = findViewById(R.id.mainLayout);
                        lay.setLayoutParams(params);
                        // Name and surname are passed to connectRegister as a two-element array,
                        // in that order.
                        final String[] dati = {name, cognome};
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                final String resp = UserController.getInstance(MainActivity.this).connectRegister(dati, email, pass);
                                MainActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (resp != null) {
                                            // OK moves to the code step. Tag "verifycode" routes
                                            // the next click to the code branch, and onBackPressed
                                            // uses the verify_code label to return to the form.
                                            if (resp.equalsIgnoreCase(UserController.userEnum.OK.toString())) {
                                                loadingProgressBar.setVisibility(View.GONE);
                                                register.setTag("verifycode");
                                                register.setText(getString(R.string.verify_code));
                                                verifyCodeL.setVisibility(View.VISIBLE);
                                                bottomView.setVisibility(View.VISIBLE);
                                            } else {
                                                // The form layout comes back full height and
                                                // top-aligned, with the typed values kept for
                                                // correction.
                                                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                                                params.gravity = Gravity.TOP;
                                                LinearLayout lay = findViewById(R.id.mainLayout);
                                                lay.setLayoutParams(params);

                                                loadingProgressBar.setVisibility(View.GONE);
                                                registerL.setVisibility(View.VISIBLE);
                                                bottomView.setVisibility(View.VISIBLE);
                                                showError(resp);
                                            }
                                        } else {
                                            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                                            params.gravity = Gravity.TOP;
                                            LinearLayout lay = findViewById(R.id.mainLayout);
                                            lay.setLayoutParams(params);

                                            loadingProgressBar.setVisibility(View.GONE);
                                            registerL.setVisibility(View.VISIBLE);
                                            bottomView.setVisibility(View.VISIBLE);
                                            showError("CONNECTION ERROR");
                                        }
                                    }
                                });
                            }
                        }).start();
                    }
                } else {
                    // On the first click the long form gets a full-height, top-aligned layout;
                    // register is styled as selected, and login and the title are hidden.
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    params.gravity = Gravity.TOP;
                    LinearLayout lay = findViewById(R.id.mainLayout);
                    lay.setLayoutParams(params);

                    register.setTag("press");
                    register.setBackgroundColor(getResources().getColor(R.color.white));
                    register.setTextColor(getResources().getColor(R.color.background));
                    login.setVisibility(View.GONE);
                    combiView.setVisibility(View.GONE);
                    registerL.setVisibility(View.VISIBLE);

                    clearCheckCode();
                }
            }
        });
    }

    /**
     * Called on a worker thread: the blocking forgotPasswordRequest runs here, and every view
     * change is posted to the UI thread. showAllert is true for a resend from the code screen and
     * false for the first request from the email step.
     */
    public void forgotPassword(final String email, final boolean showAllert) {
        final String r = UserController.getInstance(MainActivity.this).forgotPasswordRequest(email);
        MainActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (r != null) {
                    if (r.equalsIgnoreCase(UserController.userEnum.OK.toString())) {
                        if (showAllert) {
                            Utility.showAllert(MainActivity.this, getString(R.string.code_sent), null, false);
                        }
                        clearCheckCode();
                        // OK moves to the code step. Tag "verifycodenew" and the conferma label
                        // are what the login listener and onBackPressed both read.
                        login.setTag("verifycodenew");
                        loadingProgressBar.setVisibility(View.GONE);
                        bottomView.setVisibility(View.VISIBLE);
                        verifyCodeL.setVisibility(View.VISIBLE);
                        stackOnlyCode.setVisibility(View.VISIBLE);
                        loginL.setVisibility(View.GONE);
                        login.setText(getString(R.string.conferma));
                    } else {
                        loadingProgressBar.setVisibility(View.GONE);

                        // Only the first request hid the login form and the buttons, so only that
                        // case shows them again. On a resend the code screen never left.
                        if (!showAllert) {
                            bottomView.setVisibility(View.VISIBLE);
                            loginL.setVisibility(View.VISIBLE);
                        }
                        showError(r);
                    }
                } else {
                    loadingProgressBar.setVisibility(View.GONE);

                    if (!showAllert) {
                        bottomView.setVisibility(View.VISIBLE);
                        loginL.setVisibility(View.VISIBLE);
                    }
                    showError("CONNECTION ERROR");
                }
            }
        });
    }

    /**
     * Worker-thread half of code activation, shared by registration and by the unconfirmed-login
     * path. The network call runs here, and the result is handled on the UI thread.
     */
    public void attivaCodiceRequest(final String email, final String pass, String code) {
        final String r = UserController.getInstance(MainActivity.this).attivaCodiceRequest(email, pass, code);
        MainActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (r != null) {
                    if (r.equalsIgnoreCase(UserController.userEnum.OK.toString())) {
                        // On success the start screen returns with all fields and tags cleared,
                        // and the account_created alert is shown; the user then signs in normally.
                        firstState();
                        Utility.showAllert(MainActivity.this, getString(R.string.account_created), null, false);
                    } else {
                        // On failure the code step and the buttons that the caller hid are brought
                        // back, and the typed digits are kept.
                        loadingProgressBar.setVisibility(View.GONE);

                        bottomView.setVisibility(View.VISIBLE);
                        verifyCodeL.setVisibility(View.VISIBLE);

                        showError(r);
                    }
                } else {
                    loadingProgressBar.setVisibility(View.GONE);

                    bottomView.setVisibility(View.VISIBLE);
                    verifyCodeL.setVisibility(View.VISIBLE);

                    showError("CONNECTION ERROR");
                }
            }
        });
    }

    /**
     * Worker-thread login, used by the login form, by onResume for stored credentials and by the
     * retry dialog. On OK the credentials go to addAccount, and a second thread waits for the push
     * token, reads the premium flag, loads the sensors and opens the home screen. A null response
     * is handled as a lost connection.
     */
    public void loginRequest(final String email, final String pass) {
        final String r = UserController.getInstance(MainActivity.this).loginConnect(email, pass);
        MainActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (r != null) {
                    if (r.equalsIgnoreCase(UserController.userEnum.OK.toString())) {
                        // The loading text tells the user that sensors are being loaded while the
                        // second thread runs.
                        loadingText.setVisibility(View.VISIBLE);
                        loadingText.setText(getString(R.string.loading_sens));
                        UserController.getInstance(MainActivity.this).addAccount(email, pass);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // wait up to 4 seconds for the push token when notifications are not allowed
                                int ciclo = 0;
                                // ciclo starts at 0. Sleeps happen at 0, 1, 2 and 3, and the loop
                                // breaks at 4, so there are at most four one-second sleeps. The
                                // loop does not run at all when permission was granted or a token
                                // already exists.
                                while (!notificationPermission && UserController.tokenPush.isEmpty()) {
                                    if (ciclo >= 4) {
                                        break;
                                    } else {
                                        ciclo++;
                                    }
                                    try {
                                        Thread.sleep(1000);
                                    } catch (InterruptedException e) {
                                        // An interrupt ends this thread with a RuntimeException,
                                        // so goToHome is never reached.
                                        throw new RuntimeException(e);
                                    }
                                }
                                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                                // Without the key, the static flag keeps the value it already had,
                                // which is false on first load.
                                if (sharedPref.contains("isPremium")) {
                                    initPremium = sharedPref.getBoolean("isPremium", false);
                                }
                                // The blocking sensor request stays on this worker thread; only
                                // the result is handed to the UI thread.
                                final ArrayList l = SensoriController.getInstance(MainActivity.this).getSensorList();
                                MainActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // A null list leaves the controller's previous list in
                                        // place, and the home screen opens anyway.
                                        if (l != null) {
                                            SensoriController.getInstance(MainActivity.this).listaSensori = l;
                                            Log.e("tohome", "lista ricevuta");
                                        }
                                        goToHome();
                                    }
                                });
                            }
                        }).start();


                    } else {
                        loadingProgressBar.setVisibility(View.GONE);

                        bottomView.setVisibility(View.VISIBLE);

                        // For an unconfirmed account the login button switches to the code step
                        // with tag "verifycode". The login fields stay filled for
                        // attivaCodiceRequest and for a resend.
                        if (r.equalsIgnoreCase(UserController.userEnum.CODE_NOT_CONFIRMED.toString())) {
                            login.setTag("verifycode");
                            login.setText(getString(R.string.verify_code));
                            verifyCodeL.setVisibility(View.VISIBLE);
                        } else {
                            // For other errors both tags are cleared, so performClick takes the
                            // null-tag branch. That reopens the login form with tag "press" before
                            // the error is shown.
                            login.setTag(null);
                            register.setTag(null);
                            login.performClick();
                            showError(r);
                        }

                    }
                } else {
                    loadingProgressBar.setVisibility(View.GONE);

                    // When an automatic login finds no connection, a retry dialog is offered.
                    // Otherwise the login form and buttons return for another attempt.
                    if (UserController.getInstance(MainActivity.this).islogged()) {
                        showAllertConnection();
                    } else {
                        bottomView.setVisibility(View.VISIBLE);
                        loginL.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    /**
     * Starts SensorStaActivity, copying pendingTab, type, sn, isLive, not_id and the action from
     * the launching intent. Absent extras become -1, null or false. goback is set true before the
     * start, so the following pause flips it and the return runs startup again.
     */
    private void goToHome() {
        Intent i = new Intent(this, SensorStaActivity.class);
        i.putExtra("pendingTab", getIntent().getIntExtra("pendingTab", -1));
        i.putExtra("type", getIntent().getStringExtra("type"));
        i.putExtra("sn", getIntent().getStringExtra("sn"));
        i.putExtra("isLive", getIntent().getBooleanExtra("isLive", false));
        i.putExtra("not_id", getIntent().getIntExtra("not_id", -1));
        i.setAction(getIntent().getAction());
        Log.e("tohome", "pendingTab " + getIntent().getIntExtra("pendingTab", -1));
        Log.e("tohome", "sn " + getIntent().getStringExtra("sn"));
        Log.e("tohome", "islive " + getIntent().getBooleanExtra("isLive", false));
        Log.e("tohome", "type " + getIntent().getStringExtra("type"));
        Log.e("tohome", "action " + getIntent().getAction());
        Log.e("tohome", "not_id " + getIntent().getIntExtra("not_id", -1));
        goback = true;
        startActivity(i);
    }

    /**
     * Connection error dialog for an automatic login. OK shows the loader again, retries
     * loginRequest with the stored mail and pw on a new thread and dismisses the dialog.
     * Cancelling runs no handler, so the screen stays as loginRequest left it, with the progress
     * bar gone.
     */
    private void showAllertConnection() {
        Dialog alertDialog = new Dialog(this);
        alertDialog.setContentView(R.layout.alertdialog_confirm);
        alertDialog.setCancelable(true);
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        Button okbtn = alertDialog.findViewById(R.id.okbtn);
        ((TextView) alertDialog.findViewById(R.id.title)).setText(getString(R.string.err));
        TextView text = alertDialog.findViewById(R.id.message);
        text.setVisibility(View.VISIBLE);
        text.setText(getString(R.string.err_conn));
        okbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadingProgressBar.setVisibility(View.VISIBLE);
                bottomView.setVisibility(View.GONE);
                loginL.setVisibility(View.GONE);

                final String mail = UserController.getInstance(MainActivity.this).mail;
                final String pw = UserController.getInstance(MainActivity.this).pw;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        loginRequest(mail, pw);
                    }
                }).start();
                alertDialog.dismiss();
            }
        });

        alertDialog.show();
    }

    public static boolean isEmailValid(String email) {
        if (email == null) {
            return false;
        } else {
            return Patterns.EMAIL_ADDRESS.matcher(email).matches();
        }
    }

    /**
     * True for eight or more characters after trimming. For example, "  1234567 " trims to 7 and
     * fails, while "12345678" passes; null gives false.
     */
    private boolean isPasswordValid(String password) {
        return password != null && password.trim().length() > 7;
    }

    /**
     * POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU). Below that,
     * notifications need no grant, so the result is true.
     */
    private boolean checkPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            int result = ContextCompat.checkSelfPermission(getApplicationContext(), POST_NOTIFICATIONS);
            return result == PackageManager.PERMISSION_GRANTED;
        } else {
            return true;
        }
    }

    /**
     * Sets notificationPermission and, when notifications are allowed, starts an asynchronous FCM
     * token fetch whose result goes into UserController.tokenPush. The wait loop in loginRequest
     * polls that static value.
     */
    private void requestNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (checkPermission()) {
                //already granted
                notificationPermission = true;
                // The token is fetched only while the static value is still empty, so later
                // resumes do not fetch again once a token has arrived.
                if (UserController.tokenPush.isEmpty()) {
                    FirebaseMessaging.getInstance().getToken()
                            .addOnCompleteListener(new OnCompleteListener<String>() {
                                @Override
                                public void onComplete(@NonNull Task<String> task) {
                                    // A failed fetch only logs a warning and leaves the token
                                    // empty. The wait loop then gives up after its four sleeps.
                                    if (!task.isSuccessful()) {
                                        Log.w(TAG, "Fetching FCM registration token failed", task.getException());
                                        return;
                                    }

                                    // Get new FCM registration token
                                    String token = task.getResult();
                                    // The listener runs after this method has returned, so a login
                                    // started meanwhile may still see an empty token.
                                    UserController.tokenPush = token;
                                }
                            });
                }
            } else {
                //not granted so request
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, POST_NOTIFICATIONS) || permissionBeenRequested) {
                    // After an earlier denial, when the rationale flag is set, or once a result
                    // has arrived in this instance, the prompt is not shown again and
                    // notifications count as off.
                    notificationPermission = false;
                } else {
                    //request permission
                    ActivityCompat.requestPermissions(this, new String[]{POST_NOTIFICATIONS}, 101);
                }
            }
        } else {
            // Below API 33 notifications are allowed without a prompt, so only the token fetch
            // remains.
            notificationPermission = true;
            if (UserController.tokenPush.isEmpty()) {
                FirebaseMessaging.getInstance().getToken()
                        .addOnCompleteListener(new OnCompleteListener<String>() {
                            @Override
                            public void onComplete(@NonNull Task<String> task) {
                                if (!task.isSuccessful()) {
                                    Log.w(TAG, "Fetching FCM registration token failed", task.getException());
                                    return;
                                }

                                // Get new FCM registration token
                                String token = task.getResult();
                                UserController.tokenPush = token;
                            }
                        });
            }
        }
    }

    /**
     * Request code 101 must match the code passed to requestPermissions above. An empty
     * grantResults, which Android returns when a request is interrupted, counts as denied. No
     * token is fetched here; the fetch happens when requestNotificationPermission runs again and
     * finds the grant.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        //Check if permission is granted or not for the request
        if (requestCode == 101) {
            // Set for every result, granted or not, so requestNotificationPermission never prompts
            // again in this instance.
            permissionBeenRequested = true;
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                //Permission granted
                notificationPermission = true;
            } else {
                //Permission denied
                notificationPermission = false;
            }
        }
    }
}
