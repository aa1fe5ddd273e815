/*
 * Shows a message thread between the signed-in user and the other side, and lets the user post a
 * new message. onCreate restores the API client's cookies and requests the list. The reply reaches
 * onDataRecovery, which rebuilds MessageInfo_Vec and notifies MessageListAdapter, which draws its
 * rows from that same vector. A successful send clears the input and requests the whole list
 * again. A touch flag, set by taps on the background layout, decides in onIdleCheck whether the
 * screen closes or waits another period.
 */
package com.fenberel.examine.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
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
import com.fenberel.examine.common.MessageInfo;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessageActivity extends BaseActivity {
    public ImageView imvSend = null;
    public ImageView imvBack;
    public EditText editText = null;
    public String m_ID = "";
    /**
     * Shared between the two sides: onDataRecovery writes it and MessageListAdapter reads it, so
     * the adapter must be notified after every change.
     */
    public Vector<MessageInfo> MessageInfo_Vec = new Vector<>();
    public ListView list_accno = null;
    public MessageListAdapter m_adapter = null;
    public ConstraintLayout bkLayout = null;
    /**
     * 1 after a tap on bkLayout since the last idle check, 0 otherwise; onIdleCheck reads it and
     * then resets it.
     */
    public int m_iTouch = 0;
    public LinearLayout linearLayout9 = null;
    public TextView m_textViewbar2 = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);

        if (getSupportActionBar() != null) getSupportActionBar().hide();

        imvBack = findViewById(R.id.imvBack);
        imvBack.setOnClickListener(this);

        imvSend = findViewById(R.id.imvSend);
        imvSend.setOnClickListener(this);

        editText = findViewById(R.id.editText);

        bkLayout = (ConstraintLayout) findViewById(R.id.bkLayout);
        bkLayout.setOnClickListener(this);

        linearLayout9 = findViewById(R.id.linearLayout9);
        linearLayout9.setOnClickListener(this);

        // linearLayout9 stays visible only when HEALTHY_VERSION equals "sshc"; any other value
        // hides it at start.
        if (!ManagerDefine.HEALTHY_VERSION.equals("sshc")) {
            linearLayout9.setVisibility(View.GONE);
        }


        m_ID = getShareSetting("LPP");

        list_accno = findViewById(R.id.list_accno);
        m_adapter = new MessageListAdapter(MessageActivity.this);
        list_accno.setAdapter(m_adapter);

        MessageInfo_Vec.clear();
        // Cookies are restored before the first request so the list call goes out with the stored
        // cookies.
        APIClient.getInstance().RestoreCookieStore(MessageActivity.this);
        // The reply comes back as a Message whose what is FG_MSG_MESSAGELIST, which onDataRecovery
        // matches; the dialog opened next is dismissed there.
        APIClient.getInstance().GetMessageListA12(m_handler.obtainMessage(ManagerDefine.FG_MSG_MESSAGELIST));
        showProgressDlg("Loading...");
    }

    @Override
    protected void onIdleCheck() {
        // Close when idle, otherwise re-arm the idle timer
        if (m_iTouch == 0) {
            finish();
        } else {
            m_iTouch = 0;
            // The flag is cleared first, so the next check closes the screen unless bkLayout is
            // tapped again within 3 * 60 * 1000 = 180000 ms.
            m_handler.sendEmptyMessageDelayed(888, 3 * 60 * 1000);
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.imvBack) {
            finish();
        } else if (id == R.id.imvSend) {

            String strText = editText.getText().toString();
            // Empty input sends nothing and opens no dialog; whitespace-only text counts as
            // non-empty and is sent.
            if (strText.length() > 0) {
                APIClient.getInstance().SendQuestionA13(m_handler.obtainMessage(ManagerDefine.FG_MSG_SENDQUESTION), strText);
                showProgressDlg("Loading...");
            }
        } else if (id == R.id.linearLayout9) {
            linearLayout9.setVisibility(View.GONE);
        } else if (id == R.id.bkLayout) {
            // Only taps on the background count toward the idle check; back, send and the panel
            // tap leave the flag alone.
            m_iTouch = 1;
        }
    }

    @Override
    protected void onDataRecovery(Message msg) {
        // Dismissed first so every path closes the dialog opened with the request, including
        // replies that show nothing else.
        dismissProgressDlg();

        String strData = "";

        if (msg.what == ManagerDefine.FG_MSG_MESSAGELIST) {
            // A non-success result code only closes the dialog and leaves the current list on
            // screen.
            if (msg.arg1 == APIClient.RCODE_SUCCESS) {

                strData = (String) msg.obj;
                try {
                    JSONObject resultjson = new JSONObject(strData);
                    String strErrcode = resultjson.getString("code");

                    if (strErrcode.equals("0")) {
                        JSONArray jsons = resultjson.getJSONArray("data");
                        // Cleared only after the code check, so a reply with an error code keeps
                        // the old list.
                        MessageInfo_Vec.clear();

                        if (jsons != null) {
                            for (int i = 0; i < jsons.length(); i++) {
                                JSONObject item = jsons.getJSONObject(i);

                                MessageInfo info = new MessageInfo();
                                info.iid = item.getString("iid");
                                info.icreator = item.getString("icreator");
                                info.smessage = item.getString("smessage");
                                info.tcreate = item.getString("tcreate");
                                // replace swaps every "T", then substring keeps the first 16
                                // characters: "yyyy-MM-ddTHH:mm:ss" becomes "yyyy-MM-dd HH:mm". A
                                // value shorter than 16 characters throws here.
                                info.tcreate = info.tcreate.replace("T", " ");
                                info.tcreate = info.tcreate.substring(0, 16);
                                // Inserting at index 0 reverses server order: items A, B, C are
                                // shown as C, B, A.
                                MessageInfo_Vec.add(0, info);

                            }
                        }
                        m_adapter.notifyDataSetChanged();
                    } else {
                        String strMsg = resultjson.getString("ErrMsg");
                        Toast.makeText(MessageActivity.this, strMsg, Toast.LENGTH_SHORT).show();
                    }

                } catch (Exception e) {
                    // The vector may already be cleared or partly filled when a field is missing,
                    // so the list is redrawn with whatever was parsed before the failure.
                    m_adapter.notifyDataSetChanged();
                }
            }
        } else if (msg.what == ManagerDefine.FG_MSG_SENDQUESTION) {
            if (msg.arg1 == APIClient.RCODE_SUCCESS) {
                String strData1 = (String) msg.obj;
                try {
                    JSONObject resultjson = new JSONObject(strData1);
                    String strErrcode = resultjson.getString("code");

                    if (strErrcode.equals("0")) {
                        // The new message is not added locally; it appears only when the fresh
                        // list comes back through the FG_MSG_MESSAGELIST path.
                        editText.setText("");
                        APIClient.getInstance().GetMessageListA12(m_handler.obtainMessage(ManagerDefine.FG_MSG_MESSAGELIST));
                        showProgressDlg("Loading...");
                    } else {
                        String strMsg = resultjson.getString("ErrMsg");
                        Toast.makeText(MessageActivity.this, strMsg, Toast.LENGTH_SHORT).show();
                    }

                } catch (Exception e) {

                }
            }
        }
    }


    class MessageListAdapter extends BaseAdapter {

        private LayoutInflater m_Inflater = null;

        public MessageListAdapter(Context c) {

            m_Inflater = LayoutInflater.from(c);
        }

        public int getCount() {
            return MessageInfo_Vec.size();
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {

            // A new row is inflated on each call instead of reusing convertView, so every field
            // below is set from scratch.
            convertView = m_Inflater.inflate(R.layout.list_message_item, null);

            MessageInfo info = MessageInfo_Vec.get(position);

            TextView tvName = (TextView) convertView.findViewById(R.id.tvName);
            ImageView imvUser = (ImageView) convertView.findViewById(R.id.imageView4);
            LinearLayout linearMessage = (LinearLayout) convertView.findViewById(R.id.linearMessage);

            // icreator "1" marks the user's own message, named from the "LN" setting or, when that
            // is empty, the "LPP" setting, with the user icon and first background. Any other
            // value gets a fixed label, the server icon and the second background.
            if (info.icreator.equals("1")) {
                String userName = getShareSetting("LN");
                if (userName.length() == 0) userName = getShareSetting("LPP");
                tvName.setText(userName + "    " + info.tcreate);
                imvUser.setImageResource(R.drawable.ico_message_user);
                linearMessage.setBackgroundResource(R.drawable.spinner_bg_default);

            } else {
                tvName.setText("客服    " + info.tcreate);
                imvUser.setImageResource(R.drawable.ico_message_server);
                linearMessage.setBackgroundResource(R.drawable.spinner_bg_default2);
            }

            TextView tvItem = (TextView) convertView.findViewById(R.id.tvItem);
            tvItem.setText(info.smessage);


            return convertView;
        }
    }
}
