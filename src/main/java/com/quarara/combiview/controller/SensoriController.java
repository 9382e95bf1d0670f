/*
 * Wraps one remote HTTP endpoint for the logged-in user and keeps the sensor and event state that
 * screens share through a single instance. Every request method sends a form-encoded POST with the
 * action name in clear text and each other value Base64-encoded. It reads the whole reply into one
 * string and returns it raw, Base64-decoded or parsed, with null returned when the request fails.
 * Credentials come from UserController. The per-sensor calls read the serial at
 * listaSensori[selectedIndex], so the list must be filled and an index selected first.
 * getSensorList returns a sorted list without storing it in listaSensori, while getEventsList
 * replaces listaEventi and resolves sensor names from whatever listaSensori holds. All requests
 * block on network I/O.
 */
package com.quarara.combiview.controller;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;

import com.quarara.combiview.model.Evento;
import com.quarara.combiview.model.Sensore;
import com.quarara.combiview.ui.MainActivity;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

/**
 * Singleton reached through getInstance; its public fields are shared state that callers read and
 * write directly.
 */
public class SensoriController {

    private static SensoriController mInstance = null;

    /**
     * Static and replaced on every getInstance call, so the preference access and the
     * UserController lookups below use the context passed most recently.
     */
    private static Context ctx;

    /**
     * Volatile, so a write from one thread is seen by reads on other threads.
     */
    public volatile boolean currentInLive = false;

    public boolean liveSelected  = true;
    public ArrayList<String> currentVideoList =  new ArrayList<String>();

    /**
     * Read by getNameFromMatricola, getIndexFromMatricola and the selectedIndex lookups;
     * getSensorList builds a new list but never assigns it here.
     */
    public ArrayList<Sensore> listaSensori  = new ArrayList<Sensore>();

    /**
     * Replaced as a whole by getEventsList on each successful request, even by an empty list;
     * pages are not appended.
     */
    public ArrayList<ArrayList<Evento>> listaEventi  = new ArrayList<ArrayList<Evento>>();

    /**
     * -1 means no selection. updateSensorName, saveCloudParameter and getCloudParameter index
     * listaSensori with it before their try blocks, so -1 or a stale index throws
     * IndexOutOfBoundsException to the caller instead of returning null.
     */
    public int selectedIndex = -1;
    public int selectedVideo = -1;

    public String currentFoldermatrURL = null;

    /**
     * Sent Base64-encoded as token_check by getSensorList, which resets it to "" only on the paths
     * that reach its end: a failed or empty reply, or a full parse.
     */
    public String checkNotif = "";

    /**
     * Each call stores its context; only the first creates the instance.
     */
    public static SensoriController getInstance(Context cx){
        ctx = cx;
        if(mInstance == null){
            mInstance = new SensoriController();
        }
        return mInstance;
    }

    /**
     * Number of online sensors, which is also the index where offline ones start in the list from
     * sortSensori. getSensorList resets it to -1 before parsing, so it stays -1 when that method
     * returns early on a malformed reply or a "null" sensor part. A failed request leaves it
     * unchanged.
     */
    public int offlineIndex = -1;
    /**
     * Reply labels; toString gives the label and not the constant name, e.g. SENSOR_NOT_OWNED
     * prints "SENSOR NOT OWNED" with spaces.
     */
    public enum userEnum {

        OK("OK"),
        ERR("ERR"),
        ERR2("ERR2"),
        OFFLINE("OFFLINE"),
        SENSOR_NOT_OWNED("SENSOR NOT OWNED"),
        SENSOR_NOT_PRESENT("SENSOR NOT PRESENT");

        private String value;

