/*
 * Refund request for SmartVista processing: it adds a transaction id to the common refund request
 * and carries it in an Android Bundle under the key transaction_id_cft, the same key the CFT
 * request uses, after the base fields.
 */
package ru.galtatra.opensdk.smartvista;

import android.os.Bundle;

import ru.galtatra.opensdk.IntentUtil;
import ru.galtatra.opensdk.RefundMsg;

/**
 * Класс сообщений для возврата операции (рефанд) для процессинга SmartVista.
 */
public class RefundSmartvistaMsg {

    public static class Request extends RefundMsg.Request {
        private String transactionId;

        public Request() {

        }

        public Request(Bundle accum) {
            super();
            fromBundle(accum);
        }

        @Override
        public String getTransactionId() {
            return transactionId;
        }

        @Override
        public void setTransactionId(String transactionId) {
            this.transactionId = transactionId;
        }

        @Override
        protected void fromBundle(Bundle accum) {
            super.fromBundle(accum);
            // This reads the same key that toBundle writes, so the id survives a round trip
            // through toBundle and Request(Bundle).
            this.transactionId = IntentUtil.getStringExtra(accum,"transaction_id_cft");
        }

        @Override
        public Bundle toBundle(Bundle accum) {
            Bundle result = super.toBundle(accum);
            result.putString("transaction_id_cft",transactionId);
            return result;
        }

        @Override
        public String toLog() {
            // String concatenation logs a null id as the text null.
            return super.toLog() +
            "\nTransaction Id = " + this.transactionId;
        }
    }

}
