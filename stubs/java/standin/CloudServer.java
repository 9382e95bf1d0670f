/*
 * Stand-in for the sensors' cloud service, used by the tests and by runs on this machine in place of
 * the real cloud. One HTTPS server on 127.0.0.1 answers
 * /sensore_cam/AppInterface_standaloneV2.php for all five cloud host names: accounts, sensors, settings,
 * events, live pictures and clips. Every answer comes from in-memory state, seeded at start from
 * world.properties and changed by the requests. Mailed codes go to an outbox (lastCode) and stdout.
 * Premium is paid: the server never grants it; only test code can, through setPremium or addPremiumCode.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class CloudServer
{
    static class Utente
    {
        String password, nome, cognome, token = UUID.randomUUID().toString().replace("-", "");
        String scadenza;                                  // premium expiry dd/MM/yyyy, null = never premium
        boolean confermato, premiumAttivo, prova, cambioConsentito;
        Map<String, String> codici = new HashMap<>();     // purpose -> pending mailed code
        Set<String> sessioni = new HashSet<>();
    }

    static class Sensore
    {
        String nome, proprietario, ssid;
        boolean online, notifiche;
        int hw, fw, sw, segnale;
        int[] impostazioni = new int[7];                  // sens, motion, privacy, led, vall, nc, mask
        String[] aggFw, aggSw;                            // update on offer: version, notes, date
        List<Object[]> eventi = new ArrayList<>();        // {Long time, String type}
        List<long[]> clip = new ArrayList<>();            // {time, upload start, upload end}
    }

    private static final int[] IMPOSTAZIONI_FABBRICA = {2, 1, 0, 1, 0, 0, 0};
    private static final int EVENTI_PAGINA = 10;
    private static final Random rnd = new Random();
    private static final Base64.Encoder B64 = Base64.getEncoder();
    private static Map<String, Utente> utenti = new HashMap<>();
    private static Map<String, Sensore> sensori = new TreeMap<>();
    private static final List<String[]> posta = new ArrayList<>();   // {mail, purpose, code}
    private static final Set<String> codiciPremium = new HashSet<>(), codiciUsati = new HashSet<>();

    private final HttpsServer server;
    private final ExecutorService esecutore;

    private CloudServer(HttpsServer server, ExecutorService esecutore)
    {
        this.server = server;
        this.esecutore = esecutore;
    }

    public static void main(String[] args) throws Exception
    {
        start(443);
        System.out.println("[cloud] stand-in listening on https://127.0.0.1:443");
    }

    public static CloudServer start(int port) throws Exception
    {
        System.setProperty("java.awt.headless", "true");
        carica();
        char[] pw = "standin".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("standin.keystore")))
        {
            ks.load(in, pw);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(System.getProperty("standin.address", "127.0.0.1")), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/sensore_cam/AppInterface_standaloneV2.php", CloudServer::gestisci);
        ExecutorService esecutore = Executors.newCachedThreadPool();
        server.setExecutor(esecutore);
        server.start();
        return new CloudServer(server, esecutore);
    }

    public void stop()
    {
        server.stop(0);
        esecutore.shutdownNow();
    }

    // hooks for test code and the stand-in sensor

    /** The last code mailed to that address, or null. */
    public static synchronized String lastCode(String mail)
    {
        for (int i = posta.size() - 1; i >= 0; i--)
            if (posta.get(i)[0].equalsIgnoreCase(mail))
                return posta.get(i)[2];
        return null;
    }

    /** Test code only: makes an account premium (expiry dd/MM/yyyy; active false = expired). */
    public static synchronized void setPremium(String mail, String expiry, boolean active, boolean trial)
    {
        Utente u = utenti.get(mail.toLowerCase());
        u.scadenza = expiry;
        u.premiumAttivo = active;
        u.prova = trial;
    }

    /** Test code only: a 16-character code that addPremiumCode will accept once. */
    public static synchronized void addPremiumCode(String code)
    {
        codiciPremium.add(code);
    }

    /** The sensor joined (or left) its Wi-Fi network, so the cloud sees it online (or offline). */
    public static synchronized void setOnline(String serial, boolean online)
    {
        Sensore s = sensori.get(serial);
        if (s.online != online)
            s.eventi.add(new Object[]{adesso(), online ? "connected" : "disconnected"});
        s.online = online;
    }

    /** The sensor joined that network and told the cloud its settings (sens, motion, privacy, led, vall, nc, mask). */
    public static synchronized void sensorOnline(String serial, String ssid, int[] settings)
    {
        setOnline(serial, true);
        sensori.get(serial).ssid = ssid;
        sensori.get(serial).impostazioni = settings;
    }

    /** The sensor's Wi-Fi settings were cleared: it is offline and has no network name. */
    public static synchronized void resetSensorWifi(String serial)
    {
        setOnline(serial, false);
        sensori.get(serial).ssid = "";
    }

    // ---- seed ----

    private static synchronized void carica() throws IOException
    {
        Properties pr = new Properties();
        InputStream in = CloudServer.class.getResourceAsStream("/standin/world.properties");
        if (in == null)
            in = new FileInputStream("stubs/data/world.properties");
        try (InputStreamReader r = new InputStreamReader(in, StandardCharsets.UTF_8))
        {
            pr.load(r);
        }
        utenti = new HashMap<>();
        sensori = new TreeMap<>();
        posta.clear();
        codiciPremium.clear();
        codiciUsati.clear();
        long ora = adesso();
        for (String k : pr.stringPropertyNames())
        {
            String[] v = pr.getProperty(k).split("\\|", -1);
            String[] c = k.split("\\.");
            if (k.startsWith("utente."))
            {
                Utente u = new Utente();
                u.password = v[0];
                u.nome = v[1];
                u.cognome = v[2];
                u.confermato = v[3].equals("1");
                utenti.put(k.substring(7).toLowerCase(), u);
                if (!u.confermato)
                    spedisci(k.substring(7).toLowerCase(), u, "attivazione");
            }
            else if (k.startsWith("sensore."))
            {
                Sensore s = new Sensore();
                s.nome = v[0];
                s.proprietario = v[1].isEmpty() ? null : v[1].toLowerCase();
                s.online = v[2].equals("1");
                s.notifiche = v[3].equals("1");
                String[] ver = v[4].split(",");
                s.hw = Integer.parseInt(ver[0]);
                s.fw = Integer.parseInt(ver[1]);
                s.sw = Integer.parseInt(ver[2]);
                s.segnale = Integer.parseInt(v[5]);
                s.ssid = v[6];
                String[] imp = v[7].split(",");
                for (int i = 0; i < 7; i++)
                    s.impostazioni[i] = Integer.parseInt(imp[i]);
                sensori.put(c[1], s);
            }
        }
        for (String k : pr.stringPropertyNames())
        {
            String[] v = pr.getProperty(k).split("\\|", -1);
            String[] c = k.split("\\.");
            if (k.startsWith("aggiornamento."))
            {
                if (c[2].equals("fw"))
                    sensori.get(c[1]).aggFw = v;
                else
                    sensori.get(c[1]).aggSw = v;
            }
            else if (k.startsWith("evento."))
            {
                Sensore s = sensori.get(c[1]);
                long quando = ora - Long.parseLong(v[0]) * 60000L;
                s.eventi.add(new Object[]{quando, v[1]});
                if (!v[2].isEmpty())
                    s.clip.add(new long[]{quando, ora, ora + Long.parseLong(v[2]) * 1000L});
            }
        }
    }

    // ---- requests ----

    private static void gestisci(HttpExchange ex) throws IOException
    {
        Map<String, String> p = new HashMap<>();
        for (String coppia : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1).split("&"))
        {
            int i = coppia.indexOf('=');
            if (i < 0)
                continue;
            String k = coppia.substring(0, i).trim(), v = URLDecoder.decode(coppia.substring(i + 1), StandardCharsets.ISO_8859_1).replaceAll("\\s", "");
            p.put(k, k.equals("action") ? v : new String(Base64.getMimeDecoder().decode(v), StandardCharsets.UTF_8));
        }
        Object r;
        synchronized (CloudServer.class)
        {
            r = rispondi(p.getOrDefault("action", ""), p);
        }
        byte[] risposta = r instanceof byte[] ? (byte[]) r : t((String) r);
        ex.sendResponseHeaders(200, risposta.length == 0 ? -1 : risposta.length);
        ex.getResponseBody().write(risposta);
        ex.close();
    }

    private static Object rispondi(String azione, Map<String, String> p)
    {
        String mail = p.getOrDefault("email", p.getOrDefault("username", "")).trim().toLowerCase();
        String pw = p.getOrDefault("password", p.getOrDefault("oldpassword", ""));
        String code = p.getOrDefault("code", "");
        String matr = p.getOrDefault("sensmatr", p.getOrDefault("matricola_sensore", ""));
        if (p.containsKey("matricola_centrale"))
            matr = p.get("matricola_centrale").replaceFirst("AAA$", "");
        Utente u = utenti.get(mail);
        Sensore s = sensori.get(matr);
        String err = u == null ? "EMAIL NOT PRESENT" : !u.password.equals(pw) ? "WRONG PASSWORD" : null;
        String errS = err != null ? err : s == null ? "SENSOR NOT PRESENT" : !mail.equals(s.proprietario) ? "SENSOR NOT OWNED" : null;
        // video actions: the sensor's owner must show the token (and the session) given at login
        Utente titolare = s == null || s.proprietario == null ? null : utenti.get(s.proprietario);
        boolean tokenOk = titolare != null && titolare.token.equals(p.get("token"));
        switch (azione)
        {
            case "createuser":
                if (!mail.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
                    return "EMAIL ERROR";
                if (u != null)
                    return "EMAIL ALREADY PRESENT";
                u = new Utente();
                u.password = pw;
                u.nome = p.getOrDefault("nome", "");
                u.cognome = p.getOrDefault("cognome", "");
                utenti.put(mail, u);
                spedisci(mail, u, "attivazione");
                return "OK";
            case "checkemailcode":
                if (err != null)
                    return err;
                if (u.confermato)
                    return "ALREADY CONFIRMED";
                if (!code.equals(u.codici.get("attivazione")))
                    return "WRONG CODE";
                u.codici.remove("attivazione");
                u.confermato = true;
                return "OK";
            case "resendemailcode":
                if (err != null)
                    return err;
                if (u.confermato)
                    return "ALREADY CONFIRMED";
                spedisci(mail, u, "attivazione");
                return "OK";
            case "login":
                if (err != null)
                    return err;
                if (!u.confermato)
                    return "NOT CONFIRMED";
                String sessione = UUID.randomUUID().toString();
                u.sessioni.add(sessione);
                return b("OK") + "&" + b(u.nome) + "&" + b(u.cognome) + "&" + b(u.token) + "&" + b(sessione);
            case "requestpasswordchange":
                if (u == null)
                    return "EMAIL NOT PRESENT";
                u.cambioConsentito = false;
                spedisci(mail, u, "recupero");
                return "OK";
            case "changeCode":
                if (u == null)
                    return "EMAIL NOT PRESENT";
                if (!code.equals(u.codici.get("recupero")))
                    return "WRONG CODE";
                u.codici.remove("recupero");
                u.cambioConsentito = true;
                return "OK";
            case "passwordchange":
                if (u == null)
                    return "EMAIL NOT PRESENT";
                if (!u.cambioConsentito)
                    return "WRONG CODE";
                u.cambioConsentito = false;
                u.password = p.get("newpassword");
                return "OK";
            case "passwordchangenorequest":
                if (err != null)
                    return err;
                u.password = p.get("newpassword");
                return "OK";
            case "requestdeleteuser":
                if (err != null)
                    return err;
                spedisci(mail, u, "rimozione");
                return "OK";
            case "deleteuser":
                if (err != null)
                    return err;
                if (!code.equals(u.codici.get("rimozione")))
                    return "WRONG CODE";
                for (Sensore x : sensori.values())
                    if (mail.equals(x.proprietario))
                        libera(x);
                utenti.remove(mail);
                return "OK";
            case "getPremium":
                if (err != null)
                    return b(err);
                if (u.scadenza == null)
                    return b("NO PREMIUM");
                return b(u.scadenza + "," + (u.premiumAttivo ? "0" : "1") + "," + (u.prova ? "1" : "0"));
            case "addPremiumCode":
                if (err != null)
                    return b(err);
                if (codiciUsati.contains(code))
                    return b("ALREADY PRESENT ERROR");
                if (!codiciPremium.remove(code))
                    return b("WRONG CODE");
                codiciUsati.add(code);
                DateTimeFormatter f = DateTimeFormatter.ofPattern("dd/MM/yyyy");
                LocalDate da = LocalDate.now();
                if (u.premiumAttivo && LocalDate.parse(u.scadenza, f).isAfter(da))
                    da = LocalDate.parse(u.scadenza, f);
                u.scadenza = da.plusYears(1).format(f);
                u.premiumAttivo = true;
                u.prova = false;
                return b("OK");
            case "getsensors":
                if (err != null)
                    return err;
                String[] check = p.getOrDefault("token_check", "").split("&");
                if (check.length == 2 && sensori.containsKey(check[0]) && mail.equals(sensori.get(check[0]).proprietario))
                    sensori.get(check[0]).notifiche = check[1].equals("1");
                List<String> righe = new ArrayList<>();
                for (Map.Entry<String, Sensore> e : sensori.entrySet())
                    if (mail.equals(e.getValue().proprietario))
                        righe.add(b(e.getKey()) + "&" + b(e.getValue().nome) + "&" + b(e.getValue().online ? "4" : "0") + "&" + b(e.getValue().notifiche ? "1" : "0"));
                return (righe.isEmpty() ? "null" : String.join("@", righe)) + "&@&" + b(u.premiumAttivo ? "1" : "0");
            case "verificaAppartenenza":
                if (s == null)
                    return "SENSOR NOT PRESENT";
                return s.proprietario == null || s.proprietario.equals(mail) ? "1" : "0";
            case "checkSensor":
            case "addsensor":
                if (err != null)
                    return err;
                if (s == null)
                    return "SENSOR NOT PRESENT";
                if (s.proprietario != null && !s.proprietario.equals(mail))
                    return "SENSOR NOT OWNED";
                if (!s.online)
                    return "OFFLINE";
                if (azione.equals("checkSensor"))
                    return "OK";
                s.proprietario = mail;
                s.nome = p.getOrDefault("nome", s.nome);
                s.notifiche = true;
                return "0&OK";
            case "changeNameSensor":
                if (errS != null)
                    return errS;
                s.nome = p.get("name");
                return "OK";
            case "getparameter":
                if (errS != null)
                    return "";
                int[] i = s.impostazioni;
                String[] campi = {aggiornamento(s.aggFw), aggiornamento(s.aggSw), "" + i[0], "" + i[1], "" + i[2], "0",
                        "" + s.hw, "" + s.fw, "" + s.sw, "" + s.segnale, s.ssid, "" + i[3], "" + i[4], "" + i[5], "" + i[6]};
                List<String> fuori = new ArrayList<>();
                for (String c : campi)
                    fuori.add(b(c));
                return String.join("&", fuori);
            case "changeParameterSensor":
                if (errS != null)
                    return b(errS);
                String[] chiavi = {"sens", "motion", "privacy", "leden", "ledvall", "ncmode", "masken"};
                for (int k = 0; k < 7; k++)
                    s.impostazioni[k] = Integer.parseInt(p.get(chiavi[k]).trim());
                return b("OK");
            case "updateSensor":
                if (errS != null)
                    return b(errS);
                if (!s.online || (s.aggFw == null && s.aggSw == null))
                    return b("ERR2");
                if (s.aggFw != null)
                    s.fw = Integer.parseInt(s.aggFw[0]);
                if (s.aggSw != null)
                    s.sw = Integer.parseInt(s.aggSw[0]);
                s.aggFw = s.aggSw = null;
                return b("OK");
            case "resetSensor":
                if (errS != null)
                    return errS;
                s.impostazioni = IMPOSTAZIONI_FABBRICA.clone();
                resetSensorWifi(matr);
                return "OK";
            case "deletesensor":
                if (errS != null)
                    return errS;
                libera(s);
                return "OK";
            case "getEvents":
                if (err != null)
                    return "";
                int pagina = Integer.parseInt(p.getOrDefault("page", "0").trim());
                List<String> gruppi = new ArrayList<>(), matricole = new ArrayList<>();
                for (Map.Entry<String, Sensore> e : sensori.entrySet())
                {
                    if (!mail.equals(e.getValue().proprietario))
                        continue;
                    List<Object[]> ev = new ArrayList<>(e.getValue().eventi);
                    ev.sort((a, c) -> Long.compare((Long) c[0], (Long) a[0]));
                    List<String> gruppo = new ArrayList<>();
                    for (int k = pagina * EVENTI_PAGINA; k < Math.min(ev.size(), (pagina + 1) * EVENTI_PAGINA); k++)
                        gruppo.add(b(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date((Long) ev.get(k)[0]))) + "&" + b((String) ev.get(k)[1]));
                    if (!gruppo.isEmpty())
                    {
                        gruppi.add(String.join("@", gruppo));
                        matricole.add(b(e.getKey()));
                    }
                }
                return gruppi.isEmpty() ? "" : String.join("@&@", gruppi) + "%%%" + String.join("@&@", matricole);
            case "getimmagine":
                if (!tokenOk || !titolare.sessioni.contains(p.get("session_id")) || !titolare.premiumAttivo || !s.online)
                    return "";
                return B64.encodeToString(jpeg(s.nome, new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date()), (int) (System.currentTimeMillis() / 500), false));
            case "getvideo":
                return tokenOk ? String.join("&", nomiClip(s)) : "";
            case "getallvideo":
                if (err != null || !u.token.equals(p.get("token")))
                    return "";
                List<String> file = new ArrayList<>(), serie = new ArrayList<>();
                for (Map.Entry<String, Sensore> e : sensori.entrySet())
                    if (mail.equals(e.getValue().proprietario) && !e.getValue().clip.isEmpty())
                    {
                        file.add(String.join("&", nomiClip(e.getValue())));
                        serie.add(e.getKey());
                    }
                return file.isEmpty() ? "" : String.join("@", file) + "%%%" + String.join("@", serie);
            case "getvideodata":
                if (!tokenOk)
                    return "";
                for (long[] c : s.clip)
                    if (nomeClip(c).equals(p.get("filename")))
                        return avi(s.nome, c[0]);
                return "";
            default:
                return "";
        }
    }

    // ---- helpers ----

    private static byte[] t(String testo)
    {
        return testo.getBytes(StandardCharsets.UTF_8);
    }

    private static String b(String testo)
    {
        return B64.encodeToString(testo.getBytes(StandardCharsets.UTF_8));
    }

    private static long adesso()
    {
        return System.currentTimeMillis() / 1000L * 1000L;
    }

    private static void spedisci(String mail, Utente u, String scopo)
    {
        String code = String.format("%06d", rnd.nextInt(1000000));
        u.codici.put(scopo, code);
        posta.add(new String[]{mail, scopo, code});
        System.out.println("[cloud] mail to " + mail + " (" + scopo + "): code " + code);
    }

    private static void libera(Sensore s)
    {
        s.proprietario = null;
        s.notifiche = true;
        s.eventi.clear();
        s.clip.clear();
    }

    private static String aggiornamento(String[] a)
    {
        return a == null ? "0" : b(a[0]) + "@" + b(a[1]) + "@" + b(a[2]);
    }

    private static String nomeClip(long[] c)
    {
        String nome = "video_" + new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(new Date(c[0]));
        long ora = System.currentTimeMillis();
        if (ora >= c[2])
            return nome + ".avi";
        return nome + ".tmp" + (ora - c[1]) * 100 / (c[2] - c[1]);
    }

    /** The sensor's clip names, newest first, each Base64. */
    private static List<String> nomiClip(Sensore s)
    {
        List<long[]> clip = new ArrayList<>(s.clip);
        clip.sort((a, c) -> Long.compare(c[0], a[0]));
        List<String> nomi = new ArrayList<>();
        for (long[] c : clip)
            nomi.add(b(nomeClip(c)));
        return nomi;
    }

    /** A 320x240 JPEG showing the two lines; avi1 swaps the JFIF APP0 identifier for "AVI1". */
    private static byte[] jpeg(String riga1, String riga2, int passo, boolean avi1)
    {
        BufferedImage img = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(40, 70, 110));
        g.fillRect(0, 0, 320, 240);
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 20));
        g.drawString(riga1, 16, 50);
        g.drawString(riga2, 16, 90);
        g.fillRect(passo * 16 % 304, 200, 16, 16);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try
        {
            ImageIO.write(img, "jpg", out);
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }
        byte[] j = out.toByteArray();
        if (avi1)
        {
            // FF D8 FF E0 00 10 'J' 'F' 'I' 'F' 00 ...: same segment, length and payload, identifier AVI1
            if (j[6] != 'J' || j[9] != 'F')
                throw new IllegalStateException("JPEG without JFIF APP0");
            System.arraycopy("AVI1".getBytes(StandardCharsets.US_ASCII), 0, j, 6, 4);
        }
        return j;
    }

    /** An MJPEG AVI of 10 frames at 2 fps: RIFF 'AVI ' with hdrl, movi ('00dc' chunks) and idx1. */
    private static byte[] avi(String nome, long quando)
    {
        int n = 10, fps = 2, w = 320, h = 240;
        ByteArrayOutputStream movi = new ByteArrayOutputStream(), idx = new ByteArrayOutputStream();
        int max = 0;
        for (int k = 0; k < n; k++)
        {
            String ora = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date(quando + k * 1000L / fps));
            byte[] f = jpeg(nome, ora, k, true);
            idx.writeBytes(campi("00dc", 0x10, 4 + movi.size(), f.length));
            movi.writeBytes(chunk("00dc", f));
            max = Math.max(max, f.length);
        }
        byte[] avih = chunk("avih", campi(1000000 / fps, max * fps, 0, 0x10, n, 0, 1, max, w, h, 0, 0, 0, 0));
        byte[] strh = chunk("strh", campi("vids", "MJPG", 0, 0, 0, 1, fps, 0, n, max, -1, 0, 0, w | h << 16));
        byte[] strf = chunk("strf", campi(40, w, h, 1 | 24 << 16, "MJPG", w * h * 3, 0, 0, 0, 0));
        byte[] hdrl = chunk("LIST", concat(t("hdrl"), avih, chunk("LIST", concat(t("strl"), strh, strf))));
        return chunk("RIFF", concat(t("AVI "), hdrl, chunk("LIST", concat(t("movi"), movi.toByteArray())), chunk("idx1", idx.toByteArray())));
    }

    private static byte[] chunk(String id, byte[] dati)
    {
        return ByteBuffer.allocate(8 + dati.length + (dati.length & 1)).order(ByteOrder.LITTLE_ENDIAN)
                .put(t(id)).putInt(dati.length).put(dati).array();
    }

    /** Four-character codes and little-endian 32-bit integers, in order. */
    private static byte[] campi(Object... v)
    {
        ByteBuffer bb = ByteBuffer.allocate(v.length * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (Object o : v)
        {
            if (o instanceof String)
                bb.put(t((String) o));
            else
                bb.putInt((Integer) o);
        }
        return bb.array();
    }

    private static byte[] concat(byte[]... parti)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] x : parti)
            out.writeBytes(x);
        return out.toByteArray();
    }
}
