/*
 * Turns network and robot failures into user-facing text. Both message builders first check
 * connectivity with isNetworkAvailable, then pick a string resource name from either the Volley
 * error type or an error code. They resolve that name through getLocalizedString, which fills in
 * the remote nickname, and in debug mode append the raw cause (describeError output or the code).
 * mapRobotErrorCode turns robot state names into codes that getErrorMessages understands, and
 * getStatusCode supplies the HTTP status that describeError prints. All methods are static and no
 * state is kept.
 */
package com.misalor.streaming.errors;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.VolleyError;
import com.misalor.streaming.config.AppConfig;
import com.misalor.streaming.prefs.AppPrefs;
import com.misalor.streaming.util.AppUtils;

public class ErrorMessageUtils {
    /**
     * Builds a one-line diagnostic from an optional bracketed tag, the error's class name and the
     * HTTP status when there is one. For example, tag "login" and a ServerError with status 500
     * give "[login] : ServerError (500)"; a null or empty tag with an error that has no response
     * gives just "ServerError". volleyError must not be null.
     */
    public static String describeError(String str, VolleyError volleyError) {
        StringBuilder sb = new StringBuilder();
        if (!TextUtils.isEmpty(str)) {
            sb.append("[" + str + "] : ");
        }
        sb.append(volleyError.getClass().getSimpleName());
        int statusCode = getStatusCode(volleyError);
        if (statusCode != 0) {
            sb.append(" (");
            sb.append(statusCode);
            sb.append(")");
        }
        return sb.toString();
    }

    // Maps a robot error state name to the error code used by getErrorMessages.
    public static String mapRobotErrorCode(String error) {
        // A null or unrecognised name falls through to "7530", which getErrorMessages shows as an
        // unknown error; DUSTBIN_FULL and CLIFT are passed on by name.
        return "ROBOT_LIFT".equals(error) ? "7531" : "AGITATOR_STUCK".equals(error) ? "7502" : "SUCTION_STUCK".equals(error) ? "7503" : "DUSTBIN_OFF".equals(error) ? "7504" : "DUSTBIN_FULL".equals(error) ? "DUSTBIN_FULL" : "BATTERY_MOVELESS".equals(error) ? "7505" : "ROBOT_STUCK".equals(error) ? "7506" : "WHEELLEFT_STUCK".equals(error) ? "7507" : "WHEELRIGHT_STUCK".equals(error) ? "7508" : "WHEEL_ENCODERERR".equals(error) ? "7509" : "CLIFT".equals(error) ? "CLIFT" : "SUCTION_FILTER".equals(error) ? "7535" : "7530";
    }

