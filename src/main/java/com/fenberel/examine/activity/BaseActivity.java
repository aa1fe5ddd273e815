/*
 * Common base for the screens. It provides the handler that routes messages to overridable hooks,
 * a single progress dialog with a timeout, analytics event helpers, settings storage, alert-dialog
 * builders, and bitmap, string and array helpers. showProgressDlg starts a Timer that posts
 * FG_MSG_FORCE_NODATA after ManagerDefine.TIMEOUT_PROGRESS_DLG, so doNodata closes the dialog if
 * dismissProgressDlg was not called first. The dialog and its timer are static, so every screen
 * shares them. Settings must be written and read through the SetShareSetting and getShareSetting
 * pair, because each key's value is encoded on write and decoded the same way on read.
 */
package com.fenberel.examine.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.fenberel.examine.common.ManagerDefine;
import com.fenberel.examine.fcm.MyFcmListenerService;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base for the screens. m_handler sends 1234 and 777 to changeView, 888 to onIdleCheck, 999 to
 * onPushReceived, FG_MSG_FORCE_NODATA to doNodata, and anything else to onDataRecovery; subclasses
 * override these hooks.
 */
public class BaseActivity extends AppCompatActivity implements View.OnClickListener{

    /* Layout 其他共用物件
     **************************/
    public Button ib_previous_page=null;
    public EditText editText1=null;
    public ImageView ivConnect=null;
    public TextView tvMacAdress=null;
    public  String m_strMacAdress ="";
    private FirebaseAnalytics mFirebaseAnalytics;
    /* Layout 浮動選單共用物件
     **************************/

    public LinearLayout linear_news=null;
    public LinearLayout linear_setting=null;  //設定
    public LinearLayout linear_law=null;      //法規
    public LinearLayout linear_home=null;     //首頁
    public LinearLayout linear_menu0=null;    //主選單
    public LinearLayout linear_about=null;    //關於我們
    public LinearLayout linear_menu_all=null; //選單總集合

    public boolean m_bMenuIsShow = false;
    public int m_iMenu_Speed=250;

    /* 設定登入狀態
     **************************/
    public String NEW_USE="";      //正在重新判斷
    public String GUEST_USE="0";   //遊客用戶
    public String CHECK_USE="1";   //已登入用戶未報到
    public String LOGIN_USE="2";   //產品用戶已登入

    /* 原生棒程式需要
     **************************/
    public ImageView imageView1=null;
    public String mDeviceId = "";
    public Button btSave;



