/*
 * Static helpers for checking form input, turning image and YouTube URLs into file names, wrapping
 * text for drawing and copying files. imageUrlToFileName first turns a YouTube page URL into a
 * thumbnail URL through getYoutubeImagePath, which reads the video id with getParams. No method
 * keeps state between calls, yet all except translateStr are static synchronized, so concurrent
 * callers queue on the one Util class lock.
 */
package com.fenberel.examine.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.regex.Pattern;

public class Util {

    //////////////////////////////////////////////////////////////////////
    // 檢查身分證字號
    //////////////////////////////////////////////////////////////////////
    public synchronized static boolean checkCardId(String card_id){

        // The pattern demands exactly ten characters: a letter, a 1 or 2, then eight digits; a
        // null card_id throws here.
        if(card_id.matches("[a-zA-Z][1-2][0-9]{8}")==false)
        {
            return false;
        }
        // The first letter is uppercased because the lookup below searches the sorted uppercase
        // array.
        card_id = card_id.toUpperCase();
        char city[] = {'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L',
                'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X',
                'Y', 'Z'};
        int  line[] = {1, 10, 19, 28, 37, 46, 55, 64, 39, 73, 82, 2, 11,
                20, 48, 29, 38, 47, 56, 65, 74, 83, 21, 3, 12, 30};
        int  useLine, sum = 0, numrule = 8;
        int  citycode = Arrays.binarySearch(city, card_id.charAt(0));

        // Characters 1 to 9 get weights 8 down to 0, so the check digit itself adds nothing to
        // sum.
        for(int i = 1; i < 10; i++)
            sum += Integer.parseInt(Character.toString(card_id.charAt(i))) * numrule--;

        useLine = line[citycode] +  sum;
        // The outer % 10 maps 10 to 0: useLine 47 gives (10 - 7) % 10 = 3, while useLine 50 gives
        // (10 - 0) % 10 = 0.
        int ntail = (10 - useLine % 10) % 10; // 取個位數相減
        int ncard = Integer.parseInt(Character.toString(card_id.charAt(9)));	// 取得身分證碼檢查碼
        return ncard  == ntail;
    }

    public synchronized static boolean isEmail(String email) {
        if (email == null) return false;
        email = email.trim();
        int k = email.indexOf("@");
        // Only the first '@' counts; it may be neither first nor last in the trimmed text, so
        // "a@b" passes and "ab@" fails.
        return (email.length() >= 3) && (k > 0) && (k < email.length()-1);
    }

    public synchronized static boolean isPhone(String phone){
        if (phone==null) return false;
        boolean isOk = true;
        try {
            // Any text parseInt accepts passes, including a leading sign; digit strings above
            // 2147483647 fail.
            Integer.parseInt(phone);
        } catch (Exception ex) {
            isOk = false;
        }
        return isOk;
    }

    public synchronized static boolean isPW(String pw){
        // Only the whole string matches, as in "ab123456"; a null pw throws.
        Pattern p =Pattern.compile("[a-zA-Z]{1,}[0-9]{6}");
        return p.matcher(pw).matches();
    }

    public synchronized static boolean isName(String name){
        if (name==null) return false;
        // Either every character lies in U+4E00 to U+9FA5, or every character is an ASCII letter
        // or whitespace; mixing the two fails, and the empty string matches.
        Pattern p =Pattern.compile("^[\u4e00-\u9fa5]*$|^[A-Za-z\\s]*$");
        return p.matcher(name).matches();
    }


    public synchronized static boolean isMobile(String phone){
        return phone.startsWith("09") && (phone.length()==10);
    }


    public synchronized static boolean isImage(String filePath){
        Bitmap bitmap = BitmapFactory.decodeFile(filePath);
        return bitmap != null;
    }

    public synchronized static boolean isPad(int posX,int posY,int pixel) {
        // 1200 and 1920 at pixel 240 give sqrt(5² + 8²) ≈ 9.43, which is at least 7.0, so true.
        double length_pixel= Math.pow( Math.pow(((double)posX/pixel),2) + Math.pow(((double)posY/pixel),2) , 0.5) ;
        return length_pixel>=7.0;
    }


