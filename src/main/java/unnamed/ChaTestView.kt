package unnamed

import com.syravio.temon_set.contract.ChannelContract

/** The channel-test page's view: the channel contract's view (SettingsRepository reports to it). */
typealias ChaTestView = ChannelContract.View
