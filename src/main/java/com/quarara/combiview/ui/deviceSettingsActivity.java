/*
 * Shows and edits the cloud settings of the sensor picked by selectedIndex in SensoriController's
 * shared list. On creation it fetches one reply on a background thread and decodes its Base64
 * fields into the switches, spinner, toggle group, version labels, signal bars and network name,
 * storing each loaded value in a temp field as the baseline. Every control listener calls
 * checkChanges, which brightens the save button when any control differs from that baseline.
 * Saving sends all values and, on success, makes the current state the new baseline. Other actions
 * rename, reset or remove the sensor or request an update, each calling SensoriController off the
 * UI thread and touching views again only inside runOnUiThread.
 */
package com.quarara.combiview.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.quarara.combiview.R;
import com.quarara.combiview.Utility;
import com.quarara.combiview.controller.SensoriController;
import com.quarara.combiview.controller.UserController;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.List;

/**
 * Keeps two copies of each setting: the controls hold the live state and the temp fields hold the
 * last loaded or saved state. Comparisons between them are meaningful only once tempSens and
 * tempIngresso have left -1.
 */
public class deviceSettingsActivity extends AppCompatActivity {



    Button okbtn;

    /**
     * Four sensitivity labels, replaced in onCreate with localized strings. A label's position is
     * the value sent to and read from the cloud, so position 2 travels as "2".
     */
    String[] sensibilityList = new String[4];

    /**
     * Baseline values from the last successful load or save. checkChanges and the save button
     * compare the controls against these to decide whether anything changed.
     */
    boolean tempPrivacy = false;
    boolean tempLed = false;

    boolean tempVall = false;

    boolean tempMotion = false;

    boolean tempMask = false;

    /**
     * Sensitivity position from the reply. It stays -1 until loading succeeds, and that keeps
     * checkChanges and the save button from doing anything.
     */
    int tempSens = -1;

    /**
     * View id of the toggle button checked at load or save time (R.id.nc or R.id.na), or -1 before
     * loading. It is compared with getCheckedButtonId, not with a 1/0 flag.
     */
    int tempIngresso = -1;

    private Spinner spinner;

    private AlertDialog dialogLoading;
    /**
     * Recomputed from scratch on each save click; it is true when at least one control differs
     * from its baseline.
     */
    boolean toSave = false;

    private TextView titletext;

    Animation shake;

    /**
     * Puts the name field's rounded default background back in place.
     */
    private void resetField(){
        nometext.setBackground(getDrawable(R.drawable.bg_radius5_textfield));
    }

    private EditText nometext;

    Button btnUpdateFW;

    Button btnUpdateSW;

    private ImageView editBtn;

    /**
     * Offered firmware version, already divided by ten, so a decoded "12" becomes "1.2". It stays
     * null when no update is offered, and update() then shows "NAN" instead.
     */
    String newFwVersion = null;

    String newSwVersion = null;

    /**
     * Texts of the last decoded update offer. Field 0 fills them first and field 1 afterwards, so
     * when both offers are present the software texts replace the firmware ones in both update
     * dialogs.
     */
    String noteAgg = null;

    String dataAgg = null;

    TextView ssid;

    private MaterialButtonToggleGroup materialButtonToggleGroup;


    Switch switchPrivacy;

    Switch switchWalk;
    TextView hwLabel;
    TextView fwLabel;

    TextView swLabel;

    Switch switchVall;
    Switch switchMotion;

    Switch switchMask;

    LinearLayout stackVall;

    /**
     * Update dialog currently on screen. Its two buttons do nothing once this field is null.
     */
    Dialog alertDialog = null;

    @Override
    protected void onResume(){
        super.onResume();

    }



