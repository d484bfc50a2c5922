/*
 * Starts one node process with its inspector on a free local port for the whole class, connects a
 * WipVm to it, and tears it down at the end. PER_CLASS is what lets @BeforeAll and @AfterAll be
 * instance methods sharing node and vm. Each eval builds a fresh evaluate context and blocks for
 * the result. The release test leaves the shared VM usable, and the obsolete-manager test restores
 * the flag in finally.
 */
package org.jetbrains.wip

import com.intellij.openapi.project.Project
import com.jetbrains.debugger.wip.WipLocalVmConnection
import org.jetbrains.debugger.EvaluateResult
import org.jetbrains.debugger.values.FunctionValue
import org.jetbrains.debugger.values.PrimitiveValue
import org.jetbrains.debugger.values.ValueType
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.concurrent.CancellationException

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class WipEvaluateContextTest {
  private val project = Project("test", ".")
  private lateinit var node: Process
  private lateinit var vm: WipVm

  @BeforeAll
  fun startNode() {
    // Binding port 0 lets the OS pick a free port; the socket is closed at once so node can bind
    // that port.
    val port = ServerSocket(0).use { it.localPort }
    val script = "const items = [3, 1, 2];\n\nfunction total(values, scale) {\n  return 0;\n}\nsetInterval(() => {}, 1 << 30)"
    node = ProcessBuilder("node", "--inspect=127.0.0.1:$port", "-e", script).redirectErrorStream(true).start()
    vm = WipLocalVmConnection().open(InetSocketAddress("127.0.0.1", port)).blockingGet(15_000) as WipVm
  }

  @AfterAll
  fun stopNode() {
    node.destroy()
  }

  /**
   * Waits up to 10 s; project defaults to the test's project and can be passed as null.
   */
  private fun eval(expression: String, context: Map<String, Any>? = null, project: Project? = this.project): EvaluateResult =
    vm.createEvaluateContext().evaluate(expression, context, false, project).blockingGet(10_000)

  @Test
  fun `evaluates values, throws and function locations`() {
    assertEquals("6", eval("items.reduce((a, b) => a + b)").value.valueString)
    assertTrue(eval("items.nope()").wasThrown)
    val function = eval("total").value as FunctionValue
    val resolved = function.resolve().blockingGet(10_000)
    assertEquals(2, resolved.getOpenParenLine())
    assertEquals(14, resolved.getOpenParenColumn())
  }

  @Test
  fun `object literal is wrapped only with a project, await is awaited`() {
    assertEquals(ValueType.OBJECT, eval("{a: 1}").value.type)
    // Without a project the text is not wrapped, so JavaScript reads {a: 1} as a block holding the
    // labelled statement a: 1, whose value is 1.
    assertEquals("1", eval("{a: 1}", project = null).value.valueString)
    assertEquals("7", eval("await Promise.resolve(7)").value.valueString)
  }

  @Test
  fun `this and named values are passed to a function, released objects are gone`() {
    val items = eval("items").value as WipObject
    assertEquals("3", eval("this.length", mapOf("this" to items)).value.valueString)
    // x is 4 and list is the three-element items array, so the result is 4 × 3 = 12.
    assertEquals("12", eval("x * list.length", mapOf("x" to PrimitiveValue(ValueType.NUMBER, "4"), "list" to items)).value.valueString)
    vm.createEvaluateContext().releaseObjects()
    // Waits 200 ms so the release reaches node before the next evaluation uses the items handle.
    Thread.sleep(200)
    assertThrows(Exception::class.java) { eval("this.length", mapOf("this" to items)) }
  }

  @Test
  fun `obsolete value manager gives a cancelled promise`() {
    vm.valueManager.isObsolete = true
    try {
      assertThrows(CancellationException::class.java) { eval("1") }
    }
    finally {
      // Restored in finally so a failed assertion does not leave the shared VM refusing every
      // later evaluation.
      vm.valueManager.isObsolete = false
    }
    assertFalse(eval("1").wasThrown)
  }
}
