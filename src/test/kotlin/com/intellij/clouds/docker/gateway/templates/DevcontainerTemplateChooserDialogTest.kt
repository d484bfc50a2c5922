/*
 * Tests the devcontainer template chooser dialog without a display: default selection, template
 * options, the customization checkbox and how the working directory is derived. Private fields are
 * read by reflection. Checkboxes are found by walking up from the combo box to the root component
 * and searching all descendants by label prefix. Templates come from the built-in set unless the
 * devcontainer.templates property names a JSON file; that property is cleared after each test.
 */
package com.intellij.clouds.docker.gateway.templates

import com.intellij.openapi.ui.ComboBox
import com.intellij.openapi.ui.TextFieldWithBrowseButton
import com.intellij.docker.agent.devcontainers.feautures.TemplateData
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.awt.Component
import java.awt.Container
import java.nio.file.Files
import java.nio.file.Path
import javax.swing.JCheckBox

class DevcontainerTemplateChooserDialogTest {
  @TempDir
  lateinit var dir: Path

  init {
    // Headless mode has to be set before any AWT component is built.
    System.setProperty("java.awt.headless", "true")
  }

  @AfterEach
  fun clearTemplates() {
    System.clearProperty("devcontainer.templates")
  }

  private fun <T> DevcontainerTemplateChooserDialog.field(name: String): T =
    @Suppress("UNCHECKED_CAST") (javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this) as T)

  private val DevcontainerTemplateChooserDialog.combo get() = field<ComboBox<TemplateData>>("templatesCombo")

  private fun DevcontainerTemplateChooserDialog.select(name: String) {
    // single fails unless exactly one template has that name.
    combo.selectedItem = (0 until combo.itemCount).map { combo.getItemAt(it) }.single { it.name == name }
  }

  private fun DevcontainerTemplateChooserDialog.checkBox(text: String): JCheckBox {
    var root: Component = combo
    while (root.parent != null) root = root.parent
    // Depth-first sequence of the component and all of its descendants.
    fun Component.all(): Sequence<Component> = sequenceOf(this) + ((this as? Container)?.components.orEmpty().asSequence().flatMap { it.all() })
    return root.all().filterIsInstance<JCheckBox>().single { it.text.startsWith(text) }
  }

  @Test
  fun `dialog preselects the default template and gives its choices`() {
    val dialog = DevcontainerTemplateChooserDialog(dir)
    assertEquals("Default", dialog.getSelectedTemplate().name)
    assertEquals(emptyMap<String, String>(), dialog.getOptions())
    assertEquals(dir.resolve(".devcontainer"), dialog.workingDir)
    assertTrue(dialog.isGenerateCustomizations)
    assertTrue(dialog.checkBox("Generate").isEnabled)

    dialog.select("Python 3")
    assertEquals(mapOf("imageVariant" to "3.12"), dialog.getOptions())
    dialog.checkBox("Generate").doClick()
    assertFalse(dialog.isGenerateCustomizations)
  }

  @Test
  fun `first template is selected when none is named Default`() {
    val templates = dir.resolve("t.json")
    // One template with a boolean option defaulting to true, which the dialog reports as the
    // string "true".
    Files.writeString(templates, """{"templates":[{"id":"a/b-c","name":"B","options":{"x":{"type":"boolean","default":true}}}]}""")
    System.setProperty("devcontainer.templates", templates.toString())
    val dialog = DevcontainerTemplateChooserDialog(dir)
    assertEquals("a/b-c", dialog.getSelectedTemplate().id)
    assertEquals(mapOf("x" to "true"), dialog.getOptions())
  }

  @Test
  fun `working directory is a devcontainer folder, a unique template subfolder in a non-empty one, or the typed location`() {
    val dialog = DevcontainerTemplateChooserDialog(dir)
    dialog.select("Base Debian")
    val devcontainer = Files.createDirectories(dir.resolve(".devcontainer"))
    assertEquals(devcontainer, dialog.workingDir)
    // Once the folder is non-empty, the working directory becomes a subfolder named after the
    // template.
    Files.createFile(devcontainer.resolve("devcontainer.json"))
    assertEquals(devcontainer.resolve("base_debian"), dialog.workingDir)
    Files.createDirectory(devcontainer.resolve("base_debian"))
    // An existing subfolder gets a unique name with a numeric suffix: base_debian, then
    // base_debian_1.
    assertEquals(devcontainer.resolve("base_debian_1"), dialog.workingDir)

    dialog.field<TextFieldWithBrowseButton>("locationComponent").text = devcontainer.toString()
    assertEquals(devcontainer.resolve("base_debian_1"), dialog.workingDir)
    // A typed location takes effect only after the Compute checkbox is toggled.
    dialog.checkBox("Compute").doClick()
    assertEquals(devcontainer, dialog.workingDir)
  }
}
