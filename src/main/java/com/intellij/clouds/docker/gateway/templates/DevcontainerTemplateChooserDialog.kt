/*
 * Shows a modal dialog where the user picks a devcontainer template, a target folder, values for
 * the template's options and whether to generate a customizations section. Calling init() makes
 * the dialog framework run createCenterPanel, which builds the layout and stores the live
 * components in nullable fields. updateOnSelection then reads those fields, so it must not run
 * before that. Each change of template refreshes the description, publisher, documentation link,
 * option editors and the target-path preview through updateOnSelection, then repacks the dialog.
 * After the dialog closes, callers read the results from workingDir, getOptions,
 * getSelectedTemplate and isGenerateCustomizations.
 */
package com.intellij.clouds.docker.gateway.templates

import com.intellij.clouds.docker.gateway.DockerGatewayBundle
import com.intellij.docker.agent.devcontainers.feautures.TemplateData
import com.intellij.docker.agent.devcontainers.feautures.getDevcontainerTemplates
import com.intellij.docker.agent.util.isEmpty
import com.intellij.ide.BrowserUtil
import com.intellij.openapi.fileChooser.FileChooserDescriptor
import com.intellij.openapi.observable.properties.AtomicProperty
import com.intellij.openapi.ui.ComboBox
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.ui.TextFieldWithBrowseButton
import com.intellij.openapi.util.text.Strings
import com.intellij.ui.ColoredListCellRenderer
import com.intellij.ui.JBColor
import com.intellij.ui.SimpleTextAttributes
import com.intellij.ui.components.ActionLink
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.dsl.builder.Align
import com.intellij.ui.dsl.builder.BottomGap
import com.intellij.ui.dsl.builder.Cell
import com.intellij.ui.dsl.builder.Row
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.dsl.builder.selected
import com.intellij.ui.dsl.builder.text
import com.intellij.ui.layout.selectedValueMatches
import com.intellij.ui.util.preferredHeight
import com.intellij.util.ui.JBDimension
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.SwingHelper

import java.awt.Dimension
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths

import javax.swing.JComponent
import javax.swing.JEditorPane
import javax.swing.JList

/**
 * initialLocation only seeds the location field. Every later path calculation reads the field's
 * current text instead.
 */
@Suppress("HardCodedStringLiteral")
class DevcontainerTemplateChooserDialog(private val initialLocation: Path) : DialogWrapper(false) {

  /**
   * These stay null until createCenterPanel fills them in. Several methods dereference them with
   * !!, so those methods must not run before init().
   */
  private var locationComponent: TextFieldWithBrowseButton? = null
  private var optionsPanel: OptionsPanel? = null
  private var templatesCombo: ComboBox<TemplateData>? = null
  private var descriptionField: Cell<JEditorPane>? = null
  private var publisherPane: JEditorPane? = null
  private var templatePageUrl: String? = null
  private var templateLink: ActionLink? = null
  private var optionsGroup: Row? = null
  private var finalLocationInfoCell: Cell<JEditorPane>? = null

  /**
   * One property sets the checkbox's initial state, controls whether the preview row is visible
   * and picks the branch taken in computeWorkingDir.
   */
  private val computeLocationAutomatically = AtomicProperty(true)
  private var generateCustomizationSection: Boolean = true

  /**
   * init() triggers createCenterPanel, so the fields are set before updateOnSelection runs. The
   * cast needs the combo to hold a selected template, so an empty template list makes it throw.
   */
  init {
    init()
    title = DockerGatewayBundle.message("devcontainer.dialog.title.create.configuration")
    isResizable = false
    updateOnSelection(templatesCombo?.selectedItem as TemplateData)
  }

