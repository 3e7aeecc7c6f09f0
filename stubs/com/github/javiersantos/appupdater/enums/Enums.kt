// Stand-in for AppUpdater's enums (com.github.javiersantos.appupdater), which no registry here serves.
package com.github.javiersantos.appupdater.enums

/**
 * Only JSON here; the library's UpdateFrom also lists GitHub, XML and app stores.
 */
enum class UpdateFrom { JSON }

enum class AppUpdaterError { NETWORK_NOT_AVAILABLE, JSON_ERROR }
