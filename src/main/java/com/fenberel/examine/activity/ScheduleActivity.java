/*
 * Drives the exam-progress screen for one examinee. onCreate draws a QR code from the stored
 * barcode and sends the first schedule request, and every later request (refresh click,
 * changeView, onPushReceived) goes through APIClient.getScheList with a message whose what is
 * FG_MSG_SCHE. onDataRecovery parses that reply into RoomInfo_Vec, builds one Button per room into
 * BTN_Vec at the same index, and picks the room to show in detail. SetRoomInfo, ResetBTN and the
 * button listeners all index both vectors by the tag set at build time, so the two must be rebuilt
 * together. Each schedule reply, success or failure, re-arms a delayed message 777.
 */
package com.fenberel.examine.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.Vibrator;
import android.text.Html;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.fenberel.examine.R;
import com.fenberel.examine.common.APIClient;
import com.fenberel.examine.common.ManagerDefine;
import com.fenberel.examine.common.RoomInfo;
import com.journeyapps.barcodescanner.BarcodeEncoder;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows the examinee's barcode as a QR code, lists exam rooms as buttons and fills the detail area
 * from the schedule list. It reloads that list on open, on refresh, from changeView/onPushReceived
 * and on a 120 s timer.
 */
public class ScheduleActivity extends BaseActivity{

    public static final String Tian_NOTIFYID = "tian_notify";
    /**
     * Delay in milliseconds for message 777, posted after each schedule reply: 1000 * 60 * 2 =
     * 120000.
     */
    public int DELAY_REFRESH_TIME = 1000 * 60 * 2;    //120秒

    public TextView tvRegister = null;
    public TextView tvUserInfo = null;
    public TextView tvBirth = null;
    public ImageView imvrefresh = null;
    public ImageView imvBarcode = null;
    public ImageView imvInfo = null;
    /**
     * Examinee barcode; it is both the QR code content and the first argument of every getScheList
     * call here.
     */
    public String m_strBarcode = "";

    /**
     * Parallel to BTN_Vec: entry i describes the room whose button carries tag i, including rooms
     * with status "4" whose buttons are never added to the layout.
     */
    public Vector<RoomInfo> RoomInfo_Vec = new Vector<RoomInfo>();
    public Vector<Button> BTN_Vec = new Vector<Button>();

    public LinearLayout linearLayoutBTN = null;

    public  TextView  tvRoomNo= null;
    public  TextView  tvRoomName= null;
    public  TextView  tvRoomWaitNumber= null;
    public  TextView  tvWaitOrder= null;
    public  TextView  tvItemName= null;
    public  TextView  tvItemName2= null;

    public ScrollView scrollView3 = null;
    public Button btnAccNo = null;
    public Button btnSatisfy = null;

    /**
     * Written in onDataRecovery just before the scroll runnable is posted, and read by that
     * runnable when it later runs on the UI thread.
     */
    public int m_iY = 1;

    public int Channel_ID = 11;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //设置显示的内容
        setContentView(R.layout.activity_schedule);
        //隐藏标题
        if (getSupportActionBar() != null)
            getSupportActionBar().hide();

        // Read once here; the refresh button reuses this cached value, while changeView and
        // onPushReceived read it again.
        m_strBarcode = getShareSetting("HBEE");

        imvrefresh = (ImageView)findViewById(R.id.imvrefresh);
        imvrefresh.setOnClickListener(this);
        imvInfo = (ImageView)findViewById(R.id.imvInfo);
        imvInfo.setOnClickListener(this);
        imvInfo.setVisibility(View.INVISIBLE);

        btnAccNo = (Button)findViewById(R.id.btnAccNo);
        btnAccNo.setOnClickListener(this);

        btnSatisfy = (Button)findViewById(R.id.btnSatisfy);
        btnSatisfy.setOnClickListener(this);

        linearLayoutBTN = (LinearLayout)findViewById(R.id.linearLayoutBTN);
        // Starts with an empty button column and empty room and button lists; onDataRecovery fills
        // them once the first schedule reply arrives.
        linearLayoutBTN.removeAllViews();
        RoomInfo_Vec.clear();
        BTN_Vec.clear();

