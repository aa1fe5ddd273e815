/*
 * Runs calls to a remote web API and a separate knowledge-base service on one background
 * HandlerThread, then hands each result back to the caller. Public request methods pack their
 * arguments into a Bundle, wrap the caller's reply Message as the obj of a new Message whose what
 * is a task code, and queue it. handleMessage switches on that code, performs a GET or POST,
 * stores the response text or error in the reply's obj with RCODE_SUCCESS or RCODE_FAIL in arg1,
 * and sends the reply to its target. The A-numbered tasks POST form fields through the shared
 * mHttpClient, and all but the two login tasks attach the cookies captured at login. Those cookies
 * can be saved to, restored from or cleared in a PersistentCookieStore.
 */
package com.fenberel.examine.common;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.util.Base64;
import android.util.Log;

import com.fenberel.examine.activity.BaseActivity;
import com.loopj.android.http.PersistentCookieStore;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.HttpStatus;
import cz.msebera.android.httpclient.HttpVersion;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.entity.UrlEncodedFormEntity;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.conn.scheme.PlainSocketFactory;
import cz.msebera.android.httpclient.conn.scheme.Scheme;
import cz.msebera.android.httpclient.conn.scheme.SchemeRegistry;
import cz.msebera.android.httpclient.cookie.Cookie;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.impl.client.BasicResponseHandler;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.impl.conn.tsccm.ThreadSafeClientConnManager;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import cz.msebera.android.httpclient.params.BasicHttpParams;
import cz.msebera.android.httpclient.params.HttpProtocolParams;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONObject;

/**
 * The constructor is private, so getInstance is the only way to get an instance, and constructing
 * it is what creates the background handler that every request method posts to.
 */
public class APIClient2 {
    /**
     * Task codes are used as Message.what on the background handler, and each value below must
     * match exactly one case label in handleMessage. The codes in this first group send their
     * parameters as a JSON body or in a GET query string.
     */
    private static final int TASK_GET_LOGIN = 1;
    private static final int TASK_GET_LOGIN_EX = 2;
    private static final int TASK_GET_SCHE_LIST = 3;
    private static final int TASK_GET_LOGOUT = 4;
    private static final int TASK_GET_ACCNO_LIST = 5;
    private static final int TASK_GET_REPORT_LIST = 6;
    private static final int TASK_GET_REGISTER = 7;
    private static final int TASK_SEND_QUESTION = 8;
    private static final int TASK_GET_MESSAGE_LIST = 9;
    private static final int TASK_GET_NEWS_LIST = 10;
    private static final int TASK_GET_CHECKITEM_LIST = 11;


    //new protocol
    private static final int TASK_LOGIN_A1 = 901;
    /**
     * Each code in this group names a form-encoded POST to an endpoint under mBaseUri that runs
     * through the shared mHttpClient.
     */
    private static final int TASK_LOGOUT_A2 = 902;
    private static final int TASK_BIND_A3 = 903;
    private static final int TASK_UPDATEPROFILE_A4 = 904;
    private static final int TASK_PROFILE_A5 = 905;
    private static final int TASK_USERHOSPITAL_A6 = 906;
    private static final int TASK_LISTREPORT_A8 = 908;
    private static final int TASK_REPORTINFO_A9 = 909;
    private static final int TASK_ISLOGIN_A10 = 910;
    private static final int TASK_NEWS_LIST_A11 = 911;
    private static final int TASK_LISTCONSULT_A12 = 912;
    private static final int TASK_ADDMSG_A13 = 913;
    private static final int TASK_KMUSERID_A15 = 915;
    private static final int TASK_KMREADTYPE_A16 = 916;
    private static final int TASK_GETWEBKEY_A18 = 918;
    private static final int TASK_LOGINHOSPITAL_A19 = 919;
    private static final int TASK_LOGOUT_PUBLIC_A20 = 920;

    //KM Search
    private static final int TASK_KM_SEARCH = 950;
    /**
     * Both codes in this group send a GET to a fixed host and port, not to mBaseUri, and go
     * through httpGETPopMsg.
     */
    private static final int TASK_KM_CONTENT = 951;



    public static final String TYPE_GET = "GET";
    public static final String TYPE_POST = "POST";

    /**
     * A single client shared by all A-numbered tasks and by TASK_GET_ACCNO_LIST. The login tasks
     * read its cookie store right after executing, so the session they capture comes from this
     * instance.
     */
    protected DefaultHttpClient mHttpClient = MySSLSocketFactory.createMyHttpClient();
    protected HttpResponse response;
    protected HttpEntity entity;

    private final BasicResponseHandler mResponseHandler = new BasicResponseHandler();
    /**
     * The base URI ends with a slash, so endpoint names are concatenated directly: the base string
     * plus "login" gives .../api/login.
     */
    private final Uri mBaseUri = Uri.parse("https://examine-api.example/h2uexamine/api/");
    /**
     * This is the same path without the trailing slash, used by the older GET tasks that append
     * "?action=..." straight after api.
     */
    private final Uri mBaseUri2 = Uri.parse("https://examine-api.example/h2uexamine/api");


    public Cookie session = null;

    /**
     * Static, and set only by the two login tasks to the value of the first cookie in the store.
     * Nothing in this class clears it, so it keeps its last value after a logout.
     */
    public static String sessionID;
    /**
     * The cookie list that SetSessionID and GetCookie turn into Cookie headers. It is replaced
     * after each login, and by RestoreCookieStore. While it is null, no Cookie header is added.
     */
    public List<Cookie> cookies = null;

    /**
     * The singleton instance, created lazily by getInstance.
     */
    private static APIClient2 mInstance;
    /**
     * Static, assigned in the constructor, and bound to the background looper. Every request
     * method calls obtainMessage on it, so it must not be used before the first getInstance call.
     */
    private static Handler mHandler;

    /**
     * A Vector of activities registered through AddActivity so that ClearALLActivity can finish
     * them all at once.
     */
    public Vector<BaseActivity> activityVec = new Vector<BaseActivity>();


    /**
     * Created lazily with a Context by whichever of the three cookie-store methods is called
     * first.
     */
    public PersistentCookieStore myCookieStore = null;

    /**
     * These values go into the reply Message's arg1. RCODE_SUCCESS means an HTTP exchange
     * finished, even one with a non-200 status on the POST tasks. RCODE_FAIL means an exception
     * occurred, and in that case obj holds its localized message.
     */
    public static final int RCODE_SUCCESS = 0;
    public static final int RCODE_FAIL = -1;

    /**
     * Looks up HttpsURLConnection's default verifier on every call and returns whatever verdict it
     * gives, so a later change to that default takes effect here too.
     */
    static final HostnameVerifier DELEGATING_VERIFIER = new HostnameVerifier() {

        public boolean verify(String hostname, SSLSession session) {
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }

    };

