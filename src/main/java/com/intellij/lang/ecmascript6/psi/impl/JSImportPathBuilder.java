package com.intellij.lang.ecmascript6.psi.impl;

import com.intellij.codeInsight.completion.CompletionUtil;
import com.intellij.javascript.nodejs.NodeModuleDirectorySearchProcessor;
import com.intellij.javascript.nodejs.PackageJsonData;
import com.intellij.javascript.nodejs.library.yarn.pnp.YarnPnpManager;
import com.intellij.lang.ecmascript6.actions.JSImportDescriptorBuilder;
import com.intellij.lang.ecmascript6.psi.ES6FromClause;
import com.intellij.lang.ecmascript6.psi.ES6ImportDeclaration;
import com.intellij.lang.ecmascript6.psi.ES6ImportExportDeclaration;
import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.lang.ecmascript6.resolve.JSFileReferencesUtil;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSStringUtil;
import com.intellij.lang.javascript.buildTools.bundler.WebBundlerOverrideExtensionsConfiguration;
import com.intellij.lang.javascript.buildTools.npm.PackageJsonUtil;
import com.intellij.lang.javascript.config.JSConfig;
import com.intellij.lang.javascript.config.JSFileImports;
import com.intellij.lang.javascript.config.graph.JSImportGraph;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.formatter.JSCodeStyleSettings;
import com.intellij.lang.javascript.frameworks.modules.JSExactFileReference;
import com.intellij.lang.javascript.frameworks.modules.JSModuleMapping;
import com.intellij.lang.javascript.frameworks.modules.JSModulePathMappings;
import com.intellij.lang.javascript.frameworks.modules.JSModulePathSubstitution;
import com.intellij.lang.javascript.frameworks.modules.JSModulePathSubstitutionImpl;
import com.intellij.lang.javascript.frameworks.modules.JSModulePattern;
import com.intellij.lang.javascript.frameworks.modules.JSPathMappingsUtil;
import com.intellij.lang.javascript.library.JSLibraryUtil;
import com.intellij.lang.javascript.modules.JSModuleDescriptorFactory;
import com.intellij.lang.javascript.modules.JSModuleNameInfo;
import com.intellij.lang.javascript.modules.JSNodeModuleStructure;
import com.intellij.lang.javascript.modules.NodeModuleUtil;
import com.intellij.lang.javascript.modules.imports.JSImportDescriptor;
import com.intellij.lang.javascript.modules.imports.JSImportExportType;
import com.intellij.lang.javascript.modules.imports.JSImportedElementDescriptor;
import com.intellij.lang.javascript.modules.imports.JSModuleDescriptor;
import com.intellij.lang.javascript.modules.imports.JSSimpleImportDescriptor;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.resolve.JSModuleReferenceContributor;
import com.intellij.lang.typescript.modules.TypeScriptNodeSearchProcessor;
import com.intellij.lang.typescript.modules.TypeScriptTypingsMapper;
import com.intellij.lang.typescript.tsconfig.JSFileImportsFactory;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigUtil;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleUtilCore;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectUtil;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.Processor;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.text.SemVer;
import com.intellij.webcore.resourceRoots.WebResourcesPathsConfiguration;

import java.nio.file.FileSystems;
import java.nio.file.InvalidPathException;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Subclasses customise the search through the protected hooks, such as processRootPaths,
 * getRootFromConfig, adjustFileToImport, createNodeModuleDescriptor and
 * processModuleUsingNodeModules, while the final methods fix the order of the steps.
 */
@ApiStatus.NonExtendable
public abstract class JSImportPathBuilder {
  /**
   * Used to report a search processor that is called again after it already holds a result, and to
   * report exclusion names that cannot be parsed as paths.
   */
  private static final Logger LOGGER = Logger.getInstance(JSImportPathBuilder.class);

  /**
   * Resolves a directory to its package entry file in resolveAsNpmPackage; the TypeScript variant
   * is used when the place module is TypeScript, and both are built with the extensions sorted
   * longest first.
   */
  @NotNull
  private final NodeModuleDirectorySearchProcessor mySearchProcessor;

  @NotNull protected final PsiElement myElementToImport;
  /**
   * The module that receives the import: an external module element or the file itself, always the
   * original element rather than a completion copy, so that paths are computed against the real
   * file.
   */
  @NotNull protected final PsiElement myPlaceModule;
  /**
   * The base that every relative module name and every ancestor check in this class is measured
   * from.
   */
  @NotNull protected final VirtualFile myPlaceModuleFile;
  @NotNull protected final VirtualFile myFileToImport;
  @NotNull protected final Project myProject;
  @Nullable protected final JSConfig myConfigFile;
  /**
   * Sorted by decreasing length, so getPossibleFileWithExtension, which keeps the first existing
   * file, tries ".d.ts" (5 characters) before ".ts" (3).
   */
  @NotNull protected final String[] myExtensions;
  @NotNull protected final JSImportPathConfiguration myConfiguration;
  /**
   * Falls back to BARE when no import type can be detected; with BARE, getInfoElementToImport
   * yields BARE_INFO and checkSymbolIn resolves symbols in bare mode.
   */
  @NotNull private final JSImportExportType myImportType;
  /**
   * May be null; normalizeNameForImportDescriptor rewrites every descriptor whose imported name
   * differs from this value.
   */
  @Nullable private final String myImportedName;
  @NotNull private final ES6ImportExportDeclaration.ImportExportPrefixKind myImportPrefix;

  /**
   * The TypeScript builder is chosen when either the place or the element to import is TypeScript;
   * only when neither is does the default builder apply.
   */
  @NotNull
  public static JSImportPathBuilder createBuilder(@NotNull JSImportPathConfiguration configuration) {
    PsiElement place = configuration.getPlace();
    PsiElement toImport = configuration.getElementToImport();
    if (DialectDetector.isTypeScript(place) || DialectDetector.isTypeScript(toImport)) {
      return new TypeScriptImportPathBuilder(configuration);
    }
    return new JSDefaultImportPathBuilder(configuration);
  }

  /**
   * The constructor must run before any search method, because all of them read the fields set
   * here, most of all myPlaceModule and the sorted extensions.
   */
  protected JSImportPathBuilder(@NotNull JSImportPathConfiguration configuration) {
    myConfiguration = configuration;
    PsiElement place = myConfiguration.getPlace();
    myProject = place.getProject();
    String[] extensions = ArrayUtil.copyOf(configuration.extensions());
    // The comparator negates the length, which gives a descending order, e.g. [".ts", ".d.ts",
    // ".tsx"] becomes [".d.ts", ".tsx", ".ts"].
    Arrays.sort(extensions, Comparator.comparing(el -> -el.length()));
    myExtensions = extensions;
    PsiFile originalFile = place.getContainingFile().getOriginalFile();
    // During completion the place is a copy; CompletionUtil maps it back to the original, and the
    // original file is used when no original element exists.
    PsiElement originalElement = CompletionUtil.getOriginalElement(place);
    if (originalElement == null) {
      originalElement = originalFile;
    }
    // Uses the original element if it is itself an external module; otherwise the original of the
    // enclosing external module, and when there is none, the original file.
    myPlaceModule = ES6PsiUtil.isExternalModule(originalElement)
                    ? originalElement
                    : ObjectUtils
                      .coalesce(ObjectUtils.doIfNotNull(ES6PsiUtil.findExternalModule(place), module -> CompletionUtil.getOriginalElement(module)),
                                originalFile);
    myPlaceModuleFile = myPlaceModule.getContainingFile().getVirtualFile();
    myFileToImport = configuration.getFileToImport();

    myElementToImport = configuration.getElementToImport();
    JSImportExportType candidateType = JSImportDescriptorBuilder.getImportType(myElementToImport, myPlaceModule);
    myImportType = ObjectUtils.coalesce(candidateType, ES6ImportPsiUtil.ImportExportType.BARE);
    myImportedName = configuration.getImportedName();
    // Receives the local sorted array, so directory resolution tries the longer extensions first
    // as well.
    mySearchProcessor = DialectDetector.isTypeScript(myPlaceModule)
                        ? new TypeScriptNodeSearchProcessor(extensions)
                        : new NodeModuleDirectorySearchProcessor(extensions);
    myConfigFile = configuration.getConfig();
    myImportPrefix = JSImportDescriptorBuilder.detectPrefixKind(myElementToImport, place);
  }

