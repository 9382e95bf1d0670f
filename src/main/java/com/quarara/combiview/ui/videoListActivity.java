/*
 * Shows the recorded videos of the sensor selected in the shared SensoriController, with a spinner
 * to switch sensor, pull-to-refresh, an archive button and a tap on a finished video to open it in
 * streamActivity. onCreate binds the views and creates the list adapter, so it must run before
 * onResume, which empties currentVideoList and calls refresh. refresh runs getList on a new
 * thread; getList posts a form request, decodes the '&'-separated Base64 names and computes where
 * each date run starts. It hands those lists to the main thread, where ListaVideoAdapter reads
 * them. While any name still carries ".tmp", check schedules another getList 3 seconds later, and
 * onPause interrupts that wait.
 */
package com.quarara.combiview.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.quarara.combiview.R;
import com.quarara.combiview.Utility;
import com.quarara.combiview.controller.SensoriController;
import com.quarara.combiview.controller.UserController;
import com.quarara.combiview.customClass.CustomSpinner;
import com.quarara.combiview.model.Sensore;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class videoListActivity extends AppCompatActivity {


    LinearLayout btnVideoArchive;

    ListView listView;

    /**
     * Created in onCreate; onResume calls notifyDataSetChanged on it, so it must exist before the
     * first resume.
     */
    ListaVideoAdapter adapterList =null;

    /**
     * Stays null until onResume builds it; the spinner open and close listener set in onCreate
     * uses it without a check.
     */
    SensorSpinnerAdapter adapterSpinner=null;
    /**
     * onResume replaces this with the controller's listaSensori object itself, which getList (on a
     * worker thread) and both adapters then read.
     */
    ArrayList<Sensore> sensorList=new ArrayList<>();
    SwipeRefreshLayout pullToRefresh;

    /**
     * Positions of the list rows that show a date header; getList replaces the whole list on the
     * main thread instead of editing it.
     */
    ArrayList<Integer> sameDay = new ArrayList<>();
    Handler handler;

    /**
     * The thread most recently started by check, kept so a later check or onPause can interrupt
     * its 3-second wait.
     */
    Thread work=null;
    CustomSpinner spin;
    TextView title;
    LinearLayout linearTop;




    /**
     * Each call starts its own thread with nothing to merge overlapping calls, so a pull and a
     * spinner change close together run two getList calls, and whichever posts last sets the list.
     */
    public void refresh()
    {

        Thread thread = new Thread(
                new Runnable() {
                    public void run() {
                        getList();

                    }
                });
//start the thread
        thread.start();


    }

    @Override
    protected void onResume() {
        super.onResume();

        // Title is set only when the sensor list has entries and one is selected. A null or empty
        // list, or no selection (-1), leaves it unchanged.
        sensorList = SensoriController.getInstance(videoListActivity.this).listaSensori;
        if(sensorList!=null && !sensorList.isEmpty() && SensoriController.getInstance(videoListActivity.this).selectedIndex!=-1){
            title.setText(sensorList.get(SensoriController.getInstance(videoListActivity.this).selectedIndex).nome);
            initNavigationItemTitleView();
        }

        // Emptied before reloading so the notifyDataSetChanged at the end of onResume shows zero
        // rows rather than videos from an earlier visit; getList puts in the new list when it
        // finishes.
        SensoriController.getInstance(videoListActivity.this).currentVideoList =new ArrayList<>();
        pullToRefresh.setRefreshing(true);
        refresh();


        sameDay = new ArrayList<>();
        // A fresh adapter and listener are built on every resume, so the listener's isLoadedSpin
        // flag starts false each time.
        adapterSpinner =new SensorSpinnerAdapter();
        spin.setAdapter(adapterSpinner);

        spin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            boolean isLoadedSpin = false;
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {

                // Skips the first callback, which comes from setting the adapter and the
                // setSelection call below during onResume, so resuming does not start a second
                // reload on top of the one already started above.
                if(!isLoadedSpin) {  isLoadedSpin = true;return;}

                // Choosing position 0 while it is already selected only restores the spinner view.
                // Any other choice updates the title, stores selectedIndex before refresh so
                // getList reads the new sensor, and reloads; the old rows stay shown until the new
                // list arrives.
                if(position==0){
                    if(position == SensoriController.getInstance(videoListActivity.this).selectedIndex){ initNavigationItemTitleView();return; }
                }
                pullToRefresh.setRefreshing(true);
                title.setText(sensorList.get(position).nome);


                initNavigationItemTitleView();
                SensoriController.getInstance(videoListActivity.this).selectedIndex=position;
                refresh();


            }
            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });
        spin.setSelection(SensoriController.getInstance(videoListActivity.this).selectedIndex);


        adapterList.notifyDataSetChanged();
    }

    /**
     * Hides the plain header and shows the spinner. With more than three sensors it reads
     * Spinner's private popup through reflection and sets its height; if the field is missing or
     * is not a ListPopupWindow, the error is caught and the popup keeps its default height.
     */
    private void initNavigationItemTitleView() {
        linearTop.setVisibility(View.GONE);
        spin.setVisibility(View.VISIBLE);

        if(sensorList.size()>3){
            try {
                //Limits the spinner popup height
                Field popup = Spinner.class.getDeclaredField("mPopup");
                popup.setAccessible(true);

                // Get private mPopup member variable and try cast to ListPopupWindow
                android.widget.ListPopupWindow popupWindow = (android.widget.ListPopupWindow) popup.get(spin);

                // Set popupWindow height to 230dp
                DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
                // Converts 230 dp to pixels by densityDpi / 160; at 320 dpi the factor is 2,
                // giving 460 px.
                float height = 230 * (displayMetrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT);
                popupWindow.setHeight((int) height );

            }
            catch (NoClassDefFoundError | ClassCastException | NoSuchFieldException | IllegalAccessException e) {
                // silently fail...
            }
        }

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_list);
        
        btnVideoArchive = findViewById(R.id.btnVideoArchive);

        listView = findViewById(R.id.eventList);
        title = findViewById(R.id.title);
        linearTop = findViewById(R.id.linearTop);
        spin = findViewById(R.id.spinner);
        // Opening and closing the spinner flips adapterSpinner.opened and redraws, so
        // SensorSpinnerAdapter switches its rows between the closed and open styles.
        spin.setSpinnerEventsListener(new CustomSpinner.OnSpinnerEventsListener() {
            @Override
            public void onSpinnerOpened(Spinner spin) {
                adapterSpinner.opened =true;
                adapterSpinner.notifyDataSetChanged();
            }
            @Override
            public void onSpinnerClosed(Spinner spin) {
                adapterSpinner.opened =false;
                adapterSpinner.notifyDataSetChanged();
            }
        });

        pullToRefresh = findViewById(R.id.swiperefresh);
        pullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The indicator started by the swipe is turned off by the runnable that getList
                // posts when it finishes.
                refresh();
            }
        });

        btnVideoArchive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(videoListActivity.this, videoListArchiveActivity.class);
                // With CLEAR_TOP, an archive screen already in the task is brought forward and the
                // activities above it are closed, instead of stacking a new copy.
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
            }
        });


        adapterList= new ListaVideoAdapter();
        listView.setAdapter(adapterList);

    }

    /**
     * Matches the code against the listed UserController.userEnum names with no regard to case and
     * shows the matching string resource. A code that matches none of them, such as the
     * "CONNECTION ERROR" that getList passes unless a constant prints as that text, shows
     * err_conn.
     */
    private void showError(String code) {
        String err = getString(R.string.err);
        if(code.equalsIgnoreCase(UserController.userEnum.WRONG_CODE.toString())) err =getString(R.string.wrong_code);
        else if(code.equalsIgnoreCase(UserController.userEnum.EMAIL_ALREADY_PRESENT.toString())) err =getString(R.string.mail_already_present);
        else if(code.equalsIgnoreCase(UserController.userEnum.EMAIL_ERROR.toString())) err =getString(R.string.mail_err);
        else if(code.equalsIgnoreCase(UserController.userEnum.WRONG_PASSWORD.toString())) err =getString(R.string.wrong_password);
        else if(code.equalsIgnoreCase(UserController.userEnum.EMAIL_ALREADY_PRESENT.toString())) err =getString(R.string.mail_already_present);
        else if(code.equalsIgnoreCase(UserController.userEnum.EMAIL_NOT_PRESENT.toString())) err =getString(R.string.mail_not_present);
        else if(code.equalsIgnoreCase(UserController.userEnum.CODE_NOT_CONFIRMED.toString())) err =getString(R.string.code_not_confirmed);
        else err = getString(R.string.err_conn);
        Utility.showError(videoListActivity.this,err);
    }





    // Reloads the list after 3 seconds while some video is still being recorded
    private void check()
    {
        Log.e( "check", "entered");
        // One reload waits at a time, and none while the screen is paused: onResume's refresh
        // starts it again.
        if(work!=null) work.interrupt();
        if(!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) return;


        // The thread waits 3 seconds and then calls getList, which calls check again if a ".tmp"
        // name is still present, so reloads repeat every 3 seconds or so until no recording is in
        // progress.
        Thread thread = new Thread(
                new Runnable() {
                    public void run() {

                        try {
                            // An interrupted sleep ends this reload.
                            Thread.sleep(3000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            return;
                        }
                        Log.e("check", "refresh");

                        getList();

                    }
                });
//start the thread
        work = thread;
        thread.start();
    }






    @Override
    protected void onPause() {
        super.onPause();

        if(handler!=null) handler.removeCallbacksAndMessages(null);
        // Interrupting ends a reload that is still sleeping; a getList already past the sleep runs
        // to the end and posts its result.
        if(work!=null) work.interrupt();
    }




    /**
     * This does blocking network I/O and must run off the main thread. It returns at once when
     * there is no sensor list or no sensor is selected (-1). Any failure shows the connection error
     * and leaves result empty, and that is handled like an empty list.
     */
    public void getList()
    {
        // sensorList is null when the controller has no sensor list yet.
        if(sensorList==null) return ;
        if(SensoriController.getInstance(videoListActivity.this).selectedIndex==-1) return ;
        URL url=null;
        URLConnection uc=null;
        String out = "";
        String code = "";
        // The selected sensor's matricola_sensore with "AAA" appended; this is the value sent
        // Base64-encoded as matricola_centrale.
        code = sensorList.get(SensoriController.getInstance(videoListActivity.this).selectedIndex).matricola_sensore + "AAA";
        String result ="";
        DataOutputStream dos = null;
        BufferedReader br;
        try {

            url = new URL("https://balancer.videocloud.example/sensore_cam/AppInterface_standaloneV2.php");
            uc = url.openConnection();
            // Both connect and read give up after 15 seconds; a timeout throws into the catch
            // below, which leaves result empty.
            uc.setReadTimeout(15000);
            uc.setConnectTimeout(15000);

            // The values are Base64 with DEFAULT flags, which adds a line break to the encoded
            // text. Every '+' is then sent as %2B so that form decoding on the server does not
            // read it as a space.
            out = "action=" + "getvideo" +
                    "&matricola_centrale=" + Base64.encodeToString(code.getBytes(), Base64.DEFAULT) +
                    "&token=" + Base64.encodeToString(UserController.getInstance(videoListActivity.this).tokenSensore.getBytes(), Base64.DEFAULT);


            Log.e("sensorsta", "createUser-POST:action=getvideo");

            uc.setDoOutput(true);
            dos = new DataOutputStream(uc.getOutputStream());
            // writeBytes writes only the low byte of each char, which is enough because the body
            // holds only ASCII.
            dos.writeBytes(out.replace("+", "%2B"));
            dos.flush();
            dos.close();

            // readLine removes line breaks, so the lines of the response are joined with nothing
            // between them: "a&b" then "c" becomes "a&bc".
            br = new BufferedReader(new InputStreamReader(uc.getInputStream()));
            StringBuilder resp = new StringBuilder();
            String fetch = null;
            while ((fetch = br.readLine()) != null) {
                resp.append(fetch);
            }
            br.close();
            Log.e("sensorsta", "createUser-resp:" + resp.toString());

            result = resp.toString();

        } catch (Exception e) {
            // The error dialog must be shown on the main thread, and it is skipped if the activity
            // is finishing. result stays empty, so the empty branch below still clears the list
            // and the refresh indicator.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(!isFinishing()) showError("CONNECTION ERROR");
                }
            });
        }
        // Filled here, off the main thread, and swapped in on the main thread, where the adapter
        // reads them.
        final ArrayList<Integer> days = new ArrayList<>();
        final ArrayList<String> videos = new ArrayList<>();


        if (!result.isEmpty()) {

            // Each '&'-separated piece is one Base64 file name. Decoding and removing "video_" and
            // ".avi" turns "video_YYYY_MM_DD_hh_mm_ss.avi" into "YYYY_MM_DD_hh_mm_ss", and
            // datafile becomes "DD-MM-YYYY", which is used only to compare neighbouring dates.
            String lista[] = result.split("&");
            if (lista.length > 0) {
                String datePrecedente = "";
                for (int i = 0; i < lista.length; i++) {
                    byte[] dataDec = Base64.decode(lista[i].toString(), Base64.DEFAULT);

                    String text = null;

                    try {
                        text = new String(dataDec, "UTF-8");
                        text = text.replace(".avi","");
                        text = text.replace("video_","");
                        // Added before the date check and its continue, so the index i used in
                        // days is also this name's index in videos and in the list rows.
                        videos.add(text);
                        // A name with fewer than three underscore-separated fields throws
                        // ArrayIndexOutOfBoundsException here, which is not caught on this thread.
                        String datafile =text.split("_")[2]+"-"+text.split("_")[1]+"-"+text.split("_")[0];
                        // days (sameDay once swapped in) keeps the index of the first entry in each
                        // run of equal dates.
                        // Only neighbouring entries are merged, so dates A, A, B, A give positions
                        // 0, 2 and 3.
                        if(days.isEmpty()) days.add(i);
                        else {
                            if(datafile.equals(datePrecedente)) continue;
                            days.add(i);
                        }
                        datePrecedente=datafile;
                    } catch (UnsupportedEncodingException e) {
                        // UTF-8 is a charset that every Java platform must support, so this branch
                        // is not reached in practice.
                        throw new RuntimeException(e);
                    }
                }
            }
            if(videos.size()>0){
                for(String video : videos){
                    // A ".tmp" name means a recording is still in progress. A delayed reload is
                    // scheduled in place of any waiting one, and it repeats while such a name
                    // remains.
                    if (video.contains(".tmp")){
                        // check runs on this worker thread; it reads the activity's lifecycle
                        // state from here and replaces any waiting reload with a new one.
                        check();
                        break;
                    }
                }
            }

            // Both branches post the same swap; doing it on the main thread means the adapter
            // never sees these lists while they are being filled.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    sameDay = days;
                    SensoriController.getInstance(videoListActivity.this).currentVideoList = videos;
                    pullToRefresh.setRefreshing(false);
                    adapterList.notifyDataSetChanged();
                }
            });


        }else{

            // With an empty or failed response, empty lists are put in, which clears the rows and
            // stops the refresh indicator.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    sameDay = days;
                    SensoriController.getInstance(videoListActivity.this).currentVideoList = videos;
                    pullToRefresh.setRefreshing(false);
                    adapterList.notifyDataSetChanged();
                }
            });
        }



    }
    class ListaVideoAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // The row count comes straight from the controller, so currentVideoList may be
            // replaced only on the main thread and must be followed by notifyDataSetChanged.
            return SensoriController.getInstance(videoListActivity.this).currentVideoList.size();
        }

        @Override
        public Object getItem(int i) { return null; }

        @Override
        public long getItemId(int i) { return 0; }

        @SuppressLint("SetTextI18n")
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            LayoutInflater inf = (LayoutInflater) parent.getContext().getSystemService(parent.getContext().LAYOUT_INFLATER_SERVICE);

            // Rows are reused through convertView, so every visibility that getView changes is set
            // again on each call, starting with the loading stack and play icon below.
            if (convertView == null) {
                convertView = inf.inflate(R.layout.video_item, null);
            }
            if(SensoriController.getInstance(videoListActivity.this).currentVideoList.isEmpty()) return convertView;

            final TextView label = convertView.findViewById(R.id.label);
            final ImageView play = convertView.findViewById(R.id.play);

            final TextView labelLoading = convertView.findViewById(R.id.labelLoading);
            final LinearLayout stackLoading = convertView.findViewById(R.id.stackLoading);

            final TextView date = convertView.findViewById(R.id.data);
            final LinearLayout mainLayout =   convertView.findViewById(R.id.mainLayout);

            stackLoading.setVisibility(View.GONE);
            play.setVisibility(View.VISIBLE);

            String dateFormatted="";
            String nomevideo = SensoriController.getInstance(videoListActivity.this).currentVideoList.get(position);
            if(nomevideo!=null) {
                // A ".tmp" name has the recording progress in percent after ".tmp": a suffix of
                // "42.7" shows "43%", and an empty suffix shows "0%". A suffix that is not a
                // number makes parseFloat throw NumberFormatException.
                if(nomevideo.contains(".tmp")){

                    play.setVisibility(View.GONE);
                    stackLoading.setVisibility(View.VISIBLE);




                    if(nomevideo.split(".tmp",-1).length>1) {
                        String progresso = nomevideo.split(".tmp",-1)[1];
                        if(progresso.isEmpty()) labelLoading.setText("0%");
                        else {
                            Float process = Float.parseFloat(nomevideo.split(".tmp", -1)[1]);//recording progress in percent
                            if(process!=null) labelLoading.setText("" + Math.round(process)+"%");
                        }
                    }
                    // Removes ".tmp" and the progress after it, so what is left parses as a date
                    // below.
                    int posfine = nomevideo.indexOf(".tmp");
                    if(posfine!=-1) {
                        nomevideo = nomevideo.substring(0, posfine);
                    }
                }
            }

            // Parses the "yyyy_MM_dd_HH_mm_ss" name and reformats it; the part before '@' becomes
            // "dd <month> yyyy" through Utility.parseMounth, and the time after '@' becomes the
            // row label. A name that does not parse throws ParseException, which is rethrown
            // unchecked on the main thread.
            SimpleDateFormat sdf01 = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
            Date dataOrigine = null;
            try {
                dataOrigine = sdf01.parse(nomevideo);
                SimpleDateFormat sdf02 = new SimpleDateFormat("dd-MM-yyyy@HH:mm:ss");
                dateFormatted =sdf02.format(dataOrigine);
                String d =dateFormatted.split("@")[0];
                String h =dateFormatted.split("@")[1];

                String mese =  d.split("-")[1];
                mese = Utility.parseMounth(mese);
                d=d.split("-")[0]+" "+mese+" "+d.split("-")[2];
                // Only the first row of each run of equal dates shows the day header; the rest of
                // the run shows just the time.
                if(sameDay.contains(position)) {
                    date.setVisibility(View.VISIBLE);

                }
                else {
                    date.setVisibility(View.GONE);
                }
                date.setText(d);

                dateFormatted=h;

            } catch (ParseException e) {
                throw new RuntimeException(e);
            }

            label.setText(dateFormatted);
            // The name is read again at click time by position, so the click uses the current
            // list. Taps on recordings still in progress are ignored.
            mainLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String nomevideo = SensoriController.getInstance(videoListActivity.this).currentVideoList.get(position);
                    if(nomevideo.contains(".tmp")){

                       return;
                    }
                    // The chosen index and liveSelected=false are stored in the shared controller
                    // before streamActivity starts.
                    SensoriController.getInstance(videoListActivity.this).selectedVideo = position;
                    SensoriController.getInstance(videoListActivity.this).liveSelected=false;
                    //selected video item
                    // Rebuilds the server file name by putting back the "video_" prefix and ".avi"
                    // suffix that getList stripped.
                    String nomeFile = "video_"+nomevideo+".avi";
                    // Same form fields as getList's request, with action getvideodata and the
                    // Base64 file name added. It is handed to streamActivity as "parameter",
                    // together with the endpoint in "link", rather than being sent from here.
                    String out = "action=" + "getvideodata" +
                            "&matricola_centrale=" + Base64.encodeToString((sensorList.get(SensoriController.getInstance(videoListActivity.this).selectedIndex).matricola_sensore+"AAA").getBytes(), Base64.DEFAULT) +
                            "&token=" + Base64.encodeToString(UserController.getInstance(videoListActivity.this).tokenSensore.getBytes(), Base64.DEFAULT) +
                            "&filename=" + Base64.encodeToString(nomeFile.getBytes(), Base64.DEFAULT);

                    Intent i = new Intent(videoListActivity.this, streamActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    i.putExtra("parameter",out);
                    i.putExtra("link","https://balancer.videocloud.example/sensore_cam/AppInterface_standaloneV2.php");
                    startActivity(i);
                }
            });

            return convertView;
        }

    }

    /**
     * Inflates a new view on every call and ignores convertView. BaseAdapter's getDropDownView
     * calls getView, so this one method draws both the closed spinner and each popup row, and the
     * opened flag tells them apart.
     */
    public class SensorSpinnerAdapter extends BaseAdapter {

        /**
         * Set by the CustomSpinner open and close listener in onCreate.
         */
        boolean opened = false;
        @Override
        public int getCount() {
            return sensorList.size();
        }

        @Override
        public Object getItem(int position) { return null; }

        @Override
        public long getItemId(int position) { return 0; }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(parent.getContext().LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.spinner_item, null);
            final TextView textRoom =view.findViewById(R.id.textRoom);
            final ImageView arrow =view.findViewById(R.id.arrow);
            String itemRoom= sensorList.get(position).nome;
            textRoom.setText(itemRoom);
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            // Converts dp to pixels by densityDpi / 160. At 480 dpi the factor is 3, so marginSize is
            // 60 px and h is 120 px.
            int marginSize = (int) (20*(displayMetrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT));
            int h = (int) (40 *(displayMetrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT));

            LinearLayout.LayoutParams textRoomParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    h);
            // textRoomParams is the same object given to textRoom, so the setMargins calls below
            // still apply at the next layout.
            textRoomParams.setMargins(0, 0, 0, 0);
            textRoom.setLayoutParams(textRoomParams);


            if(opened) {
                // While open, the selected sensor's row gets a pressed-state background tint from
                // Utility.getPressedListState, and every other row has its tint cleared, because
                // rows are freshly inflated but the state must still be set for each position.
                if(position == SensoriController.getInstance(videoListActivity.this).selectedIndex)  ((LinearLayout)textRoom.getParent()).setBackgroundTintList(Utility.getPressedListState(videoListActivity.this, getResources().getColor(R.color.backgroundOpacity), getResources().getColor(R.color.background)));
                else ((LinearLayout)textRoom.getParent()).setBackgroundTintList(null );

                // While the popup is open, only the first row shows the up chevron. When closed,
                // the single view shows the down chevron with a right margin of marginSize.
                if(position==0){
                    textRoomParams.setMargins(0, 0, marginSize, 0);
                    arrow.setImageResource(R.drawable.chevron_up_circle_fill);
                    arrow.setVisibility(View.VISIBLE);
                }
                else arrow.setVisibility(View.GONE);
            }
            else{
                textRoomParams.setMargins(0, 0, marginSize, 0);
                arrow.setVisibility(View.VISIBLE);
                arrow.setImageResource(R.drawable.chevron_down_circle_fill);
            }

            return view;
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        // Every screen started from here, the archive and stream screens included, slides in from
        // the right.
        overridePendingTransition( R.anim.slide_in_right, R.anim.slide_out_left);
    }

    @Override
    public void finish() {
        super.finish();

        // Closing this screen plays the reverse slide, so the outgoing screen leaves to the right.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

}