    /**
     * Returns the first X509TrustManager from a TrustManagerFactory built with the default
     * algorithm. Any setup exception is wrapped in a CertificateException. If the factory yields
     * no X509 manager, it throws instead of returning null.
     */
    private static X509TrustManager platformTrustManager() throws CertificateException {
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // Passing a null KeyStore makes the factory load the platform's default trust store.
            tmf.init((KeyStore) null);
            for (TrustManager tm : tmf.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    return (X509TrustManager) tm;
                }
            }
        } catch (Exception e) {
            throw new CertificateException(e);
        }
        throw new CertificateException("No X509TrustManager available");
    }

    /**
     * Each method builds a fresh platform trust manager through platformTrustManager and forwards
     * the chain and auth type to it, so the platform's checks and exceptions pass through
     * unchanged.
     */
    final X509TrustManager delegatingTrustManager = new X509TrustManager() {
        @Override
        public void checkClientTrusted(java.security.cert.X509Certificate[] chain, String authType) throws CertificateException {
            platformTrustManager().checkClientTrusted(chain, authType);
        }

        @Override
        public void checkServerTrusted(java.security.cert.X509Certificate[] chain, String authType) throws CertificateException {
            platformTrustManager().checkServerTrusted(chain, authType);
        }

        @Override
        public java.security.cert.X509Certificate[] getAcceptedIssuers() {
            try {
                return platformTrustManager().getAcceptedIssuers();
            } catch (CertificateException e) {
                // If the platform trust manager cannot be built, an empty issuer array is
                // returned, because getAcceptedIssuers cannot throw CertificateException.
                return new java.security.cert.X509Certificate[0];
            }
        }
    };


    /**
     * Joins name=value pairs with "; " and adds no trailing separator. For cookies a=1 and b=2 it
     * returns "a=1; b=2". An empty list gives an empty string.
     */
    private String cookieHeader(List<Cookie> cookies) {
        StringBuilder cookieHeader = new StringBuilder();
        int size = cookies.size();
        for (int i = 0; i < size; i++) {
            if (i > 0) {
                cookieHeader.append("; ");
            }
            Cookie cookie = cookies.get(i);
            cookieHeader.append(cookie.getName()).append('=').append(cookie.getValue());
        }
        return cookieHeader.toString();
    }

    /**
     * Builds an HttpClient that serves https through MySSLSocketFactory.
     *
     * @param trustStore key store handed to MySSLSocketFactory
     * @return HttpClient, or a plain DefaultHttpClient if setup fails
     */
    public static DefaultHttpClient getNewHttpClient(final KeyStore trustStore) {
        try {
            MySSLSocketFactory sf = new MySSLSocketFactory(trustStore);

            // Plain http is mapped to port 80, and https goes through MySSLSocketFactory on port
            // 443.
            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            registry.register(new Scheme("https", sf, 443));

            final BasicHttpParams params = new BasicHttpParams();
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, "UTF-8");
            // A thread-safe connection manager, so the returned client can be shared between
            // threads.
            ThreadSafeClientConnManager ccm = new ThreadSafeClientConnManager(params,
                    registry);
            return new DefaultHttpClient(ccm, params);
        } catch (Exception e) {
            // Any failure while building the socket factory or the registry falls back to a client
            // with default settings, so callers always get a non-null client.
            return new DefaultHttpClient();
        }
    }

    public static String unicode2String(String utfString) {
        StringBuffer sb = new StringBuffer();
        String[] hex = utfString.split("\\\\u");
        for (int i = 1; i < hex.length; i++) {
            int data = Integer.parseInt(hex[i], 16);
            sb.append((char) data);
        }
        return sb.toString();
    }

    public static String string2Unicode(String string) {

        StringBuffer unicode = new StringBuffer();

        for (int i = 0; i < string.length(); i++) {

            // 取出每一個字元
            char c = string.charAt(i);

            // 轉換為unicode
            unicode.append("\\u" + Integer.toHexString(c));

        }

        return unicode.toString();
    }

    /**
     * Takes every bundle key with its string value and puts it into a JSONObject. Each pair is
     * added to the list twice, but put replaces an existing key, so the JSON holds one entry per
     * key. A put that throws is swallowed, and the object built so far is returned.
     */
    public JSONObject PrepareHttpPostJsonParamaters(Bundle b) {
        JSONObject jsonParams = new JSONObject();
        List<NameValuePair> paramaters = new ArrayList<NameValuePair>();
        Set<String> keySet = b.keySet();

        for (String key : keySet) {
            paramaters.add(new BasicNameValuePair(key, b.getString(key)));
            String value = b.getString(key);
            paramaters.add(new BasicNameValuePair(key, value));
        }
        try {
            for (int i = 0; i < paramaters.size(); i++) {
                // The JSONObject keeps the last value put for a name, so the duplicated pairs
                // collapse to one.
                jsonParams.put(paramaters.get(i).getName(), paramaters.get(i).getValue());
            }
        } catch (Exception e) {

        }
        return jsonParams;
    }

    /**
     * Reads the whole stream in 1024-byte chunks into memory and decodes it as UTF-8. A null
     * stream gives an empty string.
     */
    public String changeInputStream(InputStream inputStream) throws IOException {

        String jsonString = "";

        ByteArrayOutputStream outStream = new ByteArrayOutputStream();

        byte[] buffer = new byte[1024];

        int len = 0;

        if (inputStream != null) {

            try {

                while ((len = inputStream.read(buffer)) != -1) {

                    outStream.write(buffer, 0, len);

                }

                jsonString = new String(outStream.toByteArray(), "utf-8");

            } catch (IOException e) {

                e.printStackTrace();

                Log.e("text", "Http_Client.changeInputStream.IOException=" + e.toString());
                // The read error is rethrown after logging, so the handler case that called this
                // records RCODE_FAIL.
                throw e;
            } finally {
                // The stream is closed whether or not the read succeeded, which releases the
                // response's connection.
                inputStream.close();
            }


        }

        return jsonString;

    }

    /**
     * The instance is created on the first call, and that call also starts the background thread
     * and assigns mHandler. Later calls return the same instance.
     */
    public static APIClient2 getInstance() {
        if (mInstance == null) {
            mInstance = new APIClient2();
        }

        return mInstance;
    }

    /**
     * The activity stays in the list until ClearALLActivity runs, and this method does nothing to
     * remove duplicates.
     */
    public void AddActivity(BaseActivity act) {
        activityVec.add(act);
    }

    public void ClearALLActivity() {
        // 關閉所有相關 Activity
        for (int i = 0; i < activityVec.size(); i++) {
            // Walks from the last registered activity to the first. With three entries it finishes
            // indices 2, 1 and 0, so the most recently added activity is finished first.
            activityVec.get(activityVec.size() - 1 - i).finish();
        }
        activityVec.clear();
    }

    /**
     * Starts a background-priority HandlerThread and binds mHandler to its looper, so all network
     * work runs there, one message at a time, in the order queued.
     */
    private APIClient2() {
        HandlerThread ht = new HandlerThread("APIClient", Process.THREAD_PRIORITY_BACKGROUND);

        ht.start();

        mHandler = new Handler(ht.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // obj carries the caller's reply Message, put there by obtainMessage in the
                // request methods. A message sent without one is ignored entirely.
                Message m = (Message) msg.obj;

                if (m != null) {
                    // getData holds the parameters the request method put in. Every case below
                    // reads them as strings.
                    Bundle b = msg.getData();
                    String ret = "";


                    switch (msg.what) {

                        case TASK_GET_LOGIN:
                        {
                            // Uses the older JSON protocol: the bundle becomes a JSON body and is
                            // posted with a new DefaultHttpClient, so no cookies from mHttpClient
                            // are sent.
                            HttpPost post = new HttpPost(mBaseUri.buildUpon().toString() + "AppLogin");

                            try {
                                JSONObject jsonParams = PrepareHttpPostJsonParamaters(b);
                                StringEntity myEntity = new StringEntity(jsonParams.toString());
                                post.setEntity(myEntity);
                                DefaultHttpClient httpClient = new DefaultHttpClient();
                                HttpResponse httpResponse = httpClient.execute(post);
                                Log.d("httpResponse.getStatusLine().getStatusCode()", httpResponse.getStatusLine().getStatusCode() + "");
                                // A non-200 status still sets RCODE_SUCCESS. The status code
                                // becomes the result text, so a 500 reply gives obj "500" instead
                                // of a JSON body.
                                if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                                    //Server response
                                    InputStream inputStream = httpResponse.getEntity().getContent();
                                    ret = changeInputStream(inputStream);
                                } else {
                                    //Server response
                                    ret += httpResponse.getStatusLine().getStatusCode();
                                }
                                m.obj = ret;
                                m.arg1 = RCODE_SUCCESS;
                            } catch (Exception e) {
                                m.obj = e.getLocalizedMessage();
                                m.arg1 = RCODE_FAIL;
                            }
                            break;
                        }
                        case TASK_GET_LOGIN_EX:
                            // Cases without braces share one switch scope, so their locals need
                            // unique names (post2, postA1 and so on). The braced cases can reuse
                            // names like post.
                            HttpPost post2 = new HttpPost(mBaseUri.buildUpon().toString() + "AppLoginEx");
                            try {
                                JSONObject jsonParams = PrepareHttpPostJsonParamaters(b);
                                StringEntity myEntity = new StringEntity(jsonParams.toString());
                                post2.setEntity(myEntity);

                                DefaultHttpClient httpClient = new DefaultHttpClient();
                                HttpResponse httpResponse = httpClient.execute(post2);
                                if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                                    InputStream inputStream = httpResponse.getEntity().getContent();
                                    ret = changeInputStream(inputStream);
                                } else {
                                    ret += httpResponse.getStatusLine().getStatusCode();
                                }
                                m.obj = ret;
                                m.arg1 = RCODE_SUCCESS;
                            } catch (Exception e) {
                                m.obj = e.getLocalizedMessage();
                                m.arg1 = RCODE_FAIL;
                            }
                            break;
                        case TASK_GET_LOGOUT: {
                            // Logout in the older protocol uses the same JSON POST on a fresh
                            // client as login, and sends only the id from getLogout.
                            HttpPost post = new HttpPost(mBaseUri.buildUpon().toString() + "AppLogout");
                            try {
                                JSONObject jsonParams = PrepareHttpPostJsonParamaters(b);
                                StringEntity myEntity = new StringEntity(jsonParams.toString());
                                post.setEntity(myEntity);

                                DefaultHttpClient httpClient = new DefaultHttpClient();
                                HttpResponse httpResponse = httpClient.execute(post);
                                if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                                    //Server response
                                    InputStream inputStream = httpResponse.getEntity().getContent();
                                    ret = changeInputStream(inputStream);
                                } else {
                                    //Server response
                                    ret += httpResponse.getStatusLine().getStatusCode();
                                }
                                m.obj = ret;
                                m.arg1 = RCODE_SUCCESS;
                            } catch (Exception e) {
                                m.obj = e.getLocalizedMessage();
                                m.arg1 = RCODE_FAIL;
                            }

                            break;
                        }
                        // The "url" key is taken out as the base, and the other values become
                        // pairs, which in getScheList means only barcodeStr.
                        case TASK_GET_SCHE_LIST:
                            try {
                                List<NameValuePair> nvPairs = new ArrayList<NameValuePair>();
                                String tmpURL = "";
                                for (String key : b.keySet()) {
                                    if (key.equals("url")) {
                                        tmpURL = b.getString(key);
                                    } else {
                                        NameValuePair d = new BasicNameValuePair(key,  b.getString(key));
                                        nvPairs.add(d);
                                    }
                                }
                                // Takes the value of the first non-url key. If the bundle holds
                                // only url, get(0) throws and the case reports RCODE_FAIL.
                                String str = nvPairs.get(0).getValue();

                                // The value is appended to the url with no separator or encoding:
                                // url U and barcode 123 give U123. The GET goes through
                                // httpGETPopMsg, so a non-200 status throws and becomes
                                // RCODE_FAIL.
                                ret = httpGETPopMsg(tmpURL+str);

                                m.obj = ret;
                                m.arg1 = RCODE_SUCCESS;
                            } catch (Exception e) {
                                m.obj = e.getLocalizedMessage();
                                m.arg1 = RCODE_FAIL;
                            }
                            break;
                        case TASK_GET_ACCNO_LIST: {
                            try {
                                List<NameValuePair> nvPairs = new ArrayList<NameValuePair>();
                                String tmpURL = "";
                                for (String key : b.keySet()) {
                                    if (key.equals("url")) {
                                        tmpURL = b.getString(key);
                                    } else {
                                        NameValuePair d = new BasicNameValuePair(key,  b.getString(key));
                                        nvPairs.add(d);
                                    }
                                }

                                // The request goes to "AppQueryAccno" under the caller's url. The
                                // parameterless getAccNo overload passes mBaseUri, which ends in a
                                // slash, so the two join cleanly.
                                String strURL = tmpURL+"AppQueryAccno";

                                HttpPost post = new HttpPost(strURL);

                                // The JSON body is built from every bundle key, including url, so
                                // the server receives both barcode and url.
                                JSONObject jsonParams = PrepareHttpPostJsonParamaters(b);
                                StringEntity myEntity = new StringEntity(jsonParams.toString());
                                post.setEntity(myEntity);

                                // This is the only older task that goes through the shared
                                // mHttpClient. The other JSON posts create a new client.
                                HttpResponse httpResponse = mHttpClient.execute(post);
                                if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                                    //Server response
                                    InputStream inputStream = httpResponse.getEntity().getContent();
                                    ret = changeInputStream(inputStream);
                                } else {
                                    //Server response
                                    ret += httpResponse.getStatusLine().getStatusCode();
                                }
                                m.obj = ret;
                                m.arg1 = RCODE_SUCCESS;
                            } catch (Exception e) {
                                m.obj = e.getLocalizedMessage();
                                m.arg1 = RCODE_FAIL;
                            }
                            break;
                        }
                        case TASK_GET_REPORT_LIST:
                            try {
                                List<NameValuePair> nvPairs = new ArrayList<NameValuePair>();
                                String tmpURL = "";
                                for (String key : b.keySet()) {
                                    if (key.equals("url")) {
                                        tmpURL = b.getString(key);
                                    } else {
                                        NameValuePair d = new BasicNameValuePair(key,  b.getString(key));
                                        nvPairs.add(d);
                                    }
                                }

                                // As in the schedule case, the first non-url value is used;
                                // getReport sets id and url, so this is the id.
                                String str = nvPairs.get(0).getValue();
                                String strURL = "";

                                Uri uri = Uri.parse(tmpURL);
                                // buildUpon().toString() reproduces the parsed url, and the id is
                                // added raw after the question mark: url U and id 42 give U
                                // followed by AppQueryReport?42.
                                strURL = uri.buildUpon().toString() + "AppQueryReport?" + str ;
                                ret = httpGETPopMsg(strURL);

                                m.obj = ret;
                                m.arg1 = RCODE_SUCCESS;
                            } catch (Exception e) {
                                m.obj = e.getLocalizedMessage();
                                m.arg1 = RCODE_FAIL;
                            }
                            break;
                        case TASK_GET_REGISTER:
                            // Registration posts the bundle from getRegister as JSON, with the
                            // name already Base64-encoded there.
                            HttpPost post = new HttpPost(mBaseUri.buildUpon().toString() + "AppRegister");

                            try {
                                JSONObject jsonParams = PrepareHttpPostJsonParamaters(b);
                                StringEntity myEntity = new StringEntity(jsonParams.toString());
                                post.setEntity(myEntity);

                                DefaultHttpClient httpClient = new DefaultHttpClient();
                                HttpResponse httpResponse = httpClient.execute(post);
                                if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                                    InputStream inputStream = httpResponse.getEntity().getContent();
                                    ret = changeInputStream(inputStream);
                                } else {
                                    ret += httpResponse.getStatusLine().getStatusCode();
                                }
                                m.obj = ret;
                                m.arg1 = RCODE_SUCCESS;
                            } catch (Exception e) {
                                m.obj = e.getLocalizedMessage();
                                m.arg1 = RCODE_FAIL;
                            }
                            break;
                        case TASK_SEND_QUESTION:
                            // Every bundle key becomes a pair here, with no url to skip.
                            try {
                                List<NameValuePair> nvPairs = new ArrayList<NameValuePair>();
                                for (String key : b.keySet()) {
                                    NameValuePair d = new BasicNameValuePair(key,  b.getString(key));
                                    nvPairs.add(d);
                                }

                                // The code relies on the bundle's key iteration order to put id
                                // first and message second. SendQuestion adds only those two keys.
                                String id = nvPairs.get(0).getValue();
                                String message = nvPairs.get(1).getValue();
                                String strURL = "";

                                Uri uri = Uri.parse(mBaseUri2.toString());
                                // Only the message goes through Uri.encode; the id is inserted
                                // raw. Id 7 with message "a b" gives
                                // ?action=AddConsult&id=7&message=a%20b.
                                strURL = uri.buildUpon().toString() + "?action=AddConsult&id="+id+"&message="+Uri.encode(message);
                                ret = httpGETPopMsg(strURL);

                                m.obj = ret;
                                m.arg1 = RCODE_SUCCESS;
                            } catch (Exception e) {
                                m.obj = e.getLocalizedMessage();
                                m.arg1 = RCODE_FAIL;
                            }
                            break;
                        case TASK_GET_MESSAGE_LIST:
                            try {
                                List<NameValuePair> nvPairs = new ArrayList<NameValuePair>();
                                for (String key : b.keySet()) {
                                    NameValuePair d = new BasicNameValuePair(key,  b.getString(key));
                                    nvPairs.add(d);
                                }

                                String id = nvPairs.get(0).getValue();
                                // GetMessageList sets only id, so the first pair is that id, and
                                // it is appended without encoding.
                                String strURL = mBaseUri2.toString() + "?action=ListConsult&id="+id;
                                ret = httpGETPopMsg(strURL);

                                m.obj = ret;
                                m.arg1 = RCODE_SUCCESS;
                            } catch (Exception e) {
                                m.obj = e.getLocalizedMessage();
                                m.arg1 = RCODE_FAIL;
                            }
                            break;
                        case TASK_GET_NEWS_LIST:
                            try {
                                // Uses no parameters; the empty bundle from GetNewsList is never
                                // read.
                                String strURL = mBaseUri2.toString() + "?action=ListNews";
                                ret = httpGETPopMsg(strURL);
                                m.obj = ret;
                                m.arg1 = RCODE_SUCCESS;
                            } catch (Exception e) {
                                m.obj = e.getLocalizedMessage();
                                m.arg1 = RCODE_FAIL;
                            }
                            break;
                        case TASK_GET_CHECKITEM_LIST:
                            try {
                                List<NameValuePair> nvPairs = new ArrayList<NameValuePair>();
                                String tmpURL = "";
                                for (String key : b.keySet()) {
                                    if (key.equals("url")) {
                                        tmpURL = b.getString(key);
                                    } else {
                                        NameValuePair d = new BasicNameValuePair(key,  b.getString(key));
                                        nvPairs.add(d);
                                    }
                                }

                                // The first non-url value, which is the barcode from
                                // getCheckItemList, is appended raw as the query string after
                                // GetAllCheckItem?.
                                String str = nvPairs.get(0).getValue();
                                String strURL = "";

                                Uri uri = Uri.parse(tmpURL);
                                strURL = uri.buildUpon().toString() + "GetAllCheckItem?" + str ;
                                ret = httpGETPopMsg(strURL);

                                m.obj = ret;
                                m.arg1 = RCODE_SUCCESS;
                            } catch (Exception e) {
                                m.obj = e.getLocalizedMessage();
                                m.arg1 = RCODE_FAIL;
                            }
                            break;
                        case TASK_LOGIN_A1:

                            HttpPost postA1 = new HttpPost(mBaseUri.buildUpon().toString() + "login");
                            try {
                                // The bundle from getLoginA1 (fid, idtoken, mobile, token, device)
                                // is sent as UTF-8 form fields, one per key.
                                List<BasicNameValuePair> nvPairs = prepareHttpPara(b);
                                postA1.setEntity(new UrlEncodedFormEntity(nvPairs, "UTF-8"));
                                HttpResponse httpResponse = mHttpClient.execute(postA1);

                                // The cookies field now refers to the list the shared client's
                                // store holds after the login response. SetSessionID later replays
                                // this list as a Cookie header.
                                cookies = mHttpClient.getCookieStore().getCookies();

                                if(cookies.size() > 0){
                                    // Only the first cookie's value is stored as sessionID. With
                                    // several cookies, the store's ordering decides which one that
                                    // is.
                                    sessionID = cookies.get(0).getValue();

                                    Log.i("sessionID", "session cookie received");
                                    for(int i = 0; i < cookies.size(); i++){

                                    }
                                }

                                // sessionID is static and keeps its earlier value, so this also
                                // logs when an earlier login set it and this response returned no
                                // cookies.
                                if(sessionID != null) {
                                    Log.i("sessionID", "session cookie set");
                                }

                                if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                                    //Server response
                                    InputStream inputStream = httpResponse.getEntity().getContent();
                                    ret = changeInputStream(inputStream);
                                } else {
                                    //Server response
                                    ret += httpResponse.getStatusLine().getStatusCode();
                                }
                                m.obj = ret;
                                m.arg1 = RCODE_SUCCESS;
                            } catch (Exception e) {
                                m.obj = e.getLocalizedMessage();
                                m.arg1 = RCODE_FAIL;
                            }
                            break;

                        case TASK_LOGOUT_A2: {

                            HttpPost postA2 = new HttpPost(mBaseUri.buildUpon().toString() + "logout");
                            try {
                                List<BasicNameValuePair> nvPairs = prepareHttpPara(b);
                                postA2.setEntity(new UrlEncodedFormEntity(nvPairs, "UTF-8"));
                                // A Cookie header built from the cookies field is added before
                                // executing. This needs a prior A1 or A19 login, or
                                // RestoreCookieStore; otherwise cookies is null and no header is
                                // added.
                                SetSessionID(postA2);
                                HttpResponse httpResponse = mHttpClient.execute(postA2);
                                if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                                    //Server response
                                    InputStream inputStream = httpResponse.getEntity().getContent();
                                    ret = changeInputStream(inputStream);
                                } else {
                                    //Server response
                                    ret += httpResponse.getStatusLine().getStatusCode();
                                }
                                m.obj = ret;
                                m.arg1 = RCODE_SUCCESS;
                            } catch (Exception e) {
                                m.obj = e.getLocalizedMessage();
                                m.arg1 = RCODE_FAIL;
                            }
                            break;
                        }

                        case TASK_BIND_A3:

                            // Binding posts only the idno from getBindA3, together with the
                            // session cookie header.
                            HttpPost postA3 = new HttpPost(mBaseUri.buildUpon().toString() + "Bind");

                            try {
                                List<BasicNameValuePair> nvPairs = prepareHttpPara(b);
                                postA3.setEntity(new UrlEncodedFormEntity(nvPairs, "UTF-8"));
                                SetSessionID(postA3);
                                HttpResponse httpResponse = mHttpClient.execute(postA3);
                                if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                                    //Server response
                                    InputStream inputStream = httpResponse.getEntity().getContent();
                                    ret = changeInputStream(inputStream);
                                } else {
                                    //Server response
                                    ret += httpResponse.getStatusLine().getStatusCode();
                                }
                                m.obj = ret;
                                m.arg1 = RCODE_SUCCESS;
                            } catch (Exception e) {
                                m.obj = e.getLocalizedMessage();
                                m.arg1 = RCODE_FAIL;
                            }

                            break;

                        case TASK_UPDATEPROFILE_A4: {

                            // Sends name, birth, sex, email and the device type as form fields.
                            // The result is the raw response body, or the status code text on a
                            // non-200 reply.
                            HttpPost postA4 = new HttpPost(mBaseUri.buildUpon().toString() + "UpdateUser");
                            try {
                                List<BasicNameValuePair> nvPairs = prepareHttpPara(b);
                                postA4.setEntity(new UrlEncodedFormEntity(nvPairs, "UTF-8"));
                                SetSessionID(postA4);
                                HttpResponse httpResponse = mHttpClient.execute(postA4);
                                if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                                    //Server response
                                    InputStream inputStream = httpResponse.getEntity().getContent();
                                    ret = changeInputStream(inputStream);
                                } else {
                                    //Server response
                                    ret += httpResponse.getStatusLine().getStatusCode();
                                }
                                m.obj = ret;
                                m.arg1 = RCODE_SUCCESS;
                            } catch (Exception e) {
                                m.obj = e.getLocalizedMessage();
                                m.arg1 = RCODE_FAIL;
                            }
                            break;
                        }

                        case TASK_PROFILE_A5: {


                            // A5, A6 and the cases after them follow the same steps as A2: form
                            // body, cookie header, shared client, then a body or status text.
                            HttpPost postA5 = new HttpPost(mBaseUri.buildUpon().toString() + "UserInfo");

                            try {
                                List<BasicNameValuePair> nvPairs = prepareHttpPara(b);
                                postA5.setEntity(new UrlEncodedFormEntity(nvPairs, "UTF-8"));
                                SetSessionID(postA5);
                                HttpResponse httpResponse = mHttpClient.execute(postA5);
                                if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                                    //Server response
                                    InputStream inputStream = httpResponse.getEntity().getContent();
                                    ret = changeInputStream(inputStream);
                                } else {
                                    //Server response
                                    ret += httpResponse.getStatusLine().getStatusCode();
                                }
                                m.obj = ret;
                                m.arg1 = RCODE_SUCCESS;
                            } catch (Exception e) {
                                m.obj = e.getLocalizedMessage();
                                m.arg1 = RCODE_FAIL;
                            }
                            break;
                        }

                        case TASK_USERHOSPITAL_A6: {


                            HttpPost postA6 = new HttpPost(mBaseUri.buildUpon().toString() + "UserHospital");

                            try {
                                List<BasicNameValuePair> nvPairs = prepareHttpPara(b);
                                postA6.setEntity(new UrlEncodedFormEntity(nvPairs, "UTF-8"));
                                SetSessionID(postA6);
                                HttpResponse httpResponse = mHttpClient.execute(postA6);
                                if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                                    //Server response
                                    InputStream inputStream = httpResponse.getEntity().getContent();
                                    ret = changeInputStream(inputStream);
                                } else {
                                    //Server response
                                    ret += httpResponse.getStatusLine().getStatusCode();
                                }
                                m.obj = ret;
                                m.arg1 = RCODE_SUCCESS;
                            } catch (Exception e) {
                                m.obj = e.getLocalizedMessage();
                                m.arg1 = RCODE_FAIL;
                            }
                            break;
                        }

                        case TASK_LISTREPORT_A8: {


                            // ListReport receives only devicetype from getReportListA8, so the
                            // session cookie is what lets the server know whose reports to list.
                            HttpPost postA8 = new HttpPost(mBaseUri.buildUpon().toString() + "ListReport");

                            try {
                                List<BasicNameValuePair> nvPairs = prepareHttpPara(b);
                                postA8.setEntity(new UrlEncodedFormEntity(nvPairs, "UTF-8"));
                                SetSessionID(postA8);
                                HttpResponse httpResponse = mHttpClient.execute(postA8);
                                if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                                    //Server response
                                    InputStream inputStream = httpResponse.getEntity().getContent();
                                    ret = changeInputStream(inputStream);
                                } else {
                                    //Server response
                                    ret += httpResponse.getStatusLine().getStatusCode();
                                }

                                m.obj = ret;
                                m.arg1 = RCODE_SUCCESS;
                            } catch (Exception e) {
                                m.obj = e.getLocalizedMessage();
                                m.arg1 = RCODE_FAIL;
                            }
                            break;
                        }


                        case TASK_REPORTINFO_A9: {


                            HttpPost postA9 = new HttpPost(mBaseUri.buildUpon().toString() + "Report");

                            try {
                                List<BasicNameValuePair> nvPairs = prepareHttpPara(b);
                                postA9.setEntity(new UrlEncodedFormEntity(nvPairs, "UTF-8"));
                                SetSessionID(postA9);
                                HttpResponse httpResponse = mHttpClient.execute(postA9);
                                if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                                    //Server response
                                    InputStream inputStream = httpResponse.getEntity().getContent();
                                    ret = changeInputStream(inputStream);
                                } else {
                                    //Server response
                                    ret += httpResponse.getStatusLine().getStatusCode();
                                }

                                m.obj = ret;
                                m.arg1 = RCODE_SUCCESS;
                            } catch (Exception e) {
                                m.obj = e.getLocalizedMessage();
                                m.arg1 = RCODE_FAIL;
                            }
                            break;
                        }

                        case TASK_ISLOGIN_A10: {


                            // A check against the server's session. It runs through the same path
                            // as the other A-tasks, so the reply is success with either the body
                            // or the status text.
                            HttpPost postA10 = new HttpPost(mBaseUri.buildUpon().toString() + "isLogin");

                            try {
                                List<BasicNameValuePair> nvPairs = prepareHttpPara(b);
                                postA10.setEntity(new UrlEncodedFormEntity(nvPairs, "UTF-8"));
                                SetSessionID(postA10);
                                HttpResponse httpResponse = mHttpClient.execute(postA10);
                                if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                                    //Server response
                                    InputStream inputStream = httpResponse.getEntity().getContent();
                                    ret = changeInputStream(inputStream);
                                } else {
                                    //Server response
                                    ret += httpResponse.getStatusLine().getStatusCode();
                                }

                                m.obj = ret;
                                m.arg1 = RCODE_SUCCESS;
                            } catch (Exception e) {
                                m.obj = e.getLocalizedMessage();
                                m.arg1 = RCODE_FAIL;
                            }
                            break;
                        }

                        case TASK_NEWS_LIST_A11: {


                            HttpPost postA11 = new HttpPost(mBaseUri.buildUpon().toString() + "ListNews");

                            try {
                                List<BasicNameValuePair> nvPairs = prepareHttpPara(b);
                                postA11.setEntity(new UrlEncodedFormEntity(nvPairs, "UTF-8"));
                                SetSessionID(postA11);
                                HttpResponse httpResponse = mHttpClient.execute(postA11);
                                if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                                    //Server response
                                    InputStream inputStream = httpResponse.getEntity().getContent();
                                    ret = changeInputStream(inputStream);
                                } else {
                                    //Server response
                                    ret += httpResponse.getStatusLine().getStatusCode();
                                }

                                m.obj = ret;
                                m.arg1 = RCODE_SUCCESS;
                            } catch (Exception e) {
                                m.obj = e.getLocalizedMessage();
                                m.arg1 = RCODE_FAIL;
                            }
                            break;
                        }

                        case TASK_LISTCONSULT_A12: {


                            HttpPost postA12 = new HttpPost(mBaseUri.buildUpon().toString() + "ListConsult");

                            try {
                                List<BasicNameValuePair> nvPairs = prepareHttpPara(b);
                                postA12.setEntity(new UrlEncodedFormEntity(nvPairs, "UTF-8"));
                                SetSessionID(postA12);
                                HttpResponse httpResponse = mHttpClient.execute(postA12);
                                if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                                    //Server response
                                    InputStream inputStream = httpResponse.getEntity().getContent();
                                    ret = changeInputStream(inputStream);
                                } else {
                                    //Server response
                                    ret += httpResponse.getStatusLine().getStatusCode();
                                }

                                m.obj = ret;
                                m.arg1 = RCODE_SUCCESS;
                            } catch (Exception e) {
                                m.obj = e.getLocalizedMessage();
                                m.arg1 = RCODE_FAIL;
                            }
                            break;
                        }

                        case TASK_ADDMSG_A13: {


                            // AddConsult sends the message and devicetype as UTF-8 form fields, so
                            // unlike the older SendQuestion path no manual Uri.encode is needed.
                            HttpPost postA13 = new HttpPost(mBaseUri.buildUpon().toString() + "AddConsult");

                            try {
                                List<BasicNameValuePair> nvPairs = prepareHttpPara(b);
                                postA13.setEntity(new UrlEncodedFormEntity(nvPairs, "UTF-8"));
                                SetSessionID(postA13);
                                HttpResponse httpResponse = mHttpClient.execute(postA13);
                                if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                                    //Server response
                                    InputStream inputStream = httpResponse.getEntity().getContent();
                                    ret = changeInputStream(inputStream);
                                } else {
                                    //Server response
                                    ret += httpResponse.getStatusLine().getStatusCode();
                                }

                                m.obj = ret;
                                m.arg1 = RCODE_SUCCESS;
                            } catch (Exception e) {
                                m.obj = e.getLocalizedMessage();
                                m.arg1 = RCODE_FAIL;
                            }
                            break;
                        }

                        case TASK_KMUSERID_A15: {


                            HttpPost postA15 = new HttpPost(mBaseUri.buildUpon().toString() + "GetKmUserNowID");

                            try {
                                List<BasicNameValuePair> nvPairs = prepareHttpPara(b);
                                postA15.setEntity(new UrlEncodedFormEntity(nvPairs, "UTF-8"));
                                SetSessionID(postA15);
                                HttpResponse httpResponse = mHttpClient.execute(postA15);
                                if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                                    //Server response
                                    InputStream inputStream = httpResponse.getEntity().getContent();
                                    ret = changeInputStream(inputStream);
                                } else {
                                    //Server response
                                    ret += httpResponse.getStatusLine().getStatusCode();
                                }

                                m.obj = ret;
                                m.arg1 = RCODE_SUCCESS;
                            } catch (Exception e) {
                                m.obj = e.getLocalizedMessage();
                                m.arg1 = RCODE_FAIL;
                            }
                            break;
                        }

                        case TASK_KMREADTYPE_A16: {


                            HttpPost postA16 = new HttpPost(mBaseUri.buildUpon().toString() + "UpdateReadKmID");

                            try {
                                List<BasicNameValuePair> nvPairs = prepareHttpPara(b);
                                postA16.setEntity(new UrlEncodedFormEntity(nvPairs, "UTF-8"));
                                SetSessionID(postA16);
                                HttpResponse httpResponse = mHttpClient.execute(postA16);
                                if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                                    //Server response
                                    InputStream inputStream = httpResponse.getEntity().getContent();
                                    ret = changeInputStream(inputStream);
                                } else {
                                    //Server response
                                    ret += httpResponse.getStatusLine().getStatusCode();
                                }

                                m.obj = ret;
                                m.arg1 = RCODE_SUCCESS;
                            } catch (Exception e) {
                                m.obj = e.getLocalizedMessage();
                                m.arg1 = RCODE_FAIL;
                            }
                            break;
                        }
                        case TASK_KM_SEARCH: {
                            try {
                                String action = b.getString("action");
                                String strPage= b.getString("page");
                                String strSize= b.getString("size");
                                String strURL = "";
                                // getKM_Search stores either tags or word depending on the action,
                                // and this branch reads the matching key. A null action throws
                                // NullPointerException, which becomes RCODE_FAIL.
                                if(action.equals("search-by-tag")) {
                                    // Page and size go in raw, and only the tag or word text is
                                    // encoded. Page "2", size "10" and tags "a b" give
                                    // search-by-tag?page=2&size=10&tags=a%20b.
                                    strURL = "http://203.0.113.10:9090/km-api/v1/" + action + "?page=" + strPage + "&size=" + strSize + "&tags=" + Uri.encode(b.getString("tags"));
                                }//if
                                else {
                                    strURL = "http://203.0.113.10:9090/km-api/v1/" + action + "?page=" + strPage + "&size=" + strSize + "&word=" + Uri.encode(b.getString("word"));
                                }//else
                                //Server response
                                Log.d("strURL",strURL);
                                String strResponse = httpGETPopMsg(strURL);
                                if(strResponse != null)
                                    Log.d("APIClient", strResponse);

                                m.obj = strResponse;
                                m.arg1 = RCODE_SUCCESS;
                            }catch (Exception e){
                                m.obj = e.getLocalizedMessage();
                                m.arg1 = RCODE_FAIL;
                            }//catch
                            break;
                        }//TASK_KM_SEARCH
                        case TASK_KM_CONTENT:{
                            try {

                                // The article id is appended without encoding: id 15 requests
                                // article/15.
                                String strURL = "http://203.0.113.10:9090/km-api/v1/article/"+b.getString("id");

                                //Server response
                                String strResponse = httpGETPopMsg(strURL);
                                if(strResponse != null)
                                    Log.d("APIClient", strResponse);

                                m.obj = strResponse;
                                m.arg1 = RCODE_SUCCESS;
                            }catch (Exception e){
                                m.obj = e.getLocalizedMessage();
                                m.arg1 = RCODE_FAIL;
                            }//catch
                            break;
                        }//TASK_KM_CONTENT

                        // The reply's obj is left as the caller set it; only arg1 is set.
                        case ManagerDefine.Msg_ImageFinish:
                            // answered right away without a network call
                            m.arg1 = RCODE_SUCCESS;
                            break;

                        case TASK_GETWEBKEY_A18: {


                            HttpPost postA18 = new HttpPost(mBaseUri.buildUpon().toString() + "GetWebKey");

                            try {
                                List<BasicNameValuePair> nvPairs = prepareHttpPara(b);
                                postA18.setEntity(new UrlEncodedFormEntity(nvPairs, "UTF-8"));
                                SetSessionID(postA18);
                                HttpResponse httpResponse = mHttpClient.execute(postA18);
                                if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                                    //Server response
                                    InputStream inputStream = httpResponse.getEntity().getContent();
                                    ret = changeInputStream(inputStream);
                                } else {
                                    //Server response
                                    ret += httpResponse.getStatusLine().getStatusCode();
                                }

                                m.obj = ret;
                                m.arg1 = RCODE_SUCCESS;
                            } catch (Exception e) {
                                m.obj = e.getLocalizedMessage();
                                m.arg1 = RCODE_FAIL;
                            }
                            break;
                        }

                        case TASK_LOGINHOSPITAL_A19: {

                            // A second login path. Like A1 it posts without a cookie header, then
                            // replaces the cookies field and sessionID from the shared client's
                            // store.
                            HttpPost postA19 = new HttpPost(mBaseUri.buildUpon().toString() + "ProgressLogin");
                            try {
                                List<BasicNameValuePair> nvPairs = prepareHttpPara(b);
                                postA19.setEntity(new UrlEncodedFormEntity(nvPairs, "UTF-8"));
                                HttpResponse httpResponse = mHttpClient.execute(postA19);

                                // This overwrites any cookie list captured by an earlier A1 login,
                                // so later A-tasks carry the cookies from this login.
                                cookies = mHttpClient.getCookieStore().getCookies();

                                if(cookies.size() > 0){
                                    sessionID = cookies.get(0).getValue();

                                    Log.i("sessionID", "session cookie received");
                                    for(int i = 0; i < cookies.size(); i++){

                                    }
                                }

                                if(sessionID != null) {
                                    Log.i("sessionID", "session cookie set");
                                }

                                if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                                    //Server response
                                    InputStream inputStream = httpResponse.getEntity().getContent();
                                    ret = changeInputStream(inputStream);
                                } else {
                                    //Server response
                                    ret += httpResponse.getStatusLine().getStatusCode();
                                }
                                m.obj = ret;
                                m.arg1 = RCODE_SUCCESS;
                            } catch (Exception e) {
                                m.obj = e.getLocalizedMessage();
                                m.arg1 = RCODE_FAIL;
                            }
                            break;
                        }

                        case TASK_LOGOUT_PUBLIC_A20: {

                            HttpPost postA20 = new HttpPost(mBaseUri.buildUpon().toString() + "ProgressLogout");
                            try {
                                List<BasicNameValuePair> nvPairs = prepareHttpPara(b);
                                postA20.setEntity(new UrlEncodedFormEntity(nvPairs, "UTF-8"));
                                // Sends the current cookie header so the server can end the
                                // session. The local cookies field and sessionID are left as they
                                // are.
                                SetSessionID(postA20);
                                HttpResponse httpResponse = mHttpClient.execute(postA20);
                                if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                                    //Server response
                                    InputStream inputStream = httpResponse.getEntity().getContent();
                                    ret = changeInputStream(inputStream);
                                } else {
                                    //Server response
                                    ret += httpResponse.getStatusLine().getStatusCode();
                                }
                                m.obj = ret;
                                m.arg1 = RCODE_SUCCESS;
                            } catch (Exception e) {
                                m.obj = e.getLocalizedMessage();
                                m.arg1 = RCODE_FAIL;
                            }

                            break;
                        }



                    }

                    // A reply Message obtained without a target Handler has its obj and arg1
                    // filled in, but it is not delivered.
                    if (m.getTarget() != null) {
                        m.sendToTarget();
                    }
                }
            }
        };
    }

    /**
     * Sends a caller-built Message straight to the background handler. Its what must be one of the
     * task codes and its obj a reply Message, or handleMessage does nothing.
     */
    public void sendMSG(Message message) {
        mHandler.sendMessage(message);
    }

    /**
     * Each request method follows the same steps: obtainMessage sets what to the task code and obj
     * to the caller's reply m, the bundle carries the parameters, and sendToTarget queues it on
     * the background looper.
     */
    public void GetNewsList(Message m) {
        Message msg = mHandler.obtainMessage(TASK_GET_NEWS_LIST, m);
        Bundle b = new Bundle();

        msg.setData(b);
        msg.sendToTarget();
    }

    /**
     * The handler reads these two values by position, not by key, so this method must add exactly
     * id and message.
     */
    public void SendQuestion(Message m, String id, String question) {
        Message msg = mHandler.obtainMessage(TASK_SEND_QUESTION, m);
        Bundle b = new Bundle();
        b.putString("id", id);
        b.putString("message", question);

        msg.setData(b);
        msg.sendToTarget();
    }

    /**
     * The single id is the only value the handler reads, taking it as the first bundle entry.
     */
    public void GetMessageList(Message m, String id) {
        Message msg = mHandler.obtainMessage(TASK_GET_MESSAGE_LIST, m);
        Bundle b = new Bundle();
        b.putString("id", id);

        msg.setData(b);
        msg.sendToTarget();
    }


    /**
     * Copies every cookie in the cookies field into the persistent store. It needs cookies to be
     * set first by a login or by RestoreCookieStore; if cookies is null, the loop throws
     * NullPointerException.
     */
    public void setPersistentCookieStore(Context context) {

        if (myCookieStore == null)
            myCookieStore = new PersistentCookieStore(context);

        for(Cookie cookie : cookies){
            myCookieStore.addCookie(cookie);
        }

    }

    /**
     * Replaces the cookies field with the persisted list, so later SetSessionID calls send the
     * saved session without a new login. sessionID is not updated here.
     */
    public void RestoreCookieStore(Context context) {

        if (myCookieStore == null)
            myCookieStore = new PersistentCookieStore(context);

        cookies = myCookieStore.getCookies();

    }

    /**
     * Empties only the persistent store; the in-memory cookies field and sessionID keep their
     * values.
     */
    public void clearPersistentCookieStore(Context context) {
        if (myCookieStore == null)
            myCookieStore = new PersistentCookieStore(context);

        myCookieStore.clear();
    }

    /**
     * Queues the A1 login. Its response cookies become the session for the later A-tasks.
     */
    public void getLoginA1(Message m, String fid, String idtoken, String mobile, String token) {
        Message msg = mHandler.obtainMessage(TASK_LOGIN_A1, m);
        Bundle b = new Bundle();
        b.putString("fid", fid);
        b.putString("idtoken", idtoken);
        b.putString("mobile", mobile);
        b.putString("token", token);
        // The device type comes from ManagerDefine and is sent under the key "device". Other
        // methods use "devicetype", and each key is sent to the server exactly as written.
        b.putString("device", ManagerDefine.HEALTHY_PHONE_TYPE);

        msg.setData(b);
        msg.sendToTarget();
    }

    /**
     * Logout sends only the device type; the session itself travels in the Cookie header added by
     * the handler.
     */
    public void LogoutA2(Message m) {
        Message msg = mHandler.obtainMessage(TASK_LOGOUT_A2, m);

        Bundle b = new Bundle();
        b.putString("device", ManagerDefine.HEALTHY_PHONE_TYPE);
        msg.setData(b);
        msg.sendToTarget();
    }

    /**
     * Binding sends one field, idno.
     */
    public void getBindA3(Message m, String idno) {
        Message msg = mHandler.obtainMessage(TASK_BIND_A3, m);
        Bundle b = new Bundle();

        b.putString("idno", idno);

        msg.setData(b);
        msg.sendToTarget();
    }

    /**
     * All four profile values and the device type are sent as form fields. A null argument is
     * stored as a null bundle value and passed on to the form entity as it is.
     */
    public void getupdateprofileA4(Message m, String name, String birth, String sex, String email) {
        Message msg = mHandler.obtainMessage(TASK_UPDATEPROFILE_A4, m);
        Bundle b = new Bundle();
        b.putString("name", name);
        b.putString("birth", birth);
        b.putString("sex", sex);
        b.putString("email", email);
        b.putString("device", ManagerDefine.HEALTHY_PHONE_TYPE);

        msg.setData(b);
        msg.sendToTarget();
    }

    /**
     * Requests the profile of the logged-in session; the only field sent is the device type.
     */
    public void getprofileA5(Message m) {
        Message msg = mHandler.obtainMessage(TASK_PROFILE_A5, m);
        Bundle b = new Bundle();

        b.putString("device", ManagerDefine.HEALTHY_PHONE_TYPE);

        msg.setData(b);
        msg.sendToTarget();
    }

    /**
     * Like getprofileA5, this sends only the device type and relies on the session cookie.
     */
    public void getCheckhospitalA6(Message m) {
        Message msg = mHandler.obtainMessage(TASK_USERHOSPITAL_A6, m);
        Bundle b = new Bundle();

        b.putString("device", ManagerDefine.HEALTHY_PHONE_TYPE);

        msg.setData(b);
        msg.sendToTarget();
    }

    /**
     * Uses the key "devicetype", which is what the report, consult, KM and web-key tasks send,
     * unlike "device" in the login and profile calls.
     */
    public void getReportListA8(Message m) {
        Message msg = mHandler.obtainMessage(TASK_LISTREPORT_A8, m);
        Bundle b = new Bundle();
        b.putString("devicetype", ManagerDefine.HEALTHY_PHONE_TYPE);
        msg.setData(b);
        msg.sendToTarget();

    }

    /**
     * Sends the report id rid together with devicetype.
     */
    public void getReportInfoA9(Message m, String rid) {
        Message msg = mHandler.obtainMessage(TASK_REPORTINFO_A9, m);
        Bundle b = new Bundle();
        b.putString("rid", rid);
        b.putString("devicetype", ManagerDefine.HEALTHY_PHONE_TYPE);
        msg.setData(b);
        msg.sendToTarget();

    }

    /**
     * The reply shows whether the server still accepts the current cookie header.
     */
    public void checkisLoginA10(Message m) {
        Message msg = mHandler.obtainMessage(TASK_ISLOGIN_A10, m);
        Bundle b = new Bundle();
        b.putString("devicetype", ManagerDefine.HEALTHY_PHONE_TYPE);

        msg.setData(b);
        msg.sendToTarget();

    }

    /**
     * The empty bundle yields an empty form body, but the session cookie is still attached.
     */
    public void GetNewsListA11(Message m) {
        Message msg = mHandler.obtainMessage(TASK_NEWS_LIST_A11, m);
        Bundle b = new Bundle();

        msg.setData(b);
        msg.sendToTarget();
    }

    public void GetMessageListA12(Message m) {
        Message msg = mHandler.obtainMessage(TASK_LISTCONSULT_A12, m);
        Bundle b = new Bundle();

        b.putString("devicetype", ManagerDefine.HEALTHY_PHONE_TYPE);


        msg.setData(b);
        msg.sendToTarget();
    }

    /**
     * The question text goes out form-encoded under "message".
     */
    public void SendQuestionA13(Message m, String question) {
        Message msg = mHandler.obtainMessage(TASK_ADDMSG_A13, m);
        Bundle b = new Bundle();
        b.putString("message", question);
        b.putString("devicetype", ManagerDefine.HEALTHY_PHONE_TYPE);

        msg.setData(b);
        msg.sendToTarget();
    }

    public void GetKmUserIDA15(Message m) {
        Message msg = mHandler.obtainMessage(TASK_KMUSERID_A15, m);
        Bundle b = new Bundle();

        b.putString("devicetype", ManagerDefine.HEALTHY_PHONE_TYPE);


        msg.setData(b);
        msg.sendToTarget();
    }

    /**
     * The KM id is sent under the key "KMID".
     */
    public void SetKmIDReadA16(Message m, String KMID) {
        Message msg = mHandler.obtainMessage(TASK_KMREADTYPE_A16, m);
        Bundle b = new Bundle();
        b.putString("KMID", KMID);
        b.putString("devicetype", ManagerDefine.HEALTHY_PHONE_TYPE);

        msg.setData(b);
        msg.sendToTarget();
    }

    public void GetWebKeyA18(Message m) {
        Message msg = mHandler.obtainMessage(TASK_GETWEBKEY_A18, m);
        Bundle b = new Bundle();

        b.putString("devicetype", ManagerDefine.HEALTHY_PHONE_TYPE);


        msg.setData(b);
        msg.sendToTarget();
    }

    /**
     * Queues the A19 login with idno, mobile, token, device and verify. Like A1, it replaces the
     * stored cookies with those from the response.
     */
    public void getLoginHospitalA19(Message m, String idno, String mobile, String token, String verify) {
        Message msg = mHandler.obtainMessage(TASK_LOGINHOSPITAL_A19, m);
        Bundle b = new Bundle();
        b.putString("idno", idno);
        b.putString("mobile", mobile);
        b.putString("token", token);
        b.putString("device", ManagerDefine.HEALTHY_PHONE_TYPE);
        b.putString("verify", verify);
        msg.setData(b);
        msg.sendToTarget();
    }

    /**
     * Ends the session started by A19 and sends only the device type.
     */
    public void Logout_public_A20(Message m) {
        Message msg = mHandler.obtainMessage(TASK_LOGOUT_PUBLIC_A20, m);

        Bundle b = new Bundle();
        b.putString("device", ManagerDefine.HEALTHY_PHONE_TYPE);
        msg.setData(b);
        msg.sendToTarget();
    }



    /**
     * Page size is fixed at "10". The action string is placed directly in the URL path, and only
     * "search-by-tag" puts the content under "tags"; any other action puts it under "word".
     */
    public void GetKM_Search(Message m, String strContent, String strPage, String strAction) {
        Message msg = mHandler.obtainMessage(TASK_KM_SEARCH, m);
        Bundle b = new Bundle();
        b.putString("page", strPage);
        b.putString("size", "10");
        b.putString("action", strAction);
        if(strAction.equals("search-by-tag"))
            b.putString("tags", strContent);
        else
            b.putString("word", strContent);
        msg.setData(b);
        msg.sendToTarget();
    }

    /**
     * The id is appended unencoded to the article path by the handler.
     */
    public void GetKM_Content(Message m, String id) {
        Message msg = mHandler.obtainMessage(TASK_KM_CONTENT, m);
        Bundle b = new Bundle();
        b.putString("id", id);

        msg.setData(b);
        msg.sendToTarget();
    }



    /**
     * Uses the older JSON protocol. Account id, password, token and devicetype become JSON fields
     * of a POST to AppLogin on a fresh client, so no cookies are captured.
     */
    public void getLogin(Message m, String accNo, String psw, String app_token) {
        Message msg = mHandler.obtainMessage(TASK_GET_LOGIN, m);
        Bundle b = new Bundle();
        b.putString("id", accNo);
        b.putString("password", psw);
        b.putString("token", app_token);
        b.putString("devicetype", ManagerDefine.HEALTHY_PHONE_TYPE);

        msg.setData(b);
        msg.sendToTarget();
    }

    /**
     * Same as getLogin but with no password, posted to AppLoginEx.
     */
    public void getLoginEX(Message m, String accNo, String app_token) {

        Message msg = mHandler.obtainMessage(TASK_GET_LOGIN_EX, m);
        Bundle b = new Bundle();
        b.putString("id", accNo);
        b.putString("token", app_token);
        b.putString("devicetype", ManagerDefine.HEALTHY_PHONE_TYPE);

        msg.setData(b);
        msg.sendToTarget();
    }

    /**
     * The JSON body carries only the id.
     */
    public void getLogout(Message m, String id) {
        Message msg = mHandler.obtainMessage(TASK_GET_LOGOUT, m);
        Bundle b = new Bundle();

        b.putString("id", id);

        msg.setData(b);
        msg.sendToTarget();
    }

    /**
     * The handler treats "url" as the request base and appends barcodeStr directly after it, so
     * the url must already end where the barcode belongs.
     */
    public void getScheList(Message m, String barcodeStr, String url) {
        Message msg = mHandler.obtainMessage(TASK_GET_SCHE_LIST, m);
        Bundle b = new Bundle();

        b.putString("barcodeStr", barcodeStr);
        b.putString("url", url);

        msg.setData(b);
        msg.sendToTarget();
    }

    /**
     * Same bundle layout as getScheList. The handler appends "GetAllCheckItem?" and the barcode to
     * the url.
     */
    public void getCheckItemList(Message m, String barcodeStr, String url) {
        Message msg = mHandler.obtainMessage(TASK_GET_CHECKITEM_LIST, m);
        Bundle b = new Bundle();


        b.putString("barcodeStr", barcodeStr);
        b.putString("url", url);

        msg.setData(b);
        msg.sendToTarget();
    }


    /**
     * Uses mBaseUri as the url, so the request goes to AppQueryAccno under the main API path.
     */
    public void getAccNo(Message m, String barcode) {

        Message msg = mHandler.obtainMessage(TASK_GET_ACCNO_LIST, m);
        Bundle b = new Bundle();
        b.putString("barcode", barcode);
        b.putString("url", mBaseUri.toString());

        msg.setData(b);
        msg.sendToTarget();
    }

    /**
     * Lets the caller choose the base url. It should end with a slash, because "AppQueryAccno" is
     * concatenated directly after it.
     */
    public void getAccNo(Message m, String barcode, String url) {

        Message msg = mHandler.obtainMessage(TASK_GET_ACCNO_LIST, m);
        Bundle b = new Bundle();
        b.putString("barcode", barcode);
        b.putString("url", url);

        msg.setData(b);
        msg.sendToTarget();
    }

    /**
     * The handler turns id and url into url + "AppQueryReport?" + id.
     */
    public void getReport(Message m, String id, String url) {

        Message msg = mHandler.obtainMessage(TASK_GET_REPORT_LIST, m);
        Bundle b = new Bundle();
        b.putString("id", id);
        b.putString("url", url);
        msg.setData(b);
        msg.sendToTarget();
    }

    public void getRegister(Message m, String accNo, String password, String name, String sex, String birth, String sogi) {

        Message msg = mHandler.obtainMessage(TASK_GET_REGISTER, m);
        Bundle b = new Bundle();
        b.putString("id", accNo);
        b.putString("password", password);
        // The name is Base64-encoded from its bytes in the platform default charset, using
        // Base64.DEFAULT, which adds line breaks and a trailing newline to the text. The other
        // fields are sent as given.
        b.putString("name", Base64.encodeToString(name.getBytes(), Base64.DEFAULT));
        b.putString("sex", sex);

        b.putString("birthday", birth);
        b.putString("sogi", sogi);
        msg.setData(b);
        msg.sendToTarget();
    }


    /**
     * Runs a GET with the cookie header from the cookies field and returns the body as a string.
     * Unlike the POST tasks, a non-200 status throws an IOException carrying the status line, so
     * GET-based cases report RCODE_FAIL.
     */
    protected String httpGETPopMsg(String url) throws IOException {// HttpGet GET request
        HttpGet exeGet = new HttpGet(url);

        // The cookie header is added before the client is chosen, so each GET carries the session
        // from the last login or restore.
        SetSessionID(exeGet);

        String resultNews = null;
        HttpResponse response;
        try {
            // This local variable shadows the mHttpClient field, so the GET runs on the client
            // returned here, not the shared instance used by the A-tasks.
            DefaultHttpClient mHttpClient = MySSLSocketFactory.createMyHttpClient();
            response = mHttpClient.execute(exeGet);
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                HttpEntity resEntity = response.getEntity();// Get entity return results
                resultNews = EntityUtils.toString(resEntity);// The results into a string
            } else {
                // A 404 reply, for example, becomes an IOException whose message is the full
                // status line; the handler passes that message on as obj.
                throw new IOException(response.getStatusLine().toString());
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
        return resultNews;
    }


    // 使用平台預設的證書檢查
    private static void installDefaultTlsContext() {
        // Install a TLS context backed by the platform's default trust managers
        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            // Null key and trust managers make SSLContext use the platform defaults. The resulting
            // factory becomes the default for every later HttpsURLConnection in the process.
            sc.init(null, null, new SecureRandom());
            HttpsURLConnection
                    .setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Builds one form pair per bundle key in key iteration order. Values are read with getString,
     * so a non-String bundle value comes out as null.
     */
    private List<BasicNameValuePair> prepareHttpPara(Bundle b) {
        List<BasicNameValuePair> result = new ArrayList<BasicNameValuePair>();
        for (String key : b.keySet()) {
            BasicNameValuePair h = new BasicNameValuePair(key, b.getString(key));
            result.add(h);
        }
        return result;
    }

    /**
     * Same pairs as prepareHttpPara, wrapped in a UTF-8 form entity. If the encoding is
     * unsupported, it returns null instead of throwing.
     */
    private UrlEncodedFormEntity prepareHttpEntity(Bundle b) {

        List<BasicNameValuePair> result = new ArrayList<BasicNameValuePair>();
        for (String key : b.keySet()) {
            BasicNameValuePair h = new BasicNameValuePair(key, b.getString(key));
            result.add(h);
        }

        UrlEncodedFormEntity strEntity = null;
        try {
            strEntity = new UrlEncodedFormEntity(result, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return strEntity;
        }
        return strEntity;
    }

    private UrlEncodedFormEntity prepareHttpEntity3(Bundle b) {

        List<BasicNameValuePair> result = new ArrayList<BasicNameValuePair>();

        for (String key : b.keySet()) {
            // Keys f0 to f15 are all renamed to the repeated field "filter[]". With f0="a", f1="b"
            // and page="1", the body carries filter[]=a, filter[]=b and page=1 in key iteration
            // order. A key such as f16 keeps its own name.
            if ( key.equals("f0")
                    || key.equals("f1")
                    || key.equals("f2")
                    || key.equals("f3")
                    || key.equals("f4")
                    || key.equals("f5")
                    || key.equals("f6")
                    || key.equals("f7")
                    || key.equals("f8")
                    || key.equals("f9")
                    || key.equals("f10")
                    || key.equals("f11")
                    || key.equals("f12")
                    || key.equals("f13")
                    || key.equals("f14")
                    || key.equals("f15")) {
                BasicNameValuePair h = new BasicNameValuePair("filter[]", b.getString(key));
                result.add(h);
            } else {
                BasicNameValuePair h = new BasicNameValuePair(key, b.getString(key));
                result.add(h);
            }
        }

        UrlEncodedFormEntity strEntity = null;
        try {
            strEntity = new UrlEncodedFormEntity(result, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Returns null on an unsupported encoding, as in prepareHttpEntity.
            return strEntity;
        }
        return strEntity;
    }

    /**
     * For GETs, the header is joined with "; " through cookieHeader. A non-null but empty list
     * adds a Cookie header with an empty value.
     */
    public void SetSessionID(HttpGet httpGet){
        if(cookies != null){
            httpGet.addHeader("Cookie", cookieHeader(cookies));
        }
    }

    /**
     * For POSTs, the header is built as name=value; for each cookie, with a trailing semicolon:
     * a=1 and b=2 give "a=1;b=2;".
     */
    public void SetSessionID(HttpPost httpPost){
        if(cookies != null){

            String cookieStr = "";

            for(int i = 0; i < cookies.size(); i++){

                cookieStr += cookies.get(i).getName() + "="+cookies.get(i).getValue() +";";
            }
            httpPost.addHeader("Cookie", cookieStr);
        }
    }

    /**
     * Returns the cookies in the same format as the POST header, or an empty string when no cookie
     * list is set.
     */
    public String GetCookie(){
        String strCookie = "";
        if(cookies != null){
            for(int i = 0; i < cookies.size(); i++){

                strCookie += cookies.get(i).getName() + "="+cookies.get(i).getValue() +";";
            }

        }
        return strCookie ;
    }


}
