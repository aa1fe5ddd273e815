/*
 * Runs the app's HTTP calls to the portal and knowledge-base services on one background thread and
 * hands each result back through a Message the caller supplies. Each public request method packs
 * its arguments into a Bundle and posts a handler message: its what code picks the endpoint and
 * its obj is the caller's reply Message. handleMessage builds a JSON, form or GET request, then
 * writes the body, status text or error text into the reply's obj and RCODE_SUCCESS or RCODE_FAIL
 * into its arg1 before sending it on. The login tasks copy the shared client's cookies into the
 * cookies field, and the SetSessionID overloads replay them as a Cookie header on later calls, so
 * a login or RestoreCookieStore has to come first. The class is a singleton created on first use,
 * and its worker thread runs tasks one at a time in the order they were posted.
 */
package com.fenberel.examine.common;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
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
import java.util.Vector;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONObject;

public class APIClient {
	/**
	 * Shared client built once in the constructor. The form-encoded tasks and the account-number
	 * task send through it, and its cookie store is what the login tasks read back after they
	 * execute.
	 */
	protected DefaultHttpClient mHttpClient = null;
	
	protected HttpResponse response; 
	
	protected HttpEntity entity;

	/**
	 * Cookies replayed by both SetSessionID overloads and by GetCookie; while this is null no
	 * Cookie header is added. The login tasks replace it after each response, and
	 * RestoreCookieStore replaces it from the persistent store.
	 */
	public List<Cookie> cookies  = null;

    private final BasicResponseHandler mResponseHandler = new BasicResponseHandler();

	public final static String TYPE_POST = "POST";

	public final static String TYPE_GET = "GET";

	/**
	 * Written to the reply Message's arg1. RCODE_FAIL means an exception was caught, or for two
	 * tasks that a non-200 status came back; RCODE_SUCCESS covers every other outcome, including
	 * most non-200 replies.
	 */
	public final static int RCODE_FAIL = -1;

	public final static int RCODE_SUCCESS = 0;
	 
	/**
	 * Handler what codes, one per endpoint, matched by the switch in handleMessage. A new code
	 * must differ from every other case label, including ManagerDefine.Msg_ImageFinish, because
	 * duplicate case labels do not compile. Codes 1 to 11 select JSON POSTs or plain GETs.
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

	/**
	 * Codes 901 to 924 select form-encoded POSTs on the shared client; 950 and 951 select GETs to
	 * the knowledge-base service.
	 */
	private static final int TASK_LOGIN_A1 = 901;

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

	private static final int TASK_ADDMSG_A13= 913;

	private static final int TASK_KMUSERID_A15 = 915;

	private static final int TASK_KMREADTYPE_A16 = 916;

	private static final int TASK_GETWEBKEY_A18 = 918;

	private static final int TASK_LOGINHOSPITAL_A19 = 919;

	private static final int TASK_LOGOUT_PUBLIC_A20= 920;

	private static final int TASK_Login_V2_A23=923;

	private static final int TASK_Get_VerifyCode_A24=924;

	private static final int TASK_KM_SEARCH=950;

	private static final int TASK_KM_CONTENT=951;

	/**
	 * Captured once when the class loads, so later changes to the process default verifier do not
	 * reach DELEGATING_VERIFIER.
	 */
	private static final HostnameVerifier PLATFORM_HOSTNAME_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

	/**
	 * Passes every hostname check straight to the platform verifier captured above and adds no
	 * rules of its own.
	 */
	static final HostnameVerifier DELEGATING_VERIFIER = new HostnameVerifier() {

		@Override
		public boolean verify(String hostname, SSLSession session) {
			return PLATFORM_HOSTNAME_VERIFIER.verify(hostname, session);
		}
	};

	/**
	 * Looks up the system default trust manager on every call and forwards to it. If none can be
	 * found, both the client check and the server check throw CertificateException, so a missing
	 * default rejects the chain instead of accepting it.
	 */
	final X509TrustManager delegatingTrustManager = new X509TrustManager() {

	    @Override
	    public void checkClientTrusted(X509Certificate[] certs, String authType)
	            throws CertificateException {
	    	X509TrustManager tm = defaultTrustManager();
	    	if (tm == null)
	    		throw new CertificateException("No default trust manager available");
	    	tm.checkClientTrusted(certs, authType);
	    }

	    @Override
	    public void checkServerTrusted(X509Certificate[] certs, String authType)
	            throws CertificateException {
	    	X509TrustManager tm = defaultTrustManager();
	    	if (tm == null)
	    		throw new CertificateException("No default trust manager available");
	    	tm.checkServerTrusted(certs, authType);
	    }

	    @Override
	    public X509Certificate[] getAcceptedIssuers() {
	    	X509TrustManager tm = defaultTrustManager();
	        // With no default available, an empty issuer array is returned rather than null.
	        return tm != null ? tm.getAcceptedIssuers() : new X509Certificate[0];
	    }
	};

