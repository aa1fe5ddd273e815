/*
 * Lists the images of one report item, passed as a serialized ReportInfo under "ReportInfo", with
 * its itemName as the title. PhotoListAdapter draws one row per Img_Vec entry and has
 * GetImageByUrl load each image into the row. Tapping a row opens ReportPhotoIMGActivity with that
 * row's URL under "IMGURL". The class also holds helpers to download a bitmap on a background task
 * and to save or show a JPEG under external storage, plus the same idle-timeout check as the
 * report screen.
 */
package com.fenberel.examine.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.fenberel.examine.ImageListDownload.GetImageByUrl;
import com.fenberel.examine.R;
import com.fenberel.examine.common.ReportInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class ReportPhotoActivity   extends BaseActivity {

    public ImageView imvSend = null ;
    public EditText editText = null ;
    public ImageView imvBack ;
    public String m_ID = "" ;
    public ListView  list_accno = null ;
    public PhotoListAdapter m_adapter = null ;
    public ConstraintLayout bkLayout   = null ;
    public int m_iTouch = 0 ;
    public TextView m_textViewbar2 = null ;
    /**
     * Read from the intent in onCreate before the adapter is set; the adapter and click handler
     * index its Img_Vec by list position.
     */
    public ReportInfo  m_Report_Info = null ;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_list);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        Bundle bundle = getIntent().getExtras();
        m_Report_Info = (ReportInfo) bundle.getSerializable("ReportInfo");
        TextView tvTitle    = (TextView)findViewById(R.id.textView2) ;
        tvTitle.setText(m_Report_Info.itemName);

        imvBack = (ImageView)this.findViewById(R.id.imvBack);
        imvBack.setOnClickListener(this);
        list_accno = (ListView) findViewById(R.id.list_accno);
        // The list position maps one-to-one onto Img_Vec, so position 0 opens the first URL.
        list_accno.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {

                String strURL = m_Report_Info.Img_Vec.get(position);
                Intent i = new Intent();
                Bundle b = new Bundle();
                b.putSerializable("IMGURL", strURL);
                i.putExtras(b);
                i.setClass(ReportPhotoActivity.this, ReportPhotoIMGActivity.class);
                startActivity(i) ;

            }
        });


        m_adapter = new PhotoListAdapter(this);
        list_accno.setAdapter(m_adapter);
        Toast.makeText(ReportPhotoActivity.this, "Loading...", Toast.LENGTH_SHORT).show();

    }

    /**
     * Closes the screen if m_iTouch is still 0. Otherwise it clears the flag and queues message
     * 888 for 180000 ms (three minutes) later.
     */
    protected void onIdleCheck()
    {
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

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.imvBack) {
            finish();
        }
    }


    /**
     * Adapter whose rows are the entries of m_Report_Info.Img_Vec, with one image and one label
     * per row.
     */
    class PhotoListAdapter extends BaseAdapter {
        private LayoutInflater m_Inflater = null;
        private Context context ;
        public PhotoListAdapter(Context context)
        {
            m_Inflater = LayoutInflater.from(context);
            this.context  = context ;
        }

        //取得Item數
        public int getCount()
        {
            return m_Report_Info.Img_Vec.size();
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

        private ViewHolder viewHolder ;
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Recycled rows carry their ViewHolder in the view tag, so the child views are looked
            // up only when a row is first inflated.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = View.inflate( context, R.layout.list_photo_title_item, null);
                viewHolder.iv_image = (ImageView)convertView.findViewById(R.id.imvPhoto) ;
                viewHolder.tv_url   = (TextView)convertView.findViewById(R.id.tvItem) ;
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            String imgurl = m_Report_Info.Img_Vec.get(position) ;
            // A new loader is created for each bind and fills whichever ImageView the recycled
            // holder currently owns.
            GetImageByUrl getImageByUrl = new GetImageByUrl() ;
            getImageByUrl.setImage(viewHolder.iv_image,imgurl,ReportPhotoActivity.this) ;
            // The label is a fixed prefix plus the 1-based position, so position 0 shows the
            // number 1.
            viewHolder.tv_url.setText("圖"+(position+1));
            return convertView;
        }

        class ViewHolder {
            public ImageView iv_image ;
            public TextView  tv_url ;
        }
    }

    /**
     * Downloads one image URL on a background thread and sets the decoded bitmap on the given
     * ImageView on the UI thread.
     */
    private  class DownLoadImageTask extends AsyncTask<String,Void,Bitmap> {
        ImageView imageView;

        public DownLoadImageTask( ImageView imageView ){
            this.imageView = imageView;
        }

        /*
            doInBackground(Params... params)
                Override this method to perform a computation on a background thread.
         */
        protected Bitmap doInBackground(String...urls){
            // Only the first URL passed to execute is used. Any failure leaves the result null,
            // and onPostExecute then sets a null bitmap.
            String urlOfImage = urls[0];
            Bitmap logo = null;
            try{
                InputStream is = new URL(urlOfImage).openStream();
                /*
                    decodeStream(InputStream is)
                        Decode an input stream into a bitmap.
                 */
                logo = BitmapFactory.decodeStream(is);
            }catch(Exception e){ // Catch the download exception
                e.printStackTrace();
            }
            return logo;
        }

        /*
            onPostExecute(Result result)
                Runs on the UI thread after doInBackground(Params...).
         */
        protected void onPostExecute(Bitmap result){
            imageView.setImageBitmap(result);
        }
    }


    /**
     * Returns true only when the path exists. A missing file or any exception while checking gives
     * false.
     */
    public boolean fileIsExists(String strFile)
    {
        try
        {
            File f=new File(strFile);
            if(!f.exists())
            {
                return false;
            }

        }
        catch (Exception e)
        {
            return false;
        }

        return true;
    }

    /**
     * Writes the bitmap as a JPEG at quality 100 to strFile, resolved against the external storage
     * root. try-with-resources closes the stream even when compression or flush fails, and an
     * IOException is only printed.
     */
    public void SaveBitmaptoFile(String strFile,Bitmap bigbmp)
    {
        String  sdcardPath = Environment.getExternalStorageDirectory().toString();
        File pictureFile = new File(sdcardPath, strFile);

        try (OutputStream fos = new FileOutputStream(pictureFile)) {
            bigbmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);

            fos.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Resolves strFile against the same external storage root that SaveBitmaptoFile uses and shows
     * it by file URI. A null view returns at once.
     */
    public void SetPngToImage(String strFile,ImageView pImageView)
    {
        if( pImageView == null)
            return ;
        String sdcardPath = Environment.getExternalStorageDirectory().toString();
        File pictureFile = new File(sdcardPath, strFile);
        Uri uri =  Uri.parse(pictureFile.getAbsolutePath());
        pImageView.setImageURI(uri);
    }
}
