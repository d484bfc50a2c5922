/*
 * Tests how JSImportPathBuilder derives candidate module names for importing an exported symbol
 * from one file into another. Each test writes a small project into a temporary directory with
 * project. It then calls builder, which sets up a builder from the importing file, the symbol's
 * exported element and the target file. The helpers read the candidates three ways: all collects
 * every descriptor offered, names maps them to module names, and best lets the default search
 * processor pick one. The cases cover tsconfig path mappings, barrel re-exports, exclusions,
 * extension stripping, node_modules packages, typesVersions and linked workspace packages.
 */
package com.intellij.lang.ecmascript6.psi.impl

import com.intellij.lang.javascript.frameworks.modules.JSModulePathMappings
import com.intellij.lang.javascript.modules.JSModuleNameInfo
import com.intellij.lang.javascript.modules.imports.JSImportDescriptor
import com.intellij.lang.javascript.psi.JSFile
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Ref
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.psi.PsiManager
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

class JSImportPathBuilderTest {
  @TempDir
  lateinit var tmp: Path

  private val paths = """{ "compilerOptions": { "baseUrl": ".", "paths": { "@app/*": ["src/*"] } } }"""
  private val util = "export function helper() {}\nexport default class Util {}\n"

  /** Files of a project; a text "->target" makes a symbolic link. */
  private fun project(vararg files: Pair<String, String>): Path {
    // toRealPath resolves links in the temporary directory's own path, so every file below is
    // addressed by its real location.
    val root = tmp.toRealPath()
    for ((path, text) in files) {
      val file = root.resolve(path)
      Files.createDirectories(file.parent)
      // A relative link target such as ../../packages/lib is resolved from the link's own
      // directory, not from the root.
      if (text.startsWith("->")) Files.createSymbolicLink(file, Path.of(text.substring(2))) else Files.writeString(file, text)
    }
    return root
  }

  /**
   * The symbol defaults to helper, one of util's two exports, and passing default selects the Util
   * class instead. The !! fails the test at once if the target does not export that name.
   */
  private fun builder(root: Path, place: String, file: String, symbol: String = "helper"): JSImportPathBuilder {
    val psi = PsiManager.getInstance(Project("test", root.toString()))
    fun jsFile(path: String) = psi.findFile(LocalFileSystem.getInstance().findFileByNioFile(root.resolve(path))) as JSFile
    val target = jsFile(file)
    return JSImportPathBuilder.createBuilder(JSImportPathConfiguration(jsFile(place), target.findExportedElement(symbol)!!, target.virtualFile))
  }

  /**
   * The processor returns true for every descriptor, so the search never stops early and the list
   * keeps the builder's own order.
   */
  private fun JSImportPathBuilder.all() = mutableListOf<JSImportDescriptor>().also { list -> processDescriptors { list += it; true } }

  private fun JSImportPathBuilder.names() = all().map { it.moduleName }

  private fun JSImportPathBuilder.best(): String? {
    val result = Ref<JSImportDescriptor>()
    // The default search processor stores its pick in result. If nothing was chosen, get() is null
    // and best returns null.
    processDescriptors(JSImportPathBuilder.createDefaultSearchProcessor(result, this))
    return result.get()?.moduleName
  }

  @Test
  fun `best name comes from the path mappings`() {
    val root = project("tsconfig.json" to paths, "src/app/view.ts" to "", "src/lib/util.ts" to util)
    val builder = builder(root, "src/app/view.ts", "src/lib/util.ts")
    assertEquals("@app/lib/util", builder.best())
  }

