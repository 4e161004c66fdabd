/*
 * Stores string settings in one shared PrefsStore, with both the key and the value replaced by the
 * hex form of their DES encryption, so a key is found again by encrypting it the same way. Reads
 * go through a reader that is released in finally, while writes and removals go through an editor
 * that is committed. The store is created lazily on first use and then reused, though
 * getInternalData can bypass it with a fresh PrefsStore.
 */
package com.nornenex.ezhouxing.util;

import android.content.Context;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;

public class DataStore {

    /**
     * Key names that callers pass as the key argument; they are encrypted like any other key
     * before use.
     */
    public static String switchDownloadTip = "SWITCH_TYPE_DOWNLOAD_TIP";
    public static String switchContent = "SWITCH_TYPE_CONTENT";
    public static String switchUpdate = "SWITCH_TYPE_UPDATE";
    public static String switchAutoDel = "SWITCH_TYPE_AUTO_DEL";

    private static PrefsStore prefs = null;

    /**
     * Builds the PrefsStore from the first context passed in and returns that same instance
     * afterwards, whatever context later calls give.
     */
    public static PrefsStore getInternalPrefs(Context context){
       if (prefs == null){
           prefs = new PrefsStore(context);
       }
        CommonUtils.log("DataStore", "getInternalPrefs=" + context + ", store=" + prefs);
        return prefs;
    }

    public static String getInternalData(Context context, String key){
        return getInternalData(context, key, false);
    }

    /**
     * Returns "" when context is null, key is empty or no value is stored, and the decrypted text
     * otherwise. result stays null if encryption, lookup or decryption throws, and decryptToString
     * itself yields null on a failed decryption. With direct set, a new PrefsStore is built for
     * this call instead of the shared one.
     */
    public static String getInternalData(Context context, String key, boolean direct){
        CommonUtils.log("DataStore", "getInternalData=" + context + "" + key);
        String result = null;
        PrefsStore.PrefsReader reader = null;
        if (context != null && !TextUtils.isEmpty(key)){
            if (direct){
                reader = new PrefsStore(context).read();
            }else {
                reader = getInternalPrefs(context).read();
            }

            try{
                String keyS = DesCipherUtil.encryptToHex(key.getBytes("UTF-8"));
                String value = reader.getString(keyS, null);
                CommonUtils.log("DataStore", "getInternalData=" + context + ",key|result=" + keyS + "|" + value);
                if (TextUtils.isEmpty(value)){
                    result = "";
                }else {
                    result = DesCipherUtil.decryptToString(DesCipherUtil.fromHex(value));
                }
            } catch (Exception e){
                e.printStackTrace();
            } finally {
                // Pairs with read() so the reader is released on every path, including when
                // decoding threw.
                reader.unlockRead();
                reader = null;
            }
        }else {
            result = "";
        }

        return result;
    }

    public static void setInternalData(Context context, String key, String value){
        try{
            CommonUtils.log("DataStore", "setInternalData.context=" + context + "" + key);
            // A null or empty value is skipped rather than stored, so clearing a setting needs
            // removeInternalData.
            if (context != null && !TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)){
                String keyS = DesCipherUtil.encryptToHex(key.getBytes("UTF-8"));
                String valueS = DesCipherUtil.encryptToHex(value.getBytes("UTF-8"));
                CommonUtils.log("DataStore", "setInternalData.context=" + context + ",key|value=" + keyS + "|" + valueS);
                PrefsStore.PrefsEditor editor = getInternalPrefs(context).edit();
                editor.putString(keyS, valueS);
                editor.commit();
            }

        } catch (Exception e){
            e.printStackTrace();
        }
    }

    public static void removeInternalData(Context context, String key){
        if (context != null && !TextUtils.isEmpty(key)){
            PrefsStore.PrefsEditor editor =  getInternalPrefs(context).edit();
            String keyS = null;
            try{
                keyS = DesCipherUtil.encryptToHex(key.getBytes("UTF-8"));
                CommonUtils.log("DataStore", "removeInternalData.key=" + keyS);
                editor.remove(keyS);

            } catch (UnsupportedEncodingException e){
                e.printStackTrace();
            } catch (Exception e){
                e.printStackTrace();
            } finally {
                // Runs in finally, so the editor is committed even when encrypting the key threw
                // and nothing was removed.
                editor.commit();
            }
        }
    }
}