  override fun createCenterPanel(): JComponent {
    val panel = panel {
      row(DockerGatewayBundle.message("DevcontainerTemplateChooserDialog.location")) {
        // With this descriptor the chooser selects a single folder, not a file, and the chosen
        // folder's path is written into the text field.
        val component = textFieldWithBrowseButton(FileChooserDescriptor(false, true, false, false, false, false)) { it.path }
          .align(Align.FILL)
        component.text(initialLocation.toString())

        locationComponent = component.component
      }
      row {
        checkBox(DockerGatewayBundle.message("DevcontainerTemplateChooserDialog.checkbox.compute.location.automatically"))
          .onChanged { cb -> computeLocationAutomatically.set(cb.isSelected) }
          .selected(computeLocationAutomatically.get())
      }

      row {
        // The text starts empty and updateOnSelection fills it. The row is shown only while
        // automatic location is on.
        finalLocationInfoCell = comment("")
      }.visibleIf(computeLocationAutomatically)

      row {
        label(DockerGatewayBundle.message("devcontainer.template.border.title.template"))

        val templates = getDevcontainerTemplates()
        val combo = comboBox(templates)
          .applyToComponent {
            preferredSize = Dimension(PREFERRED_TEMPLATE_LIST_WIDTH, preferredHeight)
            // The renderer gets a width budget smaller than the combo itself, and it trims each
            // description to fit that budget.
            renderer = TemplateListCellRenderer(PREFERRED_TEMPLATE_LIST_WIDTH - 35)
            setSwingPopup(false)
            // A template named "Default" is preselected when one exists; otherwise the combo keeps
            // its own initial selection.
            templates.firstOrNull { it.name == "Default" }?.let { selectedItem = it }
          }
          .onChanged { combo ->
            val selectedItem = combo.selectedItem as TemplateData
            updateOnSelection(selectedItem)
          }
        templatesCombo = combo.component
      }

      indent {
        row {
          // Clicking opens whichever URL the most recent selection stored, and does nothing when
          // that URL is null.
          templateLink = link("") { templatePageUrl?.let { BrowserUtil.browse(it) } }.component
        }
        row {
          descriptionField = comment("", maxLineLength = DESCRIPTION_TEXT_MAX_WIDTH)
        }
        row {
          comment(DockerGatewayBundle.message("devcontainer.template.label.publisher"))
          publisherPane = comment("").component
        }
      }

      optionsGroup = group(DockerGatewayBundle.message("devcontainer.template.border.title.options")) {
        row {
          optionsPanel = OptionsPanel()
          cell(JBScrollPane(optionsPanel).apply {
            // The scroll pane's height is capped, so a template with many options scrolls instead
            // of making the dialog taller.
            maximumSize = JBDimension(maximumSize.width, MAX_OPTION_LIST_HEIGHT)
            preferredSize = JBDimension(PREFERRED_TEMPLATE_LIST_WIDTH, MAX_OPTION_LIST_HEIGHT)
          }
          )
        }
      }

      row {
        checkBox(DockerGatewayBundle.message("devcontainer.template.generate.customizations.label"))
          .onChanged { generateCustomizationSection = it.isSelected }
          .selected(generateCustomizationSection)
          .enabledIf(templatesCombo!!.selectedValueMatches {
            it?.owner != "JetBrains"
          })
        contextHelp(DockerGatewayBundle.message("devcontainer.template.customizations.hint"))
        bottomGap(BottomGap.MEDIUM)
      }
    }
    return panel.withBorder(JBUI.Borders.customLineBottom(JBColor.lightGray))
  }

  val isGenerateCustomizations: Boolean
    get() = generateCustomizationSection

  // An existing non-empty .devcontainer folder gets a unique per-template subfolder
  private fun computeWorkingDir(): Path {
    val location = Paths.get(locationComponent!!.text)

    return if (computeLocationAutomatically.get()) {
      // Path.endsWith compares whole name elements, so "/a/.devcontainer" matches but
      // "/a/my.devcontainer" does not.
      if (location.endsWith(".devcontainer")) {
        if (Files.exists(location) && !location.isEmpty()) {
          val templateFolder = location.resolve(computeTemplateFolderNameFromTemplateData())
          generateUniqueFolderName(templateFolder)
        }
        else {
          location
        }
      }
      else {
        // Example with automatic location on: location "/proj", an existing non-empty
        // "/proj/.devcontainer" and template id ".../python-3" give
        // "/proj/.devcontainer/python_3", which is then passed to generateUniqueFolderName.
        val devcontainerFolder = location.resolve(".devcontainer")
        if (Files.exists(devcontainerFolder) && !devcontainerFolder.isEmpty()) {
          val templateFolder = devcontainerFolder.resolve(computeTemplateFolderNameFromTemplateData())
          generateUniqueFolderName(templateFolder)
        }
        else {
          devcontainerFolder
        }
      }
    }
    else {
      location
    }
  }

