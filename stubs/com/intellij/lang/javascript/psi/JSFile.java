// Stand-in for the JavaScript plug-in's JSFile: a script file read by a small scanner of its top-level imports,
// exports and re-exports; module names resolve relative to the file, or to a package under node_modules.
package com.intellij.lang.javascript.psi;

import com.intellij.javascript.nodejs.NodeModuleDirectorySearchProcessor;
import com.intellij.lang.ecmascript6.psi.ES6ImportDeclaration;
import com.intellij.lang.javascript.frameworks.modules.JSExactFileReference;
import com.intellij.lang.typescript.modules.TypeScriptNodeSearchProcessor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JSFile implements PsiFile, JSElement {
  private static final String[] EXTENSIONS = {".d.ts", ".tsx", ".ts", ".jsx", ".js", ".mjs", ".cjs"};
  private static final String MODULE = "\\s*(['\"][^'\"]+['\"])";
  private static final Pattern IMPORT = Pattern.compile("\\bimport\\s+(?:type\\s+)?(?:[\\w$*{}\\s,]+?\\s+from)?" + MODULE);
  private static final Pattern DECLARATION = Pattern.compile(
    "\\bexport\\s+(default\\s+)?(?:declare\\s+)?(?:async\\s+)?(?:abstract\\s+)?(?:function\\*?|class|const|let|var|interface|type|enum|namespace)\\s+([\\w$]+)");
  private static final Pattern DEFAULT = Pattern.compile("\\bexport\\s+default\\b");
  private static final Pattern LIST = Pattern.compile("\\bexport\\s+(?:type\\s+)?\\{([^}]*)}(?:\\s*from" + MODULE + ")?");
  private static final Pattern STAR = Pattern.compile("\\bexport\\s+(?:type\\s+)?\\*\\s*(?:as\\s+([\\w$]+)\\s*)?from" + MODULE);

  /** {@code export {imported as exported} from module}; {@code export * from module} has both names null. */
  public record ReExport(String module, String importedName, String exportedName) { }

  /** A name the file exports from its own declarations ("default" for its default export). */
  public record ExportedElement(JSFile file, String name) implements JSElement {
    @Override
    public Project getProject() { return file.getProject(); }

    @Override
    public JSFile getContainingFile() { return file; }
  }

  private final Project project;
  private final VirtualFile file;
  private final List<ES6ImportDeclaration> imports = new ArrayList<>();
  private final Set<String> exportedNames = new LinkedHashSet<>();
  private final List<ReExport> reExports = new ArrayList<>();

  public JSFile(Project project, VirtualFile file) {
    this.project = project;
    this.file = file;
    String text;
    try {
      text = new String(file.contentsToByteArray(), StandardCharsets.UTF_8);
    }
    catch (IOException e) {
      text = "";
    }
    text = text.replaceAll("(?s)/\\*.*?\\*/", " ").replaceAll("(?m)(^|\\s)//.*$", " ");
    for (Matcher m = IMPORT.matcher(text); m.find(); ) imports.add(new ES6ImportDeclaration(this, m.group(1)));
    for (Matcher m = DECLARATION.matcher(text); m.find(); ) exportedNames.add(m.group(1) != null ? "default" : m.group(2));
    if (DEFAULT.matcher(text).find()) exportedNames.add("default");
    for (Matcher m = LIST.matcher(text); m.find(); ) {
      for (String specifier : m.group(1).split(",")) {
        String[] names = specifier.trim().replaceFirst("^type\\s+", "").split("\\s+as\\s+");
        if (names[0].isEmpty()) continue;
        String exported = names[names.length - 1];
        if (m.group(2) == null) exportedNames.add(exported);
        else reExports.add(new ReExport(unquote(m.group(2)), names[0], exported));
      }
    }
    for (Matcher m = STAR.matcher(text); m.find(); ) {
      reExports.add(new ReExport(unquote(m.group(2)), m.group(1) == null ? null : "*", m.group(1)));
    }
  }

  private static String unquote(String quoted) { return quoted.substring(1, quoted.length() - 1); }

  @Override
  public Project getProject() { return project; }

  @Override
  public JSFile getContainingFile() { return this; }

  @Override
  public VirtualFile getVirtualFile() { return file; }

  public List<ES6ImportDeclaration> getImportDeclarations() { return imports; }

  public Set<String> getExportedNames() { return exportedNames; }

  public List<ReExport> getReExports() { return reExports; }

  public ExportedElement findExportedElement(String name) {
    return exportedNames.contains(name) ? new ExportedElement(this, name) : null;
  }

  /** The file a module name written in this file refers to: a relative path (with an extension or a directory's
   *  entry), or a package under the nearest node_modules. */
  public JSFile resolveModule(String moduleName) {
    VirtualFile dir = file.getParent();
    if (moduleName.startsWith(".")) return resolveIn(dir, moduleName);
    for (; dir != null; dir = dir.getParent()) {
      VirtualFile nodeModules = dir.findChild("node_modules");
      JSFile resolved = nodeModules == null ? null : resolveIn(nodeModules, moduleName);
      if (resolved != null) return resolved;
    }
    return null;
  }

  private JSFile resolveIn(VirtualFile dir, String path) {
    VirtualFile target = dir.findFileByRelativePath(path);
    for (int i = 0; (target == null || target.isDirectory()) && i < EXTENSIONS.length; i++) {
      VirtualFile withExtension = dir.findFileByRelativePath(path + EXTENSIONS[i]);
      if (withExtension != null && !withExtension.isDirectory()) target = withExtension;
    }
    if (target != null && target.isDirectory()) {
      target = JSExactFileReference.resolveForNpmPackages(target, file.getName().matches(".*\\.[cm]?tsx?")
                                                                  ? new TypeScriptNodeSearchProcessor(EXTENSIONS)
                                                                  : new NodeModuleDirectorySearchProcessor(EXTENSIONS));
    }
    return target == null ? null : (JSFile)PsiManager.getInstance(project).findFile(target);
  }

  @Override
  public boolean equals(Object o) { return o instanceof JSFile f && f.file.equals(file); }

  @Override
  public int hashCode() { return file.hashCode(); }
}
