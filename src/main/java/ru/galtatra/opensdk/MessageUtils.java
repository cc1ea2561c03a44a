package ru.galtatra.opensdk;

import android.content.Intent;
import android.os.Bundle;

/**
 * Static helpers that let callers outside the package use getType, fromBundle and, for responses,
 * checkArgs. These methods are not public in the classes shown.
 */
public class MessageUtils {

	/**
	 * Нет смысла создавать экземпляр данного класса
	 */
	private MessageUtils() {
	}

	/**
	 * Генерирует нужный объект запроса, в зависимости от содержимого поля "command_type",
	 * передаваемся в {@link android.content.Intent}
	 *
	 * @param intent интент, содержащий данные
	 * @return соответствующий запрос операции или null, если тип операции неизвестен
	 */
	public static BaseRequest generateRequest(Intent intent) {
		BaseRequest baseRequest = null;
		// A missing "command_type" reads as 0. No case matches 0, so the method returns null.
		int typeId = intent.getIntExtra("command_type", 0);
		// This runs before the switch, so the current operation is recorded even for an unknown
		// type that returns null.
		TransUtils.Companion.setCurrentOperation(typeId);
		// Each case number must equal getType() of the class it builds; for example, 15 builds
		// IncAuthMsg.Request, whose getType returns 15. getExtras() is non-null whenever a case
		// matches, because command_type is itself one of the extras.
		switch (typeId) {
			case 9:
				baseRequest = new CreditMsg.Request(intent.getExtras());
				break;
			case 1:
				baseRequest = new PreAuthMsg.Request(intent.getExtras());
				break;
			case 2:
				baseRequest = new SaleMsg.Request(intent.getExtras());
				break;
            case 73:
                baseRequest = new SaleCashBackMsg.Request(intent.getExtras());
                break;
			case 16:
				baseRequest = new CompletionMsg.Request(intent.getExtras());
				break;
			case 3:
				baseRequest = new CancelMsg.Request(intent.getExtras());
				break;
			case 4:
				baseRequest = new RefundMsg.Request(intent.getExtras());
				break;
			case 5:
				baseRequest = new SettleMsg.Request(intent.getExtras());
				break;
			case 6:
				baseRequest = new CloseDayMsg.Request(intent.getExtras());
				break;
			case 68:
                baseRequest = new UploadLogsMsg.Request(intent.getExtras());
				break;
			case 8:
				baseRequest = new BalinqMsg.Request(intent.getExtras());
				break;
			case 15:
				baseRequest = new IncAuthMsg.Request(intent.getExtras());
				break;
			case 7:
				baseRequest = new CancelLastTransactionMsg.Request(intent.getExtras());
				break;
			case 61:
				baseRequest = new PrintTotalMsg.Request(intent.getExtras());
				break;
			case 60:
				baseRequest = new PrintTransMsg.Request(intent.getExtras());
				break;
			case 62:
				baseRequest = new CheckConnectMsg.Request(intent.getExtras());
				break;
			case 63:
                baseRequest = new LoadKeyMsg.Request(intent.getExtras());
				break;
			case 64:
                baseRequest = new ServiceMsg.Request(intent.getExtras());
				break;
			case 99:
				baseRequest = new ReadCardMsg.Request(intent.getExtras());
                break;

			case 65:
                baseRequest = new LogOn.Request(intent.getExtras());
                break;
			case 66:
                baseRequest = new LogOff.Request(intent.getExtras());
                break;
            case 70:
                baseRequest = new KeysInfoMsg.Request(intent.getExtras());
                break;
            case 69:
                baseRequest = new SaUpdateMsg.Request(intent.getExtras());
                break;
            case 67:
                baseRequest = new KeyBindingMsg.Request(intent.getExtras());
                break;
            case 71:
                baseRequest = new PrintMsg.Request(intent.getExtras());
                break;
			case 11:
				baseRequest = new SBPSaleMsg.Request(intent.getExtras());
				break;
			case 12:
				baseRequest = new SBPRefundMsg.Request(intent.getExtras());
				break;
			case 13:
				baseRequest = new SBPRequestQRCodeMsg.Request(intent.getExtras());
				break;
			case 14:
				baseRequest = new SBPShowQRCodeMsg.Request(intent.getExtras());
				break;

			case 19:
                baseRequest = new ShowQrCodeMsg.Request(intent.getExtras());
				break;
            case 72:
                baseRequest = new RequestTransactionStatusMsg.Request(intent.getExtras());
                break;
			case 77:
				baseRequest = new UnlockingDbMsg.Request(intent.getExtras());
				break;
			case 76:
				baseRequest = new SoftwareInfoMsg.Request(intent.getExtras());
				break;
			default:
				break;
		}
		return baseRequest;
	}

	// ---REQUEST--

	/**
	 * Выдаёт числовой идентификатор типа операции запроса
	 *
	 * @param request запрос
	 * @return числовой идентификатор типа операции запроса
	 */
	public static int getType(BaseRequest request) {
		// Delegates to the request's non-public getType.
		return request.getType();
	}

	/**
	 * Помещает поля запроса в {@link Bundle}
	 * @param request запрос
	 * @param bundle пакет передаваемых данных
	 * @return его же пакет передаваемых данных с заполненными полями {@link Bundle}
	 */
	public static Bundle toBundle(BaseRequest request, Bundle bundle) {
		// The request writes into the bundle passed in and returns that same bundle.
		return request.toBundle(bundle);
	}

	/**
	 * Заполняет запрос на основе данных, которые находятся в bundle
	 * @param request запрос
	 * @param bundle пакет передаваемых данных
	 */
	public static void fromBundle(BaseRequest request, Bundle bundle) {
		request.fromBundle(bundle);
	}

	/**
	 * Проверяет, все ли необходимые данные запроса установлены
	 * @param request запрос
	 * @return <code>true</code>, если все необходимые данные проинициализированы, иначе <code>false</code>
	 */
	public static boolean checkArgs(BaseRequest request) {
		// Every request type in these files returns true here.
		return request.checkArgs();
	}


	// ---RESPONSE--

	/**
	 * Выдаёт числовой идентификатор типа операции ответа
	 *
	 * @param response ответ
	 * @return числовой идентификатор типа операции ответа
	 */
	public static int getType(BaseResponse response) {
		// Delegates to the response's non-public getType.
		return response.getType();
	}

	/**
	 * Помещает поля ответ в {@link Bundle}
	 * @param response ответ
	 * @param bundle пакет передаваемых данных
	 * @return его же пакет передаваемых данных с заполненными полями {@link Bundle}
	 */
	public static Bundle toBundle(BaseResponse response, Bundle bundle) {
		return response.toBundle(bundle);
	}

	/**
	 * Заполняет ответ на основе данных, которые находятся в bundle
	 * @param response ответ
	 * @param bundle пакет передаваемых данных
	 */
	public static void fromBundle(BaseResponse response, Bundle bundle) {
		response.fromBundle(bundle);
	}

	/**
	 * Проверяет, все ли необходимые данные ответа установлены
	 * @param response ответ
	 * @return <code>true</code>, если все необходимые данные проинициализированы, иначе <code>false</code>
	 */
	public static boolean checkArgs(BaseResponse response) {
		// Every response type in these files returns true here.
		return response.checkArgs();
	}
}
