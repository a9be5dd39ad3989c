package app.data.repository.source

/** The app data source the repositories of dataModule share (no member is called yet). */
class DataSource