  /**
   * Adds a descriptor whose module name is the path relative to a root (config mapping root, web
   * resource directories, source roots or content root, in that order). It returns true when no
   * root contains the module, so the search goes on; contributors see the descriptor before the
   * processor does.
   */
  protected boolean processRootPaths(@NotNull JSImportedElementDescriptor importedDescriptor,
                                                       @NotNull JSImportDescriptorProcessor processor,
                                                       @NotNull final VirtualFile moduleFileOrDirectory,
                                                       @NotNull VirtualFile resolvedModuleFile) {
    String rootPath = getPathRelativeToRoots(moduleFileOrDirectory);
    if (rootPath != null) {
      JSModuleDescriptor moduleDescriptor = createModuleDescriptor(rootPath, moduleFileOrDirectory, resolvedModuleFile);
      return processDescriptorAndContributors(processor, new JSSimpleImportDescriptor(moduleDescriptor, importedDescriptor));
    }
    return true;
  }

  /**
   * Uses the path settings from the configuration; the four-argument overload lets callers force
   * other settings, such as EXACT.
   */
  @NotNull
  protected final JSModuleDescriptor createModuleDescriptor(@NotNull String rootPath, @NotNull VirtualFile moduleFileOrDirectory,
                                                            @NotNull VirtualFile resolvedModuleFile) {
    return createModuleDescriptor(rootPath, moduleFileOrDirectory, resolvedModuleFile, myConfiguration.getPathSettings());
  }

  /**
   * Every descriptor the builder emits goes through here, so each is tied to myPlaceModule and the
   * sorted extensions.
   */
  @NotNull
  protected final JSModuleDescriptor createModuleDescriptor(@NotNull String rootPath, @NotNull VirtualFile moduleFileOrDirectory,
                                                            @NotNull VirtualFile resolvedModuleFile,
                                                            @NotNull JSModuleNameInfo.ExtensionSettings settings) {
    return JSModuleDescriptorFactory.createModuleDescriptor(rootPath, moduleFileOrDirectory,
                                                            resolvedModuleFile, myPlaceModule, myExtensions,
                                                            settings);
  }

  /**
   * Runs only the directory-based and relative-path steps, with the processor wrapped so that it
   * sees module infos of the detected import type; whether the search stopped is not returned.
   */
  public final void processDirectModuleNames(boolean checkDirectoryImports, @NotNull JSImportDescriptorProcessor processor) {
    processDirectImportDescriptors(checkDirectoryImports, JSImportDescriptorProcessor.createModuleInfoProcessor(processor, myImportType));
  }

  /**
   * When checkDirectoryImports is true, linked projects and parent directories are tried first, so
   * package-style names come ahead of the plain relative path; otherwise only the relative path is
   * produced.
   */
  protected final boolean processDirectImportDescriptors(boolean checkDirectoryImports, @NotNull JSImportDescriptorProcessor processor) {
    if (checkDirectoryImports) {
      if (!processForRelatedProjects(processor)) return false;
      if (!processModuleFileUsingParentDirectories(processor)) return false;
    }
    return processForModuleFile(processor, getInfoElementToImport(), myFileToImport, myFileToImport);
  }

  /**
   * Handles an imported file that belongs to a different package root than the place, such as a
   * sibling package in a shared parent directory, which may be reachable through a link. Each
   * early return of true means that the case does not apply and the search simply goes on.
   */
  protected boolean processForRelatedProjects(@NotNull JSImportDescriptorProcessor processor) {
    // Directories, and files for which NodeModuleUtil reports a node_modules directory below the
    // guessed project directory, are left to the node_modules step.
    if (myFileToImport.isDirectory() || NodeModuleUtil.hasNodeModulesDirInPath(myFileToImport, ProjectUtil.guessProjectDir(myProject))) {
      return true;
    }

    VirtualFile placeRoot = myConfiguration.getPlaceRoot();
    if (placeRoot == null) return true;
    VirtualFile importRoot = myConfiguration.getImportedFileRoot();
    // With no imported root, or with the same root as the place, there is no other package to link
    // to.
    if (importRoot == null || placeRoot.equals(importRoot)) return true;
    VirtualFile importPackageJson = PackageJsonUtil.findChildPackageJsonFile(importRoot);
    if (importPackageJson == null) return true;
    VirtualFile commonParent = VfsUtilCore.getCommonAncestor(placeRoot, importRoot);
    // If the import root is the common ancestor, it contains the place root, so the two are not
    // sibling packages.
    if (commonParent == null || importRoot.equals(commonParent)) return true;
    PackageJsonData importData = PackageJsonData.getOrCreate(importPackageJson);
    String importPackageName = importData.getName();

    // A package.json without a name falls back to the directory name, e.g. a root "shared" gives
    // the package name "shared".
    if (importPackageName == null) {
      importPackageName = importRoot.getName();
    }
    String pathFromImportRoot = VfsUtilCore.getRelativePath(myFileToImport, importRoot);
    // The file to import must lie under the import root; otherwise this step yields nothing.
    if (pathFromImportRoot == null) return true;
    // May be null; getLinkedProject then returns null and nothing is processed.
    VirtualFile placeRootPackageJson = placeRoot.findChild("package.json");
    JSLinkedProject linkedProject = getLinkedProject(importRoot, placeRootPackageJson, importPackageName);
    return processLinkedProject(processor, linkedProject);
  }

  /**
   * Emits the bare package name for the package entry first, then every directory and file from
   * the source root down to the file to import, named through the linked project's path mapping.
   */
  private boolean processLinkedProject(@NotNull JSImportDescriptorProcessor processor, @Nullable JSLinkedProject linkedProject) {
    if (linkedProject == null) return true;
    VirtualFile importRoot = linkedProject.getSourceRoot();
    if (!processLinkedProjectRoot(processor, linkedProject, importRoot)) return false;
    return processHierarchy(importRoot, (candidate, resolvedFile, descriptor) -> {
      String path = linkedProject.getLinkedPath(candidate);
      // Candidates the linked project cannot map to a linked path are skipped while the walk
      // continues.
      if (path == null) return true;
      return processDescriptorAndContributors(processor, new JSSimpleImportDescriptor(createModuleDescriptor(path, candidate, resolvedFile), descriptor));
    });
  }

  /**
   * Resolves the linked package root to its entry file or files, maps each back to the source
   * tree, and, where the element is found there, reports the package name itself as the module
   * name.
   */
  private boolean processLinkedProjectRoot(@NotNull JSImportDescriptorProcessor processor,
                                           @NotNull JSLinkedProject linkedProject,
                                           @NotNull VirtualFile importRoot) {
    // resolveFileAsNpmPackage returns zero or one file, so this loop runs at most once.
    for (VirtualFile packageResolveFile : resolveFileAsNpmPackage(linkedProject.getLinkedPackageRoot())) {
      if (packageResolveFile == null) continue;
      VirtualFile sourceFile = linkedProject.getSourceFileByLinkedFile(packageResolveFile);
      if (sourceFile == null) continue;
      ResolvedElement resolved = checkSymbolIn(sourceFile);
      if (resolved == null) continue;
      JSModuleDescriptor info = createModuleDescriptor(linkedProject.getPackageName(), importRoot, sourceFile);
      for (JSImportedElementDescriptor descriptor : resolved.importedDescriptors) {
        if (!processDescriptorAndContributors(processor, new JSSimpleImportDescriptor(info, descriptor))) {
          return false;
        }
      }
    }

    return true;
  }

  /**
   * Offers parent directories of the imported file that resolve to it as packages or index files.
   * Example: importing /p/src/a/b/x.ts into /p/src/c/y.ts checks /p/src/a and then /p/src/a/b, and
   * stops below /p/src because that directory already contains the place.
   */
  private boolean processModuleFileUsingParentDirectories(@NotNull JSImportDescriptorProcessor processor) {
    VirtualFile importDirectory = myFileToImport.getParent();
    // The content root acts as an upper bound for the walk; when it is null, only the place
    // directory check stops the walk.
    VirtualFile sourceRoot = ProjectFileIndex.getInstance(myProject).getContentRootForFile(importDirectory);
    // When the place lies strictly inside the import directory, a relative path reaches the file
    // directly, so no parent is tried.
    if (VfsUtilCore.isAncestor(importDirectory, myPlaceModuleFile, true)) {
      return true;
    }

    VirtualFile placeDirectory = myPlaceModuleFile.getParent();
    if (placeDirectory == null) return true;
    if (!iterateParentDirectories(processor, importDirectory, placeDirectory, sourceRoot)) {
      return false;
    }
    return true;
  }

