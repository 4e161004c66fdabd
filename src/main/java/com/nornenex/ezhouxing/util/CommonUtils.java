/*
 * Static helpers for the app: bitmap down-sampling and JPEG recompression, date and number
 * formatting, template filling, input checks, package lookups, an APK install intent and a
 * signing-certificate check. The only shared state is the public debug flag. It turns on
 * non-strict logging, makes verifySignature report a match and makes isValidUsername reject every
 * name. decodeSampledBitmap feeds its bounds pass into calculateInSampleSize, compressImageFile
 * opens a stream for saveCompressedBitmap, and the username, password and phone checks go through
 * matchesRegex.
 */
package com.nornenex.ezhouxing.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CommonUtils {
    public static boolean debug=false;


    /**
     * When either side exceeds its limit, each side's ratio is rounded and the smaller is kept.
     * Example: height 3000 and width 2000 with limits 1000 and 1000 give ratios 3 and 2, so 2 is
     * returned and the decode is about 1500x1000, still taller than the limit. Images within both
     * limits get 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, float maxWidth, float maxHeight) {
    	int h = options.outHeight;
    	int w = options.outWidth;
    	int inSampleSize = 1;
    	if(h > maxHeight || w > maxWidth){
    		inSampleSize = Math.round(h/maxHeight);
    		int widthRatio = Math.round(w/maxWidth);
    		if ( inSampleSize >= widthRatio ) {
    			inSampleSize = widthRatio;
    		}
    	}
    	return inSampleSize;
    }
    
    /**
     * Looks up this app's own package with no flags. Any exception is swallowed and null is
     * returned, so callers must check for null.
     */
    public static PackageInfo getAppPackageInfo(Context context){
	    	PackageInfo info=null;
	    	try {
	    		info = context.getPackageManager().getPackageInfo(context.getPackageName(),0);
	    	} catch (Exception e) {
	    	}
	    	return info;
    }
    
    /**
     * Same lookup for any package name, returning null when the package is not installed or the
     * call throws.
     */
    public static PackageInfo getPackageInfo(Context context,String packageName){
	    	PackageInfo info=null;
	    	try {
	    		info = context.getPackageManager().getPackageInfo(packageName,0);
	    	} catch (Exception e) {
	    	}
	    	return info;
    }
	
    /**
     * width and height are upper bounds, not exact sizes. The aspect ratio is kept, and the result
     * can still exceed a bound because the smaller ratio is used.
     */
    public static Bitmap decodeSampledBitmap(String path, float width, float height) {
    	// First decode with inJustDecodeBounds=true to check dimensions
    	BitmapFactory.Options options = new BitmapFactory.Options();
    	options.inJustDecodeBounds = true;
    	BitmapFactory.decodeFile(path, options);

    	// Calculate inSampleSize
    	options.inSampleSize = calculateInSampleSize(options,width,height);

    	// Decode bitmap with inSampleSize set
    	options.inJustDecodeBounds = false;

    	return BitmapFactory.decodeFile(path, options);
    }
    
    /**
     * Rounds half-up to two places from the exact binary value, then goes back through double, so
     * trailing zeros vanish: 3.14159 gives "3.14" but 2.5 gives "2.5".
     */
    public static String formatDecimal(double decimal){
    	BigDecimal temp = new BigDecimal(decimal);  
        BigDecimal result = temp.setScale(2,BigDecimal.ROUND_HALF_UP);
        return result.doubleValue()+"";
    }
    
    /**
     * Uses the default time zone and locale. A fresh formatter per call means no SimpleDateFormat
     * is shared between threads.
     */
    public static String formatDate(long date) {
    	SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
    	return f.format(new Date(date));
    }
    
    public static String formatDate(long millis, String format) {
        SimpleDateFormat f = new SimpleDateFormat(format);
        return f.format(new Date(millis));
    }
    
    /**
	 * 字符串长度超过maxLength时，截取前maxLength-1个字符并在尾部添加...
	 * 
	 * @param str
	 * @param maxLength
	 * @return
	 */
	public static String ellipsize(String str, int maxLength)  {
	    // Null and empty input come back unchanged. Otherwise the result is maxLength+2
	    // characters: "abcdefgh" with 5 gives "abcd...".
	    if (TextUtils.isEmpty(str) || str.length() <= maxLength) {
	        return str;
	    }
	    return str.substring(0,maxLength-1)+"...";
	}
    
    /**
     * A null or empty entry becomes "0" when zero is true, else "". Example: "{0} of {1}" with
     * zero=true and data "3", null gives "3 of 0". Placeholders beyond data.length stay in place.
     */
    public static String replacePlaceholders(String template, boolean zero, String... data){
        if(data==null||data.length==0)return template;
        String emptyValue="";
        if(zero){
            emptyValue="0";
        }
        for(int i=0;i<data.length;i++){
            template=template.replace("{"+i+"}",TextUtils.isEmpty(data[i])?emptyValue:data[i]);
        }
        return template;
    }

    public static String replacePlaceholders(String template,String... data) {
        return replacePlaceholders(template, false, data);
    }

    public static void saveCompressedBitmap(InputStream is,String targetPath){
    	try {  
            Bitmap img=BitmapFactory.decodeStream(is);
            is.close();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();  
            int quality = 100;  
            int maxSize=500;//KB
            img.compress(Bitmap.CompressFormat.JPEG, quality, baos);  
            //压缩后仍大于500KB时，每次把质量降低10（不低于10）重新压缩
            while ( (baos.toByteArray().length / 1024) > maxSize) {  
                if(quality<=10)break;
                quality -= 10;
            	baos.reset();//清空baos
                img.compress(Bitmap.CompressFormat.JPEG, quality, baos);//按quality%的质量压缩，数据存放到baos中
            }
            // Recycling before the write is possible because the JPEG bytes already sit in baos.
            if (img != null && !img.isRecycled()) {
                img.recycle();
                System.gc();
            }
            try (FileOutputStream fos=new FileOutputStream(targetPath)) {
                baos.writeTo(fos);
            }
        } catch (Exception e) {  
            e.printStackTrace();  
        }  
    }
    
    public static void log(String msg){
    	log("Open-x",msg);
    }
    
    public static void log(String tag,String msg){
    	log(tag, msg, false);
    }
    
    /**
     * strict logs whatever debug is, and null messages are logged as "(null)".
     */
    public static void log(String tag,String msg,boolean strict){
    	if(strict){
    		Log.v(tag, msg==null?"(null)":msg);
    	}else if(debug){
    		Log.v(tag, msg==null?"(null)":msg);
    	}
    }
    
    public static byte[] bitmapToPngBytes(Bitmap bitmap){
		ByteArrayOutputStream byteArray = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value 100 does not change the output.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArray);
		return byteArray.toByteArray();
    }
    
    public static String padTwoDigits(long s){
    	// Only 0 to 9 gain a leading zero: 5 gives "05", while 12 and -3 stay as they are.
    	return s<10&&s>=0?"0"+s:""+s;
    }
    
    public static void installApk(Context context,String apkPath){
    	File apkfile = new File(apkPath);  
        // Returns silently when the file is missing.
        if (!apkfile.exists()) {  
            return;  
        }  
        Uri uri = Uri.fromFile(new File(apkPath));  
  
        Intent intent = new Intent(Intent.ACTION_VIEW);  
        intent.setDataAndType(uri, "application/vnd.android.package-archive");  
        // NEW_TASK lets the installer screen start from a non-Activity context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
        context.startActivity(intent);  
    }

    public static void compressImageFile(String filePath,String targetPath){
    	try {
			// The stream opened here is closed inside saveCompressedBitmap after decoding, and a
			// missing source file is caught and printed.
			saveCompressedBitmap(new FileInputStream(filePath),targetPath);
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    /**
     * 签名的md5值与已知值不一致（或取不到包信息）时返回true，debug时返回false
     */
    public static boolean verifySignature(Context context) {
    	if(debug){
    		return false;
    	}else{
    		String realPkgName = context.getPackageName();
    		try {
				//通过包名获取签名
				Signature signature = context.getPackageManager().getPackageInfo(realPkgName,
				PackageManager.GET_SIGNATURES).signatures[0];
				// Only the first signature is used. Its character form is passed to Md5Util.md5
				// and compared case-insensitively with the stored value.
				char[] c=signature.toChars();
				//获取签名的md5值
				String md5= Md5Util.md5(new String(c));
				// strict=true makes this print even when debug is off.
				log("md5",md5,true);
				//与已知的md5值比较，一致时返回false
				return !"4b09f9d069419ae46f4b979bff8e009f".equalsIgnoreCase(md5);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
    	}
    	
		return true;
	}
    
    public static boolean isValidUsername(String username){
       // Accepts 6 to 20 ASCII letters or digits.
       return debug?false:matchesRegex("^([a-zA-Z0-9]){6,20}$", username);
    }
    
    public static boolean isValidPassword(String password){
        // Rejects a password if any character falls in U+4E00 to U+9FA5. Spaces, symbols and other
        // scripts are allowed.
        if(password.length()<6||password.length()>20)return false;
        char[] chars=password.toCharArray();
        for(char c:chars){
            if(matchesRegex("[\\u4e00-\\u9fa5]", String.valueOf(c)))return false;
        }
        return true;
    }
    
    /**
     * Compiles the pattern on every call. matches() must cover the whole input, so callers' ^ and
     * $ anchors add nothing.
     */
    private static boolean matchesRegex(String regex,String src){
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(src);
        return matcher.matches();
    }
    
    public static boolean isValidPhone(String phone){
        return matchesRegex("^1[0-9]{10}$", phone);
    }
    
    public static boolean isValidIdCard(String code){
    	// Only the shape is checked: 15 digits, 18 digits, or 17 digits then X or x. No check
    	// digit or date is validated.
    	boolean matched= code.matches("[0-9]{17}X")||code.matches("[0-9]{17}x")||code.matches("[0-9]{15}")||code.matches("[0-9]{18}");
    	if(!matched)return false;
    	return true;
    }
    
    /**
     * Round-trips through yyyy-MM-dd to zero-pad, so "2020-1-5" becomes "2020-01-05". The
     * formatter is lenient, so "2020-13-01" becomes "2021-01-01". Unparseable text is returned
     * unchanged, and null or empty input gives "".
     */
    public static String normalizeDate(String date){
        if(TextUtils.isEmpty(date))return "";
        SimpleDateFormat f=new SimpleDateFormat("yyyy-MM-dd");
        try {
        	date=f.format(f.parse(date));
        } catch (ParseException e) {
        	e.printStackTrace();
        }
        return date;
    }
    
    /**
     * Expects yyyy-MM-dd HH:mm:ss in the default time zone and returns null when parsing fails.
     */
    public static Date parseDateTime(String date){
        SimpleDateFormat f=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            return f.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return null;
	}
}
