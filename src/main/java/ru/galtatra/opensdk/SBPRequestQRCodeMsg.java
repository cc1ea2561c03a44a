package ru.galtatra.opensdk;

import android.os.Bundle;

/**
 * Класс с сообщениями для совершения операции RequestSBPQRCode и получения результата операций.
 * <br>
 * <br>
 * Реализация операции RequestSBPQRCode предназначена для формирования и использования
 * QR Кода с данными по операции.
 */

public class SBPRequestQRCodeMsg {

    /**
     * Only a holder for the nested Request and Response; it is never instantiated.
     */
    private SBPRequestQRCodeMsg(){}

    /**
     * Класс с информацией для формирования и инициаилизации
     * запроса операции RequestSBPQRCode.
     */
    public static class Request extends BaseRequest {
        /**
         * Sent under the key "transaction_id". SBPSaleMsg uses "request_request_id" for its
         * request id instead.
         */
        private String requestId;
        /**
         * Kept in minor units, so 150.00 roubles is stored as 15000.
         */
        private long amount;
        private String currencyCode;

        /**
         *  Конструктор для создания новой структуры запроса
         */
        public Request(){}

        /**
         * Rebuilds a request from a received Bundle. Every field comes from fromBundle.
         */
        Request(Bundle requestBundle) {
            fromBundle(requestBundle);
        }

        /**
         * Each key written here must be spelled exactly as in fromBundle, or the value is lost on
         * the way back.
         */
        @Override
        public Bundle toBundle(Bundle requestBundle) {
            // Сумма и валюта пишутся в переданный Bundle, идентификатор - в Bundle базового класса
            Bundle resultBundle = super.toBundle(requestBundle);

            requestBundle.putLong("request_amount", amount);
            requestBundle.putString("currency_code", currencyCode);
            resultBundle.putString("transaction_id", requestId);

            return resultBundle;
        }

        @Override
        protected void fromBundle(Bundle requestBundle) {
            // Base fields are restored first, then the fields of this class.
            super.fromBundle(requestBundle);

            amount = IntentUtil.getLongExtra(requestBundle, "request_amount");
            currencyCode = IntentUtil.getStringExtra(requestBundle, "currency_code");
            // All three keys are read from the single Bundle passed in.
            requestId = IntentUtil.getStringExtra(requestBundle, "transaction_id");
        }

        /**
         * Возвращает сумму операции в минимальных единицах (копейки).
         */
        public long getAmount() {
            return amount;
        }

        /**
         * Устанавливает сумму операции в минимальных единицах (копейки).
         */
        public void setAmount(long amount) {
            this.amount = amount;
        }

        /**
         * Устанавливает код валюты в соответствии со стандартом ISO 4217.
         *
         * @param codeNumber - Код валюты ISO 4217.
         */
        public void setCurrencyCode(String codeNumber) {
            this.currencyCode = codeNumber;
        }

        /**
         * Возвращает код валюты в соответствии со стандартом ISO 4217.
         */
        public String getCurrencyCode() {
            return currencyCode;
        }

        /**
         * Возвращает идентификатор запроса.
         */
        public String getRequestId() {
            return requestId;
        }

        /**
         * Устанавливает идентификатор запроса.
         */
        public void setRequestId(String requestId) {
            this.requestId = requestId;
        }

        @Override
        public String toString() {
            // Values are joined by single spaces in a fixed order. A null currency code or request
            // id prints as "null".
            return super.toString() + " " + amount + " " +
                    currencyCode + " " + requestId;
        }
        /**
         * Возвращает все значения запроса ввиде строки для логов. Включает в себя все значения
         * как с родительской структуры, так и с самой структуры.
         */
        @Override
        public String toLog() {
            return super.toLog() + "\nAmount: " + amount +
                    "\nCurrency Code: " + currencyCode +
                    "\nRequest id: " + requestId;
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

        /**
         * Возвращает тип структуры.
         */
        @Override
        public int getType() {
            // Operation code 13, the same code the Response of this message reports.
            return 13;
        }
    }

    /**
     * Класс с информацией, приходящей с результатом операции RequestSBPQRCode.
     */
    public static class Response extends TransResponse {
        /**
         * Raw QR payload. QRCodeBase64 holds the image of the same code in base64.
         */
        private String QRCode;
        private String QRCodeBase64;

        /**
         * Конструктор для создания класса пустой структуры ответа.
         */
        public Response(){}

        /**
         * Rebuilds a response from a received Bundle.
         */
        Response(Bundle responseBundle) {
            fromBundle(responseBundle);
        }

        /**
         * Устанавливает значение, определяющее данные QR кода.
         *
         * @param QRCode определяет данные QR кода.
          */
        public void setQRCodeData(String QRCode){
            this.QRCode = QRCode;
        }

        /**
         * Возвращает значение, определяющее данные QR кода.
         */
        public String getQRCode(){
            return QRCode;
        }

        /**
         * Устанавливает значение, определяющее изображение QR кода операции в base64 формате.
         *
         * @param QRCodeBase64 содержит QR код операции в base64 формате
         */
        public void setQRCodeBase64(String QRCodeBase64){
            this.QRCodeBase64 = QRCodeBase64;
        }

        /**
         * Возвращает значение, определяющее изображение QR кода операции в base64 формате.
         */
        public String getQRCodeBase64(){
            return QRCodeBase64;
        }

        /**
         * Установка структуры ответа операции. Информация берется из переданного значения Bundle.
         *
         * @param responseBundle - Bundle с данными ответа
         */
        @Override
        protected void fromBundle(Bundle responseBundle) {
            super.fromBundle(responseBundle);

            QRCode = IntentUtil.getStringExtra(responseBundle, "response_qr_code_data");
            QRCodeBase64 = IntentUtil.getStringExtra(responseBundle, "response_qr_code_data_base64");
        }

        /**
         * Переводит структуру Response в Bundle.
         */
        @Override
        protected Bundle toBundle(Bundle responseBundle) {
            // Base fields are written into the same Bundle before the QR fields. The return value
            // of super is not used.
            super.toBundle(responseBundle);

            responseBundle.putString("response_qr_code_data", getQRCode());
            responseBundle.putString("response_qr_code_data_base64", getQRCodeBase64());

            return responseBundle;
        }

        /**
         * Возвращает все значения ответа ввиде строки. Включает в себя все значения как с родительской структуры, так и с
         * самой структуры.
         */
        @Override
        public String toString() {
            // Null QR fields print as "null".
            return super.toString() + " " + QRCode + " " + QRCodeBase64;
        }

        /**
         * Возвращает все значения ответа ввиде строки для логов. Включает в себя все значения
         * как с родительской структуры, так и с самой структуры.
         */
        @Override
        public String toLog() {
            return super.toLog() + "\nQR-Code: " + QRCode + "\nQR-Code Base64: " + QRCodeBase64;
        }

        /**
         * Проверка пришедшего ответа на валидность всех полей.
         *
         * @return всегда <code>true</code>
         */
        @Override
        public boolean checkArgs() {
            return true;
        }

        /**
         * Возвращает тип структуры.
         */
        public int getType() {
            // Same code 13 as Request.getType.
            return 13;
        }
    }
}