  /**
   * The directories are collected from the inside out and then reversed, so the outermost
   * directory, which gives the shortest name, is processed first.
   */
  private boolean iterateParentDirectories(@NotNull JSImportDescriptorProcessor processor,
                                           @NotNull VirtualFile toIterateDirectory,
                                           @NotNull VirtualFile placeDirectory, @Nullable VirtualFile stopDir) {
    List<VirtualFile> parents = getParentsNoOverlapInHierarchy(toIterateDirectory, placeDirectory, stopDir);
    return processElements(ContainerUtil.reverse(parents), (candidate, resolved, descriptor) -> processForModuleFile(processor, descriptor, candidate, resolved));
  }

  /**
   * Walks up from toIterateDirectory and stops at the root, at stopDir, or at the first directory
   * that contains placeDirectory; neither stopping directory is included.
   */
  @NotNull
  private static List<VirtualFile> getParentsNoOverlapInHierarchy(VirtualFile toIterateDirectory,
                                                                  @NotNull VirtualFile placeDirectory, @Nullable VirtualFile stopDir) {
    List<VirtualFile> parents = new SmartList<>();
    while (toIterateDirectory != null
           && (stopDir == null || !stopDir.equals(toIterateDirectory)) &&
           !VfsUtilCore.isAncestor(toIterateDirectory, placeDirectory, false)) {
      parents.add(toIterateDirectory);
      toIterateDirectory = toIterateDirectory.getParent();
    }
    return parents;
  }

  /**
   * Builds the relative-path descriptor for one candidate and runs four stages in order:
   * contributors and typings versions, root paths if enabled, a filter for unrelated roots, and
   * finally the descriptor itself. Contributor and root-path descriptors are emitted even when the
   * filter later hides the plain relative path.
   */
  private boolean processForModuleFile(@NotNull JSImportDescriptorProcessor processor,
                                       @NotNull JSImportedElementDescriptor importedDescriptor,
                                       @NotNull final VirtualFile moduleFileOrDirectory,
                                       @NotNull VirtualFile resolvedModuleFile) {
    JSModuleDescriptor info = buildInfoForModuleFile(moduleFileOrDirectory, resolvedModuleFile);
    JSImportDescriptor descriptor = new JSSimpleImportDescriptor(info, importedDescriptor);
    if (!processWithContributors(processor, descriptor)) {
      return false;
    }
    if (myConfiguration.isProcessRootPaths()) {
      //noinspection SSBasedInspection
      if (!processRootPaths(importedDescriptor, processor, moduleFileOrDirectory, resolvedModuleFile)) {
        return false;
      }
    }
    VirtualFile importedRoot = myConfiguration.getImportedFileRoot();
    VirtualFile placeRoot = myConfiguration.getPlaceRoot();
    // When the two roots are disjoint, neither being the common ancestor of both, the relative
    // path is kept only if JSCrossLocalPackageImports lists the imported root as related to the
    // place root.
    if (importedRoot != null && placeRoot != null) {
      VirtualFile commonParent = VfsUtilCore.getCommonAncestor(importedRoot, placeRoot);
      if (!(placeRoot.equals(commonParent) || (importedRoot.equals(commonParent)))) {
        Set<VirtualFile> roots = JSCrossLocalPackageImports.detectRelatedRoots(myProject, placeRoot);
        if (!roots.contains(importedRoot)) {
          return true;
        }
      }
    }

    return processor.processDescriptor(descriptor);
  }

  /**
   * Produces a "./"-style relative module name. Example: "lib/util" becomes "./lib/util", while
   * "../util" and a path that begins with the platform separator are left unchanged.
   */
  @NotNull
  private JSModuleDescriptor buildInfoForModuleFile(VirtualFile moduleFileOrDirectory, VirtualFile resolvedModuleFile) {
    String externalModuleName = VfsUtilCore.findRelativePath(myPlaceModuleFile, moduleFileOrDirectory, '/');
    // If no relative path to the candidate exists, the path to the file to import is used, then
    // its bare name; the candidate is replaced by the file itself so that the descriptor stays
    // consistent with the name.
    if (externalModuleName == null) {
      externalModuleName = VfsUtilCore.findRelativePath(myPlaceModuleFile, myFileToImport, '/');
      if (externalModuleName == null) {
        externalModuleName = myFileToImport.getName();
      }
      moduleFileOrDirectory = myFileToImport;
      resolvedModuleFile = myFileToImport;
    }
    // The check uses the platform's separator, so on Windows a name that begins with "/" still
    // gets the "./" prefix.
    if (!externalModuleName.startsWith(".") && !externalModuleName.startsWith(FileSystems.getDefault().getSeparator())) {
      externalModuleName = "./" + externalModuleName;
    }
    return createModuleDescriptor(externalModuleName, moduleFileOrDirectory, resolvedModuleFile);
  }

  /**
   * Lets each applicable contributor, in sorted order, add alternative descriptors for the same
   * import; a result equal to the input is skipped, because callers emit the input themselves.
   * Typings-version alternatives are tried after all contributors have run.
   */
  protected final boolean processWithContributors(@NotNull JSImportDescriptorProcessor processor, @NotNull JSImportDescriptor descriptor) {
    for (JSModuleReferenceContributor contributor : JSModuleReferenceContributor.getSortedExtensions()) {
      ProgressManager.checkCanceled();
      if (!contributor.isApplicable(myPlaceModule)) {
        continue;
      }
      List<JSImportDescriptor> descriptors = contributor.getAdditionalDescriptors(myConfiguration, descriptor);
      for (JSImportDescriptor additionalDescriptor : descriptors) {
        if (additionalDescriptor.equals(descriptor)) {
          continue;
        }
        if (!processor.processDescriptor(additionalDescriptor)) {
          return false;
        }
      }
    }
    return processTypingsVersion(processor, descriptor);
  }

  /**
   * For a non-relative import of a .d.ts file in another package root whose package.json declares
   * typings with version mappings, this turns every version range into path substitutions and
   * emits the resulting mapped names. Only the first range that matches the detected TypeScript
   * version keeps normal priority; descriptors from every other range get priority 0.
   */
  protected final boolean processTypingsVersion(@NotNull JSImportDescriptorProcessor processor, @NotNull JSImportDescriptor descriptor) {
    if (!JSFileReferencesUtil.isRelative(descriptor.getModuleName()) && TypeScriptUtil.isDefinitionFile(myFileToImport)) {
      VirtualFile importedRoot = myConfiguration.getImportedFileRoot();
      if (importedRoot != null && !importedRoot.equals(myConfiguration.getPlaceRoot())) {
        VirtualFile packageJsonFile = PackageJsonUtil.findChildPackageJsonFile(importedRoot);
        if (packageJsonFile == null) return true;
        PackageJsonData data = PackageJsonData.getOrCreate(packageJsonFile);
        if (!data.hasTypings()) {
          return true;
        }
        Map<String, JSModulePathMappings<JSModulePathSubstitution>> typingsMappings = data.getTypingsVersionMappings();
        if (typingsMappings.isEmpty()) {
          return true;
        }
        String currentName = data.getName();
        if (currentName == null) {
          return true;
        }
        // The package name is passed through ES6CreateImportUtil.convertAtTypesToOriginalName
        // before it is used as the base of every rewritten substitution.
        String name = ES6CreateImportUtil.convertAtTypesToOriginalName(currentName);
        SemVer tsVersion = TypeScriptTypingsMapper.detectTypeScriptVersion(importedRoot, true);
        boolean hasMatched = false;
        for (Map.Entry<String, JSModulePathMappings<JSModulePathSubstitution>> entry : typingsMappings.entrySet()) {
          String key = entry.getKey();
          JSModulePathMappings<JSModulePathSubstitution> pathsMappings = entry.getValue();
          boolean lowPriority = true;
          // hasMatched ensures that at most one range, the first match in the map's iteration
          // order, is treated as matching; later matches count as low priority.
          if (!hasMatched && tsVersion != null && new TypeScriptTypingsMapper.TypeScriptRange(key).isMatched(tsVersion)) {
            hasMatched = true;
            lowPriority = false;
          }
          List<JSModulePathSubstitution> newSubstitutions =
            ContainerUtil.flatMap(pathsMappings.getSubstitutions(), substitution -> {
              String pattern = substitution.getPattern();
              Collection<JSModuleMapping> mappings = substitution.getMappings();
              List<JSModulePathSubstitution> result = new ArrayList<>();
              if (pattern.equals("*")) {
                List<JSModuleMapping> newMappings = ContainerUtil
                  .map(mappings, mapping -> mapping.copyWithNewValue(mapping.getMapping().replace("*", "")));
                result.add(new JSModulePathSubstitutionImpl(name, newMappings));
              }
              if (!substitution.isExact()) {
                result.add(new JSModulePathSubstitutionImpl(name + "/" + pattern, mappings));
              }
              return result;
            });
          for (JSImportDescriptor candidate : getMappingsForBaseUrl(importedRoot, JSModulePathMappings.build(newSubstitutions))) {
            if (candidate.equals(descriptor)) continue;
            if (!lowPriority) {
              if (!processor.processDescriptor(candidate)) return false;
              continue;
            }
            // Wraps the candidate so that its priority is 0 while its module and element info stay
            // the same.
            candidate =
              new JSSimpleImportDescriptor(candidate.getModuleDescriptor(), candidate) {
                @Override
                public int getPriority() {
                  return 0;
                }
              };
            if (!processor.processDescriptor(candidate)) return false;
          }
        }
        return processDefaultTypingsField(processor, descriptor, importedRoot, data, name, hasMatched);
      }
    }
    return true;
  }

