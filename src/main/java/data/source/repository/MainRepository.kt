package data.source.repository

/** MainViewModel's repository: the remote one. */
typealias MainRepository = app.data.remote.repository.MainRepository
