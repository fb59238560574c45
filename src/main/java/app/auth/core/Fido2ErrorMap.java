/*
 * Maps a vendor label and a numeric FIDO2 error code to an error name. lookupError scans every
 * entry and returns the name for an exact match, falling back to the name stored under
 * ("common-fido2", -1).
 */
package app.auth.core;

import android.util.Pair;

import java.util.HashMap;
import java.util.Map;

public class Fido2ErrorMap {
    /**
     * The initializer block fills the map once, when the class loads; keys match by the brand
     * string and the code value, so a brand label must be spelled exactly as stored here.
     */
    public static Map<Pair<String, Integer>, String> errorMessages =new HashMap<Pair<String, Integer>, String>() {
        {
            put(Pair.create("common-fido2", -1), "UNKONWN_ERR");

            //华为错误码映射
            put(Pair.create("huawei-fido2",  9), "NOT_SUPPORTED_ERR");
            put(Pair.create("huawei-fido2", 11), "INVALID_STATE_ERR");
            put(Pair.create("huawei-fido2", 18), "SECURITY_ERR");
            put(Pair.create("huawei-fido2", 20), "ABORT_ERR");
            put(Pair.create("huawei-fido2", 23), "TIMEOUT_ERR");
            put(Pair.create("huawei-fido2", 27), "ENCODING_ERR");
            put(Pair.create("huawei-fido2", 28), "UNKNOWN_ERR");
            put(Pair.create("huawei-fido2", 29), "CONSTRAINT_ERR");
            put(Pair.create("huawei-fido2", 30), "DATA_ERR");
            put(Pair.create("huawei-fido2", 35), "NOT_ALLOWED_ERR");
            put(Pair.create("huawei-fido2", 1003), "HMS_FRAMEWORK_ERR");
            put(Pair.create("huawei-fido2", 36), "NO_PLATFORM_AUTHENTICATOR");

            //OPPO错误码映射
            put(Pair.create("oppo", 500), "SDK_ERROR");
            put(Pair.create("oppo", 501), "NO_SUPPORT");
            put(Pair.create("oppo", 502), "TIMEOUT");
            put(Pair.create("oppo", 503), "USER_CANCEL");
            put(Pair.create("oppo", 505), "ERROR_REQUEST_CONVERT");
            put(Pair.create("oppo", 506), "ERROR_REQUEST_PARAMETER");
            put(Pair.create("oppo", 507), "ERROR_RESPONSE_FIDO2");
            put(Pair.create("oppo", 508), "ERROR_RESPONSE_PARSE");
            put(Pair.create("oppo", 509), "REPEAT_REGISTRATION");
            put(Pair.create("oppo", 510), "NOT_REGISTERED");
        }
    };

    public static String lookupError(String brand, int code){

        //没查找到的时候，使用通用的缺省结构
        String defaultValue = "";
        // Scans entries instead of calling get(); the fallback is recorded whenever it is met
        // because HashMap iteration order is unspecified.
        for(Map.Entry<Pair<String, Integer>, String> it: errorMessages.entrySet()){
            // The Integer key is unboxed here, so codes compare by value.
            if(it.getKey().first.equals(brand) && it.getKey().second == code) {
                return it.getValue();
            } else if(it.getKey().first.equals("common-fido2") && it.getKey().second == -1){
                defaultValue = it.getValue();
            }
        }

        // An unknown pair such as ("oppo", 504) returns "UNKONWN_ERR"; if the fallback entry were
        // removed from the map, the result would be the empty string.
        return defaultValue;
    }


}