	/**
	 * Initialising the factory with a null KeyStore loads the platform's installed trust anchors.
	 * The first X509TrustManager in the result is returned. Null comes back when there is none or
	 * when any step throws, and the callers above treat null as a failure.
	 */
	private static X509TrustManager defaultTrustManager() {
		try {
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init((KeyStore) null);
			for (TrustManager tm : tmf.getTrustManagers()) {
				if (tm instanceof X509TrustManager)
					return (X509TrustManager) tm;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Joins cookies as name=value pairs separated by "; ". For example, cookies a=1 and b=2 give
	 * "a=1; b=2", and an empty list gives an empty string. The list must not be null.
	 */
	private String cookieHeader(List<Cookie> cookies) {
        StringBuilder cookieHeader = new StringBuilder();
        for (int i = 0, size = cookies.size(); i < size; i++) {
            if (i > 0) {
                cookieHeader.append("; ");
            }
            Cookie cookie = cookies.get(i);
            cookieHeader.append(cookie.getName()).append('=').append(
                    cookie.getValue());
        }
        return cookieHeader.toString();
    }
	  
	/**
	 * Builds a client whose https scheme on port 443 uses a MySSLSocketFactory made from the given
	 * keystore and whose http scheme on port 80 uses plain sockets, with HTTP/1.1 and UTF-8 as the
	 * content charset. The ThreadSafeClientConnManager lets one instance serve several threads. If
	 * any step throws, a DefaultHttpClient with library defaults is returned, and the keystore
	 * then plays no part.
	 */
	public static DefaultHttpClient getNewHttpClient(KeyStore keystore) {
	  try {
	        MySSLSocketFactory sf = new MySSLSocketFactory(keystore);

	        SchemeRegistry registry = new SchemeRegistry();
	        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
	        registry.register(new Scheme("https", sf, 443));

	        // These params are passed to both the connection manager and the client, so both see
	        // the same protocol version and charset.
	        BasicHttpParams params = new BasicHttpParams();
	        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
	        HttpProtocolParams.setContentCharset(params, "UTF-8");

	        ThreadSafeClientConnManager ccm = new ThreadSafeClientConnManager(params, registry);

	        return new DefaultHttpClient(ccm, params);
	    } catch (Exception e) {
	        return new DefaultHttpClient();
	    }
	}

	/**
	 * Returns the argument unchanged unless the property is set. Only the leading base is swapped
	 * and the path after it survives, so with the property set to a base B the portal API URL used
	 * below becomes B followed by portal/api/.
	 */
	public String getServer(String ser){
		// Setting examine.server (a base URL ending in "/") points both fixed servers elsewhere.
		String base = System.getProperty("examine.server");
		// String.replace swaps every occurrence. A string that contains neither base passes
		// through untouched, and so do urls supplied by callers.
		if (base != null)
			ser = ser.replace("https://exam-service.example/", base).replace("http://203.0.113.10:9090/", base);
		return ser;
	}

	/**
	 * Reverses string2Unicode by splitting on each literal backslash-u marker and parsing every
	 * following segment as a hex code unit, so backslash-u 41 backslash-u 42 becomes "AB". The
	 * loop starts at index 1, so any text before the first marker is dropped. A segment holding
	 * anything besides hex digits makes parseInt throw NumberFormatException.
	 */
	public static String unicode2String(String unicodeStr) {
		StringBuffer sb = new StringBuffer();
		String str[] = unicodeStr.split("\\\\u");
		for (int i = 1; i < str.length; i++) {
			sb.append((char) Integer.parseInt(str[i], 16));
		}
		return sb.toString();
	}

	/**
	 * Writes each char as backslash-u followed by Integer.toHexString of its code, with no zero
	 * padding, so "AB" becomes backslash-u 41 backslash-u 42. unicode2String parses that back
	 * because it does not require four digits. An empty input gives an empty string.
	 */
	public static String string2Unicode(String unicodeStr) {
		StringBuffer sb = new StringBuffer();
		for(int i = 0; i < unicodeStr.length(); i++) {
			sb.append("\\u" + Integer.toHexString(unicodeStr.charAt(i)));
		}
		return sb.toString();
	}

	/**
	 * Builds the JSON body for the older POST endpoints from every bundle key, reading each value
	 * with getString. Each key is added to the pair list twice, but put overwrites by name, so the
	 * object holds one entry per key: id=a and token=t give {"id":"a","token":"t"}. A null value
	 * from getString leaves that key out, and an exception from put is swallowed, so the object
	 * keeps whatever was added before it.
	 */
	public JSONObject PrepareHttpPostJsonParamaters(Bundle data){
		JSONObject parms=new JSONObject();
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		for(String key : data.keySet()){
			params.add(new BasicNameValuePair(key,data.getString(key)));
			String value = data.getString(key);
			params.add(new BasicNameValuePair(key, value));
		}

		try {
			for(int i=0;i<params.size();i++){
				parms.put((params.get(i).getName()),params.get(i).getValue());

			}
		}catch (Exception e){

		}

		return parms;
	}

	//將輸入流轉成字串
	public String changeInputStream(InputStream is) throws IOException {
		// Reads the stream into memory 1024 bytes at a time and decodes the whole body as UTF-8
		// only at the end, so a multi-byte character split across two reads stays intact. A null
		// stream yields an empty string.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len = -1;
		String result = "";
		if (is != null) {
			try {
				while ((len = is.read(buffer)) != -1) {
					baos.write(buffer, 0, len);
				}
				result = new String(baos.toByteArray(), "utf-8");
			} catch (IOException e) {
				e.printStackTrace();
				Log.e("text", "Http_Client.changeInputStream.IOException=" + e.toString());
				// The error is logged and rethrown so that the calling task records it as
				// RCODE_FAIL; the finally block still closes the stream.
				throw e;
			} finally {
				is.close();
			}
		}
		return result;
	}

	/**
	 * Value of the first cookie captured by the login tasks A1, A19 and A23. The Cookie headers
	 * are built from the cookies list, not from this value.
	 */
	public static String sessionID = null;
    
	/**
	 * Created on the first getInstance call and kept for the life of the process.
	 */
	private static APIClient mInstance = null;

	/**
	 * Handler on the worker thread that the constructor starts. Every request method posts through
	 * it, so getInstance must have run at least once before any of them is called.
	 */
	private static Handler mHandler = null;

	/**
	 * Building the instance starts a background HandlerThread that keeps running, and creates the
	 * shared client used by the session-aware tasks.
	 */
	private APIClient() {
		mHttpClient = MySSLSocketFactory.createMyHttpClient();
	    
        // A single thread at background priority runs requests one after another in posting order,
        // so a slow call holds up every request queued behind it.
        HandlerThread thread = new HandlerThread("APIClient",Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        // Each incoming message carries the task code in what, its parameters in the data Bundle,
        // and the caller's reply Message in obj.
        mHandler = new Handler(thread.getLooper()){
            @Override
            public void handleMessage(Message msg){
            	HttpPost httpRequest;
            	
                // The reply Message travels in obj. When obj is null, no request is made and
                // nothing is sent back.
                Message m = (Message)msg.obj;

                if (m != null) {
                
                	Bundle d = msg.getData();

                    // Every branch leaves its outcome in m: obj gets the response text, the status
                    // code as text, or an exception message, and arg1 gets the result code. An
                    // unknown what falls through, and the reply is sent back unchanged.
                    switch (msg.what){

                    	case TASK_GET_LOGIN:
							// The JSON-body tasks (login, extended login, logout, register) each
							// create a fresh DefaultHttpClient. Their response cookies therefore
							// never reach the shared client or the cookies field, and they send no
							// Cookie header.
							httpRequest = new HttpPost(getServer("https://exam-service.example/portal/api/") + "AppLogin");

							try{
								// The bundle's keys become the JSON field names, so the caller's
								// key spelling is exactly what the server receives.
								JSONObject params = PrepareHttpPostJsonParamaters(d);
								//Set the JSON object to the post body
								httpRequest.setEntity(new StringEntity(params.toString()));
								DefaultHttpClient client = new DefaultHttpClient(); //提出要求
								HttpResponse httpResponse=client.execute(httpRequest);
								Log.d("httpResponse.getStatusLine().getStatusCode()", httpResponse.getStatusLine().getStatusCode()+"" );
								// Any status other than 200 still counts as RCODE_SUCCESS, and the
								// caller tells the cases apart by obj. For example, a 500 reply
								// leaves obj as "500" and arg1 as 0.
								if(httpResponse.getStatusLine().getStatusCode()==200){
									String result = changeInputStream(httpResponse.getEntity().getContent());
									m.obj = result;
								}else
									m.obj=httpResponse.getStatusLine().getStatusCode() + "";
								m.arg1 = RCODE_SUCCESS;
							} catch (Exception e) {
								// Network, encoding and read errors all land here. obj then holds
								// the exception's localized message, which can be null.
								m.obj = e.getLocalizedMessage();
								m.arg1 = RCODE_FAIL;
							}

                        	break;

						// Same flow as the plain login, but against the extended login endpoint
						// and without logging the status.
						case TASK_GET_LOGIN_EX:
							httpRequest = new HttpPost(getServer("https://exam-service.example/portal/api/") + "AppLoginEx");

							try{
								JSONObject params = PrepareHttpPostJsonParamaters(d);
								//Set the JSON object to the post body
								httpRequest.setEntity(new StringEntity(params.toString()));
								DefaultHttpClient client = new DefaultHttpClient(); //提出要求
								HttpResponse httpResponse=client.execute(httpRequest);
								if(httpResponse.getStatusLine().getStatusCode()==200){
									String result = changeInputStream(httpResponse.getEntity().getContent());
									m.obj = result;
								}else
									m.obj=httpResponse.getStatusLine().getStatusCode() + "";
								m.arg1 = RCODE_SUCCESS;
							} catch (Exception e) {
								m.obj = e.getLocalizedMessage();
								m.arg1 = RCODE_FAIL;
							}

							break;

						case TASK_GET_SCHE_LIST:
	
							try {
                                // The caller's url entry is kept apart; every other entry becomes
                                // a pair in params.
                                String strURL = "";
                            	List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
								for(String key : d.keySet()){
									if (key.equals("url"))
										strURL=d.getString(key);
									else
	    								params.add(new BasicNameValuePair(key,d.getString(key)));
								}

                            	// The first non-url value is appended to the url as it is, with no
                            	// separator and no encoding. With getScheList that value is the
                            	// barcode, so barcode 123 gives the url followed directly by 123.
                            	// A bundle holding only a url makes get(0) throw, which is
                            	// reported as RCODE_FAIL.
                            	String strGuid = params.get(0).getValue();
								
                                strURL += strGuid;

								// httpGETPopMsg throws on any non-200 status, so unlike the POST
								// tasks a failed GET reaches the catch and sets RCODE_FAIL.
								String strResp = httpGETPopMsg(strURL);
                                
                            	m.obj = strResp;
								m.arg1 = RCODE_SUCCESS;
							} catch (Exception e) {
								m.obj = e.getLocalizedMessage();
								m.arg1 = RCODE_FAIL;
							}

	
	                        break;

						case TASK_GET_LOGOUT:

							httpRequest = new HttpPost(getServer("https://exam-service.example/portal/api/") + "AppLogout");

							try{
								JSONObject params = PrepareHttpPostJsonParamaters(d);
								//Set the JSON object to the post body
								httpRequest.setEntity(new StringEntity(params.toString()));
								DefaultHttpClient client = new DefaultHttpClient(); //提出要求
								HttpResponse httpResponse=client.execute(httpRequest);
								if(httpResponse.getStatusLine().getStatusCode()==200){
									String result = changeInputStream(httpResponse.getEntity().getContent());
									m.obj = result;
								}else
									m.obj=httpResponse.getStatusLine().getStatusCode() + "";
								m.arg1 = RCODE_SUCCESS;
							} catch (Exception e) {
								m.obj = e.getLocalizedMessage();
								m.arg1 = RCODE_FAIL;
							}

							break;

						case TASK_GET_ACCNO_LIST:
	
							try {
                            	List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
                            	String url = "";
								for(String key : d.keySet()){
									if (key.equals("url"))
										url=d.getString(key);
									else
	    								params.add(new BasicNameValuePair(key,d.getString(key)));
								}

								// The endpoint name is appended to the caller's url. The JSON body
								// is built from the whole bundle, so it carries the url entry next
								// to the barcode. This request goes through the shared client
								// rather than a fresh one.
								HttpPost	httpRequestsession = new HttpPost(url+"AppQueryAccno");
								JSONObject jsonParams = PrepareHttpPostJsonParamaters(d);
								//Set the JSON object to the post body
								httpRequestsession.setEntity(new StringEntity(jsonParams.toString()));
								//Send the post request
								HttpResponse httpResponse = mHttpClient.execute(httpRequestsession);

								if (httpResponse.getStatusLine().getStatusCode() == 200) {
									String result = changeInputStream(httpResponse.getEntity().getContent());
									m.obj = result;
								}else
									m.obj=httpResponse.getStatusLine().getStatusCode() + "";
								m.arg1 = RCODE_SUCCESS;
							} catch (Exception e) {
								m.obj = e.getLocalizedMessage();
								m.arg1 = RCODE_FAIL;
							}


	                        break;

						case TASK_GET_REPORT_LIST:
	
							try {
                            	List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
                            	String url = "";
								for(String key : d.keySet()){
									if (key.equals("url"))
										url=d.getString(key);
									else
	    								params.add(new BasicNameValuePair(key,d.getString(key)));
								}

								// The url is parsed and turned back into a string. The id is then
								// appended as a raw query with no key, so id abc gives the url
								// followed by AppQueryReport?abc.
								Uri.Builder uri = Uri.parse(url).buildUpon();
								String strGuid = params.get(0).getValue();
								
								url=uri.toString()+"AppQueryReport?"+strGuid;

								String strResp = httpGETPopMsg(url);
                                
                            	m.obj = strResp;
								m.arg1 = RCODE_SUCCESS;
							} catch (Exception e) {
								m.obj = e.getLocalizedMessage();
								m.arg1 = RCODE_FAIL;
							}
	                            
	                        break;

						case TASK_GET_REGISTER:

							httpRequest = new HttpPost(getServer("https://exam-service.example/portal/api/") + "AppRegister");

							try{
								JSONObject params = PrepareHttpPostJsonParamaters(d);
								//Set the JSON object to the post body
								httpRequest.setEntity(new StringEntity(params.toString()));
								DefaultHttpClient client = new DefaultHttpClient(); //提出要求
								HttpResponse httpResponse=client.execute(httpRequest);
								if(httpResponse.getStatusLine().getStatusCode()==200){
									String result = changeInputStream(httpResponse.getEntity().getContent());
									m.obj = result;
								}else
									m.obj=httpResponse.getStatusLine().getStatusCode() + "";
								m.arg1 = RCODE_SUCCESS;
							} catch (Exception e) {
								m.obj = e.getLocalizedMessage();
								m.arg1 = RCODE_FAIL;
							}

	                        break;

						case TASK_SEND_QUESTION:
	
							try {
                            	List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
								for(String key : d.keySet()){
    								params.add(new BasicNameValuePair(key,d.getString(key)));
								}
                            	
                            	// Values are taken by position in keySet order, the first as the
                            	// id and the second as the message, so the pairing depends on the
                            	// order in which the Bundle yields its two keys.
                            	String strID = params.get(0).getValue();
								String strMSG = params.get(1).getValue();

								// Only the message is percent-encoded with Uri.encode. The id is
								// inserted raw, so it must already be valid in a query string.
								String strURL = getServer("https://exam-service.example/portal/api")+"?action=AddConsult&id="+strID+"&message="+Uri.encode(strMSG);

								String strResp = httpGETPopMsg(strURL);
                                    
	                            m.obj = strResp;
								m.arg1 = RCODE_SUCCESS;
							} catch (Exception e) {
								m.obj = e.getLocalizedMessage();
								m.arg1 = RCODE_FAIL;
							}
	
	                        break;

						case TASK_GET_MESSAGE_LIST:
	
							try {
                            	List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
								for(String key : d.keySet()){
    								params.add(new BasicNameValuePair(key,d.getString(key)));
								}
                            	
                            	String strID = params.get(0).getValue();

								// The id is appended without encoding; no other parameter is sent.
								String strURL = getServer("https://exam-service.example/portal/api")+"?action=ListConsult&id="+strID;
								
								String strResp = httpGETPopMsg(strURL);
                                
	                            m.obj = strResp;
								m.arg1 = RCODE_SUCCESS;
							} catch (Exception e) {
								m.obj = e.getLocalizedMessage();
								m.arg1 = RCODE_FAIL;
							}
	
	                        break;

						case TASK_GET_NEWS_LIST:
	
							try {
								// Takes no parameters, so the empty bundle from GetNewsList is
								// never read.
								String strURL = getServer("https://exam-service.example/portal/api")+"?action=ListNews";
								
								String strResp = httpGETPopMsg(strURL);
                                
	                            m.obj = strResp;
								m.arg1 = RCODE_SUCCESS;
							} catch (Exception e) {
								m.obj = e.getLocalizedMessage();
								m.arg1 = RCODE_FAIL;
							}
	
	                        break;
	
						case TASK_GET_CHECKITEM_LIST:
	
							try {
	                            String strResp = null;
	                            	
                            	List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
                            	String url = "";
								for(String key : d.keySet()){
									if (key.equals("url"))
										url=d.getString(key);
									else
	    								params.add(new BasicNameValuePair(key,d.getString(key)));
								}

								Uri.Builder uri = Uri.parse(url).buildUpon();
								String strGuid = params.get(0).getValue();
								
								// Same URL shape as the report list: the first non-url value, here
								// the barcode, becomes the raw query after GetAllCheckItem?.
								url=uri.toString()+"GetAllCheckItem?"+strGuid;

								strResp = httpGETPopMsg(url);
                                
                            	m.obj = strResp;
								m.arg1 = RCODE_SUCCESS;
							} catch (Exception e) {
								m.obj = e.getLocalizedMessage();
								m.arg1 = RCODE_FAIL;
							}
	
	                        break;

						case TASK_LOGIN_A1:

							// Form-encoded login on the shared client. No Cookie header is added
							// here, because this call is the one that obtains the session.
							httpRequest = new HttpPost(getServer("https://exam-service.example/portal/api/") + "login");

							try{
								HttpResponse httpResponse;
								// prepareHttpPara sends every bundle entry, including device type
								// and version, as a UTF-8 form field.
								List<BasicNameValuePair> params = prepareHttpPara(d);

								//Set the post body
								httpRequest.setEntity(new UrlEncodedFormEntity(params,"UTF-8"));

								//Send the post request
								httpResponse = mHttpClient.execute(httpRequest);

								// Read right after execute and before the status check, so the
								// cookies field is replaced even when login returns a non-200
								// status. The list is everything the shared client's store holds,
								// not only the cookies from this response.
								cookies = mHttpClient
										.getCookieStore().getCookies();

								// Only the first cookie's value is kept as sessionID; an empty
								// store leaves the previous sessionID in place.
								if (cookies.size() > 0) {
									sessionID = cookies.get(0).getValue();
								}

								if(httpResponse.getStatusLine().getStatusCode()==200){
									String result = changeInputStream(httpResponse.getEntity().getContent());
									m.obj = result;
								}else
									m.obj=httpResponse.getStatusLine().getStatusCode() + "";
								m.arg1 = RCODE_SUCCESS;
							} catch (Exception e) {
								m.obj = e.getLocalizedMessage();
								m.arg1 = RCODE_FAIL;
							}

							break;

						case TASK_LOGOUT_A2:

							// From here on, most of these tasks follow one pattern: a form body
							// from the bundle, a Cookie header from the cookies field, the shared
							// client, and the response text or status code in obj.
							httpRequest = new HttpPost(getServer("https://exam-service.example/portal/api/") + "logout");

							try{
								HttpResponse httpResponse;
								List<BasicNameValuePair> params = prepareHttpPara(d);
								//Set the post body
								httpRequest.setEntity(new UrlEncodedFormEntity(params,"UTF-8"));
								// Adds the saved cookies as a Cookie header before sending. If no
								// login or restore has set the cookies field, the request goes out
								// without one.
								SetSessionID(httpRequest);
								//Send the post request
								httpResponse = mHttpClient.execute(httpRequest);

								if(httpResponse.getStatusLine().getStatusCode()==200){
									String result = changeInputStream(httpResponse.getEntity().getContent());
									m.obj = result;
								}else
									m.obj=httpResponse.getStatusLine().getStatusCode() + "";

								m.arg1 = RCODE_SUCCESS;
							} catch (Exception e) {
								m.obj = e.getLocalizedMessage();
								m.arg1 = RCODE_FAIL;
							}

							break;

						case TASK_BIND_A3:

							// The caller's id arrives in the bundle under idno, which becomes the
							// form field name.
							httpRequest = new HttpPost(getServer("https://exam-service.example/portal/api/") + "Bind");

				try{
					HttpResponse httpResponse;
					List<BasicNameValuePair> params = prepareHttpPara(d);
					//Set the post body
					httpRequest.setEntity(new UrlEncodedFormEntity(params,"UTF-8"));
					SetSessionID(httpRequest);
					//Send the post request
					httpResponse = mHttpClient.execute(httpRequest);
					if(httpResponse.getStatusLine().getStatusCode()==200){
						String result = changeInputStream(httpResponse.getEntity().getContent());
						m.obj = result;
					}else
						m.obj=httpResponse.getStatusLine().getStatusCode() + "";
					m.arg1 = RCODE_SUCCESS;
				} catch (Exception e) {
					m.obj = e.getLocalizedMessage();
					m.arg1 = RCODE_FAIL;
				}

							break;

						case TASK_UPDATEPROFILE_A4:

							// The profile fields and the device type go out as separate form
							// fields.
							httpRequest = new HttpPost(getServer("https://exam-service.example/portal/api/") + "UpdateUser");

							try{
								HttpResponse httpResponse;
								List<BasicNameValuePair> params = prepareHttpPara(d);
								//Set the post body
								httpRequest.setEntity(new UrlEncodedFormEntity(params,"UTF-8"));
								SetSessionID(httpRequest);
								//Send the post request
								httpResponse = mHttpClient.execute(httpRequest);
								if(httpResponse.getStatusLine().getStatusCode()==200){
									String result = changeInputStream(httpResponse.getEntity().getContent());
									m.obj = result;
								}else
									m.obj=httpResponse.getStatusLine().getStatusCode() + "";

								m.arg1 = RCODE_SUCCESS;
							} catch (Exception e) {
								m.obj = e.getLocalizedMessage();
								m.arg1 = RCODE_FAIL;
							}

							break;

						case TASK_PROFILE_A5:

							httpRequest = new HttpPost(getServer("https://exam-service.example/portal/api/") + "UserInfo");

							try{
								HttpResponse httpResponse;
								List<BasicNameValuePair> params = prepareHttpPara(d);
								//Set the post body
								httpRequest.setEntity(new UrlEncodedFormEntity(params,"UTF-8"));
								SetSessionID(httpRequest);
								//Send the post request
								httpResponse = mHttpClient.execute(httpRequest);

								if(httpResponse.getStatusLine().getStatusCode()==200){
									String result = changeInputStream(httpResponse.getEntity().getContent());
									m.obj = result;
								}else
									m.obj=httpResponse.getStatusLine().getStatusCode() + "";

								m.arg1 = RCODE_SUCCESS;
							} catch (Exception e) {
								m.obj = e.getLocalizedMessage();
								m.arg1 = RCODE_FAIL;
							}

							break;

						case TASK_USERHOSPITAL_A6:

							httpRequest = new HttpPost(getServer("https://exam-service.example/portal/api/") + "UserHospital");

							try{
								HttpResponse httpResponse;
								List<BasicNameValuePair> params = prepareHttpPara(d);
								//Set the post body
								httpRequest.setEntity(new UrlEncodedFormEntity(params,"UTF-8"));
								SetSessionID(httpRequest);
								//Send the post request
								httpResponse = mHttpClient.execute(httpRequest);

								if(httpResponse.getStatusLine().getStatusCode()==200){
									String result = changeInputStream(httpResponse.getEntity().getContent());
									m.obj = result;
								}else
									m.obj=httpResponse.getStatusLine().getStatusCode() + "";
								m.arg1 = RCODE_SUCCESS;
							} catch (Exception e) {
								m.obj = e.getLocalizedMessage();
								m.arg1 = RCODE_FAIL;
							}

							break;


						case TASK_LISTREPORT_A8:

							httpRequest = new HttpPost(getServer("https://exam-service.example/portal/api/") + "ListReport");

							try{
								HttpResponse httpResponse;
								List<BasicNameValuePair> params = prepareHttpPara(d);
								//Set the post body
								httpRequest.setEntity(new UrlEncodedFormEntity(params,"UTF-8"));
								SetSessionID(httpRequest);
								//Send the post request
								httpResponse = mHttpClient.execute(httpRequest);

								if(httpResponse.getStatusLine().getStatusCode()==200){
									String result = changeInputStream(httpResponse.getEntity().getContent());
									m.obj = result;
								}else
									m.obj=httpResponse.getStatusLine().getStatusCode() + "";

								m.arg1 = RCODE_SUCCESS;
							} catch (Exception e) {
								m.obj = e.getLocalizedMessage();
								m.arg1 = RCODE_FAIL;
							}

							break;

						case TASK_REPORTINFO_A9:

							// The report id travels as the rid form field.
							httpRequest = new HttpPost(getServer("https://exam-service.example/portal/api/") + "Report");

							try{
								HttpResponse httpResponse;
								List<BasicNameValuePair> params = prepareHttpPara(d);
								//Set the post body
								httpRequest.setEntity(new UrlEncodedFormEntity(params,"UTF-8"));
								SetSessionID(httpRequest);
								//Send the post request
								httpResponse = mHttpClient.execute(httpRequest);

								if(httpResponse.getStatusLine().getStatusCode()==200){
									String result = changeInputStream(httpResponse.getEntity().getContent());
									m.obj = result;
								}else
									m.obj=httpResponse.getStatusLine().getStatusCode() + "";

								m.arg1 = RCODE_SUCCESS;
							} catch (Exception e) {
								m.obj = e.getLocalizedMessage();
								m.arg1 = RCODE_FAIL;
							}

							break;

						case TASK_ISLOGIN_A10:

							httpRequest = new HttpPost(getServer("https://exam-service.example/portal/api/") + "isLogin");

							try{
								HttpResponse httpResponse;
								List<BasicNameValuePair> params = prepareHttpPara(d);
								//Set the post body
								httpRequest.setEntity(new UrlEncodedFormEntity(params,"UTF-8"));
								SetSessionID(httpRequest);
								//Send the post request
								httpResponse = mHttpClient.execute(httpRequest);

								if(httpResponse.getStatusLine().getStatusCode()==200){
									String result = changeInputStream(httpResponse.getEntity().getContent());
									m.obj = result;
								}else
									m.obj=httpResponse.getStatusLine().getStatusCode() + "";
								m.arg1 = RCODE_SUCCESS;
							} catch (Exception e) {
								m.obj = e.getLocalizedMessage();
								m.arg1 = RCODE_FAIL;
							}

							break;

						case TASK_NEWS_LIST_A11:

							httpRequest = new HttpPost(getServer("https://exam-service.example/portal/api/") + "ListNews");

							try{
								HttpResponse httpResponse;
								List<BasicNameValuePair> params = prepareHttpPara(d);
								//Set the post body
								httpRequest.setEntity(new UrlEncodedFormEntity(params,"UTF-8"));
								SetSessionID(httpRequest);
								//Send the post request
								httpResponse = mHttpClient.execute(httpRequest);

								if(httpResponse.getStatusLine().getStatusCode()==200){
									String result = changeInputStream(httpResponse.getEntity().getContent());
									m.obj = result;
								}else
									m.obj=httpResponse.getStatusLine().getStatusCode() + "";
								m.arg1 = RCODE_SUCCESS;
							} catch (Exception e) {
								m.obj = e.getLocalizedMessage();
								m.arg1 = RCODE_FAIL;
							}

							break;

						case TASK_LISTCONSULT_A12:

							httpRequest = new HttpPost(getServer("https://exam-service.example/portal/api/") + "ListConsult");

							try{
								HttpResponse httpResponse;
								List<BasicNameValuePair> params = prepareHttpPara(d);
								//Set the post body
								httpRequest.setEntity(new UrlEncodedFormEntity(params,"UTF-8"));
								SetSessionID(httpRequest);
								//Send the post request
								httpResponse = mHttpClient.execute(httpRequest);

								if(httpResponse.getStatusLine().getStatusCode()==200){
									String result = changeInputStream(httpResponse.getEntity().getContent());
									m.obj = result;
								}else {
									// Only this branch logs a non-200 status before storing it.
									String result = httpResponse.getStatusLine().getStatusCode() + "";
									Log.d("APIClient", result);
									m.obj = result;
								}
								m.arg1 = RCODE_SUCCESS;
							} catch (Exception e) {
								m.obj = e.getLocalizedMessage();
								m.arg1 = RCODE_FAIL;
							}

							break;

						case TASK_ADDMSG_A13:

							// The message text is sent as a UTF-8 form field, so unlike the older
							// question task it needs no manual URL encoding.
							httpRequest = new HttpPost(getServer("https://exam-service.example/portal/api/") + "AddConsult");

							try{
								HttpResponse httpResponse;
								List<BasicNameValuePair> params = prepareHttpPara(d);
								//Set the post body
								httpRequest.setEntity(new UrlEncodedFormEntity(params,"UTF-8"));
								SetSessionID(httpRequest);
								//Send the post request
								httpResponse = mHttpClient.execute(httpRequest);

								if(httpResponse.getStatusLine().getStatusCode()==200){
									String result = changeInputStream(httpResponse.getEntity().getContent());
									m.obj = result;
								}else
									m.obj=httpResponse.getStatusLine().getStatusCode() + "";

								m.arg1 = RCODE_SUCCESS;
							} catch (Exception e) {
								m.obj = e.getLocalizedMessage();
								m.arg1 = RCODE_FAIL;
							}

							break;

						case TASK_KMUSERID_A15:

							httpRequest = new HttpPost(getServer("https://exam-service.example/portal/api/") + "GetKmUserNowID");

							try{
								HttpResponse httpResponse;
								List<BasicNameValuePair> params = prepareHttpPara(d);
								//Set the post body
								httpRequest.setEntity(new UrlEncodedFormEntity(params,"UTF-8"));
								SetSessionID(httpRequest);
								//Send the post request
								httpResponse = mHttpClient.execute(httpRequest);

								if(httpResponse.getStatusLine().getStatusCode()==200){
									String result = changeInputStream(httpResponse.getEntity().getContent());
									m.obj = result;
								}else
									m.obj=httpResponse.getStatusLine().getStatusCode() + "";

								m.arg1 = RCODE_SUCCESS;
							} catch (Exception e) {
								m.obj = e.getLocalizedMessage();
								m.arg1 = RCODE_FAIL;
							}

							break;

						case TASK_KMREADTYPE_A16:

							httpRequest = new HttpPost(getServer("https://exam-service.example/portal/api/") + "UpdateReadKmID");

							try{
								HttpResponse httpResponse;
								List<BasicNameValuePair> params = prepareHttpPara(d);
								//Set the post body
								httpRequest.setEntity(new UrlEncodedFormEntity(params,"UTF-8"));
								SetSessionID(httpRequest);
								//Send the post request
								httpResponse = mHttpClient.execute(httpRequest);

								if(httpResponse.getStatusLine().getStatusCode()==200){
									String result = changeInputStream(httpResponse.getEntity().getContent());
									m.obj = result;
								}else
									m.obj=httpResponse.getStatusLine().getStatusCode() + "";

								m.arg1 = RCODE_SUCCESS;
							} catch (Exception e) {
								m.obj = e.getLocalizedMessage();
								m.arg1 = RCODE_FAIL;
							}

							break;

						case TASK_GETWEBKEY_A18:

							httpRequest = new HttpPost(getServer("https://exam-service.example/portal/api/") + "GetWebKey");

							try{
								HttpResponse httpResponse;
								List<BasicNameValuePair> params = prepareHttpPara(d);
								//Set the post body
								httpRequest.setEntity(new UrlEncodedFormEntity(params,"UTF-8"));
								SetSessionID(httpRequest);
								//Send the post request
								httpResponse = mHttpClient.execute(httpRequest);

								if(httpResponse.getStatusLine().getStatusCode()==200){
									String result = changeInputStream(httpResponse.getEntity().getContent());
									m.obj = result;
								}else
									m.obj=httpResponse.getStatusLine().getStatusCode() + "";

								m.arg1 = RCODE_SUCCESS;
							} catch (Exception e) {
								m.obj = e.getLocalizedMessage();
								m.arg1 = RCODE_FAIL;
							}

							break;

						case TASK_LOGINHOSPITAL_A19:

							// Logs in with idno, mobile, token and verify code. Like A1, it sends
							// no Cookie header and captures the shared client's cookies
							// afterwards.
							httpRequest = new HttpPost(getServer("https://exam-service.example/portal/api/") + "ProgressLogin");

							try{
								HttpResponse httpResponse;
								List<BasicNameValuePair> params = prepareHttpPara(d);
								//Set the post body
								httpRequest.setEntity(new UrlEncodedFormEntity(params,"UTF-8"));

								//Send the post request
								httpResponse = mHttpClient.execute(httpRequest);

								// As in A1, the cookies field is replaced whether or not the
								// status is 200.
								cookies = mHttpClient
										.getCookieStore().getCookies();

								if (cookies.size() > 0) {
									sessionID = cookies.get(0).getValue();
								}

								if(httpResponse.getStatusLine().getStatusCode()==200){
									String result = changeInputStream(httpResponse.getEntity().getContent());
									m.obj = result;
								}else
									m.obj=httpResponse.getStatusLine().getStatusCode() + "";

								m.arg1 = RCODE_SUCCESS;
							} catch (Exception e) {
								m.obj = e.getLocalizedMessage();
								m.arg1 = RCODE_FAIL;
							}

							break;

						case TASK_LOGOUT_PUBLIC_A20:

							httpRequest = new HttpPost(getServer("https://exam-service.example/portal/api/") + "ProgressLogout");

							try{
								HttpResponse httpResponse;
								List<BasicNameValuePair> params = prepareHttpPara(d);
								//Set the post body
								httpRequest.setEntity(new UrlEncodedFormEntity(params,"UTF-8"));
								SetSessionID(httpRequest);
								//Send the post request
								httpResponse = mHttpClient.execute(httpRequest);

								if(httpResponse.getStatusLine().getStatusCode()==200){
									String result = changeInputStream(httpResponse.getEntity().getContent());
									m.obj = result;
								}else
									m.obj=httpResponse.getStatusLine().getStatusCode() + "";

								m.arg1 = RCODE_SUCCESS;
							} catch (Exception e) {
								m.obj = e.getLocalizedMessage();
								m.arg1 = RCODE_FAIL;
							}

							break;

						case TASK_Login_V2_A23:

							// Third login variant; it captures cookies the same way as A1 and A19.
							httpRequest = new HttpPost(getServer("https://exam-service.example/portal/api/") + "Login_V2");

							try{
								HttpResponse httpResponse;
								List<BasicNameValuePair> params = prepareHttpPara(d);
								//Set the post body
								httpRequest.setEntity(new UrlEncodedFormEntity(params,"UTF-8"));

								//Send the post request
								httpResponse = mHttpClient.execute(httpRequest);

								cookies = mHttpClient
										.getCookieStore().getCookies();

								if (cookies.size() > 0) {
									sessionID = cookies.get(0).getValue();
								}

								// Unlike the other form-encoded tasks, login V2 sets RCODE_FAIL on
								// a non-200 status, so arg1 alone tells whether the call worked.
								// For example, a 401 reply gives obj "401" and arg1 -1.
								if(httpResponse.getStatusLine().getStatusCode()==200){
									String result = changeInputStream(httpResponse.getEntity().getContent());
									m.obj = result;
									m.arg1 = RCODE_SUCCESS;
								}else {
									m.obj=httpResponse.getStatusLine().getStatusCode() + "";
									m.arg1 = RCODE_FAIL;
								}
							} catch (Exception e) {
								m.obj = e.getLocalizedMessage();
								m.arg1 = RCODE_FAIL;
							}

							break;

						case TASK_Get_VerifyCode_A24:

							httpRequest = new HttpPost(getServer("https://exam-service.example/portal/api/") + "GetVerifyCode");

							try{
								HttpResponse httpResponse;
								List<BasicNameValuePair> params = prepareHttpPara(d);
								//Set the post body
								httpRequest.setEntity(new UrlEncodedFormEntity(params,"UTF-8"));
								SetSessionID(httpRequest);
								//Send the post request
								httpResponse = mHttpClient.execute(httpRequest);

								// The verify-code request also maps any non-200 status to
								// RCODE_FAIL.
								if(httpResponse.getStatusLine().getStatusCode()==200){
									String result = changeInputStream(httpResponse.getEntity().getContent());
									m.obj = result;
									m.arg1 = RCODE_SUCCESS;
								}else {
									m.obj=httpResponse.getStatusLine().getStatusCode() + "";
									m.arg1 = RCODE_FAIL;
								}
							} catch (Exception e) {
								m.obj = e.getLocalizedMessage();
								m.arg1 = RCODE_FAIL;
							}

							break;

						case TASK_KM_CONTENT:

							try {
								// The article id is appended to the article base without encoding.
								String mapKey = d.getString("id");
								String url = getServer("http://203.0.113.10:9090/km-api/v1/article/")+mapKey;
								String strResp = httpGETPopMsg(url);
								// The body and the id are logged only when a body came back.
								if (strResp != null) {
									Log.d("APIClient", strResp);
									Log.d("APIClient", "articleID="+mapKey);
								}

								m.obj = strResp;
								m.arg1 = RCODE_SUCCESS;
							} catch (Exception e) {
								m.obj = e.getLocalizedMessage();
								m.arg1 = RCODE_FAIL;
							}

							break;

						case TASK_KM_SEARCH:

							try {
								String action = d.getString("action");
								String page = d.getString("page");
								String size = d.getString("size");
								String strURL = "";
								// action picks both the path segment and the query key:
								// search-by-tag sends the keyword as tags, and any other action
								// sends it as word, matching how GetKM_Search stored it. For
								// example, action search-by-tag, page 1, size 10 and tags "a b"
								// give the base followed by
								// search-by-tag?page=1&size=10&tags=a%20b. page and size are not
								// encoded, and a null action throws and is reported as RCODE_FAIL.
								if (action.equals("search-by-tag")) {
									strURL = getServer("http://203.0.113.10:9090/km-api/v1/")+action+"?page="+page+
											"&size="+size+"&tags="+Uri.encode(d.getString("tags"));
								}else {
									strURL = getServer("http://203.0.113.10:9090/km-api/v1/")+action+"?page="+page+
											"&size="+size+"&word="+Uri.encode(d.getString("word"));
								}

								Log.d("strURL", strURL);

								String strResp = httpGETPopMsg(strURL);
								if (strResp != null)
									Log.d("APIClient", strResp);

								m.obj = strResp;
								m.arg1 = RCODE_SUCCESS;
							} catch (Exception e) {
								m.obj = e.getLocalizedMessage();
								m.arg1 = RCODE_FAIL;
							}

							break;

                        // Makes no request and sets only arg1, so whatever obj the caller put in
                        // its reply comes back with RCODE_SUCCESS.
                        case ManagerDefine.Msg_ImageFinish:

                        	m.arg1 = RCODE_SUCCESS;

                            break;

                    }

					// A reply built without a target handler is filled in but never delivered.
					// Messages obtained from a Handler do have a target.
					if (m.getTarget() != null)
	                    m.sendToTarget();

                }

            }

        };

	}

	//region private 函數

    protected String httpGETPopMsg(String url) throws IOException {

    	// Sends a GET through a fresh client from MySSLSocketFactory.createMyHttpClient, with the
    	// saved Cookie header. A 200 reply returns the body as decoded by EntityUtils. Any other
    	// status throws an IOException whose message is the status line, for example HTTP/1.1 404
    	// Not Found, and the calling task stores that text in obj with RCODE_FAIL.
    	String strRespMsg = null;

		HttpGet httpRequest = new HttpGet(url);

        SetSessionID(httpRequest);

	    DefaultHttpClient httpClient = MySSLSocketFactory.createMyHttpClient();

        HttpResponse httpResponse = null;
        
		try {

			httpResponse = httpClient.execute(httpRequest);

			if(httpResponse.getStatusLine().getStatusCode()==HttpStatus.SC_OK){
				strRespMsg = EntityUtils.toString(httpResponse.getEntity());
				return strRespMsg;
			}

		} catch (IOException e) {
			e.printStackTrace();
			// Transport errors are printed and rethrown unchanged, so the task's catch handles
			// them.
			throw e;
		}

    	throw new IOException(httpResponse.getStatusLine().toString());
    	
    }

	/**
	 * The factory set here becomes the process-wide default for HttpsURLConnection only; the
	 * HttpClient instances in this class do not use it. If setup fails, the error is printed and
	 * the previous default stays in place.
	 */
	private static void installDefaultTlsContext() {
	    // Install a TLS context that uses the platform's default trust managers
	    try {
	        SSLContext sc = SSLContext.getInstance("TLS");
	        sc.init(null, null, new SecureRandom());
	        HttpsURLConnection
	                .setDefaultSSLSocketFactory(sc.getSocketFactory());
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	}

	/**
	 * Makes one form pair per bundle key, in keySet order. Values are read with getString, so an
	 * entry stored with a non-string value yields a null value.
	 */
	private List<BasicNameValuePair> prepareHttpPara(Bundle data){
		List<BasicNameValuePair> params=new ArrayList<BasicNameValuePair>();			
		for(String key : data.keySet())
			params.add(new BasicNameValuePair(key,data.getString(key)));
		return params;
	}
		
	/**
	 * Wraps the same pairs as prepareHttpPara in a UTF-8 form entity, and returns null if that
	 * charset is reported as unsupported.
	 */
	private UrlEncodedFormEntity prepareHttpEntity(Bundle data){
		List<BasicNameValuePair> params=new ArrayList<BasicNameValuePair>();			
		for(String key : data.keySet())
			params.add(new BasicNameValuePair(key,data.getString(key)));			
		try {
			return new UrlEncodedFormEntity(params,"UTF-8");			 
		}catch(UnsupportedEncodingException e){
			return null;
		}
	}

	/**
	 * Keys f0 to f15 are all renamed to filter[], so the server receives one repeated field; every
	 * other key, including f16 and above, keeps its name. For example, f0=x, f3=y and page=2
	 * encode as filter[]=x, filter[]=y and page=2 joined by &, in keySet order.
	 */
	private UrlEncodedFormEntity prepareHttpEntity3(Bundle data){
		List<BasicNameValuePair> params=new ArrayList<BasicNameValuePair>();			
		for(String key : data.keySet())
		{
			if(key.equals("f0")||key.equals("f1")||key.equals("f2")||key.equals("f3")||key.equals("f4")
					||key.equals("f5")||key.equals("f6")||key.equals("f7")||key.equals("f8")||key.equals("f9")
					||key.equals("f10")||key.equals("f11")||key.equals("f12")||key.equals("f13")||key.equals("f14")
						||key.equals("f15"))
			{
				params.add(new BasicNameValuePair("filter[]",data.getString(key)));		
			}
			else{
				params.add(new BasicNameValuePair(key,data.getString(key)));		
			}
		}
		try {
			return new UrlEncodedFormEntity(params,"UTF-8");			 
		}catch(UnsupportedEncodingException e){
			return null;
		}
	}
	
	/**
	 * GET requests get the cookies joined by cookieHeader, for example "a=1; b=2". Nothing is
	 * added while cookies is null.
	 */
	public void SetSessionID(HttpGet httpRequestsession) {
		if(cookies!=null) {
			httpRequestsession.addHeader("Cookie", cookieHeader(cookies));
		}
	}

	/**
	 * POST requests get each cookie as name=value followed by a semicolon, for example "a=1;b=2;".
	 * A non-null but empty list still adds a Cookie header with an empty value.
	 */
	public void SetSessionID(HttpPost httpRequest) {
		String cookie="";
		if(cookies!=null) {
			for (int i = 0; i < cookies.size(); i++) {
				cookie+=cookies.get(i).getName()+"="+cookies.get(i).getValue()+";";
			}
			httpRequest.addHeader("Cookie",cookie);
		}
	}

	/**
	 * Uses the same name=value; format as the POST header, and returns an empty string when no
	 * cookies are held.
	 */
	public String GetCookie(){
        String cookie="";
		if(this.cookies!=null) {
			for (int i = 0; i < this.cookies.size(); i++) {
				cookie+=this.cookies.get(i).getName()+"="+this.cookies.get(i).getValue()+";";
			}
        }
        return cookie;
    }

	/**
	 * Creates the instance on first use, and with it the worker thread and the handler.
	 */
	public static APIClient getInstance(){
	    if(mInstance == null)
	        mInstance = new APIClient();

	    return mInstance;
	}

	/**
	 * Activities added here are the ones ClearALLActivity later finishes.
	 */
	public void AddActivity(BaseActivity activity){
	    this.activityVec.add(activity);
	}

	/**
	 * Finishes activities from the most recently added back to the first, so A, B, C finish as C,
	 * B, A, and then empties the list. The list is cleared only after the loop, so the size used
	 * to compute each index stays fixed throughout.
	 */
	public void ClearALLActivity(){
		for(int i =0; i < this.activityVec.size(); i++){
			this.activityVec.get(this.activityVec.size() -1 -i).finish();
		}
		this.activityVec.clear();
	}

	/**
	 * Posts a message the caller built as it is. Its what should be a task code and its obj the
	 * reply Message: an unknown what sends the reply back untouched, and a null obj means nothing
	 * is sent back.
	 */
	public void sendMSG(Message msg){
		mHandler.sendMessage(msg);
	}

	public void GetNewsList(Message msg){

	    // obtainMessage stores the caller's reply as obj and targets the worker handler, so
	    // sendToTarget queues the task on that thread.
	    Message m = mHandler.obtainMessage(TASK_GET_NEWS_LIST, msg);

	    m.setData(new Bundle());

	    m.sendToTarget();

	}
	
	public void SendQuestion(Message msg,String strId,String strMsg){

	    Message m = mHandler.obtainMessage(TASK_SEND_QUESTION, msg);
		
		Bundle data = new Bundle();
		
		// The handler reads these two entries back by position, not by name.
		data.putString("id", strId);
		
		data.putString("message", strMsg);
		
		m.setData(data);

		m.sendToTarget();

	}
	
	public void GetMessageList(Message msg,String strID){

	    Message m = mHandler.obtainMessage(TASK_GET_MESSAGE_LIST, msg);

		Bundle data = new Bundle();
		
		data.putString("id", strID);
		
		m.setData(data);
		
		m.sendToTarget();
		
	}

	//endregion

	//region persistent cookie function
	public PersistentCookieStore myCookieStore = null;

	/**
	 * Copies every cookie in the cookies field into the persistent store, creating the store on
	 * first use. cookies must be non-null here, so a login task or RestoreCookieStore has to run
	 * first.
	 */
	public void setPersistentCookieStore(Context context) {

		if(myCookieStore == null)
			myCookieStore = new PersistentCookieStore(context);

		for(Cookie cookie : cookies){
			myCookieStore.addCookie(cookie);
		}

	}

	/**
	 * Replaces the cookies field with the saved list, so later SetSessionID calls can send those
	 * cookies without a new login. The shared client's own cookie store is not filled.
	 */
	public void RestoreCookieStore(Context context) {

		if(myCookieStore == null)
			myCookieStore = new PersistentCookieStore(context);
		cookies = myCookieStore.getCookies();
	}
	
	/**
	 * Empties only the saved store; the in-memory cookies field keeps its current list.
	 */
	public void clearPersistentCookieStore(Context context) {

		if(myCookieStore == null)
			myCookieStore = new PersistentCookieStore(context);

		myCookieStore.clear();
	}
	
	//endregion

	public Vector<BaseActivity> activityVec = new Vector<BaseActivity>();

	//region 呼叫http function

	public void getLoginA1(Message msg, String fid, String idtoken, String mobile, String token){

		// Each request method follows this pattern: the caller's Message becomes obj of a task
		// message on the worker handler, and the Bundle keys become the form or JSON field names,
		// so renaming a key changes what the server receives.
		Message m = mHandler.obtainMessage(TASK_LOGIN_A1, msg);

		Bundle data = new Bundle();

		data.putString("fid", fid);

		data.putString("idtoken", idtoken);

		data.putString("mobile", mobile);

		data.putString("token", token);

		// Device type and version come from ManagerDefine and are sent along with the caller's
		// values.
		data.putString("device", ManagerDefine.HEALTHY_PHONE_TYPE);

		data.putString("version", ManagerDefine.HEALTHY_VERSION);

		m.setData(data);

		m.sendToTarget();

	}

	public void LogoutA2(Message msg){

		Message m = mHandler.obtainMessage(TASK_LOGOUT_A2, msg);

		Bundle data = new Bundle();

		data.putString("device", ManagerDefine.HEALTHY_PHONE_TYPE);

		m.setData(data);

		m.sendToTarget();

	}

	public void getBindA3(Message msg, String id){

		Message m = mHandler.obtainMessage(TASK_BIND_A3, msg);

		Bundle data = new Bundle();

		// The id is sent under the field name idno.
		data.putString("idno", id);

		m.setData(data);

		m.sendToTarget();

	}

	public void getupdateprofileA4(Message msg, String name, String birth, String sex, String email){

		Message m = mHandler.obtainMessage(TASK_UPDATEPROFILE_A4, msg);

		Bundle data = new Bundle();

		data.putString("name", name);

		data.putString("birth", birth);

		data.putString("sex", sex);

		data.putString("email", email);

		data.putString("device", ManagerDefine.HEALTHY_PHONE_TYPE);

		m.setData(data);

		m.sendToTarget();

	}

	public void getprofileA5(Message msg){

		Message m = mHandler.obtainMessage(TASK_PROFILE_A5, msg);

		Bundle data = new Bundle();

		data.putString("device", ManagerDefine.HEALTHY_PHONE_TYPE);

		m.setData(data);

		m.sendToTarget();

	}

	public void getCheckhospitalA6(Message msg){

		Message m = mHandler.obtainMessage(TASK_USERHOSPITAL_A6, msg);

		Bundle data = new Bundle();

		data.putString("device", ManagerDefine.HEALTHY_PHONE_TYPE);

		m.setData(data);

		m.sendToTarget();

	}

	public void getReportListA8(Message msg){

		Message m = mHandler.obtainMessage(TASK_LISTREPORT_A8, msg);

		Bundle data = new Bundle();

		// These requests use the key devicetype, while the login and profile requests use device.
		data.putString("devicetype", ManagerDefine.HEALTHY_PHONE_TYPE);

		m.setData(data);

		m.sendToTarget();

	}

	public void getReportInfoA9(Message msg, String rid){

		Message m = mHandler.obtainMessage(TASK_REPORTINFO_A9, msg);

		Bundle data = new Bundle();

		data.putString("rid", rid);

		data.putString("devicetype", ManagerDefine.HEALTHY_PHONE_TYPE);

		m.setData(data);

		m.sendToTarget();

	}

	public void checkisLoginA10(Message msg){

		Message m = mHandler.obtainMessage(TASK_ISLOGIN_A10, msg);

		Bundle data = new Bundle();

		data.putString("devicetype", ManagerDefine.HEALTHY_PHONE_TYPE);

		m.setData(data);

		m.sendToTarget();

	}

	public void GetNewsListA11(Message msg){

		Message m = mHandler.obtainMessage(TASK_NEWS_LIST_A11, msg);

		// No fields are sent; the endpoint is still called with an empty form body and the Cookie
		// header.
		m.setData(new Bundle());

		m.sendToTarget();

	}

	public void GetMessageListA12(Message msg){

		Message m = mHandler.obtainMessage(TASK_LISTCONSULT_A12, msg);

		Bundle data = new Bundle();

		data.putString("devicetype", ManagerDefine.HEALTHY_PHONE_TYPE);

		m.setData(data);

		m.sendToTarget();

	}

	public void SendQuestionA13(Message msg,String strMsg){

		Message m = mHandler.obtainMessage(TASK_ADDMSG_A13, msg);

		Bundle data = new Bundle();

		data.putString("message", strMsg);

		data.putString("devicetype", ManagerDefine.HEALTHY_PHONE_TYPE);

		m.setData(data);

		m.sendToTarget();

	}

	public void GetKmUserIDA15(Message msg){

		Message m = mHandler.obtainMessage(TASK_KMUSERID_A15, msg);

		Bundle data = new Bundle();

		data.putString("devicetype", ManagerDefine.HEALTHY_PHONE_TYPE);

		m.setData(data);

		m.sendToTarget();

	}

	public void SetKmIDReadA16(Message msg, String kmID){

		Message m = mHandler.obtainMessage(TASK_KMREADTYPE_A16, msg);

		Bundle data = new Bundle();

		// The article id goes out as the KMID form field.
		data.putString("KMID", kmID);

		data.putString("devicetype", ManagerDefine.HEALTHY_PHONE_TYPE);

		m.setData(data);

		m.sendToTarget();

	}

	public void GetWebKeyA18(Message msg){

		Message m = mHandler.obtainMessage(TASK_GETWEBKEY_A18, msg);

		Bundle data = new Bundle();

		data.putString("devicetype", ManagerDefine.HEALTHY_PHONE_TYPE);

		m.setData(data);

		m.sendToTarget();

	}

	public void getLoginHospitalA19(Message msg, String idno, String mobile,String token,String verify)
	{
		Message m = mHandler.obtainMessage(TASK_LOGINHOSPITAL_A19, msg);

		Bundle data = new Bundle();

		data.putString("idno", idno);

		data.putString("mobile", mobile);

		data.putString("token", token);

		data.putString("device", ManagerDefine.HEALTHY_PHONE_TYPE);

		// The verify code travels with the login fields in the same form body.
		data.putString("verify", verify);

		m.setData(data);

		m.sendToTarget();
	}

	public void Logout_public_A20(Message msg){

		Message m = mHandler.obtainMessage(TASK_LOGOUT_PUBLIC_A20, msg);

		Bundle data = new Bundle();

		data.putString("device", ManagerDefine.HEALTHY_PHONE_TYPE);

		m.setData(data);

		m.sendToTarget();

	}

	public void getLoginV2_A23(Message msg, String accountcode, String token,String verifycode)
	{
		// accountcode, verifycode and token go to Login_V2, whose handler sets arg1 from the
		// status.
		Message m = mHandler.obtainMessage(TASK_Login_V2_A23, msg);

		Bundle data = new Bundle();

		data.putString("accountcode", accountcode);

		data.putString("verifycode", verifycode);

		data.putString("token", token);

		data.putString("device", ManagerDefine.HEALTHY_PHONE_TYPE);

		data.putString("version", ManagerDefine.HEALTHY_VERSION);

		m.setData(data);

		m.sendToTarget();
	}

	public void getVerifyCodeA24(Message msg, String mobile)
	{
		Message m = mHandler.obtainMessage(TASK_Get_VerifyCode_A24, msg);

		Bundle data = new Bundle();

		data.putString("mobile", mobile);

		// BRAND and DEVICE are concatenated with no separator between them.
		data.putString("deviceinfo", Build.BRAND+Build.DEVICE );

		data.putString("device", ManagerDefine.HEALTHY_PHONE_TYPE);

		data.putString("version", ManagerDefine.HEALTHY_VERSION);

		m.setData(data);

		m.sendToTarget();
	}

	public void GetKM_Search(Message msg, String keyword, String page, String action){

		Message m = mHandler.obtainMessage(TASK_KM_SEARCH, msg);

		Bundle data = new Bundle();

		data.putString("page", page);

		// The page size is fixed at 10 results.
		data.putString("size", "10");

		data.putString("action", action);

		// Stores the keyword under the same key that the handler's search branch reads for this
		// action.
		if (action.equals("search-by-tag")){
			data.putString("tags", keyword);
		}else {
			data.putString("word", keyword);
		}
		m.setData(data);

		m.sendToTarget();

	}

	public void GetKM_Content(Message msg, String id){

		Message m = mHandler.obtainMessage(TASK_KM_CONTENT, msg);

		Bundle data = new Bundle();

		// The id becomes the last path segment of the article request.
		data.putString("id", id);

		m.setData(data);

		m.sendToTarget();

	}

	public void getLogin(Message msg, String id,String password,String token){

		// These fields form the JSON body of the plain login request, which does not update the
		// cookies field.
		Message m = mHandler.obtainMessage(TASK_GET_LOGIN, msg);

		Bundle data = new Bundle();

		data.putString("id", id);

		data.putString("password", password);

		data.putString("token", token);

		data.putString("devicetype", ManagerDefine.HEALTHY_PHONE_TYPE);

		m.setData(data);

		m.sendToTarget();

	}

	public void getLoginEX(Message msg, String id,String token){

		Message m = mHandler.obtainMessage(TASK_GET_LOGIN_EX, msg);

		Bundle data = new Bundle();

		data.putString("id", id);

		data.putString("token", token);

		data.putString("devicetype", ManagerDefine.HEALTHY_PHONE_TYPE);

		m.setData(data);

		m.sendToTarget();

	}

	public void getLogout(Message msg, String id){

		Message m = mHandler.obtainMessage(TASK_GET_LOGOUT, msg);

		Bundle data = new Bundle();

		// Only the id is sent, and the logout request carries no Cookie header.
		data.putString("id", id);

		m.setData(data);

		m.sendToTarget();

	}

	public void getScheList(Message msg, String barcodeStr, String url){

		Message m = mHandler.obtainMessage(TASK_GET_SCHE_LIST, msg);

		Bundle data = new Bundle();

		// Apart from url, this is the only key, so the handler's first remaining value is always
		// this barcode.
		data.putString("barcodeStr", barcodeStr);

		data.putString("url", url);

		m.setData(data);

		m.sendToTarget();

	}

	public void getCheckItemList(Message msg, String barcodeStr, String url){

		Message m = mHandler.obtainMessage(TASK_GET_CHECKITEM_LIST, msg);

		Bundle data = new Bundle();

		data.putString("barcodeStr", barcodeStr);

		data.putString("url", url);

		m.setData(data);

		m.sendToTarget();

	}

	public void getAccNo(Message msg, String barcode){

		Message m = mHandler.obtainMessage(TASK_GET_ACCNO_LIST, msg);

		Bundle data = new Bundle();

		data.putString("barcode", barcode);

		// This overload fills in the default portal base, passed through getServer; the other
		// overload takes the base from the caller.
		data.putString("url", getServer("https://exam-service.example/portal/api/"));

		m.setData(data);

		m.sendToTarget();

	}

	public void getAccNo(Message msg, String barcode, String url){

		Message m = mHandler.obtainMessage(TASK_GET_ACCNO_LIST, msg);

		Bundle data = new Bundle();

		data.putString("barcode", barcode);

		data.putString("url", url);

		m.setData(data);

		m.sendToTarget();

	}

	public void getReport(Message msg, String id, String url){

		Message m = mHandler.obtainMessage(TASK_GET_REPORT_LIST, msg);

		Bundle data = new Bundle();

		// The id becomes the raw query string of the report request.
		data.putString("id", id);

		data.putString("url", url);

		m.setData(data);

		m.sendToTarget();

	}

	public void getRegister(Message msg, String id,String password, String name, String sex, String birthday, String sogi){

		Message m = mHandler.obtainMessage(TASK_GET_REGISTER, msg);

		Bundle data = new Bundle();

		data.putString("id", id);

		data.putString("password", password);

		// The name is Base64-encoded with DEFAULT flags, which end the text with a line break; the
		// other fields are sent as plain strings.
		data.putString("name", Base64.encodeToString(name.getBytes(), Base64.DEFAULT));

		data.putString("sex", sex);

		data.putString("birthday", birthday);

		data.putString("sogi", sogi);

		m.setData(data);

		m.sendToTarget();

	}

	//endregion

}
