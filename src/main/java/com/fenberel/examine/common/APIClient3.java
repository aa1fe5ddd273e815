/*
 * Runs app requests on a background HandlerThread. Every request method except checkisLoginA10
 * wraps the caller's reply Message inside a new Message. That new Message carries a task code in
 * what and the form fields in a Bundle. handleMessage switches on the code, sets arg1 to
 * RCODE_SUCCESS or RCODE_FAIL and may set obj, then sends the caller's Message back to the
 * caller's own Handler. Only the login-check task and ManagerDefine.Msg_ImageFinish have cases
 * here. The single instance from getInstance also holds session cookies, a persistent cookie store
 * and a stack of open activities, along with TLS helpers, cookie-header builders, escape
 * converters and Bundle-to-form and Bundle-to-JSON converters.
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
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import cz.msebera.android.httpclient.Header;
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
import cz.msebera.android.httpclient.impl.client.BasicResponseHandler;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.impl.conn.tsccm.ThreadSafeClientConnManager;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import cz.msebera.android.httpclient.params.BasicHttpParams;
import cz.msebera.android.httpclient.params.HttpProtocolParams;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONObject;

// 說明 ： 網路通用類別

public class APIClient3
{
    /**
     * Result codes that handleMessage writes into the reply Message's arg1.
     */
    public static final int RCODE_FAIL = -1;
    public static final int RCODE_SUCCESS = 0;
    public static final String TYPE_GET = "GET";
    public static final String TYPE_POST = "POST";

    /**
     * Task codes travel in Message.what and select the case in handleMessage. The values here, 1
     * to 11 and 901 to 951, are all distinct, so a new code must avoid them and also avoid
     * ManagerDefine.Msg_ImageFinish.
     */
    private static final int TASK_GET_LOGIN = 1;

    private static final int TASK_GET_LOGIN_EX = 2;

    private static final int TASK_GET_SCHE_LIST = 3;
    private static final int TASK_GET_LOGOUT = 4;
    private static final int TASK_GET_ACCNO_LIST = 5;
    private static final int TASK_GET_REPORT_LIST = 6;
    private static final int TASK_GET_MESSAGE_LIST = 9;
    private static final int TASK_GET_NEWS_LIST = 10;
    private static final int TASK_GET_CHECKITEM_LIST = 11;

    private static final int TASK_GET_REGISTER = 7;

    private static final int TASK_SEND_QUESTION = 8;

    private static final int TASK_LOGIN_A1 = 901;//登入
    private static final int TASK_LOGOUT_A2 = 902;//登出
    private static final int TASK_BIND_A3 = 903;//綁定
    private static final int TASK_UPDATEPROFILE_A4 = 904;//更新profile
    private static final int TASK_PROFILE_A5 = 905;//profile
    private static final int TASK_USERHOSPITAL_A6 = 906;//目前可查詢帳號
    private static final int TASK_LISTREPORT_A8 = 908;//檢驗報告list
    private static final int TASK_REPORTINFO_A9 = 909;//檢驗報告資訊
    private static final int TASK_ISLOGIN_A10 = 910;//是否已登入
    private static final int TASK_NEWS_LIST_A11 = 911;// 取得最新消息列表
    private static final int TASK_LISTCONSULT_A12 = 912;//檢驗報告諮詢資訊
    private static final int TASK_ADDMSG_A13 = 913;//新增諮詢訊息
    private static final int TASK_KMUSERID_A15 = 915;//取得醫學知識資料庫Token
    private static final int TASK_KMREADTYPE_A16 = 916;//紀錄已讀之資料庫分頁內容
    private static final int TASK_GETWEBKEY_A18 = 918;//取得websso KEY
    private static final int TASK_LOGINHOSPITAL_A19 = 919;//跳轉醫院登入
    private static final int TASK_LOGOUT_PUBLIC_A20 = 920;//登出
    private static final int TASK_KM_SEARCH = 950;//搜尋相關demend 項目
    private static final int TASK_KM_CONTENT = 951;//取得問題說明

    public static String sessionID; // session id
    /**
     * mHandler is static but assigned in the constructor, so it is set once the single instance
     * exists.
     */
    private static APIClient3 mInstance;
    private static Handler mHandler;
    /**
     * Written by the login-check callbacks on the handler thread and read right after post
     * returns. It holds the last HTTP status or retry count as text.
     */
    public String m_strResult = "";
    /**
     * Session cookies read by SetSessionID, GetCookie and setPersistentCookieStore. It stays null
     * until RestoreCookieStore or other code assigns it.
     */
    public List<Cookie> cookies = null;
    protected HttpResponse response;
    protected HttpEntity entity;
    /**
     * SyncHttpClient blocks in post until the response is handled and runs the callbacks on the
     * calling thread. That is why the login-check case can read m_strResult right after post
     * returns.
     */
    protected AsyncHttpClient mHttpClient = new SyncHttpClient();
    private final BasicResponseHandler mResponseHandler = new BasicResponseHandler();
    /**
     * The base ends with a slash, so an endpoint name is appended directly, e.g. base + "isLogin".
     */
    private final Uri mBaseUri = Uri.parse("https://health-service.example/service/api/");
    private final Uri mBaseUri2 = Uri.parse("https://health-service.example/service/api");
    public Cookie session = null;
    /**
     * Filled by AddActivity and emptied by ClearALLActivity. Vector synchronizes single add and
     * get calls.
     */
    public Vector<BaseActivity> activityVec = new Vector<BaseActivity>();
    /**
     * Created on first use by any of the three cookie-store methods that take a Context.
     * handleMessage attaches it to mHttpClient as it stands.
     */
    public PersistentCookieStore myCookieStore = null;

    /**
     * Looks up the platform default verifier on every call and returns its verdict, so a later
     * change to the default is picked up.
     */
    static final HostnameVerifier DELEGATING_VERIFIER = new HostnameVerifier() {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
    };

    /**
     * Each check builds a fresh platform trust manager, so validation follows the system trust
     * store. A CertificateException from that lookup propagates and fails the check.
     */
    final X509TrustManager delegatingTrustManager = new X509TrustManager() {
        @Override
        public void checkClientTrusted(X509Certificate[] x509Certificates, String s) throws java.security.cert.CertificateException {
            platformTrustManager().checkClientTrusted(x509Certificates, s);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] x509Certificates, String s) throws java.security.cert.CertificateException {
            platformTrustManager().checkServerTrusted(x509Certificates, s);
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            // getAcceptedIssuers cannot throw a checked exception, so a lookup failure yields an
            // empty issuer list.
            try {
                return platformTrustManager().getAcceptedIssuers();
            } catch (CertificateException e) {
                return new X509Certificate[0];
            }
        }
    };

    /**
     * Initializing with a null KeyStore loads the platform's default trust anchors, and the first
     * X509TrustManager found is returned. Lookup errors are wrapped in CertificateException, so
     * callers handle one exception type.
     */
    private static X509TrustManager platformTrustManager() throws CertificateException {
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            for (TrustManager tm : tmf.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    return (X509TrustManager) tm;
                }
            }
        } catch (NoSuchAlgorithmException e) {
            throw new CertificateException(e);
        } catch (KeyStoreException e) {
            throw new CertificateException(e);
        }
        // Reached only when the factory offers no X509TrustManager.
        throw new CertificateException("No X509TrustManager available");
    }

    /**
     * Starts a background-priority HandlerThread and binds mHandler to its Looper. Every queued
     * task therefore runs off the main thread, one at a time, in arrival order.
     */
    private APIClient3()
    {
        HandlerThread handlerThread = new HandlerThread("APIClient", Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();

        mHandler = new Handler(handlerThread.getLooper())
        {
            @Override
            public void handleMessage(Message msg)
            {

                // The queued message's obj carries the caller's own Message, which becomes the
                // reply. A message whose obj is null is ignored and gets no reply.
                Message callerMessage = (Message) msg.obj;
                if (callerMessage != null)
                {
                    Bundle data = msg.getData();
                    int requestTask = msg.what;
                    switch (requestTask)
                    {

                        case TASK_ISLOGIN_A10:
                        {
                            try
                            {
                                // Form fields sent with the login-check post.
                                RequestParams rpar=new RequestParams();
                                rpar.put("key","value");
                                rpar.put("more","data");

                                // myCookieStore stays null until one of the Context-taking cookie
                                // methods has run, so persisted cookies go out only after that.
                                mHttpClient.setCookieStore(myCookieStore);
                                // Because mHttpClient is a SyncHttpClient, this call returns only
                                // after the callbacks below have run on this thread.
                                mHttpClient.post(mBaseUri.buildUpon().toString()+"isLogin",rpar,new AsyncHttpResponseHandler() {
                                    @Override
                                    public void onStart() {
                                    }

                                    @Override
                                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody)
                                    {
                                       // Stored as text, e.g. status 200 gives "200". The body is
                                       // only logged, never returned.
                                       m_strResult = statusCode+"";
                                        if (statusCode == HttpStatus.SC_OK) {
                                            Log.d("APIClient A10",new String(responseBody));
                                        }
                                    }

                                    @Override
                                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                        m_strResult = statusCode+"";
                                    }

                                    @Override
                                    public void onRetry(int retryNo) {
                                        // A later onSuccess or onFailure overwrites this retry
                                        // number.
                                        m_strResult = retryNo+"";
                                    }
                                });

                                // arg1 is RCODE_SUCCESS whenever post returns without throwing,
                                // even for a non-200 status. The caller must inspect obj, the
                                // status text, to tell outcomes apart.
                                callerMessage.obj=m_strResult;
                                callerMessage.arg1 = RCODE_SUCCESS;
                            } catch (Exception e)
                            {
                                // getLocalizedMessage can return null, so obj may be null on this
                                // path.
                                callerMessage.obj = e.getLocalizedMessage();
                                callerMessage.arg1 = RCODE_FAIL;
                            }

                            break;
                        }

                        // Sets arg1 to RCODE_SUCCESS and leaves obj unchanged.
                        case ManagerDefine.Msg_ImageFinish:
                            callerMessage.arg1 = RCODE_SUCCESS;
                            break;
                        default:
                            callerMessage.arg1 = RCODE_FAIL;
                            break;
                    }
                    // Every task sends the caller's Message back, including codes with no case,
                    // which return RCODE_FAIL with obj as the caller set it. A Message with no
                    // target is dropped without a reply.
                    if (callerMessage.getTarget() != null)
                        callerMessage.sendToTarget();
                }
            }
        };
    }



    /**
     * Not synchronized. The first call creates the instance and starts the worker thread.
     */
    public static APIClient3 getInstance() {
        if (mInstance == null) {
            mInstance = new APIClient3();
        }
        return mInstance;
    }

    public void AddActivity(BaseActivity b) {
        activityVec.add(b);
    }

    /**
     * The index size-1-i walks from the end: with three activities it finishes indexes 2, 1, 0,
     * newest first. The loop itself removes nothing, so clear empties the list afterwards.
     */
    public void ClearALLActivity() {
        for (int i = 0; i < activityVec.size(); i++) {
            activityVec.get(activityVec.size()-1-i).finish();
        }
        activityVec.clear();
    }

    /**
     * Posts the message as is. handleMessage treats its obj as the reply Message, so obj must be a
     * Message with a target for a reply to arrive, and what selects the task.
     */
    public void sendMSG(Message msg) {
        mHandler.sendMessage(msg);
    }


    /**
     * Pattern shared by the request methods below. obtainMessage binds the new message to mHandler
     * and stores the caller's message as obj, and the Bundle carries the fields. The caller's
     * message returns through its own target once handleMessage has run.
     */
    public void SendQuestion(Message message, String departmentID, String question) {
        Message callerMessage = mHandler.obtainMessage(TASK_SEND_QUESTION, message);
        Bundle parameter = new Bundle();
        parameter.putString("id", departmentID);
        parameter.putString("message", question);
        callerMessage.setData(parameter);
        callerMessage.sendToTarget();
    }


    public void GetMessageList(Message message, String id) {
        Message callerMessage = mHandler.obtainMessage(TASK_GET_MESSAGE_LIST, message);
        Bundle parameter = new Bundle();
        parameter.putString("id", id);
        callerMessage.setData(parameter);
        callerMessage.sendToTarget();
    }

    /**
     * cookies must be non-null, since a for-each over null throws NullPointerException. Each
     * cookie is copied into the store, which keeps it across app restarts.
     */
    public void setPersistentCookieStore(Context con) {
        if (myCookieStore == null) {
            myCookieStore = new PersistentCookieStore(con);
        }
        for (Cookie c : cookies) {
            myCookieStore.addCookie(c);
        }
    }

    /**
     * Loads the saved cookies into cookies, so SetSessionID and GetCookie send the earlier session
     * after a restart.
     */
    public void RestoreCookieStore(Context con) {
        if (myCookieStore == null) {
            myCookieStore = new PersistentCookieStore(con);
        }
        cookies = myCookieStore.getCookies();
    }

    /**
     * Empties the saved store; the in-memory cookies list is left as it was.
     */
    public void clearPersistentCookieStore(Context con) {
        if (myCookieStore == null) {
            myCookieStore = new PersistentCookieStore(con);
        }
        myCookieStore.clear();
    }

    /**
     * Sends an empty Bundle, so the task code alone identifies the request.
     */
    public void GetNewsList(Message message) {
        Message callerMessage = mHandler.obtainMessage(TASK_GET_NEWS_LIST, message);
        Bundle parameter = new Bundle();
        callerMessage.setData(parameter);
        callerMessage.sendToTarget();
    }


