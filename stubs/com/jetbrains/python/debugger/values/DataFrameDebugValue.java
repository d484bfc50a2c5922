// Stand-in for the Python debugger's data frame value: a kernel variable, its Python type, and the kernel it lives in.
package com.jetbrains.python.debugger.values;

import com.intellij.jupyter.core.jupyter.connections.execution.PythonKernel;

public class DataFrameDebugValue {
  private final String name;
  private final String evaluationExpression;
  private final PythonKernel frameAccessor;
  private final String type;

  public DataFrameDebugValue(String name, String evaluationExpression, PythonKernel frameAccessor, String type) {
    this.name = name;
    this.evaluationExpression = evaluationExpression;
    this.frameAccessor = frameAccessor;
    this.type = type;
  }

  public String getName() { return name; }

  public String getEvaluationExpression() { return evaluationExpression; }

  public PythonKernel getFrameAccessor() { return frameAccessor; }

  public String getType() { return type; }
}
