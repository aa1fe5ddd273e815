/*
 * Shows a paged list of knowledge articles from the server, plus one recommended article for the
 * user. onCreate wires the views and requests page 1 in "new" mode. Each reply comes back to
 * onDataRecovery under FG_MSG_KM_SEARCH, is parsed into KMInfo_Vec, and is drawn by KMListAdapter.
 * Every successful search reply then triggers a second request, FG_MSG_GETKMID_A15, which fills
 * UserTagKMInfo and sets the unread badge. The switch icon, the buttons, the footer button and
 * ScrollListener all share m_iType (query mode) and m_iPage. Page 1 replaces the list and later
 * pages append to it.
 */
package com.fenberel.examine.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.fenberel.examine.R;
import com.fenberel.examine.common.APIClient;
import com.fenberel.examine.common.KMInfo;
import com.fenberel.examine.common.ManagerDefine;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class KnowledgeListActivity extends BaseActivity {

    public ImageView imvBack;
    public ImageView imvSwitch=null;

    /**
     * Read from the LPP shared setting, which LoginActivity and LoginEXActivity write with the ID
     * the user typed.
     */
    public String m_ID="";
    /**
     * Backing data for the adapter and all click handlers; a row's ListView position indexes
     * straight into it. A page-1 reply clears it first, while any later page appends.
     */
    public Vector<KMInfo>KMInfo_Vec= new Vector<KMInfo>();
    public ListView list_accno = null;
    public KMListAdapter m_adapter = null;

    public ConstraintLayout bkLayout=null;
    public TextView tvTitleAll=null;

    /**
     * Checked by onIdleCheck: if it is still zero at check time the screen closes, otherwise it is
     * reset to zero.
     */
    public int m_iTouch=0;

    /**
     * Title shown in tvTitleAll while m_iType is 0; strTitleLatest is shown for mode 1.
     */
    public String strTitleRecommend="推薦個人文章";
    public String strTitleLatest="最新熱門文章";


    public Button btnNews=null;
    public ConstraintLayout btnUser=null;

    /**
     * Query mode: 0 sends "search-by-tag", any other value sends "new". onCreate sets it to 1.
     */
    public int m_iType=0;

    /**
     * 1-based page number sent as a string with every GetKM_Search call. Mode changes reset it to
     * 1. The footer button and the scroll listener increment it before requesting.
     */
    public int m_iPage=1;

    /**
     * Tag sent in every search, in both modes.
     */
    public String m_strUserTag="糖尿病";

    /**
     * Filled from the FG_MSG_GETKMID_A15 reply. While its iid is empty, tapping btnUser only shows
     * a toast.
     */
    public KMInfo UserTagKMInfo = new KMInfo();
    /**
     * Unread badge for UserTagKMInfo; it is visible only while that article is reported unread.
     */
    public TextView tvKMRead=null;


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_km_list);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        imvBack = (ImageView) findViewById(R.id.imvBack);
        imvBack.setOnClickListener(this);

        imvSwitch = (ImageView) findViewById(R.id.imvSwitch);
        imvSwitch.setOnClickListener(this);

        btnUser = (ConstraintLayout) findViewById(R.id.btnUser);
        btnUser.setOnClickListener(this);

        btnNews = (Button) findViewById(R.id.btnNews);
        btnNews.setOnClickListener(this);

        m_iType=1;
        tvTitleAll = (TextView) findViewById(R.id.tvTitleAll);
        tvTitleAll.setText(strTitleLatest);

        tvKMRead = (TextView) findViewById(R.id.tvKMRead);
        // Draws the badge above any sibling views that overlap it in the layout.
        tvKMRead.bringToFront();

        m_ID=getShareSetting("LPP");

        list_accno   = (ListView)findViewById(R.id.list_accno);
        list_accno.setOnItemClickListener( new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView parent, View v, int position, long id) {
                Toast.makeText(KnowledgeListActivity.this, position+"", Toast.LENGTH_SHORT).show();

                // Positions match KMInfo_Vec one-to-one, so the tapped entry goes whole to
                // KMContentActivity under the NewsInfo key. putSerializable compiles only because
                // KMInfo is Serializable.
                KMInfo Info=KMInfo_Vec.get(position);

                Intent intent =new Intent();
                Bundle bundle =new Bundle();
                bundle.putSerializable("NewsInfo", Info);
                intent.putExtras(bundle);
                intent.setClass(KnowledgeListActivity.this , KMContentActivity.class);
                startActivity(intent);
            }
        } );

        Button footerButton =new Button(this); //顯示當執行到listview最後一項的時候顯示的按鈕
        footerButton.setText("繼續閱讀.....");
        footerButton.setBackgroundResource(R.drawable.common_google_signin_btn_icon_dark_normal_background);
        footerButton.setOnClickListener( new View.OnClickListener(){
            //footerButton的監聽器
            public void onClick(View v) {
                // The page is advanced before the request, so the next page is asked for. Because
                // m_iPage is then above 1, onDataRecovery appends the reply instead of clearing
                // the list.
                m_iPage++;
                if( m_iType ==0 ){
                    APIClient.getInstance().GetKM_Search(m_handler.obtainMessage(ManagerDefine.FG_MSG_KM_SEARCH), m_strUserTag, m_iPage + "", "search-by-tag");
                    KnowledgeListActivity.this.showProgressDlg("Loading...");
                }
                else{
                    APIClient.getInstance().GetKM_Search(m_handler.obtainMessage(ManagerDefine.FG_MSG_KM_SEARCH), m_strUserTag, m_iPage + "", "new");
                    KnowledgeListActivity.this.showProgressDlg("Loading...");
                }
            }
        });
        list_accno.addFooterView(footerButton); //為listview對象添加底部的按鈕
        list_accno.setOnScrollListener(new ScrollListener());  //註冊滾動事件

        // The adapter reads KMInfo_Vec directly, so after the vector changes a
        // notifyDataSetChanged call is enough to redraw.
        m_adapter = new KMListAdapter(this);
        list_accno.setAdapter(m_adapter);
        KMInfo_Vec.clear();

        // m_iType was set to 1 above, so here only the else branch runs, highlighting btnNews.
        if( m_iType ==0 ) {
            btnUser.setBackgroundResource(R.drawable.common_google_signin_btn_icon_dark_normal_background);
            btnNews.setBackgroundResource(R.drawable.common_google_signin_btn_icon_light_normal_background);
        }
        else{
            btnUser.setBackgroundResource(R.drawable.common_google_signin_btn_icon_light_normal_background);
            btnNews.setBackgroundResource(R.drawable.common_google_signin_btn_icon_dark_normal_background);
        }

        APIClient.getInstance().RestoreCookieStore(this);
        // First load asks for page 1 in "new" mode. The FG_MSG_KM_SEARCH code on the message is
        // the one onDataRecovery matches to parse the reply.
        APIClient.getInstance().GetKM_Search(m_handler.obtainMessage(ManagerDefine.FG_MSG_KM_SEARCH), m_strUserTag ,m_iPage+"", "new");
        KnowledgeListActivity.this.showProgressDlg("Loading...");
    }

    /**
     * If m_iTouch is still 0 the activity finishes. Otherwise the counter is cleared and message
     * 888 is posted to m_handler after 180000 ms (three minutes).
     */
    protected void onIdleCheck(){
        if( m_iTouch ==0 )
            this.finish();
        else{
            m_iTouch=0;
            m_handler.sendEmptyMessageDelayed(888, 180000);
        }
    }

    /**
     * Dispatches on the clicked view's id for back, the mode switch, the recommended-article
     * button and the latest-news button.
     */
    public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.imvBack) {
            this.finish();
        }
        else
        if (id == R.id.imvSwitch) {
            //推薦個人文章
            if( m_iType ==0 ){
                // Flips to the other mode and restarts at page 1, so the reply replaces the list.
                // Unlike btnNews, this path leaves the button backgrounds as they are.
                m_iType=1;
                m_iPage=1;
                tvTitleAll.setText(strTitleLatest);
                APIClient.getInstance().GetKM_Search(m_handler.obtainMessage(ManagerDefine.FG_MSG_KM_SEARCH), m_strUserTag,m_iPage+"", "new");
                KnowledgeListActivity.this.showProgressDlg("Loading...");
            }
            //最新熱門文章
            else {
                m_iType=0;
                m_iPage=1;
                tvTitleAll.setText(strTitleRecommend);
                APIClient.getInstance().GetKM_Search(m_handler.obtainMessage(ManagerDefine.FG_MSG_KM_SEARCH), m_strUserTag,m_iPage+"", "search-by-tag");
                KnowledgeListActivity.this.showProgressDlg("Loading...");
            }
        }
        else
        if (id == R.id.btnUser) {
            {
                // An empty iid means no recommended article has arrived yet, so nothing is opened.
                if( UserTagKMInfo.iid.equals("") ){
                    Toast.makeText(this, "目前尚無推薦個人文章!", Toast.LENGTH_SHORT).show();
                    return;
                }

                // Marks the article read only in this object and hides the badge at once; nothing
                // in this method reports the read state to the server.
                UserTagKMInfo.isRead="1";
                tvKMRead.setVisibility(View.GONE);

                Intent intent =new Intent();
                Bundle bundle =new Bundle();
                bundle.putSerializable("NewsInfo", UserTagKMInfo);
                intent.putExtras(bundle);
                intent.setClass(KnowledgeListActivity.this , KMContentActivity.class);
                startActivity(intent);
            }
        }
        else
        if (id == R.id.btnNews) {
            {
                // Always forces "new" mode at page 1, even when already in it, and swaps the
                // button highlights to match.
                m_iType=1;
                m_iPage=1;
                tvTitleAll.setText(strTitleLatest);
                btnUser.setBackgroundResource(R.drawable.common_google_signin_btn_icon_light_normal_background);
                btnNews.setBackgroundResource(R.drawable.common_google_signin_btn_icon_dark_normal_background);

                APIClient.getInstance().GetKM_Search(m_handler.obtainMessage(ManagerDefine.FG_MSG_KM_SEARCH), m_strUserTag, m_iPage+"", "new");
                KnowledgeListActivity.this.showProgressDlg("Loading...");
            }
        }
    }

    /**
     * The progress dialog is dismissed first for every message, then the branch is chosen by
     * msg.what. When arg1 equals RCODE_SUCCESS, msg.obj carries the response body as a String.
     */
    protected void onDataRecovery(Message msg) {
        dismissProgressDlg();
        if(msg.what == ManagerDefine.FG_MSG_KM_SEARCH){
            if (msg.arg1 == APIClient.RCODE_SUCCESS) {
                String value = (String) msg.obj;

                try {
                    String ErrMsg="";
                    JSONObject jsonreturn = new JSONObject(value);
                    String sta = jsonreturn.getString("status");
                    // status is compared as the string "200". Any other value shows the reply's
                    // ErrMsg text.
                    if( sta.equals("200") ){
                        JSONObject jsonObject = jsonreturn.getJSONObject("data");
                        JSONArray arr=jsonObject.getJSONArray("content");

                        // A page-1 reply replaces the list, which covers both the first load and a
                        // mode change.
                        if( 1==m_iPage )
                            KMInfo_Vec.clear();

                        if( arr !=null ){
                            for (int i = 0; i < arr.length(); i++) {
                                JSONObject jsonitem = arr.getJSONObject(i);
                                KMInfo Info = new KMInfo();

                                // A missing field makes getString throw JSONException. The catch
                                // below then stops the loop, and items already added stay in the
                                // vector.
                                Info.iid          =jsonitem.getString("id");
                                Info.stitle       =jsonitem.getString("title");
                                Info.sdate       =jsonitem.getString("releaseTime");
                                Info.imageUrl       =jsonitem.getString("imageUrl");
                                Info.authorName       =jsonitem.getString("authorName");

                                KMInfo_Vec.add(Info);
                            }
                        }
                        m_adapter.notifyDataSetChanged();
                        // After a fresh page 1, the list scrolls back to its first row.
                        if( 1==m_iPage )
                            list_accno.setSelection(0);  //列表置頂
                    } else{
                        ErrMsg=jsonreturn.getString("ErrMsg");
                        Toast.makeText(this, ErrMsg, Toast.LENGTH_SHORT).show();
                    }
                }catch (Exception e) {
                    e.printStackTrace();
                }

                // This call sits outside the try, so the recommended-article lookup runs after
                // every successful search reply, even when parsing failed or status was not 200.
                // It reopens the progress dialog that was just dismissed.
                APIClient.getInstance().GetKmUserIDA15(m_handler.obtainMessage(ManagerDefine.FG_MSG_GETKMID_A15) );
                KnowledgeListActivity.this.showProgressDlg("Loading...");
            }
        }
        else
        if(msg.what == ManagerDefine.FG_MSG_GETKMID_A15){
            if (msg.arg1 == APIClient.RCODE_SUCCESS) {
                String value = (String) msg.obj;
                try {
                    JSONObject jsonreturn = new JSONObject(value);
                    String code = jsonreturn.getString("code");
                    String msg1 = jsonreturn.getString("msg");
                    // This reply uses code "0" for success, unlike the search reply's status
                    // "200".
                    if( code.equals("0") ){
                        JSONObject jsonitem = jsonreturn.getJSONObject("data");
                        String KMID =jsonitem.getString("KMID");
                        String isRead =jsonitem.getString("isRead");

                        UserTagKMInfo.iid=KMID;
                        UserTagKMInfo.isRead=isRead;

                        UserTagKMInfo.struserTag       =jsonitem.getString("usertag");

                        // The badge shows only when isRead is "0" and KMID is not empty. For
                        // example, isRead "0" with an empty KMID hides it.
                        if( UserTagKMInfo.isRead.equals("0") ){
                            if( UserTagKMInfo.iid.length() >0 )
                                tvKMRead.setVisibility(View.VISIBLE);
                            else
                                tvKMRead.setVisibility(View.GONE);
                        }
                        else {
                            tvKMRead.setVisibility(View.GONE);
                        }
                    } else{
                        Toast.makeText(this, msg1, Toast.LENGTH_SHORT).show();
                    }
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Logs scroll events and loads the next page once the last visible row reaches the end of the
     * rows requested so far.
     */
    private final class ScrollListener implements AbsListView.OnScrollListener {
        //滾動狀態改變時呼叫的方法
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            Log.i("MainActivity", "onScrollStateChanged(scrollState="+scrollState+")");
        }

        //滾動時呼叫的方法:firstVisibleItem=表示第一個Item的ID >>> visibleItemCount=表示可見的Item數量 >>> totalItemCount=表示Item的總量
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            Log.i("MainActivity", "onScroll(firstVisibleItem="+firstVisibleItem+",visibleItemCount="+visibleItemCount+",totalItemCount="+totalItemCount+")");
            // This assumes 10 items per page. For example, on page 1, last visible position 9
            // gives 9+1 == 1*10, so page 2 is requested; on page 2 the trigger is position 19.
            if(list_accno.getLastVisiblePosition()+1==m_iPage * 10){  //可見的Item和資料長度一樣後 增加Item
                m_iPage++;
                if( m_iType ==0 ) {
                    APIClient.getInstance().GetKM_Search(m_handler.obtainMessage(ManagerDefine.FG_MSG_KM_SEARCH), m_strUserTag, m_iPage + "", "search-by-tag");
                    KnowledgeListActivity.this.showProgressDlg("Loading...");
                }
                else{
                    APIClient.getInstance().GetKM_Search(m_handler.obtainMessage(ManagerDefine.FG_MSG_KM_SEARCH), m_strUserTag,m_iPage+"", "new");
                    KnowledgeListActivity.this.showProgressDlg("Loading...");
                }
            }
        }
    }

    /**
     * Builds one row per KMInfo_Vec entry, showing title, date and author, an image loaded in a
     * WebView, and a read-more link.
     */
    class KMListAdapter extends BaseAdapter{
        private LayoutInflater m_Inflater = null;
        public KMListAdapter(Context context)
        {
            m_Inflater = LayoutInflater.from(context);
        }

        public int getCount() {
            return KMInfo_Vec.size();
        }

        /**
         * Returns the position itself rather than the KMInfo, so callers read KMInfo_Vec directly.
         */
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            // A fresh row is inflated on every call; convertView is not used.
            View view = m_Inflater.inflate(R.layout.list_km_item,  null);

            KMInfo Info = KMInfo_Vec.get(position);

            TextView tvName = (TextView)view.findViewById(R.id.tvName);
            WebView webitem = (WebView)view.findViewById(R.id.webitem);
            webitem.setBackgroundColor(Color.WHITE); // 设置背景色
            // With overview mode and a wide viewport, the loaded page fits the row width. Zoom
            // gestures and zoom controls are turned off.
            webitem.getSettings().setMediaPlaybackRequiresUserGesture(true);
            webitem.getSettings().setLoadWithOverviewMode(true); // 屏幕自适应网页,如果网页为普通自适应,使用这个就可以了
            webitem.getSettings().setUseWideViewPort(true);
            webitem.getSettings().setSupportZoom(false); //不支持变焦
            webitem.getSettings().setBuiltInZoomControls(false); //不使用内置缩放控件
            webitem.getSettings().setLoadWithOverviewMode(true);

            webitem.setWebViewClient(new MyWebViewClient());

            LinearLayout linearMessage = (LinearLayout)view.findViewById(R.id.linearMessage);

            tvName.setText(Info.stitle);
            TextView tvItem = (TextView)view.findViewById(R.id.tvItem);
            // Keeps the first 10 characters of releaseTime, so it must be at least that long or
            // substring throws.
            tvItem.setText(Info.sdate.substring(0,10)+" "+Info.authorName );

            // When imageUrl is empty, nothing is loaded and the WebView stays a blank white box.
            if( Info.imageUrl.length() >0 )
                webitem.loadUrl( Info.imageUrl );

            TextView tv = (TextView)view.findViewById(R.id.tvReadMore);
            // The row position is stored on the link so the shared click handler can find its
            // entry.
            tv.setTag(position);
            tv.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The Integer tag is unboxed back to the row position, which indexes
                    // KMInfo_Vec.
                    final int position=(int)v.getTag();
                    KMInfo Info=KMInfo_Vec.get(position);

                    Intent intent =new Intent();
                    Bundle bundle =new Bundle();
                    bundle.putSerializable("NewsInfo", Info);
                    intent.putExtras(bundle);
                    intent.setClass(KnowledgeListActivity.this , KMContentActivity.class);
                    startActivity(intent);
                }
            } );

            return view;
        }
        /**
         * Returns the default result, false, so links open inside the row's WebView rather than in
         * another app.
         */
        private class MyWebViewClient extends WebViewClient {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return super.shouldOverrideUrlLoading(view, url);
            }
        }
    }
}