    /**
     * Five signal-strength bars, tinted from reply field 9 when loading finishes.
     */
    View v1;
    View v2;
    View v3;
    View v4;
    View v5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_settings);
        okbtn = findViewById(R.id.okbtn);
        LinearLayout btnReset = findViewById(R.id.btnReset);
        LinearLayout btnRemoveSensor = findViewById(R.id.btnRemove);


        nometext = findViewById(R.id.nomeEdit);
        titletext = findViewById(R.id.titleText);
        shake = AnimationUtils.loadAnimation( this, R.anim.shake );

        spinner = findViewById(R.id.spinner);
        // Spinner positions 0 to 3 map one-to-one onto these labels and onto the sensitivity value
        // exchanged with the cloud.
        sensibilityList = new String[]{getString(R.string.bassa), getString(R.string.media), getString(R.string.medio_alta), getString(R.string.alta) };
        SpinnerAdapter customAdapter = new SpinnerAdapter();
        spinner.setAdapter(customAdapter);

        stackVall = findViewById(R.id.stackVall);
        editBtn = findViewById(R.id.edit);

        btnUpdateFW = findViewById(R.id.btnUpdateFW);


        btnUpdateSW = findViewById(R.id.btnUpdateSW);
        ssid = findViewById(R.id.ssid);
        v1 = findViewById(R.id.wifitacca1);
        v2 = findViewById(R.id.wifitacca2);
        v3 = findViewById(R.id.wifitacca3);
        v4 = findViewById(R.id.wifitacca4);
        v5 = findViewById(R.id.wifitacca5);

        switchPrivacy = findViewById(R.id.switchPrivacy);
        switchMask = findViewById(R.id.switchMask);
        switchVall = findViewById(R.id.switchVall);
        switchMotion = findViewById(R.id.switchMotion);

        switchWalk = findViewById(R.id.switchWalk);

        hwLabel = findViewById(R.id.hw);
        fwLabel = findViewById(R.id.fw);

        swLabel = findViewById(R.id.sw);


        Button update = findViewById(R.id.btnUpdateFW);
        Button updatesw = findViewById(R.id.btnUpdateSW);

        // Serial of the selected sensor. The same lookup through selectedIndex is repeated
        // wherever the serial is needed.
        String matricola = SensoriController.getInstance(deviceSettingsActivity.this).listaSensori.get(SensoriController.getInstance(deviceSettingsActivity.this).selectedIndex).matricola_sensore;

        TextView serial = findViewById(R.id.serial);
        serial.setText(matricola);


        // Both buttons open the same dialog; the flag only chooses which version and title it
        // shows.
        updatesw.setOnClickListener(view -> update(true));
        update.setOnClickListener(view -> update(false));








        // Any selection, including one made while loading, only re-evaluates the save button.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                checkChanges();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        btnReset.setOnClickListener(view -> {






            // Confirming with reset=true leads to resetSensor, which closes the screen on success.
            showAllertChoise(getString(R.string.resetSensAllert), getString(R.string.resetSensMess), true);
        });

        btnRemoveSensor.setOnClickListener(view -> {





            // Confirming with reset=false leads to deleteSensor, then deletes the local files and
            // closes the screen.
            showAllertChoise(getString(R.string.remove_sens_assoc), getString(R.string.remove_sens_assoc_mess), false);
        });




        // Every switch listener re-runs checkChanges, so setChecked calls made during loading fire
        // it too. It returns early until the baseline exists.
        switchWalk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                checkChanges();
            }
        });

        switchVall.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                checkChanges();
            }
        });

        switchMotion.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                checkChanges();
            }
        });

        switchMask.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                checkChanges();
            }
        });

        // Besides the check, privacy shows or hides the stackVall row, so that row is visible only
        // while privacy is on.
        switchPrivacy.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                checkChanges();
                if(isChecked){
                    stackVall.setVisibility(View.VISIBLE);
                }else{
                    stackVall.setVisibility(View.GONE);
                }

            }
        });


        // The caller's title extra fills both the editable field and the heading. The heading then
        // serves as the last confirmed name.
        nometext.setText(getIntent().getStringExtra("title"));
        titletext.setText(getIntent().getStringExtra("title"));

        materialButtonToggleGroup = findViewById(R.id.nancGroup);


        // A single button both starts and commits editing; its view tag records which of the two
        // states it is in.
        editBtn.setOnClickListener(view -> {
            if(view == null){
                return;
            }
            // A missing tag counts as 0, so the first click always enables editing and sets the
            // tag to 1.
            final int oldValue = (Integer) (view.getTag() == null ? 0 : view.getTag());
            if(oldValue == 0){
                nometext.setEnabled(true);
                nometext.requestFocus();
                editBtn.setImageResource(R.drawable.checkmark_alt);
                view.setTag(1);
            }else{

                // Second click: lock the field and swap the icon back before deciding whether
                // anything must be sent.
                nometext.setEnabled(false);

                editBtn.setImageResource(R.drawable.modifica);
                view.setTag(0);

                final String nome = nometext.getText().toString();

                // The names are compared ignoring case. A change of letter case alone, such as
                // "Garage" to "garage", sends nothing, and the field keeps showing the new casing.
                if(nome.equalsIgnoreCase(titletext.getText().toString())){
                    return;
                }

                dialogLoading = Utility.showLoading(deviceSettingsActivity.this, null);

                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        // Runs on the worker thread. The reply is read only inside runOnUiThread
                        // below, because views may be changed only on the main thread.
                        String resp = SensoriController.getInstance(deviceSettingsActivity.this).updateSensorName(nome);





                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dialogLoading.dismiss();
                                // Both failure paths put the last confirmed name from the heading
                                // back into the field.
                                if(resp != null) {
                                    if (resp.equalsIgnoreCase(UserController.userEnum.OK.toString())) {


                                        titletext.setText(nometext.getText().toString());
                                        // Also writes the new name into the shared sensor entry,
                                        // so later readers of listaSensori see it.
                                        SensoriController.getInstance(deviceSettingsActivity.this).listaSensori.get(SensoriController.getInstance(deviceSettingsActivity.this).selectedIndex).nome = nometext.getText().toString();






                                    }else{
                                        nometext.setText(titletext.getText().toString());
                                        Toast.makeText(deviceSettingsActivity.this, getString(R.string.crash_dialog_text), Toast.LENGTH_LONG).show();
                                    }
                                }else{

                                    nometext.setText(titletext.getText().toString());
                                    Toast.makeText(deviceSettingsActivity.this, getString(R.string.crash_dialog_text), Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                    }
                }).start();



            }
        });


        // Switching between the nc and na buttons only re-evaluates the save button.
        materialButtonToggleGroup.addOnButtonCheckedListener(new MaterialButtonToggleGroup.OnButtonCheckedListener() {
            @Override
            public void onButtonChecked(MaterialButtonToggleGroup group, int checkedId, boolean isChecked) {
                checkChanges();


            }
        });



        // Sends all settings at once, and only when at least one differs from its baseline.
        okbtn.setOnClickListener(view -> {


            toSave = false;

            // Nothing can be saved until the parameters have loaded and set both guards.
            if (tempSens == -1) {

                return;

            }

            if (tempIngresso == -1) {

                return;

            }

            // These repeat the comparisons in checkChanges, because the button stays clickable
            // even while it is dimmed.
            if (spinner.getSelectedItemPosition() != tempSens) {

                toSave = true;

            }

            if (switchPrivacy.isChecked() != tempPrivacy) {

                toSave = true;

            }

            if (switchWalk.isChecked() != tempLed) {

                toSave = true;

            }
            if (switchVall.isChecked() != tempVall) {

                toSave = true;

            }
            if (switchMask.isChecked() != tempMask) {

                toSave = true;

            }
            if (switchMotion.isChecked() != tempMotion) {

                toSave = true;

            }
            if (materialButtonToggleGroup.getCheckedButtonId() != tempIngresso) {

                toSave = true;

            }

            if (!toSave) {

                return;

            }

            dialogLoading = Utility.showLoading(deviceSettingsActivity.this, null);


            // Each flag is sent as "1" or "0". For example, privacy on and LED off give "1" and
            // "0".
            final String privacy = (switchPrivacy.isChecked() ? "1" : "0");
            final String leden = (switchWalk.isChecked() ? "1" : "0");

            final String vall = (switchVall.isChecked() ? "1" : "0");
            final String mask = (switchMask.isChecked() ? "1" : "0");
            final String motion = (switchMotion.isChecked() ? "1" : "0");

            // Inlet mode is sent as "1" only for the nc button and as "0" otherwise.
            final String ing = (materialButtonToggleGroup.getCheckedButtonId() == R.id.nc ? "1" : "0");

            // Sensitivity is sent as its list position, for example "3" for the last of the four
            // labels.
            final String sens = String.valueOf(spinner.getSelectedItemPosition());


            new Thread(new Runnable() {
                @Override
                public void run() {


                    // All seven values go in one call, and the argument order here must match
                    // saveCloudParameter.
                    String resp = SensoriController.getInstance(deviceSettingsActivity.this).saveCloudParameter(privacy, sens, leden,vall, ing, mask, motion);



                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            if (resp != null) {
                                dialogLoading.dismiss();
                                if (resp.equalsIgnoreCase(UserController.userEnum.OK.toString())) {
                                    // On success the controls become the new baseline;
                                    // checkChanges then finds no difference and dims the save
                                    // button. On failure the baseline stays, so the button remains
                                    // bright and a retry resends the same values.
                                    tempLed = switchWalk.isChecked();
                                    tempVall = switchVall.isChecked();
                                    tempSens = spinner.getSelectedItemPosition();
                                    tempPrivacy = switchPrivacy.isChecked();
                                    tempMask = switchMask.isChecked();
                                    tempMotion = switchMotion.isChecked();
                                    tempIngresso = materialButtonToggleGroup.getCheckedButtonId();
                                    checkChanges();
                                }else{
                                    Utility.showAllert(deviceSettingsActivity.this, getString(R.string.crash_dialog_text), null, true);


                                }
                            }else{
                                Utility.showAllert(deviceSettingsActivity.this, getString(R.string.crash_dialog_text), null, true);






                            }
                            // For a null reply this is the only dismiss of the loading dialog.
                            dialogLoading.dismiss();

                        }
                    });



                }
            }).start();


        });




        // The initial load starts after every listener is attached, so its setChecked calls pass
        // through those listeners.
        dialogLoading = Utility.showLoading(deviceSettingsActivity.this, null);

        new Thread(new Runnable() {
            @Override
            public void run() {
                // A null reply and an empty reply are treated differently below.
                String resp = SensoriController.getInstance(deviceSettingsActivity.this).getCloudParameter();



                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // Dismissed before parsing, so any error alert raised below appears
                        // without the loading dialog.
                        dialogLoading.dismiss();


                        if(resp != null){
                            if(!resp.isEmpty()){

                                // Fields are separated by '&', each one Base64-encoded
                                String[] spl = resp.split("&");



                                // The reply must hold at least 15 '&'-separated fields. With 14 or
                                // fewer, the generic error is shown and no field is applied, so
                                // tempSens and tempIngresso stay at -1 and the save button can
                                // send nothing.
                                if(spl.length <= 14){

                                    Utility.showAllert(deviceSettingsActivity.this, getString(R.string.crash_dialog_text), null, true);
                                    return;


                                }


                                try {


                                    // Field 0 is "0" when no firmware update is offered. Otherwise
                                    // it holds three '@'-separated Base64 parts: the version, then
                                    // the texts stored in noteAgg and dataAgg.
                                    byte[] data = Base64.decode(spl[0].toString(), Base64.DEFAULT);
                                    String text = new String(data, "UTF-8");
                                    if(!text.equalsIgnoreCase("0")){

                                        String[] items = text.split("@");






                                        btnUpdateFW.setVisibility(View.VISIBLE);





                                        data = Base64.decode(items[0].toString(), Base64.DEFAULT);
                                        String version = new String(data);


                                        // Versions arrive in tenths, so "12" becomes "1.2".
                                        newFwVersion = String.valueOf (Float.parseFloat(version )/10);



                                        data = Base64.decode(items[1].toString(), Base64.DEFAULT);
                                        noteAgg = new String(data);

                                        data = Base64.decode(items[2].toString(), Base64.DEFAULT);
                                        dataAgg = new String(data);


                                    }


                                    // Field 1 uses the same layout for a software update and fills
                                    // newSwVersion.
                                    data = Base64.decode(spl[1].toString(), Base64.DEFAULT);
                                    text = new String(data, "UTF-8");
                                    if(!text.equalsIgnoreCase("0")){

                                        String[] items = text.split("@");





                                        btnUpdateSW.setVisibility(View.VISIBLE);



                                        data = Base64.decode(items[0].toString(), Base64.DEFAULT);
                                        String version = new String(data);


                                        newSwVersion = String.valueOf (Float.parseFloat( version)/10);



                                        data = Base64.decode(items[1].toString(), Base64.DEFAULT);
                                        noteAgg = new String(data);

                                        data = Base64.decode(items[2].toString(), Base64.DEFAULT);
                                        dataAgg = new String(data);


                                    }


                                    data = Base64.decode(spl[2].toString(), Base64.DEFAULT);
                                    int val = Integer.parseInt(new String(data, "UTF-8")) ;
                                    // Field 2 is the sensitivity position; for example, "1"
                                    // selects the second label.
                                    spinner.setSelection(val);
                                    customAdapter.notifyDataSetChanged();

                                    // tempSens is set here, but checkChanges stays silent until
                                    // tempIngresso is set further down, so the switch updates in
                                    // between do not light the save button.
                                    tempSens = val;

                                    data = Base64.decode(spl[3].toString(), Base64.DEFAULT);
                                    boolean va = new String(data, "UTF-8").equalsIgnoreCase("1");
                                    switchMotion.setChecked(va);
                                    tempMotion = va;

                                    data = Base64.decode(spl[4].toString(), Base64.DEFAULT);
                                    va = new String(data, "UTF-8").equalsIgnoreCase("1");
                                    // setChecked fires the listener only when the state actually
                                    // changes, so the row is also shown here explicitly.
                                    switchPrivacy.setChecked(va);
                                    tempPrivacy = va;

                                    if(va){
                                        stackVall.setVisibility(View.VISIBLE);
                                    }

                                    // Field 6 is the hardware version in tenths; for example, "31"
                                    // shows "3.1". Fields 7 and 8 use the same scale for firmware
                                    // and software.
                                    data = Base64.decode(spl[6].toString(), Base64.DEFAULT);
                                    String hwVersion = new String(data, "UTF-8");




                                    hwLabel.setText(String.valueOf(Float.parseFloat(hwVersion)/10.0f));

                                    data = Base64.decode(spl[7].toString(), Base64.DEFAULT);
                                    String fwVersion = new String(data, "UTF-8");

                                    fwLabel.setText(String.valueOf(Float.parseFloat(fwVersion)/10.0f));


                                    data = Base64.decode(spl[8].toString(), Base64.DEFAULT);
                                    String swVersion = new String(data, "UTF-8");
                                    swLabel.setText(String.valueOf(Float.parseFloat(swVersion) / 10.0f));


                                    data = Base64.decode(spl[9].toString(), Base64.DEFAULT);
                                    String value4 = new String(data, "UTF-8");

                                    // Field 9 is bucketed into five bars: below 60 lights one red,
                                    // below 70 two yellow, below 80 three yellow, below 90 four
                                    // green, and anything else five green. For example, 75 lights
                                    // three yellow bars and leaves two grey.
                                    int valtacca = Integer.parseInt(value4);

                                    if(valtacca < 60){



                                        v1.setBackgroundTintList(Utility.getPressedListState(deviceSettingsActivity.this, getResources().getColor(R.color.red), -1));
                                        v2.setBackgroundTintList(Utility.getPressedListState(deviceSettingsActivity.this, getResources().getColor(R.color.light_gray), -1));

                                        v3.setBackgroundTintList(Utility.getPressedListState(deviceSettingsActivity.this, getResources().getColor(R.color.light_gray), -1));
                                        v4.setBackgroundTintList(Utility.getPressedListState(deviceSettingsActivity.this, getResources().getColor(R.color.light_gray), -1));
                                        v5.setBackgroundTintList(Utility.getPressedListState(deviceSettingsActivity.this, getResources().getColor(R.color.light_gray), -1));


                                    }else  if(valtacca < 70){

                                        v1.setBackgroundTintList(Utility.getPressedListState(deviceSettingsActivity.this, getResources().getColor(R.color.yellow), -1));

                                        v2.setBackgroundTintList(Utility.getPressedListState(deviceSettingsActivity.this, getResources().getColor(R.color.yellow), -1));
                                        v3.setBackgroundTintList(Utility.getPressedListState(deviceSettingsActivity.this, getResources().getColor(R.color.light_gray), -1));


                                        v4.setBackgroundTintList(Utility.getPressedListState(deviceSettingsActivity.this, getResources().getColor(R.color.light_gray), -1));

                                        v5.setBackgroundTintList(Utility.getPressedListState(deviceSettingsActivity.this, getResources().getColor(R.color.light_gray), -1));

                                    }else  if(valtacca < 80){

                                        v1.setBackgroundTintList(Utility.getPressedListState(deviceSettingsActivity.this, getResources().getColor(R.color.yellow), -1));

                                        v2.setBackgroundTintList(Utility.getPressedListState(deviceSettingsActivity.this, getResources().getColor(R.color.yellow), -1));

                                        v3.setBackgroundTintList(Utility.getPressedListState(deviceSettingsActivity.this, getResources().getColor(R.color.yellow), -1));

                                        v4.setBackgroundTintList(Utility.getPressedListState(deviceSettingsActivity.this, getResources().getColor(R.color.light_gray), -1));

                                        v5.setBackgroundTintList(Utility.getPressedListState(deviceSettingsActivity.this, getResources().getColor(R.color.light_gray), -1));

                                    }else  if(valtacca < 90){

                                        v1.setBackgroundTintList(Utility.getPressedListState(deviceSettingsActivity.this, getResources().getColor(R.color.green), -1));

                                        v2.setBackgroundTintList(Utility.getPressedListState(deviceSettingsActivity.this, getResources().getColor(R.color.green), -1));
                                        v3.setBackgroundTintList(Utility.getPressedListState(deviceSettingsActivity.this, getResources().getColor(R.color.green), -1));

                                        v4.setBackgroundTintList(Utility.getPressedListState(deviceSettingsActivity.this, getResources().getColor(R.color.green), -1));

                                        v5.setBackgroundTintList(Utility.getPressedListState(deviceSettingsActivity.this, getResources().getColor(R.color.light_gray), -1));

                                    }else{
                                        v1.setBackgroundTintList(Utility.getPressedListState(deviceSettingsActivity.this, getResources().getColor(R.color.green), -1));

                                        v2.setBackgroundTintList(Utility.getPressedListState(deviceSettingsActivity.this, getResources().getColor(R.color.green), -1));

                                        v3.setBackgroundTintList(Utility.getPressedListState(deviceSettingsActivity.this, getResources().getColor(R.color.green), -1));

                                        v4.setBackgroundTintList(Utility.getPressedListState(deviceSettingsActivity.this, getResources().getColor(R.color.green), -1));

                                        v5.setBackgroundTintList(Utility.getPressedListState(deviceSettingsActivity.this, getResources().getColor(R.color.green), -1));

                                    }

                                    data = Base64.decode(spl[10].toString(), Base64.DEFAULT);
                                    // Field 10 is the network name, shown as received.
                                    ssid.setText(new String(data, "UTF-8"));

                                    data = Base64.decode(spl[11].toString(), Base64.DEFAULT);
                                    // Fields 11 and 12 are "1"/"0" flags for the LED switch and
                                    // the vall switch, and each is stored as a baseline as well.
                                    boolean led = new String(data,"UTF-8").equalsIgnoreCase("1");
                                    switchWalk.setChecked(led);
                                    tempLed = led;

                                    data = Base64.decode(spl[12].toString(), Base64.DEFAULT);
                                    boolean vall = new String(data,"UTF-8").equalsIgnoreCase("1");
                                    switchVall.setChecked(vall);
                                    tempVall = vall;

                                    data = Base64.decode(spl[13].toString(), Base64.DEFAULT);
                                    boolean ing = new String(data,"UTF-8").equalsIgnoreCase("1");
                                    // Field 13 maps "1" to the nc button and anything else to na.
                                    int nanc = R.id.na;

                                    if(ing){
                                        nanc = R.id.nc;
                                    }else{
                                        nanc = R.id.na;
                                    }

                                    // The button is checked before tempIngresso is assigned, so
                                    // the checkChanges call triggered by the group listener still
                                    // returns early.
                                    materialButtonToggleGroup.check(nanc);
                                    // From here on both guards are set, and every later control
                                    // change is compared against the baseline.
                                    tempIngresso = nanc;


                                    data = Base64.decode(spl[14].toString(), Base64.DEFAULT);
                                    boolean msk = new String(data,"UTF-8").equalsIgnoreCase("1");
                                    // The baseline is stored before setChecked, so any check that
                                    // call triggers finds no difference.
                                    tempMask = msk;
                                    switchMask.setChecked(msk);




                                } catch(UnsupportedEncodingException e){
                                    // A decode or number-parsing error stops the parse here and
                                    // shows the generic error. Fields applied before it keep their
                                    // new values, later fields keep their old ones.
                                    Log.e("exception", e.getMessage());
                                    Utility.showAllert(deviceSettingsActivity.this, getString(R.string.crash_dialog_text), null, true);

                                }catch (Exception ex){
                                    Log.e("exception", ex.getMessage());
                                    Utility.showAllert(deviceSettingsActivity.this, getString(R.string.crash_dialog_text), null, true);
                                }


                            }else{
                                // An empty reply gets its own loading-error message; a null reply
                                // gets the generic one below.
                                Utility.showAllert(deviceSettingsActivity.this, getString(R.string.err_caricamento_param), null, true);

                            }
                        }else{

                            Utility.showAllert(deviceSettingsActivity.this, getString(R.string.crash_dialog_text), null, true);
                        }

                    }
                });



            }
        }).start();


    }

    /**
     * Decides only the save button's opacity; it does not save or block anything.
     */
    private void checkChanges(){
        // Either guard at -1 means the load has not finished or has failed, so nothing is
        // compared.
        if (tempIngresso == -1) {

            return;

        }

        if (tempSens == -1) {

            return;

        }





        // Dims the button first; any single difference then restores full opacity. The button
        // stays clickable either way.
        okbtn.setAlpha(.3f);

        if (spinner.getSelectedItemPosition() != tempSens) {

            okbtn.setAlpha(1.f);

        }

        if (switchPrivacy.isChecked() != tempPrivacy) {

            okbtn.setAlpha(1.f);

        }

        if (switchWalk.isChecked() != tempLed) {

            okbtn.setAlpha(1.f);

        }

        if (switchVall.isChecked() != tempVall) {

            okbtn.setAlpha(1.f);

        }
        if (switchMask.isChecked() != tempMask) {

            okbtn.setAlpha(1.f);

        }
        if (switchMotion.isChecked() != tempMotion) {

            okbtn.setAlpha(1.f);

        }

        if (materialButtonToggleGroup.getCheckedButtonId() != tempIngresso) {

            okbtn.setAlpha(1.f);

        }





    }

    /**
     * Maps an error code to a message through case-insensitive matches against the listed
     * UserController codes. Any string that matches none of them gets the connection message.
     */
    private void showError(String error) {

        Utility.showError(this,
                error.equalsIgnoreCase(UserController.userEnum.WRONG_CODE.toString()) ? getString(R.string.wrong_code)
                        : (error.equalsIgnoreCase(UserController.userEnum.EMAIL_ALREADY_PRESENT.toString()) ? getString(R.string.mail_already_present)
                        : (error.equalsIgnoreCase(UserController.userEnum.EMAIL_ERROR.toString()) ? getString(R.string.mail_err)
                        : (error.equalsIgnoreCase(UserController.userEnum.WRONG_PASSWORD.toString()) ? getString(R.string.wrong_password)
                        : (error.equalsIgnoreCase(UserController.userEnum.EMAIL_ALREADY_PRESENT.toString()) ? getString(R.string.mail_already_present)
                        : ((error.equalsIgnoreCase(UserController.userEnum.EMAIL_NOT_PRESENT.toString())) ? getString(R.string.mail_not_present)
                        : ((error.equalsIgnoreCase(UserController.userEnum.CODE_NOT_CONFIRMED.toString())) ? getString(R.string.code_not_confirmed) : getString(R.string.err_conn))))))));

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    /**
     * Every activity started from here slides in from the right.
     */
    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    @Override
    public void finish() {
        super.finish();
        // Closing the screen slides it out to the right, the reverse of the opening transition.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Only positions matter in this adapter: getItem returns null and every id is 0, so callers
     * use getSelectedItemPosition.
     */
    public class SpinnerAdapter extends BaseAdapter{


        @Override
        public int getCount() {
            // Always four rows, one per sensitivity label.
            return sensibilityList.length;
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
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Inflates a new row for each call and shows the label for position i.
            LayoutInflater inflater = (LayoutInflater) viewGroup.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.spinner_item_default, null);
            TextView txt = view.findViewById(R.id.textRoom);
            txt.setText(sensibilityList[i]);


            return view;
        }


        @Override
        public View getDropDownView(int i, View convertView,
                                    ViewGroup parent) {
            // The base class builds each drop-down row through getView; only the text style and
            // padding are changed here.
            View v = super.getDropDownView(i, convertView, parent);
            // 20 dp of padding by densityDpi / 160: 480 dpi gives 60 px, 240 dpi 30 px, 120 dpi 15 px.
            int padding = (int) (getResources().getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT * 20);

            TextView text = v.findViewById(R.id.textRoom);
            text.setTextColor(getResources().getColor(R.color.black));
            text.setTypeface(null, Typeface.NORMAL);
            text.setPadding(padding, padding, 0, padding);
            return v;
        }

    }

    /**
     * Deletes the selected sensor's locally stored files after the sensor has been removed.
     */
    public void removeOfflineVideos(){

        // The local folder name is the serial with "AAA" appended, under the app's external files
        // directory.
        String matricola = SensoriController.getInstance(deviceSettingsActivity.this).listaSensori.get(SensoriController.getInstance(deviceSettingsActivity.this).selectedIndex).matricola_sensore + "AAA";

        String path = this.getExternalFilesDir(null).getAbsolutePath() + "/" + matricola;

        File srcdir = new File(path);
        if (srcdir.exists()) {
            List<String> list = Arrays.asList(srcdir.list());

            for (int i =0; i < list.size(); i++) {

                File file = new File(path + "/" + list.get(i));

                // The tempRec folder is emptied of its direct entries but is itself kept.
                if(list.get(i).equalsIgnoreCase("tempRec")){
                    List<String> files1 = Arrays.asList(file.list());



                    for (int j =0; j < files1.size(); j++) {

                        File f = new File(path + "/" + list.get(i) + "/" + files1.get(j));

                        if(f.exists()){

                            f.delete();
                        }


                    }


                }else{


                    // File.delete removes a file or an empty folder only.
                    if(file.exists()){

                        file.delete();

                    }
                }




            }




        }

    }


    /**
     * Bottom-sheet confirmation for either reset or removal. The reset flag selects which
     * SensoriController call runs and what follows on success.
     */
    private void showAllertChoise(String title, String text, boolean reset) {

        final BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(this);
        bottomSheetDialog.setContentView(R.layout.bottomsheet);
        bottomSheetDialog.setOnShowListener(dialog -> {
            BottomSheetDialog d = (BottomSheetDialog) dialog;


            final FrameLayout bottomSheet = d.findViewById(R.id.design_bottom_sheet);
            if (bottomSheet == null) {
                return;
            }
            // Clearing the container's background leaves only the inflated layout's own background
            // visible.
            bottomSheet.setBackground(null);
        });

        TextView titolo = bottomSheetDialog.findViewById(R.id.title);
        TextView messaggio = bottomSheetDialog.findViewById(R.id.message);
        Button ok = bottomSheetDialog.findViewById(R.id.okbtn);
        Button annulla = bottomSheetDialog.findViewById(R.id.delbtn);

        titolo.setText(title);
        messaggio.setText(text);
        messaggio.setVisibility(View.VISIBLE);


        annulla.setOnClickListener(view -> {


            bottomSheetDialog.dismiss();

        });

        ok.setOnClickListener(view -> {


            dialogLoading = Utility.showLoading(deviceSettingsActivity.this, null);
            // The serial is read on the UI thread before the sheet closes and the work starts.
            String mat = SensoriController.getInstance(deviceSettingsActivity.this).listaSensori.get(SensoriController.getInstance(deviceSettingsActivity.this).selectedIndex).matricola_sensore;
            bottomSheetDialog.dismiss();

            new Thread(new Runnable() {
                @Override
                public void run() {
                    if(!reset) {
                        String resp = SensoriController.getInstance(deviceSettingsActivity.this).deleteSensor(mat);

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                if(resp != null) {
                                    dialogLoading.dismiss();



                                    // A successful removal also deletes the sensor's local files
                                    // before closing the screen.
                                    if (resp.equalsIgnoreCase(SensoriController.userEnum.OK.toString())) {

                                        removeOfflineVideos();

                                        finish();




                                    }else if(resp.equalsIgnoreCase(SensoriController.userEnum.SENSOR_NOT_OWNED.toString())){


                                        // SENSOR_NOT_OWNED gets its own message; any other code
                                        // gets the generic one.
                                        Utility.showAllert(deviceSettingsActivity.this, getString(R.string.sensoreUserErr), null, false);

                                    }else{
                                        Utility.showAllert(deviceSettingsActivity.this, getString(R.string.crash_dialog_text), null, false);

                                    }
                                }else{
                                    dialogLoading.dismiss();
                                    // A null reply is routed through showError.
                                    showError("CONNECTION ERROR");
                                }
                            }
                        });
                    }else{
                        String resp = SensoriController.getInstance(deviceSettingsActivity.this).resetSensor(mat);



                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                if(resp != null) {
                                    dialogLoading.dismiss();
                                    // A successful reset closes the screen but leaves the local
                                    // files in place.
                                    if (resp.equalsIgnoreCase(SensoriController.userEnum.OK.toString())) {

                                        finish();


                                    }  else if(resp.equalsIgnoreCase(SensoriController.userEnum.SENSOR_NOT_OWNED.toString())){


                                        Utility.showAllert(deviceSettingsActivity.this, getString(R.string.sensoreUserErr), null, false);

                                    }else{
                                        Utility.showAllert(deviceSettingsActivity.this, getString(R.string.crash_dialog_text), null, false);

                                    }
                                }else{
                                    dialogLoading.dismiss();
                                    showError("CONNECTION ERROR");
                                }
                            }
                        });
                    }
                }
            }).start();


        });

        bottomSheetDialog.show();


    }


    /**
     * Builds a non-cancelable confirmation dialog for the firmware update (sw false) or the
     * software update (sw true).
     */
    private void update(boolean sw) {

        final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this, R.style.myCustomMaterialAlertDialog);

        builder.setCancelable(false);


        // Missing versions become "NAN" so the title and body placeholders can still be filled.
        if (newFwVersion == null) {
            newFwVersion = "NAN";
        }


        if (newSwVersion == null) {
            newSwVersion = "NAN";
        }


        String version = newFwVersion;

        // The title's "%s%" placeholder takes the version; for example, an offered "1.2" replaces
        // "%s%" in the firmware title.
        String title = getString(R.string.title_update_fw).replace("%s%", version);

        if(sw){
            version = newSwVersion;

            title = getString(R.string.title_update_sw).replace("%s%", version);
        }



        // The body fills "%v%" with the chosen version, and "%d%" and "%n%" with dataAgg and
        // noteAgg.
        String messaggio = getString(R.string.body_update).replace("%v%", version).replace("%d%", dataAgg).replace("%n%", noteAgg);

        builder.setTitle(title);

        builder.setMessage(messaggio);




        builder.setNeutralButton(getString(R.string.annulla), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                // Both buttons check alertDialog, which is set only when show() returns below.
                if (alertDialog == null) {
                    return;
                }

                alertDialog.dismiss();
                alertDialog = null;

            }
        });


        builder.setPositiveButton(getString(R.string.update).toUpperCase(), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                if (alertDialog == null) {
                    return;
                }


                dialogLoading = Utility.showLoading(deviceSettingsActivity.this, null);

                String matricola = SensoriController.getInstance(deviceSettingsActivity.this).listaSensori.get(SensoriController.getInstance(deviceSettingsActivity.this).selectedIndex).matricola_sensore;


                new Thread(new Runnable() {
                    @Override
                    public void run() {


                            // Only the serial is passed, and the reply is handled on the UI
                            // thread.
                            final String resp = SensoriController.getInstance(deviceSettingsActivity.this).updateSensorSW(matricola);

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dialogLoading.dismiss();

                                    // A null reply shows no message; only the loading dialog
                                    // closes.
                                    if (resp != null) {
                                        if (!resp.equalsIgnoreCase(UserController.userEnum.OK.toString())) {



                                                // ERR2 gets a dedicated update-failure message; any
                                                // other non-OK code gets the generic one.
                                                if (resp.equalsIgnoreCase(SensoriController.userEnum.ERR2.toString())) {

                                                    Utility.showAllert(deviceSettingsActivity.this, getString(R.string.sensorUpdateErr), null, false);

                                                } else{
                                                    Utility.showAllert(deviceSettingsActivity.this, getString(R.string.crash_dialog_text), null, false);

                                                }



                                        } else {
                                            Utility.showAllert(deviceSettingsActivity.this, getString(R.string.sensorUpdated), null, true);

                                        }
                                    }
                                }
                            });
                        }
                }).start();

            }
        });

        // The shown dialog is kept so the cancel button can dismiss it and clear the field.
        alertDialog = builder.show();




    }
}