  /**
   * If the package's default typings file is the very file the descriptor resolved to, this also
   * emits the bare package name, with priority 1 when no version range matched and 0 when one did.
   */
  private static boolean processDefaultTypingsField(@NotNull JSImportDescriptorProcessor processor,
                                                    @NotNull JSImportDescriptor descriptor,
                                                    VirtualFile importedRoot,
                                                    PackageJsonData data,
                                                    String name,
                                                    boolean hasMatched) {
    String defaultTypings = data.getTypings();
    if (defaultTypings != null) {
      VirtualFile candidate = importedRoot.findFileByRelativePath(defaultTypings);
      JSModuleDescriptor moduleDescriptor = descriptor.getModuleDescriptor();
      if (moduleDescriptor instanceof JSModuleNameInfo && candidate != null &&
          candidate.equals(((JSModuleNameInfo)moduleDescriptor).getResolvedFile())) {

        if (!processor.processDescriptor(
          new JSSimpleImportDescriptor(moduleDescriptor.getModule(), name, descriptor) {
            @Override
            public int getPriority() {
              return hasMatched ? 0 : 1;
            }
          }
        )) {
          return false;
        }
      }
    }
    return true;
  }

  /**
   * Contributors run first, and the descriptor itself is processed only if none of them stopped
   * the search, because && short-circuits.
   */
  protected final boolean processDescriptorAndContributors(@NotNull JSImportDescriptorProcessor processor,
                                                           @NotNull JSImportDescriptor descriptor) {
    return processWithContributors(processor, descriptor) &&
           processor.processDescriptor(descriptor);
  }

  /**
   * Runs the full search, with the processor wrapped to see module infos of the detected import
   * type.
   */
  public final void processDescriptorsWithModuleName(@NotNull JSImportDescriptorProcessor processor) {
    processDescriptors(JSImportDescriptorProcessor.createModuleInfoProcessor(processor, myImportType));
  }

  /**
   * Adapts a plain module-name processor to the full search; the wrapper stops the search when
   * that processor returns false.
   */
  public final void processModuleNames(@NotNull Processor<? super JSModuleNameInfo> processor) {
    processDescriptors(JSImportDescriptorProcessor.moduleInfoWrapper(processor, myImportType));
  }

  /**
   * Runs the full search in a fixed order. An external TypeScript module as the element produces
   * no descriptors, and each later stage runs only if the one before it did not stop the search.
   */
  public final void processDescriptors(@NotNull JSImportDescriptorProcessor processor) {
    if (myElementToImport instanceof TypeScriptModule && ((TypeScriptModule) myElementToImport).isExternal()) {
      return;
    }
    if (!processExistingImports(processor)) {
      return;
    }
    if (!processModuleNameUsingPathMappings(processor)) return;
    processModuleNamesWithoutExistingImports(processor);
  }

  /**
   * The node_modules step comes before the directory and relative steps; when it returns false,
   * for example because the file is in node_modules and the place is not, no relative paths are
   * offered.
   */
  protected boolean processModuleNamesWithoutExistingImports(@NotNull JSImportDescriptorProcessor processor) {
    if (!processModuleNameUsingNodeModules(processor)) {
      return false;
    }
    return processDirectImportDescriptors(true, processor);
  }

  /**
   * Reuses module specifiers already written in the place module: for each from clause that
   * resolves to a file exposing the element, the specifier is emitted exactly as typed, so new
   * imports match the existing ones.
   */
  protected boolean processExistingImports(@NotNull JSImportDescriptorProcessor processor) {
    if (!myConfiguration.useExistingImports() ||
        !(myElementToImport instanceof JSElement)) {
      return true;
    }
    VirtualFile elementToExportFile = myElementToImport.getContainingFile().getVirtualFile();
    // A file that resolves to a library file when the element does not, or the reverse, ends
    // processing of that clause, so project and library sources are not mixed.
    boolean isLibraryFile = JSLibraryUtil.isProbableLibraryFile(elementToExportFile, myProject);
    List<ES6ImportDeclaration> declarations = ES6ImportPsiUtil.getImportDeclarations(myPlaceModule);
    Set<PsiElement> visitedModules = new HashSet<>();
    for (ES6ImportDeclaration declaration : declarations) {
      ES6FromClause clause = declaration.getFromClause();
      Collection<PsiElement> objects = clause == null ? Collections.emptyList() : clause.resolveReferencedElements();
      for (PsiElement object : objects) {
        // A module that was already seen through an earlier clause ends processing of the current
        // clause's remaining resolved elements.
        if (!visitedModules.add(object)) {
          break;
        }
        if (object instanceof JSFile) {
          JSFile jsFile = (JSFile)object;
          VirtualFile virtualFile = jsFile.getVirtualFile();
          if (virtualFile == null) continue;
          if (JSLibraryUtil.isProbableLibraryFile(virtualFile, myProject) != isLibraryFile) {
            break;
          }
          Collection<JSImportedElementDescriptor> results = ES6CreateImportUtil.resolveSymbolInModule(myElementToImport, myPlaceModule, jsFile);

          // The specifier text is unquoted and used with EXACT extension settings, so "./foo"
          // stays "./foo" rather than being rebuilt from the file path.
          String path = JSStringUtil.unquoteStringLiteralValue(StringUtil.notNullize(clause.getReferenceText()));
          for (JSImportedElementDescriptor descriptor : results) {
            descriptor = normalizeNameForImportDescriptor(descriptor);
            JSModuleDescriptor info = createModuleDescriptor(path, virtualFile, virtualFile, JSModuleNameInfo.ExtensionSettings.EXACT);
            JSSimpleImportDescriptor fixedDescriptor = new JSSimpleImportDescriptor(info, descriptor);
            if (!processor.processDescriptor(fixedDescriptor)) {
              return false;
            }
          }
        }
      }
    }
    return true;
  }

  /**
   * Returns a processor that stores the first descriptor whose module name is not excluded and
   * returns false to stop the search. Excluded names are matched exactly; names that contain "*"
   * are also turned into path patterns. A second call after a result is stored logs an error and
   * stops again.
   */
  @NotNull
  public static JSImportDescriptorProcessor createSearchProcessor(@NotNull Ref<? super JSImportDescriptor> ref,
                                                                  @NotNull String[] excludedNames) {
    boolean hasExcludedNames = excludedNames.length > 0;
    // Empty collections are used when there is nothing to exclude, and the exclusion check is
    // skipped entirely in that case.
    Set<String> excludedNamesSet = hasExcludedNames ? new HashSet<>() : Collections.emptySet();
    Collection<String> excludePatterns = hasExcludedNames ? new SmartList<>() : Collections.emptyList();
    for (String name : excludedNames) {
      excludedNamesSet.add(name);
      if (name.contains("*")) {
        excludePatterns.add(name);
      }
    }

    PathMatcher matcher = TypeScriptConfigUtil.getPathMatcher(excludePatterns);
    return info -> {
      JSModuleDescriptor descriptor = info.getModuleDescriptor();
      if (hasExcludedNames && isExcludedName(excludedNamesSet, matcher, descriptor)) {
        return true;
      }
      if (ref.get() != null) {
        LOGGER.error("Processor wasn't stop properly. Please make sure that all places use the returned value for stop");
        return false;
      }
      ref.set(info);
      return false;
    };
  }