  @Test
  fun `all candidates in order, and the filtered forms`() {
    val root = project("tsconfig.json" to paths, "package.json" to "{}",
                       "src/main.ts" to "import { other } from './lib';\nimport x from './lib/util';",
                       "src/lib/index.ts" to "export * from './util';", "src/lib/util.ts" to util)
    val builder = builder(root, "src/main.ts", "src/lib/util.ts")
    // The five names are the barrel ./lib, the file itself, the mapped barrel @app/lib, and then
    // ./lib and ./lib/util again. The last two equal the module names already imported in main.ts.
    assertEquals(listOf("./lib", "./lib/util", "@app/lib", "./lib", "./lib/util"), builder.names())
    // best settles on the barrel ./lib rather than the file name.
    assertEquals("./lib", builder.best())
    val direct = mutableListOf<String>()
    // Direct names give only ./lib/util, without the barrel forms ./lib and @app/lib.
    builder.processDirectModuleNames(false) { direct += it.moduleName; true }
    assertEquals(listOf("./lib/util"), direct)
    // The same pair of files is used again, but this time for the default export Util.
    val defaultExport = builder(root, "src/main.ts", "src/lib/util.ts", "default")
    val names = mutableListOf<String>()
    defaultExport.processModuleNames { names += it.moduleName; true }
    // export * passes no default export on: neither the barrel nor the import from it offers Util
    assertEquals(listOf("./lib/util", "@app/lib/util", "./lib/util"), names)
  }

  @Test
  fun `mapped names for a base url come sorted, shortest first, whatever the mapping order`() {
    // This tsconfig.json has no paths, because the mappings are handed to getMappingsForBaseUrl
    // directly.
    val root = project("tsconfig.json" to "{}", "main.ts" to "", "src/lib/util.ts" to util)
    val builder = builder(root, "main.ts", "src/lib/util.ts")
    val mappings = JSModulePathMappings.fromJson(mapOf("@app/*" to listOf("src/*"), "@lib/*" to listOf("src/lib/*"), "util" to listOf("src/lib/util")))
    val base = LocalFileSystem.getInstance().findFileByNioFile(root)!!
    // Three mappings reach util.ts with prefixes of different length, and the map lists them as
    // @app, @lib, util. The result comes out in the reverse order, util, @lib/util, @app/lib/util,
    // shortest name first.
    assertEquals(listOf("util", "@lib/util", "@app/lib/util"), builder.getMappingsForBaseUrl(base, mappings).map { it.moduleName })
  }

  @Test
  fun `exclusions match names exactly, and globs only for names with a star`() {
    val info = { name: String -> JSModuleNameInfo(name, null, null) }
    val matcher = TypeScriptConfigUtil.getPathMatcher(listOf("@app/*", "lodash/**"))
    // A name found in the exclusion set is excluded even without a matcher.
    assertTrue(JSImportPathBuilder.isExcludedName(setOf("./x"), null, info("./x")))
    assertTrue(JSImportPathBuilder.isExcludedName(setOf(), matcher, info("@app/util")))
    assertFalse(JSImportPathBuilder.isExcludedName(setOf(), matcher, info("@app/lib/util")))
    assertTrue(JSImportPathBuilder.isExcludedName(setOf(), matcher, info("lodash/fp/map")))
    assertFalse(JSImportPathBuilder.isExcludedName(setOf(), matcher, info("c:lodash/fp")))
    val root = project("tsconfig.json" to paths, "src/app/view.ts" to "", "src/util.ts" to util)
    val result = Ref<JSImportDescriptor>()
    builder(root, "src/app/view.ts", "src/util.ts").processDescriptors(JSImportPathBuilder.createSearchProcessor(result, arrayOf("@app/*")))
    assertEquals("../util", result.get().moduleName)
  }

  @Test
  fun `extensions are stripped longest first, but not from an existing import`() {
    val root = project("main.ts" to "import { parse } from 'foo/lib/parse';",
                       "node_modules/foo/package.json" to """{ "name": "foo" }""",
                       "node_modules/foo/lib/parse.d.ts" to "export declare function parse(): void;",
                       "src/Button.tsx" to "export const Button = 1;")
    // Both candidates are foo/lib/parse, which shows that the whole .d.ts suffix is removed and no
    // .d part is left behind.
    assertEquals(listOf("foo/lib/parse", "foo/lib/parse"), builder(root, "main.ts", "node_modules/foo/lib/parse.d.ts", "parse").names())
    // The .tsx suffix is stripped as well, giving ./src/Button.
    assertEquals(listOf("./src/Button"), builder(root, "main.ts", "src/Button.tsx", "Button").names())
  }

