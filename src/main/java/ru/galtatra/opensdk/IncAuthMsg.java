package ru.galtatra.opensdk;

import android.os.Bundle;

/**
 * Keys:
 * 
 * <pre>
 * private long amount;      // request amount integer>=0
 * private String currencyCode;    // = 643
 * private String phoneNumber;   // maybe null (без "+" и без 8)
 * private String mailAddress;   // maybe null
 * private String authCode;    // Код авторизации операции (значение поля
 *                             // [37] из сообщения хоста)
 * private String transactionId;
 * private String cryptogram;  // TLV-коллекция с криптограммой.
 * </pre>
 */
public class IncAuthMsg {

	private IncAuthMsg() {
	}
	

	/**
	 * Request for operation type 15. Each field travels under a fixed Bundle key, and fromBundle
	 * and toBundle must use the same key names or the value is lost on the round trip.
	 */
	public static class Request extends BaseRequest {

		private long amount; // номинал в минимальной денежной единице(копейки)
		private String currencyCode; // = 643 в соответствии с
										// ISO
										// 4217 643 для RUR
		private String phoneNumber; // maybe null, no plus
		private String mailAddress; // maybe null
		private String authCode; // Код авторизации операции (значение поля
									// [37] из сообщения хоста)
		private String transactionId;
		private String cryptogram; // TLV-коллекция с криптограммой.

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
			// After this call every field comes from the bundle: a missing key leaves amount at -1
			// and each string at null.
			fromBundle(bundle);
		}

		@Override
		protected void fromBundle(Bundle bundle) {
			// Base fields are read first, then this class's keys.
			super.fromBundle(bundle);
			// getLongExtra returns -1 when the key is absent or the bundle is null. So a request
			// read without "request_amount" holds -1, while new Request() holds 0.
			amount = IntentUtil.getLongExtra(bundle, "request_amount");
			currencyCode = IntentUtil.getStringExtra(bundle, "currency_code");
			phoneNumber = IntentUtil.getStringExtra(bundle, "phone_number");
			mailAddress = IntentUtil.getStringExtra(bundle, "mail_address");
			authCode = IntentUtil.getStringExtra(bundle, "request_auth_code");
			transactionId = IntentUtil.getStringExtra(bundle, "transaction_id");
			cryptogram = IntentUtil.getStringExtra(bundle, "request_cryptogram");
		}

		@Override
		public Bundle toBundle(Bundle bundle) {
			// Bundle.put replaces an existing key, so a key written below with the same name as a
			// base key would override the base value.
			super.toBundle(bundle);
			bundle.putLong("request_amount", amount);
			// Null fields are still put, and getStringExtra reads them back as null.
			bundle.putString("currency_code", currencyCode);
			bundle.putString("phone_number", phoneNumber);
			bundle.putString("mail_address", mailAddress);
			bundle.putString("request_auth_code", authCode);
			bundle.putString("transaction_id", transactionId);
			bundle.putString("request_cryptogram", cryptogram);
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

		/**
		 * Выдаёт код авторизации транзакции {@link #setAuthCode(String authCode)}
		 * @return код авторизации транзакции
		 */
		public String getAuthCode() {
			return authCode;
		}

		/**
		 * Код авторизации транзакции.
		 * @param authCode код авторизации транзакции
		 */
		public void setAuthCode(String authCode) {
			this.authCode = authCode;
		}
		
		/**
		 * Transaction ID
		 * @return Transaction ID
		 */
		public String getTransactionId() {
			return transactionId;
		}

		public void setTransactionId(String transactionId) {
			this.transactionId = transactionId;
		}

		public String getCryptogram() {
			return cryptogram;
		}

		/**
		 * Коллекция tlv-тегов, образующих криптограмму
		 * @param cryptogram криптограмма
		 */
		public void setCryptogram(String cryptogram) {
			this.cryptogram = cryptogram;
		}

		@Override
		public String toString() {
			// Every field is printed, null ones as "null", and the cryptogram in full.
			return super.toString() + " " + amount + " " + currencyCode + " "
					+ phoneNumber + " " + mailAddress + " " + authCode + " " + transactionId+ " "
					+ cryptogram;
		}

		@Override
		public String toLog() {
			StringBuilder stringBuilder = new StringBuilder();
			// Amount is always listed, including -1 when it was not sent. The other lines appear
			// only when isAvailable accepts the value.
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
			if (isAvailable(authCode)) {
				stringBuilder.append(String.format("\nAuth Code: %s", authCode));
			}
			if (isAvailable(transactionId)) {
				stringBuilder.append(String.format("\nTransaction ID: %s", transactionId));
			}
			if (isAvailable(cryptogram)) {
				stringBuilder.append(String.format("\nCryptogram: %s", cryptogram));
			}

			stringBuilder.append("\n" + super.toLog());

			return stringBuilder.toString();
		}

		@Override
		protected int getType() {
			// Must equal case 15 in MessageUtils.generateRequest and Response.getType below.
			return 15;
		}

		@Override
		public boolean checkArgs() {
			// No field is checked, so this always returns true, even with amount -1.
			return true;
		}
	}
	
	/**
	 * Type 15 response. It has no fields of its own, so everything it reads comes from
	 * TransResponse.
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
			return 15;
		}

		@Override
		protected boolean checkArgs() {
			return true;
		}
	}
}