        private userEnum(String str) {
            this.value = str;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    /**
     * Renames the selected sensor with action changeNameSensor and returns the raw reply, or null
     * on any exception inside the try. A null sensorName, mail or password also ends in null,
     * since the NullPointerException is caught there.
     */
    public String updateSensorName(String sensorName){
        String matricola_sensore = getInstance(ctx).listaSensori.get(getInstance(ctx).selectedIndex).matricola_sensore;
        String mail = UserController.getInstance(ctx).mail;
        String password = UserController.getInstance(ctx).pw;

        // We setup the request
        try {
            URL url = new URL("https://balancer.sensorcloud.example/sensore_cam/AppInterface_standaloneV2.php");
            URLConnection urlConnection = url.openConnection();
            // Both the connect and the read wait are capped at 15000 ms; hitting either throws,
            // and the method then returns null.
            urlConnection.setReadTimeout(15000);
            urlConnection.setConnectTimeout(15000);

            // Get the output stream
            // So we send the parameters with POST method
            String urlParameters =
                    "action=changeNameSensor&name=" + Base64.encodeToString(sensorName.getBytes(), Base64.DEFAULT) +
                            "&password=" + Base64.encodeToString(password.getBytes(), Base64.DEFAULT) +
                            "&username=" + Base64.encodeToString(mail.getBytes(), Base64.DEFAULT) +
                            "&matricola_sensore=" + Base64.encodeToString(matricola_sensore.getBytes(), Base64.DEFAULT);

            // The regex masks the password value up to the next '&', e.g.
            // "password=cHc=\n&username=..." is logged as "password=***&username=...". The other
            // Base64 fields are logged as they are.
            Log.e("sensorsta", "createUser-POST:" + urlParameters.replaceAll("password=[^&]*", "password=***"));

            // Values are Base64.DEFAULT output, which ends with a newline and may contain '+', '/'
            // and '='. The '+' goes out as %2B, since form decoding reads a plain '+' as a space.
            urlConnection.setDoOutput(true);
            // writeBytes keeps only the low byte of each char; that is enough because the body is
            // ASCII, made of literal field names and Base64 output.
            DataOutputStream dataOutputStream = new DataOutputStream(urlConnection.getOutputStream());
            dataOutputStream.writeBytes(urlParameters.replace("+", "%2B"));
            dataOutputStream.flush();
            dataOutputStream.close();

            // Let's read the response
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(urlConnection.getInputStream()));
            StringBuilder sb = new StringBuilder();
            String line = null;
            // readLine strips line terminators, so a reply of several lines is joined with no
            // separator between them.
            while ((line = reader.readLine()) != null)
                sb.append(line);

            Log.e("sensorsta", "createUser-resp:" + sb.toString());

            return sb.toString();

        } catch (Exception e) {
        }

        // Reached only when the try threw, e.g. on timeout, I/O failure or an error status that
        // makes getInputStream throw.
        return null;
    }

    /**
     * Sends seven sensor settings with action changeParameterSensor. The POST fields follow a
     * different order from the arguments and are matched by name (sens_man to sens, motion_alert
     * to motion, and so on). A null argument throws inside the try and yields null.
     */
    public String saveCloudParameter(String privacy_man, String sens_man, String leden_man, String ledvall_man, String ncmode_man, String masken_man,String motion_alert) {

        String matricola_sensore = getInstance(ctx).listaSensori.get(getInstance(ctx).selectedIndex).matricola_sensore;
        String mail = UserController.getInstance(ctx).mail;
        String password = UserController.getInstance(ctx).pw;

        // We setup the request
        try {
            URL url = new URL("https://balancer.sensorcloud.example/sensore_cam/AppInterface_standaloneV2.php");
            URLConnection urlConnection = url.openConnection();
            urlConnection.setReadTimeout(15000);
            urlConnection.setConnectTimeout(15000);

            // Get the output stream
            // So we send the parameters with POST method
            String urlParameters =
                    "action=changeParameterSensor&privacy=" + Base64.encodeToString(privacy_man.getBytes(), Base64.DEFAULT) +
                            "&leden=" + Base64.encodeToString(leden_man.getBytes(), Base64.DEFAULT) +
                            "&ledvall=" + Base64.encodeToString(ledvall_man.getBytes(), Base64.DEFAULT) +
                            "&motion=" + Base64.encodeToString(motion_alert.getBytes(), Base64.DEFAULT) +
                            "&ncmode=" + Base64.encodeToString(ncmode_man.getBytes(), Base64.DEFAULT) +
                            "&masken=" + Base64.encodeToString(masken_man.getBytes(), Base64.DEFAULT) +
                            "&sens=" + Base64.encodeToString(sens_man.getBytes(), Base64.DEFAULT) +
                            "&password=" + Base64.encodeToString(password.getBytes(), Base64.DEFAULT) +
                            "&username=" + Base64.encodeToString(mail.getBytes(), Base64.DEFAULT) +
                            "&matricola_sensore=" + Base64.encodeToString(matricola_sensore.getBytes(), Base64.DEFAULT);

            Log.e("sensorsta", "createUser-POST:" + urlParameters.replaceAll("password=[^&]*", "password=***"));

            urlConnection.setDoOutput(true);
            DataOutputStream dataOutputStream = new DataOutputStream(urlConnection.getOutputStream());
            dataOutputStream.writeBytes(urlParameters.replace("+", "%2B"));
            dataOutputStream.flush();
            dataOutputStream.close();

            // Let's read the response
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(urlConnection.getInputStream()));
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null)
                sb.append(line);

            Log.e("sensorsta", "createUser-resp:" + sb.toString());

            // The reply is expected to be Base64 text. Input that Base64.decode rejects throws
            // IllegalArgumentException, which the catch turns into null; otherwise the decoded
            // bytes are returned as UTF-8 text.
            byte[] data = Base64.decode(sb.toString(), Base64.DEFAULT);

            return new String(data, "UTF-8");

        } catch (Exception e) {
        }

