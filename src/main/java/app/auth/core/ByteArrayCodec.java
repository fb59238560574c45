/*
 * Turns web-view data into byte arrays: decodeBase64 reads URL-safe base64 without padding or line
 * breaks, and jsonToBytes reads a JSON object whose keys "0", "1", ... each hold one byte value.
 * Both return null instead of throwing when the input can't be converted.
 */
package app.auth.core;

import android.util.Base64;
import android.util.Log;

import org.json.JSONObject;

/*
base64解码为byte数组，json格式转换为byte数组
 */
public class ByteArrayCodec {
    public static byte[]decodeBase64(String base64Data){
        // An empty string gives null, as does malformed base64 caught below.
        if(base64Data.isEmpty()){
            return null;
        }
        byte[] baseData = null;
        try {
            baseData = Base64.decode(base64Data, Base64.URL_SAFE|Base64.NO_WRAP| Base64.NO_PADDING);
        }catch (IllegalArgumentException e){
            return null;
        }
        return baseData;
    }

    public static byte[] jsonToBytes(String json) {

        JSONObject input = null;
        try {
            input = new JSONObject(json);
        } catch (Exception e) {
            Log.e("", "converjson2array error, msg =" + e.getMessage());
            return null;
        }

        int max_len = 1000;
        // 计算Json转换成字节数组的实际长度
        int len = -1;
        // Counts consecutive keys starting at "0" and stops at the first gap, so {"0":1,"2":3}
        // yields a length of 1 and the "2" entry is ignored.
        for (int i = 0; i < max_len; ++i) {
            String key = String.valueOf(i);
            if (input.has(key)) {
                len = i;
            } else {
                break;
            }
        }
        // Json字节数组的下标是从0开始的
        len += 1;
        // If keys "0" through "999" are all present, the input is rejected as too long.
        if (len == max_len) {
            return null;
        }

        byte[] buf = new byte[len];
        // 逐个读取每个下标对应的字节
        for (int j = 0; j < len; ++j) {
            String key = String.valueOf(j);
            Log.i("", "key =" + key);
            try {
                if (input.has(key)) {
                    // The cast keeps only the low 8 bits, so 200 becomes -56; a value that isn't a
                    // number throws and the whole result is null.
                    buf[j] = (byte) input.getInt(key);
                }
            } catch (Exception e) {
                Log.e("", "converjson2array error, msg =" + e.getMessage());
                return null;
            }
        }

        return  buf;
    }


}
