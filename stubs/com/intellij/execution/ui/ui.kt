// Stand-in for the host platform's run content descriptor and console view.
package com.intellij.execution.ui

import com.intellij.execution.process.ProcessHandler

class RunContentDescriptor(val displayName: String, val processHandler: ProcessHandler?)

interface ConsoleView
