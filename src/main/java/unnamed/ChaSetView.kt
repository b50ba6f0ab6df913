package unnamed

import com.syravio.temon_set.contract.ChannelContract

/** The restock page's view: the channel contract's view (SettingsRepository reports to it). */
typealias ChaSetView = ChannelContract.View
