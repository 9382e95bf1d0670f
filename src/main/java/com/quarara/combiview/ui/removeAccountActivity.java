/*
 * Deletes the signed-in user's account in two stages on one screen. In the password stage, a
 * non-empty password and a confirmation bottom sheet lead to UserController.requestDeleteUser. An
 * OK reply switches the screen to a six-field code entry. In the code stage, the code goes to
 * confirmDeleteUser, and an OK reply opens a dialog that logs the user out and returns to
 * MainActivity. The okbtn label records which stage is active. Network calls run on plain threads
 * and post results back with runOnUiThread, where the shared dialogLoading is dismissed.
 */
package com.quarara.combiview.ui;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.quarara.combiview.R;
import com.quarara.combiview.Utility;
import com.quarara.combiview.controller.UserController;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.messaging.FirebaseMessaging;

public class removeAccountActivity extends AppCompatActivity {
    Button okbtn, resendCode;
    TextInputEditText pw;
    Animation shake;
    TextInputLayout psw_Box;
    /**
     * The six single-character code fields; they are only referenced by clearCheckCode, while the
     * code stage reads the same views through the codeL layout's children.
     */
    EditText codeDigit1,codeDigit2,codeDigit3,codeDigit4,codeDigit5,codeDigit6;
    LinearLayout pswLayout, checkLayout;
    /**
     * Holds the loading dialog shown most recently; each background reply dismisses whatever
     * dialog this field references when the reply arrives on the UI thread.
     */
    private AlertDialog dialogLoading;

    /**
     * Puts back the normal background on the password field, undoing the red stroke that okbtn
     * sets when the password is empty.
     */
    private void resetField() {
        pw.setBackground(getDrawable(R.drawable.bg_radius5_textfield));;
    }

    /**
     * Empties every code field after a new code has been sent; each resulting length-0 text change
     * neither trims nor moves focus in the watcher added by setVerifyCodeListener.
     */
    private void clearCheckCode() {
        codeDigit1.setText("");
        codeDigit2.setText("");
        codeDigit3.setText("");
        codeDigit4.setText("");
        codeDigit5.setText("");
        codeDigit6.setText("");
    }