        tvRoomNo = (TextView)findViewById(R.id.tvRoomNo);
        tvRoomName = (TextView)findViewById(R.id.tvRoomName);
        tvRoomWaitNumber = (TextView)findViewById(R.id.tvRoomWaitNumber);
        tvWaitOrder = (TextView)findViewById(R.id.tvWaitOrder);
        tvItemName = (TextView)findViewById(R.id.tvItemName);
        tvItemName2 = (TextView)findViewById(R.id.tvItemName2);

        // In the handb build the wait-count and wait-order rows are removed from the layout;
        // SetRoomInfo still writes their text.
        if(ManagerDefine.HEALTHY_VERSION.equals("handb")) {
            tvRoomWaitNumber.setVisibility(View.GONE);
            tvWaitOrder.setVisibility(View.GONE);
        }

        //账户信息
        tvUserInfo = (TextView)findViewById(R.id.tvUserInfo);
        tvUserInfo.setText(getShareSetting("LN"));
        tvBirth = (TextView)findViewById(R.id.tvBirth);
        tvBirth.setText(getShareSetting("LB"));

        imvBarcode = (ImageView)findViewById(R.id.imvBarcode);
        BarcodeEncoder barcodeEncoder = new BarcodeEncoder();
        try {
            // Encodes the stored barcode as a 400 x 400 pixel QR bitmap; on WriterException the
            // image view keeps no bitmap and loading continues.
            Bitmap bitmap = barcodeEncoder.encodeBitmap(m_strBarcode, BarcodeFormat.QR_CODE,400,400);
            imvBarcode.setImageBitmap(bitmap);
        } catch (WriterException e) {
            e.printStackTrace();
        }

        scrollView3 = (ScrollView)findViewById(R.id.scrollView3) ;

        // The cookie store is restored before the first schedule request below is issued.
        APIClient.getInstance().RestoreCookieStore(ScheduleActivity. this);

