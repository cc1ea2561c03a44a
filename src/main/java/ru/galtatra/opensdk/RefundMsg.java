package ru.galtatra.opensdk;

import android.os.Bundle;

/**
 * Класс с сообщениями для возврата (рефанд) операции и получения результата по операции.
 * The request carries the fields of a cancel plus the transaction id; the processing variants
 * (cft, compass, smartvista) keep the id under their own keys.
 */
public class RefundMsg {

    private RefundMsg() {
    }

    public static class Request extends CancelMsg.Request {
        private String transactionId;

        public Request() {
        }

        Request(Bundle bundle) {
            fromBundle(bundle);
        }

        @Override
        protected void fromBundle(Bundle bundle) {
            super.fromBundle(bundle);
            transactionId = IntentUtil.getStringExtra(bundle, "transaction_id");
        }

        @Override
        public Bundle toBundle(Bundle bundle) {
            super.toBundle(bundle);
            bundle.putString("transaction_id", transactionId);
            return bundle;
        }

        public String getTransactionId() {
            return transactionId;
        }

        public void setTransactionId(String transactionId) {
            this.transactionId = transactionId;
        }

        @Override
        protected int getType() {
            return 4;
        }
    }

    public static class Response extends TransResponse {

        public Response() {
        }

        Response(Bundle bundle) {
            fromBundle(bundle);
        }

        @Override
        protected boolean checkArgs() {
            return true;
        }

        @Override
        protected int getType() {
            return 4;
        }
    }
}
