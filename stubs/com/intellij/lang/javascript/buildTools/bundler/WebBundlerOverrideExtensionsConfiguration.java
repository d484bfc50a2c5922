// Stand-in for the JavaScript plug-in's marker of bundler-specific import configurations.
package com.intellij.lang.javascript.buildTools.bundler;

public interface WebBundlerOverrideExtensionsConfiguration {
}