    /**
     * Wires each child of parent as one digit box, casting every child to EditText and tagging it
     * with its index so the listeners can find its neighbours. Any exception, such as a cast
     * failure, ends the loop and is ignored, so children after that point get no listeners.
     */
    public void setVerifyCodeListener(final ViewGroup parent) {
        try {
            int cc = parent.getChildCount();
            for (int i = 0; i < cc; i++) {
                final EditText edit =(EditText) parent.getChildAt(i);
                edit.setTag(i);
                edit.setOnKeyListener(new View.OnKeyListener() {
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                            if (keyCode == KeyEvent.KEYCODE_DEL) {
                                // Delete pressed on an already empty box moves focus to the
                                // previous box and puts the cursor after its text; box 0 has no
                                // previous box, so nothing moves.
                                if (edit.getText().toString().length() == 0 && (int)edit.getTag() != 0) {
                                    EditText et = (EditText) parent.getChildAt((int)edit.getTag()-1);
                                    et.requestFocus();
                                    et.setSelection(et.getText().length());
                                }
                            }
                        }
                        // Returning false leaves the key unconsumed, so the box still handles the
                        // delete itself.
                        return false;
                    }
                });
                edit.addTextChangedListener(new TextWatcher() {

                    public void afterTextChanged(Editable s) {
                    }

                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Keeps at most one character per box by dropping the last character. For
                        // example, "3" followed by a typed "7" becomes "37" and is set back to
                        // "3". That setText fires this watcher again with length 1, which then
                        // advances focus.
                        if (s.toString().length() > 1) {
                            edit.setText(s.toString().substring(0,s.length()-1));
                        } else if(s.toString().length() > 0 && (int)edit.getTag() != cc-1) {
                            // A single character in any box but the last (index cc-1) moves focus
                            // to the next box; the last box keeps focus.
                            parent.getChildAt((int)edit.getTag()+1).requestFocus();
                        }
                    }
                });
            }
        }catch(Exception e) {}
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remove_account);

        okbtn = findViewById(R.id.okbtn);
        pw = findViewById(R.id.psw);
        pswLayout = findViewById(R.id.pswLayout);
        psw_Box = findViewById(R.id.pswBox);
        checkLayout = findViewById(R.id.stackOnlyCode);
        resendCode = findViewById(R.id.btnResendCode);
        // Runs before the codeDigit fields are looked up, which is fine because it works on the
        // codeL children directly and not on those fields.
        setVerifyCodeListener(findViewById(R.id.codeL));
        shake = AnimationUtils.loadAnimation(this, R.anim.shake);
        codeDigit1 = findViewById(R.id.c1);
        codeDigit2 = findViewById(R.id.c2);
        codeDigit3 = findViewById(R.id.c3);
        codeDigit4 = findViewById(R.id.c4);
        codeDigit5 = findViewById(R.id.c5);
        codeDigit6 = findViewById(R.id.c6);



        // Asks for a fresh code by repeating requestDeleteUser with the current password. On OK it
        // confirms and clears the boxes but leaves the screen in the code stage.
        resendCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogLoading = Utility.showLoading(removeAccountActivity.this,null);
                final String email = UserController.getInstance(removeAccountActivity.this).mail;
                new Thread(new Runnable() {
                    public void run() {
                        final String resp = UserController.getInstance(removeAccountActivity.this).requestDeleteUser(email,pw.getText().toString());
                        runOnUiThread(new Runnable() {
                            public void run() {
                                // A null reply means no usable answer came back and is reported as
                                // a connection error. Every path dismisses the loading dialog
                                // before showing anything else.
                                if (resp != null) {
                                    dialogLoading.dismiss();
                                    if (resp.equalsIgnoreCase(UserController.userEnum.OK.toString())) {
                                        Utility.showAllert(removeAccountActivity.this,getString(R.string.code_sent), null, false);
                                        clearCheckCode();
                                    } else showError(resp);
                                } else {
                                    dialogLoading.dismiss();
                                    showError("CONNECTION ERROR");
                                }
                            }
                        });
                    }
                }).start();
            }
        });

        okbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetField();
                // The button label selects the stage: "conferma" means password stage;
                // showAllertChoise changes it to "invia" once a code has been sent.
                if (okbtn.getText().toString().equals(getString(R.string.conferma))) {
                    // An empty password gets a stroked background and a shake on its box instead
                    // of opening the confirmation sheet.
                    if (pw.getText().toString().length() > 0) {
                        showAllertChoise();
                    } else {
                        pw.setBackground(Utility.strokeBackground(removeAccountActivity.this));
                        findViewById(R.id.pswBox).startAnimation(shake);
                    }
                } else {
                    // Joins the text of every box in order. Because the watcher keeps one
                    // character per box, boxes 1,2,3,4,5,6 give "123456", and a length of 6 means
                    // six filled boxes.
                    LinearLayout l = findViewById(R.id.codeL);
                    String code = "";
                    for (int i = 0; i < l.getChildCount(); i++) {
                        code += ((EditText) l.getChildAt(i)).getText().toString();
                    }

                    if (code.length() == 6) {
                        final String email = UserController.getInstance(removeAccountActivity.this).mail;
                        dialogLoading = Utility.showLoading(removeAccountActivity.this,null);
                        // A final copy is needed because code is reassigned in the loop and cannot
                        // be captured by the Runnable as it is.
                        final String codereal = code;
                        new Thread(new Runnable() {
                            public void run() {
                                // Runs the network call off the UI thread. confirmDeleteRequest
                                // posts its own result back to the UI thread.
                                confirmDeleteRequest(email, pw.getText().toString(),codereal);
                            }
                        }).start();
                    } else {
                        // Any other length marks each empty box among the first six with a stroke
                        // and a shake; filled boxes keep their look.
                        if (((EditText) l.getChildAt(0)).getText().toString().isEmpty()) {
                            l.getChildAt(0).setBackground(Utility.strokeBackground(removeAccountActivity.this));
                            l.getChildAt(0).startAnimation(shake);
                        }
                        if (((EditText) l.getChildAt(1)).getText().toString().isEmpty()) {
                            l.getChildAt(1).setBackground(Utility.strokeBackground(removeAccountActivity.this));
                            l.getChildAt(1).startAnimation(shake);
                        }
                        if (((EditText) l.getChildAt(2)).getText().toString().isEmpty()) {
                            l.getChildAt(2).setBackground(Utility.strokeBackground(removeAccountActivity.this));
                            l.getChildAt(2).startAnimation(shake);
                        }
                        if (((EditText) l.getChildAt(3)).getText().toString().isEmpty()) {
                            l.getChildAt(3).setBackground(Utility.strokeBackground(removeAccountActivity.this));
                            l.getChildAt(3).startAnimation(shake);
                        }
                        if (((EditText) l.getChildAt(4)).getText().toString().isEmpty()) {
                            l.getChildAt(4).setBackground(Utility.strokeBackground(removeAccountActivity.this));
                            l.getChildAt(4).startAnimation(shake);
                        }
                        if (((EditText) l.getChildAt(5)).getText().toString().isEmpty()) {
                            l.getChildAt(5).setBackground(Utility.strokeBackground(removeAccountActivity.this));
                            l.getChildAt(5).startAnimation(shake);
                        }
                    }
                }
            }
        });
    }

    /**
     * Shows the bottom sheet that asks whether to remove the account; only its ok button starts
     * the request that sends a verification code.
     */
    private void showAllertChoise() {
        final BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(removeAccountActivity.this);
        bottomSheetDialog.setContentView(R.layout.bottomsheet);
        bottomSheetDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                BottomSheetDialog d = (BottomSheetDialog) dialog;
                FrameLayout bottomSheet = d.findViewById(R.id.design_bottom_sheet);
                if (bottomSheet == null) {
                    return;
                }
                // Clears the sheet container's own background so only the inflated layout's
                // background is drawn.
                bottomSheet.setBackground(null);
            }
        });

        TextView titolo = bottomSheetDialog.findViewById(R.id.title);
        TextView messaggio = bottomSheetDialog.findViewById(R.id.message);
        Button ok = bottomSheetDialog.findViewById(R.id.okbtn);
        Button del = bottomSheetDialog.findViewById(R.id.delbtn);

        titolo.setText(getString(R.string.rimuovi_account));
        messaggio.setText(getString(R.string.remove_account_question));
        messaggio.setVisibility(View.VISIBLE);
        del.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bottomSheetDialog.dismiss();
            }
        });
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Email and password are read on the UI thread before the worker starts, so the
                // request uses the values present at confirmation time.
                final String mail = UserController.getInstance(removeAccountActivity.this).mail;
                final String pass = pw.getText().toString();
                dialogLoading = Utility.showLoading(removeAccountActivity.this,null);
                bottomSheetDialog.dismiss();
                new Thread(new Runnable() {
                    public void run() {
                        final String resp = UserController.getInstance(removeAccountActivity.this).requestDeleteUser(mail,pass);
                        runOnUiThread(new Runnable() {
                            public void run() {
                                if (resp != null) {
                                    dialogLoading.dismiss();
                                    if (resp.equalsIgnoreCase(UserController.userEnum.OK.toString())) {
                                        // Relabelling okbtn to "invia" is what switches its click
                                        // handler to the code stage; the password area is hidden
                                        // and the code boxes are shown.
                                        okbtn.setText(getString(R.string.invia));
                                        pswLayout.setVisibility(View.GONE);
                                        checkLayout.setVisibility(View.VISIBLE);
                                    } else showError(resp);
                                } else {
                                    dialogLoading.dismiss();
                                    showError("CONNECTION ERROR");
                                }
                            }
                        });
                    }
                }).start();
            }
        });
        bottomSheetDialog.show();
    }

    /**
     * Blocking call that must run off the UI thread, as okbtn does. It dismisses the loading
     * dialog first for every outcome and then reports the result on the UI thread.
     */
    public void confirmDeleteRequest(String mail, String password, String code) {
        final String resp = UserController.getInstance(this).confirmDeleteUser(mail,password,code);
        runOnUiThread(new Runnable() {
            public void run() {
                dialogLoading.dismiss();
                if (resp != null) {
                    if (resp.equalsIgnoreCase(UserController.userEnum.OK.toString())) {
                        // Success ends the flow: the closing dialog's button logs out and leaves
                        // this screen.
                        showAllertClose(getString(R.string.account_removed),null);
                    } else {
                        // On a failed or missing reply the code boxes stay visible with their
                        // contents, so the user can correct the code or request a new one.
                        checkLayout.setVisibility(View.VISIBLE);
                        showError(resp);
                    }
                } else {
                    checkLayout.setVisibility(View.VISIBLE);
                    showError("CONNECTION ERROR");
                }
            }
        });
    }

    //show a confirmation dialog. Ok button logs the user out and returns to MainActivity
    private void showAllertClose(String title, String message) {
        Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.alertdialog_confirm);
        dialog.setCancelable(true);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        Button okbtn = dialog.findViewById(R.id.okbtn);
        TextView tvTitle = dialog.findViewById(R.id.title);
        TextView tvMessage = dialog.findViewById(R.id.message);

        tvTitle.setText(title);
        // A null message leaves the message view at whatever visibility the layout gives it, so
        // only the title shows.
        if (message != null) {
            tvMessage.setVisibility(View.VISIBLE);
            tvMessage.setText(message);
        }

        okbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logout and navigation start 500 ms after the tap on the main looper.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // With a stored push token, logout and navigation wait for deleteToken to
                        // complete, whether it succeeds or fails (as it does offline): the account
                        // is already removed.
                        if (!UserController.tokenPush.isEmpty()) {
                            FirebaseMessaging.getInstance().deleteToken().addOnCompleteListener(new OnCompleteListener<Void>() {
                                public void onComplete(Task<Void> task) {
                                    // Clearing the stored token and cancelling all shown
                                    // notifications happen before logout, inside the completion
                                    // callback.
                                    UserController.tokenPush = "";
                                    NotificationManager notificationManager = (NotificationManager) v.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
                                    notificationManager.cancelAll();
                                    UserController.getInstance(v.getContext()).logout();
                                    dialog.dismiss();

                                    Intent intent = new Intent(removeAccountActivity.this, MainActivity.class);
                                    // With FLAG_ACTIVITY_CLEAR_TOP, if MainActivity is already in
                                    // the task, the activities above it, including this one, are
                                    // finished and that instance receives the intent.
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(intent);
                                }
                            });
                        } else {
                            // Without a stored push token there is nothing to delete, so logout
                            // and navigation happen at once.
                            UserController.getInstance(v.getContext()).logout();
                            dialog.dismiss();

                            Intent intent = new Intent(removeAccountActivity.this, MainActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                        }
                    }
                }, 500);
            }
        });
        dialog.show();
    }

    /**
     * Maps a server reply to a localized message by comparing it, ignoring case, with userEnum
     * names in order; the first match wins. A reply that matches none, such as a connection
     * failure, shows the generic connection error text.
     */
    private void showError(String resp) {
        Utility.showError(this,(resp.equalsIgnoreCase(UserController.userEnum.WRONG_CODE.toString())) ? getString(R.string.wrong_code) : (resp.equalsIgnoreCase(UserController.userEnum.EMAIL_ALREADY_PRESENT.toString())) ? getString(R.string.mail_already_present) : (resp.equalsIgnoreCase(UserController.userEnum.EMAIL_ERROR.toString())) ? getString(R.string.mail_err) : (resp.equalsIgnoreCase(UserController.userEnum.WRONG_PASSWORD.toString())) ? getString(R.string.wrong_password) : (resp.equalsIgnoreCase(UserController.userEnum.EMAIL_NOT_PRESENT.toString())) ? getString(R.string.mail_not_present) : (resp.equalsIgnoreCase(UserController.userEnum.EMAIL_NOT_PRESENT.toString())) ? getString(R.string.mail_not_present) : (resp.equalsIgnoreCase(UserController.userEnum.CODE_NOT_CONFIRMED.toString())) ? getString(R.string.code_not_confirmed) : getString(R.string.err_conn));
    }

    @Override
    public void onBackPressed() { super.onBackPressed(); }

    /**
     * Every activity started from here, including the return to MainActivity, slides in from the
     * right.
     */
    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /**
     * Closing this screen plays the reverse slide, matching the transition used by startActivity.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }
}
