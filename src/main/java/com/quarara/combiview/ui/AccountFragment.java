/*
 * Shows the account screen and fills name and email from the UserController singleton's user data.
 * Most buttons open a separate activity. The logout button opens a bottom sheet. Confirming there
 * deletes the Firebase push token if one is stored, clears notifications, logs out through
 * UserController and finishes the host activity. The sheet's other button only closes the sheet.
 */
package com.quarara.combiview.ui;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.quarara.combiview.R;
import com.quarara.combiview.controller.UserController;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.firebase.messaging.FirebaseMessaging;

public class AccountFragment extends Fragment {

    /**
     * Taken from the parent container in onCreateView; null before that runs.
     */
    Context ctx = null;
    Button btnLogout;
    TextView nome, mail;

    /**
     * Builds a new sheet on every call. The inflated layout must contain buttons with ids okbtn
     * and delbtn, because both are used below without null checks.
     */
    private void showBottomSheetDialog(Context ctx) {

        final BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(ctx);


        bottomSheetDialog.setContentView(R.layout.bottomsheet);

        // When the sheet appears, its container's background is cleared so only the inflated
        // layout's own background shows. If no container is found, this returns and does nothing.
        bottomSheetDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                BottomSheetDialog d = (BottomSheetDialog) dialogInterface;
                // bottom sheet background
                FrameLayout bottomSheet = d.findViewById(R.id.design_bottom_sheet);

                //make bottom sheet background transparent
                if(bottomSheet == null) return;
                bottomSheet.setBackground(null);
            }

        });


        Button exitbtn = bottomSheetDialog.findViewById(R.id.okbtn);
        Button delbtn = bottomSheetDialog.findViewById(R.id.delbtn);

        // delbtn only dismisses the sheet and leaves the user logged in.
        delbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bottomSheetDialog.dismiss();
            }
        });

        exitbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // With a push token, logout waits for Firebase to delete it; the user is logged
                // out whether the deletion succeeds or fails (as it does offline).
                if (!UserController.tokenPush.isEmpty())
                        FirebaseMessaging.getInstance().deleteToken().addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                // The stored token is emptied first, so a later logout takes the
                                // direct path below. Then every notification this app has posted
                                // is cancelled.
                                UserController.tokenPush = "";
                                NotificationManager notificationManager = (NotificationManager) v.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
                                notificationManager.cancelAll();
                                // Logout, dismissal and finishing the activity run only after the
                                // deletion task completes, whatever its result.
                                UserController.getInstance(v.getContext()).logout();
                                bottomSheetDialog.dismiss();
                                getActivity().finish();
                            }
                        });
                        else{
                            // With no stored token, logout happens at once, in the same order as
                            // the asynchronous branch but without clearing the token or
                            // notifications.
                            UserController.getInstance(v.getContext()).logout();
                            bottomSheetDialog.dismiss();
                            getActivity().finish();
                        }
            }
        });
        bottomSheetDialog.show();
    }



    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // The view is inflated without attaching, because the fragment machinery adds the returned
        // view itself.
        View view = inflater.inflate(R.layout.fragment_account, container, false);
        // The context comes from the container, so this expects a non-null container.
        ctx = container.getContext();
        btnLogout = view.findViewById(R.id.btnLogout);
        nome = view.findViewById(R.id.nome);
        mail = view.findViewById(R.id.mail);
        // Name and email are filled only when both first name and surname are non-null; otherwise
        // the layout's default texts stay.
        if(UserController.getInstance(ctx).datiUtente.nome !=null && UserController.getInstance(ctx).datiUtente.cognome != null) {
            nome.setText(UserController.getInstance(ctx).datiUtente.nome + " " +UserController.getInstance(ctx).datiUtente.cognome);
            mail.setText(UserController.getInstance(ctx).mail);

        }
        btnLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {



                // The clicked view's context is passed, not the stored ctx field.
                showBottomSheetDialog(v.getContext());



            }
        });


        // Each of these buttons starts one activity on top of the host activity, and this fragment
        // stays underneath.
        view.findViewById(R.id.btnChangePsw).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                getActivity().startActivity(new Intent(view.getContext(), editpswActivity.class));
            }
        });

        view.findViewById(R.id.btnInfo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                getActivity().startActivity(new Intent(view.getContext(), infoActivity.class));
            }
        });

        view.findViewById(R.id.btnDelUser).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                getActivity().startActivity(new Intent(view.getContext(), removeAccountActivity.class));
            }
        });



        view.findViewById(R.id.btnAddDevice).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                getActivity().startActivity(new Intent(view.getContext(), addDeviceActivity.class));
            }
        });

        view.findViewById(R.id.btnPremium).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                getActivity().startActivity(new Intent(view.getContext(), premiumActivity.class));
            }
        });


        // The returned view already has every listener wired, so no setup is left for later
        // lifecycle callbacks.
        return view;
    }



}
