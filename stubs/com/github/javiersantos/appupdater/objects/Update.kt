// Stand-in for AppUpdater's Update (com.github.javiersantos.appupdater), which no registry here serves.
package com.github.javiersantos.appupdater.objects

import java.net.URL

class Update(val latestVersion: String, val releaseNotes: String, val urlToDownload: URL)