  private fun computeTemplateFolderNameFromTemplateData(): String {
    val selectedItem = templatesCombo!!.selectedItem as TemplateData
    val id = selectedItem.id
    // The last path segment of the id is kept and every character outside ASCII letters and digits
    // becomes "_", so "org/templates/node-js" turns into "node_js".
    val folderName = id.substringAfterLast('/')
    return folderName.replace(Regex("[^a-zA-Z0-9]"), "_")
  }

  private fun updateOnSelection(template: TemplateData) {
    descriptionField?.component?.text = template.description
    publisherPane?.text = if (Strings.isEmpty(template.publisher)) DockerGatewayBundle.message(
      "devcontainer.template.publisher.unknown") else template.publisher
    templatePageUrl = template.documentationURL
    templateLink?.text = template.documentationURL

    // setup rebuilds the editors for the new template. The group is shown only if at least one of
    // them ends up visible.
    optionsPanel?.setup(template.options)
    optionsGroup?.visible(optionsPanel?.editors?.any { it.isVisible } == true)

    if (computeLocationAutomatically.get()) {
      // The preview uses the location text and template selected right now.
      finalLocationInfoCell!!.text("Files will be generated in: " + computeWorkingDir().toString())
    }
    // The dialog is not user-resizable, so pack() is what fits it to content that changed height.
    pack()
  }

  /**
   * Only visible editors count, and any editor whose id or value is null is skipped. If two
   * editors share an id, the later one wins.
   */
  fun getOptions(): Map<String, String> {
    val result = mutableMapOf<String, String>()
    optionsPanel?.let {
      for (optionEditor in it.editors) {
        if (optionEditor.isVisible) {
          val optionId = optionEditor.optionId ?: continue
          val optionValue = optionEditor.optionValue ?: continue
          result[optionId] = optionValue
        }
      }
    }
    return result
  }

  /**
   * The path is recomputed on every read from the current field text, selection and file system,
   * so two reads can differ.
   */
  val workingDir: Path
    get() = computeWorkingDir()

  fun getSelectedTemplate(): TemplateData {
    return templatesCombo?.selectedItem as TemplateData
  }

  companion object {
    /**
     * This is a character limit for the description's line length, not a pixel value.
     */
    private const val DESCRIPTION_TEXT_MAX_WIDTH = 100
    /**
     * Scaled for HiDPI screens so the pixel sizes stay the same visually.
     */
    private val PREFERRED_TEMPLATE_LIST_WIDTH = JBUI.scale(500)
    private val MAX_OPTION_LIST_HEIGHT = JBUI.scale(100)

  }

  private class TemplateListCellRenderer(val listWidth: Int) : ColoredListCellRenderer<TemplateData>() {
    override fun customizeCellRenderer(list: JList<out TemplateData>,
                                       value: TemplateData?,
                                       index: Int,
                                       selected: Boolean,
                                       hasFocus: Boolean) {
      if (value == null) {
        return
      }
      val fm = getFontMetrics(font)
      append(value.name, SimpleTextAttributes.REGULAR_ATTRIBUTES)
      // Swing passes index -1 when drawing the closed combo's own display, so only the name
      // appears there and descriptions appear in the popup list.
      if (index >= 0) {
        val description = value.description ?: return
        append("  ")
        // Example: with listWidth 465 and the name plus two spaces measuring 100 pixels, the
        // description gets 365 pixels. If nothing is left, the description is dropped.
        var remWidth = listWidth - fm.stringWidth(value.name + "  ")
        if (remWidth > 0) {
          val truncatedDescription = SwingHelper.truncateStringWithEllipsis(description, remWidth, fm)
          append(truncatedDescription, SimpleTextAttributes.GRAYED_ATTRIBUTES)
        }
      }
    }
  }
}
