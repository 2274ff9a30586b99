/*
 * Checks what TypesCollectingVisitor records for one parsed source unit, and that those records
 * can feed the type suggestion path. collect writes the given lines as A.java under a temporary
 * src directory, builds a Project over it with its index in a sibling directory, visits the first
 * unit and returns the visitor's list. describe reduces each record to its type name plus one
 * letter per set flag, so a whole result compares as a list of strings in visit order.
 */
package com.huawei.code.types;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.huawei.code.complete.context.BasicScope;
import com.huawei.code.complete.context.BasicTypesInformation;
import com.huawei.code.complete.context.TypeWithFlags;
import com.huawei.code.complete.local.LocalWorkpace;
import com.huawei.code.data.collection.partial.ast.Project;
import com.huawei.code.data.collection.partial.ast.UnitDeclaration;
import com.huawei.code.data.collection.partial.ast.UnitDeclarationProcessor;
import com.huawei.code.inference.TypeSuggestService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TypesCollectingVisitorTest {

    /**
     * Every call writes A.java, so each test's source is a single class; the index directory lives
     * in the same temporary directory as the sources.
     */
    private static List<TypeWithFlags> collect(Path dir, String... lines) throws Exception {
        Path src = Files.createDirectories(dir.resolve("src"));
        Files.writeString(src.resolve("A.java"), String.join("\n", lines));
        UnitDeclaration[] units = new Project(src.toFile(), new LocalWorkpace(dir.resolve("index").toFile()))
                .bundle().getUnits();
        TypesCollectingVisitor visitor = new TypesCollectingVisitor();
        UnitDeclarationProcessor.visitUnitDeclaration(units[0], visitor);
        return visitor.getTypesInUnit();
    }

    /** Type, then where it appeared: M member, P parameter, B body, g in generics, a in an assignment. */
    private static List<String> describe(List<TypeWithFlags> types) {
        // Letters are appended in the fixed order M, P, B, g, a, so a record flagged as both
        // parameter type and generic argument reads "java.lang.Integer Pg"; a record with no flag
        // set ends in a bare space.
        return types.stream().map(t -> t.type + " "
                + (t.flags.isInMemberType ? "M" : "") + (t.flags.isInParamType ? "P" : "") + (t.flags.isInBody ? "B" : "")
                + (t.flags.isInGenerics ? "g" : "") + (t.flags.isInAssign ? "a" : ""))
                .collect(Collectors.toList());
    }

    @Test
    void typesOfAUnitGiveTheTypeContextOfTheTypeNameFlow(@TempDir Path dir) throws Exception {
        List<TypeWithFlags> types = collect(dir,
                "package p;",
                "import java.util.List;",
                "public class A {",
                "    private List<String> names;",
                "    void run(List<Integer> xs) {",
                "        StringBuilder sb = new StringBuilder();",
                "    }",
                "}");
        // Traced against the source: the field gives List alone, without its String argument,
        // while the parameter gives List and then Integer as a generic argument; the local
        // declaration gives one StringBuilder record, and its new expression adds none.
        assertEquals(List.of("java.util.List M", "java.util.List P", "java.lang.Integer Pg", "java.lang.StringBuilder B"),
                describe(types));

        // the type-name flow takes them as the nearest types of the scope
        BasicScope scope = new BasicScope();
        scope.setTypesInformation(new BasicTypesInformation(types, "java.util.List", new TypeFlags()));
        // The scope hands back the very list it was given, not a copy.
        assertSame(types, scope.getTypesInformation().getNearestTypeRefs());
        TypeSuggestService.prepare();
        Map<String, Double> predictions = TypeSuggestService.getInstance()
                .suggestAndRerank("Str", null, scope.getTypesInformation(), null, "p").predictions;
        // Only a non-empty result is asserted, so the test does not depend on which names come out
        // first.
        assertFalse(predictions.isEmpty());
    }

    @Test
    void whichDeclarationsAndBodyElementsGiveRecords(@TempDir Path dir) throws Exception {
        // Unknown cannot be resolved here: as a parameter type it still yields its argument Long,
        // but as a local type it yields nothing, not even Short.
        List<TypeWithFlags> types = collect(dir,
                "package p;",
                "import java.util.List;",
                "import java.util.Map;",
                "public class A {",
                "    public Map<String, Integer> counts() { return null; }",
                "    public void run(Unknown<Long> u, int[][] values) {",
                "        String s = String.valueOf(1);",
                "        Map<String, Thread> m = null;",
                "        Unknown<Short> v = null;",
                "        s.length();",
                "    }",
                "}");
        assertEquals(List.of(
                // a resolved return type, without its arguments; void gives nothing
                "java.util.Map M",
                // an unresolved parameter type still gives its resolved arguments; array dimensions are merged
                "java.lang.Long Pg", "int[] P",
                // a declaration and a static call; an instance call gives nothing
                "java.lang.String B", "java.lang.String Ba",
                // body arguments follow a resolved outer type only
                "java.util.Map B", "java.lang.String Bg", "java.lang.Thread Bg"),
                describe(types));
    }
}
