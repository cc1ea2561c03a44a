package ru.galtatra.opensdk;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * The way to reach one installed terminal app: the action and URI of the intent that starts it,
 * and its package.
 */
public class Protocol {
    static final String ACTION = "ru.galtatra.opensdk.action.TRANSACTION";
    static final Uri URI = Uri.parse("opensdk://transaction");

    private final String packageName;

    private Protocol(String packageName) {
        this.packageName = packageName;
    }

    /**
     * Lists the installed apps that take the transaction intent, in the order the package
     * manager reports them.
     */
    public static List<Protocol> getAvailableProtocols(Context context) {
        List<Protocol> protocols = new ArrayList<>();
        List<ResolveInfo> apps = context.getPackageManager()
                .queryIntentActivities(new Intent(ACTION, URI), 0);
        for (ResolveInfo app : apps) {
            protocols.add(new Protocol(app.activityInfo.packageName));
        }
        return protocols;
    }

    public String getAction() {
        return ACTION;
    }

    public Uri getURI() {
        return URI;
    }

    public String getPackageName() {
        return packageName;
    }
}