  /**
   * Takes the exclusion list from the code style settings of the place module.
   */
  @NotNull
  public static JSImportDescriptorProcessor createDefaultSearchProcessor(@NotNull Ref<JSImportDescriptor> ref,
                                                                         @NotNull JSImportPathBuilder builder) {
    String[] excludedNames = JSCodeStyleSettings.getSettings(builder.myPlaceModule).getBlacklistImports();
    return createSearchProcessor(ref, excludedNames);
  }

  /**
   * A name is excluded when it is listed exactly, or when the pattern matcher matches it as a
   * path. Names that contain "*" or ":" skip the matcher, and a name that Paths.get rejects is
   * logged and treated as not excluded.
   */
  public static boolean isExcludedName(@NotNull Set<String> excludedNames, @Nullable PathMatcher matcher, @NotNull JSModuleDescriptor info) {
    String path = info.getModuleName();
    if (excludedNames.contains(path)) {
      return true;
    }
    if (matcher != null && !path.contains("*") && !path.contains(":")) {
      try {
        return matcher.matches(Paths.get(path));
      }
      catch (InvalidPathException e) {
        LOGGER.warn(e);
      }
    }
    return false;
  }

  /**
   * Decides whether a file or directory exposes the element, and returns the file to name, the
   * file it resolves to, and the import infos. A directory is resolved as a package; if the result
   * is the file to import, the element's own info is used, otherwise the symbol is looked up,
   * possibly through re-exports. It returns null when nothing resolves or the symbol is absent.
   */
  @Nullable
  protected final ResolvedElement checkSymbolIn(@NotNull VirtualFile moduleFileOrDirectory) {
    if (moduleFileOrDirectory.equals(myFileToImport)) {
      return new ResolvedElement(moduleFileOrDirectory, moduleFileOrDirectory, Collections.singleton(getInfoElementToImport()));
    }
    Collection<VirtualFile> resolvedFiles = Collections.singleton(moduleFileOrDirectory);
    if (moduleFileOrDirectory.isDirectory()) {
      resolvedFiles = resolveFileAsNpmPackage(moduleFileOrDirectory);
    }

    if (resolvedFiles.isEmpty()) return null;
    final VirtualFile candidate = ContainerUtil.find(resolvedFiles, el -> el.equals(myFileToImport));
    if (candidate != null) {
      // When directory imports are not available for the resolved file's extension, the module
      // name must point at the file rather than the directory.
      if (!isDirectoryImportAvailable(candidate)) {
        moduleFileOrDirectory = candidate;
      }
      return new ResolvedElement(moduleFileOrDirectory, candidate, Collections.singleton(getInfoElementToImport()));
    }

    for (VirtualFile resolvedFile : resolvedFiles) {
      Collection<JSImportedElementDescriptor> descriptors =
        ES6CreateImportUtil.resolveSymbolInFile(myProject, resolvedFile, myElementToImport, myPlaceModule,
                                                myImportType != ES6ImportPsiUtil.ImportExportType.BARE);
      if (!descriptors.isEmpty()) {
        if (!isDirectoryImportAvailable(resolvedFile)) {
          moduleFileOrDirectory = resolvedFile;
        }
        return new ResolvedElement(moduleFileOrDirectory, resolvedFile, ContainerUtil.map(descriptors, this::normalizeNameForImportDescriptor));
      }
    }
    return null;
  }

  /**
   * Lets a subclass substitute the file to import: a candidate equal to the adjusted file is
   * accepted directly, without a symbol lookup.
   */
  @Nullable
  private ResolvedElement checkSymbolIn(@NotNull VirtualFile moduleFileOrDirectory, @NotNull VirtualFile adjustedFileToImport) {
    if (adjustedFileToImport.equals(moduleFileOrDirectory)) {
      return new ResolvedElement(moduleFileOrDirectory, moduleFileOrDirectory, Collections.singleton(getInfoElementToImport()));
    }
    return checkSymbolIn(moduleFileOrDirectory);
  }

  /**
   * Returns false when the file's extension is not among the configured ones; otherwise the place
   * module decides whether that extension allows importing the directory.
   */
  private boolean isDirectoryImportAvailable(@NotNull VirtualFile resolveCandidate) {
    String extension = JSFileReferencesUtil.findExtension(resolveCandidate.getName(), myConfiguration.extensions());
    if (extension == null) return false;
    return JSModuleDescriptorFactory.isDirectoryImportAvailable(myPlaceModule, extension);
  }

  /**
   * Keeps the exported name, type and prefix of the descriptor but replaces its imported name with
   * myImportedName, which may be null; a descriptor that already matches is returned as is.
   */
  @NotNull
  protected JSImportedElementDescriptor normalizeNameForImportDescriptor(@NotNull JSImportedElementDescriptor descriptor) {
    String name = descriptor.getImportedName();
    if (Objects.equals(name, myImportedName)) {
      return descriptor;
    }
    return new ES6ImportPsiUtil.CreateImportExportInfo(descriptor.getExportedName(), myImportedName, descriptor.getImportType(),
                                                       descriptor.getImportExportPrefixKind());
  }

  /**
   * Holds zero or one file, depending on whether the search processor resolved the directory.
   */
  @NotNull
  protected Collection<VirtualFile> resolveFileAsNpmPackage(@NotNull VirtualFile moduleFileOrDirectory) {
    return ContainerUtil.createMaybeSingletonList(resolveAsNpmPackage(moduleFileOrDirectory));
  }

  @Nullable
  private VirtualFile resolveAsNpmPackage(@NotNull VirtualFile pathFile) {
    return JSExactFileReference.resolveForNpmPackages(pathFile, mySearchProcessor);
  }

  /**
   * Tries the roots in order of preference and returns the first hit: the config's mapping root,
   * the web resource directories, the module's source roots, and finally the content root of the
   * place file. It returns null only if none of them contains the module file.
   */
  @Nullable
  private String getPathRelativeToRoots(@NotNull VirtualFile moduleFile) {
    JSConfig config = ObjectUtils.coalesce(myConfiguration.getConfig(),
                                           TypeScriptConfigUtil.getConfigForPsiFile(myPlaceModule.getContainingFile(), true));
    if (config != null) {
      VirtualFile url = getRootFromConfig(config);
      if (url != null) {
        String path = JSFileReferencesUtil.getShortestPathInContexts(moduleFile, Collections.singleton(url), false);
        if (path != null) {
          return path;
        }
      }
    }

    WebResourcesPathsConfiguration pathsConfiguration = WebResourcesPathsConfiguration.getInstance(myProject);

    if (pathsConfiguration != null) {
      String path = JSFileReferencesUtil.getShortestPathInContexts(moduleFile, pathsConfiguration.getResourceDirectories(), false);
      if (path != null) {
        return path;
      }
    }

    Module module = ModuleUtilCore.findModuleForPsiElement(myPlaceModule);
    if (module != null) {
      ModuleRootManager rootManager = ModuleRootManager.getInstance(module);

      VirtualFile[] sourceRoots = rootManager.getSourceRoots();
      if (sourceRoots.length > 0) {
        String path = JSFileReferencesUtil.getShortestPathInContexts(moduleFile, List.of(sourceRoots), false);
        if (path != null) {
          return path;
        }
      }
    }

    VirtualFile contentRoot = ProjectRootManager.getInstance(myProject).getFileIndex().getContentRootForFile(myPlaceModuleFile);
    return contentRoot != null ? VfsUtilCore.findRelativePath(contentRoot, moduleFile, '/') : null;
  }

  /**
   * A hook for subclasses; here it returns the config's mapping root, or null when there is no
   * config.
   */
  @Nullable
  protected VirtualFile getRootFromConfig(@Nullable JSConfig config) {
    if (config == null) return null;
    return config.getMappingRoot();
  }

  @Nullable
  protected final JSNodeModuleStructure getNodeModuleStructureForImportedFile() {
    return JSNodeModuleStructure.getStructure(myProject, myFileToImport);
  }

  /**
   * The module name comes from the node module structure, for example the package-relative name of
   * the candidate rather than a filesystem path.
   */
  @NotNull
  protected JSModuleDescriptor createNodeModuleDescriptor(@NotNull JSNodeModuleStructure structure,
                                                          @NotNull VirtualFile moduleOrFileToImport,
                                                          @NotNull VirtualFile resolvedFile) {
    String path = structure.getNodeModulePath(moduleOrFileToImport);
    return createModuleDescriptor(path, moduleOrFileToImport, resolvedFile);
  }

