package ru.galtatra.opensdk;

import android.os.Bundle;

/**
 * Класс с сообщениями для осуществления Settle(close day) операции
 * и получения результата по операции.
 */
public class SettleMsg {

    /**
     * Only a holder for the nested Request and Response; it is never instantiated.
     */
    private SettleMsg(){}

    /**
     * Класс с информацией для формирования и инициаилизации
     * запроса закрытия дня.
     */
    public static class Request extends BaseRequest {


        /**
         * The initializer runs before the constructor body, so the value fromBundle sets in
         * Request(Bundle) is kept.
         */
        private boolean withoutCloseDay = false;

        /**
         * Конструктор для создания новой структуры запроса закрытия дня.
         */
        public Request(){}

        Request(Bundle requestBundle){
            fromBundle(requestBundle);
        }

        @Override
        public Bundle toBundle(Bundle toBundle) {
            super.toBundle(toBundle);

            // Sent as a long, 1 or 0, rather than as a boolean.
            final long withoutCloseDayFlag = withoutCloseDay ? 1 : 0;
            toBundle.putLong("request_flag_without_close_day", withoutCloseDayFlag);

            return toBundle;
        }

        @Override
        public void fromBundle(Bundle fromBundle) {
            super.fromBundle(fromBundle);
            final long withoutCloseDayFlag = IntentUtil.getLongExtra(fromBundle, "request_flag_without_close_day");
            // Only exactly 1 reads as true. Any other stored value gives false.
            withoutCloseDay = withoutCloseDayFlag == 1;
        }

        public boolean getWithoutCloseDay() {
            return withoutCloseDay;
        }

        public void setWithoutCloseDay(boolean withoutCloseDay) {
            this.withoutCloseDay = withoutCloseDay;
        }

        @Override
        public boolean checkArgs() {
            return true;
        }

        @Override
        protected int getType() {
            // Operation code 5, the same code the Response reports.
            return 5;
        }
    }

    /**
     * Класс с результатом операции закрытия дня.
     */
    public static class Response extends TransResponse {


        /**
         * Конструктор для создания класс пустой структуры ответа.
         */
        public Response() {}

        Response(Bundle responseBundle) {
            fromBundle(responseBundle);
        }

        @Override
        protected boolean checkArgs() {
            return true;
        }

        @Override
        protected int getType() {
            return 5;
        }
    }

}
