// Stand-in for the host platform's ClientId: the id of the user on whose behalf code runs (thread-local).
package com.intellij.codeWithMe

class ClientId(val value: String) {
  override fun equals(other: Any?): Boolean = other is ClientId && other.value == value
  override fun hashCode(): Int = value.hashCode()
  override fun toString(): String = value

  companion object {
    @JvmStatic
    val localId: ClientId = ClientId("Host")

    private val current = ThreadLocal<ClientId?>()

    @JvmStatic
    fun getCurrentOrNull(): ClientId? = current.get()

    @JvmStatic
    fun <T> withClientId(id: ClientId?, block: () -> T): T {
      val old = current.get()
      current.set(id)
      try {
        return block()
      }
      finally {
        current.set(old)
      }
    }
  }
}