        // The reply arrives in onDataRecovery as FG_MSG_SCHE, and the progress dialog shown next
        // is closed at the start of that method.
        APIClient.getInstance().getScheList(m_handler.obtainMessage(ManagerDefine.FG_MSG_SCHE),m_strBarcode,getShareSetting("HP"));
        showProgressDlg("Loading...");

    }

    /***************************************  (非自訂)　event 函式 ***************************************/

    @Override
    protected void changeView() {
        // Re-reads the barcode from settings and skips the request when it is empty, unlike
        // onCreate and the refresh click, which send whatever is stored.
        m_strBarcode = getShareSetting("HBEE");
        if (!m_strBarcode.equals("")) {
            APIClient.getInstance().getScheList(m_handler.obtainMessage(ManagerDefine.FG_MSG_SCHE),m_strBarcode,getShareSetting("HP"));
            showProgressDlg("Loading...");
        }
    }

    @Override
    protected void onPushReceived(Message msg) {

        m_strBarcode = getShareSetting("HBEE");
        if (!m_strBarcode.equals("")) {
            APIClient.getInstance().getScheList(m_handler.obtainMessage(ManagerDefine.FG_MSG_SCHE),m_strBarcode,getShareSetting("HP"));
            showProgressDlg("Loading...");
        }
        // Vibrates for 100000 ms, then shows msg.obj as the body of an alert with an empty title;
        // the schedule request above runs independently of the alert.
        Vibrator vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(100000);

        String wait = (String)msg.obj;
        newAlertDialog("", wait).show();
    }

    /***
     * 点击事件
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imvrefresh:{


                // Uses the barcode cached in m_strBarcode at onCreate rather than a fresh settings
                // read, together with the current HP setting.
                APIClient.getInstance().getScheList(m_handler.obtainMessage(ManagerDefine.FG_MSG_SCHE),m_strBarcode,getShareSetting("HP"));
                showProgressDlg("Loading...");

                break;
            }
            case R.id.imvInfo:{
                finish();
                break;
            }

            case R.id.btnAccNo: {
                Intent i = new Intent();
                i.setClass(ScheduleActivity. this, AccNoActivity.class);
                startActivity(i);
                break;
            }
            case R.id.btnSatisfy: {

                // Opens WebviewActivity with the HS2 setting as the "IMGURL" extra and a fixed
                // title; SetFinish shows this button when HS2 is non-empty.
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putSerializable("IMGURL", getShareSetting("HS2"));
                bundle.putString("Title", "滿意度調查");
                intent.putExtras(bundle);
                intent.setClass(ScheduleActivity. this, WebviewActivity.class);
                startActivity(intent);
                break;
            }
            default:
                break;
        }
    }

    /***************************************  (半自訂)　動作 函式 (一般為塞資料動作) ***************************************/
    public void SetRoomInfo(int id){
        // Fills the detail area from RoomInfo_Vec entry id; id comes from a button tag or from iGO
        // and must be a valid index, otherwise get throws.
        tvRoomNo.setText(" 診間編號 : " + RoomInfo_Vec.get(id).examRoomNo);
        tvRoomName.setText("●診間名稱: "  + RoomInfo_Vec.get(id).examRoomName);
        tvRoomWaitNumber.setText("●總等待人數: "  + RoomInfo_Vec.get(id).examRoomWaitNumber);

        // A wait order of "-1" is shown as an empty value after the label.
        String examineeWaitOrder = RoomInfo_Vec.get(id).examineeWaitOrder;
        if(examineeWaitOrder.equals("-1")) {
            examineeWaitOrder = "";
        }
        tvWaitOrder.setText("●受檢順位: " + examineeWaitOrder);
        // In the sshc build the wait-order text is replaced by a fixed instruction in grey,
        // overriding the line above.
        if(ManagerDefine.HEALTHY_VERSION.equals("sshc")) {
            tvWaitOrder.setText("[請等待診間叫號再進入診間]");
            tvWaitOrder.setTextColor(this.getResources().getColor(R.color.grey_500,null));
        }

        tvItemName2.setText("●檢查項目:");

        // 避免顯示<br>
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            // Item names are parsed as HTML so tags such as <br> render as line breaks instead of
            // literal text; API 24 and up uses the flags overload, older levels the
            // single-argument form.
            Spanned result = Html.fromHtml(RoomInfo_Vec.get(id).examItemName, Html.FROM_HTML_MODE_COMPACT);
            tvItemName.setText(result);
        } else {
            Spanned result = Html.fromHtml(RoomInfo_Vec.get(id).examItemName);
            tvItemName.setText(result);
        }

        // Colours only the room-number text: -1 black, 0 and 1 orange, 2 gray, 3 colorPrimary; any
        // other status, such as "4", keeps the colour from the previous call.
        String examRoomStatus =RoomInfo_Vec.get(id).examRoomStatus;
        if(examRoomStatus.equals("-1")) {
            tvRoomNo.setTextColor(this.getResources().getColor(R.color.black,null));
        }
        else if(examRoomStatus.equals("0")) {
            tvRoomNo.setTextColor(this.getResources().getColor(R.color.orange,null));
        }
        else if(examRoomStatus.equals("1")) {
            tvRoomNo.setTextColor(this.getResources().getColor(R.color.orange,null));
        }
        else if(examRoomStatus.equals("2")) {
            tvRoomNo.setTextColor(this.getResources().getColor(R.color.gray,null));
        }
        else if(examRoomStatus.equals("3")) {
            tvRoomNo.setTextColor(this.getResources().getColor(R.color.colorPrimary,null));
        }
    }
    /*
    全部都檢查完畢後，適用
     */
    public void SetFinish(){
        // Reached when no room has status 0 or 1; the number and name views get a completion
        // message and the other detail views are blanked.
        tvRoomNo.setText("所有健檢項目皆已完成!");
        tvRoomName.setText("感謝您!");
        tvRoomWaitNumber.setText("");
        tvWaitOrder.setText("");
        tvItemName.setText("");
        tvItemName2.setText("");

        String strHS2 = getShareSetting("HS2");
        if (strHS2.length() > 0) {
            btnSatisfy.setVisibility(View.VISIBLE);
        }
    }
    /*
   CallBacK 設定
    */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the screen directly instead of passing the key to the superclass.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: {
                finish();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }
    /***
     * 重設按鈕的顏色跟狀況
     */
    public void ResetBTN(){
        // Reapplies, index by index, the same status-to-background mapping used when the buttons
        // are built; a status outside -1..3 leaves that button's background as it was.
        String examRoomStatus;
        // -1　尚未開始, 0 檢查中,1 等待中, 2 已完成, 3 隔日補檢, 4候檢追蹤
        for(int i = 0; i< RoomInfo_Vec.size();i++){
            // Relies on BTN_Vec having at least as many entries as RoomInfo_Vec, which
            // onDataRecovery keeps by adding one button per room in the same loop.
            Button button = BTN_Vec.get(i);
            examRoomStatus = RoomInfo_Vec.get(i).examRoomStatus;

            if(examRoomStatus.equals("-1")) {
                button.setBackgroundResource(R.drawable.btn_progress_big);
            }
            else if(examRoomStatus.equals("0")) {
                button.setBackgroundResource(R.drawable.btn_progress_press_big); // 藍色
            }
            else if(examRoomStatus.equals("1")) {
                button.setBackgroundResource(R.drawable.btn_progress_press_big); // 藍色
            }
            else if(examRoomStatus.equals("2")) {
                button.setBackgroundResource(R.drawable.btn_progress_dis_big); // 淵灰
            }
            else if(examRoomStatus.equals("3")) {
                button.setBackgroundResource(R.drawable.btn_progress_big); // 黑色
            }
        }
    }


    /***************************************  Handler (資料回來處理區域) ***************************************/
    @Override
    protected void onDataRecovery(Message msg) {
        // The dialog is dismissed for every reply, whatever its what or result code.
        dismissProgressDlg();
        if ( msg.what == ManagerDefine.FG_MSG_SCHE) {
            if(msg.arg1 == APIClient.RCODE_SUCCESS){
                String strResult =  (String)msg.obj ;
                try {
                    JSONArray jsonarray = new JSONArray(strResult);

                    // If the array text itself fails to parse, the old rooms and buttons stay; if
                    // an element fails after this clear, getString throws into the catch, leaving
                    // RoomInfo_Vec with the rooms read so far and no buttons rebuilt.
                    RoomInfo_Vec.clear();
                    BTN_Vec.clear();
                    linearLayoutBTN.removeAllViews();

                    for (int i = 0; i < jsonarray.length(); i++) {
                        JSONObject jsonobject = jsonarray.getJSONObject(i);
                        RoomInfo roomInfo = new RoomInfo();
                        roomInfo.examRoomUID = jsonobject.getString("examRoomUID");
                        roomInfo.examRoomNo = jsonobject.getString("examRoomNo");
                        roomInfo.examRoomName = jsonobject.getString("examRoomName");
                        roomInfo.examRoomWaitNumber = jsonobject.getString("examRoomWaitNumber");
                        roomInfo.examRoomStatus = jsonobject.getString("examRoomStatus");
                        roomInfo.examineeWaitOrder = jsonobject.getString("examineeWaitOrder");
                        roomInfo.examItemName = jsonobject.getString("examItemName");
                        roomInfo.hasAccessionNo = jsonobject.getString("hasAccessionNo");
                        RoomInfo_Vec.add(roomInfo);
                    }

                    //普通按鈕設置

                    LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(linearLayoutBTN.getWidth()*2/3, linearLayoutBTN.getWidth()*2/3);
                    // Buttons are squares two thirds of the container's current width, e.g. a 600
                    // px wide column gives 400 x 400 px, with a 30 px bottom gap; one params
                    // object is shared by all buttons.
                    buttonParams.setMargins(0, 0, 0, 30);

                    String examRoomStatus;
                    // Ends as the index of the last room whose status is 0 or 1, since later
                    // matches overwrite earlier ones; -1 means no such room.
                    int iGO = -1;
                    for(int i = 0; i< RoomInfo_Vec.size();i++){

                        Button button = new Button(this);
                        button.setText("" + RoomInfo_Vec.get(i).examRoomNo);             // 設定要堆疊的文字
                        button.setTextColor(Color.WHITE);                                // 設定文字的顏色為白色
                        // Default background, kept when the status matches none of the branches
                        // below.
                        button.setBackgroundResource(R.drawable.btn_progress);                // 設定背景色;
                        button.setTextSize(24);

                        // The tag is the room's index in RoomInfo_Vec and the button is added to
                        // BTN_Vec at that same index, so tag, button and room stay aligned.
                        button.setTag(i);
                        BTN_Vec.add(button);

                        // 設定顏色跟尺寸
                        examRoomStatus = RoomInfo_Vec.get(i).examRoomStatus;

                        // 可能目前有兩個還再做,
                        // -1　尚未開始, 0 檢查中,1 等待中, 2 已完成, 3 隔日補檢, 4候檢追蹤
                        if(examRoomStatus.equals("-1")) {
                            button.setBackgroundResource(R.drawable.btn_progress_big);
                        }
                        else if(examRoomStatus.equals("0")) {
                            button.setBackgroundResource(R.drawable.btn_progress_press_big); // 藍色
                            iGO = i;
                        }
                        else if(examRoomStatus.equals("1")) {
                            button.setBackgroundResource(R.drawable.btn_progress_press_big); // 藍色
                            iGO = i;
                        }
                        else if(examRoomStatus.equals("2")) {
                            button.setBackgroundResource(R.drawable.btn_progress_dis_big); // 淵灰
                        }
                        else if(examRoomStatus.equals("3")) {
                            button.setBackgroundResource(R.drawable.btn_progress_big); // 黑色
                        }


                        button.setOnClickListener(new View.OnClickListener(){

                            @Override
                            public void onClick(View v) {
                                // A click shows that room's details and reapplies every button's
                                // status background; it does not change which room the auto-scroll
                                // targets.
                                int iR = (int)v.getTag();
                                SetRoomInfo(iR);
                                ResetBTN();
                                String examRoomStatus =RoomInfo_Vec.get(iR).examRoomStatus;
                            }
                        });

                        // Status "4" rooms still get a button in BTN_Vec and an entry in
                        // RoomInfo_Vec, keeping indices aligned, but the button is never placed in
                        // the layout and never sets iGO.
                        if ( !examRoomStatus.equals("4") ) //候檢追蹤
                        {
                            linearLayoutBTN.addView(button,buttonParams); // 放上去
                        }

                    }

                    if(-1 != iGO)
                    {
                        SetRoomInfo(iGO);
                        // Rough pixel offset toward the active button, e.g. iGO 3 gives 3 * 140 -
                        // 150 = 270 and iGO 0 gives -150.
                        m_iY = iGO * 140 - 150;

                        // Posted to the view's queue so the scroll runs after this handler
                        // returns, giving the new buttons a chance to be laid out first.
                        scrollView3.post(new Runnable() {
                            @Override
                            public void run() {

                                scrollView3.scrollTo(0, m_iY);

                            }
                        });
                    }
                    else
                    {
                        SetFinish();
                    }


                } catch (Exception e) {
                    e.printStackTrace();
                }
            }else{
                //登入失敗
                Toast.makeText(ScheduleActivity. this, "Login Fail " , Toast.LENGTH_SHORT).show();
            }

            // 定時重新整理
            if(m_handler!=null) {
                // Runs after both success and failure; removing pending 777 first keeps at most
                // one delayed refresh queued from here, so repeated replies do not stack timers.
                m_handler.removeMessages(777);
                m_handler.sendEmptyMessageDelayed(777, DELAY_REFRESH_TIME);
            }
        }
        else if (msg.what  == ManagerDefine.FG_MSG_LOGOUT) {


            // Logout reply: result "1" finishes the screen, any other result shows ErrMsg, and a
            // parse error is ignored without a message.
            if(msg.arg1 == APIClient.RCODE_SUCCESS){
                String strResult = (String) msg.obj;
                try {
                    JSONObject jsonobject = new JSONObject(strResult);
                    if(jsonobject.getString("result").equals("1")){
                        finish();
                    }else{
                        Toast.makeText(ScheduleActivity. this,jsonobject.getString("ErrMsg") , Toast.LENGTH_SHORT).show();
                    }
                }catch(Exception e) {

                }
            }
            else
            {
                Toast.makeText(ScheduleActivity. this, "Logout Fail " , Toast.LENGTH_SHORT).show();
            }
        }
    }

}
