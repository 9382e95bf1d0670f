/*
 * Shows a newest-first, paged list of sensor events, with a spinner that filters by sensor,
 * pull-to-refresh and loading more rows on scroll. Each load runs on a worker thread. getList
 * first calls getAllVideoList, which posts a request and parses the reply into EventoVideo
 * records, then fetches page currentPage from SensoriController and hands the result to the UI
 * thread. There it rebuilds sensorList, listaEventi and sameDay, which the two adapters then read
 * together with selectedIndex and videoAllarms. While any video is still arriving, check reloads
 * the same page after three seconds, so the progress shown in the rows keeps moving.
 */
package com.quarara.combiview.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.quarara.combiview.R;
import com.quarara.combiview.Utility;
import com.quarara.combiview.controller.SensoriController;
import com.quarara.combiview.controller.UserController;
import com.quarara.combiview.customClass.CustomSpinner;
import com.quarara.combiview.model.Evento;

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
import java.util.Collections;
import java.util.Date;

import me.leolin.shortcutbadger.ShortcutBadger;

/**
 * Fields are written from two places: the UI thread, and worker threads whose results are posted
 * back through runOnUiThread. Both adapters read them only while drawing.
 */
public class EventsFragment extends Fragment {

    ListView listView;
    CustomSpinner spin;
    TextView title;
    LinearLayout linearTop;
    ProgressBar loadingBottom;
    /**
     * Built in onCreateView; getAllVideoList checks it for null because a fetch can finish before
     * the adapter exists.
     */
    ListaEventsAdapter adapterList = null;
    SensorSpinnerAdapter adapterSpinner = null;
    /**
     * Spinner entries, where position i is index i. With more than one sensor, index 0 is the
     * "all" entry and each later index is one sensor.
     */
    ArrayList<Evento> sensorList = new ArrayList<>();
    /**
     * Stays null until the first video fetch ends; checkvideoEvent treats null and empty alike as
     * "no video for this event".
     */
    ArrayList<EventoVideo> videoAllarms = null;
    SwipeRefreshLayout pullToRefresh;
    /**
     * Set in onCreateView and onResume and cleared in onPause, so it is null while the fragment is
     * paused.
     */
    public static EventsFragment sIstance = null;
    Handler handler;
    Context ctx = null;
    /**
     * Index into sensorList of the current filter; 0 means no filtering when an "all" entry is
     * present.
     */
    int selectedIndex = 0;
    /**
     * Positions in listaEventi that start a new day; only those rows show the date header.
     */
    ArrayList<Integer> sameDay  = new ArrayList<>();

    /**
     * Page requested by the next getList; refresh resets it to 0 and scrolling down increments it.
     */
    int currentPage = 0;

    ArrayList<Evento> listaEventi = new ArrayList<>();

    /**
     * Title text, first the generic events label and then replaced by the chosen sensor's name
     * once page 0 loads.
     */
    String titolo = "";

    @Override
    public void onPause() {
        super.onPause();
        // Clearing the static reference stops anything that reads sIstance from reaching a paused
        // fragment.
        sIstance = null;
        if(handler != null)
            handler.removeCallbacksAndMessages(null);
    }

    /**
     * One recorded video reported by the server: the sensor's matricola, the time parsed from its
     * file name, and incomingVideoValue. That value is null for a finished file; for a file still
     * arriving it holds the text after ".tmp", which getView shows as a percentage (empty shows
     * 0%).
     */
    public class EventoVideo{
        public Date data = new Date();
        public String incomingVideoValue = null;
        public String matricola = "";

        public EventoVideo(){}
        public EventoVideo(String matricola,Date d,String value){
            this.incomingVideoValue = value;
            this.matricola = matricola;
            this.data = d;
        }
    }

