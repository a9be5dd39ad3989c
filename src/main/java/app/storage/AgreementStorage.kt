package app.storage

import app.utils.location.ConfigStore

/** Whether the user agreed to the privacy policy (kept in ConfigStore). */
object AgreementStorage {
    private const val KEY = "agreement_status"

    /**
     * false until setAgreementStatus has stored a value.
     */
    fun getAgreementStatus(): Boolean = ConfigStore.get(KEY)

    fun setAgreementStatus(agreed: Boolean) = ConfigStore.put(KEY, agreed)
}
