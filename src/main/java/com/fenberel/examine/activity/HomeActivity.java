/*
 * Shows the app's home menu, picks one of three layouts from build flags, and gates each menu tile
 * behind a user-type check, a per-feature permission list and a login flag before opening the
 * matching screen or web page. On creation, and on push messages while logged in, it requests
 * hospital data. onDataRecovery parses that reply into shared settings, fills Function_Vec and
 * chains a second request for the knowledge-article badge. Function_Vec is the state shared
 * between the reply handler and onClick, read through bGetFunction, so gated tiles stay denied
 * until the hospital reply arrives. Logout replies also land in onDataRecovery, which clears
 * stored data and closes the screen.
 */
package com.fenberel.examine.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseAuth;
import com.fenberel.examine.R;
import com.fenberel.examine.common.APIClient;
import com.fenberel.examine.common.KMInfo;
import com.fenberel.examine.common.ManagerDefine;

import java.util.Vector;

import org.json.JSONObject;

/**
 * Serves as the click listener for every view bound in onCreate, and onClick has a case for each
 * of those ids; an id with no case falls to default and does nothing.
 */
public class HomeActivity extends BaseActivity {

    // 產生import元件
    public ImageView imvReport = null;
    public ImageView imvSch = null;
    public ImageView imvschlist = null;
    public ImageView imvQuestion = null;
    public ImageView imvMessage = null;
    public ImageView imvNews = null;
    public ImageView imvNews2 = null;
    public ImageView imvOrder = null;
    public ImageView imvSetting = null;
    public ImageView imvUserInfo = null;
    public ImageView imvLogout = null;
    public ImageView imvHRA = null;
    public ImageView imvInformation = null;
    public ImageView imvDeadClick = null;
    public ImageView imvHealthDate = null;
    public ImageView imvHealthSave = null;

    public TextView tvHosName = null;
    /**
     * Holds the last "HBEE" setting read by the schedule or check-item tiles; an empty value means
     * no barcode is stored, which blocks both screens.
     */
    public String m_strBarcode = "";

    /**
     * Bound only when APP_USER_VERSION is not "1", so in the other builds these stay null and only
     * activity_home2 supplies their taps.
     */
    public LinearLayout liReport = null;
    public LinearLayout linearSch = null;
    public LinearLayout linearCheckItem = null;

    /**
     * Badge made visible by the A15 reply when an unread article id exists, and hidden again when
     * the knowledge tile is tapped.
     */
    public TextView tvKMread = null;
    /**
     * Filled from the A15 reply; the knowledge tile sets isRead to "1" only on this object, and
     * this class sends no request to record it.
     */
    public KMInfo UserTagKMInfo = new KMInfo();

    // 功能用陣列
    public Vector<String> Function_Vec = new Vector<String>();


