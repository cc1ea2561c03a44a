/*
 * Pairs a request with no fields of its own and a TransResponse subclass for command type 70, the
 * value MessageUtils.generateRequest matches to build this Request from intent extras.
 */
package ru.galtatra.opensdk;

import android.os.Bundle;

public class KeysInfoMsg {

    private KeysInfoMsg() {
    }

    public static class Request extends BaseRequest {

        public Request() {
        }

        Request(Bundle bundle) {
            fromBundle(bundle);
        }

        @Override
        public boolean checkArgs() {
            // Always passes, since the request carries nothing that could be missing.
            return true;
        }

        @Override
        protected int getType() {
            return 70;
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
            return 70;
        }
    }
}
