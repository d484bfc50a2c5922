// Stand-in for the host platform's file chooser settings.
package com.intellij.openapi.fileChooser

@Suppress("unused")
class FileChooserDescriptor(val chooseFiles: Boolean, val chooseFolders: Boolean, chooseJars: Boolean, chooseJarsAsFiles: Boolean,
                            chooseJarContents: Boolean, chooseMultiple: Boolean)
