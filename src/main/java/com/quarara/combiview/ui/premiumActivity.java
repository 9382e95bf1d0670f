/*
 * Shows the signed-in user's premium video status and lets them activate it by typing a
 * 16-character code split across four four-character fields. onResume starts a background thread
 * that calls getPremium, which asks UserController for the status and then updates both
 * UserController's cached fields and the screen on the UI thread. Activation goes from attivaBtn
 * (reveal the code fields) to okbtn (validate and start a thread running attivaCodiceRequest). On
 * success, showAllertClose waits two seconds and then reloads the status. The code assigns
 * dialogLoading before starting each background request, and the UI-thread callback for that
 * request dismisses it.
 */
package com.quarara.combiview.ui;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.quarara.combiview.R;
import com.quarara.combiview.Utility;
import com.quarara.combiview.controller.UserController;

import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * Screen with two modes: an info stack with status and expiry, and a code stack with the four
 * inputs plus okbtn. The visibility of okbtn is what marks the code-entry mode.
 */
public class premiumActivity extends AppCompatActivity {
    Button okbtn;
    Button annullaBtn;
    Button attivaBtn;
    TextView statoServ;
    TextView scadenzaServ;
    /**
     * Code input fields that resetField and the error highlighting work on. setVerifyCodeListener
     * reaches the same views through their parent layout instead.
     */
    EditText c1,c2,c3,c4;
    Animation shake;
    /**
     * Loading dialog shared by the current background request. It is replaced every time a request
     * starts and is dismissed in that request's UI-thread callback.
     */
    private AlertDialog  dialogLoading;
    /**
     * Set only by getPremium from the third field of the status response. It decides whether the
     * active label gets the " (TRIAL)" suffix.
     */
    boolean isTrial=false;

    /**
     * Puts back the normal background on all four fields, clearing any red stroke that a previous
     * failed okbtn validation left on them.
     */
    private void resetField(){
        c1.setBackground(getDrawable(R.drawable.bg_radius5_textfield));
        c2.setBackground(getDrawable(R.drawable.bg_radius5_textfield));
        c3.setBackground(getDrawable(R.drawable.bg_radius5_textfield));
        c4.setBackground(getDrawable(R.drawable.bg_radius5_textfield));
    }

    /**
     * Wires focus movement between the code fields. Every child of parent is cast to EditText, and
     * any exception ends the loop quietly, so a child that fails leaves the ones after it without
     * listeners.
     */
    public void setVerifyCodeListener(final ViewGroup parent){
        try {
            final int cc = parent.getChildCount();
            for (int i=0; i<cc; i++){
                EditText picot =  (EditText) parent.getChildAt(i);
                // The index is stored as the tag so both listeners can find the neighbouring child
                // through parent.getChildAt.
                picot.setTag(i);
                picot.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        // Backspace in an empty field moves focus to the previous field with the
                        // cursor at its end, for example from the third field back to the second.
                        // Field 0 has nowhere to go and stays put.
                        if(event.getAction() == KeyEvent.ACTION_DOWN) {
                            if(keyCode == KeyEvent.KEYCODE_DEL) {
                                if(picot.getText().toString().length() != 0){
                                    // do nothing
                                } else {
                                    if((int) picot.getTag() != 0){
                                        int l = (int) picot.getTag();
                                        EditText et = (EditText) parent.getChildAt(l-1);
                                        et.requestFocus();
                                        et.setSelection(et.getText().length());
                                    }
                                }
                            }
                        }
                        // Returning false lets the key event continue, so normal deletion still
                        // happens inside the field.
                        return false;
                    }
                });

