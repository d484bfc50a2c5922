// Stand-in for the JavaScript plug-in's kind of an import (bare, default, by name...).
package com.intellij.lang.javascript.modules.imports;

public interface JSImportExportType {
}
