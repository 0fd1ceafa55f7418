/*
 * Describes a downloadable update: version, publish time, URL, size in bytes and SHA-256 digest.
 */
package ru.melraren.diaone.data

data class AppUpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val publishedAt: String,
    val downloadUrl: String,
    val sizeBytes: Long,
    val sha256: String
)