                picot.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Caps each field at four characters by dropping the last character of the
                        // text. For example, "ABCDE" becomes "ABCD". That setText fires this
                        // callback again with length 4, which then moves focus on.
                        if(s.toString().length() > 4) {
                            picot.setText(s.toString().substring(0,s.length()-1));
                        } else if (s.toString().length() > 3) {
                            if((int) picot.getTag() != cc-1){
                                parent.getChildAt((int) picot.getTag() +1).requestFocus();
                            }
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                });
            }
        } catch (Exception e){

        }
    }

    /**
     * Builds the initial screen from UserController's cached isPremium, before onResume refreshes
     * the status from the server.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_premium);

        okbtn = findViewById(R.id.okbtn);
        annullaBtn = findViewById(R.id.btnAnnulla);
        attivaBtn = findViewById(R.id.btnattiva);
        statoServ = findViewById(R.id.statoServizio);
        scadenzaServ = findViewById(R.id.scadenzaServizio);


        LinearLayout ll = findViewById(R.id.codeL);
        // Runs on the layout's children, so it does not depend on c1 to c4, which are assigned a
        // few lines later.
        setVerifyCodeListener(ll);
        shake = AnimationUtils.loadAnimation(this, R.anim.shake);
        c1 = findViewById(R.id.c1);
        c2 = findViewById(R.id.c2);
        c3 = findViewById(R.id.c3);
        c4 = findViewById(R.id.c4);

        // Both branches hide the expiry row, because only getPremium knows the date. The premium
        // branch offers renewal instead of activation.
        if(UserController.getInstance(this).isPremium) {
            statoServ.setText(getString(R.string.active));
            attivaBtn.setText(getString(R.string.RenewPremiumVideo));
            findViewById(R.id.stackScadenza).setVisibility(View.GONE);
            findViewById(R.id.stackFreeInfo).setVisibility(View.GONE);
        } else {
            statoServ.setText("FREE");
            attivaBtn.setText(getString(R.string.EnablePremiumVideo));
            findViewById(R.id.stackScadenza).setVisibility(View.GONE);
            findViewById(R.id.stackFreeInfo).setVisibility(View.VISIBLE);
        }

        // Switches to code-entry mode by hiding the info stack and showing the code stack and
        // okbtn.
        attivaBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                findViewById(R.id.stackInfo).setVisibility(View.GONE);
                findViewById(R.id.stackCode).setVisibility(View.VISIBLE);
                okbtn.setVisibility(View.VISIBLE);
            }
        });

        // Goes back to info mode. onBackPressed and the success path in showAllertClose repeat the
        // same three visibility changes.
        annullaBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                findViewById(R.id.stackInfo).setVisibility(View.VISIBLE);
                findViewById(R.id.stackCode).setVisibility(View.GONE);
                okbtn.setVisibility(View.GONE);
            }
        });

        okbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears the highlighting from the previous attempt first, so only fields that are
                // still wrong get marked again.
                resetField();
                LinearLayout ll = findViewById(R.id.codeL);
                String code = "";
                // Joins the fields in layout order, so the code reads as the first field, then the
                // second, and so on.
                for(int i=0;i<ll.getChildCount();i++){
                    EditText et = (EditText) ll.getChildAt(i);
                    code +=et.getText().toString();
                }

                // Each field holds at most four characters, so a length of 16 means all four
                // fields are full.
                if(code.length()==16){
                    // The credentials are read here on the UI thread, and the background thread
                    // receives them as captured values.
                    String email = UserController.getInstance(premiumActivity.this).mail;
                    String pw = UserController.getInstance(premiumActivity.this).pw;
                    dialogLoading = Utility.showLoading(premiumActivity.this, null);
                    // code is reassigned in the loop, so it is not effectively final. A final copy
                    // is needed before the anonymous Runnable can capture it.
                    String finalCode = code;
                    // The server request runs off the main thread. attivaCodiceRequest posts its
                    // result back with runOnUiThread.
                    Thread t = new Thread(new Runnable(){
                        public void run() {
                            attivaCodiceRequest(email,pw, finalCode);
                        }
                    });
                    t.start();
                }else {
                    // Each field whose length is not exactly four gets a stroke background and the
                    // shake animation. Indices 0 to 3 assume the layout has four fields.
                    if( ((EditText)ll.getChildAt(0)).getText().toString().length()!=4){
                        ((EditText)ll.getChildAt(0)).setBackground(Utility.strokeBackground(premiumActivity.this));
                        ((EditText)ll.getChildAt(0)).startAnimation(shake);
                    }
                    if( ((EditText)ll.getChildAt(1)).getText().toString().length()!=4){
                        ((EditText)ll.getChildAt(1)).setBackground(Utility.strokeBackground(premiumActivity.this));
                        ((EditText)ll.getChildAt(1)).startAnimation(shake);
                    }
                    if( ((EditText)ll.getChildAt(2)).getText().toString().length()!=4){
                        ((EditText)ll.getChildAt(2)).setBackground(Utility.strokeBackground(premiumActivity.this));
                        ((EditText)ll.getChildAt(2)).startAnimation(shake);
                    }
                    if( ((EditText)ll.getChildAt(3)).getText().toString().length()!=4){
                        ((EditText)ll.getChildAt(3)).setBackground(Utility.strokeBackground(premiumActivity.this));
                        ((EditText)ll.getChildAt(3)).startAnimation(shake);
                    }
                }
            }
        });

        }



    /**
     * Runs on the first display and again after every return to this screen, so the status is
     * refreshed each time. The loading dialog is shown before the thread starts, and getPremium
     * dismisses it.
     */
    @Override
    protected void onResume() {
        super.onResume();
        dialogLoading = Utility.showLoading(this, null);
        String mail=UserController.getInstance(this).mail;
        String pw=UserController.getInstance(this).pw;
        Thread t = new Thread(new Runnable(){
            public void run() {
                getPremium(mail,pw);
            }
        });
        t.start();
    }

    /**
     * Called on a background thread, and all view and state updates are posted to the UI thread. A
     * null response dismisses the loading dialog and changes nothing else.
     */
    public void getPremium(String mail, String pw){
        String resp = UserController.getInstance(this).checkPremium(mail,pw);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialogLoading.dismiss();
                if (resp!=null){
                    // The NO_PREMIUM reply (compared case-insensitively) clears the cached expiry
                    // and premium flag, so the screen below ends up in its free defaults.
                    if (resp.equalsIgnoreCase(UserController.userEnum.NO_PREMIUM.toString())){
                        UserController.getInstance(premiumActivity.this).dataPremiumVideo=null;
                        UserController.getInstance(premiumActivity.this).isPremium=false;
                    } else {//caso premium
                        // Any other reply is expected to have three comma-separated fields: a
                        // dd/MM/yyyy date, a flag where "0" means premium is active, and a flag
                        // where "1" means trial. For example, "date,0,1" gives active premium on
                        // trial. Replies without exactly three fields leave the cached state
                        // unchanged.
                        String [] s = resp.split(",",0);
                        if (s.length == 3){
                            try {
                                SimpleDateFormat sdf= new SimpleDateFormat("dd/MM/yyyy");
                                // The parsed date is not kept. The call only checks the format,
                                // and a failure is rethrown as an unchecked exception on the UI
                                // thread.
                                sdf.parse(s[0]);
                                if (s[1].equals("0")){// premium
                                    UserController.getInstance(premiumActivity.this).isPremium=true;
                                }else {
                                    UserController.getInstance(premiumActivity.this).isPremium=false;
                                }
                                if (s[2].equals("1")){// trial
                                    isTrial=true;
                                }else {
                                    isTrial=false;
                                }
                                // The raw date string is cached, and later the expiry row shows it
                                // exactly as received.
                                UserController.getInstance(premiumActivity.this).dataPremiumVideo=s[0];

                            } catch (ParseException e) {
                                throw new RuntimeException(e);
                            }
                        }

                    }

                    // The screen is first reset to the free layout, then overwritten below
                    // whenever a date is cached.
                    statoServ.setText("FREE");
                    attivaBtn.setText(getString(R.string.EnablePremiumVideo));
                    findViewById(R.id.stackScadenza).setVisibility(View.GONE);
                    findViewById(R.id.stackFreeInfo).setVisibility(View.VISIBLE);

                    // A cached date means the user has or had premium. If isPremium is false, the
                    // date counts as expired and the scad label is shown. In both cases the button
                    // offers renewal.
                    if (UserController.getInstance(premiumActivity.this).dataPremiumVideo!=null){
                        findViewById(R.id.stackScadenza).setVisibility(View.VISIBLE);
                        scadenzaServ.setText(UserController.getInstance(premiumActivity.this).dataPremiumVideo);
                        if (UserController.getInstance(premiumActivity.this).isPremium){
                            if (isTrial){
                                statoServ.setText(getString(R.string.active)+" (TRIAL)");
                            } else {
                                statoServ.setText(getString(R.string.active));
                            }
                        }else {
                            statoServ.setText(getString(R.string.scad));
                        }
                        attivaBtn.setText(getString(R.string.RenewPremiumVideo));
                        findViewById(R.id.stackFreeInfo).setVisibility(View.GONE);
                    }

                }
            }
        });
    }


    /**
     * Plain dialog with a title and an OK button that closes it. The message view is only made
     * visible when msgErr is non-null.
     */
    private void showAllert(String title, String msgErr) {
        final Dialog alertDialog = new Dialog(this);
        alertDialog.setContentView(R.layout.alertdialog_confirm);
        alertDialog.setCancelable(true);
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        Button okbtn = alertDialog.findViewById(R.id.okbtn);
        TextView t = alertDialog.findViewById(R.id.title);
        TextView m = alertDialog.findViewById(R.id.message);
        t.setText(title);
        if (msgErr!=null){
            m.setVisibility(View.VISIBLE);
            m.setText(msgErr);
        }
        okbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * Success dialog without a button. After 2000 ms on the main looper it closes itself, returns
     * the screen to info mode and reloads the status through getPremium, so a freshly activated
     * code shows up as active.
     */
    private void showAllertClose(String title, String msgErr) {
        final Dialog alertDialog = new Dialog(this);
        alertDialog.setContentView(R.layout.alertdialog_confirm);
        alertDialog.setCancelable(true);
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        Button okbtn = alertDialog.findViewById(R.id.okbtn);
        okbtn.setVisibility(View.GONE);
        TextView t = alertDialog.findViewById(R.id.title);
        TextView m = alertDialog.findViewById(R.id.message);
        t.setText(title);
        if (msgErr!=null){
            m.setVisibility(View.VISIBLE);
            m.setText(msgErr);
        }
        alertDialog.show();
        Handler mHandler = new Handler(Looper.getMainLooper());
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                alertDialog.dismiss();

                findViewById(R.id.stackInfo).setVisibility(View.VISIBLE);
                findViewById(R.id.stackCode).setVisibility(View.GONE);
                premiumActivity.this.okbtn.setVisibility(View.GONE);
                // A new loading dialog is assigned here because getPremium will dismiss
                // dialogLoading when it finishes.
                dialogLoading = Utility.showLoading(premiumActivity.this, null);
                String mail=UserController.getInstance(premiumActivity.this).mail;
                String pw=UserController.getInstance(premiumActivity.this).pw;
                Thread t = new Thread(new Runnable(){
                    public void run() {
                        getPremium(mail, pw);
                    }
                });
                t.start();
            }
        }, 2000);

    }

    /**
     * Turns a server reply into a localized message by comparing it case-insensitively with the
     * UserController.userEnum names in order. Anything that does not match, including the
     * "CONNECTION ERROR" string passed for a null reply, falls through to err_conn.
     */
    private void showError(String code) {
        String title=getString(R.string.err);
        String msg="";
        if (code.equalsIgnoreCase(UserController.userEnum.WRONG_CODE.toString())){
            msg=getString(R.string.wrong_code);
        }else
        if (code.equalsIgnoreCase(UserController.userEnum.EMAIL_ALREADY_PRESENT.toString())){
            msg=getString(R.string.mail_already_present);
        }
        else
        if (code.equalsIgnoreCase(UserController.userEnum.EMAIL_ERROR.toString())){
            msg=getString(R.string.mail_err);
        }
        else
        if (code.equalsIgnoreCase(UserController.userEnum.WRONG_PASSWORD.toString())){
            msg=getString(R.string.wrong_password);
        }
        else
        if (code.equalsIgnoreCase(UserController.userEnum.EMAIL_ALREADY_PRESENT.toString())){
            msg=getString(R.string.mail_already_present);
        }
        else
        if (code.equalsIgnoreCase(UserController.userEnum.EMAIL_NOT_PRESENT.toString())){
            msg=getString(R.string.mail_not_present);
        }
        else
        if (code.equalsIgnoreCase(UserController.userEnum.CODE_NOT_CONFIRMED.toString())){
            msg=getString(R.string.code_not_confirmed);
        }
        else
        if (code.equalsIgnoreCase(UserController.userEnum.ALREADY_PRESENT_ERROR.toString())){
            msg=getString(R.string.codeAlreadyPresent);
        }
        else  {
            msg=getString(R.string.err_conn);
        }
        Utility.showError(premiumActivity.this, msg);
    }

    /**
     * Runs on a background thread and sends the code with the stored credentials. The loading
     * dialog is dismissed on the UI thread whatever the outcome.
     */
    public void attivaCodiceRequest(String email, String pw, String code){
        String resp = UserController.getInstance(this).addPremiumCode(email, pw, code);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialogLoading.dismiss();
                if (resp!=null){
                    // Only an OK reply counts as success. Every other reply, and a null one, keeps
                    // the code stack visible so the user can correct the code and try again.
                    if (resp.equalsIgnoreCase(UserController.userEnum.OK.toString())){
                        showAllertClose(getString(R.string.premiumActivated), null);
                    } else {
                        findViewById(R.id.stackCode).setVisibility(View.VISIBLE);
                        showError(resp);
                    }
                } else {
                    findViewById(R.id.stackCode).setVisibility(View.VISIBLE);
                    showError("CONNECTION ERROR");
                }
            }
        });
    }

    /**
     * In code-entry mode, recognised by a visible okbtn, Back returns to the info view instead of
     * closing the screen.
     */
    @Override
    public void onBackPressed() {
        if (okbtn.getVisibility()==View.VISIBLE){
            findViewById(R.id.stackInfo).setVisibility(View.VISIBLE);
            findViewById(R.id.stackCode).setVisibility(View.GONE);
            okbtn.setVisibility(View.GONE);
        }
        else
            super.onBackPressed();
    }

    /**
     * Every screen launched from here uses the slide-from-right transition.
     */
    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /**
     * Closing slides back the other way, mirroring startActivity.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }
}