    /**
     * Binds the views and fires the hospital request; feature checks in onClick return false until
     * onDataRecovery fills Function_Vec from that reply.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 設定 layout
        if( ManagerDefine.APP_USER_VERSION.equals("1") ) {
            // Layout choice: APP_USER_VERSION "1" with HEALTHY_VERSION "sshc" uses
            // activity_home_sshc, "1" with any other flavour uses activity_home, and any other
            // version uses activity_home2; every id looked up unconditionally below must exist in
            // the chosen layout, or findViewById returns null and the next call on it throws.
            if(ManagerDefine.HEALTHY_VERSION.equals("sshc")){
                setContentView(R.layout.activity_home_sshc);
            }else {
                setContentView(R.layout.activity_home);
            }
        } else{
            setContentView(R.layout.activity_home2);
        }
        // 設定 actionbar
        if( getSupportActionBar() != null ) {
            // Guarded because getSupportActionBar returns null when the activity's theme provides
            // no action bar.
            getSupportActionBar().hide();
        }

        // The sshc flavour hides one label and retitles the order tile, so textView21 and tvOrder
        // must exist in that flavour's layout.
        if (ManagerDefine.HEALTHY_VERSION.equals("sshc")){
            TextView tv_1 = findViewById(R.id.textView21);
            tv_1.setVisibility(View.GONE);
            TextView tv = findViewById(R.id.tvOrder);
            tv.setText("範例醫療平台");
        }


        // 物件初始化
        imvReport = (ImageView) findViewById(R.id.imvReport);
        // Each tile routes its taps to onClick below; these lookups run in every build, so all of
        // these ids must be present in all three layouts.
        imvReport.setOnClickListener(this);
        imvSch = (ImageView) findViewById(R.id.imvSch);
        imvSch.setOnClickListener(this);
        imvschlist = (ImageView) findViewById(R.id.imvschlist);
        imvschlist.setOnClickListener(this);
        imvQuestion = (ImageView) findViewById(R.id.imvQuestion);
        imvQuestion.setOnClickListener(this);
        imvMessage = (ImageView) findViewById(R.id.imvMessage);
        imvMessage.setOnClickListener(this);
        imvNews = (ImageView) findViewById(R.id.imvNews);
        imvNews.setOnClickListener(this);
        imvNews2 = (ImageView) findViewById(R.id.imvNews2);
        imvNews2.setOnClickListener(this);
        imvOrder = (ImageView) findViewById(R.id.imvOrder);
        imvOrder.setOnClickListener(this);
        imvUserInfo = (ImageView) findViewById(R.id.imvUserInfo);
        imvUserInfo.setOnClickListener(this);
        imvLogout = (ImageView) findViewById(R.id.imvLogout);
        imvLogout.setOnClickListener(this);
        imvHRA = (ImageView) findViewById(R.id.imvHRA);
        imvHRA.setOnClickListener(this);
        imvInformation = (ImageView) findViewById(R.id.imvInformation);
        imvInformation.setOnClickListener(this);
        imvHealthDate = (ImageView) findViewById(R.id.imvHealthDate);
        imvHealthDate.setOnClickListener(this);
        imvHealthSave = (ImageView) findViewById(R.id.imvHealthSave);
        imvHealthSave.setOnClickListener(this);
        imvDeadClick = (ImageView) findViewById(R.id.imvDeadClick);
        imvDeadClick.setOnClickListener(this);


        // Only activity_home2 is loaded in this branch, so the row containers are looked up just
        // for it; their taps share cases with the matching tiles.
        if( !ManagerDefine.APP_USER_VERSION.equals("1") ) {
            linearSch = (LinearLayout) findViewById(R.id.linearSch);
            linearSch.setOnClickListener(this);

            linearCheckItem = (LinearLayout) findViewById(R.id.linearCheckItem);
            linearCheckItem.setOnClickListener(this);

            liReport = (LinearLayout) findViewById(R.id.liReport);
            liReport.setOnClickListener(this);
        }

        TextView tvAppVersion = (TextView) findViewById(R.id.textView11);
        TextView tvMacID = (TextView) findViewById(R.id.textView12);
        TextView tvPhoneID = (TextView) findViewById(R.id.textView13);

        // Bound here and hidden further down once the user is logged in.
        imvSetting = (ImageView) findViewById(R.id.imvSetting);
        imvSetting.setOnClickListener(this);


        tvHosName = (TextView) findViewById(R.id.tvHosName);
        tvKMread = (TextView) findViewById(R.id.tvKMread);


        // Starts empty, so bGetFunction denies every gated tile until the A6 reply adds codes.
        Function_Vec.clear();
        // 取得名稱
        APIClient.getInstance().getCheckhospitalA6(m_handler.obtainMessage(ManagerDefine.FG_MSG_USERHOSPITAL_A6));
        // The dialog stays up until onDataRecovery dismisses it at the start of whatever reply
        // arrives next.
        showProgressDlg("");


        // An "LI" value of "1" is treated throughout this class as logged in; INVISIBLE hides the
        // settings tile but keeps its space in the layout.
        if( getShareSetting("LI").equals("1") ) {
            imvSetting.setVisibility(View.INVISIBLE);
        }
        // sshc builds also hide the risk-assessment tile, though its click listener stays set.
        if (ManagerDefine.HEALTHY_VERSION.equals("sshc"))
            imvHRA.setVisibility(View.GONE);

    }

    /**
     * Re-requests the hospital data on a push message only when logged in; the reply goes through
     * the same A6 branch of onDataRecovery, which replaces Function_Vec only when the reply
     * carries a function list.
     */
    @Override
    protected void onPushReceived(Message msg)
    {
        // 登入才重新取資料.
        if( getShareSetting("LI").equals("1") ) {

            // 取得名稱
            APIClient.getInstance().getCheckhospitalA6(m_handler.obtainMessage(ManagerDefine.FG_MSG_USERHOSPITAL_A6));
            showProgressDlg("");
        }

    }

