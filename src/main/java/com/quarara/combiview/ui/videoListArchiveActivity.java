/*
 * Lists the video files kept on the device for the sensor picked in the spinner, one folder per
 * sensor, and lets the user open or delete them. The tabs switch between alarm videos (.mp4 files
 * in the sensor folder) and recordings (names containing "live " in its tempRec subfolder).
 * refreshList empties the shared SensoriController.currentVideoList and hands over to getVideoList
 * or getRecListLive, which fill it in reverse name order and mark in sameDay the rows that start a
 * new day. ListaVideoAdapter draws those rows and shows a date header only on marked rows. The
 * trash button toggles a delete mode in which removeList holds one checked flag per row of
 * currentVideoList.
 */
package com.quarara.combiview.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.quarara.combiview.R;
import com.quarara.combiview.Utility;
import com.quarara.combiview.controller.SensoriController;
import com.quarara.combiview.controller.UserController;
import com.quarara.combiview.customClass.CustomSpinner;
import com.quarara.combiview.model.Sensore;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.lang.reflect.Field;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class videoListArchiveActivity extends AppCompatActivity {
    /**
     * Dialog returned by builder.show() in removeAllVideo.
     */
    Dialog alert;
    MaterialButton btnTrash, btnRemove;
    ListView listView;
    CustomSpinner spin;
    ListaVideoAdapter adapterList = null;
    SensorSpinnerAdapter adapterSpinner = null;
    ArrayList<Sensore> sensorList = new ArrayList<>();
    /**
     * Row indexes of currentVideoList that begin a new day; the adapter shows the date label only
     * on these rows.
     */
    ArrayList<Integer> sameDay = new ArrayList<>();
    /**
     * False on the first tab (alarm videos in the sensor folder), true on any other tab
     * (recordings in tempRec); it picks the loader, the date pattern and the folder to delete
     * from.
     */
    boolean archivioReg = false;
    private String isdirview = "";
    LinearLayout linearTop;
    /**
     * One flag per row of currentVideoList while removing is true; the checkboxes set it and
     * removeElements reads it by the same index.
     */
    ArrayList<Boolean> removeList = new ArrayList<>();
    /**
     * True while the list shows checkboxes instead of play icons; set by removeSingleVideo,
     * cleared by restoreRemoving and removeAllVideos.
     */
    boolean removing = false;

    TabLayout tabs;

    /**
     * Runs whenever the sensor, the tab or the folder contents change, so the old rows and day
     * markers are dropped before a loader adds new ones.
     */
    public void refreshList() {
        SensoriController.getInstance(this).currentVideoList = new ArrayList<>();
        adapterList = new ListaVideoAdapter();
        listView.setAdapter(adapterList);
        sameDay = new ArrayList<>();
        // Without a selected sensor (none loaded yet) the list stays empty.
        if (sensorList.isEmpty() || SensoriController.getInstance(this).selectedIndex == -1) return;
        if (archivioReg) {
            getRecListLive();
        } else {
            getVideoList();
        }
    }

    /**
     * Rebuilds the spinner and the list on every resume, taking the sensors and the selected index
     * from the SensoriController singleton.
     */
    @Override
    protected void onResume() {
        super.onResume();

        sensorList = SensoriController.getInstance(this).listaSensori;

        if (sensorList != null && !sensorList.isEmpty()) {
            initNavigationItemTitleView();
        }
        SensoriController.getInstance(this).currentVideoList = new ArrayList<>();
        sameDay = new ArrayList<>();

        adapterSpinner = new SensorSpinnerAdapter();
        spin.setAdapter(adapterSpinner);

        // A new listener is attached on each resume, so its isLoadedSpin starts false and the
        // selection fired by the setSelection call below is skipped.
        spin.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    boolean isLoadedSpin = false;

                    @Override
                    public void onItemSelected(AdapterView<?> parent,
                                               View view, int position, long id) {
                        // Picking row 0 when it is already the selected index only resets the
                        // popup height; any other pick stores the new index, leaves delete mode
                        // and reloads the list.
                        if (!isLoadedSpin) {
                            // la prima selezione, dovuta all'impostazione iniziale, è ignorata
                            isLoadedSpin = true;
                        } else {
                            // il seguente codice è eseguito ogni volta che si seleziona un elemento nella spinner
                            if (position == 0 && position == SensoriController.getInstance(videoListArchiveActivity.this).selectedIndex) {
                                initNavigationItemTitleView();
                            } else {
                                initNavigationItemTitleView();

                                SensoriController.getInstance(videoListArchiveActivity.this).selectedIndex = position;
                                restoreRemoving();
                                refreshList();
                            }

                        }

                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });

        // Shows the sensor already stored in the controller; this call fires the first selection
        // that the listener ignores.
        spin.setSelection(SensoriController.getInstance(this).selectedIndex);

        refreshList();
    }

    /**
     * Despite its name, only makes the spinner visible and, with more than three sensors, caps the
     * dropdown height.
     */
    private void initNavigationItemTitleView() {

        spin.setVisibility(View.VISIBLE);

        if (sensorList.size() > 3) {

            // limita l'altezza del popup della spinner tramite reflection
            try {
                Field popup = null;

                popup = Spinner.class.getDeclaredField("mPopup");

                popup.setAccessible(true);

                // Reads Spinner's private popup field; if the spinner uses a dialog instead of a
                // dropdown the cast fails, and the catch below leaves the default height.
                ListPopupWindow window = (ListPopupWindow) popup.get(spin);

                // The scale factor is densityDpi / 160: at 480 dpi it is 3, giving 690 px; at 420
                // dpi it is 2.625, giving 603 px.
                window.setHeight((int) (230 * (getResources().getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT)));
            } catch (NoSuchFieldException | IllegalAccessException | ClassCastException | NoClassDefFoundError e) {
            }

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_list_archive);

        btnTrash = findViewById(R.id.btnTrash);
        btnRemove = findViewById(R.id.btnRemove);
        listView = findViewById(R.id.eventList);
        linearTop = findViewById(R.id.linearTop);

        spin = findViewById(R.id.spinner);
        tabs = findViewById(R.id.tabs);

        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Changing tab doesn't leave delete mode; the loaders resize removeList for the
                // new list when removing is still true.
                if (tab.getPosition() == 0) {
                    archivioReg = false;
                } else {
                    archivioReg = true;
                }
                refreshList();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        // The spinner adapter draws its rows differently while the popup is open, so each open or
        // close flips opened and redraws.
        spin.setSpinnerEventsListener(new CustomSpinner.OnSpinnerEventsListener() {

            @Override
            public void onSpinnerOpened(Spinner spinner) {
                // on opened
                adapterSpinner.opened = true;
                adapterSpinner.notifyDataSetChanged();
            }

            @Override
            public void onSpinnerClosed(Spinner spinner) {
                // on closed
                adapterSpinner.opened = false;
                adapterSpinner.notifyDataSetChanged();
            }
        });

        btnTrash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                removeSingleVideo();
            }
        });

        btnRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                removeAllVideo();
            }
        });

        adapterList = new ListaVideoAdapter();
        listView.setAdapter(adapterList);


    }

    /**
     * Maps a UserController.userEnum name, compared ignoring case, to its message string; any
     * other text shows the connection error message.
     */
    private void showError(String msg) {

        Utility.showError(videoListArchiveActivity.this, msg.equalsIgnoreCase(UserController.userEnum.WRONG_CODE.toString()) ? getString(R.string.wrong_code) :
                msg.equalsIgnoreCase(UserController.userEnum.EMAIL_ALREADY_PRESENT.toString()) ? getString(R.string.mail_already_present) :
                        msg.equalsIgnoreCase(UserController.userEnum.EMAIL_ERROR.toString()) ? getString(R.string.mail_err) :
                                msg.equalsIgnoreCase(UserController.userEnum.WRONG_PASSWORD.toString()) ? getString(R.string.wrong_password) :
                                        msg.equalsIgnoreCase(UserController.userEnum.EMAIL_ALREADY_PRESENT.toString()) ? getString(R.string.mail_already_present) :
                                                msg.equalsIgnoreCase(UserController.userEnum.EMAIL_NOT_PRESENT.toString()) ? getString(R.string.mail_not_present) :
                                                        msg.equalsIgnoreCase(UserController.userEnum.CODE_NOT_CONFIRMED.toString()) ? getString(R.string.code_not_confirmed) :
                                                                getString(R.string.err_conn));
    }

    /**
     * Every activity started from here slides in from the right.
     */
    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /**
     * Closing slides this screen out to the right, the reverse of startActivity.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Does nothing unless delete mode is on; then drops all checks, restores the trash icon,
     * resets the tag read by removeSingleVideo to 0 and hides the remove-all button.
     */
    private void restoreRemoving() {
        if (removing) {
            removeList = new ArrayList<>();
            removing = false;
            btnTrash.setIcon(getResources().getDrawable(R.drawable.cancella));
            btnTrash.setTag(0);
            btnRemove.setVisibility(View.GONE);
        }
    }

    /**
     * Rows come from SensoriController.currentVideoList; getItem and getItemId are not used to
     * identify rows.
     */
    class ListaVideoAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return SensoriController.getInstance(videoListArchiveActivity.this).currentVideoList.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            View currentView = view;
            LayoutInflater inflater = (LayoutInflater) parent.getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // A recycled row keeps the listeners and visibility set for its previous position, so
            // each of them is set again below.
            if (currentView == null) {
                currentView = inflater.inflate(R.layout.video_item_offline, null);
            }
            LinearLayout lin = currentView.findViewById(R.id.mainLayout);

            CheckBox checkBox = currentView.findViewById(R.id.checkBox);
            // A recycled row shows this row's own mark, without telling the listener it had before.
            checkBox.setOnCheckedChangeListener(null);
            checkBox.setChecked(removing && removeList.get(position));
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        removeList.set(position, true);
                    } else {
                        removeList.set(position, false);
                    }

                    // While any row is checked the remove-all button is hidden; it comes back once
                    // every check is cleared.
                    if (removeList.contains(true)) {
                        if (btnRemove.getVisibility() != View.GONE) {
                            btnRemove.setVisibility(View.GONE);
                        }
                    } else {
                        if (btnRemove.getVisibility() != View.VISIBLE) {
                            btnRemove.setVisibility(View.VISIBLE);
                        }
                    }
                }
            });
            lin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // In delete mode a tap on the row does nothing, so only the checkbox reacts.
                    if (removing) {
                        return;
                    }
                    //prendo l'index del video cliccato
                    SensoriController.getInstance(videoListArchiveActivity.this).selectedVideo = position;
                    SensoriController.getInstance(videoListArchiveActivity.this).liveSelected = false;

                    // selectedVideo and liveSelected are already stored when an entry containing
                    // ".tmp" returns here without opening anything.
                    if (SensoriController.getInstance(videoListArchiveActivity.this).currentVideoList.get(position).contains(".tmp")) {
                        return;
                    }
                    // streamActivity is opened with CLEAR_TOP; the fromRecTab extra is present
                    // only from the recordings tab.
                    Intent intent = new Intent(videoListArchiveActivity.this, streamActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    if (archivioReg) {
                        intent.putExtra("fromRecTab", true);
                    }

                    startActivity(intent
                    );
                }
            });

            TextView textView = currentView.findViewById(R.id.label);
            ImageView imageView = currentView.findViewById(R.id.play);
            TextView data = currentView.findViewById(R.id.data);
            // Alarm entries are bare timestamps; recording entries still carry the text before
            // "live ", which is cut off below before parsing.
            String timestamp = SensoriController.getInstance(videoListArchiveActivity.this).currentVideoList.get(position);

            imageView.setVisibility(View.VISIBLE);
            checkBox.setVisibility(View.GONE);
            if (removing) {
                imageView.setVisibility(View.GONE);
                checkBox.setVisibility(View.VISIBLE);
            }

            // Alarm names use year first and recordings day first, so the pattern depends on the
            // tab; the text is then reformatted to a day label and a time.
            SimpleDateFormat format = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
            if (archivioReg) {
                format = new SimpleDateFormat("dd_MM_yyyy_HH_mm_ss");
                if (timestamp.split("live ", -1).length > 1) {
                    timestamp = timestamp.split("live ", -1)[1];
                }
            }
            Date preparedDate = null;
            try {
                preparedDate = format.parse(timestamp);
                format = new SimpleDateFormat("dd-MM-yyyy@HH:mm:ss");
                String giorno = format.format(preparedDate).split("@")[0];
                String time = format.format(preparedDate).split("@")[1];
                String[] mSplit = giorno.split("-");
                String mounth = Utility.parseMounth(mSplit[1]);
                giorno = mSplit[0] + " " + mounth + " " + mSplit[2];
                // The date label shows only on rows that getVideoList or getRecListLive marked as
                // the first of their day; the time is always shown.
                if (sameDay.contains(position)) {
                    data.setVisibility(View.VISIBLE);
                } else {
                    data.setVisibility(View.GONE);
                }
                data.setText(giorno);
                textView.setText(time);
            } catch (ParseException e) {
                // A name that doesn't match the chosen pattern stops the app here with a
                // RuntimeException.
                throw new RuntimeException(e);
            }
            return currentView;
        }
    }

    /**
     * Draws the sensor names for the spinner, both the closed field and the dropdown rows, reading
     * opened to choose the look.
     */
    public class SensorSpinnerAdapter extends BaseAdapter {
        /**
         * Set by the CustomSpinner open and close events in onCreate.
         */
        boolean opened = false;

        @Override
        public int getCount() {
            return sensorList.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewgroup) {
            View row = view;
            LayoutInflater inflater = (LayoutInflater) viewgroup.getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A new row is inflated on every call, so nothing set for another position carries
            // over.
            row = inflater.inflate(R.layout.spinner_item, null);
            TextView textRoom = row.findViewById(R.id.textRoom);
            ImageView arrow = row.findViewById(R.id.arrow);

            textRoom.setText(sensorList.get(i).nome);

            DisplayMetrics metrics = getResources().getDisplayMetrics();
            // Sizes use the same densityDpi / 160 factor: at 480 dpi the margin is 60 px and the
            // height 120 px.
            int marginSize = (int) (20 * (metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT));
            // The height is 40 dp and the right margin 20 dp, both turned into pixels with the
            // same factor.
            int height = (int) (40 * (metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, height);
            params.setMargins(0, 0, 0, 0);
            textRoom.setLayoutParams(params);

            LinearLayout lin = null;

            // With the popup open the selected sensor gets a tinted background and only row 0
            // shows the up arrow; closed, the single row shows the down arrow.
            if (opened == true) {
                if (i == SensoriController.getInstance(videoListArchiveActivity.this).selectedIndex) {
                    lin = (LinearLayout) textRoom.getParent();
                    lin.setBackgroundTintList(Utility.getPressedListState(videoListArchiveActivity.this, getResources().getColor(R.color.backgroundOpacity),
                            getResources().getColor(R.color.background)));
                } else {
                    lin = (LinearLayout) textRoom.getParent();
                    lin.setBackgroundTintList(null);
                }

                if (i == 0) {
                    // la freccia appare solo nella riga superiore
                    params.setMargins(0, 0, marginSize, 0);
                    arrow.setImageResource(com.quarara.combiview.R.drawable.chevron_up_circle_fill);
                    arrow.setVisibility(View.VISIBLE);
                } else {
                    arrow.setVisibility(View.GONE);
                }
            } else {
                // The closed field always gets the right margin so the arrow has room.
                params.setMargins(0, 0, marginSize, 0);
                arrow.setVisibility(View.VISIBLE);
                arrow.setImageResource(com.quarara.combiview.R.drawable.chevron_down_circle_fill);
            }

            return row;
        }
    }

    /**
     * Bound to the trash button; the first press enters delete mode and the second deletes the
     * checked files and leaves it. An empty list ignores the press.
     */
    public void removeSingleVideo() {
        if (SensoriController.getInstance(this).currentVideoList.size() == 0) {
            return;
        }
        // The tag stores the mode: missing or 0 means not removing, 1 means checkboxes are shown.
        int tag = btnTrash.getTag() == null ? 0 : (Integer) btnTrash.getTag();
        if (tag == 0) {
            btnTrash.setTag(1);
            removeList = new ArrayList<>();
            for (int i = 0; i < SensoriController.getInstance(videoListArchiveActivity.this).currentVideoList.size(); i++) {
                removeList.add(false);
            }
            btnRemove.setText(getString(R.string.remove_allarm));
            if (archivioReg) {
                btnRemove.setText(getString(R.string.remove_reg));
            }
            btnRemove.setVisibility(View.VISIBLE);
            btnTrash.setIcon(getResources().getDrawable(R.drawable.checkmark_alt));
            removing = true;
        } else {
            // Deletion comes first because restoreRemoving clears removeList, which removeElements
            // still needs.
            removeElements();
            restoreRemoving();
        }
        // Redraws so the rows switch between play icon and checkbox.
        adapterList.notifyDataSetChanged();
    }

    /**
     * Deletes from the current sensor folder each file whose row is checked in removeList, then
     * reloads the list.
     */
    private void removeElements() {
        String matricola = sensorList.get(SensoriController.getInstance(videoListArchiveActivity.this).selectedIndex).matricola_sensore;
        String s = "AAA";
        String n = matricola + s;
        // Folder layout: the app external files dir, then the sensor serial joined with the fixed
        // suffix in s, then tempRec for recordings; getVideoList, getRecListLive and
        // removeAllVideos build the same path.
        String path = getExternalFilesDir(null).getAbsolutePath();
        path = path + "/" + n;

        if (archivioReg) {//se sono nella lista dei video registrati
            path = path + "/tempRec";
        }

        File directory = new File(path);

        if (directory.exists()) {
            List<String> arrayList = Arrays.asList(directory.list());    //recupero la lista di video
            List<String> actualArr = new ArrayList<>();

            actualArr.addAll(arrayList);

            // Same reverse name order as the loaders, needed for the index match described below.
            Collections.sort(actualArr);
            Collections.reverse(actualArr);

            // removeList.get(i) lines up with the rows on screen because actualArr has the same
            // order as currentVideoList: sorted descending, without the names its loader skips
            // (non-.mp4 ones, or for recordings those without "live "). The i-- after remove keeps
            // i on the next entry, so removeList indices match the filtered order.
            for (int i = 0; i < actualArr.size(); i++) {    //filtro solo i video effettivi
                if (archivioReg ? actualArr.get(i).split("live ", -1).length > 1 : actualArr.get(i).contains(".mp4")) {
                    if (removeList.get(i)) {
                        File f = new File(path + "/" + actualArr.get(i));
                        if (f.exists()) {
                            f.delete();
                        }
                    }
                } else {
                    actualArr.remove(i);
                    i--;
                }
            }
            // Reloading rebuilds currentVideoList from what is left in the folder.
            refreshList();
        }
    }

    /**
     * Bound to the remove-all button; asks for confirmation first and deletes only from the OK
     * button.
     */
    public void removeAllVideo() {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(videoListArchiveActivity.this, R.style.myCustomMaterialAlertDialog);
        builder.setCancelable(true);
        builder.setTitle(getString(R.string.vallDelTitle));
        if (archivioReg) {
            builder.setTitle(getString(R.string.regDelTitle));
        }
        // The message is the confirmation text in parentheses; the title depends on the tab.
        builder.setMessage("(" + getString(R.string.confExecBody) + ")");
        builder.setPositiveButton(
                getString(R.string.okButtonText),
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {

                        // Dismisses before deleting, and removeAllVideos runs only when the dialog
                        // is present.
                        if (dialog != null) {
                            dialog.dismiss();
                            removeAllVideos();
                        }
                    }
                }
        );
        builder.setNeutralButton(
                getString(R.string.cancelButtonText),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }
                }
        );
        alert = builder.show();
    }

    /**
     * Deletes every file in the current tab folder, not only those shown as rows, then leaves
     * delete mode and reloads.
     */
    private void removeAllVideos() {

        String matricola = sensorList.get(SensoriController.getInstance(videoListArchiveActivity.this).selectedIndex).matricola_sensore;
        String s = "AAA";
        String n = matricola + s;
        String path = getExternalFilesDir(null).getAbsolutePath();
        path = path + "/" + n;

        if (archivioReg) {//se sono nella lista dei video registrati
            path = path + "/tempRec";
        }

        File directory = new File(path);

        if (directory.exists()) {

            List<String> arrayList = Arrays.asList(directory.list());    //recupero la lista di video

            // Only files directly in the folder are deleted; for alarms the tempRec subfolder is a
            // directory, and File.delete on a directory that still holds files fails.
            for (int i = 0; i < arrayList.size(); i++) {    //elimino tutti i file della cartella
                File f = new File(path + "/" + arrayList.get(i));
                if (f.exists()) {
                    f.delete();
                }
            }

            // Same reset as restoreRemoving, but it also runs when delete mode was off.
            btnRemove.setVisibility(View.GONE);
            btnTrash.setTag(0);
            btnTrash.setIcon(getResources().getDrawable(R.drawable.cancella));
            removing = false;

            refreshList();

        }
    }

    /**
     * Fills currentVideoList with the recordings of the selected sensor from its tempRec folder,
     * newest name first.
     */
    public void getRecListLive() {
        String matricola = sensorList.get(SensoriController.getInstance(videoListArchiveActivity.this).selectedIndex).matricola_sensore;
        String s = "AAA";
        String n = matricola + s;
        String path = getExternalFilesDir(null).getAbsolutePath();
        path = path + "/" + n + "/tempRec";

        String[] arr = null;
        File directory = new File(path);

        if (directory.exists()) {

            List<String> arrayList = Arrays.asList(directory.list());

            // Arrays.asList gives a fixed-size list; sorting it in place is allowed, but removing
            // from it is not, so names are filtered while looping.
            Collections.sort(arrayList);
            Collections.reverse(arrayList);

            arr = arrayList.toArray(new String[arrayList.size()]);

        }
        // A missing folder leaves arr null, so the list stays empty and the adapter isn't
        // notified.
        if (arr != null) {

            String timestamp = null;
            String temp = "";

            for (int i = 0; i < arr.length; i++) {
                if (arr[i].split("live ", -1).length > 1) {

                    timestamp = arr[i].split("live ", -1)[1].replace(".mp4", "");
                    timestamp = timestamp.replace("video_", "");

                    // Entries are added only for names with "live ", so a row index differs from i
                    // whenever a name is skipped.
                    SensoriController.getInstance(this).currentVideoList.add(arr[i].replace(".mp4", ""));
                    int row = SensoriController.getInstance(this).currentVideoList.size() - 1;

                    // The same day grouping as in getVideoList applies here. Only names containing
                    // "live " are added to the list, whole but for ".mp4", so that streamActivity
                    // finds the file; the text after "live ", minus "video_", is the timestamp.
                    // sameDay holds list rows, not positions in the folder.
                    if (!(timestamp.split("_")[2] + "-" + timestamp.split("_")[1] + "-" + timestamp.split("_")[0]).equals(temp)) {
                        if (this.sameDay.isEmpty()) {
                            this.sameDay.add(row);
                        } else {
                            if (!(sameDay.contains(row))) {
                                this.sameDay.add(row);
                            } else {
                                continue;
                            }
                        }
                        // temp holds the day of the last marked row; a later row of the same day
                        // isn't marked, because names are in reverse order and same-day names sit
                        // next to each other.
                        temp = timestamp.split("_")[2] + "-" + timestamp.split("_")[1] + "-" + timestamp.split("_")[0];
                    } else {
                        continue;
                    }
                }
            }
            // Keeps removeList the same size as the new list when delete mode is still on, with
            // every row unchecked.
            if (removing) {
                removeList = new ArrayList<>();
                for (int i = 0; i < SensoriController.getInstance(videoListArchiveActivity.this).currentVideoList.size(); i++) {
                    removeList.add(false);
                }
                btnRemove.setText(getString(R.string.remove_allarm));
                if (archivioReg) {
                    btnRemove.setText(getString(R.string.remove_reg));
                }
            }
            // The notify is posted to the UI thread, so the rows redraw after this method returns.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapterList.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Fills currentVideoList with the alarm videos of the selected sensor: .mp4 names, stripped of
     * ".mp4" and "video_", newest name first.
     */
    public void getVideoList() {
        String matricola = sensorList.get(SensoriController.getInstance(videoListArchiveActivity.this).selectedIndex).matricola_sensore;
        String s = "AAA";
        String n = matricola + s;
        String path = getExternalFilesDir(null).getAbsolutePath();
        path = path + "/" + n;

        String[] arr = null;
        File directory = new File(path);

        if (directory.exists()) {

            List<String> arrayList = Arrays.asList(directory.list());
            List<String> actualArr = new ArrayList<>();    //recupero la lista di video
            // Names without ".mp4" are left out, so here the list index i is also the row index
            // used in sameDay.
            for (int i = 0; i < arrayList.size(); i++) {    //filtro solo i video effettivi
                if (arrayList.get(i).contains(".mp4")) {
                    actualArr.add(arrayList.get(i));
                }
            }

            // With a year-first pattern such as yyyy_MM_dd_HH_mm_ss, reverse name order is also
            // newest first.
            Collections.sort(actualArr);
            Collections.reverse(actualArr);

            arr = actualArr.toArray(new String[actualArr.size()]);

        }
        if (arr != null) {

            String timestamp = "";
            String temp = "";

            for (int i = 0; i < arr.length; i++) {
                timestamp = arr[i].replace(".mp4", "");
                timestamp = timestamp.replace("video_", "");

                SensoriController.getInstance(this).currentVideoList.add(timestamp);

                // The day key is made of the first three fields, last one first:
                // yyyy_MM_dd_HH_mm_ss gives dd-MM-yyyy, so two names share a key only when all
                // three fields match.
                if (!(timestamp.split("_")[2] + "-" + timestamp.split("_")[1] + "-" + timestamp.split("_")[0]).equals(temp)) {
                    if (this.sameDay.isEmpty()) {
                        this.sameDay.add(i);
                    } else {
                        if (!(sameDay.contains(i))) {
                            this.sameDay.add(i);
                        } else {
                            continue;
                        }
                    }
                    temp = timestamp.split("_")[2] + "-" + timestamp.split("_")[1] + "-" + timestamp.split("_")[0];
                } else {
                    continue;
                }

            }

            // Same resize of removeList as in getRecListLive.
            if (removing) {
                removeList = new ArrayList<>();
                for (int i = 0; i < SensoriController.getInstance(videoListArchiveActivity.this).currentVideoList.size(); i++) {
                    removeList.add(false);
                }
                btnRemove.setText(getString(R.string.remove_allarm));
                if (archivioReg) {
                    btnRemove.setText(getString(R.string.remove_reg));
                }
            }
            runOnUiThread(new Runnable() {
                public void run() {
                    adapterList.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Back closes the activity through the default handling, which also runs the finish override
     * and its slide-out animation.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }


}