  /**
   * Turns one path-mapping entry into descriptors. An exact substitution, or one that does not
   * include exact mappings, is first tried as a concrete file or directory under the base URL; a
   * wildcard substitution then walks up from the file to the mapped directory and matches the
   * relative path against the pattern. It returns an empty list whenever the mapping would give a
   * pointless, circular or wrong import.
   */
  @NotNull
  protected Collection<JSImportDescriptor> getImportDescriptorsForMapping(@NotNull VirtualFile baseUrl,
                                                                          @NotNull JSModulePathSubstitution substitution,
                                                                          @NotNull String mapping) {
    String pattern = substitution.getPattern();
    if (StringUtil.isEmpty(pattern)) return Collections.emptyList();
    if ("*".equals(pattern)) {
      if ("*".equals(mapping) || "./*".equals(mapping)) {
        return Collections.emptyList();
      }
    }
    VirtualFile configDirectory = myConfigFile != null ? myConfigFile.getConfigDirectory() : null;
    boolean isWebBundlerConfig = myConfiguration instanceof WebBundlerOverrideExtensionsConfiguration;
    // Skipped when JSLibraryUtil.hasAllDirectoriesInPath reports the mapping's directories in the
    // place file's path; web bundler configurations bypass this check.
    if (!isWebBundlerConfig && JSLibraryUtil.hasAllDirectoriesInPath(myPlaceModuleFile, mapping.split("/"), configDirectory)) {
      return Collections.emptyList();
    }

    mapping = FileUtil.toSystemIndependentName(mapping);
    if (mapping.isEmpty()) {
      return Collections.emptyList();
    }
    VirtualFile adjustedFileToImport = adjustFileToImport(mapping);
    VirtualFile placeDirectory = myPlaceModuleFile.getParent();
    // For a non-exact substitution that includes exact mappings, this block is skipped and only
    // the wildcard walk below runs.
    if (substitution.isExact() || !substitution.includeExactMapping()) {
      VirtualFile pathFile = getPossibleFileWithExtension(baseUrl, mapping);
      if (pathFile != null) {

        // The mapped target must be the file to import or a directory that contains it; anything
        // else cannot name this import.
        if (!isFromNestedDirectory(pathFile, adjustedFileToImport)) return Collections.emptyList();
        if (!pathFile.isDirectory() && isIndexFile(pathFile)) {
          VirtualFile parent = pathFile.getParent();
          // With relativeForSamePathMappings, an index file whose directory contains the place is
          // left to relative imports.
          if (myConfiguration.relativeForSamePathMappings() && isPlaceFromSamePaths(parent)) return Collections.emptyList();
        }
        ResolvedElement resolved = checkSymbolIn(pathFile, adjustedFileToImport);
        final VirtualFile file = resolved != null ? resolved.resolvedFile : null;
        if (file != null) {
          // An index file in the place's own directory is better imported relatively.
          if (Objects.equals(placeDirectory, file.getParent()) && isIndexFile(file)) return Collections.emptyList();
          if (checkCircularDependency(file)) return Collections.emptyList();
          // The pattern itself becomes the module name, e.g. "@app/utils", with EXACT extension
          // settings.
          JSModuleDescriptor info = createModuleDescriptor(pattern, pathFile, file, JSModuleNameInfo.ExtensionSettings.EXACT);

          return ContainerUtil.map(resolved.importedDescriptors, el -> new JSSimpleImportDescriptor(info, el));
        }
      }
      // An exact substitution has no wildcard part, so when its concrete target fails there is
      // nothing left to try.
      if (substitution.isExact()) {
        return Collections.emptyList();
      }
    }

    VirtualFile startDirectory = baseUrl;
    // The mapping's path prefix, if any, narrows the start directory; an absolute prefix replaces
    // the base URL.
    String pathPrefix = substitution.getPathPrefix(mapping);
    if (pathPrefix != null) {
      startDirectory = JSPathMappingsUtil.getPathRelativeBaseUrlOrSelfIfAbsolute(startDirectory, pathPrefix);
    }
    if (startDirectory == null) return Collections.emptyList();

    // An empty list means the file to import is not under the start directory, so this mapping
    // cannot reach it.
    List<VirtualFile> parents = collectParents(adjustedFileToImport, startDirectory);
    if (parents.isEmpty()) return Collections.emptyList();
    if (myConfiguration.relativeForSamePathMappings() && isPlaceFromSamePaths(startDirectory)) return Collections.emptyList();

    final String partOfString = substitution.getMappedString(mapping);

    // Processed from the directory just below the start directory down to the file, so the
    // shortest mapped name is tried first, and the first match is returned.
    for (VirtualFile pathFile : ContainerUtil.reverse(parents)) {
      // The place's own directory is skipped unless a directory is being imported, since a
      // relative path serves better there.
      if (pathFile.equals(placeDirectory) && !adjustedFileToImport.isDirectory()) {
        continue;
      }
      // A typings directory directly under node_modules is reached only through a pattern that
      // mentions "@types/"; otherwise the whole mapping is dropped.
      if (NodeModuleUtil.isTypesDir(pathFile) && NodeModuleUtil.isNodeModules(pathFile.getParent()) &&
          !pattern.contains("@types/")) {
        return Collections.emptyList();
      }
      ResolvedElement resolved = checkSymbolIn(pathFile, adjustedFileToImport);
      if (resolved == null) continue;

      String resolvedFileName = JSFileReferencesUtil.getFileNameWithoutExtension(resolved.resolvedFile.getName(), myExtensions);
      // If the mapping ends with the resolved file's base name, the file is named; otherwise the
      // directory that resolved to it is named.
      final VirtualFile module = mapping.endsWith(resolvedFileName) ? resolved.resolvedFile : resolved.moduleFileOrDirectory;

      String stringToCheckPattern = VfsUtilCore.findRelativePath(startDirectory, module, '/');
      if (StringUtil.isEmpty(stringToCheckPattern)) continue;
      final JSModulePattern pathSubstitution = JSPathMappingsUtil.createPatternForString(partOfString, substitution.canStartWith());
      // The part of the relative path captured by the pattern is substituted into the pattern by
      // applyPattern; "/" is prepended when a path prefix exists, to match how the pattern was
      // built.
      final Pair<JSModulePattern, String> matchedStar = JSPathMappingsUtil.findMaxElementByPaths(
        (pathPrefix != null ? "/" : "") + stringToCheckPattern, ContainerUtil.createMaybeSingletonList(pathSubstitution));
      if (matchedStar == null) continue;
      JSModuleDescriptor info = createModuleDescriptor(substitution.applyPattern(matchedStar.second),
                                                       module, resolved.resolvedFile, myConfiguration.getPathSettings());
      return ContainerUtil.map(resolved.importedDescriptors, el -> new JSSimpleImportDescriptor(info, el));
    }
    return ContainerUtil.emptyList();
  }

  /**
   * A hook for subclasses to name a different file for a given mapping; here the file to import is
   * always returned, whatever the mapping.
   */
  @NotNull
  protected VirtualFile adjustFileToImport(String mapping) {
    return myFileToImport;
  }

  /**
   * The result of checkSymbolIn: the file or directory to name in the module path, the file in
   * which the element was found, and the import infos to use.
   */
  public static final class ResolvedElement {
    final VirtualFile moduleFileOrDirectory;
    final VirtualFile resolvedFile;
    final Collection<JSImportedElementDescriptor> importedDescriptors;

    public ResolvedElement(@Nullable VirtualFile moduleFileOrDirectory,
                           @NotNull VirtualFile resolvedFile,
                           @NotNull Collection<JSImportedElementDescriptor> descriptors) {
      this.moduleFileOrDirectory = moduleFileOrDirectory;
      this.resolvedFile = resolvedFile;
      importedDescriptors = descriptors;
    }
  }

  /**
   * True if the resolved module's import graph already reaches the place file, in which case
   * importing through it would create a cycle.
   */
  private boolean checkCircularDependency(@NotNull VirtualFile resolvedModuleFile) {
    JSFileImports exports = JSFileImportsFactory.createFileExports(myProject, myConfiguration.getConfig(), resolvedModuleFile);
    return new JSImportGraph(exports).containsFile(myPlaceModuleFile);
  }

  /**
   * Matches by name prefix, so "index.ts" and "index.d.ts" count, but "indexer.ts" does not.
   */
  private static boolean isIndexFile(@NotNull VirtualFile file) {
    return file.getName().startsWith("index.");
  }

  /**
   * The check is strict: the directory must contain the place file, not be it.
   */
  private boolean isPlaceFromSamePaths(@NotNull VirtualFile startDirectory) {
    return VfsUtilCore.isAncestor(startDirectory, myPlaceModuleFile, true);
  }