  @Test
  fun `node_modules names end the search unless the place is in node_modules`() {
    // foo's types entry, index.d.ts, re-exports lib/parse. The nested esm package reaches it
    // through entry.mjs.
    val root = project("node_modules/foo/package.json" to """{ "name": "foo", "types": "index.d.ts" }""",
                       "node_modules/foo/index.d.ts" to "export * from './lib/parse';",
                       "node_modules/foo/lib/parse.d.ts" to "export declare function parse(): void;",
                       "node_modules/foo/esm/package.json" to """{ "main": "entry.mjs" }""",
                       "node_modules/foo/esm/entry.mjs" to "export * from '../lib/parse';",
                       "node_modules/bar/index.ts" to "", "main.ts" to "")
    // .mjs allows no directory import from TypeScript, so the sibling esm is named by its entry file
    assertEquals(listOf("foo", "foo/esm/entry.mjs", "foo/lib/parse"), builder(root, "main.ts", "node_modules/foo/lib/parse.d.ts", "parse").names())
    // From inside node_modules the package names do not end the search, so the last candidate is
    // the relative ../foo/lib/parse.
    assertEquals("../foo/lib/parse", builder(root, "node_modules/bar/index.ts", "node_modules/foo/lib/parse.d.ts", "parse").names().last())
  }

  @Test
  fun `re-exports rename, chain and stop at cycles`() {
    // a.ts and b.ts re-export each other with export *, forming a cycle the search has to leave.
    // a.ts also renames helper to help, and index.ts renames the default to Util.
    val root = project("main.ts" to "", "lib/util.ts" to util, "lib/a.ts" to "export { helper as help } from './util';\nexport * from './b';",
                       "lib/b.ts" to "export * from './a';", "lib/index.ts" to "export * from './b';\nexport { default as Util } from './util';")
    // The first descriptor is the barrel ./lib, reached through index, b and a, and it carries the
    // renamed export help.
    val lib = builder(root, "main.ts", "lib/util.ts").all().first()
    assertEquals("./lib" to "help", lib.moduleName to lib.exportedName)
    val util = builder(root, "main.ts", "lib/util.ts", "default").all().first()
    assertEquals("./lib" to "Util", util.moduleName to util.exportedName)
    // A default export that is re-exported under a name is imported as a named specifier.
    assertEquals(ES6ImportPsiUtil.ImportExportType.SPECIFIER, util.importType)
  }

  @Test
  fun `typesVersions name the package for the installed compiler, and linked workspace packages by their name`() {
    val typesVersions = """{ "name": "foo", "types": "index.d.ts", "typesVersions": { "RANGE": { "*": ["ts4/*"] } } }"""
    // The package is built twice with the installed compiler at 5.4.2. The range >=4.0 covers that
    // version and gives priority 1 for foo, while <4.0 does not and gives priority 0.
    for ((range, priority) in listOf(">=4.0" to 1, "<4.0" to 0)) {
      val root = project("main.ts" to "", "node_modules/typescript/package.json" to """{ "version": "5.4.2" }""",
                         "node_modules/foo/package.json" to typesVersions.replace("RANGE", range), "node_modules/foo/index.d.ts" to "",
                         "node_modules/foo/ts4/index.d.ts" to "export declare const v: number;")
      val first = builder(root, "main.ts", "node_modules/foo/ts4/index.d.ts", "v").all().first()
      assertEquals("foo" to priority, first.moduleName to first.priority)
    }
    // node_modules/@ws/lib is a link to packages/lib, so the workspace package is reachable by its
    // package name as well as by its real relative path.
    val root = project("package.json" to """{ "name": "app" }""", "src/main.ts" to "",
                       "packages/lib/package.json" to """{ "name": "@ws/lib", "main": "index.ts" }""",
                       "packages/lib/index.ts" to "export * from './strings';", "packages/lib/strings.ts" to "export const upper = 1;",
                       "node_modules/@ws/lib" to "->../../packages/lib")
    // Package names come before relative paths, and within each group the package entry comes
    // before strings.
    assertEquals(listOf("@ws/lib", "@ws/lib/strings", "../packages/lib", "../packages/lib/strings"),
                 builder(root, "src/main.ts", "packages/lib/strings.ts", "upper").names())
  }
}
