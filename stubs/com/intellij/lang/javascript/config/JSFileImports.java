// Stand-in for the JavaScript plug-in's JSFileImports: the file whose imports an import graph follows.
package com.intellij.lang.javascript.config;

import com.intellij.lang.javascript.psi.JSFile;

public record JSFileImports(JSFile file) {
}
