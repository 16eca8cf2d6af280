/*
 * Stand-in for the catalog's servers, which are not part of this project: the sign-in server
 * (login, logout, permissions, and the shelfmanager login), the feedback receiver, the push
 * registration server and the content server, on this machine at port 18090, which the shipped
 * settings name. Accounts come from stubs/standin/accounts.properties; each feedback received is
 * kept in target/stand-in/feedback/, the registered push tokens in target/stand-in/push-tokens.txt.
 * /content/PATH serves stubs/standin/content/PATH; PATH.zip is built from the folder PATH.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.InputStreamReader;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class StandInServer implements HttpHandler {

    public static final int PORT = 18090;

    private final Properties mAccounts = new Properties();
    /** The account last logged in from each device (udid). */
    private final Map<String, String> mSessions = new HashMap<String, String>();
    /** The registered push tokens, each with what came with it. */
    private final Map<String, String> mPushTokens = new TreeMap<String, String>();

    /** Starts the stand-in once per machine; a running one (bound port) is used as it is. */
    public static void start() throws IOException {
        final HttpServer myServer;
        try {
            myServer = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        } catch (BindException e) {
            return;
        }
        final StandInServer myStandIn = new StandInServer();
        try (Reader myReader = new InputStreamReader(new FileInputStream("stubs/standin/accounts.properties"), "UTF-8")) {
            myStandIn.mAccounts.load(myReader);
        }
        myServer.createContext("/", myStandIn);
        myServer.start();
    }

    @Override
    public void handle(HttpExchange pExchange) throws IOException {
        final String myPath = pExchange.getRequestURI().getPath();
        if (myPath.startsWith("/content/")) {
            content(pExchange);
            return;
        }
        final Map<String, String> myForm = form(pExchange);
        final String myReply;
        synchronized (this) {
            switch (myPath) {
                case "/login": myReply = login(myForm, true); break;
                case "/shelf/login": myReply = login(myForm, false); break;
                case "/logout": myReply = logout(myForm); break;
                case "/permissions": myReply = permissions(myForm); break;
                case "/feedback": myReply = feedback(myForm); break;
                case "/push/register": myReply = push(myForm, true); break;
                case "/push/unregister": myReply = push(myForm, false); break;
                default: myReply = null;
            }
        }
        if (myReply == null) {
            reply(pExchange, 404, "");
        } else {
            reply(pExchange, 200, myReply);
        }
    }

    /** Error codes as the sign-in server gives them: 1 wrong credentials, 5 request incomplete. */
    private String login(Map<String, String> pForm, boolean pNeedsUdid) {
        final String myName = pForm.get("name");
        final String myUdid = pForm.get("udid");
        if (myName == null || pForm.get("password") == null || (pNeedsUdid && (myUdid == null || myUdid.isEmpty()))) {
            return error(5);
        }
        if (!pForm.get("password").equals(mAccounts.getProperty(myName))) {
            return error(1);
        }
        if (myUdid != null) {
            mSessions.put(myUdid, myName);
        }
        return "<root><user name=\"" + myName + "\"/></root>";
    }

    private String logout(Map<String, String> pForm) {
        final String myUdid = pForm.get("udid");
        if (myUdid == null || pForm.get("name") == null || !pForm.get("name").equals(mSessions.get(myUdid))) {
            return error(5);
        }
        mSessions.remove(myUdid);
        return "<root/>";
    }

    /** The groups of the account logged in from the device, as JSON. */
    private String permissions(Map<String, String> pForm) {
        final String myName = mSessions.get(pForm.get("udid"));
        final StringBuilder myJson = new StringBuilder("{\"groups\":[");
        if (myName != null) {
            final String[] myGroups = mAccounts.getProperty(myName + ".groups", "").split(",");
            for (int i = 0; i < myGroups.length; i++) {
                myJson.append(i > 0 ? "," : "").append("{\"group_id\":").append(myGroups[i].trim()).append('}');
            }
        }
        return myJson.append("]}").toString();
    }

    /** Records or drops a device token, with its language, udid and mandator. */
    private String push(Map<String, String> pForm, boolean pRegister) throws IOException {
        final String myToken = pForm.get("deviceToken");
        if (myToken == null || myToken.isEmpty()) {
            return "missing deviceToken";
        }
        if (pRegister) {
            mPushTokens.put(myToken, "language=" + pForm.get("language") + " udid=" + pForm.get("udid")
                    + " mandator=" + pForm.get("mandatorName") + " pf=" + pForm.get("pf"));
        } else {
            mPushTokens.remove(myToken);
        }
        final File myFile = new File("target/stand-in/push-tokens.txt");
        myFile.getParentFile().mkdirs();
        try (OutputStream myOut = new FileOutputStream(myFile)) {
            for (Map.Entry<String, String> myEntry : mPushTokens.entrySet()) {
                myOut.write((myEntry.getKey() + " " + myEntry.getValue() + "\n").getBytes("UTF-8"));
            }
        }
        return "OK";
    }

    /** Keeps the feedback JSON in a file of its own; "FAILED" when there is none to keep. */
    private String feedback(Map<String, String> pForm) throws IOException {
        final String myJson = pForm.get("feedback");
        if (myJson == null || !myJson.trim().startsWith("{")) {
            return "FAILED";
        }
        final File myFolder = new File("target/stand-in/feedback");
        myFolder.mkdirs();
        final File myFile = new File(myFolder, System.currentTimeMillis() + "-" + myFolder.list().length + ".json");
        try (OutputStream myOut = new FileOutputStream(myFile)) {
            myOut.write(myJson.getBytes("UTF-8"));
        }
        return "OK";
    }

    private static void content(HttpExchange pExchange) throws IOException {
        final String myPath = pExchange.getRequestURI().getPath().substring("/content/".length());
        final File myFile = new File("stubs/standin/content", myPath);
        final File myFolder = new File("stubs/standin/content", myPath.replaceAll("\\.zip$", ""));
        final ByteArrayOutputStream myBytes = new ByteArrayOutputStream();
        if (myFile.isFile()) {
            copy(new FileInputStream(myFile), myBytes);
        } else if (myPath.endsWith(".zip") && myFolder.isDirectory()) {
            try (ZipOutputStream myZip = new ZipOutputStream(myBytes)) {
                zip(myFolder, "", myZip);
            }
        } else {
            reply(pExchange, 404, "");
            return;
        }
        pExchange.sendResponseHeaders(200, myBytes.size());
        try (OutputStream myOut = pExchange.getResponseBody()) {
            myBytes.writeTo(myOut);
        }
    }

    private static void zip(File pFolder, String pPrefix, ZipOutputStream pZip) throws IOException {
        final File[] myFiles = pFolder.listFiles();
        Arrays.sort(myFiles);
        for (File myFile : myFiles) {
            if (myFile.isDirectory()) {
                zip(myFile, pPrefix + myFile.getName() + "/", pZip);
            } else {
                pZip.putNextEntry(new ZipEntry(pPrefix + myFile.getName()));
                copy(new FileInputStream(myFile), pZip);
                pZip.closeEntry();
            }
        }
    }

    private static void copy(InputStream pIn, OutputStream pOut) throws IOException {
        try (InputStream myIn = pIn) {
            final byte[] myBuffer = new byte[4096];
            int myRead;
            while ((myRead = myIn.read(myBuffer)) != -1) {
                pOut.write(myBuffer, 0, myRead);
            }
        }
    }

    private static String error(int pCode) {
        return "<root><error bk_error=\"" + pCode + "\"/></root>";
    }

    static String body(HttpExchange pExchange) throws IOException {
        final ByteArrayOutputStream myOut = new ByteArrayOutputStream();
        copy(pExchange.getRequestBody(), myOut);
        return myOut.toString("UTF-8");
    }

    /** The url-encoded form of the body and the query. */
    static Map<String, String> form(HttpExchange pExchange) throws IOException {
        final Map<String, String> myForm = new HashMap<String, String>();
        final String myQuery = pExchange.getRequestURI().getRawQuery();
        for (String myPart : ((myQuery == null ? "" : myQuery) + "&" + body(pExchange)).split("&")) {
            final int myEquals = myPart.indexOf('=');
            if (myEquals > 0) {
                myForm.put(URLDecoder.decode(myPart.substring(0, myEquals), "UTF-8"), URLDecoder.decode(myPart.substring(myEquals + 1), "UTF-8"));
            }
        }
        return myForm;
    }

    static void reply(HttpExchange pExchange, int pStatus, String pText) throws IOException {
        final byte[] myBytes = pText.getBytes("UTF-8");
        pExchange.sendResponseHeaders(pStatus, myBytes.length);
        try (OutputStream myOut = pExchange.getResponseBody()) {
            myOut.write(myBytes);
        }
    }
}