  /**
   * With an extension already present, the mapping is resolved as given; otherwise each extension
   * is appended in order. For example, "src/util" with [".tsx", ".ts"] tries "src/util.tsx", then
   * "src/util.ts", and finally "src/util" as a directory.
   */
  @Nullable
  private VirtualFile getPossibleFileWithExtension(@NotNull VirtualFile baseUrl, @NotNull String mapping) {
    if (JSFileReferencesUtil.findExtension(mapping, myExtensions) != null) {
      return JSPathMappingsUtil.getPathRelativeBaseUrlOrSelfIfAbsolute(baseUrl, mapping);
    }
    else {
      for (String extension : myExtensions) {
        VirtualFile possibleFile = JSPathMappingsUtil.getPathRelativeBaseUrlOrSelfIfAbsolute(baseUrl, mapping + extension);
        if (possibleFile != null) {
          return possibleFile;
        }
      }
      return JSPathMappingsUtil.getPathRelativeBaseUrlOrSelfIfAbsolute(baseUrl, mapping);
    }
  }

  /**
   * A file is replaced by its parent before the non-strict ancestor check, so a mapped file
   * "/p/a.ts" accepts "/p/b.ts" as well, because both share /p.
   */
  private static boolean isFromNestedDirectory(VirtualFile parentFile, VirtualFile dstFile) {
    if (parentFile.equals(dstFile)) return true;
    if (!parentFile.isDirectory()) {
      parentFile = parentFile.getParent();
    }
    return VfsUtilCore.isAncestor(parentFile, dstFile, false);
  }

  /**
   * Returns true when the file has no node module structure. After the package candidates it
   * returns true only if the place itself lies under node_modules, so a project file importing
   * from a package gets no relative-path fallback.
   */
  protected final boolean processModuleNameUsingNodeModules(@NotNull JSImportDescriptorProcessor processor) {
    JSNodeModuleStructure nodeModuleStructure = getNodeModuleStructureForImportedFile();
    if (nodeModuleStructure == null) {
      return true;
    }
    if (!processModuleUsingNodeModules(processor, nodeModuleStructure)) {
      return false;
    }
    return NodeModuleUtil.hasNodeModulesDirInPath(myPlaceModuleFile, null);
  }

  /**
   * Tries the package directory first, then, if the file is not directly inside it, the package's
   * subdirectories and .d.ts files, and finally each directory from the package down to the file.
   * visited holds resolved files, so each target is reported once.
   */
  protected boolean processModuleUsingNodeModules(@NotNull JSImportDescriptorProcessor processor,
                                                  @NotNull JSNodeModuleStructure nodeModuleStructure) {
    VirtualFile moduleDirectory = nodeModuleStructure.moduleDirectory;
    Set<VirtualFile> visited = new HashSet<>();
    if (!processForNodeModuleCandidate(processor, nodeModuleStructure, moduleDirectory, visited)) return false;
    if (!moduleDirectory.equals(myFileToImport.getParent())) {
      VirtualFile[] files = moduleDirectory.getChildren();
      // Boolean ordering puts false first, so plain files come before directories, and each group
      // is ordered by name.
      ContainerUtil.sort(files, Comparator.<VirtualFile, Boolean>comparing(VirtualFile::isDirectory)
                                .thenComparing(VirtualFile::getName));

      for (VirtualFile candidate : files) {
        if (!candidate.isDirectory() && !TypeScriptUtil.isDefinitionFile(candidate)) {
          continue;
        }
        if (!processForNodeModuleCandidate(processor, nodeModuleStructure, candidate, visited)) return false;
      }
    }

    return processHierarchy(moduleDirectory, (candidate, resolved, descriptor) -> {
      if (!visited.add(resolved)) return true;
      return processForResolvedNodeModuleCandidate(processor, nodeModuleStructure, descriptor, candidate, resolved);
    });
  }

  protected boolean processForNodeModuleCandidate(@NotNull JSImportDescriptorProcessor processor, @NotNull JSNodeModuleStructure structure,
                                                  @NotNull VirtualFile moduleCandidate,
                                                  @NotNull Set<? super VirtualFile> visited) {
    // The file itself is skipped here; the hierarchy walk in processModuleUsingNodeModules reaches
    // it later.
    if (moduleCandidate.equals(myFileToImport)) {
      return true;
    }
    ResolvedElement resolved = checkSymbolIn(moduleCandidate);
    // Candidates that resolve to a file already seen are skipped, which prevents duplicates across
    // the three passes.
    if (resolved == null || !visited.add(resolved.resolvedFile)) return true;
    for (JSImportedElementDescriptor descriptor : resolved.importedDescriptors) {
      if (!processForResolvedNodeModuleCandidate(processor, structure, descriptor, resolved.moduleFileOrDirectory, resolved.resolvedFile)) return false;
    }
    return true;
  }

  /**
   * Emits the node-module-style descriptor through contributors first, so alternatives such as
   * typings versions are reported alongside it.
   */
  protected boolean processForResolvedNodeModuleCandidate(@NotNull JSImportDescriptorProcessor processor,
                                                          @NotNull JSNodeModuleStructure structure,
                                                          @NotNull JSImportedElementDescriptor elementDescriptor,
                                                          @NotNull VirtualFile moduleCandidate,
                                                          @NotNull VirtualFile resolvedCandidate) {
    JSModuleDescriptor info = createNodeModuleDescriptor(structure, moduleCandidate, resolvedCandidate);
    if (!processDescriptorAndContributors(processor, new JSSimpleImportDescriptor(info, elementDescriptor))) {
      return false;
    }
    return true;
  }

  /**
   * Visits the file to import and its ancestors up to, but not including, parentToStop, outermost
   * first; if parentToStop is not an ancestor, nothing is visited.
   */
  protected final boolean processHierarchy(@NotNull VirtualFile parentToStop, @NotNull HierarchyProcessor parentFileProcessor) {
    return processElements(ContainerUtil.reverse(collectParents(myFileToImport, parentToStop)), parentFileProcessor);
  }

  /**
   * Each element goes through checkSymbolIn; elements that do not expose the symbol are skipped,
   * and the callback receives one call per import info.
   */
  protected final boolean processElements(@NotNull List<VirtualFile> elementsToProcess, @NotNull HierarchyProcessor fileProcessor) {
    for (VirtualFile moduleFileOrDirectory : elementsToProcess) {
      ProgressManager.checkCanceled();
      ResolvedElement resolved = checkSymbolIn(moduleFileOrDirectory);

      if (resolved == null) continue;
      for (JSImportedElementDescriptor descriptor : resolved.importedDescriptors) {
        if (!fileProcessor.process(resolved.moduleFileOrDirectory, resolved.resolvedFile, descriptor)) {
          return false;
        }
      }
    }
    return true;
  }

  /**
   * Returns dstFile followed by its ancestors up to, but not including, parentToStop, or an empty
   * list when parentToStop is not an ancestor. Example: /p/a/b/x.ts with stop /p gives [x.ts,
   * /p/a/b, /p/a].
   */
  @NotNull
  protected static List<VirtualFile> collectParents(@NotNull VirtualFile dstFile, @NotNull VirtualFile parentToStop) {
    List<VirtualFile> parents = new SmartList<>(dstFile);
    boolean hasParent = false;
    for (VirtualFile parent = dstFile.getParent(); parent != null; parent = parent.getParent()) {
      ProgressManager.checkCanceled();
      if (parentToStop.equals(parent)) {
        hasParent = true;
        break;
      }
      parents.add(parent);
    }
    return hasParent ? parents : ContainerUtil.emptyList();
  }

