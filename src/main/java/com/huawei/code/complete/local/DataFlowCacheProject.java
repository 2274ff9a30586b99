package com.huawei.code.complete.local;

import com.github.javaparser.ParseException;
import com.github.javaparser.ParseResult;
import com.github.javaparser.Position;
import com.github.javaparser.Problem;
import com.github.javaparser.Range;
import com.github.javaparser.TokenRange;
import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.Node;
import com.github.javaparser.ast.stmt.BlockStmt;
import com.huawei.code.ast.usagedata.UsageDataService;
import com.huawei.code.complete.context.LocalFileData;
import com.huawei.code.data.collection.Workspace;
import com.huawei.code.data.collection.partial.ast.ASTProcessor;
import com.huawei.code.data.collection.partial.ast.ProjectBundle;
import com.huawei.code.data.collection.partial.ast.UnitDeclaration;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.io.FilenameUtils;

/**
 * A local project that stores its data in memory.
 *
 */
public class DataFlowCacheProject extends LocalProject {
	/**
	 * Each of these may be null when passed in; every method that needs one checks it with
	 * requireNonNull first.
	 */
	private final Map<String, BodyRange> contentMap;
	private final Map<String, CompilationUnit> compilationUnits;
	private final Map<String, List<BodyRange>> methods;
	private final Map<String, UnitDeclaration> savedUnitDeclarations;

	/**
	 * Instantiates a new local project from cache. This cache will be used to store methods in memory for later
	 * rebuild.
	 *
	 * @param file                  The source path to parse the local project at
	 * @param w                     the linked workspace
	 * @param contentMap            the initial content
	 * @param methods               the methods in the content map
	 * @param compilationUnits      the compilation units
	 * @param savedUnitDeclarations the unit declarations
	 */
	public DataFlowCacheProject(@Nonnull File file, @Nullable Workspace w,
			@Nullable Map<String, BodyRange> contentMap,
			@Nullable Map<String, List<BodyRange>> methods,
			@Nullable Map<String, CompilationUnit> compilationUnits,
			@Nullable Map<String, UnitDeclaration> savedUnitDeclarations) {
		super(file, w);
		this.contentMap = contentMap;
		this.methods = methods;
		this.compilationUnits = compilationUnits;
		this.savedUnitDeclarations = savedUnitDeclarations;
	}

	/**
	 * Returns the cached content for the file, or null when none is cached or the canonical path
	 * can't be resolved; parse skips a file with a null result.
	 */
	private BodyRange applyChanges(File file) {
		//Whatever the origin, content keys are unix formatted paths
		Objects.requireNonNull(contentMap);
		try {
			return contentMap.get(FilenameUtils.separatorsToUnix(file.getCanonicalPath()));
		} catch (IOException e) {
			UsageDataService.reportError(e);
			return null;
		}
	}

	/**
	 * Only source files with cached content are parsed, and the result map is keyed by the path
	 * from sources(), not the canonical one. The processor is closed before its bundle is read.
	 */
	@Override
	public ProjectBundle parse(@Nullable Map<String, CompilationUnit> units, @Nullable Map<String, UnitDeclaration> unitDeclarations) {
		List<File> sourceFiles = sources();
		ASTProcessor processor = new ASTProcessor(this);
		Map<String, LocalFileData> localFileDataMap = new HashMap<>();
		sourceFiles.forEach(file -> {
			BodyRange bodyRange = applyChanges(file);
			if (bodyRange != null) {
				// A failed parse stores null for this path.
				LocalFileData localFileData = parseAST(file.getPath(), bodyRange, processor, units, unitDeclarations);
				localFileDataMap.put(file.getPath(), localFileData);
			}
		});

		processor.close();
		ProjectBundle bundle = processor.getBundle();
		bundle.setLocalFileDataMap(localFileDataMap);
		return bundle;
	}

