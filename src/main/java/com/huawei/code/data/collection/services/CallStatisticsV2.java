/*
 * Call statistics stored under the workspace's .callStat directory and built from the workspace's
 * projects on first use. Only call references are counted. For each one, processASTElement uses
 * the scope's per-receiver record of method names to mark the first call on a receiver and
 * repeated calls of the same name, then passes the call to consumeUse.
 */
package com.huawei.code.data.collection.services;

import com.huawei.code.data.collection.Workspace;
import com.huawei.code.data.collection.partial.ast.ASTElement;
import com.huawei.code.data.collection.partial.ast.Scope;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;

import org.apache.commons.io.FileUtils;

public class CallStatisticsV2 extends AbstractCallStatistics {

  private static final long serialVersionUID = 2L;

  /**
   * The .ready marker sits in the workspace root, next to the statistics directory, so deleting it
   * forces a full rebuild the next time an instance is constructed.
   */
  public CallStatisticsV2(@Nonnull Workspace workspace) {
    super(new File(Objects.requireNonNull(workspace).root(), ".callStat"), workspace);
    File readyFile = new File(workspace.root(), ".ready");
    init(workspace, readyFile);
  }

  @Override
  protected void init(Workspace workspace, File readyFile) {
    if (!readyFile.exists()) {
      processStat(workspace.getProjects());
      try {
        FileUtils.touch(readyFile);
      } catch (IOException e) {
        throw new IllegalStateException(e);
      }
    }
  }

  /**
   * first is true only when the receiver has no entry in scope.targets() yet. isRep is true when
   * this name was already called on that receiver. The name is added after consumption so a call
   * never counts as its own repeat, and it is recorded even when the base type is null.
   */
  protected static void processASTElement(IStatConsumer result, Scope scope, boolean inConstructor, ASTElement ast) {
    Map<String, Set<String>> perType = scope.targets();
    String name = ast.name();
    String baseType = ast.getBaseType();
    boolean first = false;
    boolean isRep = false;

    // method names already called on this receiver in the current method
    Set<String> types = perType.get(ast.scope());
    if (types == null) {
      first = true;
      types = new LinkedHashSet<>();
      perType.put(ast.scope(), types);
    }

    if (types.contains(name)) {
      isRep = true;
    }

    if (baseType != null) {
      baseType = baseType.intern();
    }

    if (baseType != null) {
      consumeUse(result, scope, inConstructor, ast, name, baseType, first, isRep);
    }

    types.add(name);
  }

  @Override
  protected void processAST(IStatConsumer result, Scope scope, boolean inConstructor, ASTElement ast) {
    if (ast.isCallRef()) {
      processASTElement(result, scope, inConstructor, ast);
    }
  }
}
