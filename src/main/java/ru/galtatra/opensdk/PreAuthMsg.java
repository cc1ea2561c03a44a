package ru.galtatra.opensdk;

import android.os.Bundle;

public class PreAuthMsg {


	/**
	 * Keys:
	 * 
	 * <pre>
	 * private long amount;      // сумма в минимальных единицах
	 * private String currencyCode;    // = 643
	 * private String phoneNumber;   // покупателю для отправки чека (без "+" и без 8)
	 * private String mailAddress;   // адрес покупателя для отправки чека
	 * </pre>
	 */
	private PreAuthMsg() {
	}

	/**
	 * Type 1 request. It reads and writes amount, currency, phone and mail under the same Bundle
	 * keys as IncAuthMsg.Request, so either class fills these four fields from the same bundle.
	 */
	public static class Request extends BaseRequest {

		private long amount; // номинал в минимальной денежной единице(копейки)
		private String currencyCode; // = 643 в соответствии с ISO
										// 4217 643 для RUR
		private String phoneNumber; // maybe null, no plus
		private String mailAddress; // maybe null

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
		protected void fromBundle(Bundle bundle) {
			super.fromBundle(bundle);
			// An absent "request_amount" gives -1 here, not 0. Amounts are in kopecks: 150.00 is
			// sent as 15000.
			amount = IntentUtil.getLongExtra(bundle, "request_amount");
			currencyCode = IntentUtil.getStringExtra(bundle, "currency_code");
			phoneNumber = IntentUtil.getStringExtra(bundle, "phone_number");
			mailAddress = IntentUtil.getStringExtra(bundle, "mail_address");
		}

		@Override
		public Bundle toBundle(Bundle bundle) {
			// Base fields are written first. Bundle.put replaces existing keys, so a later put
			// under a base key name would override the base value.
			super.toBundle(bundle);
			bundle.putLong("request_amount", amount);
			// Null values are written as they are, and getStringExtra reads them back as null.
			bundle.putString("currency_code", currencyCode);
			bundle.putString("phone_number", phoneNumber);
			bundle.putString("mail_address", mailAddress);
			return bundle;
		}

		/**
		 * Номинал в минимальной денежной единице(копейки)
		 *
		 * @return сумма operation
		 */
		public long getAmount() {
			return amount;
		}

		/**
		 * Устанавливает сумму операции в минимальных денежных единицах (копейках).
		 *
		 * @param amount сумма operation
		 */
		public void setAmount(long amount) {
			this.amount = amount;
		}

		/**
		 * Устанавливает код валюты, в которой производится operation. <p>
		 * Если данное поле не задано, то валюта, в которой будет производиться operation
		 * определяется в {@link android.content.ContentProvider} terminal
		 *
		 * @param currencyCode код валюты, в которой производится operation
		 */
		public void setCurrencyCode(String currencyCode) {
			this.currencyCode = currencyCode;
		}

		/**
		 * Возвращает код валюты, в которой производится operation
		 *
		 * @return код валюты, в которой производится operation
		 */
		public String getCurrencyCode() {
			return currencyCode;
		}

		/**
		 * Устанавливает номер телефона для чека (без "+" и без 8)
		 *
		 * @param phoneNumber номер телефона для чека
		 */
		public void setPhoneNumber(String phoneNumber) {
			this.phoneNumber = phoneNumber;
		}

		/**
		 * Возвращает номер телефона для чека (без "+" и без 8)
		 *
		 * @return номер телефона для чека
		 */
		public String getPhoneNumber() {
			return phoneNumber;
		}

		/**
		 * Устанавливает электронный адрес для чека
		 *
		 * @param mailAddress электронный адрес для чека
		 */
		public void setMailAddress(String mailAddress) {
			this.mailAddress = mailAddress;
		}

		/**
		 * Возвращает электронный адрес для чека
		 *
		 * @return электронный адрес для чека
		 */
		public String getMailAddress() {
			return mailAddress;
		}

		@Override
		public String toString() {
			// Null fields print as "null".
			return super.toString() + " " + amount + " " + currencyCode + " "
					+ phoneNumber + " " + mailAddress;
		}

		@Override
		public String toLog() {
			StringBuilder stringBuilder = new StringBuilder();
			// Amount is always listed. The other lines appear only when isAvailable accepts the
			// value.
			stringBuilder.append(String.format("Amount: %d", amount));
			if (isAvailable(currencyCode)) {
				stringBuilder.append(String.format("\nCurrency Code: %s", currencyCode));
			}
			if (isAvailable(phoneNumber)) {
				stringBuilder.append(String.format("\nPhone Number: %s", phoneNumber));
			}
			if (isAvailable(mailAddress)) {
				stringBuilder.append(String.format("\nMail Address: %s", mailAddress));
			}

			stringBuilder.append("\n" + super.toLog());

			return stringBuilder.toString();
		}

		@Override
		protected int getType() {
			// Must equal case 1 in MessageUtils.generateRequest and Response.getType.
			return 1;
		}

		@Override
		public boolean checkArgs() {
			// No field is checked, so this returns true even for amount -1.
			return true;
		}
	}
	
	/**
	 * Type 1 response with no fields of its own.
	 */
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
			return 1;
		}

		@Override
		protected boolean checkArgs() {
			return true;
		}
	}
}