    @SuppressLint("StringFormatInvalid")
    public static String[] getConnectionErrorMessages(Context context, VolleyError volleyError) {
        if (context == null) {
            return null;
        }
        String[] strArr = new String[2];
        strArr[0] = "";
        // The offline case returns before the debug suffix, so no error details are appended
        // there.
        if (!isNetworkAvailable(context)) {
            strArr[1] = getLocalizedString(context, "RK_UX30_POPUP_CANNOT_CONNECT_NETWORK");
            return strArr;
        }
        // NoConnectionError shares the offline message; every other error type gets the retry
        // message.
        if (volleyError instanceof NoConnectionError) {
            strArr[1] = getLocalizedString(context, "RK_UX30_POPUP_CANNOT_CONNECT_NETWORK");
        } else {
            // If the lookup throws, slot 1 stays null.
            try {
                strArr[1] = getLocalizedString(context, "rk_term_connection_fail_and_retry_s");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (AppConfig.getInstance().debugMode) {
            StringBuilder sb = new StringBuilder();
            sb.append(strArr[1]);
            // describeError output is appended with no separator, so the message text runs
            // straight into, for example, "TimeoutError".
            sb.append(describeError(null, volleyError));
            strArr[1] = sb.toString();
        }
        return strArr;
    }

    @SuppressLint("StringFormatInvalid")
    public static String[] getErrorMessages(Context context, String str) {
        if (context == null) {
            return null;
        }
        String[] strArr = new String[2];
        // The offline case uses a different resource from getConnectionErrorMessages and also
        // skips the debug suffix.
        if (!isNetworkAvailable(context)) {
            strArr[1] = getLocalizedString(context, "rk_term_network_unstable_check_network_s");
            return strArr;
        }
        // Several codes share one message: 7501, 7531 and 7545 all show the move error, 7502 and
        // 7509 the brush error, and 7506 and 7532 the block error.
        if ("0111".equals(str)) {
            strArr[1] = getLocalizedString(context, "RK_UX30_POPUP_CANNOT_CONNECT_PRODUCT");
        } else if ("7501".equals(str)) {
            strArr[1] = getLocalizedString(context, "RK_INDIC_ERROR_MOVEERROR_S");
        } else if ("7502".equals(str)) {
            strArr[1] = getLocalizedString(context, "RK_INDIC_ERROR_BRUSHERROR_S");
        } else if ("7503".equals(str)) {
            strArr[1] = getLocalizedString(context, "RK_INDIC_ERROR_MOTORERROR_S");
        } else if ("7504".equals(str)) {
            strArr[1] = getLocalizedString(context, "RK_INDIC_ERROR_NOBASKETERROR_S");
        } else if ("7505".equals(str)) {
            strArr[1] = getLocalizedString(context, "RK_INDIC_ERROR_NOBATTERYERROR_S");
        } else if ("7506".equals(str)) {
            strArr[1] = getLocalizedString(context, "RK_INDIC_ERROR_BLOCKERROR_S");
        } else if ("7507".equals(str)) {
            strArr[1] = getLocalizedString(context, "RK_INDIC_ERROR_LEFTWHEELERROR_S");
        } else if ("7508".equals(str)) {
            strArr[1] = getLocalizedString(context, "RK_INDIC_ERROR_RIGHTWHEELERROR_S");
        } else if ("7509".equals(str)) {
            strArr[1] = getLocalizedString(context, "RK_INDIC_ERROR_BRUSHERROR_S");
        } else if ("7510".equals(str)) {
            strArr[1] = getLocalizedString(context, "RK_INDIC_ERROR_WATERMOPERROR_S");
        } else if ("7511".equals(str)) {
            strArr[1] = getLocalizedString(context, "RK_POP_MOVE_HOME_AND_RETRY_S");
        } else if ("7512".equals(str)) {
            strArr[1] = getLocalizedString(context, "RK_UX30_RK_POP_CANNOT_OPERATE_LOW_BATTERY");
        } else if ("7513".equals(str)) {
            strArr[1] = getLocalizedString(context, "RK_POP_CANNOT_OPERATE_OTHER_FUNCTION_NICKNAME_S");
        } else if ("7514".equals(str)) {
            strArr[1] = getLocalizedString(context, "RK_POP_POWEROFF_CHARGE_S");
        } else if ("7515".equals(str)) {
            strArr[1] = getLocalizedString(context, "RK_UX30_POP_FUNCTION_CANCELED_BY_OUTTER_CMD_S");
        } else if ("7521".equals(str)) {
            strArr[1] = getLocalizedString(context, "RK_POP_ERROR_SDS_MOMPLATE_S");
        } else if ("7522".equals(str)) {
            strArr[1] = getLocalizedString(context, "RK_POP_CAMERA_INACTIVE_INDIC_REMOTE_CONTROL_S");
        } else if ("7523".equals(str)) {
            strArr[1] = getLocalizedString(context, "RK_UX30_POP_NOT_SET_HOMEGUARD_POS_DES");
        } else if ("7530".equals(str)) {
            strArr[1] = getLocalizedString(context, "RK_INDIC_ERROR_UNKNOWNERROR_S");
        } else if ("7531".equals(str)) {
            strArr[1] = getLocalizedString(context, "RK_INDIC_ERROR_MOVEERROR_S");
        } else if ("7532".equals(str)) {
            strArr[1] = getLocalizedString(context, "RK_INDIC_ERROR_BLOCKERROR_S");
        } else if ("7533".equals(str)) {
            strArr[1] = getLocalizedString(context, "RK_INDIC_ERROR_BUMPER_STUCK_UI20_S");
        } else if ("7534".equals(str)) {
            strArr[1] = getLocalizedString(context, "RK_INDIC_ERROR_OPENBASKETERROR_S");
        } else if ("7535".equals(str)) {
            strArr[1] = getLocalizedString(context, "RK_INDIC_ERROR_SUCTIONBLOCKEDERROR_S");
        } else if ("7541".equals(str)) {
            strArr[1] = getLocalizedString(context, "RK_INDIC_ERROR_MOPLEFT_STUCK_S");
        } else if ("7542".equals(str)) {
            strArr[1] = getLocalizedString(context, "RK_INDIC_ERROR_MOPRIGHT_STUCK_S");
        } else if ("7544".equals(str)) {
            strArr[1] = getLocalizedString(context, "RK_INDIC_ERROR_MOPOVERLOAD_S");
        } else if ("7545".equals(str)) {
            strArr[1] = getLocalizedString(context, "RK_INDIC_ERROR_MOVEERROR_S");
        } else if ("7546".equals(str)) {
            strArr[1] = getLocalizedString(context, "RK_INDIC_ERROR_ROBOT_SLIP_S");
        } else if ("7547".equals(str)) {
            strArr[1] = getLocalizedString(context, "RK_INDIC_ERROR_WATERPUMP_ERR_S");
        } else if ("7548".equals(str)) {
            strArr[1] = getLocalizedString(context, "RK_UX30_NDIC_ERROR_MOP_UNATTACHED_ERR_S");
        } else if ("7549".equals(str)) {
            strArr[1] = getLocalizedString(context, "RK_INDIC_ERROR_WATERLACK_ERR_S");
        } else if ("7550".equals(str)) {
            strArr[1] = getLocalizedString(context, "RK_INDIC_ERROR_MOPENCODER_S");
        } else if ("error_streaming".equals(str)) {
            strArr[1] = getLocalizedString(context, "RK_UX30_POP_STREAMING_ERROR");
        } else if ("error_streaming_timeout".equals(str)) {
            strArr[1] = getLocalizedString(context, "RK_UX30_POP_LOADING_VIDEO_FAIL");
        } else if ("error_camerastart_7513".equals(str)) {
            strArr[1] = getLocalizedString(context, "rk_pop_using_other_user_and_retry_later_s");
        } else if ("DUSTBIN_FULL".equals(str)) {
            strArr[1] = getLocalizedString(context, "RK_INDIC_ERROR_FULLBASKETERROR_S");
        } else if ("CLIFT".equals(str)) {
            strArr[1] = getLocalizedString(context, "RK_INDIC_ERROR_CLIFFERROR_S");
        } else {
            // Unmatched codes, null included, get the generic retry message; a failed lookup
            // leaves slot 1 null.
            try {
                strArr[1] = getLocalizedString(context, "rk_term_connection_fail_and_retry_s");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (AppConfig.getInstance().debugMode) {
            // In debug mode the code follows the message: code 7502 yields the brush message
            // followed by " (7502)".
            strArr[1] = strArr[1] + " (" + str + ")";
        }
        return strArr;
    }

    /**
     * Looks up the string resource by name and formats it with the remote nickname, so a %s
     * placeholder becomes that name. Strings without placeholders come back unchanged because
     * String.format ignores surplus arguments. If formatting throws, for instance on a specifier
     * that does not accept a string, the unformatted resource is returned. An exception from that
     * second lookup is not caught here, which is why the callers wrap their calls in try.
     */
    public static String getLocalizedString(Context context, String str) {
        try {
            return String.format(AppUtils.getStringByName(context, str), AppPrefs.getInstance().getRemoteNickName());
        } catch (Exception e) {
            e.printStackTrace();
            return AppUtils.getStringByName(context, str);
        }
    }

    public static int getStatusCode(VolleyError volleyError) {
        // Returns 0 when the error carries no NetworkResponse, and describeError treats 0 as
        // having no status.
        NetworkResponse networkResponse = volleyError.networkResponse;
        return networkResponse != null ? networkResponse.statusCode : 0;
    }

    public static boolean isNetworkAvailable(Context context) {
        try {
            // "connectivity" is the ConnectivityManager service name. A network that is still
            // connecting also counts as available.
            NetworkInfo activeNetworkInfo = ((ConnectivityManager) context.getSystemService("connectivity")).getActiveNetworkInfo();
            if (activeNetworkInfo == null || !activeNetworkInfo.isConnectedOrConnecting()) {
                return false;
            }
            return true;
        } catch (Exception unused) {
            return false;
        }
    }
}