    /**
     * Most tiles run the same gate: user type must be "1" or a public_hint toast ends it, an
     * analytics event is logged with the "pp" and "HN" settings, the feature code must be in
     * Function_Vec or a login_phone_hint22 toast ends it, and some also require "LI" to be "1" or
     * show login_phone_hint19. The two report cases check the feature before logging while the
     * rest log first, so a denied tap elsewhere still records its event.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.imvReport:{
                // Feature "3"; the tile and the row container run identical code, and this screen
                // is finished after the report starts so it is no longer on the back stack.
                if( ! bGetFunction("3") ) {
                    Toast.makeText(this, getString(R.string.login_phone_hint22), Toast.LENGTH_SHORT).show();
                    break;
                }
                // 判斷是否有登入Log
                SetAppSelectContentEventLog(getShareSetting("pp"),getShareSetting("HN"),"View_ReportView");

                if( getShareSetting("LI").equals("1") ) {
                    Intent intent = new Intent();
                    intent.setClass(this, Report2Activity.class);
                    startActivity(intent);
                    finish();
                }
                else{
                    Toast.makeText(this, getString(R.string.login_phone_hint19), Toast.LENGTH_SHORT).show();
                }
                break;
            }
            // Same steps as imvReport, for the row container that only activity_home2 binds.
            case R.id.liReport:{
                if( ! bGetFunction("3") ) {
                    Toast.makeText(this, getString(R.string.login_phone_hint22), Toast.LENGTH_SHORT).show();
                    break;
                }
                // 判斷是否有登入Log
                SetAppSelectContentEventLog(getShareSetting("pp"),getShareSetting("HN"),"View_ReportView");
                if( getShareSetting("LI").equals("1") ) {
                    Intent intent = new Intent();
                    intent.setClass(this, Report2Activity.class);
                    startActivity(intent);
                    finish();
                }
                else{
                    Toast.makeText(this, getString(R.string.login_phone_hint19), Toast.LENGTH_SHORT).show();
                }
                break;
            }
            // Feature "1"; the tile and row share this case. Beyond login, a stored "HBEE" barcode
            // is needed, and an empty one shows a toast instead of opening the schedule.
            case R.id.imvSch:
            case R.id.linearSch:{

                // 判斷是否有登入Log
                SetAppSelectContentEventLog(getShareSetting("pp"),getShareSetting("HN"),"View_ScheduleView");

                if( ! bGetFunction("1") ) {
                    Toast.makeText(this, getString(R.string.login_phone_hint22), Toast.LENGTH_SHORT).show();
                    break;
                }

                if( getShareSetting("LI").equals("1") ) {

                    // Read again on each tap because the A6 reply or a logout can change the
                    // stored value after this screen opened.
                    m_strBarcode = getShareSetting("HBEE");
                    if( m_strBarcode.equals("") )
                        Toast.makeText(this, "尚未完成現場報到手續。", Toast.LENGTH_SHORT).show();
                    else {
                        Intent intent = new Intent();
                        intent.setClass(this, ScheduleActivity.class);
                        startActivity(intent);
                    }
                }
                else{
                    Toast.makeText(this, getString(R.string.login_phone_hint19), Toast.LENGTH_SHORT).show();
                }
                break;
            }
            // Feature "2", with the same login and barcode checks as the schedule case but its own
            // toast text.
            case R.id.imvschlist:
            case R.id.linearCheckItem:{

                // 判斷是否有登入Log
                SetAppSelectContentEventLog(getShareSetting("pp"),getShareSetting("HN"),"View_CheckItemListView");

                if( ! bGetFunction("2") ) {
                    Toast.makeText(this, getString(R.string.login_phone_hint22), Toast.LENGTH_SHORT).show();
                    break;
                }
                if( getShareSetting("LI").equals("1") ) {

                    m_strBarcode = getShareSetting("HBEE");
                    if( m_strBarcode.equals("") )
                        Toast.makeText(this, "請先預約體檢套餐.", Toast.LENGTH_SHORT).show();
                    else {
                        Intent intent = new Intent();
                        intent.setClass(this, CheckItemListActivity.class);
                        startActivity(intent);
                    }
                }
                else{
                    Toast.makeText(this, getString(R.string.login_phone_hint19), Toast.LENGTH_SHORT).show();
                }
                break;
            }
            // Feature "6"; needs login but no user-type check.
            case R.id.imvQuestion:{

                SetAppSelectContentEventLog(getShareSetting("pp"),getShareSetting("HN"),"View_QuestionView");

                if( ! bGetFunction("6") ) {
                    Toast.makeText(this, getString(R.string.login_phone_hint22), Toast.LENGTH_SHORT).show();
                    break;
                }
                // 判斷是否有登入
                if( getShareSetting("LI").equals("1") ) {
                    Intent intent = new Intent();
                    intent.setClass(this, QuestionActivity.class);
                    startActivity(intent);
                }
                else{
                    Toast.makeText(this, getString(R.string.login_phone_hint19), Toast.LENGTH_SHORT).show();
                }
                break;
            }
            // Feature "5"; needs user type "1" and login.
            case R.id.imvMessage:
                if (!ManagerDefine.APP_USER_TYPE.equals("1")) {
                    Toast.makeText(this, getString(R.string.public_hint), Toast.LENGTH_SHORT).show();
                    break;
                }
                SetAppSelectContentEventLog(getShareSetting("pp"),getShareSetting("HN"),"View_MessageView");
                // 判斷是否有登入Log
                if( ! bGetFunction("5") ) {
                    Toast.makeText(this, getString(R.string.login_phone_hint22), Toast.LENGTH_SHORT).show();
                    break;
                }
                if( getShareSetting("LI").equals("1") ) {

                    Intent intent = new Intent();
                    intent.setClass(this, MessageActivity.class);
                    startActivity(intent);
                }
                else{
                    Toast.makeText(this, getString(R.string.login_phone_hint19), Toast.LENGTH_SHORT).show();
                }
                break;

            // Feature "8", with no user-type or login check, so public users can reach it; despite
            // the tile's id it logs View_NewsView and starts NewsActivity.
            case R.id.imvOrder: {

                SetAppSelectContentEventLog(getShareSetting("pp"),getShareSetting("HN"),"View_NewsView");
                // 判斷是否有登入Log
                if( ! bGetFunction("8") ) {
                    Toast.makeText(this, getString(R.string.login_phone_hint22), Toast.LENGTH_SHORT).show();
                    break;
                }

                Intent intent = new Intent();
                intent.setClass(this, NewsActivity.class);
                startActivity(intent);
                break;
            }
            // Feature "7"; opens a fixed page in WebviewActivity, passing the address under
            // "IMGURL" and the heading under "Title", the same keys every web tile here uses.
            case R.id.imvNews2: {
                if (!ManagerDefine.APP_USER_TYPE.equals("1")) {
                    Toast.makeText(this, getString(R.string.public_hint), Toast.LENGTH_SHORT).show();
                    break;
                }
                SetAppSelectContentEventLog(getShareSetting("pp"),getShareSetting("HN"),"View_MorningView");
                // 判斷是否有登入Log
                if( ! bGetFunction("7") ) {
                    Toast.makeText(this, getString(R.string.login_phone_hint22), Toast.LENGTH_SHORT).show();
                    break;
                }

                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putSerializable("IMGURL", "https://www.edh.tw/category/3/index/1");
                bundle.putString("Title", "早安健康");

                intent.putExtras(bundle);
                intent.setClass(this, WebviewActivity.class);
                startActivity(intent);
                break;
            }
            // Feature "4"; the tile named imvNews logs View_OrderView and opens the booking page.
            case R.id.imvNews: {
                if (!ManagerDefine.APP_USER_TYPE.equals("1")) {
                    Toast.makeText(this, getString(R.string.public_hint), Toast.LENGTH_SHORT).show();
                    break;
                }
                SetAppSelectContentEventLog(getShareSetting("pp"),getShareSetting("HN"),"View_OrderView");
                // 判斷是否有登入Log
                if( ! bGetFunction("4") ) {
                    Toast.makeText(this, getString(R.string.login_phone_hint22), Toast.LENGTH_SHORT).show();
                    break;
                }
                // Address choice: not logged in, or logged in with an empty "HRE", falls back to a
                // fixed page that depends on HEALTHY_VERSION; otherwise the "reserve" value saved
                // from the A6 reply is used. Example: LI "1" with HRE set opens the stored
                // address, while LI "0" ignores HRE entirely.
                String strLogin=getShareSetting("LI");
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                if( !strLogin.equals("1") ){

                    if (ManagerDefine.HEALTHY_VERSION.equals("sshc"))
                        bundle.putSerializable("IMGURL", "https://booking.example/");
                    else
                        bundle.putSerializable("IMGURL", "https://portal.example/member/Order_HospitalList.aspx");
                }else if( getShareSetting("HRE").equals("") ){
                    if (ManagerDefine.HEALTHY_VERSION.equals("sshc"))
                        bundle.putSerializable("IMGURL", "https://booking.example/");
                    else
                        bundle.putSerializable("IMGURL", "https://portal.example/member/Order_HospitalList.aspx");
                }else{
                    bundle.putSerializable("IMGURL", getShareSetting("HRE"));
                }
                bundle.putString("Title", "體檢預約");
                intent.putExtras(bundle);
                intent.setClass(this, WebviewActivity.class);
                startActivity(intent);
                break;
            }
            // Needs no feature code or login; opens the ID check screen with Type "0" and closes
            // this screen.
            case R.id.imvSetting: {
                if (!ManagerDefine.APP_USER_TYPE.equals("1")) {
                    Toast.makeText(this, getString(R.string.public_hint), Toast.LENGTH_SHORT).show();
                    break;
                }
                SetAppSelectContentEventLog(getShareSetting("pp"),getShareSetting("HN"),"View_SettingView");
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putString("Type", "0");
                intent.putExtras(bundle);
                intent.setClass(this, IDCheckVerifyActivity.class);
                startActivity(intent);
                finish();
                break;
            }
            // Needs only user type "1"; it logs the same event name as the settings tile.
            case R.id.imvUserInfo: {
                if (!ManagerDefine.APP_USER_TYPE.equals("1")) {
                    Toast.makeText(this, getString(R.string.public_hint), Toast.LENGTH_SHORT).show();
                    break;
                }
                SetAppSelectContentEventLog(getShareSetting("pp"),getShareSetting("HN"),"View_SettingView");
                Intent intent = new Intent();
                intent.setClass(this, UserInfoSetActivity.class);
                startActivity(intent);
                break;
            }
            // Feature "10"; the badge is hidden and isRead set before navigation, so the badge
            // stays hidden until a later A15 reply reports the article unread again.
            case R.id.imvInformation: {
                if (!ManagerDefine.APP_USER_TYPE.equals("1")) {
                    Toast.makeText(this, getString(R.string.public_hint), Toast.LENGTH_SHORT).show();
                    break;
                }
                SetAppSelectContentEventLog(getShareSetting("pp"),getShareSetting("HN"),"View_KMView");
                // 判斷是否有登入Log
                if( ! bGetFunction("10") ) {
                    Toast.makeText(this, getString(R.string.login_phone_hint22), Toast.LENGTH_SHORT).show();
                    break;
                }
                UserTagKMInfo.isRead="1";
                tvKMread.setVisibility(View.GONE);
                Intent intent = new Intent();
                intent.setClass(this, KnowledgeListActivity.class);
                startActivity(intent);
                break;
            }
            // Logout needs no feature or login check. User type "1" signs out of Firebase Auth and
            // then sends A2, while other types send A20; either reply is handled in
            // onDataRecovery, which closes this screen on code "0".
            case R.id.imvLogout: {
                SetAppSelectContentEventLog(getShareSetting("pp"),getShareSetting("HN"),"View_Logout");
                if (ManagerDefine.APP_USER_TYPE.equals("1")) {
                    FirebaseAuth.getInstance().signOut();
                    APIClient.getInstance().LogoutA2(m_handler.obtainMessage(ManagerDefine.FG_MSG_LOGOUT_A2));

                } else {
                    APIClient.getInstance().Logout_public_A20(m_handler.obtainMessage(ManagerDefine.FG_MSG_LOGOUT_PUBLIC_A20));

                }
                showProgressDlg("Loading...");
                break;
            }
            // Feature "9"; opens a fixed risk-assessment page in WebviewActivity.
            case R.id.imvHRA: {
                if (!ManagerDefine.APP_USER_TYPE.equals("1")) {
                    Toast.makeText(this, getString(R.string.public_hint), Toast.LENGTH_SHORT).show();
                    break;
                }
                SetAppSelectContentEventLog(getShareSetting("pp"),getShareSetting("HN"),"View_HRAView");
                // 判斷是否有登入Log
                if( ! bGetFunction("9") ) {
                    Toast.makeText(this, getString(R.string.login_phone_hint22), Toast.LENGTH_SHORT).show();
                    break;
                }
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putSerializable("IMGURL", "https://portal.example/HRA/");


                bundle.putString("Title", "風險評估");

                intent.putExtras(bundle);
                intent.setClass(this, WebviewActivity.class);
                startActivity(intent);
                break;
            }
            case R.id.imvDeadClick: {
                if (!ManagerDefine.APP_USER_TYPE.equals("1")) {
                    Toast.makeText(this, getString(R.string.public_hint), Toast.LENGTH_SHORT).show();
                    break;
                }
                SetAppSelectContentEventLog(getShareSetting("pp"),getShareSetting("HN"),"View_RiskView");
                if( ! bGetFunction("13") ) {
                    Toast.makeText(this, getString(R.string.login_phone_hint22), Toast.LENGTH_SHORT).show();
                    break;
                }
                Toast.makeText(this, "施工中,敬請期待...", Toast.LENGTH_SHORT).show();
                break;
            }
            // Feature "11"; unlike the other web tiles it uses IDWebviewActivity and starts it for
            // a result with request code 1.
            case R.id.imvHealthDate: {
                if (!ManagerDefine.APP_USER_TYPE.equals("1")) {
                    Toast.makeText(this, getString(R.string.public_hint), Toast.LENGTH_SHORT).show();
                    break;
                }
                SetAppSelectContentEventLog(getShareSetting("pp"),getShareSetting("HN"),"View_MySCHView");
                // 判斷是否有登入Log
                if( ! bGetFunction("11") ) {
                    Toast.makeText(this, getString(R.string.login_phone_hint22), Toast.LENGTH_SHORT).show();
                    break;
                }
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putSerializable("IMGURL", "https://portal.example/AppWeb/schedulein/");
                bundle.putString("Title", "我的健康行事曆");

                intent.putExtras(bundle);
                intent.setClass(this, IDWebviewActivity.class);
                startActivityForResult(intent, 1);
                break;
            }
            case R.id.imvHealthSave: {
                if (!ManagerDefine.APP_USER_TYPE.equals("1")) {
                    Toast.makeText(this, getString(R.string.public_hint), Toast.LENGTH_SHORT).show();
                    break;
                }
                SetAppSelectContentEventLog(getShareSetting("pp"),getShareSetting("HN"),"View_HealthBankView");
                if( ! bGetFunction("12") ) {
                    Toast.makeText(this, getString(R.string.login_phone_hint22), Toast.LENGTH_SHORT).show();
                    break;
                }
                Toast.makeText(this, "施工中,敬請期待...", Toast.LENGTH_SHORT).show();
                break;
            }
            default:
                break;
        }
    }


    // 設定 返回鍵功能
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // 離開程式
        switch (keyCode) {
            // Back closes this activity and returns true so the default back handling does not
            // also run; every other key keeps the default behaviour.
            case KeyEvent.KEYCODE_BACK: {

                finish();
                return true;
            }
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    // 取得使用權限
    public boolean bGetFunction(String strFun) {

        // Linear scan with exact string equality, so "1" does not match "10" and an empty
        // Function_Vec denies every code. Example: after a reply with function "1,3,10",
        // bGetFunction("3") is true and bGetFunction("13") is false.
        boolean bAns = false;
        for(int i = 0;i< Function_Vec.size();i++){
            if(Function_Vec.get(i).equals(strFun) ){
                bAns=true;
                break;
            }
        }

        return bAns;
    }

    // 功能對應：
    // 1：體檢流程
    // 2：體檢項目
    // 3：體檢結果
    // 4：體檢客製化
    // 5：訊息中心
    // 6：問卷填寫
    // 7：今日健康
    // 8：醫療資訊
    // 9：個人健康風險評估
    // 10：衛教資訊
    // 11：行程 - 我的健康行事曆
    // 12：行程 - 我的健康安排
    // 13：行程 - 失能風險評估
    @Override
    protected void onDataRecovery(Message msg) {

        // Dismissed first for every reply, since onCreate, onPushReceived and both logout paths
        // show the dialog before their request; for the A15 reply it is a second dismissal.
        dismissProgressDlg();
        // Routes on the code passed to obtainMessage when the request was made; arg1 carries the
        // transport result and obj the response body as a String.
        if (msg.what == ManagerDefine.FG_MSG_USERHOSPITAL_A6) {

            if (msg.arg1 == APIClient.RCODE_SUCCESS) {
                String result = (String) msg.obj;
                try {

                    // The knowledge request goes out before the body is parsed, so it is sent for
                    // every successful A6 transport result, even when the body is malformed or its
                    // code is not "0".
                    APIClient.getInstance().GetKmUserIDA15(m_handler.obtainMessage(ManagerDefine.FG_MSG_GETKMID_A15));

                    // A missing "code" or "msg" key throws into the catch below. In that case no
                    // setting changes and the "Error" toast of a failed request appears.
                    JSONObject json = new JSONObject(result);
                    String code = json.getString("code");
                    String msg2 = json.getString("msg");
                    // Code "0": each field is stored only when present, so an absent key leaves
                    // the earlier stored value, except "good", whose absence clears HS2.
                    if (code.equals("0")) {

                        JSONObject contactData = json.getJSONObject("data");
                        if (contactData.has("name")) {
                            String Hname = contactData.getString("name");
                            SetShareSetting("HN", Hname);
                            tvHosName.setText(Hname);
                        }
                        if (contactData.has("icon"))
                            SetShareSetting("Hos_icon", contactData.getString("icon"));

                        // trim strips surrounding whitespace from the hospital id before it is
                        // stored.
                        if (contactData.has("hosid"))
                            SetShareSetting("HI", contactData.getString("hosid").trim());
                        if (contactData.has("reserve"))
                            SetShareSetting("HRE", contactData.getString("reserve"));
                        if (contactData.has("process"))
                            SetShareSetting("HP", contactData.getString("process"));
                        if (contactData.has("survey"))
                            SetShareSetting("HS", contactData.getString("survey"));
                        if (contactData.has("report"))
                            SetShareSetting("HR", contactData.getString("report"));

                        if (contactData.has("address"))
                            SetShareSetting("HAD", contactData.getString("address"));
                        if (contactData.has("barcode"))
                            SetShareSetting("HBEE", contactData.getString("barcode"));
                        if (contactData.has("good"))
                            SetShareSetting("HS2", contactData.getString("good"));
                        else
                            SetShareSetting("HS2", "");

                        // With a function list, the old codes are dropped and the raw string is
                        // saved as "Hf"; without one, Function_Vec keeps whatever it already held.
                        if (contactData.has("function")) {
                            Function_Vec.clear();
                            String strf = contactData.getString("function");

                            SetShareSetting("Hf", strf);
                            // split keeps spaces and empty pieces, so "1, 3" stores " 3", which
                            // bGetFunction will not match against "3", and an empty list stores
                            // one empty code.
                            String[] codes = strf.split(",");
                            for (int i = 0; i < codes.length; i++) {
                                Function_Vec.add(codes[i]);
                            }
                        }
                    } else if (code.equals("301")) {
                        SetShareSetting("HI", "");
                        SetShareSetting("HRE", "");
                        SetShareSetting("HP", "");
                        SetShareSetting("HS", "");
                        SetShareSetting("HR", "");
                        SetShareSetting("HAD", "");
                        SetShareSetting("HBEE", "");
                        SetShareSetting("HS2", "");
                        Toast.makeText(this, msg2, Toast.LENGTH_SHORT).show();
                        // 全開.
                        Function_Vec.add("1");
                        Function_Vec.add("2");
                        Function_Vec.add("3");
                        Function_Vec.add("4");
                        Function_Vec.add("5");
                        Function_Vec.add("6");
                        Function_Vec.add("7");
                        Function_Vec.add("8");
                        Function_Vec.add("9");
                        Function_Vec.add("10");
                        Function_Vec.add("11");
                        Function_Vec.add("12");
                        Function_Vec.add("13");

                    } else {
                        // Any other code shows the message with the code appended, e.g. message
                        // "busy" and code "500" display as "busy500", and nothing is stored.
                        Toast.makeText(this, msg2 + code, Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(this, "Error", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(this, "Error", Toast.LENGTH_SHORT).show();
            }

        } else if (msg.what == ManagerDefine.FG_MSG_LOGOUT_A2) {


            // Member logout: on code "0" the same hospital settings as in the 301 case are
            // blanked, and the cookie store is cleared before the screen closes.
            if (msg.arg1 == APIClient.RCODE_SUCCESS) {
                String result = (String) msg.obj;
                try {

                    JSONObject json = new JSONObject(result);
                    String code = json.getString("code");
                    String msg2 = json.getString("msg");
                    if (code.equals("0")) {

                        SetShareSetting("HI", "");
                        SetShareSetting("HRE", "");
                        SetShareSetting("HP", "");
                        SetShareSetting("HS", "");
                        SetShareSetting("HR", "");
                        SetShareSetting("HAD", "");
                        SetShareSetting("HBEE", "");
                        SetShareSetting("HS2", "");
                        APIClient.getInstance().clearPersistentCookieStore(this);
                        // finish does not return early, so the toast after it still runs.
                        finish();
                        Toast.makeText(this, "已登出!", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(this, "error!", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(this, "error!", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(this, "error!", Toast.LENGTH_SHORT).show();
            }

        } else if (msg.what == ManagerDefine.FG_MSG_LOGOUT_PUBLIC_A20) {


            // Public logout clears only the cookie store on code "0"; the stored hospital settings
            // are kept.
            if (msg.arg1 == APIClient.RCODE_SUCCESS) {
                String result = (String) msg.obj;
                Log.i("A20", result);
                try {

                    JSONObject json = new JSONObject(result);
                    String code = json.getString("code");
                    String msg2 = json.getString("msg");
                    if (code.equals("0")) {

                        APIClient.getInstance().clearPersistentCookieStore(this);
                        finish();
                        Toast.makeText(this, "已登出!", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(this, "error!", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(this, "error!", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(this, "error!", Toast.LENGTH_SHORT).show();
            }

        } else if (msg.what == ManagerDefine.FG_MSG_GETKMID_A15) {


            // Knowledge badge reply: a failed transport result is ignored without a toast. A
            // missing KMID or isRead throws before UserTagKMInfo changes, but a missing usertag
            // throws after iid and isRead are set; the catch only prints the trace.
            if (msg.arg1 == APIClient.RCODE_SUCCESS) {
                String result = (String) msg.obj;
                try {

                    JSONObject json = new JSONObject(result);
                    String code = json.getString("code");
                    String msg2 = json.getString("msg");
                    if (code.equals("0")) {
                        JSONObject json2 = json.getJSONObject("data");

                        String strKMID = json2.getString("KMID");
                        String ISKM = json2.getString("isRead");
                        UserTagKMInfo.iid = strKMID;
                        UserTagKMInfo.isRead = ISKM;
                        UserTagKMInfo.struserTag = json2.getString("usertag");
                        // Badge rule: shown only when isRead is "0" and KMID is non-empty. For
                        // example, isRead "0" with KMID "" hides it, and isRead "1" hides it
                        // whatever the id.
                        if(UserTagKMInfo.isRead.equals("0"))
                        {
                            if(UserTagKMInfo.iid.length()>0) {
                                tvKMread.setVisibility(View.VISIBLE);
                            }else
                            {
                                tvKMread.setVisibility(View.GONE);
                            }
                        }else
                        {
                            tvKMread.setVisibility(View.GONE);
                        }

                    } else {
                        Toast.makeText(this, msg2, Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }



    }
}