  /**
   * Finds how another package root is linked into the place's package, trying in order:
   * node_modules next to the place's package.json, node_modules of the main module root above the
   * common parent, a pnpm store entry for packages with a publish config directory, and a Yarn PnP
   * installed package. It returns null if none applies.
   */
  @Nullable
  protected JSLinkedProject getLinkedProject(@NotNull VirtualFile referencedRoot,
                                             @Nullable VirtualFile placePackageJson,
                                             @Nullable String importPackageName) {
    if (importPackageName == null || placePackageJson == null) return null;
    VirtualFile linkedPackage = getNodeModulesLinkedPackage(referencedRoot, placePackageJson, importPackageName);
    if (linkedPackage != null) {
      return new JSSymlinkLinkedProject(referencedRoot, linkedPackage, importPackageName);
    }

    VirtualFile commonParent = VfsUtilCore.getCommonAncestor(referencedRoot, placePackageJson.getParent());
    // The main module root is searched from the common ancestor of the referenced root and the
    // place package directory, which covers dependencies hoisted to a shared root.
    VirtualFile rootProject = NodeModuleUtil.findMainModuleRoot(myProject, commonParent);
    if (rootProject != null) {
      VirtualFile commonPackageJson = rootProject.findChild("package.json");
      linkedPackage = getNodeModulesLinkedPackage(referencedRoot, commonPackageJson, importPackageName);

      if (linkedPackage != null) {
        return new JSSymlinkLinkedProject(referencedRoot, linkedPackage, importPackageName);
      }
      linkedPackage = getCustomRootLinkedPackage(referencedRoot, commonPackageJson, importPackageName);

      if (linkedPackage != null) {
        return new JSSymlinkLinkedProject(referencedRoot, linkedPackage, importPackageName);
      }
    }

    VirtualFile dir = YarnPnpManager.getInstance(myProject).findInstalledPackageDir(placePackageJson, importPackageName);
    // With Yarn PnP there is no node_modules link; the package is linked only if the installed
    // directory is the referenced root itself.
    if (referencedRoot.equals(dir)) {
      return new JSReferenceProject(referencedRoot, importPackageName);
    }
    return null;
  }


  /**
   * For a referenced package with a publish config directory, looks the package up
   * in the pnpm store under the node_modules next to the common package.json.
   */
  @Nullable
  private static VirtualFile getCustomRootLinkedPackage(VirtualFile referencedRoot,
                                                        VirtualFile commonPackageJson,
                                                        String importPackageName) {
    VirtualFile referencedPackageJson = referencedRoot.findChild("package.json");
    if (referencedPackageJson == null) return null;
    PackageJsonData packageJson = PackageJsonData.getOrCreate(referencedPackageJson);
    String publishConfigDirectory = packageJson.getPublishConfigDirectory();
    if (publishConfigDirectory == null) {
      return null;
    }

    // For example, "@scope/pkg" is looked up as ".pnpm/node_modules/@scope/pkg" under the
    // node_modules next to the common package.json.
    String pnpmPackageName = ".pnpm/node_modules/" + importPackageName;
    return getNodeModulesLinkedPackage(referencedRoot, commonPackageJson, pnpmPackageName);
  }

  @NotNull
  public final List<JSImportDescriptor> getMappingsForBaseUrl(@NotNull final VirtualFile baseUrl,
                                                              @NotNull JSModulePathMappings<? extends JSModulePathSubstitution> mappings) {
    return getMappingsForBaseUrl(Collections.singleton(baseUrl), mappings);
  }

  /**
   * Tries every mapping of every substitution against every base URL and returns all hits sorted
   * by compareMappings; it returns nothing when the configuration disables path mappings.
   */
  @NotNull
  public final List<JSImportDescriptor> getMappingsForBaseUrl(@NotNull Collection<VirtualFile> baseUrls,
                                                              @NotNull JSModulePathMappings<? extends JSModulePathSubstitution> mappings) {
    if (!myConfiguration.usePathMappings()) {
      return Collections.emptyList();
    }
    List<Pair<@NotNull JSImportDescriptor, @NotNull String>> candidates = new SmartList<>();

    for (JSModulePathSubstitution substitution : mappings.getSubstitutions()) {
      ProgressManager.checkCanceled();
      for (JSModuleMapping moduleMapping : substitution.getMappings()) {
        String mapping = moduleMapping.getMapping();

        // Empty mapping values are skipped, since they cannot locate any file.
        if (StringUtil.isEmpty(mapping)) {
          continue;
        }

        for (VirtualFile baseUrl : baseUrls) {
          final Collection<JSImportDescriptor> currentCandidates = getImportDescriptorsForMapping(baseUrl, substitution, mapping);
          for (JSImportDescriptor candidate : currentCandidates) {
            candidates.add(Pair.create(candidate, mapping));
          }
        }
      }
    }
    // Each candidate keeps the mapping it came from, because the comparator also weighs mapping
    // prefixes.
    Collections.sort(candidates, (el, el2) -> compareMappings(el.first.getModuleDescriptor(), el.second, el2.first.getModuleDescriptor(),
                                                              el2.second));
    return ContainerUtil.map(candidates, el -> el.first);
  }

  private static int compareMappings(@Nullable JSModuleDescriptor oldInfo,
                                     @Nullable String oldMapping,
                                     @NotNull JSModuleDescriptor newInfo,
                                     @NotNull String newMapping) {

    // Only the first argument is nullable; a null there sorts the first candidate after the
    // second.
    if (oldInfo == null || oldMapping == null) return 1;
    String oldInfoPath = oldInfo.getModuleName();
    String newInfoPath = newInfo.getModuleName();

    if (!oldMapping.equals(newMapping)) {
      if (newInfoPath.startsWith(oldInfoPath + "/")) return -1;
      if (oldInfoPath.startsWith(newInfoPath + "/")) return 1;
      if (oldMapping.startsWith(newMapping)) return -1;
      if (newMapping.startsWith(oldMapping)) return 1;
    }
    return oldInfoPath.length() - newInfoPath.length();
  }

  /**
   * Wraps a module descriptor with the element's own import info and passes it through
   * contributors and the processor.
   */
  protected final boolean processWithModuleDescriptor(@NotNull JSImportDescriptorProcessor processor, @NotNull JSModuleDescriptor info) {
    return processDescriptorAndContributors(processor, createSimpleDescriptor(info));
  }

  @NotNull
  protected JSImportDescriptor createSimpleDescriptor(@NotNull JSModuleDescriptor info) {
    return new JSSimpleImportDescriptor(info, getInfoElementToImport());
  }

  /**
   * Builds the import info for the element: BARE_INFO for bare imports, or when neither an
   * exported name nor an imported name is known; otherwise an info with the exported name (only
   * for JS elements), the requested name, the import type and the prefix kind.
   */
  @NotNull
  protected JSImportedElementDescriptor getInfoElementToImport() {
    if (myImportType == ES6ImportPsiUtil.ImportExportType.BARE) {
      return ES6ImportPsiUtil.BARE_INFO;
    }

    String elementName = myElementToImport instanceof JSElement
                         ? ES6ImportPsiUtil.getExportedElementName(myElementToImport)
                         : null;
    if (elementName == null && myImportedName == null) {
      return ES6ImportPsiUtil.BARE_INFO;
    }
    return new ES6ImportPsiUtil.CreateImportExportInfo(elementName, myImportedName, myImportType, myImportPrefix);
  }

  /**
   * Looks the package name up under node_modules next to the given package.json, and returns the
   * entry only if it is a link: a different file whose canonical file is the referenced root.
   */
  @Nullable
  protected static VirtualFile getNodeModulesLinkedPackage(@NotNull VirtualFile referencedRoot,
                                                           @Nullable VirtualFile placePackageJson,
                                                           @Nullable String packageName) {
    if (packageName != null && placePackageJson != null) {
      VirtualFile parent = placePackageJson.getParent();
      VirtualFile nodeModules = parent.findChild("node_modules");
      if (nodeModules == null) return null;
      VirtualFile linkedPackage = nodeModules.findFileByRelativePath(packageName);
      if (linkedPackage != null && !referencedRoot.equals(linkedPackage) &&
          Objects.equals(linkedPackage.getCanonicalFile(), referencedRoot)) {
        return linkedPackage;
      }
    }
    return null;
  }

  /**
   * Applies the config's path mappings relative to its mapping root and emits the sorted results;
   * it does nothing without a config or a root.
   */
  private boolean processModuleNameUsingPathMappings(@NotNull JSImportDescriptorProcessor processor) {
    if (myConfigFile == null) return true;

    VirtualFile baseUrl = getRootFromConfig(myConfigFile);
    if (baseUrl == null) return true;

    JSModulePathMappings<JSModulePathSubstitution> mappings = myConfigFile.getPathMappings();
    for (JSImportDescriptor descriptor : getMappingsForBaseUrl(baseUrl, mappings)) {
      if (!processor.processDescriptor(descriptor)) return false;
    }
    return true;
  }

  /**
   * The callback for processHierarchy and processElements; returning false stops the walk.
   */
  protected interface HierarchyProcessor {
    boolean process(@NotNull VirtualFile moduleFileOrDirectory,
                    @NotNull final VirtualFile resolvedFile,
                    @NotNull final JSImportedElementDescriptor descriptor);
  }
}