    /**
     * Built with the no-argument Handler constructor, so it runs on the looper of the thread that
     * creates the activity (the main thread). Messages sent from the timer thread are therefore
     * handled there.
     */
    protected Handler m_handler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what== 1234) {
                changeView();
            }
            else if (msg.what== 777) {
                changeView();
            }
            else if (msg.what== 888) {
                onIdleCheck();
            }
            else if (msg.what== 999) {
                onPushReceived(msg);
            }
            else if (msg.what==ManagerDefine.FG_MSG_FORCE_NODATA) {
                // 執行時，出現無反應時執行這行程式。
                doNodata();
            }
            else {
                onDataRecovery(msg);
            }
        }
    };

    // 執行時，出現無反應時執行這個函式。
    static public Timer m_timerRequest =null;
    /**
     * Static, so there is one dialog and one timer for all screens. A dialog opened by one screen
     * is closed by whichever screen next calls dismissProgressDlg or doNodata.
     */
    static public ProgressDialog m_progressDialog =null;
    /**
     * Reached through FG_MSG_FORCE_NODATA when the timeout fires. It does the same cleanup as
     * dismissProgressDlg and leaves both fields null, so the next showProgressDlg can open a new
     * dialog.
     */
    protected void doNodata() {
        if (m_progressDialog!=null) {
            if (m_progressDialog.isShowing()) {
                m_progressDialog.dismiss();
            }
            m_progressDialog = null;
        }
        if (m_timerRequest!=null) {
            m_timerRequest.cancel();
            m_timerRequest = null;
        }
    }

    protected void showProgressDlg() {
        showProgressDlg("");
    }
    protected void showProgressDlg(String sTitle) {
        // Does nothing while a dialog is already open or the screen is finishing, so a second call
        // neither stacks dialogs nor restarts the timeout.
        if (!isFinishing() && m_progressDialog==null) {
            m_progressDialog = ProgressDialog.show(this, "", sTitle);
            // Cancels any leftover timer before replacing it, so only one timeout is pending at a
            // time.
            if (m_timerRequest!=null) {
                m_timerRequest.cancel();
            }
            m_timerRequest = new Timer();
            m_timerRequest.schedule(new TimerTask() {
                public void run() {
                    // Runs on the Timer's own thread. Sending through m_handler moves the cleanup
                    // onto the handler's thread, where the dialog can be touched.
                    m_handler.sendEmptyMessage(ManagerDefine.FG_MSG_FORCE_NODATA);
                }
            }, ManagerDefine.TIMEOUT_PROGRESS_DLG);
        }
    }

    /**
     * Static so it can run without an instance. It clears both the dialog and the pending timeout,
     * and does nothing when neither exists.
     */
    protected static void dismissProgressDlg() {
        if (m_progressDialog!=null) {
            if (m_progressDialog.isShowing()) {
                m_progressDialog.dismiss();
            }
            m_progressDialog = null;
        }
        if (m_timerRequest!=null) {
            m_timerRequest.cancel();
            m_timerRequest = null;
        }
    }

    protected void changeView() {

    }

    protected void onIdleCheck() {

    }

    protected void onPushReceived(Message msg) {
    }

    protected void onDataRecovery(Message msg) {
    }

    public static String md5(String string) {
        byte[] hash;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // US-ASCII gives one byte per char (non-ASCII chars become '?'), so string.length()
            // equals the number of bytes hashed.
            digest.update(string.getBytes(Charset.forName("US-ASCII")), 0, string.length());
            hash = digest.digest();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return "";
        }
        // Signum 1 reads the digest as non-negative. The format width is twice the digest length,
        // so 16 bytes give %032x and leading zero bytes still print as 00, producing 32 lowercase
        // hex digits.
        BigInteger bi = new BigInteger(1, hash);
        String hex = String.format("%0" + (hash.length << 1) + "x", bi);
        return hex;
    }

    public void onClick(View v)
    {
        // Reads the id and ignores it; subclasses override onClick to act on clicks.
        v.getId();
    }

    //選取內容紀錄
    public void SetAppSelectContentEventLog(String id,String name,String type){

        // A null name throws here; an empty name is replaced by a fixed default name before
        // logging.
        if(name.equals("")){
            name="H2U健康行事曆";
        }

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, id);
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, name);
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, type);
        // mFirebaseAnalytics is set in onCreate, so these loggers work only after onCreate has
        // run.
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

    }

    //分享紀錄
    public void SetAppshareEventLog(String id,String name,String type){

        // Same default-name rule as the select-content logger, but the event is logged as SHARE.
        if(name.equals("")){
            name="H2U健康行事曆";
        }

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, id);
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, name);
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, type);
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SHARE, bundle);

    }

    //登入紀錄
    public void SetAppLoginEventLog(){

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.METHOD, "Login_Android");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.LOGIN, bundle);

    }


    /**
     * BASE64解密
     */
    public String decryptBASE64(String key) {
        byte[] base64key=null;
        // DEFAULT accepts input that contains line breaks. The decoded bytes become a String in
        // the platform default charset.
        base64key = Base64.decode(key, Base64.DEFAULT);
        return (new String(base64key));
    }
    /**
     * BASE64加密
     */
    public  String encryptBASE64(String key) {
        byte[] keydata;
        keydata = key.getBytes();
        // Base64.DEFAULT wraps lines at 76 characters and ends the output with a newline, so
        // stored values carry a trailing line break, which decryptBASE64 accepts.
        return (Base64.encodeToString(keydata, Base64.DEFAULT));
    }

    // 字串AND XOR 加解密
    public static String encryptAndDencrypt(String s, char code) {
        char ch;
        byte[] by = s.getBytes();
        // XOR with a fixed key is its own inverse, so the same call both encodes and decodes. The
        // char cast sign-extends negative bytes, but only the low 8 bits survive the cast back, so
        // each byte is XORed with the low byte of code; for example, 'A' (0x41) with '7' (0x37)
        // gives 0x76, which is 'v'.
        for (int x = 0; x < by.length; x++) {
            ch = (char) by[x];
            ch ^= code;
            by[x] = (byte) ch;
        }
        return new String(by, 0, by.length);
    }

    public void SetShareSetting(String key, String value) {
        String saveString="";

        // Only key LN is stored as Base64; every other key is XORed with '7', and getShareSetting
        // applies the matching reverse for each key.
        if(key.equals("LN")) {
            saveString = encryptBASE64(value);
        }
        else{
            saveString = encryptAndDencrypt(value, '7');
        }


        SharedPreferences sp = getSharedPreferences("H2U_Examine", MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(key, saveString);
        // commit writes synchronously and blocks until the write is done.
        editor.commit();
    }

    public String getShareSetting(String key) {
        SharedPreferences sp_Setting = getSharedPreferences("H2U_Examine", MODE_PRIVATE);
        // A missing key yields an empty string, which both decoders return as empty.
        String getShareString = sp_Setting.getString(key, "");

        if(key.equals("LN")) {
            getShareString= decryptBASE64(getShareString);
        }
        else{
            getShareString=encryptAndDencrypt(getShareString, '7');
        }

        return getShareString;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before any of the analytics loggers is called.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Passes this screen's handler to MyFcmListenerService each time the screen resumes.
        MyFcmListenerService.SetHandle(m_handler);
    }

    public AlertDialog newAlertDialog(String title, String message) {
        // The positive button has no listener, so it only closes the dialog.
        return new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(title).setMessage(message)
                .setPositiveButton("OK", null).create();
    }

    /**
     * Same shape as the four-argument newAlertDialog; only the positive button label differs.
     */
    public AlertDialog newAlertDialog2(String title, String message, DialogInterface.OnClickListener dialog, DialogInterface.OnClickListener dialog2) {
        return new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(title).setMessage(message)
                .setPositiveButton("同意", dialog)
                .setNegativeButton("取消",dialog2)
                .create();
    }
    public AlertDialog newAlertDialog(String title, String message, DialogInterface.OnClickListener dialog, DialogInterface.OnClickListener dialog2) {
        return new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(title).setMessage(message)
                .setPositiveButton("確定", dialog)
                .setNegativeButton("取消",dialog2)
                .create();
    }

    public AlertDialog newAlertDialog(String title, String message, DialogInterface.OnClickListener dialog) {
        return new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(title).setMessage(message)
                .setPositiveButton("OK", dialog).create();
    }



    void LoadUserInfo(String HTML) throws JSONException {

        // Drops the first 12 characters before parsing. Input shorter than 12 throws
        // StringIndexOutOfBoundsException, and a missing metadata object or Profile_ key throws
        // JSONException to the caller.
        HTML=HTML.substring(12);

        JSONObject m = new JSONObject(HTML).getJSONObject("metadata");

        String Profile_name=m.getString("Profile_name");
        String Profile_sex=m.getString("Profile_sex");
        String Profile_phone=m.getString("Profile_phone");
        String Profile_birthday=m.getString("Profile_birthday");
        String Profile_addr=m.getString("Profile_addr");
        String Profile_lineid=m.getString("Profile_lineid");

        // Of the six fields read, only name and sex are logged.
        Log.i("test_log", Profile_name+Profile_sex);
    }


    ///////////////////////////////////////////////////////////////////////////////
    //-----原生棒程式 --------------------------------------------------------------
    ///////////////////////////////////////////////////////////////////////////////

    //Save photo
    public void SaveBitmap(String path,Bitmap bmp) {
        File f = new File(path);
        OutputStream fOut = null;
        try {
            fOut = new BufferedOutputStream(new FileOutputStream(f));
            // Saves as JPEG at quality 100. If the file cannot be opened, nothing is written and
            // the error is only printed; the second try closes the stream whether or not compress
            // succeeded.
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        try {
            if (fOut != null) {
                fOut.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    //填入圖片資訊到pin裡
    public Bitmap AddTagBitmap(Bitmap src, int x, int y , String HazardName) {

        // Returns a copy of src with a rounded black label box at (x, y) holding the hazard text,
        // shifted so that it stays inside the image.
        String strNameUp="";
        String strNameDown="";

        String strName="";
        String strName_or="";
        // The label is never empty, because an empty name gets placeholder text; so the empty
        // check on strName_or below never sets hmax to 0.
        if(HazardName.equals("")){
            strName_or = "Name the hazard";
        } else {
            strName_or = "Hazard: " + HazardName;
        }

        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(1);
        paint.setTextSize(30);

        int iFixW = 10;
        int iFixH = 0;

        int len= getTextWidth(paint, strName_or);
        len =	len+(iFixW*2);
        // hmax is 0 when the padded label fits the image width and 1 (two lines) otherwise. For a
        // 400-wide image, len 300 gives 0, and len 900 gives 2, which the clamp turns into 1.
        int hmax = len/src.getWidth();
        hmax = strName_or.equals("")?0:hmax;
        hmax = hmax>1?1:hmax;

        // Pushes the box left so it ends at the right edge. For example, width 400, x 200 and len
        // 300 give x 100; a label wider than the image makes x negative.
        if(src.getWidth()<x+len){
            x = src.getWidth()-len;
        }

        // Near the bottom edge the box is lifted by 40 for one line or 60 for two, so it stays
        // above the edge.
        if(src.getHeight()<y+(hmax+1)*30){
            if(hmax==1){
                iFixH = -60;
            }
            else {
                iFixH = -40;
            }
        }

        Bitmap result = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        //create canvas
        Canvas canvas = new Canvas(result);
        Paint _paint = new Paint();
        Rect rect = new Rect(0, 0, src.getWidth(), src.getHeight());
        RectF rectF = new RectF(rect);

        _paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        // Fills the whole result opaque first. SRC_IN below then keeps src wherever that fill is,
        // which is everywhere, so src is copied in full.
        _paint.setColor(0XFF424242);//set background
        canvas.drawRoundRect(rectF, 0,0, _paint);

        //填入底圖
        _paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(src, rect, rect, _paint); //draw bitmap

        _paint.setAntiAlias(true);
        _paint.setColor(Color.BLACK);
        _paint.setStrokeWidth(3);
        _paint.setStyle(Paint.Style.FILL);
        _paint.setAlpha(100);

        // 填入白框
        _paint.setColor(Color.WHITE);//邊框
        _paint.setStrokeWidth(3);
        _paint.setStyle(Paint.Style.STROKE);
        RectF rectFrame = new RectF();
        rectFrame.left		= x+0;//加0 左側空白
        rectFrame.top		= y+iFixH;
        rectFrame.right		= x+len+0;
        rectFrame.bottom	= y+40+iFixH+30*hmax;
        // The box is 40 high for one line, plus 30 for the second line.
        canvas.drawRoundRect(rectFrame, 10,10, _paint); // draw frame

        // 填入黑色底

        _paint.setColor(Color.BLACK);
        _paint.setStrokeWidth(3);
        _paint.setStyle(Paint.Style.FILL);
        RectF rectFrame2 = new RectF();
        rectFrame2.left		= x+0;
        rectFrame2.top		= y+iFixH;
        rectFrame2.right	= x+len;
        rectFrame2.bottom	= y+40+iFixH+30*hmax;
        // The filled black box has the same bounds as the frame and is drawn after it, so it
        // covers the inner half of the frame's stroke.
        canvas.drawRoundRect(rectFrame2, 10,10, _paint);


        _paint.setColor(Color.WHITE);
        _paint.setStrokeWidth(1);
        _paint.setTextSize(30);
        if(1==hmax) {
            // 超過18字時分成兩行
            if(strName_or.length()>18){
                strNameUp = (String)strName_or.subSequence(0,17);
                strNameDown = (String)strName_or.subSequence(17,strName_or.length());
                strName_or = strNameUp;
            }

            strName = strName_or;
            x=x+iFixW;
            x=x+0;
            // When the box was pushed past the left edge, the text is reset to start at the left
            // padding.
            if(x<0){x=iFixW;}
            canvas.drawText(strName, x, y+30+iFixH, _paint); //draw text

            strName = strNameDown;
            canvas.drawText(strName, x, y+30+iFixH+30, _paint); //draw text
        }
        else if(2==hmax){
        }
        else {
            strName = strName_or;
            // Single line: the text baseline is 30 px below the box top, indented by the 10 px
            // padding.
            canvas.drawText(strName, x+iFixW+0, y+30+iFixH, _paint); //draw text
        }

        return result;
    }

    //計算文字寬度
    public static int getTextWidth(Paint ppaint, String str) {
        int len = 0;
        // Null or empty input gives 0. Otherwise it sums each char's width rounded up, so 12.2 and
        // 8.0 give 13 + 8 = 21; the total can exceed the true width slightly but never fall short
        // of it.
        if(str!=null && (len=str.length())>0) {
            float[] widths = new float[len];
            ppaint.getTextWidths(str, widths);
            len = 0;
            for (int j=0; j<widths.length; j++) {
                len += (int)Math.ceil(widths[j]);
            }
        }
        return len;
    }

    // bitmap要縮小比例
    protected Bitmap bitmapScale(Bitmap bm, float widthScale, float heightScale) {
        Paint paint = new Paint();
        // The target size is truncated, so width 101 at scale 0.5 gives 50. A scale that makes
        // either side 0 makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap((int)(bm.getWidth() * widthScale), (int)(bm.getHeight() * heightScale),
                bm.getConfig());  //建立一個指定大小的空白bitmap
        Canvas canvas = new Canvas(bitmap);
        Matrix matrix = new Matrix();
        matrix.setScale(widthScale, heightScale);
        canvas.drawBitmap(bm, matrix,paint); //將圖按照matrix方式劃到canvas上
        return bitmap;
    }


    ////Int 陣列 轉為字串
    public  String intArrayToArrayString2(int[] PinCategoryId) {


        String equip = "";
        // Needs at least one element; {3,7,9} gives "3&filter[]=7&filter[]=9" and {3} gives "3".
        if (PinCategoryId.length == 1) return String.valueOf(PinCategoryId[0]);
        equip+=PinCategoryId[0]+"&";
        for(int i=1; i < PinCategoryId.length-1; i++) {

            // Each middle element gets the filter[]= prefix and a trailing &; the last element,
            // added after the loop, gets no &.
            equip += "filter[]="+PinCategoryId[i]+"&";
        }
        equip += "filter[]="+PinCategoryId[PinCategoryId.length-1];

        return equip;
    }

    ////Int 陣列 轉為字串
    public  String intArrayToArrayString(int[] arrays){
        String arrayString = Arrays.toString(arrays);
        // Arrays.toString gives [3, 7, 9]; stripping the brackets and spaces leaves 3,7,9. An
        // empty array gives an empty string.
        String result = arrayString.replace("[", "").replace("]", "").replace(" ", "");
        System.out.println(result);

        return result;

    }

    //字串轉Int陣列
    public void arrayStringToIntArray(String stringArrays){

        // Accepts input such as [1, 2] or 1,2. Each item is trimmed and parsed, so any non-number
        // throws NumberFormatException, including the single empty item an empty string produces.
        // The parsed values are only printed, not returned.
        String result = stringArrays.replaceAll("\\[", "").replaceAll("\\]","");

        String[] items = result.split(",");
        int[] intResult = new int[items.length];

        for(int i = 0 ; i < items.length ; i++){
            intResult[i] = Integer.parseInt(items[i].trim());

        }

        for (int j : intResult) {
            System.out.print(j+", ");
        }


    }

    //日期格式
    public String setDateFormat(int year, int monthOfYear, int dayOfMonth) {
        // monthOfYear is zero-based and gets +1; the result is day/month/year with no zero
        // padding.
        return String.valueOf(dayOfMonth) + "/"
                + String.valueOf(monthOfYear + 1) + "/"
                + String.valueOf(year);
    }


    //圖片路徑
    public  String  savefile(Bitmap bitmap) {

        String realPath = "";

        try {
            String root = Environment.getExternalStorageDirectory().toString();
            // mkdir creates only this one level under the external storage root. If it fails,
            // opening the file throws and the catch returns an empty path.
            File myDir = new File(root + "/Safetypin"); // 儲存路徑為根目錄底下
            if (!myDir.exists()) {
                myDir.mkdir();
            }
            //用目前的時間當作檔名
            String fname = "SafetyPin_" +System.currentTimeMillis() + ".jpg";
            // The file name comes from a millisecond timestamp, so two saves in the same
            // millisecond target the same file.
            File file = new File (myDir.getAbsolutePath(), fname);
            realPath = file.getAbsolutePath();
            try (FileOutputStream fos = new FileOutputStream(file)) {
                // A failed compress clears the returned path even though the file was already
                // created.
                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos))
                    realPath = "";
                fos.flush();
            }
        }
        catch (Exception e) {
            // Nothing was saved: no path.
            realPath = "";
        }

        return realPath;

    }



    //縮小方法
    public  Bitmap small(Bitmap bitMap){
        Matrix matrix = new Matrix();
        // Halves both sides with filtering and returns a new bitmap.
        matrix.postScale(0.5f, 0.5f);
        Bitmap bitmap=Bitmap.createBitmap(bitMap, 0, 0, bitMap.getWidth(), bitMap.getHeight(), matrix, true);
        return bitmap;
    }

    //Unicode轉換程式
    public static String unicode2String(String unicodeStr) {
        StringBuffer stringBuffer = new StringBuffer();
        // Splits on a literal backslash followed by u. The piece before the first escape is
        // skipped, and each later piece must be hex digits only, so any text after an escape
        // throws NumberFormatException. For example, the pieces 41 and 42 give AB.
        String[] hex = unicodeStr.split("\\\\u");
        for (int i = 1; i < hex.length; i++) {
            int data = Integer.parseInt(hex[i], 16);
            stringBuffer.append((char) data);
        }
        return stringBuffer.toString();
    }

    //中文轉換Unicode程式
    public static String string2Unicode(String string) {
        StringBuffer unicode = new StringBuffer();

        for (int i = 0; i < string.length(); i++) {
            char c = string.charAt(i);
            // The hex is not zero-padded: 'A' becomes a backslash, then u, then 41 rather than
            // 0041. unicode2String parses that back to 'A', so the two methods round-trip.
            unicode.append("\\u" + Integer.toHexString(c)); // 轉換unicode
        }
        return unicode.toString();
    }


}
