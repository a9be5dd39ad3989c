package app.data.repository

import app.data.repository.source.DataSource

/** App-level repository over the shared DataSource (dataModule). */
class AppRepository(val dataSource: DataSource)
