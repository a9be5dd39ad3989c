package app.data.repository

import app.data.repository.source.DataSource

/** Data repository over the shared DataSource (dataModule). */
class DataRepository(val dataSource: DataSource)
