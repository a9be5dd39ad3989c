package com.core.shared.ui

/** Model shared by screens (ModuleInstaller builds a new one per injection; no members used yet). */
class SharedScreenModel
