package ru.galtatra.opensdk;

import android.os.Bundle;

/**
 * Response of an operation that reaches the host: the result code and message, and the host's
 * transaction details. A missing result code reads as -1.
 */
public abstract class TransResponse extends BaseResponse {
    private int rspCode;
    private String rspMsg;
    private String authCode;
    private String refNo;
    private String transactionId;
    private String transHostTime;
    private String terminalId;
    private String responseHostCode;

    @Override
    protected void fromBundle(Bundle bundle) {
        super.fromBundle(bundle);
        rspCode = IntentUtil.getIntExtra(bundle, "response_code");
        rspMsg = IntentUtil.getStringExtra(bundle, "response_message");
        authCode = IntentUtil.getStringExtra(bundle, "response_auth_code");
        refNo = IntentUtil.getStringExtra(bundle, "response_ref_no");
        transactionId = IntentUtil.getStringExtra(bundle, "response_transaction_id");
        transHostTime = IntentUtil.getStringExtra(bundle, "response_trans_host_time");
        terminalId = IntentUtil.getStringExtra(bundle, "response_terminal_id");
        responseHostCode = IntentUtil.getStringExtra(bundle, "response_host_code");
    }

    @Override
    protected Bundle toBundle(Bundle bundle) {
        super.toBundle(bundle);
        bundle.putInt("response_code", rspCode);
        bundle.putString("response_message", rspMsg);
        bundle.putString("response_auth_code", authCode);
        bundle.putString("response_ref_no", refNo);
        bundle.putString("response_transaction_id", transactionId);
        bundle.putString("response_trans_host_time", transHostTime);
        bundle.putString("response_terminal_id", terminalId);
        bundle.putString("response_host_code", responseHostCode);
        return bundle;
    }

    /**
     * Код результата операции, 0 - успешно.
     */
    public int getRspCode() {
        return rspCode;
    }

    public String getRspMsg() {
        return rspMsg;
    }

    public String getAuthCode() {
        return authCode;
    }

    /**
     * RRN операции.
     */
    public String getRefNo() {
        return refNo;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public String getTransHostTime() {
        return transHostTime;
    }

    public String getTerminalId() {
        return terminalId;
    }

    public String getResponseHostCode() {
        return responseHostCode;
    }

    @Override
    public String toString() {
        return super.toString() + " " + rspCode + " " + rspMsg + " " + authCode + " " + refNo + " "
                + transactionId + " " + transHostTime + " " + terminalId + " " + responseHostCode;
    }

    @Override
    public String toLog() {
        return "Rsp Code: " + rspCode + "\nRsp Message: " + rspMsg + "\nAuth Code: " + authCode
                + "\nRef No: " + refNo + "\n" + super.toLog();
    }
}
