/*
 * Lists the check projects for a barcode read from shared settings. onCreate asks APIClient for
 * the list with a handler message, and onDataRecovery parses the JSON reply into
 * CheckProjectInfo_Vec, which the inner adapter reads directly to build its rows. Tapping a row
 * title toggles m_iSelect, so at most one row shows its item names at a time. A tap on the
 * background sets m_iTouch, which the idle check reads and clears. The underlined title opens
 * QuestionActivity only when setting "LI" equals "1".
 */
package com.fenberel.examine.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.fenberel.examine.R;
import com.fenberel.examine.common.APIClient;
import com.fenberel.examine.common.CheckItemInfo;
import com.fenberel.examine.common.CheckProjectInfo;
import com.fenberel.examine.common.ManagerDefine;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class CheckItemListActivity extends BaseActivity {

    public ImageView imvBack = null;
    public String m_Barcode = "";
    /**
     * Holds the projects in the order they appear in the reply; the adapter's count and rows read
     * this vector directly, so each change must be followed by notifyDataSetChanged.
     */
    public Vector<CheckProjectInfo> CheckProjectInfo_Vec = new Vector<CheckProjectInfo>();
    public ListView list_accno = null;
    public CheckProjectListAdapter m_adapter = null;
    public ConstraintLayout bkLayout = null;
    /**
     * Holds 0 or 1. Background taps set it, and each idle check resets it to 0.
     */
    public int m_iTouch = 0;
    public TextView tvTitleName, tvTitleName2 = null;
    /**
     * Position of the one expanded row, or -1 when every row is collapsed.
     */
    public int m_iSelect = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_accno);
        if (getSupportActionBar() != null)
            getSupportActionBar().hide();

        imvBack = (ImageView) findViewById(R.id.imvBack);
        imvBack.setOnClickListener(this);

        bkLayout = (ConstraintLayout) findViewById(R.id.bkLayout);
        bkLayout.setOnClickListener(this);

        tvTitleName = (TextView) findViewById(R.id.tvTitleName);
        tvTitleName.setText(getString(R.string.page4_text7));

        tvTitleName2 = (TextView) findViewById(R.id.tvTitleName2);
        tvTitleName2.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        tvTitleName2.setText("檢前評估");
        tvTitleName2.setOnClickListener(this);

        // The barcode is sent with the value of setting "HR" in the request below.
        m_Barcode = getShareSetting("HBEE");

        list_accno = (ListView) findViewById(R.id.list_accno);
        m_adapter = new CheckProjectListAdapter(this);
        list_accno.setAdapter(m_adapter);

        // The vector is cleared before the request so that only the projects from this reply are
        // listed; the message code is how onDataRecovery recognises the reply.
        CheckProjectInfo_Vec.clear();
        APIClient.getInstance().getCheckItemList(m_handler.obtainMessage(ManagerDefine.FG_MSG_CHECKITEMLIST), m_Barcode, getShareSetting("HR"));
        showProgressDlg("Loading...");
        Toast.makeText(this, "Loading...", Toast.LENGTH_SHORT).show();
    }

    // Idle check: closes the page if there was no touch since the last check, otherwise re-arms the 3-minute timer
    @Override
    protected void onIdleCheck() {

        if (m_iTouch == 0) finish();
        else {
            m_iTouch = 0;
            // The delay is 30 * 6000 = 180000 ms, the same delay that onDataRecovery uses after a
            // successful reply.
            m_handler.sendEmptyMessageDelayed(888, 30 * 6000);
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imvBack:
                finish();
                break;
            case R.id.bkLayout:
                // Only taps that land on bkLayout itself count as activity; tapping a row title
                // does not set m_iTouch.
                m_iTouch = 1;
                break;
            case R.id.list_accno:
                break;

            case R.id.tvTitleName2:
                // When the setting is not "1", the page stays open and only the hint toast is
                // shown.
                if (!getShareSetting("LI").equals("1")) {
                    Toast.makeText(this, getString(R.string.login_phone_hint19), Toast.LENGTH_SHORT).show();
                    break;
                }
                Intent i_QuestionActivity = new Intent();
                i_QuestionActivity.setClass(this, QuestionActivity.class);
                startActivity(i_QuestionActivity);
                break;
        }
    }

    @Override
    protected void onDataRecovery(Message msg) {
        // The dialog is closed before the message code is checked, so any message that reaches
        // this method closes it.
        dismissProgressDlg();
        if (msg.what == ManagerDefine.FG_MSG_CHECKITEMLIST) {
            if (msg.arg1 == APIClient.RCODE_SUCCESS) {
                String info = (String) msg.obj;

                try {
                    JSONObject jsonTemp = null;
                    JSONObject jsonObj = new JSONObject(info);
                    // When result is not "1", no rows are added, yet the list is still refreshed
                    // and the idle timer armed, as on success.
                    if (jsonObj.getString("result").equals("1")) {
                        JSONArray jsonArrayProjects = jsonObj.getJSONArray("Projdata");
                        for (int i = 0; i < jsonArrayProjects.length(); i++) {
                            jsonTemp = jsonArrayProjects.getJSONObject(i);
                            CheckProjectInfo projectInfo = new CheckProjectInfo();
                            projectInfo.ProjNO = jsonTemp.getString("ProjNO");
                            projectInfo.ProjName = jsonTemp.getString("ProjName");
                            projectInfo.Type = jsonTemp.getString("Type");
                            projectInfo.price = jsonTemp.getString("price");

                            // Itm_Vec and ItmName_Vec are filled in step, so index i in both
                            // refers to the same detail item; the adapter displays only the names.
                            projectInfo.Itm_Vec.clear();
                            projectInfo.ItmName_Vec.clear();
                            JSONArray jsonArrayDetailItems = jsonTemp.getJSONArray("DetailItem");
                            for (int ii = 0; ii < jsonArrayDetailItems.length(); ii++) {
                                JSONObject jsonTemp2 = jsonArrayDetailItems.getJSONObject(ii);
                                CheckItemInfo itemInfo = new CheckItemInfo();
                                itemInfo.itemNO = jsonTemp2.getString("itemNO");
                                itemInfo.itemName = jsonTemp2.getString("itemName");
                                String temp = jsonTemp2.getString("itemName");
                                projectInfo.Itm_Vec.add(itemInfo);
                                projectInfo.ItmName_Vec.add(temp);
                            }
                            // A project is appended only after all of its detail items parse, so a
                            // failing detail item drops that whole project while earlier projects
                            // stay.
                            CheckProjectInfo_Vec.add(projectInfo);
                        }
                    }
                    // If any parse step throws, the catch refreshes the rows read so far and shows
                    // the failure toast; the idle timer is not armed, as after a failed request.
                    m_adapter.notifyDataSetChanged();
                    m_handler.sendEmptyMessageDelayed(888, 30 * 6000);
                } catch (Exception e) {
                    m_adapter.notifyDataSetChanged();
                    Toast.makeText(this, "戴入失敗...", Toast.LENGTH_SHORT).show();
                }

            } else {
                Toast.makeText(this, "戴入失敗...", Toast.LENGTH_SHORT).show();
            }
        }
    }

    class CheckProjectListAdapter extends BaseAdapter {
        private LayoutInflater m_Inflater = null;

        public CheckProjectListAdapter(Context context) {
            m_Inflater = LayoutInflater.from(context);
        }

        public int getCount() {
            return CheckProjectInfo_Vec.size();
        }

        public Object getItem(int position) {
            // Returns the position itself, boxed as an Integer, rather than the project object.
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(final int position, View oldView, ViewGroup parent) {
            // A new row is inflated on every call and oldView is not used, so no detail views from
            // a recycled row can carry over.
            View convertView = m_Inflater.inflate(R.layout.list_check_item, null);
            CheckProjectInfo checkProjectInfo = CheckProjectInfo_Vec.get(position);
            TextView textView1 = (TextView) convertView.findViewById(R.id.textViewbar);
            textView1.setText(checkProjectInfo.ProjName);
            LinearLayout linerTitle = (LinearLayout) convertView.findViewById(R.id.linearTitle);
            LinearLayout linerItemDetail = (LinearLayout) convertView.findViewById(R.id.linearItemDetail);
            // The container is emptied before it is filled, so collapsed rows show only the
            // project name.
            linerItemDetail.removeAllViews();
            // Only the selected project shows its detail items
            if(m_iSelect == position){
                // For example, with m_iSelect at 2 and three names in project 2, three TextViews
                // of size 18 (sp, the default unit) are added; no other row gets any.
                for(int i = 0 ;i < checkProjectInfo.ItmName_Vec.size();i++)
                {
                    String temp  = checkProjectInfo.ItmName_Vec.get(i);
                    TextView textView = new TextView(CheckItemListActivity.this);
                    textView.setText(temp);
                    textView.setTextSize(18);
                    linerItemDetail.addView(textView);
                }
            }
            // The tag carries the position so the click handler knows which row was tapped.
            linerTitle.setTag(position);
            linerTitle.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    int i = (int) view.getTag();
                    // Tapping the row that is already open sets -1 and collapses it. Tapping
                    // another row, say row 4 while row 2 is open, moves the expansion to row 4.
                    if(i == m_iSelect)
                    {
                        m_iSelect = -1;
                    }
                    else{
                        m_iSelect = i;
                    }
                    m_adapter.notifyDataSetChanged();
                    // Scrolls to the expanded row; after a collapse the value passed is -1.
                    list_accno.setSelection(m_iSelect);
                }
            });

            return convertView;
        }
    }

}