    /**
     * Restarts loading from page 0. Any load that is still running is joined first, so two threads
     * never rebuild listaEventi for different pages at once.
     */
    public void refresh(){
        if(handler != null)
            handler.removeCallbacksAndMessages(null);
        if(work != null){
            try {
                // Blocks the calling thread, usually the UI thread, until the previous load
                // returns; an interrupt is rethrown unchecked.
                work.join();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            work = null;
        }
        currentPage = 0;
        work = new Thread(new Runnable() {
            @Override
            public void run() {
                getList();
            }
        });
        work.start();
    }


    @Override
    public void onResume() {
        super.onResume();
        sIstance = this;
        // Nothing is loaded or wired until the controller knows at least one sensor.
        if(SensoriController.getInstance(ctx).listaSensori.size() != 0) {
            pullToRefresh.setRefreshing(true);
            // Resuming always brings the filter back to the first spinner entry.
            if(!sensorList.isEmpty())selectedIndex = 0;
            refresh();
            // A new spinner adapter on every resume, so the opened/closed flag starts false.
            adapterSpinner = new SensorSpinnerAdapter();
            spin.setAdapter(adapterSpinner);
            // With a single sensor the spinner is hidden, so no selection listener is needed.
            if(SensoriController.getInstance(ctx).listaSensori.size() != 1) {
                spin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                        // The spinner reports position 0 once its adapter is set. When 0 is
                        // already selected, only the header is redrawn and no reload starts;
                        // choosing 0 from another sensor does reload.
                        if(i == 0 && i == selectedIndex){
                            initNavigationItemTitleView();
                            return;
                        }
                        pullToRefresh.setRefreshing(true);
                        title.setText(sensorList.get(i).nome);
                        initNavigationItemTitleView();
                        // selectedIndex must change before refresh, because the new load filters
                        // rows by it on the UI thread.
                        selectedIndex = i;
                        refresh();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });
            }
        }
        // Resets the launcher badge and stores 0 under "badgeCount"; commit writes synchronously.
        ShortcutBadger.applyCount(ctx, 0); //reset the badge in Android menu
        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor edit = defaultPrefs.edit();
        edit.putInt("badgeCount",0);
        edit.commit();
    }

    /**
     * Shows either a plain title bar (exactly one spinner entry) or the spinner. With more than
     * three entries, it caps the dropdown height by reading Spinner's private mPopup through
     * reflection. If the field is missing, inaccessible or not a ListPopupWindow, the empty catch
     * blocks leave the default height.
     */
    private void initNavigationItemTitleView(){
        title.setText(titolo);

        if(sensorList.size() == 1){
            linearTop.setVisibility(View.VISIBLE);
            spin.setVisibility(View.GONE);
        }else{
            linearTop.setVisibility(View.GONE);
            spin.setVisibility(View.VISIBLE);
            if (sensorList.size() > 3) {
                try {
                    Field popup = Spinner.class.getDeclaredField("mPopup");
                    popup.setAccessible(true);

                    // Get private mPopup member variable and try cast to ListPopupWindow
                    ListPopupWindow popupWindow = (ListPopupWindow) popup.get(spin);

                    DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
                    int densityDpi = displayMetrics.densityDpi;
                    // 230 dp: at 480 dpi the factor is 3, giving 690 px; at 240 dpi 1.5, giving 345 px.
                    popupWindow.setHeight((int) (230 * (densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT)));
                }
                catch (NoClassDefFoundError e) {

                }
                catch (ClassCastException e) {
                }
                catch (NoSuchFieldException e) {
                }
                catch (IllegalAccessException e) {
                }
            }
        }
    }

    /**
     * Thread of the latest load. refresh joins it, and the scroll listener starts a new one only
     * when this one is no longer alive.
     */
    Thread work = null;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        View root = inflater.inflate(R.layout.fragment_events, container, false);
        // ctx is used later by the controllers and for drawables and colors, including from worker
        // threads.
        ctx = container.getContext();
        sIstance = this;
        listView = root.findViewById(R.id.eventList);
        title = root.findViewById(R.id.title);
        linearTop = root.findViewById(R.id.linearTop);
        titolo = getString(R.string.eventi);

        spin = root.findViewById(R.id.spinner);
        loadingBottom = root.findViewById(R.id.loadingBottom);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            // Scroll direction comes from comparing this with the new first visible row on each
            // callback.
            private int lastFirstVisibleItem = 0;

            public void onScrollStateChanged(AbsListView absListView, int i) {
                Log.e("list","Scrolling state " + i);
            }

            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if(lastFirstVisibleItem<firstVisibleItem) {
                    Log.e("list", "Scrolling down");
                    // Loads the next page once the last visible row is within one row of the end,
                    // with placeholders counted. For example, 23 rows, a previous first row of 12
                    // and 10 visible rows give 22 >= 22, which triggers a load. No load starts while
                    // the last one still runs.
                    if(lastFirstVisibleItem + visibleItemCount >= listaEventi.size() - 1 && (work == null || !work.isAlive())){
                        loadingBottom.setVisibility(View.VISIBLE);
                        // The page number is bumped on the UI thread before the worker starts, so
                        // getList reads the new page.
                        currentPage++;
                        work = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                getList();
                            }
                        });
                        work.start();
                    }

                }
                if(lastFirstVisibleItem>firstVisibleItem) {
                    Log.e("list", "Scrolling up");
                    // Scrolling up hides the bottom spinner only when the last visible row lands
                    // exactly on the end of the list.
                    if(lastFirstVisibleItem + (visibleItemCount) == listaEventi.size()){
                        loadingBottom.setVisibility(View.GONE);
                    }
                }
                this.lastFirstVisibleItem = firstVisibleItem;

                Log.e("list","Scrolling lastFirstVisibleItem " + lastFirstVisibleItem);
            }
        });

        // Flips the spinner adapter between its closed look and its dropdown look each time the
        // popup opens or closes.
        spin.setSpinnerEventsListener(new CustomSpinner.OnSpinnerEventsListener() {
            @Override
            public void onSpinnerOpened(Spinner spinner) {
                adapterSpinner.opened = true;
                adapterSpinner.notifyDataSetChanged();
            }

            @Override
            public void onSpinnerClosed(Spinner spinner) {
                adapterSpinner.opened = false;
                adapterSpinner.notifyDataSetChanged();
            }
        });

        pullToRefresh = root.findViewById(R.id.swiperefresh);
        pullToRefresh.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // Pull-to-refresh reloads from page 0 with the current filter.
                        refresh();
                    }
                }
        );

        adapterList = new ListaEventsAdapter();
        listView.setAdapter(adapterList);
        return root;
    }

    /**
     * Draws listaEventi. getItem returns null and every id is 0, so rows are known only by their
     * position.
     */
    class ListaEventsAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return listaEventi.size();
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
        public View getView(int position, View child, ViewGroup parent) {
            Context context = parent.getContext();
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Views are recycled, so every visibility and background is reset below; a recycled
            // row may have been drawn as a placeholder.
            if (child == null) {
                child = inflater.inflate(R.layout.event_item, null);
            }
            TextView labelSensor = child.findViewById(R.id.labelSensor);
            TextView label = child.findViewById(R.id.label);
            ImageView play = child.findViewById(R.id.play);
            TextView tempo = child.findViewById(R.id.orario);
            TextView data = child.findViewById(R.id.data);
            TextView labelLoading = child.findViewById(R.id.labelLoading);
            LinearLayout stackLoading = child.findViewById(R.id.stackLoading);
            ImageView icon = child.findViewById(R.id.icona);
            LinearLayout mainLayout = child.findViewById(R.id.mainLayout);

            labelSensor.setVisibility(View.VISIBLE);
            label.setVisibility(View.VISIBLE);
            data.setVisibility(View.VISIBLE);
            tempo.setVisibility(View.VISIBLE);
            play.setVisibility(View.GONE);
            icon.setVisibility(View.VISIBLE);
            stackLoading.setVisibility(View.GONE);
            mainLayout.setBackgroundColor(getResources().getColor(R.color.white));
            child.findViewById(R.id.separator).setVisibility(View.VISIBLE);

            // The listener is set again on each bind and captures that row's position.
            mainLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The last three rows are placeholders and ignore clicks.
                    if(position >= listaEventi.size() - 3)return;
                    // The video list is rebuilt from scratch on each click.
                    SensoriController.getInstance(ctx).currentVideoList = new ArrayList<>();
                    EventoVideo vid = checkvideoEvent(listaEventi.get(position));
                    if(vid != null){
                        // Only finished videos open; tapping a row whose video is still arriving
                        // does nothing.
                        if(vid.incomingVideoValue == null){
                            String mat = vid.matricola+"AAA";
                            int counter = 0;
                            // Collects, in videoAllarms order, the file stamps of every video from
                            // the tapped sensor. counter is the index within that sensor's videos.
                            // The tapped one is found by the identity of its Date object, since
                            // checkvideoEvent returned that same element. For example, the second
                            // of three videos gives selectedVideo 1.
                            for(int i=0;i<videoAllarms.size();i++){
                                if(videoAllarms.get(i).matricola.equals(vid.matricola)){
                                    SimpleDateFormat df = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
                                    String data = df.format(videoAllarms.get(i).data);
                                    SensoriController.getInstance(ctx).currentVideoList.add(data);
                                    if(videoAllarms.get(i).data == vid.data){
                                        SensoriController.getInstance(ctx).selectedVideo = counter;
                                        SensoriController.getInstance(ctx).selectedIndex = SensoriController.getInstance(ctx).getIndexFromMatricola(vid.matricola);
                                    }
                                    counter++;
                                }
                            }
                            SensoriController.getInstance(ctx).liveSelected = false;
                            // Rebuilds the server file name as "video_" + stamp + ".avi",
                            // reversing the stripping done in getAllVideoList.
                            String videoToPlay = "video_" + SensoriController.getInstance(ctx).currentVideoList.get(SensoriController.getInstance(ctx).selectedVideo)+".avi";
                            // Each value is Base64 encoded; the player activity receives these
                            // POST parameters together with the endpoint to send them to.
                            String videoParam = "action=getvideodata&matricola_centrale=" + Base64.encodeToString(mat.getBytes(), Base64.DEFAULT) +
                                    "&token=" + Base64.encodeToString(UserController.getInstance(ctx).tokenSensore.getBytes(), Base64.DEFAULT) +
                                    "&filename="+Base64.encodeToString(videoToPlay.getBytes(),Base64.DEFAULT);

                            Intent i = new Intent(ctx, streamActivity.class);
                            i.putExtra("parameter",videoParam);
                            String url = "https://video-gateway.example/sensore_cam/AppInterface_standaloneV2.php";
                            i.putExtra("link",url);
                            getActivity().startActivity(i);
                        }
                    }
                }
            });



            // Placeholder rows draw nothing and have a transparent background. play stays
            // INVISIBLE rather than GONE, so the row keeps its height and leaves room to scroll
            // past the last event.
            if(position >= listaEventi.size() - 3){
                labelSensor.setVisibility(View.GONE);
                label.setVisibility(View.GONE);
                data.setVisibility(View.GONE);
                tempo.setVisibility(View.GONE);
                play.setVisibility(View.INVISIBLE);
                icon.setVisibility(View.GONE);
                child.findViewById(R.id.separator).setVisibility(View.GONE);
                mainLayout.setBackgroundColor(getResources().getColor(R.color.trasparent));
                return child;
            }

            labelSensor.setVisibility(View.VISIBLE);
            // The sensor name is shown only in the unfiltered view, and only when there is more
            // than one sensor.
            if(selectedIndex != 0){
                labelSensor.setVisibility(View.GONE);
            }else{
                if(sensorList.size() == 1){
                    labelSensor.setVisibility(View.GONE);
                }
            }
            labelSensor.setText(listaEventi.get(position).nome);
            // parseEvent returns the drawable id and the color id as strings, then the label; both
            // ids are parsed back to int here.
            String[] parsed = parseEvent(listaEventi.get(position).tipo);
            label.setText(parsed[2]);
            icon.setImageDrawable(ctx.getDrawable(Integer.parseInt(parsed[0])));
            icon.setColorFilter(ContextCompat.getColor(ctx, Integer.parseInt(parsed[1])));
            tempo.setTextColor(ContextCompat.getColor(ctx, Integer.parseInt(parsed[1])));

            stackLoading.setVisibility(View.GONE);
            play.setVisibility(View.GONE);
            // Three states: a video still arriving shows the progress stack, a finished video
            // shows the play icon, and no video shows neither.
            EventoVideo eveVideo = checkvideoEvent(listaEventi.get(position));
            if(eveVideo != null){
                if(eveVideo.incomingVideoValue != null){
                    play.setVisibility(View.GONE);
                    stackLoading.setVisibility(View.VISIBLE);
                    if(eveVideo.incomingVideoValue.isEmpty()){
                        labelLoading.setText("0%");
                    }else{
                        // The progress text is rounded to a whole percent, so "37.6" shows as 38%.
                        Float progress = Float.parseFloat(eveVideo.incomingVideoValue);
                        if(progress != null)labelLoading.setText(Math.round(progress)+"%");
                    }
                }else{
                    play.setVisibility(View.VISIBLE);
                    stackLoading.setVisibility(View.GONE);
                }
            }

            Date d = listaEventi.get(position).data;
            // The date and the time are split at '@'. The month number is then passed through
            // Utility.parseMounth, and the date is rejoined as day, month and year separated by
            // spaces.
            SimpleDateFormat sdf1 = new SimpleDateFormat("dd-MM-yyyy@HH:mm:ss");
            String formattedDate = sdf1.format(d);
            String da = formattedDate.split("@")[0];
            String tme = formattedDate.split("@")[1];

            String[] sd = da.split("-");
            String month = sd[1];
            month = Utility.parseMounth(month);
            da = sd[0]+" "+month+" "+sd[2];
            if(sameDay.contains(position)){
                data.setVisibility(View.VISIBLE);
            }else{
                data.setVisibility(View.GONE);
            }
            data.setText(da);
            tempo.setText(tme);

            return child;
        }
    }

    /**
     * Maps the event type to an icon, a color and a label: red for alarm and disconnection, yellow
     * for allarmD, green for connection. Any other type gives an empty array.
     */
    private String[] parseEvent(String event){
        switch (event) {
            case "allarm":
                return new String[]{String.valueOf(R.drawable.error), String.valueOf(R.color.red), getString(R.string.allarm)};
            case "allarmD":
                return new String[]{String.valueOf(R.drawable.error), String.valueOf(R.color.yellow), getString(R.string.allarmD)};
            case "connected":
                return new String[]{String.valueOf(R.drawable.connection), String.valueOf(R.color.green), getString(R.string.connectedEvent)};
            case "disconnected":
                return new String[]{String.valueOf(R.drawable.connection), String.valueOf(R.color.red), getString(R.string.disconnectedEvent)};
        }
        return new String[]{};
    }

    /**
     * Linear search for the video of an event: same sensor matricola and the same time to the
     * millisecond. It returns null when no list has been loaded or nothing matches. getView calls
     * it for every row drawn.
     */
    private EventoVideo checkvideoEvent(Evento e){
        if(videoAllarms == null)return null;
        if(videoAllarms.size() == 0)return null;
        Log.e("eventlist","size "+videoAllarms.size());
        for(int i=0;i<videoAllarms.size();i++){
            Log.e("eventlist","i "+i);
            if(videoAllarms.get(i).data != null){
                if(videoAllarms.get(i).data.compareTo(e.data) == 0 && videoAllarms.get(i).matricola.equals(e.matricola)){
                    return videoAllarms.get(i);
                }
            }
        }
        return null;
    }


    /**
     * Reloads the current page after a three-second pause on a thread of its own, not tracked in
     * work. getAllVideoList calls it again while any video is still arriving, so the polling
     * continues until all videos are finished.
     */
    private void check(){
        Log.e("check","entered");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                Log.e("check","refresh");
                // A detached fragment stops the polling chain here.
                if(getActivity() == null){
                    return;
                }
                getList();
            }
        }).start();
    }

    /**
     * Runs on a worker thread and makes blocking network calls. The events come grouped one list
     * per sensor; each group's first element supplies the sensor's matricola and name. A null
     * result is shown as a connection error.
     */
    public void getList(){
        getAllVideoList();
        ArrayList<ArrayList<Evento>> list = SensoriController.getInstance(ctx).getEventsList(currentPage);
        // Once the fragment is detached there is no activity left to post the UI update to.
        if(getActivity() == null) return;
        if(list != null){
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(list.isEmpty()){
                        // An empty later page keeps the rows already shown; only an empty page 0
                        // clears the list.
                        if(currentPage == 0)listaEventi = new ArrayList<>();
                        adapterList.notifyDataSetChanged();
                        loadingBottom.setVisibility(View.GONE);
                        pullToRefresh.setRefreshing(false);
                        return;
                    }
                    // Page 0 sets the sensor list, the filter and the title; later pages keep them.
                    if(currentPage == 0)sensorList = new ArrayList<>();
                    // With several sensors, the "all" entry is placed first, so sensor group i
                    // becomes spinner index i + 1.
                    if(currentPage == 0 && list.size() > 1){
                        ArrayList<Evento> tmpSen = new ArrayList<>();
                        tmpSen.add(new Evento("",getString(R.string.tutti), new Date(),""));
                        for(int i=0;i<list.size();i++){
                            tmpSen.add(new Evento(list.get(i).get(0).matricola,list.get(i).get(0).nome, new Date(),""));
                        }
                        sensorList = tmpSen;
                        titolo = sensorList.get(selectedIndex).nome;

                    }else if(currentPage == 0 && list.size() == 1){
                        sensorList.add(new Evento(list.get(0).get(0).matricola,list.get(0).get(0).nome, new Date(),""));
                        titolo = sensorList.get(0).nome;
                    }
                    // The header and spinner are updated only when page 0 has rebuilt sensorList.
                    if(currentPage == 0 && !sensorList.isEmpty()){
                        initNavigationItemTitleView();
                        adapterSpinner.notifyDataSetChanged();
                    }

                    sameDay = new ArrayList<>();
                    String oldDate = "";
                    // Only page 0 starts a fresh list. Later pages append to the rows already
                    // shown, less the earlier placeholders, before the whole list is sorted again.
                    if(currentPage==0)listaEventi = new ArrayList<>();
                    else listaEventi.removeIf(e -> e.tipo.isEmpty());
                    // A reload of the same page (check) adds no row that is already shown.
                    ArrayList<Evento> shown = new ArrayList<>(listaEventi);
                    for(int i=0; i <list.size();i++){
                        // The sensor chosen in the filter is found by its matricola; a page may
                        // hold none of its events.
                        if(selectedIndex != 0 && !list.get(i).get(0).matricola.equals(sensorList.get(selectedIndex).matricola))continue;
                        for(Evento e : list.get(i)){
                            if(shown.stream().noneMatch(x -> x.matricola.equals(e.matricola) && x.tipo.equals(e.tipo) && x.data.equals(e.data)))listaEventi.add(e);
                        }
                    }

                    // Sort so that the latest event is on top
                    Collections.sort(listaEventi, Collections.reverseOrder());

                    // Three empty rows are added after sorting so they stay at the bottom as
                    // placeholders.
                    listaEventi.add(new Evento());
                    listaEventi.add(new Evento());
                    listaEventi.add(new Evento());
                    // After sorting, sameDay collects the index of the first row of each day
                    // group, and getView shows the date header only on those rows. The key joins
                    // getDate(), getMonth() and getYear(), and a row starts a new group whenever
                    // its key differs from the row above.
                    for(int i=0; i<listaEventi.size();i++){
                        Date dt = listaEventi.get(i).data;
                        // getMonth is zero-based and getYear counts from 1900, but the key is only
                        // compared for equality, so the offsets do not matter.
                        String da = dt.getDate()+"-"+dt.getMonth()+"-"+dt.getYear();
                        if(sameDay.isEmpty()){
                            sameDay.add(i);
                        }else{
                            if(!da.equals(oldDate))sameDay.add(i);
                        }
                        oldDate = da;
                    }

                    Log.e("videoallarm","getList update");
                    // Both loading indicators stop before the list redraws.
                    loadingBottom.setVisibility(View.GONE);
                    pullToRefresh.setRefreshing(false);
                    adapterList.notifyDataSetChanged();
                }
            });
        }else{
            // A failed fetch stops the indicators and shows the connection error, leaving the
            // current rows in place.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loadingBottom.setVisibility(View.GONE);
                    pullToRefresh.setRefreshing(false);
                    adapterList.notifyDataSetChanged();
                    Utility.showError(getActivity(),getString(R.string.err_conn));
                }
            });
        }
    }

    /**
     * Posts the "getallvideo" action with the user's mail, password and token, each Base64
     * encoded. The reply lines are joined without separators. Any exception leaves the reply
     * empty, and then videoAllarms is set to an empty list.
     */
    public void getAllVideoList(){
        String url = "https://video-gateway.example/sensore_cam/AppInterface_standaloneV2.php";
        String str = "";
        String mail ="",password = "";
        mail = UserController.getInstance(ctx).mail;
        password = UserController.getInstance(ctx).pw;
        try {
            URL u = new URL(url);
            // First open the connection
            URLConnection conn = u.openConnection();
            // Connecting and reading each time out after 15 seconds.
            conn.setReadTimeout(15000);
            conn.setConnectTimeout(15000);

            String param = "action=getallvideo" +
                    "&password=" + Base64.encodeToString(password.getBytes(), Base64.DEFAULT) +
                    "&username=" + Base64.encodeToString(mail.getBytes(), Base64.DEFAULT) +
                    "&token=" + Base64.encodeToString(UserController.getInstance(ctx).tokenSensore.getBytes(), Base64.DEFAULT) ;


            Log.e("sensorsta", "createUser-POST");
            // Set to POST and send
            conn.setDoOutput(true);
            DataOutputStream os = new DataOutputStream(conn.getOutputStream());
            // Base64 output can contain '+', which a form-encoded body would read as a space, so
            // it is sent as %2B.
            os.writeBytes(param.replace("+", "%2B"));
            os.flush(); // Some of the data might be buffered
            os.close(); // Finish the write, send the data

            // Now read the response
            BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            StringBuilder sb = new StringBuilder();
            String response;
            while ((response = in.readLine()) != null) {
                sb.append(response);
            }
            in.close();

            Log.e("sensorsta", "createUser-resp:" + sb.toString());
            str = sb.toString();
        }catch (Exception e){
        }


        // Process line...
        if (!str.isEmpty()) {
            // The list is rebuilt on every call, so videos no longer reported disappear. It is
            // filled here and handed whole to the UI thread, which reads videoAllarms.
            ArrayList<EventoVideo> videos = new ArrayList<>();
            // The reply holds two parts split by "%%%". The first lists file groups separated by
            // '@', each group being Base64 file names separated by '&'. The second lists matricola
            // values separated by '@' in the same order, so group i belongs to matricola i. For
            // example, "A&B@C" with "m1@m2" gives A and B for m1, and C for m2.
            String[] arr = str.split("%%%");
            if(arr.length > 1){
                String sens = arr[0];
                String mat = arr[1];

                String[] filesSplittedArray = sens.split("@");
                String[] matSplittedArray = mat.split("@");
                Log.e("eventlist","sens length "+filesSplittedArray.length);
                Log.e("eventlist","matr length "+matSplittedArray.length);

                if(filesSplittedArray.length > 0){
                    // loop the elements that contains the filenames
                    for(int i=0;i<filesSplittedArray.length;i++){
                        String filesExplodedArray[] = filesSplittedArray[i].split("&");
                        // check that the array is greather than 0
                        if(filesExplodedArray.length > 0){
                            // cycle and get the files
                            for(int x=0; x<filesExplodedArray.length; x++){
                                // decode the files
                                String file_decoded = "";
                                try {
                                    byte[] valueDecoded= Base64.decode(filesExplodedArray[x], Base64.DEFAULT);
                                    file_decoded = new String(valueDecoded, "UTF-8");
                                    // For example, "video_" + stamp + ".avi" reduces to the stamp,
                                    // which is parsed as yyyy_MM_dd_HH_mm_ss. When ".tmp" is
                                    // present, the text after it becomes the progress value and
                                    // the name is cut there.
                                    String fileName = file_decoded.replace(".avi","");
                                    fileName = fileName.replace("video_","");

                                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
                                    String endString = null;
                                    if(fileName.split(".tmp",-1).length>1)endString = fileName.split(".tmp",-1)[1];
                                    int opindex = fileName.indexOf(".tmp");
                                    if(opindex != -1)  fileName = fileName.substring(0, opindex);
                                    Date dataVideo = sdf.parse(fileName);
                                    Log.e("eventlist","i "+i);
                                    videos.add(new EventoVideo(matSplittedArray[i],dataVideo,endString));
                                } catch (UnsupportedEncodingException | ParseException | IllegalArgumentException e) {
                                    // A bad Base64 string or stamp ends the rest of that group
                                    // only; the next group is still read.
                                    break;
                                }
                            }
                        }
                    }
                    Log.e("getAllvideo","Get video allarm success");
                }

                // Any video still arriving starts the delayed reload in check.
                if(videos.size() > 0){
                    boolean hasEncoding = false;
                    for(int i=0;i<videos.size();i++){
                        if(videos.get(i).incomingVideoValue != null){
                            hasEncoding = true;
                            break;
                        }


                    }
                    if(hasEncoding){
                        check();
                    }
                }
            }

            // The adapter may only be notified on the UI thread. It is skipped if the adapter has
            // not been created yet, or the fragment was detached while the fetch was running.
            if(getActivity() == null) return;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.e("videoallarm","getAllvideo update");
                    // The new list replaces the old one on the UI thread, the same thread whose
                    // adapter reads it.
                    videoAllarms = videos;
                    if(adapterList == null)return;
                    adapterList.notifyDataSetChanged();
                }
            });
        }else{
            // With an empty reply the list is cleared directly on the worker thread.
            videoAllarms = new ArrayList<>();
            Log.e("eventlist","videoallarms 0");
        }
    }



    /**
     * Builds both the closed spinner view and the dropdown rows from sensorList, and inflates a
     * new view on every call. opened switches between the two looks.
     */
    public class SensorSpinnerAdapter extends BaseAdapter {
        boolean opened = false;
        @Override
        public int getCount() {
            return sensorList.size();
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
        public View getView(int position, View child, ViewGroup parent) {
            Context context = parent.getContext();
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = inflater.inflate(R.layout.spinner_item, null);
            TextView roomName = v.findViewById(R.id.textRoom);
            ImageView arrow = v.findViewById(R.id.arrow);
            roomName.setText(sensorList.get(position).nome);
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            int densityDpi = displayMetrics.densityDpi;
            // The same scale. At 480 dpi it gives 60 px of end margin and a row height of 120 px.
            int marginEnd = (int) (20 * (densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT));
            int rowHeight = (int) (40 * (densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT));
            LinearLayout.LayoutParams paramsText = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, rowHeight);
            paramsText.setMargins(0, 0, 0, 0);
            roomName.setLayoutParams(paramsText);
            // In the open dropdown, the selected row is tinted and only the first row carries the
            // up chevron with end margin. The closed spinner always shows the down chevron.
            if(opened){
                if(position == selectedIndex){
                    ((LinearLayout)roomName.getParent()).setBackgroundTintList(
                            Utility.getPressedListState(
                                    getContext(),
                                    getResources().getColor(R.color.backgroundOpacity),
                                    getResources().getColor(R.color.background)
                            )
                    );
                }else{
                    ((LinearLayout)roomName.getParent()).setBackgroundTintList(null);
                }
                if(position == 0){
                    paramsText.setMargins(0, 0, marginEnd, 0);
                    arrow.setImageResource(R.drawable.chevron_up_circle_fill);
                    arrow.setVisibility(View.VISIBLE);
                }else{
                    arrow.setVisibility(View.GONE);
                }
            }else{
                paramsText.setMargins(0, 0, marginEnd, 0);
                arrow.setVisibility(View.VISIBLE);
                arrow.setImageResource(R.drawable.chevron_down_circle_fill);
            }

            return v;
        }
    }


}
