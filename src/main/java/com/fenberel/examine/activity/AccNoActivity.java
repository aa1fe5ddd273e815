/*
 * Shows the account numbers for the stored user as a list, each row with a Code 39 barcode of the
 * number. onCreate reads two stored settings, starts getAccNo with a FG_MSG_ACCNO message taken
 * from the shared handler, and opens the progress dialog. The reply comes back through
 * BaseActivity's handler to onDataRecovery, which fills AccNoInfo_Vec and refreshes the adapter
 * that reads that vector. After a reply, an 888 message every 180000 ms (three minutes) runs
 * onIdleCheck, which closes the screen unless bkLayout was tapped since the previous tick.
 */
package com.fenberel.examine.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.fenberel.examine.R;
import com.fenberel.examine.common.APIClient;
import com.fenberel.examine.common.AccNoInfo;
import com.fenberel.examine.common.ManagerDefine;
import com.journeyapps.barcodescanner.BarcodeEncoder;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class AccNoActivity extends BaseActivity {
    public ImageView imvBack = null;
    public String m_Barcode = "";
    /**
     * Backing store for AccNoListAdapter. getCount and getView read it directly, so change it only
     * on the UI thread and call notifyDataSetChanged afterward.
     */
    public Vector<AccNoInfo> AccNoInfo_Vec = new Vector<AccNoInfo>();
    public ListView list_accno = null;
    public AccNoListAdapter m_adapter = null;
    public ConstraintLayout bkLayout = null;
    /**
     * Set to 1 by a tap on bkLayout and reset to 0 by each idle tick, so 0 at a tick means there
     * was no tap for that whole period.
     */
    public int m_iTouch = 0;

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

        // Read through getShareSetting, so the stored value is XOR-decoded before use. A missing
        // key gives an empty string, which is still sent with the request.
        m_Barcode = getShareSetting("HBEE");

        list_accno = (ListView) findViewById(R.id.list_accno);
        m_adapter = new AccNoListAdapter(this);
        list_accno.setAdapter(m_adapter);

        AccNoInfo_Vec.clear();
        // The message is obtained from m_handler, so when it is sent it goes through the base
        // handleMessage to onDataRecovery, which checks for this what code.
        APIClient.getInstance().getAccNo(m_handler.obtainMessage(ManagerDefine.FG_MSG_ACCNO), m_Barcode, getShareSetting("HR"));
        // This also starts the base-class timeout, which closes the dialog through
        // FG_MSG_FORCE_NODATA if no reply dismisses it first.
        showProgressDlg("Loading...");
        Toast.makeText(this, "Loading...", Toast.LENGTH_SHORT).show();
    }

    protected void onIdleCheck() {
        // Runs on each 888 tick. With no tap since the previous tick the screen closes; otherwise
        // the flag is cleared and the next tick is armed, so the screen closes at the first full
        // period with no tap.
        if (m_iTouch == 0) {
            finish();
        } else {
            m_iTouch = 0;
            m_handler.sendEmptyMessageDelayed(888, 180000);
        }
    }

    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.imvBack) {
            finish();
        } else if (id == R.id.bkLayout) {
            // Only sets the flag; onIdleCheck reads it and clears it at the next tick.
            m_iTouch = 1;
        }
    }

    protected void onDataRecovery(Message msg) {
        // The base handler sends every message it does not reserve here, so the dialog is
        // dismissed before the what check, whatever the message is.
        this.dismissProgressDlg();

        if (msg.what == ManagerDefine.FG_MSG_ACCNO) {
            if (msg.arg1 == APIClient.RCODE_SUCCESS) {
                String recvData = (String) msg.obj;
                try {
                    JSONArray jsonArray = new JSONArray(recvData);

                    AccNoInfo_Vec.clear();
                    // Replaces the list rather than appending to it: the vector was cleared just
                    // above, so repeated replies never duplicate rows, and an empty array leaves
                    // an empty list.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        AccNoInfo accNoInfo = new AccNoInfo();
                        // getString throws if either key is missing, which skips the rest of the
                        // loop; the catch refreshes the list, tells the user and arms the timer.
                        accNoInfo.accNo = jsonObject.getString("accNo");
                        accNoInfo.itemName = jsonObject.getString("itemName");
                        AccNoInfo_Vec.add(accNoInfo);
                    }
                    m_adapter.notifyDataSetChanged();

                    // The first 888 tick is armed once a reply has come (here or after a parse
                    // error). A failed request arms none, so the screen never closes itself.
                    m_handler.sendEmptyMessageDelayed(888, 180000);
                } catch (Exception ex) {
                    m_adapter.notifyDataSetChanged();
                    Toast.makeText(this, "戴入失敗...", Toast.LENGTH_SHORT).show();
                    m_handler.sendEmptyMessageDelayed(888, 180000);
                }
            } else {
                // A non-success code only shows the failure toast; the list keeps whatever it
                // already held.
                Toast.makeText(this, "戴入失敗...", Toast.LENGTH_SHORT).show();
            }
        }
    }

    class AccNoListAdapter extends BaseAdapter {
        private LayoutInflater m_Inflater = null;

        public AccNoListAdapter(Context context) {
            super();
            m_Inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // Counts the shared vector directly, so the list is only as current as the last
            // notifyDataSetChanged.
            return AccNoInfo_Vec.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a fresh row on every call instead of reusing convertView, and encodes the
            // barcode again each time the row is shown.
            convertView = m_Inflater.inflate(R.layout.lisy_accno_item, null);
            AccNoInfo accNoInfo = AccNoInfo_Vec.get(position);
            ImageView imageViewbar = (ImageView) convertView.findViewById(R.id.imageViewbar);
            TextView textViewbar = (TextView) convertView.findViewById(R.id.textViewbar);
            textViewbar.setText(accNoInfo.itemName + "  -  " + accNoInfo.accNo);

            BarcodeEncoder barcodeEncoder = new BarcodeEncoder();
            try {
                // Encodes accNo as Code 39 into an 1800x400 bitmap. If encoding throws
                // WriterException, the row keeps its text and the image is left as inflated.
                imageViewbar.setImageBitmap(barcodeEncoder.encodeBitmap(accNoInfo.accNo, BarcodeFormat.CODE_39, 1800, 400));
            } catch (WriterException e) {
                e.printStackTrace();
            }

            return convertView;
        }
    }
}
