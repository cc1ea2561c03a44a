package ru.galtatra.opensdk;

import android.os.Bundle;

/**
 * Класс с сообщениями для осуществления cash back операции(сдача наличными с покупки, если есть такая возможность)
 * и для получения результата по операции.
 */
public class SaleCashBackMsg {

    /**
     * Only a holder for the nested Request and Response; it is never instantiated.
     */
    private SaleCashBackMsg(){}

    /**
     * Класс с информацией для формирования и инициаилизации
     * запроса cashBack операции.
     */
    public static class Request extends BaseRequest {
        /**
         * Purchase amount in minor units.
         */
        private long amount;
        /**
         * Cash portion in minor units, under its own key. A 100.00 purchase with 50.00 cash is
         * stored as 10000 and 5000.
         */
        private long cashAmount;
        private String currencyCode;
        private String phoneNumber;
        private String mailAddress;

        /**
         *  Конструктор для создания новой структуры запроса cash back операции.
         */
        public Request(){}

        Request(Bundle requestBundle) {
            fromBundle(requestBundle);
        }

        /**
         * Base fields are restored first, then the fields of this class.
         */
        @Override
        protected void fromBundle(Bundle requestBundle) {
            super.fromBundle(requestBundle);

            amount = IntentUtil.getLongExtra(requestBundle, "request_amount");
            cashAmount = IntentUtil.getLongExtra(requestBundle, "request_cash_amount");
            currencyCode = IntentUtil.getStringExtra(requestBundle, "currency_code");
            phoneNumber = IntentUtil.getStringExtra(requestBundle, "phone_number");
            mailAddress = IntentUtil.getStringExtra(requestBundle, "mail_address");
        }

        @Override
        public Bundle toBundle(Bundle requestBundle) {
            // The return value of super is not used. The Bundle passed in is filled and returned.
            super.toBundle(requestBundle);

            // Keys must mirror fromBundle. Amount, currency, phone and mail use the same keys as
            // SaleMsg.
            requestBundle.putLong("request_amount", amount);
            requestBundle.putLong("request_cash_amount", cashAmount);
            requestBundle.putString("currency_code", currencyCode);
            requestBundle.putString("phone_number", phoneNumber);
            requestBundle.putString("mail_address", mailAddress);

            return requestBundle;
        }

        /** Возвращает сумму операции в минимальных единицах (копейки). */
        public long getAmount() {
            return amount;
        }

        /** Устанавливает сумму операции в минимальных единицах (копейки). */
        public void setAmount(long amount) {
            this.amount = amount;
        }

        /**
         * Устанавливает код валюты в соответствии с ISO 4217.
         *
         * @param codeNumber - Код валюты ISO 4217.
         */
        public void setCurrencyCode(String codeNumber) {
            this.currencyCode = codeNumber;
        }

        /**
         * Возвращает код валюты в соответствии с ISO 4217.
         */
        public String getCurrencyCode() {
            return currencyCode;
        }

        /**
         * Устанавливает номер телефона клиента, для присылания ему результата операции.
         */
        public void setPhoneNumber(String phoneNumber) {
            this.phoneNumber = phoneNumber;
        }

        /**
         * Возвращает номер телефона клиента, для присылания ему результата операции.
         */
        public String getPhoneNumber() {
            return phoneNumber;
        }

        /**
         * Устанавливает электронную почту, куда будет отправлена информация о результате операции
         * для клиента.
         */
        public void setMailAddress(String mailAddress) {
            this.mailAddress = mailAddress;
        }

        /**
         * @return Возвращает email, на который будет отправлена информация для клиента
         * по данной операции.
         */
        public String getMailAddress() {
            return mailAddress;
        }

        /**
         * Возвращает cash сумму операции в минимальных единицах (копейки).
         */
        public long getCashAmount() {
            return cashAmount;
        }

        /**
         * Устанавливает сумму сдачи операции в минимальных единицах (копейки).
         */
        public void setCashAmount(long cashAmount) {
            this.cashAmount = cashAmount;
        }

        /**
         * Возвращает все значения запроса ввиде строки. Включает в себя все значения
         * как с родительской структуры, так и с самой структуры.
         */
        @Override
        public String toString() {
            // Values are space-separated in a fixed order, and null fields print as "null".
            return super.toString() + " " + amount + " " + cashAmount + " " + currencyCode +
                    " " + phoneNumber + " " + mailAddress;
        }

        /**
         * Возвращает все значения запроса ввиде строки для логов. Включает в себя все значения
         * как с родительской структуры, так и с самой структуры.
         */
        @Override
        public String toLog() {
            // Own fields come first and the base log last.
            StringBuilder sb = new StringBuilder();
            sb.append(String.format("Amount: %d", amount));
            // Both amounts are always logged, even when they are zero.
            sb.append(String.format("\nCash Amount: %d", cashAmount));

            // An optional field is logged only when isAvailable accepts it.
            if(isAvailable(currencyCode))
                sb.append(String.format("\nCurrency Code: %s", currencyCode));

            if(isAvailable(phoneNumber))
                sb.append(String.format("\nPhone Number: %s", phoneNumber));

            if(isAvailable(mailAddress))
                sb.append(String.format("\nMail Address: %s", mailAddress));

            return sb.append("\n" + super.toLog()).toString();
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
        protected int getType() {
            // Operation code 73, the same code the Response reports.
            return 73;
        }

    }

    /**
     * Класс с результатом операции сдачи.
     */
    public static class Response extends TransResponse {


        /**
         * Конструктор для создания класса пустой структуры ответа.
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
            // Same code 73 as Request.getType.
            return 73;
        }

    }

}
