/*
 * Fetches one examination report from the server and shows it as a list of test items, followed by
 * a footer with advice text and attachment links. onCreate builds the list and footer and sends
 * the request with a handler message tagged FG_MSG_REPORT. onDataRecovery parses the JSON reply,
 * fills ReportInfo_Vec and attachInfo_Vec, then refreshes the adapter and footer. The inner
 * ReportListAdapter draws rows from ReportInfo_Vec, which is shared with the parser. Taps open
 * WebviewActivity for an attachment or ReportPhotoActivity for an item's images, and onIdleCheck
 * closes the screen after a quiet interval.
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
import android.widget.BaseAdapter;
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
import com.fenberel.examine.common.attachInfo;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportActivity  extends BaseActivity  {

    public ImageView imvBack = null;
    public String m_ID = "" ;
    /**
     * Parsed report rows in server order; ReportListAdapter reads this vector directly, so it must
     * be changed only on the UI thread and followed by notifyDataSetChanged.
     */
    public Vector<ReportInfo> ReportInfo_Vec = new Vector<>() ;
    public ListView list_accno = null ;
    public ReportListAdapter m_adapter = null ;
    public ConstraintLayout bkLayout   = null ;
    /**
     * Set to 1 by a tap on bkLayout. onIdleCheck reads it and clears it.
     */
    public int m_iTouch = 0 ;
    public TextView m_textViewbar2 = null ;
    /**
     * Attachments from the reply's attachList; each footer TextView's tag holds its index into
     * this vector.
     */
    public Vector<attachInfo> attachInfo_Vec = new Vector<>() ;
    /**
     * Container inside the list footer that receives one TextView per attachment.
     */
    public LinearLayout attach_linear = null ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        imvBack = (ImageView)this.findViewById(R.id.imvBack);
        imvBack.setOnClickListener(this);
        bkLayout    = (ConstraintLayout)findViewById(R.id.bkLayout)  ;
        bkLayout.setOnClickListener(this);
        // The report ID comes from the "LPP" shared setting and is sent with the request below.
        m_ID = getShareSetting("LPP") ;
        list_accno = (ListView) findViewById(R.id.list_accno);
        m_adapter = new ReportListAdapter(this);
        list_accno.setAdapter(m_adapter);

        // The footer is inflated once and added to the list, so the advice text and attachments
        // scroll below the last item.
        View layoutView	  = (LayoutInflater.from(ReportActivity.this)).inflate(R.layout.lisy_report_foot, null);
        m_textViewbar2 = (TextView)layoutView.findViewById(R.id.textViewbar2) ;
        list_accno.addFooterView(layoutView);

        attach_linear = (LinearLayout)layoutView.findViewById(R.id.attach_linear) ;

        // Both vectors start empty, so the list shows nothing until the reply arrives.
        ReportInfo_Vec.clear();
        attachInfo_Vec.clear();
        // The reply comes back through the handler message FG_MSG_REPORT and is handled in
        // onDataRecovery; the second argument comes from the "HP" shared setting.
        APIClient.getInstance().getReport(m_handler.obtainMessage(ManagerDefine.FG_MSG_REPORT) , m_ID  ,getShareSetting("HP")) ;
        showProgressDlg("Loading...");

        Toast.makeText(ReportActivity.this, "Loading...", Toast.LENGTH_SHORT).show();

    }

    /**
     * Reads the tap flag set by onClick. With no tap since the last check the activity closes;
     * otherwise the flag is cleared and message 888 is queued for 180000 ms (three minutes) later,
     * so one check runs per interval.
     */
    protected void onIdleCheck(){
        if( m_iTouch == 0 )
        {
            finish() ;
        }
        else
        {
            m_iTouch = 0 ;
            m_handler.sendEmptyMessageDelayed(888,180000) ;
        }
    }

    /**
     * Back closes the screen; a tap on the background only records activity for onIdleCheck.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.imvBack) {
            finish();
        }else if (v.getId() == R.id.bkLayout) {
            m_iTouch = 1 ;
        }
    }

    /**
     * Appends one white TextView per entry of attachInfo_Vec to attach_linear, with the entry
     * index stored as the view's tag. A tap reads the tag back, wraps that entry's AttachUrl in
     * the Google Docs viewer address and opens WebviewActivity with it under "IMGURL" and the name
     * under "Title".
     */
    public void SetAttachInfo(){

        for( int i = 0 ; i < attachInfo_Vec.size() ; i++ ){
            TextView valueTV = new TextView(ReportActivity.this);
            valueTV.setText(attachInfo_Vec.get(i).AttachName);
            valueTV.setTextSize(18);
            valueTV.setPadding(50,0,0,20);
            valueTV.setTextColor(Color.parseColor("#FFFFFF"));
            valueTV.setTag(i);
            valueTV.setOnClickListener( new View.OnClickListener(){
                @Override
                public void onClick(View arg0) {
                    Integer iNum = (Integer)arg0.getTag() ;
                    String strAttachUrl  = attachInfo_Vec.get(iNum).AttachUrl ;

                    Intent i = new Intent();
                    Bundle b = new Bundle();
                    b.putSerializable("IMGURL", "http://docs.google.com/viewer?url="+strAttachUrl );
                    b.putString("Title",attachInfo_Vec.get(iNum).AttachName );
                    i.putExtras(b);
                    i.setClass(ReportActivity.this, WebviewActivity.class);
                    startActivity(i) ;

                }
            });
            attach_linear.addView(valueTV);
        }

    }

    /**
     * Handles the report reply. The progress dialog shown in onCreate is dismissed for every
     * message, before any check. Only FG_MSG_REPORT with RCODE_SUCCESS is parsed; a result other
     * than "1" shows the server's ErrMsg, and any parse error, such as a missing key, shows a
     * failure toast.
     */
    @Override
    protected void onDataRecovery(Message msg) {
        dismissProgressDlg();
        if( msg.what == ManagerDefine.FG_MSG_REPORT) {
            if (msg.arg1 == APIClient.RCODE_SUCCESS) {
                String strResult = (String) msg.obj;

                try {
                    JSONObject jsonObject = new JSONObject(strResult);
                    String result = jsonObject.getString("result");
                    if( result.equals( "1" ) ){

                        // drAdvise goes to the footer text, and the attachments are rebuilt from
                        // attachList before the item rows are parsed.
                        JSONObject report = jsonObject.getJSONObject("report");
                        String drAdvise = report.getString("drAdvise");
                        m_textViewbar2.setText(drAdvise);

                        JSONArray attachList = report.getJSONArray("attachList");
                        attachInfo_Vec.clear();
                        if (attachList != null) {
                            //取出data內部的JSON格式
                            for (int i=0;i<attachList.length();i++){
                                JSONObject jsonObjectS = attachList.getJSONObject(i);
                                attachInfo attachInfoS = new attachInfo() ;
                                attachInfoS.AttachName = jsonObjectS.getString("AttachName");
                                attachInfoS.AttachUrl  = jsonObjectS.getString("AttachUrl");
                                attachInfo_Vec.add(attachInfoS) ;
                            }
                            SetAttachInfo();
                        }

                        JSONArray itemdata    = jsonObject.getJSONArray("itemdata");
                        ReportInfo_Vec.clear();
                        // These hold the last category seen, so a header is flagged only on the
                        // first row of each run. For checkCategory values A, A, B, rows 0 and 2
                        // get bIsCat01_Show. If the first row's value is empty, it matches the
                        // start value and gets no header.
                        String  checkCategory = "" ;
                        String  itemCategory  = "" ;
                        if(itemdata!=null){
                            //取出data內部的JSON格式
                            for (int i=0;i<itemdata.length();i++){

                                JSONObject jsonObjectS = itemdata.getJSONObject(i);
                                ReportInfo ReportInfoS = new ReportInfo() ;

                                ReportInfoS.checkCategory = jsonObjectS.getString("checkCategory");
                                if( !checkCategory.equals(ReportInfoS.checkCategory) ){
                                    ReportInfoS.bIsCat01_Show = true ;
                                    checkCategory = ReportInfoS.checkCategory  ;
                                }


                                ReportInfoS.itemCategory  = jsonObjectS.getString("itemCategory");
                                if( !itemCategory.equals(ReportInfoS.itemCategory) ){
                                    ReportInfoS.bIsCat02_Show = true ;
                                    itemCategory = ReportInfoS.itemCategory  ;
                                }

                                ReportInfoS.itemNo        = jsonObjectS.getString("itemNo");
                                ReportInfoS.itemName      = jsonObjectS.getString("itemName");
                                ReportInfoS.value         = jsonObjectS.getString("value");
                                ReportInfoS.ref           = jsonObjectS.getString("ref");
                                ReportInfoS.err           = jsonObjectS.getString("err");

                                // imgUrl arrives as a JSON-array-like string. Stripping brackets,
                                // quotes and backslashes turns ["a.jpg","b.jpg"] into a.jpg,b.jpg,
                                // which the split below turns into two Img_Vec entries.
                                ReportInfoS.imgUrl        = jsonObjectS.getString("imgUrl");
                                ReportInfoS.Img_Vec.clear();
                                ReportInfoS.imgUrl = ReportInfoS.imgUrl.replace("[", "");
                                ReportInfoS.imgUrl = ReportInfoS.imgUrl.replace("]", "");
                                ReportInfoS.imgUrl = ReportInfoS.imgUrl.replace("\"", "");
                                ReportInfoS.imgUrl = ReportInfoS.imgUrl.replace("\\", "");

                                Log.i("imgUrl",ReportInfoS.imgUrl) ;

                                // A cleaned string of zero or one characters adds no images, so
                                // the row's photo icon stays hidden.
                                if( ReportInfoS.imgUrl.length() > 1 ){
                                    String[]  imgUrlArray =  ReportInfoS.imgUrl.split(",");
                                    for( String image_Name : imgUrlArray ){



                                        ReportInfoS.Img_Vec.add(image_Name) ;
                                    }
                                }


                                ReportInfo_Vec.add(ReportInfoS) ;
                            }

                        }
                        // Redraws the list from the rebuilt ReportInfo_Vec.
                        m_adapter.notifyDataSetChanged();

                    }
                    else
                    {
                        String ErrMsg = jsonObject.getString("ErrMsg");
                        Toast.makeText(ReportActivity.this, ErrMsg, Toast.LENGTH_SHORT).show();

                    }
                } catch (Exception e) {
                    Toast.makeText(ReportActivity.this, "戴入失敗...", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(ReportActivity.this, "戴入失敗...", Toast.LENGTH_SHORT).show();
            }
        }
    }




    /**
     * Adapter over ReportInfo_Vec; its count and rows always reflect the vector's current
     * contents.
     */
    class ReportListAdapter extends BaseAdapter {
        private LayoutInflater m_Inflater = null;
        public ReportListAdapter(Context context)
        {
            m_Inflater = LayoutInflater.from(context);
        }

        //取得Item數
        public int getCount()
        {
            return ReportInfo_Vec.size() ;
        }
        //取得Item物件
        public Object getItem(int position)
        {
            return position;
        }
        //取得ListItem的ID
        public long getItemId(int position)
        {
            return position;
        }
        //取得view的Handle
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // A new row layout is inflated on every call, so every view starts in its layout
            // default state, such as the value colour, before it is filled.
            convertView	  = (LayoutInflater.from(ReportActivity.this)).inflate(R.layout.lisy_report_item, null);
            ReportInfo ReportInfoS = ReportInfo_Vec.get(position) ;


            TextView tvCat01 = (TextView)convertView.findViewById(R.id.tvCat01);
            // Category headers show only on rows flagged during parsing. Other rows hide them with
            // GONE so they take no space.
            if( ReportInfoS.bIsCat01_Show ) {
                tvCat01.setVisibility(TextView.VISIBLE);
                String str= "*"+ReportInfoS.checkCategory;
                tvCat01.setText(str);
            }
            else{
                tvCat01.setText("");
                tvCat01.setVisibility(TextView.GONE);
            }

            TextView tvCat02 = (TextView)convertView.findViewById(R.id.tvCat02);
            if( ReportInfoS.bIsCat02_Show ) {
                String str = "*"+ReportInfoS.itemCategory ;
                tvCat02.setText(str);
                tvCat02.setVisibility(TextView.VISIBLE);
            }
            else{
                tvCat02.setText("");
                tvCat02.setVisibility(TextView.GONE);
            }

            TextView tvItem  = (TextView)convertView.findViewById(R.id.tvItem);
            tvItem.setText(ReportInfoS.itemName);

            TextView tvValue  = (TextView)convertView.findViewById(R.id.tvValue);
            tvValue.setText(ReportInfoS.value);
            // Items whose err field is "1" get their value drawn in red.
            if( ReportInfoS.err.equals("1") )
                tvValue.setTextColor(Color.RED);

            TextView tvRef  = (TextView)convertView.findViewById(R.id.tvRef);
            tvRef.setText(ReportInfoS.ref);

            TextView tvErr  = (TextView)convertView.findViewById(R.id.tvErr);

            ImageView imagePNG = (ImageView)convertView.findViewById(R.id.imagePNG);

            // The photo icon is shown only when the item has images. It keeps its row's position
            // as the tag, and the click sends that whole ReportInfo to ReportPhotoActivity under
            // "ReportInfo". INVISIBLE rather than GONE keeps the row layout the same width either
            // way.
            if( ReportInfoS.Img_Vec.size() > 0 ){
                imagePNG.setVisibility(ImageView.VISIBLE);
                imagePNG.setTag(position);
                imagePNG.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        int iPosition = (int)v.getTag() ;
                        ReportInfo ReportInfoS = ReportInfo_Vec.get(iPosition) ;
                        Intent i = new Intent();
                        Bundle b = new Bundle();
                        b.putSerializable("ReportInfo", ReportInfoS);
                        i.putExtras(b);
                        i.setClass(ReportActivity.this, ReportPhotoActivity.class);
                        startActivity(i) ;

                    }
                });
            }
            else
                imagePNG.setVisibility(ImageView.INVISIBLE);



            return convertView;
        }


    }


}
