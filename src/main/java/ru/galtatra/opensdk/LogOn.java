package ru.galtatra.opensdk;

import android.os.Bundle;

/**
 * Type 65 pair with no fields beyond the base classes. Response is declared before Request here,
 * and both must report the same type.
 */
public class LogOn {

    private LogOn() {
    }

    public static class Response extends TransResponse {

        /**
         * Конструктор по-умолчанию
         */
        public Response() {
        }

        /**
         * Конструктор, заполняющий поля данного класса значениями из bundle
         *
         * @param bundle значение коллекции полей, хранящихся в {@link android.content.Intent}
         */
        Response(Bundle bundle) {
            fromBundle(bundle);
        }

        @Override
        protected int getType() {
            // Must equal Request.getType below and case 65 in MessageUtils.generateRequest.
            return 65;
        }

        @Override
        protected boolean checkArgs() {
            return true;
        }

    }

    public static class Request extends BaseRequest {

        /**
         * Конструктор по-умолчанию
         */
        public Request() {
        }

        /**
         * Конструктор, заполняющий поля данного класса значениями из bundle
         *
         * @param bundle значение коллекции полей, хранящихся в {@link android.content.Intent}
         */
        Request(Bundle bundle) {
            fromBundle(bundle);
        }

        @Override
        public boolean checkArgs() {
            // Nothing is checked, so this always returns true.
            return true;
        }

        @Override
        protected int getType() {
            return 65;
        }

    }
}
