package com.intellij.cwm.plugin.common.control

object CodeWithMeColors {
  private const val BUCKETS = 8

  /** The first free bucket from the one the name hashes to; that one if all are taken. */
  fun calculateColorBucketForUser(userName: String, occupiedColorBuckets: List<Int>): Int {
    val start = Math.floorMod(userName.hashCode(), BUCKETS)
    return (0 until BUCKETS).map { (start + it) % BUCKETS }.firstOrNull { it !in occupiedColorBuckets } ?: start
  }
}
