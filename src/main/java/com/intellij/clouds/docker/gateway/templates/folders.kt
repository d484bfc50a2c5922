package com.intellij.clouds.docker.gateway.templates

import java.nio.file.Files
import java.nio.file.Path

/** [folder] when it does not exist, else the first free sibling `<name>_1`, `<name>_2`, ... */
fun generateUniqueFolderName(folder: Path): Path {
  if (!Files.exists(folder)) return folder
  return generateSequence(1) { it + 1 }.map { folder.resolveSibling("${folder.fileName}_$it") }.first { !Files.exists(it) }
}
