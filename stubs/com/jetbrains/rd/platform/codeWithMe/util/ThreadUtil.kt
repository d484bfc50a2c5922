// Stand-in for the platform's thread helper: interrupt a worker thread and wait for it to end.
package com.jetbrains.rd.platform.codeWithMe.util

object ThreadUtil {
  fun gracefullyJoinThread(thread: Thread) {
    thread.interrupt()
    if (thread !== Thread.currentThread()) thread.join()
  }
}
