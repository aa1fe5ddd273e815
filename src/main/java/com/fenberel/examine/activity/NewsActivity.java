/*
 * Lists news items fetched from the server and opens one in NewsContentActivity when it is tapped.
 * onCreate wires the list and adapter and sends the request, and onDataRecovery parses the reply
 * into NewsInfo_Vec. NewsListAdapter reads its rows straight from that vector. A tap passes the
 * chosen NewsInfo as a serializable extra and also sets the touch flag. onIdleCheck uses that flag
 * to close the screen or wait another period.
 */
package com.fenberel.examine.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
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
import com.fenberel.examine.common.NewsInfo;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewsActivity extends BaseActivity {
    public ImageView imvSend = null;
    public ImageView imvBack;
    public EditText editText = null;
    public String m_ID = "";
    public Vector<NewsInfo> NewsInfo_Vec = new Vector<>();
    public ListView list_accno = null;
    public NewsListAdapter m_adapter = null;
    public ConstraintLayout bkLayout = null;
    /**
     * Set to 1 by a list tap; onIdleCheck closes the screen while it is still 0 and otherwise
     * resets it.
     */
    public int m_iTouch = 0;
    public TextView m_textViewbar2 = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_list);

        if (getSupportActionBar() != null) getSupportActionBar().hide();

        imvBack = findViewById(R.id.imvBack);
        imvBack.setOnClickListener(this);

        list_accno = findViewById(R.id.list_accno);
        list_accno.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View view,
                                    int position, long id) {
                m_iTouch = 1;
                // position indexes NewsInfo_Vec directly, which lines up with the rows because
                // getCount returns that vector's size.
                NewsInfo newsInfo = NewsInfo_Vec.get(position);
                Intent intent = new Intent();
                Bundle b = new Bundle();
                // The key "NewsInfo" must match the one NewsContentActivity reads from its extras.
                b.putSerializable("NewsInfo", newsInfo);
                intent.putExtras(b);

                intent.setClass(NewsActivity.this, NewsContentActivity.class);
                startActivity(intent);

            }
        });


        m_ID = getShareSetting("LPP");


        m_adapter = new NewsListAdapter(NewsActivity.this);
        list_accno.setAdapter(m_adapter);

        NewsInfo_Vec.clear();
        // The reply is matched in onDataRecovery by FG_MSG_NEWSLIST, where the dialog opened next
        // is also dismissed.
        APIClient.getInstance().GetNewsListA11(m_handler.obtainMessage(ManagerDefine.FG_MSG_NEWSLIST));
        showProgressDlg("Loading...");
    }

    @Override
    protected void onIdleCheck() {
        // Close when idle, otherwise re-arm the idle timer
        if (m_iTouch == 0) {
            finish();
        } else {
            m_iTouch = 0;
            // The flag was just cleared, so only a new list tap within 3 * 60 * 1000 = 180000 ms
            // keeps the screen open at the next check.
            m_handler.sendEmptyMessageDelayed(888, 3 * 60 * 1000);
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.imvBack) {
            finish();
        }
    }

    @Override
    protected void onDataRecovery(Message msg) {
        dismissProgressDlg();

        String strData = "";
        if (msg.what == ManagerDefine.FG_MSG_NEWSLIST) {
            // A non-success result code only closes the dialog; the existing list stays as it was.
            if (msg.arg1 == APIClient.RCODE_SUCCESS) {

                strData = (String) msg.obj;
                Log.i("News", strData);
                try {
                    JSONObject resultjson = new JSONObject(strData);
                    String strErrcode = resultjson.getString("code");

                    // Any code other than "0" shows the server's ErrMsg and keeps the old items.
                    if (strErrcode.equals("0")) {
                        JSONArray jsons = resultjson.getJSONArray("data");
                        NewsInfo_Vec.clear();

                        if (jsons != null) {
                            for (int i = 0; i < jsons.length(); i++) {
                                JSONObject item = jsons.getJSONObject(i);

                                NewsInfo info = new NewsInfo();
                                info.iid = item.getString("iid");
                                info.stitle = item.getString("stitle");
                                info.sdate = item.getString("sdate");
                                info.scontent = item.getString("scontent");
                                // Appended, so rows keep the server's order: element 0 of data
                                // becomes row 0.
                                NewsInfo_Vec.add(info);
                            }
                        }
                        m_adapter.notifyDataSetChanged();
                    } else {
                        String strMsg = resultjson.getString("ErrMsg");
                        Toast.makeText(NewsActivity.this, strMsg, Toast.LENGTH_SHORT).show();
                    }

                } catch (Exception e) {
                    // A missing field in any item leaves the vector holding only the items parsed
                    // before it, and the list redraws those.
                    m_adapter.notifyDataSetChanged();
                }
            }
        }
    }


    class NewsListAdapter extends BaseAdapter {

        private LayoutInflater m_Inflater = null;

        public NewsListAdapter(Context c) {

            m_Inflater = LayoutInflater.from(c);
        }

        public int getCount() {
            return NewsInfo_Vec.size();
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {

            // A new row is inflated on each call; only the date and title are shown here, and
            // scontent is shown later on the content screen.
            convertView = m_Inflater.inflate(R.layout.list_news_item, null);

            NewsInfo info = NewsInfo_Vec.get(position);

            TextView tvName = (TextView) convertView.findViewById(R.id.tvName);
            ImageView imvUser = (ImageView) convertView.findViewById(R.id.imageView4);
            LinearLayout linearMessage = (LinearLayout) convertView.findViewById(R.id.linearMessage);


            tvName.setText(info.sdate);

            TextView tvItem = (TextView) convertView.findViewById(R.id.tvItem);
            tvItem.setText(info.stitle);


            return convertView;
        }
    }
}