        return null;

    }
    /**
     * Requests the settings of the selected sensor with action getparameter and returns the raw
     * reply, or null on failure.
     */
    public String getCloudParameter() {

        // The fixed suffix "AAA" is appended to the serial before encoding, so the server receives
        // Base64 of serial+"AAA" in the matricola_centrale field.
        String matricola_sensore = getInstance(ctx).listaSensori.get(getInstance(ctx).selectedIndex).matricola_sensore + "AAA";
        String mail = UserController.getInstance(ctx).mail;
        String password = UserController.getInstance(ctx).pw;

        // We setup the request
        try {
            URL url = new URL("https://balancer.sensorcloud.example/sensore_cam/AppInterface_standaloneV2.php");
            URLConnection urlConnection = url.openConnection();
            urlConnection.setReadTimeout(15000);
            urlConnection.setConnectTimeout(15000);

            // Get the output stream
            // So we send the parameters with POST method
            String urlParameters =
                    "action=getparameter" +
                            "&password=" + Base64.encodeToString(password.getBytes(), Base64.DEFAULT) +
                            "&username=" + Base64.encodeToString(mail.getBytes(), Base64.DEFAULT) +
                            "&matricola_centrale=" + Base64.encodeToString(matricola_sensore.getBytes(), Base64.DEFAULT);

            Log.e("sensorsta", "createUser-POST:" + urlParameters.replaceAll("password=[^&]*", "password=***"));

            urlConnection.setDoOutput(true);
            DataOutputStream dataOutputStream = new DataOutputStream(urlConnection.getOutputStream());
            dataOutputStream.writeBytes(urlParameters.replace("+", "%2B"));
            dataOutputStream.flush();
            dataOutputStream.close();

            // Let's read the response
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(urlConnection.getInputStream()));
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null)
                sb.append(line);

            Log.e("sensorsta", "createUser-resp:" + sb.toString());

            return sb.toString();

        } catch (Exception e) {
        }

        return null;

    }

    /**
     * Fetches one page of events for the logged-in user, grouped per sensor. A failed request gives
     * null and an unexpected layout an empty list; decoding and date errors are thrown.
     */
    public ArrayList<ArrayList<Evento>> getEventsList(int pag){

        // Stays "" only until the try succeeds. A failed request returns null directly from the
        // catch, so parsing always sees the full reply.
        String response ="";

        String page = String.valueOf(pag);

        String mail = UserController.getInstance(ctx).mail;
        String password = UserController.getInstance(ctx).pw;

        // We setup the request
        try {
            URL url = new URL("https://balancer.sensorcloud.example/sensore_cam/AppInterface_standaloneV2.php");
            URLConnection urlConnection = url.openConnection();
            urlConnection.setReadTimeout(15000);
            urlConnection.setConnectTimeout(15000);

            // Get the output stream
            // So we send the parameters with POST method
            String urlParameters =
                    "action=getEvents" +
                            "&password=" + Base64.encodeToString(password.getBytes(), Base64.DEFAULT) +
                            "&email=" + Base64.encodeToString(mail.getBytes(), Base64.DEFAULT)+
                            "&page=" + Base64.encodeToString(page.getBytes(), Base64.DEFAULT);

            Log.e("sensorsta", "createUser-POST:" + urlParameters.replaceAll("password=[^&]*", "password=***"));

            urlConnection.setDoOutput(true);
            DataOutputStream dataOutputStream = new DataOutputStream(urlConnection.getOutputStream());
            dataOutputStream.writeBytes(urlParameters.replace("+", "%2B"));
            dataOutputStream.flush();
            dataOutputStream.close();

            // Let's read the response
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(urlConnection.getInputStream()));
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null)
                sb.append(line);

            Log.e("sensorsta", "createUser-resp:" + sb.toString());

            response = sb.toString();

        } catch (Exception e) {
            return null;
        }

        ArrayList<ArrayList<Evento>> listaEventiTmp  = new ArrayList<ArrayList<Evento>>();

        ArrayList<Evento> singleList = null;

        // An empty reply yields an empty list and still replaces listaEventi below.
        if (!response.isEmpty()) {

            // Expected layout is eventsPart%%%serialsPart, each part split into groups by "@&@";
            // group i of events belongs to serial i. Inside a group, "@" separates events and "&"
            // separates the Base64 date and type. Example: "D1&T1@D2&T2@&@D3&T3%%%S1@&@S2" gives
            // [[D2,D1] for S1, [D3] for S2].
            String[] words = response.split("%%%");

            // Without a serials part, no event can be given a serial, so the result stays empty.
            if(words.length > 1){

                String[] matricoleArray = words[1].split("@&@");

                String[] listaEventiString = words[0].split("@&@");

                // split drops trailing empty strings, so a part made only of separators, such as
                // "@&@", gives length 0 and is skipped here.
                int len = listaEventiString.length;
                if (len > 0){

                    for(int indexEventiList = 0; indexEventiList < listaEventiString.length; indexEventiList ++) {
                        // The "@&@" group separators were already consumed above, so a lone "@"
                        // here only divides events within one group.
                        String[] eventoResponse = listaEventiString[indexEventiList].split("@");

                        singleList = new ArrayList<Evento>();

                        for(int i = 0; i < eventoResponse.length; i++) {

                            String[] eventoResponseDetails = eventoResponse[i].split("&");

                            Evento eventoSingolo = new Evento();

                            // An event needs both the date and the type slot; an entry with no "&"
                            // gives one field and is dropped without error.
                            if(eventoResponseDetails.length > 1){

                                boolean updateStato = false;

                                if(!eventoResponseDetails[0].isEmpty()){

                                    byte[] data = Base64.decode(eventoResponseDetails[0].toString(), Base64.DEFAULT);
                                    String stringDecode = null;
                                    try {
                                        stringDecode = new String(data, "UTF-8");

                                        // The pattern is parsed in the device's default time zone.
                                        // parse(String) reads from the start and may ignore
                                        // trailing text, while a string that does not begin with
                                        // the pattern throws ParseException.
                                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                        Date startDate = null;

                                        startDate = dateFormat.parse(stringDecode);

                                        eventoSingolo.data = startDate;

                                        updateStato = true;

                                    } catch (UnsupportedEncodingException e) {
                                        throw new RuntimeException(e);
                                    } catch (ParseException e) {
                                        throw new RuntimeException(e);
                                    }
                                }

                                if(!eventoResponseDetails[1].isEmpty()){

                                    byte[] data = Base64.decode(eventoResponseDetails[1].toString(), Base64.DEFAULT);

                                    String stringDecode = null;
                                    try {
                                        stringDecode = new String(data, "UTF-8");

                                        eventoSingolo.tipo = stringDecode;

                                        updateStato = true;

                                    } catch (UnsupportedEncodingException e) {
                                        throw new RuntimeException(e);
                                    }
                                }

                                // An event is kept only when its date or type was non-empty. The
                                // serial comes from the group at the same index, so the serials
                                // part needs at least as many groups as the events part, or
                                // ArrayIndexOutOfBoundsException escapes the method.
                                if(updateStato){
                                    byte[] data = Base64.decode(matricoleArray[indexEventiList].toString(), Base64.DEFAULT);

                                    String stringDecode = null;
                                    try {
                                        stringDecode = new String(data, "UTF-8");

                                        eventoSingolo.matricola = stringDecode;
                                        // Looks the name up in the current listaSensori; when the
                                        // serial is not there, nome is left as Evento sets it.
                                        String sensorName = getNameFromMatricola(eventoSingolo.matricola);
                                        if(sensorName != null){
                                            eventoSingolo.nome = sensorName;
                                        }

                                        singleList.add(eventoSingolo);

                                    } catch (UnsupportedEncodingException e) {
                                        throw new RuntimeException(e);
                                    }

                                }

                            }
                        }

                        // Groups with no kept event are dropped, so a group's position in the
                        // result can differ from its serial's position in the reply.
                        if(!singleList.isEmpty()){

                            // Inverts the group's order relative to the reply before it is stored.
                            Collections.reverse(singleList);

                            listaEventiTmp.add(singleList);
                        }
                    }
                }
            }
        }

        listaEventi = listaEventiTmp;

        return listaEventiTmp;
    }

    /**
     * Fetches the user's sensors with action getsensors, also sending the push token, the phone
     * type "1" and the device name "MANUFACTURER MODEL". Returns null when the request failed or
     * the reply was empty, and otherwise a list that may be empty. Sorting and offlineIndex apply
     * only when parsing reaches the end.
     */
    public ArrayList<Sensore> getSensorList() {

        String response = null;
        ArrayList<Sensore> listaSensoriTmp = null;

        String mail = UserController.getInstance(ctx).mail;
        String password = UserController.getInstance(ctx).pw;

        String device = Build.MANUFACTURER + " " + Build.MODEL;

        // Called synchronously before the request is built.
        UserController.getInstance(ctx).checkLoginUser();

        // We setup the request
        try {
            URL url = new URL("https://balancer.sensorcloud.example/sensore_cam/AppInterface_standaloneV2.php");
            URLConnection urlConnection = url.openConnection();
            urlConnection.setReadTimeout(15000);
            urlConnection.setConnectTimeout(15000);

            // Get the output stream
            // So we send the parameters with POST method
            String urlParameters =
                    "action=getsensors" +
                            "&password=" + Base64.encodeToString(password.getBytes(), Base64.DEFAULT) +
                            "&email=" + Base64.encodeToString(mail.getBytes(), Base64.DEFAULT)+
                            "&token_phone=" + Base64.encodeToString(UserController.tokenPush.getBytes(), Base64.DEFAULT) +
                            "&token_phonetype=" + Base64.encodeToString("1".getBytes(), Base64.DEFAULT) +
                            "&token_phonename=" + Base64.encodeToString(device.getBytes(), Base64.DEFAULT) +
                            "&token_check=" + Base64.encodeToString(checkNotif.getBytes(), Base64.DEFAULT);

            Log.e("sensorsta", "createUser-POST:" + urlParameters.replaceAll("password=[^&]*", "password=***"));

            urlConnection.setDoOutput(true);
            DataOutputStream dataOutputStream = new DataOutputStream(urlConnection.getOutputStream());
            dataOutputStream.writeBytes(urlParameters.replace("+", "%2B"));
            dataOutputStream.flush();
            dataOutputStream.close();

            // Let's read the response
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(urlConnection.getInputStream()));
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null)
                sb.append(line);

            Log.e("sensorsta", "createUser-resp:" + sb.toString());

            response = sb.toString();

        } catch (Exception e) {
        }

        if (response != null && !response.isEmpty()) {

            listaSensoriTmp = new ArrayList<Sensore>();

            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
            final SharedPreferences.Editor estimationsEditor = prefs.edit();

            offlineIndex = -1;

            // The reply is sensorsPart&@&premiumFlag. The -1 limit keeps trailing empty strings,
            // so "X&@&" still has two elements and its empty flag decodes to "" and counts as not
            // premium.
            String[] words = response.split("&@&", -1);

            // Malformed response: return the empty list unsorted
            if (words.length <= 1) {
                return listaSensoriTmp;
            }

            byte[] data = Base64.decode(words[1].toString(), Base64.DEFAULT);

            String stringDecode = null;
            try {
                stringDecode = new String(data, "UTF-8");

                // Premium only when the decoded flag is "1", ignoring case; any other value,
                // including an empty one, gives false.
                UserController.getInstance(ctx).isPremium = stringDecode.equalsIgnoreCase("1") ? true : false;

                // Once premium, a stored true isScadPremium is removed; the removal takes effect
                // with the commit below.
                if (UserController.getInstance(ctx).isPremium && prefs.contains("isScadPremium")
                        && prefs.getBoolean("isScadPremium", false)) {
                    estimationsEditor.remove("isScadPremium");
                }

                if (prefs.contains("isPremium") && prefs.getBoolean("isPremium", false) && !UserController.getInstance(ctx).isPremium) {
                    MainActivity.initPremium = true;
                }

                try {
                    estimationsEditor.putBoolean("isPremium", UserController.getInstance(ctx).isPremium);
                    estimationsEditor.commit();
                } catch (Exception e) {

                    e.printStackTrace();
                }

            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }

            // A literal "null" in any case means no sensors. The early return skips the sort, so
            // offlineIndex stays -1.
            if (words[0].equalsIgnoreCase("null")) {
                return listaSensoriTmp;
            }

            String[] listaSensoriString = words[0].split("@");

            int len = listaSensoriString.length;
            if (len > 0) {

                // Every stored key containing "_nomeSensore" is removed before the names are
                // written again, so sensors missing from this reply lose their stored names. An
                // empty sensor part still gives one element and still clears them.
                for (String key : prefs.getAll().keySet()) {

                    if (key.contains("_nomeSensore")) {

                        estimationsEditor.remove(key);
                    }
                }

                estimationsEditor.commit();

                for (int i = 0; i < listaSensoriString.length; i++) {
                    // Each sensor has four Base64 fields joined by "&": serial, name, state and
                    // check; split drops an empty check.
                    String[] sensoreResponse = listaSensoriString[i].split("&");

                    Sensore singoloSensore = new Sensore();

                    // Fewer than three fields means the entry is skipped; the fourth field is
                    // optional.
                    if (sensoreResponse.length > 2) {

                        boolean updateStato = false;
                        if (!sensoreResponse[0].isEmpty()) {

                            data = Base64.decode(sensoreResponse[0].toString(), Base64.DEFAULT);
                            stringDecode = null;
                            try {
                                stringDecode = new String(data, "UTF-8");

                                singoloSensore.matricola_sensore = stringDecode;

                                updateStato = true;

                            } catch (UnsupportedEncodingException e) {
                                throw new RuntimeException(e);
                            }
                        }

                        if (!sensoreResponse[1].isEmpty()) {

                            data = Base64.decode(sensoreResponse[1].toString(), Base64.DEFAULT);

                            stringDecode = null;
                            try {
                                stringDecode = new String(data, "UTF-8");

                                singoloSensore.nome = stringDecode;

                                updateStato = true;

                            } catch (UnsupportedEncodingException e) {
                                throw new RuntimeException(e);
                            }
                        }

                        if (!sensoreResponse[2].isEmpty()) {

                            data = Base64.decode(sensoreResponse[2].toString(), Base64.DEFAULT);

                            stringDecode = null;
                            try {
                                stringDecode = new String(data, "UTF-8");
                                // Online only when the decoded state equals 4, e.g. "4" gives true
                                // and "3" gives false. A non-numeric state throws
                                // NumberFormatException, which is not caught here and leaves the
                                // method.
                                singoloSensore.stato = Integer.parseInt(stringDecode) == 4 ? true : false;

                                updateStato = true;

                            } catch (UnsupportedEncodingException e) {
                                throw new RuntimeException(e);
                            }
                        }

                        if (sensoreResponse.length > 3 && !sensoreResponse[3].isEmpty()) {

                            data = Base64.decode(sensoreResponse[3].toString(), Base64.DEFAULT);

                            stringDecode = null;
                            try {
                                stringDecode = new String(data, "UTF-8");

                                singoloSensore.check = stringDecode.equalsIgnoreCase("1") ? true : false;

                                updateStato = true;

                            } catch (UnsupportedEncodingException e) {
                                throw new RuntimeException(e);
                            }
                        }

                        // Always 0 for sensors built here.
                        singoloSensore.tipo = 0;


                        // A sensor is added when any of its fields was non-empty.
                        if (updateStato) {

                            listaSensoriTmp.add(singoloSensore);

                            try {

                                // Stored under serial + "_nomeSensore" and committed after each
                                // sensor.
                                estimationsEditor.putString(singoloSensore.matricola_sensore + "_nomeSensore", singoloSensore.nome);
                                estimationsEditor.commit();

                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    }
                }
            }
        }

        // Null only when the request failed or the reply was empty.
        if(listaSensoriTmp != null) {

            listaSensoriTmp = sortSensori(listaSensoriTmp);
        }

        checkNotif = "";

        return listaSensoriTmp;
    }

    /**
     * Sorts the given list in place by name, ignoring case, then splits it into online and offline
     * sensors while keeping the alphabetical order inside each part. Example: b(on), A(off), c(on)
     * are sorted to A, b, c, the result is b, c, A, and offlineIndex becomes 2.
     */
    private ArrayList<Sensore> sortSensori(ArrayList<Sensore> listaSensoriTmp) {

        ArrayList<Sensore> listaSensoriON = new ArrayList<Sensore>();
        ArrayList<Sensore> listaSensoriOFF = new ArrayList<Sensore>();

        Collections.sort(listaSensoriTmp, new Comparator<Sensore>() {
            @Override
            public int compare(Sensore o1, Sensore o2) {
                return o1.nome.compareToIgnoreCase(o2.nome);
            }
        });

        for(int i = 0; i < listaSensoriTmp.size(); i++){
            if(listaSensoriTmp.get(i).stato){

                listaSensoriON.add(listaSensoriTmp.get(i));

            }
            else{

                listaSensoriOFF.add(listaSensoriTmp.get(i));
            }
        }

        // Online sensors come first; offlineIndex marks where the offline ones start
        offlineIndex = listaSensoriON.size();

        listaSensoriON.addAll(listaSensoriOFF);

        return listaSensoriON;
    }


    /**
     * Registers sensor sensorID under sensorName with action addsensor and returns the raw reply,
     * or null on any exception.
     */
    public String addSensor(String sensorID, String sensorName){

        String mail = UserController.getInstance(ctx).mail;
        String password = UserController.getInstance(ctx).pw;

        // We setup the request
        try {
            URL url = new URL("https://balancer.sensorcloud.example/sensore_cam/AppInterface_standaloneV2.php");
            URLConnection urlConnection = url.openConnection();
            urlConnection.setReadTimeout(15000);
            urlConnection.setConnectTimeout(15000);

            // Get the output stream
            // So we send the parameters with POST method
            String urlParameters =
                    "action=addsensor" +
                            "&password=" + Base64.encodeToString(password.getBytes(), Base64.DEFAULT) +
                            "&email=" + Base64.encodeToString(mail.getBytes(), Base64.DEFAULT)+
                            "&sensmatr=" + Base64.encodeToString(sensorID.getBytes(), Base64.DEFAULT) +
                            "&nome=" + Base64.encodeToString(sensorName.getBytes(), Base64.DEFAULT);

            Log.e("sensorsta", "createUser-POST:" + urlParameters.replaceAll("password=[^&]*", "password=***"));

            urlConnection.setDoOutput(true);
            DataOutputStream dataOutputStream = new DataOutputStream(urlConnection.getOutputStream());
            dataOutputStream.writeBytes(urlParameters.replace("+", "%2B"));
            dataOutputStream.flush();
            dataOutputStream.close();

            // Let's read the response
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(urlConnection.getInputStream()));
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null)
                sb.append(line);

            Log.e("sensorsta", "createUser-resp:" + sb.toString());

            return sb.toString();

        } catch (Exception e) {
        }

        return null;
    }

    /**
     * Asks, with action verificaAppartenenza, about sensorID for this user. Only email and serial
     * are sent and no password, so the whole parameter string is logged unmasked. Returns the raw
     * reply or null.
     */
    public String verificaAppartenenza(String sensorID){

        String mail = UserController.getInstance(ctx).mail;

        // We setup the request
        try {
            URL url = new URL("https://balancer.sensorcloud.example/sensore_cam/AppInterface_standaloneV2.php");
            URLConnection urlConnection = url.openConnection();
            urlConnection.setReadTimeout(15000);
            urlConnection.setConnectTimeout(15000);

            // Get the output stream
            // So we send the parameters with POST method
            String urlParameters =
                    "action=verificaAppartenenza" +
                            "&email=" + Base64.encodeToString(mail.getBytes(), Base64.DEFAULT)+
                            "&sensmatr=" + Base64.encodeToString(sensorID.getBytes(), Base64.DEFAULT);

            Log.e("sensorsta", "createUser-POST:" + urlParameters.toString());

            urlConnection.setDoOutput(true);
            DataOutputStream dataOutputStream = new DataOutputStream(urlConnection.getOutputStream());
            dataOutputStream.writeBytes(urlParameters.replace("+", "%2B"));
            dataOutputStream.flush();
            dataOutputStream.close();

            // Let's read the response
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(urlConnection.getInputStream()));
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null)
                sb.append(line);

            Log.e("sensorsta", "createUser-resp:" + sb.toString());

            return sb.toString();

        } catch (Exception e) {
        }

        return null;
    }


    /**
     * Sends action updateSensor for sensorID. Like saveCloudParameter, it Base64-decodes the reply
     * to UTF-8 text, and returns null on failure or on a reply that is not Base64.
     */
    public String updateSensorSW(String sensorID){

        String mail = UserController.getInstance(ctx).mail;
        String password = UserController.getInstance(ctx).pw;

        // We setup the request
        try {
            URL url = new URL("https://balancer.sensorcloud.example/sensore_cam/AppInterface_standaloneV2.php");
            URLConnection urlConnection = url.openConnection();
            urlConnection.setReadTimeout(15000);
            urlConnection.setConnectTimeout(15000);

            // Get the output stream
            // So we send the parameters with POST method
            String urlParameters =
                    "action=updateSensor" +
                            "&email=" + Base64.encodeToString(mail.getBytes(), Base64.DEFAULT)+
                            "&sensmatr=" + Base64.encodeToString(sensorID.getBytes(), Base64.DEFAULT) +
                            "&password=" + Base64.encodeToString(password.getBytes(), Base64.DEFAULT);

            Log.e("sensorsta", "createUser-POST:" + urlParameters.replaceAll("password=[^&]*", "password=***"));

            urlConnection.setDoOutput(true);
            DataOutputStream dataOutputStream = new DataOutputStream(urlConnection.getOutputStream());
            dataOutputStream.writeBytes(urlParameters.replace("+", "%2B"));
            dataOutputStream.flush();
            dataOutputStream.close();

            // Let's read the response
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(urlConnection.getInputStream()));
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null)
                sb.append(line);

            Log.e("sensorsta", "createUser-resp:" + sb.toString());

            byte[] data = Base64.decode(sb.toString(), Base64.DEFAULT);

            return new String(data, "UTF-8");

        } catch (Exception e) {
        }

        return null;
    }

    /**
     * Sends action resetSensor for sensorID and returns the raw reply, or null on any exception.
     */
    public String resetSensor(String sensorID){

        String mail = UserController.getInstance(ctx).mail;
        String password = UserController.getInstance(ctx).pw;

        // We setup the request
        try {
            URL url = new URL("https://balancer.sensorcloud.example/sensore_cam/AppInterface_standaloneV2.php");
            URLConnection urlConnection = url.openConnection();
            urlConnection.setReadTimeout(15000);
            urlConnection.setConnectTimeout(15000);

            // Get the output stream
            // So we send the parameters with POST method
            String urlParameters =
                    "action=resetSensor" +
                            "&email=" + Base64.encodeToString(mail.getBytes(), Base64.DEFAULT)+
                            "&sensmatr=" + Base64.encodeToString(sensorID.getBytes(), Base64.DEFAULT) +
                            "&password=" + Base64.encodeToString(password.getBytes(), Base64.DEFAULT);

            Log.e("sensorsta", "createUser-POST:" + urlParameters.replaceAll("password=[^&]*", "password=***"));

            urlConnection.setDoOutput(true);
            DataOutputStream dataOutputStream = new DataOutputStream(urlConnection.getOutputStream());
            dataOutputStream.writeBytes(urlParameters.replace("+", "%2B"));
            dataOutputStream.flush();
            dataOutputStream.close();

            // Let's read the response
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(urlConnection.getInputStream()));
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null)
                sb.append(line);

            Log.e("sensorsta", "createUser-resp:" + sb.toString());

            return sb.toString();

        }catch (Exception e) {
        }

        return null;
    }

    /**
     * Sends action deletesensor for sensorID and returns the raw reply, or null. This method does
     * not remove the sensor from listaSensori or from the stored names.
     */
    public String deleteSensor(String sensorID){

        String mail = UserController.getInstance(ctx).mail;
        String password = UserController.getInstance(ctx).pw;

        // We setup the request
        try {
            URL url = new URL("https://balancer.sensorcloud.example/sensore_cam/AppInterface_standaloneV2.php");
            URLConnection urlConnection = url.openConnection();
            urlConnection.setReadTimeout(15000);
            urlConnection.setConnectTimeout(15000);

            // Get the output stream
            // So we send the parameters with POST method
            String urlParameters =
                    "action=deletesensor" +
                            "&email=" + Base64.encodeToString(mail.getBytes(), Base64.DEFAULT)+
                            "&sensmatr=" + Base64.encodeToString(sensorID.getBytes(), Base64.DEFAULT) +
                            "&password=" + Base64.encodeToString(password.getBytes(), Base64.DEFAULT);

            Log.e("sensorsta", "createUser-POST:" + urlParameters.replaceAll("password=[^&]*", "password=***"));

            urlConnection.setDoOutput(true);
            DataOutputStream dataOutputStream = new DataOutputStream(urlConnection.getOutputStream());
            dataOutputStream.writeBytes(urlParameters.replace("+", "%2B"));
            dataOutputStream.flush();
            dataOutputStream.close();

            // Let's read the response
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(urlConnection.getInputStream()));
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null)
                sb.append(line);

            Log.e("sensorsta", "deleteSensor-resp:" + sb.toString());

            return sb.toString();

        }catch (Exception e) {
        }

        return null;
    }

    /**
     * Linear search of listaSensori, ignoring case, that stops at the first match. Returns null
     * when no sensor matches; a null matricola throws NullPointerException.
     */
    public String getNameFromMatricola(String matricola){

        String nome = null;

        for(int i = 0; i < listaSensori.size(); i++){

            if(matricola.equalsIgnoreCase(listaSensori.get(i).matricola_sensore)){

                nome = listaSensori.get(i).nome;
                break;
            }
        }

        return nome;
    }


    /**
     * Same search as getNameFromMatricola, but returns the position or -1. The position is valid
     * only for listaSensori's current order, e.g. after the caller stores a sorted list from
     * getSensorList.
     */
    public int getIndexFromMatricola(String matricola){

        int index = -1;

        for(int i = 0; i < listaSensori.size(); i++){

            if(matricola.equalsIgnoreCase(listaSensori.get(i).matricola_sensore)){

                index = i;
                break;
            }
        }

        return index;
    }


    /**
     * Sends action checkSensor for sensorID with the user's credentials and returns the raw reply,
     * or null on any exception.
     */
    public String checkSensor(String sensorID){

        String mail = UserController.getInstance(ctx).mail;
        String password = UserController.getInstance(ctx).pw;

        // We setup the request
        try {
            URL url = new URL("https://balancer.sensorcloud.example/sensore_cam/AppInterface_standaloneV2.php");
            URLConnection urlConnection = url.openConnection();
            urlConnection.setReadTimeout(15000);
            urlConnection.setConnectTimeout(15000);

            // Get the output stream
            // So we send the parameters with POST method
            String urlParameters =
                    "action=checkSensor" +
                            "&email=" + Base64.encodeToString(mail.getBytes(), Base64.DEFAULT)+
                            "&sensmatr=" + Base64.encodeToString(sensorID.getBytes(), Base64.DEFAULT) +
                            "&password=" + Base64.encodeToString(password.getBytes(), Base64.DEFAULT);

            Log.e("sensorsta", "createUser-POST:" + urlParameters.replaceAll("password=[^&]*", "password=***"));

            urlConnection.setDoOutput(true);
            DataOutputStream dataOutputStream = new DataOutputStream(urlConnection.getOutputStream());
            dataOutputStream.writeBytes(urlParameters.replace("+", "%2B"));
            dataOutputStream.flush();
            dataOutputStream.close();

            // Let's read the response
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(urlConnection.getInputStream()));
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null)
                sb.append(line);

            Log.e("sensorsta", "createUser-resp:" + sb.toString());

            return sb.toString();

        } catch (Exception e) {
        }

        return null;
    }
}
