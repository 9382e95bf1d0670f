/*
 * Shows the account's sensors in a list, keeps that list in step with SensoriController, and sends
 * taps to the live, recordings or settings screens. Loading runs on plain background threads that
 * call refresh(). refresh() fetches the sensor list off the main thread, then switches to the UI
 * thread to store it in SensoriController.listaSensori, update the views and stop the loading
 * indicators. The adapter reads listaSensori by position on every call, so the shared list,
 * selectedIndex and offlineIndex in SensoriController are the state that the fragment, its rows
 * and the screens it opens all share. Removing a sensor or toggling its notifications goes through
 * confirmation or loading dialogs, and a successful change ends with another refresh().
 */
package com.quarara.combiview.ui;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.quarara.combiview.R;
import com.quarara.combiview.Utility;
import com.quarara.combiview.controller.SensoriController;
import com.quarara.combiview.controller.UserController;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DeviceFragment  extends Fragment {

    Button addBtn;
    /**
     * Built in onCreateView; refresh() calls notifyDataSetChanged on it, so it must exist before
     * any refresh thread finishes.
     */
    ListaDeviceAdapter adapter = null;
    ListView listView;
    /**
     * Static handle on this fragment: set in onCreateView and onResume, cleared in onPause, so it
     * is null while the fragment is paused.
     */
    public static DeviceFragment sIstance = null;
    Context ctx = null;
    /**
     * stackFirstState is the empty-list placeholder; stackLoading is the inline loading banner
     * driven by showLoadingStack.
     */
    LinearLayout stackFirstState,stackLoading;
    /**
     * Holds the premium dialog while it is showing; either of its buttons sets it back to null.
     */
    Dialog alert;
    SwipeRefreshLayout pullToRefresh;
    ProgressBar progressBar;
    ImageView check;
    TextView textLoading;
    /**
     * Modal spinner opened by removeDevice and changeNotif; refresh() dismisses it if one was set.
     */
    private AlertDialog dialogLoading;

    public void refresh() {
        // Runs on the caller's worker thread, before any view is touched; a null result is treated
        // as a failed fetch.
        final ArrayList list = SensoriController.getInstance(ctx).getSensorList();
        // A detached fragment has no activity to post to, so the result is dropped.
        if(getActivity() == null) return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Closes the modal that changeNotif opened before starting this refresh.
                if(dialogLoading != null)
                    dialogLoading.dismiss();
                if(list != null) {
                    // The fresh list replaces the shared one that the adapter and the other
                    // screens index into.
                    SensoriController.getInstance(ctx).listaSensori = list;
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
                    if(prefs.contains("isPremium")) {
                        boolean isPremium = prefs.getBoolean("isPremium",false);
                        // isPremium is false here, so the test passes only while
                        // MainActivity.initPremium is true, meaning the stored flag now says
                        // premium has lapsed. showallertPremium sets initPremium to false, so the
                        // alert does not come back until initPremium is true again.
                        if(!isPremium && isPremium != MainActivity.initPremium) {
                            showallertPremium();
                        }
                    }
                    if(!SensoriController.getInstance(ctx).listaSensori.isEmpty()){
                        // The adapter is told to redraw only in the non-empty case; getCount reads
                        // the list just stored.
                        adapter.notifyDataSetChanged();
                        listView.setVisibility(View.VISIBLE);
                        stackFirstState.setVisibility(View.GONE);
                        addBtn.setVisibility(View.GONE);
                        Handler handler = new Handler(Looper.getMainLooper());
                        // After 200 ms the pull spinner stops, and the banner goes into its
                        // loading state and at once into its completed state. The user sees the
                        // check mark, which showLoadingStack hides after another 2000 ms.
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                pullToRefresh.setRefreshing(false);
                                showLoadingStack(true);
                                showLoadingStack(false);
                            }
                        }, 200);
                    }else {
                        // An empty list swaps the list view for the first-use placeholder and
                        // hides the banner right away.
                        listView.setVisibility(View.GONE);
                        stackFirstState.setVisibility(View.VISIBLE);
                        pullToRefresh.setRefreshing(false);
                        stackLoading.setVisibility(View.GONE);
                    }
                }else {
                    // A failed fetch leaves the old list and its views as they were and only stops
                    // the indicators.
                    pullToRefresh.setRefreshing(false);
                    stackLoading.setVisibility(View.GONE);
                    Utility.showError(getActivity(),getString(R.string.err_conn));
                }
            }
        });
    }
    @Override
    public void onPause() {
        super.onPause();
        // Clears the static handle so nothing holds this fragment while it is off screen.
        sIstance = null;
    }
    /**
     * true shows the spinning "loading" state; false shows the completed state with a check mark
     * and schedules the banner to hide.
     */
    public void showLoadingStack(boolean first) {
        if(first) {
            stackLoading.setVisibility(View.VISIBLE);
            textLoading.setText(getString(R.string.loading));
            textLoading.setTextColor(getResources().getColor(R.color.labeltext_gray));
            progressBar.setVisibility(View.VISIBLE);
            check.setVisibility(View.GONE);
        }else{
            // This branch never makes stackLoading visible itself, so it only shows if a true call
            // came before.
            textLoading.setText(getString(R.string.loadingCompleted));
            textLoading.setTextColor(getResources().getColor(R.color.mainColor));
            progressBar.setVisibility(View.GONE);
            check.setVisibility(View.VISIBLE);
            // Delayed runnables are not cancelled, so each call with false schedules its own hide
            // 2000 ms later.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                public void run() {
                    stackLoading.setVisibility(View.GONE);
                }
            }, 2000);
        }
    }
    private void showallertPremium() {
        // Clearing initPremium stops refresh() and onResume from opening this dialog again.
        MainActivity.initPremium = false;
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("isScadPremium",true);
        // commit writes synchronously, so the flag is stored before the dialog appears; onResume
        // shows a snackbar from it on a first load.
        editor.commit();

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(ctx,R.style.myCustomMaterialAlertDialog);
        builder.setCancelable(true);
        builder.setTitle(getString(R.string.servizio_premium_video_scad_title));
        builder.setMessage(getString(R.string.servizio_premium_video_scad_body));
        builder.setNeutralButton(getString(R.string.cancelButtonText), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (dialog != null) {
                    dialog.dismiss();
                    alert = null;
                }
            }
        });
        builder.setPositiveButton(getString(R.string.EnablePremiumVideo), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (dialog != null) {
                    dialog.dismiss();
                    alert = null;
                    // Opens the premium screen after closing the dialog.
                    getActivity().startActivity(new Intent(ctx, premiumActivity.class));
                }
            }
        });
        alert = builder.show();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.e("tohome","resume devicefragment");
        sIstance = this;
        // No sensor stays selected from the screen the user just left.
        SensoriController.getInstance(ctx).selectedIndex = -1;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        // Needs the host to be SensorStaActivity. On the first resume after firstLoad is set, no
        // fetch starts here and only the stored premium flags are checked; every later resume
        // shows the banner and refreshes on a new thread.
        if(!((SensorStaActivity) getActivity()).firstLoad) {
            showLoadingStack(true);
            Thread thread = new Thread(new Runnable() {
                public void run() {
                    refresh();
                }
            });
            thread.start();
        }else{
            // isScadPremium is written by showallertPremium, so the snackbar repeats on first
            // loads once premium has lapsed.
            if(prefs.contains("isScadPremium")) {
                boolean isScadPremium = prefs.getBoolean("isScadPremium",false);
                if(isScadPremium) Utility.showBottomSnack(getActivity(), getString(R.string.servizio_premium_video_scad_title));
            }
            if (prefs.contains("isPremium")) {
                boolean isPremium = prefs.getBoolean("isPremium", false);
                if (!isPremium && isPremium != MainActivity.initPremium) {
                    showallertPremium();
                }
            }
        }
        ((SensorStaActivity) getActivity()).firstLoad = false;
        String action = getActivity().getIntent().getAction();
        String sn = getActivity().getIntent().getStringExtra("sn");
        // Without the extra the default is -1, and an id of 0 is also ignored.
        int not_id = getActivity().getIntent().getIntExtra("not_id",-1);
        if(not_id > 0) {
            NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(not_id);
        }
        // A "live" action opens the sensor named by the "sn" extra, but only when the shared list
        // already has entries.
        if(action != null && action.equals("live") && !SensoriController.getInstance(ctx).listaSensori.isEmpty()) {
            Log.e("tohome","tapped Row 1");
            tapRow(SensoriController.getInstance(ctx).getIndexFromMatricola(sn));
            // Clearing the action and extras stops the same intent from opening the sensor again
            // on the next resume.
            getActivity().getIntent().setAction("");
            getActivity().getIntent().removeExtra("type");
            getActivity().getIntent().removeExtra("sn");
            getActivity().getIntent().removeExtra("isLive");
            getActivity().getIntent().removeExtra("not_id");
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_device,container, false);
        // Taken from the container, so the fragment must be inflated into a parent view.
        ctx = container.getContext();
        sIstance = this;

        listView = root.findViewById(R.id.deviceList);
        stackLoading = root.findViewById(R.id.stackLoading);
        textLoading = root.findViewById(R.id.textLoading);
        progressBar = root.findViewById(R.id.progressBar);
        check = root.findViewById(R.id.check);
        addBtn = root.findViewById(R.id.addBtn);
        stackFirstState = root.findViewById(R.id.stackFirstState);

        // Both start hidden; the placeholder comes back only if the shared list is already empty,
        // and refresh() sets the final state.
        stackFirstState.setVisibility(View.GONE);
        addBtn.setVisibility(View.GONE);
        if(SensoriController.getInstance(ctx).listaSensori.isEmpty()) stackFirstState.setVisibility(View.VISIBLE);

        pullToRefresh = root.findViewById(R.id.swiperefresh);
        pullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The listener fires on the main thread, so the fetch is moved to a new thread and
                // refresh() posts back to the UI.
                Thread thread = new Thread(new Runnable() {
                    public void run() {
                        refresh();
                    }
                });
                thread.start();
            }
        });

        adapter = new ListaDeviceAdapter();
        listView.setAdapter(adapter);
        return root;
    }
    public void tapRow(int index) {
        // selectedIndex is set first because the lookup below reads it back. Premium users with an
        // online sensor go to the live stream; everyone else, and a serial not on the account (-1),
        // goes to the recordings list.
        SensoriController.getInstance(ctx).selectedIndex = index;
        if(UserController.getInstance(ctx).isPremium) {
            // index is compared to -1 before listaSensori.get, so an unknown serial never reaches
            // the list lookup.
            if(index != -1 && SensoriController.getInstance(ctx).listaSensori.get(SensoriController.getInstance(ctx).selectedIndex).stato == true) {
                SensoriController.getInstance(ctx).currentInLive = true;
                SensoriController.getInstance(ctx).liveSelected = true;
                getActivity().startActivity(new Intent(ctx, streamActivity.class));
            }else{
                SensoriController.getInstance(ctx).currentInLive = false;
                SensoriController.getInstance(ctx).liveSelected = false;
                getActivity().startActivity(new Intent(ctx, videoListActivity.class));
            }
        }else{
            // Non-premium users get the same recordings route as the offline case, whatever the
            // sensor's state.
            SensoriController.getInstance(ctx).currentInLive = false;
            SensoriController.getInstance(ctx).liveSelected = false;
            getActivity().startActivity(new Intent(ctx, videoListActivity.class));
        }
    }

    public void showDeletedAlert(final boolean wasOnline) {
        // Only a sensor that was offline gets a body text; an online one shows the title alone.
        String corpo = null;
        if(wasOnline == false)
            corpo = getString(R.string.removeSensSuccessMess);

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(ctx,R.style.myCustomMaterialAlertDialog);
        builder.setTitle(getString(R.string.removeSensSuccess));
        if(corpo != null)
            builder.setMessage(corpo);
        builder.setPositiveButton(getString(R.string.okButtonText), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The click already arrives on the UI thread, where runOnUiThread runs the block
                // at once; the fetch itself still goes to a new thread.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showLoadingStack(true);
                        Thread thread = new Thread(new Runnable() {
                            public void run() {
                                refresh();
                            }
                        });
                        thread.start();
                    }
                });
            }
        });
        builder.show();
    }
    // Offline recordings are stored under <serial>AAA in the external files dir
    public void removeOfflineVideos(int index) {
        // For serial S1 the folder is "<external files dir>/S1AAA".
        String matricola = SensoriController.getInstance(ctx).listaSensori.get(index).matricola_sensore + "AAA";
        String path=""+ctx.getExternalFilesDir(null).getAbsolutePath()+"/"+matricola;
        File directory = new File(path);
        // A missing folder means nothing was recorded offline, and the method does nothing.
        if (directory.exists()){
            List<String> files= Arrays.asList(directory.list());
            for(int j=0;j<files.size();j++){
                File file = new File(path+"/"+files.get(j));
                // The "tempRec" subfolder, matched case-insensitively, is emptied one file at a
                // time but kept. Any other entry goes through File.delete, which returns false for
                // a non-empty folder.
                if(files.get(j).equalsIgnoreCase("tempRec")) {
                    List<String> tempFiles = Arrays.asList(file.list());
                    for(int i=0;i<tempFiles.size();i++){
                        File fileTemp = new File(path+"/"+files.get(j)+"/"+tempFiles.get(i));
                        if (fileTemp.exists()){
                            fileTemp.delete();
                        }
                    }
                }else {
                    if (file.exists()){
                        file.delete();
                    }
                }

            }
        }

    }
    public void removeDevice(final int index) {
        if(index < 0) return;
        // Name and online state are captured before the dialog opens, so the message and the later
        // deleted alert describe the sensor as it was when its row was tapped.
        final String nome = SensoriController.getInstance(ctx).listaSensori.get(index).nome;
        final boolean wasOnline = SensoriController.getInstance(ctx).listaSensori.get(index).stato;
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(ctx,R.style.myCustomMaterialAlertDialog);
        builder.setTitle(getString(R.string.remove_sens));
        // The "%s%" placeholder is replaced with the quoted name; a sensor named Garage appears as
        // 'Garage'.
        builder.setMessage(getString(R.string.removeSensAllert).replace("%s%","'"+nome+"'"));
        builder.setNeutralButton(getString(R.string.annulla), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(getString(R.string.okButtonText), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The serial is read by index at confirmation time, from the list as it stands
                // then.
                final String matricola = SensoriController.getInstance(ctx).listaSensori.get(index).matricola_sensore;
                dialogLoading = Utility.showLoading(ctx, null);
                Thread thread = new Thread(new Runnable() {
                    public void run() {
                        // The response string is compared case-insensitively with userEnum names;
                        // null means the call failed.
                        String resp = SensoriController.getInstance(ctx).deleteSensor(matricola);
                        // The fragment may have been detached while the request was running.
                        if(getActivity() == null) return;
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (resp != null) {
                                    // The spinner is dismissed in both branches, before any
                                    // follow-up dialog opens.
                                    dialogLoading.dismiss();
                                    if (resp.equalsIgnoreCase(SensoriController.userEnum.OK.toString())) {
                                        // Runs before the refresh that showDeletedAlert starts, so
                                        // index still points at the removed sensor in the old
                                        // listaSensori.
                                        removeOfflineVideos(index);
                                        showDeletedAlert(wasOnline);
                                    } else if (resp.equalsIgnoreCase(SensoriController.userEnum.SENSOR_NOT_OWNED.toString())) {
                                        Utility.showAllert(ctx, getString(R.string.sensoreUserErr), null,false);
                                    } else {
                                        // Any response other than OK or SENSOR_NOT_OWNED gets the
                                        // generic error dialog.
                                        Utility.showAllert(ctx, getString(R.string.crash_dialog_text), null,false);
                                    }
                                } else {
                                    dialogLoading.dismiss();
                                    Utility.showError(getActivity(),getString(R.string.err_conn));
                                }
                            }
                        });
                    }
                });
                thread.start();
            }
        });
        builder.show();
    }
    public void changeNotif(final int index) {
        if(index < 0) return;
        // The new state is the inverse of the row's check flag. For sensor S1 with check true,
        // notifActive is false and the value becomes "S1&0".
        final boolean notifActive = !SensoriController.getInstance(ctx).listaSensori.get(index).check;
        final String matricola_sensore = SensoriController.getInstance(ctx).listaSensori.get(index).matricola_sensore;
        // "<serial>&1" enables notifications, "<serial>&0" disables them; sent with the next refresh
        String value = matricola_sensore+"&"+(notifActive ? "1" : "0");
        SensoriController.getInstance(ctx).checkNotif = value;

        // The modal stays up until refresh() dismisses it on the UI thread.
        dialogLoading = Utility.showLoading(ctx,null);
        Thread thread = new Thread(new Runnable() {
            public void run() {
                refresh();
            }
        });
        thread.start();
    }
    /**
     * Row adapter over SensoriController.listaSensori; it keeps no data of its own.
     */
    class ListaDeviceAdapter extends BaseAdapter {
        public ListaDeviceAdapter() {

        }
        @Override
        public int getCount() {
            // Tracks the shared list, so the count only changes on screen after
            // notifyDataSetChanged.
            return SensoriController.getInstance(ctx).listaSensori.size();
        }
        @Override
        public Object getItem(int i) {
            // Rows read listaSensori by position, so no item object or id is provided.
            return null;
        }
        @Override
        public long getItemId(int i) {
            return 0;
        }
        public View getView(int i, View view, ViewGroup viewGroup) {
            LayoutInflater inflater = (LayoutInflater) viewGroup.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // ListView passes back an old row for reuse; a new one is inflated only when none is
            // given.
            View rowView = view;
            if (rowView == null) {
                // menentukan layout single list item
                rowView = inflater.inflate(R.layout.device_item, null);
            }

            TextView titoloDevice = rowView.findViewById(R.id.titleDevice);
            Button iconDevice = rowView.findViewById(R.id.iconDevice);
            MaterialButton remove = rowView.findViewById(R.id.removeBtn);
            MaterialButton notifBtn = rowView.findViewById(R.id.notifBtn);
            Button settings = rowView.findViewById(R.id.settingsBtn);
            RelativeLayout removeLayout = rowView.findViewById(R.id.removeLayout);
            LinearLayout onlineStack = rowView.findViewById(R.id.onlineStack);
            LinearLayout actionLayout = rowView.findViewById(R.id.actionLayout);
            LinearLayout mainLayout = rowView.findViewById(R.id.mainLayout);

            TextView onlineTextView = rowView.findViewById(R.id.onlineLabel);
            // Every colour, visibility, alpha and layout setting is reset below, because a reused
            // row still carries the state of the sensor it showed before.
            onlineTextView.setTextColor(getResources().getColor(R.color.mainColor));
            rowView.findViewById(R.id.onlineSeparator).setBackgroundColor(getResources().getColor(R.color.mainColor));
            rowView.findViewById(R.id.actionSeparator).setVisibility(View.GONE);

            notifBtn.setVisibility(View.GONE);
            removeLayout.setVisibility(View.GONE);
            settings.setVisibility(View.VISIBLE);
            actionLayout.setVisibility(View.GONE);
            onlineStack.setVisibility(View.VISIBLE);
            mainLayout.setAlpha(1.0f);
            // Settings takes the whole action bar when alone (weight 1) and 0.4975 of it when the
            // notification button and separator share the bar.
            settings.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
            if(MainActivity.notificationPermission) {
                notifBtn.setVisibility(View.VISIBLE);
                settings.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0.4975f));
                rowView.findViewById(R.id.actionSeparator).setVisibility(View.VISIBLE);
            }
            // check true means notifications are on: filled bell in the main colour; false gives
            // the crossed bell in red.
            if(SensoriController.getInstance(ctx).listaSensori.get(i).check) {
                notifBtn.setText(getString(R.string.abilitate));
                notifBtn.setIcon(getResources().getDrawable(R.drawable.bell_fill));
                notifBtn.setIconTintResource(R.color.mainColor);
                notifBtn.setTextColor(getResources().getColor(R.color.mainColor));
            }else{
                notifBtn.setText(getString(R.string.disabilitate));
                notifBtn.setIcon(getResources().getDrawable(R.drawable.bell_slash));
                notifBtn.setTextColor(getResources().getColor(R.color.red));
                notifBtn.setIconTintResource(R.color.red);
            }
            iconDevice.setBackgroundTintList(Utility.getPressedListState(ctx,getResources().getColor(R.color.mainColor),Color.WHITE));
            // Online rows show the action bar; the ONLINE header appears only on row 0.
            if(SensoriController.getInstance(ctx).listaSensori.get(i).stato == true) {
                actionLayout.setVisibility(View.VISIBLE);
                if(i == 0) onlineTextView.setText("ONLINE");
                else onlineStack.setVisibility(View.GONE);
            }else{
                // The OFFLINE header appears only on the row at offlineIndex. Every offline row
                // hides notifications and settings, offers the remove button instead, and is
                // dimmed to 0.7 with a grey icon.
                if(SensoriController.getInstance(ctx).offlineIndex == i) {
                    onlineTextView.setText("OFFLINE");
                    onlineTextView.setTextColor(getResources().getColor(R.color.red));
                    rowView.findViewById(R.id.onlineSeparator).setBackgroundColor(getResources().getColor(R.color.red));
                }else onlineStack.setVisibility(View.GONE);
                notifBtn.setVisibility(View.GONE);
                settings.setVisibility(View.GONE);
                removeLayout.setVisibility(View.VISIBLE);
                mainLayout.setAlpha(0.7f);
                iconDevice.setBackgroundTintList(Utility.getPressedListState(ctx,getResources().getColor(R.color.light_gray),Color.WHITE));
            }
            titoloDevice.setText(SensoriController.getInstance(ctx).listaSensori.get(i).nome);
            // Listeners are set again on every call and capture the current position, so a reused
            // row acts on the sensor it now shows.
            remove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    removeDevice(i);
                }
            });
            notifBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    changeNotif(i);
                }
            });
            settings.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(i == -1) return;
                    // Sets the shared selectedIndex before opening the settings screen and passes
                    // the sensor's name as the "title" extra.
                    SensoriController.getInstance(ctx).selectedIndex = i;
                    Intent intent = new Intent(ctx, deviceSettingsActivity.class);
                    intent.putExtra("title",SensoriController.getInstance(ctx).listaSensori.get(i).nome);
                    getActivity().startActivity(intent);
                }
            });
            mainLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A row tap goes through tapRow, which picks live or recordings for this
                    // position.
                    tapRow(i);
                }
            });
            return rowView;
        }
    }
}