/**
 * Each key is added to the list twice with the same value. JSONObject.put replaces the value for
 * an existing name, so the result has one entry per key. A non-String value reads as null via
 * getString, and put with null removes the name, so such keys are left out.
 */
public JSONObject PrepareHttpPostJsonParamaters(Bundle parameter){
    JSONObject conf = new JSONObject();
    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
    for (String s : parameter.keySet()) {
        nameValuePairs.add(new BasicNameValuePair(s, parameter.getString(s)));
        String content = parameter.getString(s);
        nameValuePairs.add(new BasicNameValuePair(s, content));
    }
        // Any exception from put is swallowed, leaving the entries added before it.
        try{
            for(int i = 0;i<nameValuePairs.size();i++){
                conf.put(nameValuePairs.get(i).getName(),nameValuePairs.get(i).getValue());
            }
        }
        catch(Exception e)
        {}

    return conf;
}


    // Http client 物件建立與初始化
    public static DefaultHttpClient getNewHttpClient(KeyStore truststore) {
        // Registers plain http on port 80 and https on 443 through MySSLSocketFactory built from
        // the given trust store. It uses HTTP/1.1 and a UTF-8 content charset behind a thread-safe
        // connection manager, so one client can serve many threads. If any step throws, a default
        // client without these settings is returned instead.
        try {
            MySSLSocketFactory msf = new MySSLSocketFactory(truststore);

            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", PlainSocketFactory
                    .getSocketFactory(), 80));
            registry.register(new Scheme("https", msf, 443));
            BasicHttpParams httpParams = new BasicHttpParams();
            HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(httpParams, "UTF-8");

            ThreadSafeClientConnManager connManager = new ThreadSafeClientConnManager(
                    httpParams, registry);

            return new DefaultHttpClient(connManager, httpParams);
        } catch (Exception e) {
            return new DefaultHttpClient();
        }
    }

    public static String unicode2String(String unicodeStr) {

        StringBuffer sb = new StringBuffer();
        String str[] = unicodeStr.split("\\\\u");

        for (int i = 1; i < str.length; i++) {
            sb.append((char) Integer.parseInt(str[i], 16));
        }
        return sb.toString();
    }

    public static String string2Unicode(String string) {

        StringBuffer unicode = new StringBuffer();
        for (int i = 0; i < string.length(); i++) {
            // 取出每一个字符
            char c = string.charAt(i);
            // 转换为unicode
            unicode.append("\\u" + Integer.toHexString(c));
        }
        return unicode.toString();
    }

    // 轉換 InputStream to String
    public String changeInputStream(InputStream inputStream) {
        // Copies the stream in 1024-byte chunks until read returns -1, then decodes all bytes at
        // once as UTF-8, so a multibyte character split across chunks still decodes correctly. A
        // null stream or an IOException yields an empty string, and the stream is not closed here.
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len = 0;
        if (inputStream != null) {
            try {
                while (true) {
                    len = inputStream.read(buffer);
                    if (len == -1) {
                        return new String(outputStream.toByteArray(), "utf-8");
                    }
                    outputStream.write(buffer, 0, len);
                }
            } catch (IOException e) {
                e.printStackTrace();
                Log.e("text", "Http_Client.changeInputStream.IOException=" + e.toString());

            }
        }
        return "";
    }

    // 組成 Cookie 標頭字串
    private String cookieHeader(List<Cookie> cookieList) {
        // Joins pairs as name=value separated by "; ", e.g. "a=1; b=2", with no trailing
        // separator. An empty list gives "".
        StringBuilder header = new StringBuilder();
        int size = cookieList.size();
        for (int i = 0; i < size; i++) {
            if (i > 0) {
                header.append("; ");
            }
            Cookie cookie = cookieList.get(i);
            header.append(cookie.getName()).append('=').append(cookie.getValue());
        }
        return header.toString();
    }

    /**
     * Adds no header when cookies is null.
     */
    public void SetSessionID(HttpGet httpGet) {
        if (cookies != null) {
            // All cookies go out in a single Cookie header.
            httpGet.addHeader("Cookie", cookieHeader(cookies));
        }
    }
    /**
     * Unlike the HttpGet overload, each pair ends with ";" and no space, e.g. "a=1;b=2;". No
     * header is added when cookies is null.
     */
    public void SetSessionID(HttpPost post) {
        if (cookies != null) {
            String cookiestr="";
            for (int i = 0; i < cookies.size(); i++) {
                cookiestr=cookiestr+cookies.get(i).getName()+'='+
                        cookies.get(i).getValue()+';';
            }
            post.addHeader("Cookie", cookiestr);
        }
    }

    /**
     * Same format as the HttpPost header, "a=1;b=2;". It returns "" when cookies is null or empty.
     */
    public String GetCookie() {
        String cookieStr = "";
        if (cookies != null) {
            for (int i = 0; i < cookies.size(); i++) {
                cookieStr = cookieStr + cookies.get(i).getName() + '='+
                        cookies.get(i).getValue() + ';';
            }
        }
        return cookieStr;
    }


    /**
     * devicetype always comes from ManagerDefine.HEALTHY_PHONE_TYPE, not from the caller.
     */
    public void getLogin(Message message, String id, String password, String token)
    {
        Message callerMessage = mHandler.obtainMessage(TASK_GET_LOGIN, message);
        Bundle parameter = new Bundle();
        parameter.putString("id", id);
        parameter.putString("password", password);
        parameter.putString("token", token);
        parameter.putString("devicetype", ManagerDefine.HEALTHY_PHONE_TYPE);
        callerMessage.setData(parameter);
        callerMessage.sendToTarget();
    }

    public void getLoginEX(Message message, String id, String token)
    {
        Message callerMessage = mHandler.obtainMessage(TASK_GET_LOGIN_EX, message);
        Bundle parameter = new Bundle();
        parameter.putString("id", id);
        parameter.putString("token", token);
        parameter.putString("devicetype", ManagerDefine.HEALTHY_PHONE_TYPE);
        callerMessage.setData(parameter);
        callerMessage.sendToTarget();
    }

    /**
     * Uses the field name "device", as getLoginA1, A4, A5, A6, A19 and A20 do. getLogin,
     * getLoginEX, A8, A9, A12, A13, A15, A16 and A18 send "devicetype" instead.
     */
    public void LogoutA2(Message message)
    {
        Message callerMessage = mHandler.obtainMessage(TASK_LOGOUT_A2, message);
        Bundle parameter = new Bundle();
        parameter.putString("device", ManagerDefine.HEALTHY_PHONE_TYPE);
        callerMessage.setData(parameter);
        callerMessage.sendToTarget();
    }
    public void getLoginA1(Message message, String fid, String idtoken, String mobile,String token)
    {
        Message callerMessage = mHandler.obtainMessage(TASK_LOGIN_A1, message);
        Bundle parameter = new Bundle();
        parameter.putString("fid", fid);
        parameter.putString("idtoken", idtoken);
        parameter.putString("mobile", mobile);
        parameter.putString("token", token);
        parameter.putString("device", ManagerDefine.HEALTHY_PHONE_TYPE);
        callerMessage.setData(parameter);
        callerMessage.sendToTarget();
    }


    /**
     * Sends only idno, with no device field.
     */
    public void getBindA3(Message message, String idno)
    {
        Message callerMessage = mHandler.obtainMessage(TASK_BIND_A3, message);
        Bundle parameter = new Bundle();
        parameter.putString("idno", idno);
        callerMessage.setData(parameter);
        callerMessage.sendToTarget();
    }

    public void getupdateprofileA4(Message message, String name, String birth, String sex, String email)
    {
        Message callerMessage = mHandler.obtainMessage(TASK_UPDATEPROFILE_A4, message);
        Bundle parameter = new Bundle();
        parameter.putString("name", name);
        parameter.putString("birth", birth);
        parameter.putString("sex", sex);
        parameter.putString("email", email);
        parameter.putString("device", ManagerDefine.HEALTHY_PHONE_TYPE);
        callerMessage.setData(parameter);
        callerMessage.sendToTarget();
    }

    public void getprofileA5(Message message)
    {
        Message callerMessage = mHandler.obtainMessage(TASK_PROFILE_A5, message);
        Bundle parameter = new Bundle();
        parameter.putString("device", ManagerDefine.HEALTHY_PHONE_TYPE);
        callerMessage.setData(parameter);
        callerMessage.sendToTarget();
    }

    public void getCheckhospitalA6(Message message)
    {
        Message callerMessage = mHandler.obtainMessage(TASK_USERHOSPITAL_A6, message);
        Bundle parameter = new Bundle();
        parameter.putString("device", ManagerDefine.HEALTHY_PHONE_TYPE);
        callerMessage.setData(parameter);
        callerMessage.sendToTarget();
    }

    public void getReportListA8(Message message)
    {
        Message callerMessage = mHandler.obtainMessage(TASK_LISTREPORT_A8, message);
        Bundle parameter = new Bundle();
        parameter.putString("devicetype", ManagerDefine.HEALTHY_PHONE_TYPE);
        callerMessage.setData(parameter);
        callerMessage.sendToTarget();
    }

    public void getReportInfoA9(Message message,String rid)
    {
        Message callerMessage = mHandler.obtainMessage(TASK_REPORTINFO_A9, message);
        Bundle parameter = new Bundle();
        parameter.putString("rid", rid);
        parameter.putString("devicetype", ManagerDefine.HEALTHY_PHONE_TYPE);
        callerMessage.setData(parameter);
        callerMessage.sendToTarget();
    }

    /**
     * Builds a TLS context that trusts only the certificate read from the app asset, posts to the
     * isLogin endpoint with HttpsURLConnection, and logs the body. All of this runs on the calling
     * thread, and Android rejects network access on the main thread.
     */
    public void checkisLoginA10(final Context context,Message message)
    {

            {
                KeyStore localTrustStore = null;
                try
                {
                    localTrustStore = KeyStore.getInstance(KeyStore.getDefaultType());
                }
                catch (KeyStoreException e)
                {
                    e.printStackTrace();
                }
                // Returns quietly if no keystore of the default type is available.
                if(localTrustStore==null)
                    return;

                SSLContext sslContext = null;
                {
                    InputStream in = null; // 证书流
                    try
                    {
                        in = context.getAssets().open("h2u.cer");
                        CertificateFactory cf = CertificateFactory.getInstance("X.509");
                        Certificate ca = cf.generateCertificate(new BufferedInputStream(in));
                        // load(null, null) creates an empty store, so the asset certificate
                        // becomes the only trust anchor.
                        localTrustStore.load(null, null);
                        localTrustStore.setCertificateEntry("ca", ca);
                        String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
                        TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
                        tmf.init(localTrustStore);
                        sslContext = SSLContext.getInstance("TLS");
                        // Null key managers and a null random source mean no client certificate
                        // and the default SecureRandom.
                        sslContext.init(null, tmf.getTrustManagers(), null);
                    }
                    catch (NoSuchAlgorithmException e)
                    {
                        e.printStackTrace();
                    }
                    catch (CertificateException e)
                    {
                        e.printStackTrace();
                    }
                    catch (KeyStoreException e)
                    {
                        e.printStackTrace();
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                    catch (KeyManagementException e)
                    {
                        e.printStackTrace();
                    }
                    finally
                    {
                        // The asset stream is closed on every path, including exceptions.
                        if (in != null)
                        {
                            try
                            {
                                in.close();
                            }
                            catch (IOException e) {}
                        }
                    }
                }

                URL url=null;
                try{
                    // Same endpoint URL as the handler's login-check post.
                    url=new URL(mBaseUri.buildUpon().toString() + "isLogin");
                }
                catch (MalformedURLException e) {
                    e.printStackTrace();
                }

                HttpsURLConnection con = null;
                try
                {
                    con = (HttpsURLConnection) url.openConnection();
                    // The custom socket factory replaces the default only for this connection.
                    con.setSSLSocketFactory(sslContext.getSocketFactory());
                    con.setRequestMethod("POST");
                    // getInputStream sends the request and throws IOException for an HTTP error
                    // status, which is caught below.
                    InputStream inStream = con.getInputStream();
                    if (inStream != null)
                    {
                        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
                        // Reads in 256-byte chunks and decodes only after all bytes arrive, so
                        // UTF-8 sequences split across chunks stay intact.
                        byte[] buffer = new byte[256];
                        int len = -1;
                        while ((len = inStream.read(buffer)) != -1)
                        {
                            outStream.write(buffer, 0, len);
                        }
                        inStream.close();
                        outStream.close();
                        Log.d("APIClient A10 utf8", new String(outStream.toByteArray(),"UTF-8").trim());
                    }
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
                finally
                {
                    // disconnect releases the connection on every path.
                    if (con != null)
                        con.disconnect();
                }
            }

    }

    /**
     * Like GetNewsList, it sends an empty Bundle.
     */
    public void GetNewsListA11(Message message)
    {
        Message callerMessage = mHandler.obtainMessage(TASK_NEWS_LIST_A11, message);
        Bundle parameter = new Bundle();
        callerMessage.setData(parameter);
        callerMessage.sendToTarget();
    }

    public void GetMessageListA12(Message message)
    {
        Message callerMessage = mHandler.obtainMessage(TASK_LISTCONSULT_A12, message);
        Bundle parameter = new Bundle();
        parameter.putString("devicetype", ManagerDefine.HEALTHY_PHONE_TYPE);
        callerMessage.setData(parameter);
        callerMessage.sendToTarget();
    }

    public void SendQuestionA13(Message message, String question) {
        Message callerMessage = mHandler.obtainMessage(TASK_ADDMSG_A13, message);
        Bundle parameter = new Bundle();
        parameter.putString("message", question);
        parameter.putString("devicetype", ManagerDefine.HEALTHY_PHONE_TYPE);
        callerMessage.setData(parameter);
        callerMessage.sendToTarget();
    }

    public void GetKmUserIDA15(Message message)
    {
        Message callerMessage = mHandler.obtainMessage(TASK_KMUSERID_A15, message);
        Bundle parameter = new Bundle();
        parameter.putString("devicetype", ManagerDefine.HEALTHY_PHONE_TYPE);
        callerMessage.setData(parameter);
        callerMessage.sendToTarget();
    }

    public void SetKmIDReadA16(Message message,String KMID)
    {
        Message callerMessage = mHandler.obtainMessage(TASK_KMREADTYPE_A16, message);
        Bundle parameter = new Bundle();
        parameter.putString("KMID", KMID);
        parameter.putString("devicetype", ManagerDefine.HEALTHY_PHONE_TYPE);
        callerMessage.setData(parameter);
        callerMessage.sendToTarget();
    }

    public void GetWebKeyA18(Message message)
    {
        Message callerMessage = mHandler.obtainMessage(TASK_GETWEBKEY_A18, message);
        Bundle parameter = new Bundle();
        parameter.putString("devicetype", ManagerDefine.HEALTHY_PHONE_TYPE);
        callerMessage.setData(parameter);
        callerMessage.sendToTarget();
    }

    public void getLoginHospitalA19(Message message,String idno,String mobile,String devicetoken,String verify)
    {
        Message callerMessage = mHandler.obtainMessage(TASK_LOGINHOSPITAL_A19, message);
        Bundle parameter = new Bundle();
        parameter.putString("idno",idno);
        parameter.putString("mobile", mobile);
        parameter.putString("token", devicetoken);
        parameter.putString("device", ManagerDefine.HEALTHY_PHONE_TYPE);
        parameter.putString("verify",verify);
        callerMessage.setData(parameter);
        callerMessage.sendToTarget();
    }

    public void Logout_public_A20(Message message)
    {
        Message callerMessage = mHandler.obtainMessage(TASK_LOGOUT_PUBLIC_A20, message);
        Bundle parameter = new Bundle();
        parameter.putString("device", ManagerDefine.HEALTHY_PHONE_TYPE);
        callerMessage.setData(parameter);
        callerMessage.sendToTarget();
    }

    public void GetKM_Search(Message message,String word,String page,String action)
    {
        Message callerMessage = mHandler.obtainMessage(TASK_KM_SEARCH, message);
        Bundle parameter = new Bundle();
        // action must be non-null. "search-by-tag" sends the term under "tags"; any other action
        // sends it under "word".
        if(action.equals("search-by-tag"))
            parameter.putString("tags", word);
        else
            parameter.putString("word", word);
        parameter.putString("page", page);
        // size is always sent as "10", and page is passed on unchanged as text.
        parameter.putString("size", "10");
        parameter.putString("action", action);
        callerMessage.setData(parameter);
        callerMessage.sendToTarget();
    }

    public void GetKM_Content(Message message,String id)
    {
        Message callerMessage = mHandler.obtainMessage(TASK_KM_CONTENT, message);
        Bundle parameter = new Bundle();
        parameter.putString("id", id);
        callerMessage.setData(parameter);
        callerMessage.sendToTarget();
    }

    public void getLogout(Message message, String id)
    {
        Message callerMessage = mHandler.obtainMessage(TASK_GET_LOGOUT, message);
        Bundle parameter = new Bundle();
        parameter.putString("id", id);
        callerMessage.setData(parameter);
        callerMessage.sendToTarget();
    }

    /**
     * The caller supplies the target url in the Bundle instead of using mBaseUri.
     */
    public void getScheList(Message message, String barcodeStr,String url)
    {
        Message callerMessage = mHandler.obtainMessage(TASK_GET_SCHE_LIST, message);
        Bundle parameter = new Bundle();
        parameter.putString("barcodeStr", barcodeStr);
        parameter.putString("url", url);
        callerMessage.setData(parameter);
        callerMessage.sendToTarget();
    }

    public void getCheckItemList(Message message, String barcodeStr,String url)
    {
        Message callerMessage = mHandler.obtainMessage(TASK_GET_CHECKITEM_LIST, message);
        Bundle parameter = new Bundle();
        // Sent under "barcodeStr", the same key getScheList uses.
        parameter.putString("barcodeStr", barcodeStr);
        parameter.putString("url", url);
        callerMessage.setData(parameter);
        callerMessage.sendToTarget();
    }

    /**
     * Sends only barcode; the overload below adds url under the same task code.
     */
    public void getAccNo(Message message, String barcode)
    {
        Message callerMessage = mHandler.obtainMessage(TASK_GET_ACCNO_LIST, message);
        Bundle parameter = new Bundle();
        parameter.putString("barcode", barcode);
        callerMessage.setData(parameter);
        callerMessage.sendToTarget();
    }

    public void getAccNo(Message message, String barcode,String url)
    {
        // Uses the same task as the one-argument overload, and also sends url.
        Message callerMessage = mHandler.obtainMessage(TASK_GET_ACCNO_LIST, message);
        Bundle parameter = new Bundle();
        parameter.putString("barcode", barcode);
        parameter.putString("url", url);
        callerMessage.setData(parameter);
        callerMessage.sendToTarget();
    }

    public void getReport(Message message, String id,String url)
    {
        Message callerMessage = mHandler.obtainMessage(TASK_GET_REPORT_LIST, message);
        Bundle parameter = new Bundle();
        parameter.putString("id", id);
        parameter.putString("url", url);
        callerMessage.setData(parameter);
        callerMessage.sendToTarget();
    }

    public void getRegister(Message message, String id, String password, String name, String sex, String birth,String sogi)
    {
        Message callerMessage = mHandler.obtainMessage(TASK_GET_REGISTER, message);
        Bundle parameter = new Bundle();
        parameter.putString("id", id);
        parameter.putString("password", password);
        // Only the name is Base64-encoded. getBytes uses the platform default charset, and
        // Base64.DEFAULT wraps long output and ends it with a newline, so the sent value includes
        // that newline.
        parameter.putString("name", Base64.encodeToString(name.getBytes(), Base64.DEFAULT));
        parameter.putString("sex", sex);
        parameter.putString("birthday", birth);
        parameter.putString("sogi", sogi);
        callerMessage.setData(parameter);
        callerMessage.sendToTarget();
    }

    /**
     * Replaces the process-wide default socket factory of HttpsURLConnection with one backed by
     * the platform trust manager. Any failure is only printed, and the previous default stays in
     * place.
     */
    private static void installDefaultTlsContext() {
        try {
            // Use the platform trust manager to validate certificate chains
            TrustManager[] trustManagers = new TrustManager[] { platformTrustManager() };
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, trustManagers, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    /**
     * One pair per Bundle key, read with getString, so a non-String value becomes a null value.
     */
    private List<BasicNameValuePair> prepareHttpPara(Bundle parameter)
    {
        List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
        for (String s : parameter.keySet()) {
            nameValuePairs.add(new BasicNameValuePair(s, parameter.getString(s)));
        }
        return nameValuePairs;
    }

    /**
     * Encodes the pairs as a UTF-8 application/x-www-form-urlencoded body. It returns null only if
     * UTF-8 is reported unsupported.
     */
    private UrlEncodedFormEntity prepareHttpEntity(Bundle parameter) {
        List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
        for (String s : parameter.keySet()) {
            nameValuePairs.add(new BasicNameValuePair(s, parameter.getString(s)));
        }
        try {
            return new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            return null;
        }
    }

    /**
     * Keys f0 through f15 are each sent under the repeated name "filter[]", so the server receives
     * them as one list. Their order follows the Bundle's key iteration, and keys such as f16 keep
     * their own name.
     */
    private UrlEncodedFormEntity prepareHttpEntity3(Bundle parameter) {
        List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
        for (String s : parameter.keySet()) {
            if (s.equals("f0") || s.equals("f1") || s.equals("f2") ||
                    s.equals("f3") || s.equals("f4") || s.equals("f5") || s.equals("f6") || s.equals("f7")
                    || s.equals("f8") || s.equals("f9") || s.equals("f10") || s.equals("f11")
                    || s.equals("f12") || s.equals("f13") || s.equals("f14") || s.equals("f15"))
                nameValuePairs.add(new BasicNameValuePair("filter[]", parameter.getString(s)));
            else
                nameValuePairs.add(new BasicNameValuePair(s, parameter.getString(s)));
        }
        try {
            return new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            return null;
        }
    }

}