	/**
	 * Stores the local data to transform into projects. This will be done by updating the given units and units
	 * declaration maps.
	 * When the content has a range, it is parsed as a block instead of a compilation unit.
	 *
	 * @param path             The path to the compilation unit
	 * @param content          The compilation unit source code or the method body content (if the document event was in
	 *                         a method body)
	 * @param processor        The used AST processor to do the computations
	 * @param units            The (optional) computed units building the returned result. This argument may be null.
	 * @param unitDeclarations Same as "units", for newly constructed unit declarations
	 * @return the stored local file and compilation unit (or null if parsing failed)
	 */
	private LocalFileData parseAST(String path, BodyRange content, ASTProcessor processor,
			Map<String, CompilationUnit> units, Map<String, UnitDeclaration> unitDeclarations) {
		// Content without a range is a whole file. Content with a range is one method body and is
		// parsed as a block. Any throwable, including one from fillUnit, only bumps the error
		// count and yields null.
		try {
			ParseResult<? extends Node> parse;
			if (content.getRange() == null) {
				parse = PARSER.get().parse(content.getBody());
			} else {
				parse = PARSER.get().parseBlock(content.getBody());
			}
			return fillUnit(path, processor, units, unitDeclarations, parse, content);
		} catch (Throwable e) {
			errors++;
			return null;
		}
	}

	/**
	 * Retrieve the compilation unit from the data extracted from the user changes (parse)
	 *
	 * @param path             the scanned file absolute path
	 * @param processor        (in/out) the root processor
	 * @param units            The (optional) computed units building the returned result. This argument may be null.
	 * @param unitDeclarations Same as "units", for newly constructed unit declarations
	 * @param parse            the result of all statements scanning
	 * @param content          the source content to parse
	 * @return all the local file data
	 */
	private LocalFileData fillUnit(String path, ASTProcessor processor, Map<String, CompilationUnit> units,
			Map<String, UnitDeclaration> unitDeclarations, ParseResult<? extends Node> parse, BodyRange content) {
		Objects.requireNonNull(compilationUnits);
		// Only problems caused by a ParseException count; on the first one, a single line is
		// blanked and the content reparsed.
		boolean hasProblem = isHasProblem(parse);
		int removedLine = 0;
		String removedString = null;
		List<String> lines = null;
		if (hasProblem) {
			String result = content.getBody();
			lines = Arrays.stream(result.split("\n")).collect(Collectors.toList());
			// The problem's begin line is used directly as a list index, so a begin line of 5
			// blanks index 5. With no location the index equals lines.size() and nothing is
			// blanked.
			removedLine = parse.getProblems().get(0).getLocation().isPresent() &&
					parse.getProblems().get(0).getLocation().get().toRange().isPresent() ?
					parse.getProblems().get(0).getLocation().get().toRange().get().begin.line : lines.size();
			if (removedLine < lines.size()) {
				removedString = lines.remove(removedLine);
				// Blanking instead of deleting keeps every later line, and so every range, at its
				// original number.
				lines.add(removedLine, "");
			}
			String newUnit = String.join("\n", lines);
			if (content.getRange() == null) {
				parse = PARSER.get().parse(newUnit);
			} else {
				parse = PARSER.get().parseBlock(newUnit);
			}
		}

		hasProblem = isHasProblem(parse);
		// Second try: put the first line back and blank the one just before it. With removedLine 0
		// the index becomes -1, and the exception ends in parseAST's catch.
		if (hasProblem && lines != null && removedLine < lines.size()) {
			lines.remove(removedLine);
			lines.add(removedLine, removedString);
			removedLine--;
			removedString = lines.remove(removedLine);
			lines.add(removedLine, "");
			String newUnit = String.join("\n", lines);
			if (content.getRange() == null) {
				parse = PARSER.get().parse(newUnit);
			} else {
				parse = PARSER.get().parseBlock(newUnit);
			}
		}
		hasProblem = isHasProblem(parse);
		LocalFileData localFileData = new LocalFileData();
		if (!hasProblem && parse.getResult().isPresent()) {
			Node node = parse.getResult().get();
			if (node instanceof CompilationUnit) {
				handleUnit(path, processor, units, unitDeclarations, removedLine, removedString, localFileData, (CompilationUnit) node);
			} else if (compilationUnits.containsKey(path)) {
				replaceBlock(path, units, unitDeclarations, content, localFileData, (BlockStmt) node);
			}
		} else if (compilationUnits.containsKey(path)) {
			//the current content can't be parsed: keep the last known unit
			setOldUnit(path, units, unitDeclarations, localFileData);
		}
		return localFileData;
	}

	/**
	 * Falls back to the last cached unit and declaration for the path, so an unparsable edit
	 * leaves the previous state in place.
	 */
	private void setOldUnit(String path, Map<String, CompilationUnit> units,
			Map<String, UnitDeclaration> unitDeclarations, LocalFileData localFileData) {
		Objects.requireNonNull(savedUnitDeclarations);
		Objects.requireNonNull(compilationUnits);
		localFileData.setUnit(compilationUnits.get(path));
		if (units != null)
			units.put(path, localFileData.getUnit());
		if (unitDeclarations != null)
			unitDeclarations.put(path, savedUnitDeclarations.get(path));
	}

