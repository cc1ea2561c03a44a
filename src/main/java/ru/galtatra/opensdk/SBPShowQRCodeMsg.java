package ru.galtatra.opensdk;

import android.os.Bundle;

/**
 * Класс с сообщениями для совершения операции SBPShowQRCode и получения результата операций.
 * <br>
 * <br>
 * Реализация операции SBPShowQRCode предназначена для отображения
 * QR Кода с данными по операции.
 */

public class SBPShowQRCodeMsg {

    /**
     * Only a holder for the nested Request and Response; it is never instantiated.
     */
    private SBPShowQRCodeMsg(){}

    /**
     * Класс с информацией для формирования и инициаилизации
     * запроса отображения QR кода.
     */
    public static class Request extends BaseRequest {
        private String QRCodeData;
        /**
         * Written with putInt under "request_qr_code_timeout", the same key ShowQrCodeMsg uses.
         */
        private int Timeout;

        /**
         *  Конструктор для создания новой структуры запроса
         */
        public Request(){}

        Request(Bundle requestBundle) {
            fromBundle(requestBundle);
        }

        @Override
        public Bundle toBundle(Bundle requestBundle) {
            // Fields are written into the Bundle the base class returns, and that Bundle is
            // returned.
            requestBundle = super.toBundle(requestBundle);

            requestBundle.putString("request_qr_code_data", QRCodeData);
            requestBundle.putInt("request_qr_code_timeout", Timeout);

            return requestBundle;
        }

        @Override
        protected void fromBundle(Bundle requestBundle) {
            super.fromBundle(requestBundle);

            // Keys must match those in toBundle for a round trip to keep the values.
            QRCodeData = IntentUtil.getStringExtra(requestBundle, "request_qr_code_data");
            Timeout = IntentUtil.getIntExtra(requestBundle, "request_qr_code_timeout");
        }

        /**
         * Возвращает данные QR кода.
         */
        public String getQRCodeData() {
            return QRCodeData;
        }
        /**
         * Устанавливает данные QR кода.
         */
        public void setQRCodeData(String QRCodeData) {
            this.QRCodeData = QRCodeData;
        }
        /**
         * Устанавливает таймаут.
         */
        public void setTimeout(int Timeout) {
            this.Timeout = Timeout;
        }

        /**
         * Возвращает значение для таймаута.
         */
        public int getTimeout() {
            return Timeout;
        }
        @Override
        public String toString() {
            // Null QR data prints as "null".
            return super.toString() + " " +QRCodeData + " " + Timeout;
        }
        /**
         * Возвращает все значения запроса ввиде строки для логов. Включает в себя все значения
         * как с родительской структуры, так и с самой структуры.
         */
        @Override
        public String toLog() {
            return super.toLog()
                    + "\nQR Code data: " + QRCodeData
                    + "\nTimeout: " + Timeout;
        }

        /**
         * Проверка запроса перед отправкой.
         *
         * @return всегда <code>true</code>
         */
        @Override
        public boolean checkArgs() {
            return true;
        }

        @Override
        public int getType() {
            // Operation code 14, the same code the Response reports.
            return 14;
        }
    }

    /**
     * Класс с информацией, приходящей с результатом операции SBPShowQRCode.
     */
    public static class Response extends TransResponse {
        /**
         * Has no setter, and no toBundle override in this class writes it out. A Response built
         * with the no-arg constructor keeps 0.
         */
        private int rspCode;

        /**
         * Конструктор для создания класс пустой структуры ответа.
         */
        public Response(){}

        Response(Bundle responseBundle) {
            fromBundle(responseBundle);

            // Read only in this constructor, after fromBundle has set the base fields. fromBundle
            // alone does not fill it.
            rspCode = IntentUtil.getIntExtra(responseBundle, "response_code");
        }

        /**
         * Возвращает значение код ошибки ответа.
         */
        public int getRspCode(){
            return rspCode;
        }
        /**
         * Возвращает все значения ответа ввиде строки. Включает в себя все значения
         * как с родительской структуры, так и с самой структуры.
         */
        @Override
        public String toString() {
            return super.toString()
                    + " " + rspCode;
        }

        /**
         * Возвращает все значения ответа ввиде строки для логов. Включает в себя все значения
         * как с родительской структуры, так и с самой структуры.
         */
        @Override
        public String toLog() {
            return super.toLog()
                    + "\nRsp Code: " + rspCode;
        }

        /**
         * Проверка пришедшего ответа на валидность всех полей.
         *
         * @return всегда <code>true</code>
         */
        @Override
        protected boolean checkArgs() {
            return true;
        }

        /**
         * Возвращает тип структуры.
         */
        @Override
        protected int getType() {
            // Same code 14 as Request.getType.
            return 14;
        }
    }
}
