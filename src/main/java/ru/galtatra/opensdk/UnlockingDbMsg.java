package ru.galtatra.opensdk;

import android.os.Bundle;

/**
 * Type 77: database unlock request; the terminal app returns no response of this type. No fields beyond the base classes.
 */
public class UnlockingDbMsg {

    private UnlockingDbMsg() {
    }

    public static class Request extends BaseRequest {

        public Request() {
        }

        Request(Bundle bundle) {
            fromBundle(bundle);
        }

        @Override
        public boolean checkArgs() {
            return true;
        }

        @Override
        protected int getType() {
            return 77;
        }
    }
}