	/**
	 * Grafts a reparsed method body into the cached unit. The block was parsed starting at line 1,
	 * so its children are shifted by the body's start line.
	 */
	private void replaceBlock(String path, Map<String, CompilationUnit> units,
			Map<String, UnitDeclaration> unitDeclarations, BodyRange content,
			LocalFileData localFileData,
			BlockStmt node) {
		Objects.requireNonNull(savedUnitDeclarations);
		Objects.requireNonNull(compilationUnits);
		node.setRange(content.getRange());
		// Example: for a body starting at line 12, a child parsed at line 3 moves to line 14;
		// columns are kept.
		increaseRange(node, content.getRange().begin.line);
		//now replace block references in units
		localFileData.setOnlyUnit(compilationUnits.get(path));
		localFileData.setBlockStmt(node, content.getBlock());
		//update the next block reference
		content.setBlock(node);

		if (units != null)
			units.put(path, localFileData.getUnit());
		if (unitDeclarations != null)
			unitDeclarations.put(path, savedUnitDeclarations.get(path));
	}

	/**
	 * Problems without a ParseException cause are ignored; an empty problem list means no problem.
	 */
	private boolean isHasProblem(ParseResult<? extends Node> parse) {
		boolean hasProblem = false;
		for (Problem problem : parse.getProblems()) {
			if (problem.getCause().isPresent() && problem.getCause().get() instanceof ParseException) {
				hasProblem = true;
				break;
			}
		}
		return hasProblem;
	}

	/**
	 * Refreshes the cached methods, the unit and, when requested, the unit declaration for a fully
	 * parsed file.
	 */
	private void handleUnit(String path, ASTProcessor processor, Map<String, CompilationUnit> units,
			Map<String, UnitDeclaration> unitDeclarations, int removedLine, String removedString,
			LocalFileData localFileData, CompilationUnit node) {
		Objects.requireNonNull(savedUnitDeclarations);
		Objects.requireNonNull(compilationUnits);
		Objects.requireNonNull(methods);
		processor.clearMethods();
		processor.visit(node);
		List<BodyRange> methodsDecl = processor.getMethods();
		for (BodyRange bodyRange : methodsDecl) {
			// Line separators become "\n" so the split below matches the one used when the line
			// was blanked.
			bodyRange.setBody(bodyRange.getBody().replace(System.lineSeparator(), "\n"));
			// Puts the blanked line's original text back into the first method covering it, so
			// cached bodies keep the user's text. Example: for a body starting at line 3,
			// removedLine 5 restores body index 3. When nothing was blanked, removedString is null
			// and no body is touched.
			if (removedString != null && bodyRange.getRange().begin.line <= removedLine + 1 && bodyRange.getRange().end.line > removedLine) {
				List<String> bodyLines = Arrays.stream(bodyRange.getBody().split("\n")).collect(Collectors.toList());
				bodyLines.remove(removedLine - bodyRange.getRange().begin.line + 1);
				bodyLines.add(removedLine - bodyRange.getRange().begin.line + 1, removedString);
				bodyRange.setBody(String.join("\n", bodyLines));
				break;
			}
		}
		// Methods are keyed by unix-style path; units and declarations are keyed by the path as
		// given.
		methods.put(FilenameUtils.separatorsToUnix(path), methodsDecl);
		compilationUnits.put(path, node);
		localFileData.setUnit(node);
		if (units != null)
			units.put(path, node);
		// The saved declaration is only refreshed when the caller asks for declarations.
		if (unitDeclarations != null) {
			UnitDeclaration lastUnit = processor.getLastUnit();
			savedUnitDeclarations.put(path, lastUnit);
			unitDeclarations.put(path, lastUnit);
		}
	}

	/**
	 * Shifts every descendant down by line - 1, recursing through all levels; the node passed in
	 * keeps its own range.
	 */
	private void increaseRange(Node block, int line) {
		for (Node child : block.getChildNodes()) {
			if (child.getRange().isPresent()) {
				Range range = child.getRange().get();
				child.setRange(new Range(
						new Position(range.begin.line + line - 1, range.begin.column),
						new Position(range.end.line + line - 1, range.end.column)));
			}
			increaseRange(child, line);
		}
	}

}
