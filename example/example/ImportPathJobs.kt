/*
 * Finds the module name that an import of one exported symbol would use, with the user's
 * excluded-imports setting applied, in a project rooted at the given directory. Paths are resolved
 * against the directory's real path and loaded as script PSI files, and the builder enumerates
 * candidate import descriptors. With --all, every candidate is printed and marked when excluded;
 * otherwise the default search processor picks one into a Ref.
 */
package example

import com.intellij.lang.ecmascript6.psi.impl.JSImportPathBuilder
import com.intellij.lang.ecmascript6.psi.impl.JSImportPathConfiguration
import com.intellij.lang.javascript.formatter.JSCodeStyleSettings
import com.intellij.lang.javascript.modules.imports.JSImportDescriptor
import com.intellij.lang.javascript.psi.JSFile
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Ref
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.psi.PsiManager
import java.nio.file.Path

fun jsImport(args: List<String>) {
  // --exclude may repeat; each occurrence adds the value after it.
  val excluded = args.indices.filter { args[it] == "--exclude" }.map { args.getOrNull(it + 1) ?: usage("--exclude needs a pattern") }
  // Values following --exclude are not positional.
  val positional = args.filterIndexed { i, a -> !a.startsWith("--") && args.getOrNull(i - 1) != "--exclude" }
  if (positional.size != 4) usage("expected 4 arguments, got ${positional.size}")
  val (dir, placePath, importPath, symbol) = positional
  // toRealPath resolves links and fails for a missing directory, which becomes a usage error.
  val base = runCatching { Path.of(dir).toRealPath() }.getOrNull() ?: usage("no directory $dir")
  val project = Project(base.fileName.toString(), base.toString())
  fun file(path: String) = LocalFileSystem.getInstance().findFileByNioFile(base.resolve(path))
                             ?.let { PsiManager.getInstance(project).findFile(it) } as? JSFile ?: usage("$path: no script file in $dir")
  val place = file(placePath)
  val target = file(importPath)
  val element = target.findExportedElement(symbol)
                ?: usage("$importPath does not export $symbol; it exports: ${target.exportedNames.joinToString()}")
  // the user's code style: module names never to import from
  JSCodeStyleSettings.getSettings(place).setBlacklistImports(*excluded.toTypedArray())
  val builder = JSImportPathBuilder.createBuilder(JSImportPathConfiguration(place, element, target.virtualFile))
  if ("--all" in args) {
    // Only patterns containing "*" go into the glob matcher; plain names are checked through the
    // set passed below.
    val matcher = TypeScriptConfigUtil.getPathMatcher(excluded.filter { "*" in it })
    builder.processDescriptors {
      val mark = if (JSImportPathBuilder.isExcludedName(excluded.toSet(), matcher, it.moduleDescriptor)) "  (excluded)" else ""
      println("${it.moduleName}  [${it.importType} ${it.exportedName ?: ""}]$mark")
      // Returning true keeps the enumeration going through every descriptor.
      true
    }
    return
  }
  val result = Ref<JSImportDescriptor>()
  // The default processor stores its pick in result, which stays empty when nothing is chosen.
  builder.processDescriptors(JSImportPathBuilder.createDefaultSearchProcessor(result, builder))
  println(result.get()?.moduleName ?: "no module name")
}
