/*
 * Lets the signed-in user change their password. Pressing OK clears earlier highlights, then
 * checks that all three fields are filled and that the two new entries match; each failing field
 * gets a stroke background and a shake. Valid input is checked against the password UserController
 * holds, then sent on a background thread. The reply is handled back on the UI thread, where
 * success stores the new password through addAccount and any other reply becomes a message through
 * showError.
 */
package com.quarara.combiview.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.quarara.combiview.R;
import com.quarara.combiview.Utility;
import com.quarara.combiview.controller.UserController;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public class editpswActivity extends AppCompatActivity {

    private TextInputEditText pwold;
    private TextInputLayout pwold_Layout;
    private TextInputEditText pwtext;
    private TextInputLayout pwtext_Layout;
    private EditText pw2text;
    private AlertDialog dialogLoading;
    Animation shake;

    /**
     * Restores the default background on all three fields so highlights from the previous attempt
     * do not linger.
     */
    private void resetField(){
        pwold.setBackground(getDrawable(R.drawable.bg_radius5_textfield));
        pw2text.setBackground(getDrawable(R.drawable.bg_radius5_textfield));
        pwtext.setBackground(getDrawable(R.drawable.bg_radius5_textfield));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_psw);
        Button ok =  findViewById(R.id.okbtn);
        pwold = findViewById(R.id.pswold);
        pwold_Layout = findViewById(R.id.pswoldLayout);
        pwtext = findViewById(R.id.psw);
        pwtext_Layout = findViewById(R.id.pswLayout);
        pw2text = findViewById(R.id.psw2);
        // One animation instance, shared by every field that needs to shake.
        shake = AnimationUtils.loadAnimation(this, R.anim.shake);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetField();
                if (pwold.getText().toString().length()>0 && pwtext.getText().toString().length()>0 && pw2text.getText().toString().length()>0 &&
                        pwtext.getText().toString().equals(pw2text.getText().toString())){
                    //controllo vecchia password
                    String mail = UserController.getInstance(editpswActivity.this).mail;
                    // These locals are captured by the background runnable, which Java allows only
                    // because they are never reassigned.
                    String currentPw = pwold.getText().toString();
                    String newPass = pwtext.getText().toString();
                    String pw = UserController.getInstance(editpswActivity.this).pw;
                    // The old password must equal the one UserController holds, and the new one
                    // must differ from it; either failure highlights the field and stops before
                    // any request is sent.
                    if(!currentPw.equals(pw))
                    {
                        pwold.setBackground(Utility.strokeBackground(editpswActivity.this));
                        pwold_Layout.startAnimation(shake);
                        return;
                    }else if(newPass.equals(pw)){
                        pwtext.setBackground(Utility.strokeBackground(editpswActivity.this));
                        pwtext_Layout.startAnimation(shake);
                        return;
                    }
                    //richiesta al server
                    dialogLoading = Utility.showLoading(editpswActivity.this, null);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Runs off the main thread, so its result reaches the views only
                            // through runOnUiThread.
                            String resp = UserController.getInstance(editpswActivity.this).changePasswordNoRequest(mail,currentPw,newPass);
                            editpswActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (resp != null) {
                                        dialogLoading.dismiss();
                                        if (resp.equalsIgnoreCase(UserController.userEnum.OK.toString())) {
                                            Utility.showAllert(editpswActivity.this,getString(R.string.changed_password),null,true);
                                            // The new password is stored with the account only
                                            // after a reply equal to OK.
                                            UserController.getInstance(editpswActivity.this).addAccount(mail,newPass);


                                        } else {
                                            showError(resp);

                                        }
                                    } else {
                                        dialogLoading.dismiss();
                                        // A null reply means no answer came back; this string
                                        // matches none of the known codes, so showError falls
                                        // through to the err_conn message.
                                        showError("CONNECTION ERROR");

                                    }
                                }
                            });
                        }
                    }).start();
                }
                else{
                    // The checks are independent, so every bad field is marked in one pass.
                    // Example: old filled, new "abc", confirm empty marks the confirm field twice,
                    // once as empty and once as mismatched. Both new fields empty count as
                    // matching, so only the empty checks fire.
                    if(pwold.getText().toString().length()==0)
                    {
                        pwold.setBackground(Utility.strokeBackground(editpswActivity.this));
                        pwold_Layout.startAnimation(shake);

                    }
                    if(pwtext.getText().toString().length()==0)
                    {
                        pwtext.setBackground(Utility.strokeBackground(editpswActivity.this));
                        pwtext_Layout.startAnimation(shake);

                    }
                    if(pw2text.getText().toString().length()==0){
                        pw2text.setBackground(Utility.strokeBackground(editpswActivity.this));
                        // The confirm field has no layout reference, so the field itself shakes.
                        pw2text.startAnimation(shake);

                    }
                    //collego qua i due check su campi vuoti e controllo match password

                    if(!pwtext.getText().toString().equals(pw2text.getText().toString()))
                    {
                        pw2text.setBackground(Utility.strokeBackground(editpswActivity.this));
                        pw2text.startAnimation(shake);
                    }
                }

            }


        });


    }
    /**
     * Maps a server reply to a localized message by comparing it, ignoring case, with the names of
     * UserController.userEnum values; a reply matching none of them ends at err_conn.
     */
    private void showError(String resp) {
        String err = getString(R.string.err);
        if(resp.equalsIgnoreCase(UserController.userEnum.WRONG_CODE.toString()))
            err = getString(R.string.wrong_code);
        else if(resp.equalsIgnoreCase(UserController.userEnum.EMAIL_ALREADY_PRESENT.toString()))
            err = getString(R.string.mail_already_present);
        else if(resp.equalsIgnoreCase(UserController.userEnum.EMAIL_ERROR.toString()))
            err = getString(R.string.mail_err);
        else if(resp.equalsIgnoreCase(UserController.userEnum.WRONG_PASSWORD.toString()))
            err = getString(R.string.wrong_password);
        else if(resp.equalsIgnoreCase(UserController.userEnum.EMAIL_NOT_PRESENT.toString()))
            err = getString(R.string.mail_not_present);
        else if(resp.equalsIgnoreCase(UserController.userEnum.CODE_NOT_CONFIRMED.toString()))
            err = getString(R.string.code_not_confirmed);
        else
            err =getString(R.string.err_conn);

        Utility.showError(this, err);


    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }
}
