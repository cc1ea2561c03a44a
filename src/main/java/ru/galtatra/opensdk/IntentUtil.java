package ru.galtatra.opensdk;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Вспомогательный класс для корректного получения данных из стороннего приложения
 */
public class IntentUtil {

    private static final String TAG = "IntentUtil";

    private IntentUtil() {

    }

    /**
     * @param bundle пакет передаваемых данных
     * @param name   ид поля
     * @return String значения перемменных
     */
    public static String getStringExtra(Bundle bundle, String name) {
        // Stays null when the bundle is null, the key is absent or the read throws.
        String value = null;
        if (bundle != null) {
            try {
                value = bundle.getString(name);
            } catch (Exception e) {
                // The exception is logged and swallowed, and the caller only sees null.
                Log.e(TAG, "getStringExtra exception:" + e.getMessage());
            }
        }

        return value;
    }

    /**
     * @param bundle пакет передаваемых данных
     * @param name   ид поля
     * @return ArrayList<String> значения перемменных
     */
    public static ArrayList<String> getStringArrayListExtra(Bundle bundle,
                                                            String name) {
        ArrayList<String> value = null;
        if (bundle != null) {
            try {
                value = bundle.getStringArrayList(name);
            } catch (Exception e) {
                Log.e(TAG, "getStringExtra exception:" + e.getMessage());
            }
        }

        return value;
    }

    /**
     * @param bundle  пакет передаваемых данных
     * @param name    ид поля
     * @return int значения перемменных, -1 если значение отсутствует
     */
    public static int getIntExtra(Bundle bundle, String name) {
        // -1 is the shared "absent" value: it is returned for a null bundle, a missing key and a
        // failed read. A stored -1 cannot be told apart from no value.
        int value = -1;
        if (bundle != null) {
            try {
                value = bundle.getInt(name, -1);
            } catch (Exception e) {
                Log.e(TAG, "getIntExtra exception:" + e.getMessage());
            }
        }

        return value;
    }

    /**
     * @param bundle  пакет передаваемых данных
     * @param name    ид поля
     * @return long значения перемменных, -1 если значение отсутствует
     */
    public static long getLongExtra(Bundle bundle, String name) {
        // As in getIntExtra, -1 stands for absent, null bundle or failed read, so amounts read
        // through this become -1 when not sent.
        long value = -1;
        if (bundle != null) {
            try {
                value = bundle.getLong(name, -1);
            } catch (Exception e) {
                Log.e(TAG, "getLongExtra exception:" + e.getMessage());
            }
        }
        return value;
    }

    /**
     * @param bundle пакет передаваемых данных
     * @param name   ид поля
     * @return byte[] значения перемменных
     */
    public static byte[] getByteArrayExtra(Bundle bundle, String name) {
        byte[] value = null;
        if (bundle != null) {
            try {
                value = bundle.getByteArray(name);
            } catch (Exception e) {
                Log.e(TAG, "getByteArrayExtra exception:" + e.getMessage());
            }
        }

        return value;
    }

    /**
     * @param bundle  пакет передаваемых данных
     * @param name    ид поля
     * @return boolean значения перемменных, false если значение отсутствует
     */
    public static boolean getBooleanExtra(Bundle bundle, String name) {
        // false is returned both for a stored false and for any missing value.
        boolean value = false;
        if (bundle != null) {
            try {
                value = bundle.getBoolean(name, false);
            } catch (Exception e) {
                Log.e(TAG, "getBooleanExtra exception:" + e.getMessage());
            }
        }
        return value;
    }

    /**
     * Returns null for a null bundle, a missing key or a failed read. The list is returned as
     * ArrayList<Bitmap> without checking its element types.
     */
    public static ArrayList<Bitmap> getParcelableArrayListExtra(Bundle bundle,
                                                                String name) {
        ArrayList<Bitmap> value = null;
        if (bundle != null) {
            try {
                // NOTE: Предполагается что в поле может лежать только Bitmap
                value = bundle.getParcelableArrayList(name);
            } catch (Exception e) {
                Log.e(TAG,
                        "getParcelableArrayListExtra exception:" + e.getMessage());
            }
        }
        return value;
    }

    public static boolean isBaseAppInstalled(Context context) {
        // True when getAvailableProtocols lists at least one protocol.
        List<Protocol> protocols = Protocol.getAvailableProtocols(context);
        return !protocols.isEmpty();
    }

    public static String getBaseAppInstalledName(Context context) {
        List<Protocol> protocols = Protocol.getAvailableProtocols(context);
        if (protocols.isEmpty()) {
            return null;
        }

        // Only the first listed protocol's package is reported.
        return protocols.get(0).getPackageName();
    }

    public static PackageInfo getBaseAppInstalledPackageInfo(Context context) {
        List<Protocol> protocols = Protocol.getAvailableProtocols(context);
        if (protocols.isEmpty()) {
            return null;
        }

        try {
            // Flags 0 ask for the basic PackageInfo only. If the package is not found, null is
            // returned, just as for an empty list.
            return context.getPackageManager().getPackageInfo(protocols.get(0).getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
