package com.huawei.code.data.collection.partial.ast;

import com.github.javaparser.JavaParser;
import com.github.javaparser.ParseResult;
import com.github.javaparser.ParserConfiguration;
import com.github.javaparser.ast.CompilationUnit;
import com.huawei.code.data.collection.Workspace;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A directory of Java sources. Its parse model is built on the first bundle() call and kept.
 */
public class Project {
  /**
   * One parser per thread: JavaParser is not thread-safe and bundles are built in parallel.
   */
  protected static final ThreadLocal<JavaParser> PARSER = ThreadLocal.withInitial(
      () -> new JavaParser(new ParserConfiguration()
          .setLanguageLevel(ParserConfiguration.LanguageLevel.JAVA_17)));

  private static final String JAVA_SUFFIX = ".java";

  private final File path;
  private final Workspace workspace;
  /**
   * Number of source files that failed to parse.
   */
  protected int errors;
  private ProjectBundle bundle;

  public Project(@Nonnull File path, @Nullable Workspace workspace) {
    this.path = Objects.requireNonNull(path);
    this.workspace = workspace;
  }

  public File getPath() {
    return path;
  }

  public Workspace workspace() {
    return workspace;
  }

  public String name() {
    return path.getName();
  }

  public synchronized ProjectBundle bundle() {
    if (bundle == null) {
      bundle = parse(null, null);
    }
    return bundle;
  }

  /**
   * Parses every file of sources(). Files that fail to parse are counted in errors and skipped.
   * Both maps are optional and are keyed by File.getPath().
   */
  public ProjectBundle parse(@Nullable Map<String, CompilationUnit> units,
      @Nullable Map<String, UnitDeclaration> unitDeclarations) {
    final ASTProcessor processor = new ASTProcessor(this);
    for (File file : sources()) {
      try {
        final ParseResult<CompilationUnit> result = PARSER.get().parse(file);
        if (!result.isSuccessful() || !result.getResult().isPresent()) {
          errors++;
          continue;
        }
        final CompilationUnit unit = result.getResult().get();
        processor.visit(unit);
        if (units != null) {
          units.put(file.getPath(), unit);
        }
        if (unitDeclarations != null) {
          unitDeclarations.put(file.getPath(), processor.getLastUnit());
        }
      } catch (Exception | StackOverflowError e) {
        errors++;
      }
    }
    processor.close();
    return processor.getBundle();
  }

  public List<File> sources() {
    final List<File> files = new ArrayList<>();
    visitFiles(path, path, files);
    return files;
  }

  /**
   * Adds the .java files under dir, recursively. A dir that is not a directory adds nothing.
   */
  protected void visitFiles(@Nonnull File root, @Nonnull File dir, @Nonnull List<File> out) {
    final File[] children = dir.listFiles();
    if (children == null) {
      return;
    }
    for (File child : children) {
      if (child.isDirectory()) {
        visitFiles(root, child, out);
      } else if (child.isFile() && child.getName().endsWith(JAVA_SUFFIX)) {
        out.add(child);
      }
    }
  }
}
