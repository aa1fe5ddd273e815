/*
 * Shows one health-check report as a scrolling list of result rows. A list footer holds the
 * doctor's advice and the attachment links. onCreate builds the list and its footer, then either
 * fetches the report list at once or first asks for a value that must match the stored "LPP"
 * setting, depending on ManagerDefine flags. Replies arrive in onDataRecovery: the A8 reply gives
 * report ids and triggers an A9 request for the first one. The A9 reply fills attachInfo_Vec and
 * ReportInfo_Vec, which SetAttachInfo and ReportListAdapter turn into views, while background taps
 * feed onIdleCheck through m_iTouch.
 */
package com.fenberel.examine.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.Html;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.fenberel.examine.R;
import com.fenberel.examine.common.APIClient;
import com.fenberel.examine.common.ManagerDefine;
import com.fenberel.examine.common.ReportInfo;
import com.fenberel.examine.common.ReportItemInfo;
import com.fenberel.examine.common.attachInfo;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class Report2Activity extends BaseActivity  {

    public ImageView imvBack = null;
    public String m_ID = "";

    /**
     * Rows for the list. ReportListAdapter reads this vector directly, so any change must be
     * followed by notifyDataSetChanged on the UI thread.
     */
    public Vector<ReportInfo> ReportInfo_Vec = new Vector<ReportInfo>();

    public ListView list_accno = null;
    public ReportListAdapter m_adapter = null;
    public ConstraintLayout bkLayout = null;
    /**
     * Set to 1 by a tap on bkLayout and reset to 0 by onIdleCheck, so 0 at check time means no tap
     * since the previous check.
     */
    public int m_iTouch = 0;
    public TextView tvTitle;
    public TextView tvMoreReport = null;
    public TextView m_textViewbar2;
    /**
     * Attachment name and URL pairs from the A9 reply. SetAttachInfo builds one tappable row per
     * entry, and each row's click handler indexes back into this vector by its tag.
     */
    public Vector<attachInfo> attachInfo_Vec = new Vector<attachInfo>();

    public LinearLayout attach_linear = null;
    /**
     * Report ids from the A8 reply. Only element 0 is ever requested, so the order the server
     * sends them in decides which report is shown.
     */
    private Vector<ReportItemInfo> m_vecReportItemInfo = new Vector<>();  //檢查紀錄

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report);
        if (getSupportActionBar() != null)
            getSupportActionBar().hide();

        imvBack = (ImageView) findViewById(R.id.imvBack);
        imvBack.setOnClickListener(this);
        bkLayout = (ConstraintLayout) findViewById(R.id.bkLayout);
        bkLayout.setOnClickListener(this);

        m_ID =  getShareSetting("LPP");

        list_accno = (ListView) findViewById(R.id.list_accno);
        m_adapter = new ReportListAdapter(this);
        list_accno.setAdapter(m_adapter);

        LayoutInflater inflater = getLayoutInflater();
        // The footer is inflated without a parent. Its advice text view and attachment container
        // are kept in fields so the A9 reply can fill them after the list is already on screen.
        View footView = inflater.inflate(R.layout.lisy_report_foot, null);
        m_textViewbar2 = (TextView) footView.findViewById(R.id.textViewbar2);
        tvTitle = (TextView)findViewById(R.id.tvTitle);
        tvMoreReport = (TextView)findViewById(R.id.tvMoreReport);
        tvMoreReport.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        tvMoreReport.setOnClickListener(this);
        list_accno.addFooterView(footView);
        attach_linear = (LinearLayout) footView.findViewById(R.id.attach_linear);

        // Start from empty vectors so this screen instance is filled only by its own A8 and A9
        // replies.
        ReportInfo_Vec.clear();
        attachInfo_Vec.clear();
        m_vecReportItemInfo.clear();
        // There are three entry paths. An "sshc" build with user type "2" loads at once, and other
        // "sshc" users must pass the ID prompt first. Any other build shows a consent notice whose
        // confirm button opens the same prompt.
        if(ManagerDefine.HEALTHY_VERSION.equals("sshc")&& ManagerDefine.APP_USER_TYPE.equals("2")){
            APIClient.getInstance().getReportListA8(m_handler.obtainMessage(ManagerDefine.FG_MSG_REPORTLIST_A8));
            showProgressDlg("Loading...");
            Toast.makeText(this, "Loading...", Toast.LENGTH_SHORT).show();
        }else if(ManagerDefine.HEALTHY_VERSION.equals("sshc")){
            CheckDlg();
        }else {
            newAlertDialog2("聲明事項", "1.授權取得健檢機構之健檢報告.\n2.授權同意健檢報告儲存資料分析使用.", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    CheckDlg();
                }
            }, null).show();
        }
    }
    /**
     * Prompts for a masked value and passes any non-empty entry to vCheckID. setCancelable(false)
     * blocks back and outside taps, so only the two buttons close it. An empty entry shows a toast
     * and the dialog closes without loading anything.
     */
    public void CheckDlg() {
        APIClient.getInstance().RestoreCookieStore(this);

        final EditText et = new EditText(this);
        et.setTransformationMethod(PasswordTransformationMethod.getInstance());

        new AlertDialog.Builder(this , AlertDialog.THEME_HOLO_LIGHT).setTitle("请輸入驗證密碼(身分證ID大寫)").setView(et).setCancelable(false).setPositiveButton("確定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int i) {
                final String input = et.getText().toString();
                if (input.equals(""))
                    Toast.makeText(getApplicationContext(), "請輸入(身分證ID,大寫)" + input, Toast.LENGTH_LONG).show();
                else
                    vCheckID(input);
            }
        }).setNegativeButton("取消", null).show();
    }
    /**
     * Compares the entry with the stored "LPP" setting using exact, case-sensitive equals. An
     * empty stored value stops with a re-login toast, and a mismatch reopens the prompt. A match
     * reveals the more-reports link and requests the A8 report list.
     */
    public void vCheckID(String strID) {
        String strLPP = getShareSetting("LPP");
        if (strLPP.equals("")) {
            Toast.makeText(this, "請重新登入.", Toast.LENGTH_SHORT).show();
            return;
        }

        if (!strID.equals(strLPP)) {
            Toast.makeText(this, "密碼錯誤.", Toast.LENGTH_SHORT).show();
            CheckDlg();
            return;
        }
        tvMoreReport.setVisibility(View.VISIBLE);
        APIClient.getInstance().getReportListA8(m_handler.obtainMessage(ManagerDefine.FG_MSG_REPORTLIST_A8));
        showProgressDlg("Loading...");
        Toast.makeText(this, "Loading...", Toast.LENGTH_SHORT).show();
    }

    /**
     * If there was no tap since the previous check, the screen closes. Otherwise the flag is
     * cleared and message 888 is posted to m_handler with a 180*1000 = 180000 ms delay.
     */
    @Override
    protected void onIdleCheck() {
        if(m_iTouch == 0){
            finish();
        }
        else {
            m_iTouch=0;
            m_handler.sendEmptyMessageDelayed(888, 180*1000);
        }
    }

    /**
     * The back arrow and the more-reports link each start the next screen and then finish this
     * one, so it does not stay on the back stack. A background tap only marks activity for the
     * idle check.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imvBack:
                Intent intent = new Intent();
                intent.setClass(this, HomeActivity.class);
                startActivity(intent);
                finish();
                break;
            case R.id.bkLayout:
                m_iTouch = 1;
                break;
            case R.id.tvMoreReport:
                Intent intent3 = new Intent();
                intent3.setClass(this, Report3Activity.class);
                startActivity(intent3);
                finish();
                break;
        }
    }

    /**
     * Hardware back goes to HomeActivity instead of the previous screen. Returning true stops the
     * default back handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                Intent intent = new Intent();
                intent.setClass(this, HomeActivity.class);
                startActivity(intent);
                finish();
                return true;

        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Appends one row per attachment to attach_linear: a fixed 50x60 px icon beside blue
     * underlined name text, in a row 90 px tall. Rows already in the container are not removed
     * first.
     */
    public void SetAttachInfo() {
        for (int i = 0; i < attachInfo_Vec.size(); i++) {
            TextView tvAttachTitle = new TextView(this);
            tvAttachTitle.setText(attachInfo_Vec.get(i).AttachName);
            tvAttachTitle.setTextSize(18);
            tvAttachTitle.setPadding(20, 0, 0, 0);
            tvAttachTitle.setTextColor(Color.BLUE);
            tvAttachTitle.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); //下底線

            LinearLayout layout_attend = new LinearLayout(this);
            layout_attend.setOrientation(LinearLayout.HORIZONTAL);
            ImageView imvItem = new ImageView(this);
            imvItem.setImageResource(R.drawable.ico_home_reserve_press);
            LinearLayout.LayoutParams paramsSetting = new LinearLayout.LayoutParams(50, 60);
            imvItem.setLayoutParams(paramsSetting);

            LinearLayout.LayoutParams layout_attendParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 90);
            layout_attend.setLayoutParams(layout_attendParams);
            layout_attend.addView(imvItem);
            layout_attend.addView(tvAttachTitle);
            // The loop index is stored as the tag so the shared click handler can find its entry.
            // This relies on attachInfo_Vec keeping the same order until the row is tapped.
            layout_attend.setTag(i);
            layout_attend.setOnClickListener(
                    new View.OnClickListener() {
                        public void onClick(View v) {
                            int i = (int) v.getTag();
                            // The attachment URL is appended unencoded to the Google Docs viewer
                            // prefix. It is sent to WebviewActivity under "IMGURL", with the
                            // attachment name as "Title".
                            String url = "https://docs.google.com/viewer?url=" + attachInfo_Vec.get(i).AttachUrl;

                            Intent intent = new Intent();
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("IMGURL", url);
                            bundle.putString("Title", attachInfo_Vec.get(i).AttachName);
                            intent.putExtras(bundle);
                            intent.setClass(Report2Activity.this, WebviewActivity.class);
                            startActivity(intent);
                        }
                    }
            );
            attach_linear.addView(layout_attend);
        }
    }
    /**
     * Handles API replies posted to m_handler. The progress dialog is dismissed first for every
     * message, including ones this method does not handle.
     */
    protected void onDataRecovery(Message msg)
    {
        dismissProgressDlg();
        if(msg.what == ManagerDefine.FG_MSG_REPORTLIST_A8){ //健檢紀錄
            // A non-success A8 result, or any JSON error, is dropped with no message, which leaves
            // the list empty.
            if(msg.arg1 == APIClient.RCODE_SUCCESS){
                String ret = (String) msg.obj;
                try{
                    JSONObject jsonObj = new JSONObject(ret);
                    String code = jsonObj.getString("code");
                    String strMsg = jsonObj.getString("msg");

                    if(code.equals("0")) {
                        JSONArray jsonAry = jsonObj.getJSONArray("data");
                        // Only "rid" is read from each entry. Ids are appended after any already
                        // in the vector.
                        for(int i=0;i<jsonAry.length();i++){

                            JSONObject  jsonItem = jsonAry.getJSONObject(i);

                            ReportItemInfo r = new ReportItemInfo();
                            r.rid = jsonItem.getString("rid");
                            Log.i("r.rid",r.rid);

                            m_vecReportItemInfo.add(r);
                        }
                        if(m_vecReportItemInfo.size()>0){
                            // Chains the second request: the A9 detail call for the first id, with
                            // a new progress dialog that the A9 reply dismisses.
                            APIClient.getInstance().getReportInfoA9(m_handler.obtainMessage(ManagerDefine.FG_MSG_REPORTINFO_A9), m_vecReportItemInfo.get(0).rid);
                            showProgressDlg("Loading...");
                        }else {
                            Toast.makeText(this, "無報告資料..", Toast.LENGTH_SHORT).show();
                        }
                    }else{
                        Toast.makeText(this, strMsg, Toast.LENGTH_SHORT).show();
                    }
                }catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
        else if (msg.what == ManagerDefine.FG_MSG_REPORTINFO_A9) { //檢查結果
            if (msg.arg1 == APIClient.RCODE_SUCCESS) {
                String ret = (String) msg.obj;
                try {
                    JSONObject jsonObj = new JSONObject(ret);
                    String code = jsonObj.getString("code");
                    String strMsg = jsonObj.getString("msg");
                    if (code.equals("0")) {
                        JSONObject jsonObjData = jsonObj.getJSONObject("data");
                        JSONObject jsonObjpReport = jsonObjData.getJSONObject("report");
                        String drAdvise = jsonObjpReport.getString("drAdvise");
                        // Html.fromHtml with a mode flag exists from API 24 (N); older devices use
                        // the one-argument form.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            m_textViewbar2.setText(Html.fromHtml(drAdvise , Html.FROM_HTML_MODE_COMPACT));
                        } else {
                            m_textViewbar2.setText(Html.fromHtml(drAdvise));
                        }
                        String strCheckDate = jsonObjpReport.getString("checkDate");
                        // An empty check date leaves the title as the layout set it.
                        if(strCheckDate.length()>0){
                            tvTitle.setText("(體檢日-"+strCheckDate+")");
                        }
                        // getJSONArray throws if "attachList" is absent. That jumps to the catch
                        // below, which shows the load-failure toast instead of building the item
                        // rows.
                        JSONArray jsonArrayAttach = jsonObjpReport.getJSONArray("attachList");
                        attachInfo_Vec.clear();
                        if (jsonArrayAttach != null) {
                            for (int i = 0; i < jsonArrayAttach.length(); i++) {
                                JSONObject jsonObjAttach = jsonArrayAttach.getJSONObject(i);
                                attachInfo item = new attachInfo();
                                item.AttachName = jsonObjAttach.getString("AttachName");
                                item.AttachUrl = jsonObjAttach.getString("AttachUrl");
                                attachInfo_Vec.add(item);
                            }
                            SetAttachInfo();
                        }
                        JSONArray jsonArrayItem = jsonObjData.getJSONArray("itemdata");
                        ReportInfo_Vec.clear();
                        if(jsonArrayItem !=null){
                            // Cat1 and Cat2 hold the previous row's categories, so a header shows
                            // only where the value changes from the row above. For example,
                            // checkCategory A, A, B gives header flags true, false, true. The two
                            // levels are tracked separately, so an itemCategory that repeats under
                            // a new checkCategory gets no second-level header.
                            String Cat1 = "";
                            String Cat2 = "";
                            for(int i=0;i < jsonArrayItem.length();i++)
                            {
                                JSONObject  jsonItem = jsonArrayItem.getJSONObject(i);

                                ReportInfo r1 = new ReportInfo();
                                r1.checkCategory = jsonItem.getString("checkCategory");
                                if(!Cat1.equals(r1.checkCategory)){
                                    Cat1 = r1.checkCategory;
                                    r1.bIsCat01_Show = true;
                                }
                                r1.itemCategory = jsonItem.getString("itemCategory");
                                if(!Cat2.equals(r1.itemCategory))
                                {
                                    Cat2 = r1.itemCategory;
                                    r1.bIsCat02_Show = true;
                                }
                                r1.itemNo = jsonItem.getString("itemNo");
                                r1.itemName = jsonItem.getString("itemName");
                                r1.value = jsonItem.getString("value");
                                r1.ref = jsonItem.getString("ref");
                                r1.err = jsonItem.getString("err");
                                r1.imgUrl = jsonItem.getString("imgUrl");
                                r1.Img_Vec.clear();
                                // Strips JSON array punctuation and escape backslashes from the
                                // image field, then splits it on commas. For example,
                                // ["x.png","y.png"] becomes x.png,y.png and then two entries. A
                                // result of one character or less adds none.
                                r1.imgUrl=r1.imgUrl.replace("[","");
                                r1.imgUrl=r1.imgUrl.replace("]","");
                                r1.imgUrl=r1.imgUrl.replace("\"","");
                                r1.imgUrl=r1.imgUrl.replace("\\","");
                                if(r1.imgUrl.length()>1){
                                    String [] str = r1.imgUrl.split(",");
                                    for(int j=0;j<str.length;j++){
                                        r1.Img_Vec.add(str[j]);
                                    }
                                }
                                ReportInfo_Vec.add(r1);
                            }
                        }
                        // Refresh only after the vector is fully rebuilt, since the adapter reads
                        // ReportInfo_Vec directly.
                        m_adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, strMsg, Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(this, "戴入失敗...", Toast.LENGTH_SHORT).show();
                }
            }else {
                Toast.makeText(this, "戴入失敗...", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Binds ReportInfo_Vec to list rows. getItem and getItemId both return the position, so
     * callers must look rows up in the vector themselves.
     */
    class ReportListAdapter extends BaseAdapter {
        private LayoutInflater m_Inflater = null;

        public ReportListAdapter(Context context) {
            m_Inflater = LayoutInflater.from(context);
        }

        public int getCount() {
            return ReportInfo_Vec.size();
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // A fresh view is inflated on every call and convertView is ignored. Nothing set for
            // an earlier row, such as the red value colour, can carry over.
            View vInfo = m_Inflater.inflate(R.layout.list_report_item2, null);
            ReportInfo r = ReportInfo_Vec.get(position);

            TextView vCat01 = (TextView) vInfo.findViewById(R.id.tvCat01);
            // Category labels appear only on rows flagged during parsing, prefixed with "*". GONE
            // removes their space on all other rows.
            if (r.bIsCat01_Show) {
                vCat01.setVisibility(View.VISIBLE);
                vCat01.setText("*" + r.checkCategory);
            }else{
                vCat01.setText("");
                vCat01.setVisibility(View.GONE);
            }
            TextView vCat02 = (TextView) vInfo.findViewById(R.id.tvCat02);
            if (r.bIsCat02_Show) {
                vCat02.setText("*" + r.itemCategory);
                vCat02.setVisibility(View.VISIBLE);
            }else{
                vCat02.setText("");
                vCat02.setVisibility(View.GONE);
            }

            TextView vItemName = (TextView) vInfo.findViewById(R.id.tvItem);
            vItemName.setText(r.itemName);

            TextView vItemValue = (TextView) vInfo.findViewById(R.id.tvValue);
            vItemValue.setText(r.value);
            // Only err equal to "1" turns the value red; any other value keeps the layout's
            // colour.
            if (r.err.equals("1"))
                vItemValue.setTextColor(Color.RED);

            TextView vRef = (TextView) vInfo.findViewById(R.id.tvRef);
            vRef.setText(r.ref);

            TextView vErr = (TextView) vInfo.findViewById(R.id.tvErr);
            ImageView imvPng = (ImageView) vInfo.findViewById(R.id.imagePNG);
            // The photo icon shows only when at least one image URL was parsed. Otherwise it is
            // INVISIBLE, which keeps its space so the rows stay aligned.
            if (r.Img_Vec.size() > 0) {
                imvPng.setVisibility(View.VISIBLE);
                // The position tag lets the click fetch the current ReportInfo and pass it whole
                // to ReportPhotoActivity through putSerializable, so ReportInfo must be
                // Serializable.
                imvPng.setTag(position);
                imvPng.setOnClickListener(
                        new View.OnClickListener() {
                            public void onClick(View v) {
                                int i = (int) v.getTag();
                                ReportInfo item = ReportInfo_Vec.get(i);

                                Intent intent = new Intent();
                                Bundle bundle = new Bundle();
                                bundle.putSerializable("ReportInfo",item);
                                intent.putExtras(bundle);
                                intent.setClass(Report2Activity.this, ReportPhotoActivity.class);
                                startActivity(intent);
                            }
                        }
                );
            } else
                imvPng.setVisibility(View.INVISIBLE);
            return vInfo;
        }
    }
}