    public synchronized static String imageUrlToFileName(String imageUrl)
    {
        String fileName="image.png";
        String url=imageUrl.trim();
        try {
        if (url.startsWith("http://www.youtube.com") || url.startsWith("https://www.youtube.com"))
        {
            url=getYoutubeImagePath(url);
        }
            fileName=url.substring(url.lastIndexOf("//") + 2,
                    url.length()).replaceAll("[\\W]", "_") + ".png";
        } catch(Exception ex){}
        return fileName;
    }

    public synchronized static HashMap<String, String> getParams(String url) {
        String query = url.substring(url.indexOf("?")+1);
        HashMap<String, String> params = new HashMap<String, String>();
        for (String param : query.split("&")) {
            // Pieces without '=' are skipped, text after a second '=' is dropped and a repeated
            // key keeps its last value.
            String[] pair = param.split("=");
            if (pair.length>=2) params.put(pair[0], pair[1]);
        }
        return params;
    }

    public synchronized static String getYoutubeImagePath(String videoUrl)
    {
        String imagePath="";
        try {
            String phpUrl=videoUrl.substring(videoUrl.lastIndexOf("/") + 1,
                    videoUrl.length());
            if (phpUrl.startsWith("watch?")) phpUrl=phpUrl.replace("watch?","");
            String videoID=getParams(phpUrl).get("v");
            if (videoID==null || videoID.equals("")) videoID=phpUrl;
            imagePath="http://i.ytimg.com/vi/"+videoID+"/0.jpg";
        } catch(Exception ex){}
        return imagePath;
    }

    public synchronized static boolean isYoutubeUrl(String imageUrl)
    {
        return imageUrl.startsWith("http://www.youtube.com") || imageUrl.startsWith("https://www.youtube.com");
    }

    // Inserts line breaks so that no line exceeds drawlength when drawn with paint
    public static String translateStr(String str, Paint paint,float drawlength) {
        StringBuffer sb = new StringBuffer();
        float width = 0f;
        StringBuilder stringBuilder=new StringBuilder();
        for (int i = 0; i < str.length(); i++) {
            char temp = str.charAt(i);
            stringBuilder.append(temp);
            if (temp=='\n')
            {
                // A newline forces the break branch; its i -= 1 cancels this i++, so the newline
                // becomes the appended "\n" and the next line starts empty.
                width=drawlength;
                i++;
            } else{
                width = paint.measureText(stringBuilder.toString());
            }

            if (width < drawlength) {
                sb.append(temp);
            } else {
                sb.append("\n");
                // Stepping back re-measures the overflowing character alone on the new line: with
                // drawlength 30 and characters 10 wide, "abcd" becomes "ab\ncd".
                i -= 1;
                stringBuilder = new StringBuilder();
            }
        }
        return sb.toString();
    }

    public synchronized static boolean isHalfAngle(String str){
        boolean isHalfCs = false;
        try {
            // getBytes uses the default charset and ISO-8859-1 maps each byte to one char, so
            // lengths match only when every character is one byte; under UTF-8 "中" gives three
            // chars and false.
            String str2 = new String(str.getBytes(), "ISO-8859-1");
            if (str.length()==str2.length()) isHalfCs=true;
        }  catch (UnsupportedEncodingException ex){}
        return isHalfCs;
    }



    static private final char[] RandomCodes = { '0' , '1' , '2' , '3' , '4' , '5' , '6' , '7' , '8' , '9',
            'A' , 'B' , 'C' , 'D' , 'E' , 'F' , 'G' , 'H' , 'I' , 'J' , 'K' , 'L' , 'M' , 'N' ,
            'O' , 'P' , 'Q' , 'R' , 'S' , 'T' , 'U' , 'V' , 'W' , 'X' , 'Y' , 'Z' };


    public synchronized static boolean fileCopy(File source, File target) {
        int count;
        byte buf[] = new byte[1024];
        try {
            if (!source.exists()) {
                return false;
            } else {
                if (target.exists()) {
                    target.delete();
                }
            }
            try (InputStream in = new FileInputStream(source);
                 OutputStream out = new FileOutputStream(target)) {
                // read returns -1 at end of file; any exception, including one while writing,
                // makes the method return false after both streams are closed.
                while ((count = in.read(buf)) > 0) {
                    out.write(buf, 0, count);
                }
            }
        } catch (Exception ex) {
            return false;
        }
        return true;
    }

}
