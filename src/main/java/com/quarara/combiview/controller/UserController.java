/*
 * Keeps the signed-in account for the app and talks to the account service. Credentials are stored
 * through MyDatabase: islogged reads them, addAccount stores them and logout deletes them. They
 * are also cached in the mail and pw fields of one shared instance, whose static Context is
 * replaced on each getInstance call. Every network method posts a form to the same script: an
 * action name plus Base64 fields, with 15-second timeouts. It blocks until the reply is read and
 * returns the reply text (decoded in three methods) or null on failure. checkLoginUser logs in
 * again at most once per two minutes with the cached credentials and reopens MainActivity when
 * that fails.
 */
package com.quarara.combiview.controller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Base64;
import android.util.Log;

import com.quarara.combiview.MyDatabase;
import com.quarara.combiview.ui.MainActivity;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;

public class UserController
{
    /**
     * Static, so every caller shares it; getInstance overwrites it on each call, and
     * checkLoginUser casts it to Activity, so the last Context passed in must be an Activity
     * before that method runs.
     */
    private static Context ctx;
    /**
     * Created on the first getInstance call and reused afterwards; the public constructor still
     * allows separate instances, which do not share the cached fields.
     */
    private static UserController mInstance = null;
    public static String tokenPush = "";
    public static final String official_link = "https://api.camservice.example/sensore_cam";

    /**
     * Inner, non-static holder for the user's first and last name; loginConnect fills it only when
     * the login reply carries a non-empty token field.
     */
    public class dati
    {
        public String nome = null,
                cognome = null;
    }

    /**
     * Every call replaces the shared Context, even when the instance already exists, so the
     * database and UI methods use the most recent caller's Context.
     */
    public static UserController getInstance(Context context)
    {
        ctx = context;
        if(mInstance == null)
        {
            mInstance = new UserController();
        }
        return mInstance;
    }

    /**
     * Cached credentials: islogged loads them from the database, addAccount sets them, logout
     * clears them to empty strings, and checkLoginUser reads them for its periodic login.
     */
    public String mail;
    public String pw;
    public boolean isPremium = false;
    /**
     * Both stay null until loginConnect parses a reply with a non-empty token field; a later reply
     * with an empty token leaves the earlier values in place.
     */
    public String tokenSensore=null;
    public String sessionID=null;
    public String dataPremiumVideo = null;
    public dati datiUtente=new dati();

    public UserController()
    {}

    //CONTROLLA SE L'UTENTE E' GIA' STATO LOGGATO
    public boolean islogged()
    {
        // A new database connection is opened for each call and closed before returning, so
        // nothing stays open between calls.
        MyDatabase db = new MyDatabase(ctx);
        db.open();
        Cursor crs = db.getImpostazioni();
        boolean result=true;
        // Only the first row is read, taking columns 1 and 2 as mail and password. An empty result
        // returns false and leaves the cached fields as they were.
        if(crs.moveToNext())
        {
            mail = crs.getString(1);
            pw = crs.getString(2);
        }
        else
            result=false;

        crs.close();
        db.close();
        return result;
    }

    public void logout()
    {
        // Clears the in-memory cache and then removes the stored account, so a later islogged
        // finds no row and returns false.
        mail = "";
        pw = "";
        MyDatabase db = new MyDatabase(ctx);
        db.open();
        db.delAccount();
        db.close();
    }

    /**
     * The parameters shadow the fields, hence the this. prefix; the cache and the stored row are
     * updated together.
     */
    public void addAccount(String mail,String pw)
    {
        this.mail = mail;
        this.pw = pw;
        MyDatabase db = new MyDatabase(ctx);
        db.open();
        db.addAccount(mail,pw);
        db.close();
    }


