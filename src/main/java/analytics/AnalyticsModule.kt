/*
 * Builds analytics events from the current account, app and scope ids plus configuration values,
 * and passes each event a callback into sendEvent. Construction schedules the shared
 * AnalyticsDispatcher alarm if it is not already set. sendEvent forwards an event to the
 * dispatcher only when analytics are enabled, its type is not disabled, and its account and app
 * ids are non-zero.
 */
package analytics

import android.content.Context
import com.brinovo.android.backspin.analytics.model.AnalyticsEvent
import com.brinovo.android.backspin.common.config.ConfigurationManager
import com.brinovo.android.backspin.common.log.Logger
import dispatcher.AnalyticsDispatcher

class AnalyticsModule(
  private val applicationContext: Context,
  private val configurationManager: ConfigurationManager
) {

  var accountId: Int? = null
  var appId: Int? = null
  var scopeId: Int? = null

  init {
    initialize()
    Logger.Analytics.i("analytics module initialized")
  }

  private fun isAnalyticsAllowed(eventType: String) = configurationManager.global.analyticsEnabled.value &&
      !configurationManager.global.analyticsTypesDisabled.value.contains(eventType)

  fun createEvent(type: String): AnalyticsEvent = AnalyticsEvent(
    { sendEvent(it) },
    type,
    "6.0.0",
    this.scopeId,
    this.accountId ?: 0,
    this.accountId ?: 0,
    configurationManager.global.analyticsPrivacyModeEnabled.value,
    this.appId ?: 0,
    configurationManager.dataConfig.authKey,
    configurationManager.dataConfig.backspinRestUrl,
    configurationManager.dataConfig.language)

  /**
   * createEvent substitutes 0 for a null accountId or appId, so events created before those ids
   * are assigned are dropped here.
   */
  private fun sendEvent(event: AnalyticsEvent) {
    if (isAnalyticsAllowed(event.type) &&
        event.accountId != 0 &&
        event.appId != 0) {

      AnalyticsDispatcher.getInstance(applicationContext).addEvent(event)
    }
  }

  private fun initialize() {
    if (!AnalyticsDispatcher.getInstance(applicationContext).isAlarmSet()) {
      AnalyticsDispatcher.getInstance(applicationContext).scheduleAlarm()
    }
  }
}
