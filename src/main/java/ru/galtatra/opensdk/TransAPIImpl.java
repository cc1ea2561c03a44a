/*
 * Launches the terminal app through the first available protocol as an activity-for-result call,
 * then turns the returned intent into a typed response. doTrans starts the exchange. The calling
 * Activity must pass its onActivityResult arguments to onResult, which only handles request code
 * 100 with non-null data. The reply's command_type extra chooses which Response class parses the
 * extras, and an unknown type yields null.
 */
package ru.galtatra.opensdk;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.util.List;

class TransAPIImpl implements ITransAPI {
    /**
     * The same Activity looks up protocols, launches the intent and receives the result, so it is
     * the one that must forward results to onResult.
     */
    private final Activity mActivity;

    TransAPIImpl(Activity activity) {
        mActivity = activity;
    }

    @Override
    public boolean doTrans(BaseRequest req) {

        // If no protocol is found, nothing is launched and false is returned before the request's
        // arguments are checked.
        List<Protocol> protocols = Protocol.getAvailableProtocols(mActivity);
        if (protocols.isEmpty()) {
            Log.e("EDC API", "doTrans: no protocols found");
            return false;
        }
        // A false return from either check means no activity was started and no result will
        // arrive.
        if (!req.checkArgs()) {
            Log.e("EDC API", "checkArgs fail");
            return false;
        }

        // When several protocols are available, only the first one in the list is used.
        Uri uri = protocols.get(0).getURI();
        Intent intent = new Intent(protocols.get(0).getAction(), uri);
        intent.setData(uri);
        // The request's own fields go first, so the sdk_version and app_package extras put
        // afterwards replace any request entries with the same keys.
        intent.putExtras(req.toBundle(new Bundle()));
        intent.putExtra("sdk_version", 1);
        intent.putExtra("app_package", mActivity.getPackageName());
        // Request code 100 must equal the value tested in onResult, or every reply is ignored.
        // Returning true only means the launch was issued, not that the transaction succeeded.
        mActivity.startActivityForResult(intent, 100);
        return true;
    }

    @Override
    public BaseResponse onResult(int requestCode, int resultCode, Intent data) {
        // Results with any other request code, or with no data intent, give null, the same value
        // as an unrecognised command type.
        if (requestCode == 100 && data != null) {
            return handleResponse(data);
        }
        return null;
    }

    // Builds the response object matching the command type returned by the terminal app
    private BaseResponse handleResponse(Intent data) {
        // A missing command_type reads as 0, and no case handles 0, so the default returns null.
        final int type = data.getIntExtra("command_type", 0);
        // Each case must equal the getType() of the message it builds. For example,
        // SoftwareInfoMsg returns 76 and is matched by case 76.
        switch (type) {
            case 1:
                return new PreAuthMsg.Response(data.getExtras());
            case 2:
                return new SaleMsg.Response(data.getExtras());
            case 3:
                return new CancelMsg.Response(data.getExtras());
            case 4:
                return new RefundMsg.Response(data.getExtras());
            case 5:
                return new SettleMsg.Response(data.getExtras());
            case 6:
                return new CloseDayMsg.Response(data.getExtras());
            case 7:
                return new CancelLastTransactionMsg.Response(data.getExtras());
            case 99:
                return new ReadCardMsg.Response(data.getExtras());
            case 76:
                return new SoftwareInfoMsg.Response(data.getExtras());
            case 15:
                return new IncAuthMsg.Response(data.getExtras());
            case 16:
                return new CompletionMsg.Response(data.getExtras());
            case 13:
                return new SBPRequestQRCodeMsg.Response(data.getExtras());
            case 19:
                return new ShowQrCodeMsg.Response(data.getExtras());
            case 73:
                return new SaleCashBackMsg.Response(data.getExtras());
            case 12:
                return new SBPRefundMsg.Response(data.getExtras());
            case 11:
                return new SBPSaleMsg.Response(data.getExtras());
            case 14:
                return new SBPShowQRCodeMsg.Response(data.getExtras());
            case 68:
                return new UploadLogsMsg.Response(data.getExtras());
            case 69:
                return new SaUpdateMsg.Response(data.getExtras());
            case 64:
                return new ServiceMsg.Response(data.getExtras());
            case 71:
                return new PrintMsg.Response(data.getExtras());
            case 61:
                return new PrintTotalMsg.Response(data.getExtras());
            case 62:
                return new CheckConnectMsg.Response(data.getExtras());
            case 65:
                return new LogOn.Response(data.getExtras());
            case 66:
                return new LogOff.Response(data.getExtras());
            case 63:
                return new LoadKeyMsg.Response(data.getExtras());
            case 60:
                return new PrintTransMsg.Response(data.getExtras());
            case 67:
                return new KeyBindingMsg.Response(data.getExtras());
            case 9:
                return new CreditMsg.Response(data.getExtras());
            case 8:
                return new BalinqMsg.Response(data.getExtras());
            case 70:
                return new KeysInfoMsg.Response(data.getExtras());
            case 72:
                return new RequestTransactionStatusMsg.Response(data.getExtras());
            // Unknown codes return null rather than throwing, so callers cannot tell this apart
            // from an ignored result.
            default:
                return null;
        }
    }
}
