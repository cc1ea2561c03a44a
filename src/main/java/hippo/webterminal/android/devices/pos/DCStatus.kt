package hippo.webterminal.android.devices.pos

/**
 * Transaction status that the DC service reports in field 39 (FieldId.TRX_STATUS).
 */
enum class DCStatus(val value: Int) {
    APPROVED(1),
    APPROVED_OFFLINE(17),
}
