package unnamed

/**
 * dataModule's StatusRepository (3 arguments: settings prefs, DB, settings HTTP) is the log-record
 * presenter under its other name; nothing else refers to it.
 */
typealias StatusRepository = LogRecordPresenter
