// Stand-in for the host platform's Module; the stand-in project has no modules.
package com.intellij.openapi.module;

public interface Module {
}