    public void checkLoginUser()
    {
        long current = System.currentTimeMillis();
        // MainActivity.lastLogin is static shared state holding the epoch milliseconds of the last
        // attempt made here.
        long diff = current - MainActivity.lastLogin;
        //120 secondi = 2 minuti
        long waitFor = 60*2000;
        // waitFor works out to 120000 ms. Example: if the last attempt was 90000 ms ago, diff is
        // below 120000 and the method returns at once; at 130000 ms it carries on.
        if(diff < waitFor)
            return;
        // The timestamp is updated before the network call, so a failed or slow attempt also
        // starts a fresh two-minute wait.
        MainActivity.lastLogin = System.currentTimeMillis();
        String user = UserController.getInstance(ctx).mail;
        String pass = UserController.getInstance(ctx).pw;
        Log.e("checkLogin","ENTERED");
        // loginConnect blocks on network I/O, which Android's default policy forbids on the main
        // thread, so the screen changes below are posted with runOnUiThread instead of being
        // started directly.
        String login = getInstance(ctx).loginConnect(user,pass);
        if(login!=null)
        {
            // For a multi-field reply loginConnect returns the decoded status field, so that
            // status is what is compared here; the case-insensitive match also accepts "ok".
            if ((login).equalsIgnoreCase(userEnum.OK.toString()))
            {
                Log.e("checkLogin","OK");
            }
            else
            {
                ((Activity) ctx).runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        // Any status other than OK reopens MainActivity; FLAG_ACTIVITY_CLEAR_TOP
                        // closes activities above an existing MainActivity in the task instead of
                        // stacking a new one on top.
                        Intent intent = new Intent(UserController.ctx, MainActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        ((Activity) ctx).startActivity(intent);
                    }
                });
            }
        }
        else
        {
            ((Activity) ctx).runOnUiThread(new Runnable()
            {
                public void run()
                {
                    // A null result means the request threw or got no reply; it gets the same
                    // treatment as a rejected login.
                    Intent intent = new Intent(UserController.ctx, MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    ((Activity) ctx).startActivity(intent);
                }
            });
        }
    }

    public String loginConnect(String user,String pw)
    {
        String ritorno =null;
        try
        {
            URL url=new URL(official_link+"/AppInterface_standaloneV2.php");
            URLConnection conn=url.openConnection();
            conn.setReadTimeout(15000);
            // Each value is Base64 encoded with DEFAULT flags, so the text can contain '+', '/'
            // and '=' and ends with a newline.
            String postString="action=login&email="+Base64.encodeToString(user.getBytes(),Base64.DEFAULT)+"&password="+Base64.encodeToString(pw.getBytes(),Base64.DEFAULT);
            Log.e("sensorsta","login-POST:action=login");
            // Both connect and read time out after 15000 ms; a stall then ends in the catch, and
            // the method returns null.
            conn.setConnectTimeout(15000);
            // Enabling output lets getOutputStream write a request body; for an HTTP URL this
            // turns the request into a POST.
            conn.setDoOutput(true);

            DataOutputStream wr=new DataOutputStream(conn.getOutputStream());
            // Escaping '+' as %2B keeps form decoding on the server from reading it as a space.
            wr.writeBytes(postString.replace("+", "%2B"));
            wr.flush();
            wr.close();
            // readLine drops line terminators, so a reply spread over several lines is joined
            // without separators before it is parsed.
            BufferedReader rd=new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String line;
            StringBuilder sb=new StringBuilder();
            while ((line=rd.readLine())!=null)
            {
                sb.append(line);
            }
            ritorno =sb.toString();
            Log.e("sensorsta","login-resp received");
        }
        catch (Exception e)
        { Log.e("exception",e.getMessage()); }

        // The reply is split on '&' into Base64 fields at indexes 0 to 4: status, first name, last
        // name, sensor token and session id. A reply with no '&' splits into one element and is
        // returned unchanged, and an empty reply is returned empty.
        if((ritorno!=null) && (!ritorno.isEmpty()))
        {
            String[] splitted=ritorno.split("&");
            if(splitted.length>1)
            {
                try
                {
                    //prendi i dati ritornati e mettili nel dati utente
                    byte[] byteData=Base64.decode(splitted[0].toString(),Base64.DEFAULT);
                    // From here ritorno holds the decoded status, which is what the caller
                    // receives instead of the raw reply.
                    ritorno=new String(byteData,"UTF-8");

                    byte[] byteNome=Base64.decode(splitted[1].toString(),Base64.DEFAULT);
                    String nomeUtente=new String(byteNome,"UTF-8");

                    byte[] byteCognome=Base64.decode(splitted[2].toString(),Base64.DEFAULT);
                    String cognomeUtente=new String(byteCognome,"UTF-8");

                    // A decode error or a missing field throws at any of these steps. The catch
                    // blocks below log it, and ritorno keeps the decoded status if that step had
                    // already run.
                    byte[] byteToken=Base64.decode(splitted[3].toString(),Base64.DEFAULT);
                    String tokenSensore=new String(byteToken,"UTF-8");

                    // Names, token and session id are stored only when the token field is
                    // non-empty; otherwise the earlier values stay while the decoded status is
                    // still returned.
                    if(!tokenSensore.isEmpty())
                    {
                        this.tokenSensore=tokenSensore;
                        //decodifica l'id di sessione
                        byte[] byteSessionId=Base64.decode(splitted[4].toString(),Base64.DEFAULT);
                        this.sessionID=new String(byteSessionId,"UTF-8");
                        this.datiUtente.nome=nomeUtente;
                        this.datiUtente.cognome=cognomeUtente;
                    }
                }
                catch (UnsupportedEncodingException ex)
                { Log.e("exception",ex.getMessage()); }
                catch (Exception ecl)
                { Log.e("exception",ecl.getMessage()); }
            }
            else if(splitted.length>0)
                ritorno=splitted[0];
        }
        // Returns null on a network failure, the decoded status for a multi-field reply, or the
        // raw text otherwise.
        return ritorno;
    }

    /**
     * Sends the email under the username key and Base64-decodes the whole reply. A reply that is
     * not valid Base64, like any network error, lands in the empty catch and returns null.
     */
    public String checkPremium(String email,String password)
    {
        String ritorno = null;
        try
        {
            URL url=new URL(official_link+"/AppInterface_standaloneV2.php");
            URLConnection conn=url.openConnection();
            conn.setReadTimeout(15000);
            String postString="action=getPremium&username="+Base64.encodeToString(email.getBytes(),Base64.DEFAULT)+"&password="+Base64.encodeToString(password.getBytes(),Base64.DEFAULT);
            Log.e("sensorsta","passwordchange-POST:action=getPremium");
            conn.setConnectTimeout(15000);
            conn.setDoOutput(true);

            DataOutputStream wr=new DataOutputStream(conn.getOutputStream());
            wr.writeBytes(postString.replace("+", "%2B"));
            wr.flush();
            wr.close();
            BufferedReader rd=new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String line;
            StringBuilder sb=new StringBuilder();
            while ((line=rd.readLine())!=null)
            {
                sb.append(line);
            }
            Log.e("sensorsta","passwordchange-resp:"+sb.toString());

            // The joined reply is decoded as one Base64 block before conversion to UTF-8 text.
            byte[] byteData=Base64.decode(sb.toString(),Base64.DEFAULT);
            ritorno=new String(byteData,"UTF-8");
        }
        catch (Exception e)
        {}
        return ritorno;
    }

    /**
     * Uses the same form as checkPremium plus a Base64 code field; its reply is also decoded as a
     * whole, and any failure yields null.
     */
    public String addPremiumCode(String email,String password,String code)
    {
        String ritorno = null;
        try
        {
            URL url=new URL(official_link+"/AppInterface_standaloneV2.php");
            URLConnection conn=url.openConnection();
            conn.setReadTimeout(15000);
            String postString="action=addPremiumCode&username="+Base64.encodeToString(email.getBytes(),Base64.DEFAULT)+"&password="+Base64.encodeToString(password.getBytes(),Base64.DEFAULT)+"&code="+Base64.encodeToString(code.getBytes(),Base64.DEFAULT);
            Log.e("sensorsta","passwordchange-POST:action=addPremiumCode");
            conn.setConnectTimeout(15000);
            conn.setDoOutput(true);

            DataOutputStream wr=new DataOutputStream(conn.getOutputStream());
            wr.writeBytes(postString.replace("+", "%2B"));
            wr.flush();
            wr.close();
            BufferedReader rd=new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String line;
            StringBuilder sb=new StringBuilder();
            while ((line=rd.readLine())!=null)
            {
                sb.append(line);
            }
            Log.e("sensorsta","passwordchange-resp:"+sb.toString());

            byte[] byteData=Base64.decode(sb.toString(),Base64.DEFAULT);
            ritorno=new String(byteData,"UTF-8");
        }
        catch (Exception e)
        {}
        return ritorno;
    }




    /**
     * Posts email, password and code under action deleteuser and returns the reply text without
     * parsing it, or null if any step throws.
     */
    public String confirmDeleteUser(String email,String password,String code)
    {
        String ritorno = null;
        try
        {
            URL url=new URL(official_link+"/AppInterface_standaloneV2.php");
            URLConnection conn=url.openConnection();
            conn.setReadTimeout(15000);
            String postString="action=deleteuser&email="+ Base64.encodeToString(email.getBytes(),Base64.DEFAULT)+"&password="+Base64.encodeToString(password.getBytes(),Base64.DEFAULT) + "&code=" + Base64.encodeToString(code.getBytes(),Base64.DEFAULT);
            Log.e("sensorsta","passwordchange-POST:action=deleteuser");
            conn.setConnectTimeout(15000);
            conn.setDoOutput(true);

            DataOutputStream wr=new DataOutputStream(conn.getOutputStream());
            wr.writeBytes(postString.replace("+", "%2B"));
            wr.flush();
            wr.close();
            BufferedReader rd=new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String line;
            StringBuilder sb=new StringBuilder();
            while ((line=rd.readLine())!=null)
            {
                sb.append(line);
            }
            Log.e("sensorsta","passwordchange-resp:"+sb.toString());
            ritorno=sb.toString();
        }
        catch (Exception e)
        {}
        return ritorno;
    }

    /**
     * Posts the same credentials without a code under action requestdeleteuser; returns the raw
     * reply, or null when the connection, write or read throws.
     */
    public String requestDeleteUser(String email,String password)
    {
        String ritorno = null;
        try
        {
            URL url=new URL(official_link+"/AppInterface_standaloneV2.php");
            URLConnection conn=url.openConnection();
            conn.setReadTimeout(15000);
            String postString="action=requestdeleteuser&email="+ Base64.encodeToString(email.getBytes(),Base64.DEFAULT)+"&password="+Base64.encodeToString(password.getBytes(),Base64.DEFAULT);
            Log.e("sensorsta","passwordchange-POST:action=requestdeleteuser");
            conn.setConnectTimeout(15000);
            conn.setDoOutput(true);

            DataOutputStream wr=new DataOutputStream(conn.getOutputStream());
            wr.writeBytes(postString.replace("+", "%2B"));
            wr.flush();
            wr.close();
            BufferedReader rd=new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String line;
            StringBuilder sb=new StringBuilder();
            while ((line=rd.readLine())!=null)
            {
                sb.append(line);
            }
            Log.e("sensorsta","passwordchange-resp:"+sb.toString());
            ritorno=sb.toString();
        }
        catch (Exception e)
        {}
        return ritorno;
    }

    /**
     * Sends the old and new passwords in one request under action passwordchangenorequest; unlike
     * most requests here, it writes no log line.
     */
    public String changePasswordNoRequest(String email, String oldPw,String newPw)
    {
        String ritorno = null;
        try
        {
            URL url=new URL(official_link+"/AppInterface_standaloneV2.php");
            URLConnection conn=url.openConnection();
            conn.setReadTimeout(15000);
            String postString="action=passwordchangenorequest&email="+Base64.encodeToString(email.getBytes(),Base64.DEFAULT)+"&newpassword="+Base64.encodeToString(newPw.getBytes(),Base64.DEFAULT)+"&oldpassword="+Base64.encodeToString(oldPw.getBytes(),Base64.DEFAULT);
            conn.setConnectTimeout(15000);
            conn.setDoOutput(true);

            DataOutputStream wr=new DataOutputStream(conn.getOutputStream());
            wr.writeBytes(postString.replace("+", "%2B"));
            wr.flush();
            wr.close();
            BufferedReader rd=new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String line;
            StringBuilder sb=new StringBuilder();
            while ((line=rd.readLine())!=null)
            {
                sb.append(line);
            }
            ritorno=sb.toString();
        }
        catch (Exception e)
        {}
        return ritorno;
    }

    /**
     * The only request with a single field: it sends just the email under action
     * requestpasswordchange.
     */
    public String forgotPasswordRequest(String email)
    {
        String ritorno = null;
        try
        {
            URL url=new URL(official_link+"/AppInterface_standaloneV2.php");
            URLConnection conn=url.openConnection();
            conn.setReadTimeout(15000);
            String postString="action=requestpasswordchange&email="+Base64.encodeToString(email.getBytes(),Base64.DEFAULT);
            conn.setConnectTimeout(15000);
            conn.setDoOutput(true);

            DataOutputStream wr=new DataOutputStream(conn.getOutputStream());
            wr.writeBytes(postString.replace("+", "%2B"));
            wr.flush();
            wr.close();
            BufferedReader rd=new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String line;
            StringBuilder sb=new StringBuilder();
            while ((line=rd.readLine())!=null)
            {
                sb.append(line);
            }
            ritorno=sb.toString();
        }
        catch (Exception e)
        {}
        return ritorno;
    }

    /**
     * Sends a code along with the credentials under action checkemailcode; the raw reply comes
     * back unparsed, or null on failure.
     */
    public String attivaCodiceRequest(String email,String password,String code)
    {
        String ritorno = null;
        try
        {
            URL url=new URL(official_link+"/AppInterface_standaloneV2.php");
            URLConnection conn=url.openConnection();
            conn.setReadTimeout(15000);
            String postString="action=checkemailcode&email="+Base64.encodeToString(email.getBytes(),Base64.DEFAULT)+"&password="+Base64.encodeToString(password.getBytes(),Base64.DEFAULT)+"&code="+Base64.encodeToString(code.getBytes(),Base64.DEFAULT);
            Log.e("sensorsta","passwordchange-POST:action=checkemailcode");
            conn.setConnectTimeout(15000);
            conn.setDoOutput(true);

            DataOutputStream wr=new DataOutputStream(conn.getOutputStream());
            wr.writeBytes(postString.replace("+", "%2B"));
            wr.flush();
            wr.close();
            BufferedReader rd=new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String line;
            StringBuilder sb=new StringBuilder();
            while ((line=rd.readLine())!=null)
            {
                sb.append(line);
            }
            Log.e("sensorsta","passwordchange-resp:"+sb.toString());
            ritorno=sb.toString();
        }
        catch (Exception e)
        {}
        return ritorno;
    }

    /**
     * Sends the login credentials under action resendemailcode and returns the raw reply, or null
     * on failure.
     */
    public String  connectResendCode(String email,String password)
    {
        String ritorno=null;
        try
        {
            URL url=new URL(official_link+"/AppInterface_standaloneV2.php");
            URLConnection conn=url.openConnection();
            conn.setReadTimeout(15000);
            String postString="action=resendemailcode&email="+Base64.encodeToString(email.getBytes(), Base64.DEFAULT)+"&password="+Base64.encodeToString(password.getBytes(),Base64.DEFAULT);
            Log.e("sensorsta","passwordchange-POST:action=resendemailcode");
            conn.setConnectTimeout(15000);
            conn.setDoOutput(true);

            DataOutputStream wr=new DataOutputStream(conn.getOutputStream());
            wr.writeBytes(postString.replace("+", "%2B"));
            wr.flush();
            wr.close();
            BufferedReader rd=new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String line;
            StringBuilder sb=new StringBuilder();
            while ((line=rd.readLine())!=null)
            {
                sb.append(line);
            }
            Log.e("sensorsta","passwordchange-resp:"+sb.toString());
            ritorno=sb.toString();
        }
        catch (Exception e)
        {}
        return ritorno;
    }

    /**
     * Sends email and code, with no password, under action changeCode; returns the raw reply or
     * null.
     */
    public String codeNewPasswordRequest(String email,String code)
    {
        String ritorno = null;
        try
        {
            URL url=new URL(official_link+"/AppInterface_standaloneV2.php");
            URLConnection conn=url.openConnection();
            conn.setReadTimeout(15000);
            String postString="action=changeCode&email="+Base64.encodeToString(email.getBytes(),Base64.DEFAULT)+"&code="+Base64.encodeToString(code.getBytes(),Base64.DEFAULT);
            conn.setConnectTimeout(15000);
            conn.setDoOutput(true);

            DataOutputStream wr=new DataOutputStream(conn.getOutputStream());
            wr.writeBytes(postString.replace("+", "%2B"));
            wr.flush();
            wr.close();
            BufferedReader rd=new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String line;
            StringBuilder sb=new StringBuilder();
            while ((line=rd.readLine())!=null)
            {
                sb.append(line);
            }
            ritorno=sb.toString();
        }
        catch (Exception e)
        {}
        return ritorno;
    }

    /**
     * nomeCognome must hold at least two elements, first name then last name. A shorter array
     * throws here, before any request, because these reads sit outside the try.
     */
    public String  connectRegister(String[] nomeCognome,String email,String password)
    {
        String nome = nomeCognome[0];
        String cognome = nomeCognome[1];
        String ritorno=null;
        try
        {
            URL url=new URL(official_link+"/AppInterface_standaloneV2.php");
            URLConnection conn=url.openConnection();
            conn.setReadTimeout(15000);
            String postString="action=createuser&email="+Base64.encodeToString(email.getBytes(),Base64.DEFAULT)+"&password="+Base64.encodeToString(password.getBytes(),Base64.DEFAULT)+"&nome="+Base64.encodeToString(nome.getBytes(),Base64.DEFAULT)+"&cognome="+Base64.encodeToString(cognome.getBytes(),Base64.DEFAULT);
            Log.e("sensorsta","passwordchange-POST:action=createuser");
            conn.setConnectTimeout(15000);
            conn.setDoOutput(true);

            DataOutputStream wr=new DataOutputStream(conn.getOutputStream());
            wr.writeBytes(postString.replace("+", "%2B"));
            wr.flush();
            wr.close();
            BufferedReader rd=new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String line;
            StringBuilder sb=new StringBuilder();
            while ((line=rd.readLine())!=null)
            {
                sb.append(line);
            }
            Log.e("sensorsta","passwordchange-resp:"+sb.toString());
            ritorno=sb.toString();
        }
        catch (Exception e)
        {}
        return ritorno;
    }

    /**
     * Sends only the email and the new password under action passwordchange; returns the raw reply
     * or null.
     */
    public String confirmNewPasswordRequest(String email,String newPassword)
    {
        String ritorno = null;
        try
        {
            URL url=new URL(official_link+"/AppInterface_standaloneV2.php");
            URLConnection conn=url.openConnection();
            conn.setReadTimeout(15000);
            String postString="action=passwordchange&email="+Base64.encodeToString(email.getBytes(),Base64.DEFAULT)+"&newpassword="+Base64.encodeToString(newPassword.getBytes(),Base64.DEFAULT);
            Log.e("sensorsta","passwordchange-POST:action=passwordchange");
            conn.setConnectTimeout(15000);
            conn.setDoOutput(true);

            DataOutputStream wr=new DataOutputStream(conn.getOutputStream());
            wr.writeBytes(postString.replace("+", "%2B"));
            wr.flush();
            wr.close();
            BufferedReader rd=new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String line;
            StringBuilder sb=new StringBuilder();
            while ((line=rd.readLine())!=null)
            {
                sb.append(line);
            }
            Log.e("sensorsta","passwordchange-resp:"+sb.toString());
            ritorno=sb.toString();
        }
        catch (Exception e)
        {}
        return ritorno;
    }

    /**
     * Each constant wraps the exact reply text, and toString returns that text, so replies can be
     * compared as checkLoginUser does with OK. Example: CODE_NOT_CONFIRMED.toString() gives NOT
     * CONFIRMED, not the constant's name.
     */
    public enum userEnum
    {
        OK("OK"),
        EMAIL_ALREADY_PRESENT("EMAIL ALREADY PRESENT"),
        EMAIL_ERROR("EMAIL ERROR"),
        EMAIL_NOT_PRESENT("EMAIL NOT PRESENT"),
        WRONG_PASSWORD("WRONG PASSWORD"),
        WRONG_CODE("WRONG CODE"),
        CODE_NOT_CONFIRMED("NOT CONFIRMED"),
        ALREADY_CONFIRMED("ALREADY CONFIRMED"),
        ALREADY_PRESENT_ERROR("ALREADY PRESENT ERROR"),
        NO_PREMIUM("NO PREMIUM");
        private String value;
        userEnum(String value){this.value=value;}
        @Override
        public String toString(){return value;}
    }
}
