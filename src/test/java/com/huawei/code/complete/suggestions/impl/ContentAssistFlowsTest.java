/*
 * Checks three content-assist flows against the shared in-JVM server: for-each loop proposals in a
 * for declaration, names for a new variable or method, and expressions of a wanted result type.
 * The result-type cases cover assignments, nested call arguments, returns, boolean conditions and
 * binary operands. Small builders turn a BasicScope from TestServer.scopeOfBar into an
 * ExecutableInvocationContext with the flags of each position, and suggest reduces a reply to its
 * strings. Several asserts pin exact strings, first entries and counts, so they also fix the
 * formatting and ranking of the server's output.
 */
package com.huawei.code.complete.suggestions.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.code.complete.context.BasicScope;
import com.huawei.code.complete.context.ContextType;
import com.huawei.code.complete.context.ExecutableInvocationContext;
import com.huawei.code.complete.context.NewMemberType;
import com.huawei.code.complete.context.Nullity;
import com.huawei.code.complete.remote.server.RemoteSuggestionService;
import com.huawei.code.complete.remote.server.TestServer;
import com.huawei.code.complete.suggestions.ISuggestion;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/** For-declaration, variable/member name and result-type content assist, client to real server. */
class ContentAssistFlowsTest {

    /**
     * Keeps the server's order, since several asserts look only at the first entry.
     */
    private static List<String> suggest(RemoteSuggestionService client, ExecutableInvocationContext ctx) {
        return client.suggest(ctx).stream().map(ISuggestion::suggestionString).collect(Collectors.toList());
    }

    /**
     * An empty prefix keeps any candidate from being filtered out by text, so every iterable or
     * array local in scope is a candidate.
     */
    private static ExecutableInvocationContext forDeclaration(BasicScope scope) {
        return ExecutableInvocationContext.builder().withInForDeclaration(true).withPrefix("").withScope(scope).create();
    }

    /**
     * setInVarName marks the position as naming a new declaration. The result type is what the
     * name is derived from, and the prefix narrows the candidates.
     */
    private static ExecutableInvocationContext varName(String type, String prefix, BasicScope scope) {
        return ExecutableInvocationContext.builder().setInVarName(true).withResultType(type).withPrefix(prefix).withScope(scope).create();
    }

    /**
     * NewMemberType.METHOD switches naming to a method. scopeOfBar with no arguments registers
     * only this, so no local names can interfere.
     */
    private static ExecutableInvocationContext methodName(String prefix) {
        return ExecutableInvocationContext.builder().setInVarName(true).setNewMemberType(NewMemberType.METHOD)
                .withResultType("java.lang.String").withPrefix(prefix).withScope(TestServer.scopeOfBar()).create();
    }

    /**
     * The ContextType flag gives the syntactic position, such as return, condition or nested call,
     * and type gives the value wanted there.
     */
    private static ExecutableInvocationContext wanted(String type, String prefix, BasicScope scope, ContextType flag) {
        return ExecutableInvocationContext.builder().withResultType(type).withContext(flag).withPrefix(prefix).withScope(scope).create();
    }

    @Test
    void forDeclarationLoopsOverTheIterablesAndArraysInScope() throws Exception {
        try (RemoteSuggestionService client = TestServer.connect()) {
            List<String> loops = suggest(client, forDeclaration(TestServer.scopeOfBar(
                    "names", "java.util.List<java.lang.String>", "counts", "int[]")));
            // The variable is the singular of the collection's name, and the declared type is the
            // simple element type. This holds for generic collections ("String name:names") and
            // for arrays ("int count:counts").
            assertTrue(loops.contains("for (String name:names){}"), loops.toString());
            assertTrue(loops.contains("for (int count:counts){}"), loops.toString());

            // "item" is taken, so the element type names the variable; a Map is looped through its methods
            loops = suggest(client, forDeclaration(TestServer.scopeOfBar("items", "java.util.Set<java.io.File>",
                    "item", "java.lang.String", "map", "java.util.Map<java.lang.String,java.lang.Integer>")));
            // With item already registered, the singular is unavailable, so File lower-cased gives
            // file.
            assertTrue(loops.contains("for (File file:items){}"), loops.toString());
            // A Map is looped through values(), and its value type argument Integer both types and
            // names the variable.
            assertTrue(loops.contains("for (Integer integer:map.values()){}"), loops.toString());

            // a raw List has no element type and a brand-new list is not looped over
            BasicScope scope = TestServer.scopeOfBar("names", "java.util.List<java.lang.String>", "raw", "java.util.List",
                    "counts", "int[]");
            // names is marked brand-new and raw has no type argument, so the one-element
            // assertEquals shows counts is the only loop proposed.
            scope.markAsBrandNew("names");
            assertEquals(List.of("for (int count:counts){}"), suggest(client, forDeclaration(scope)));

            // the singular of "cases" is a keyword, so the element type names the variable
            loops = suggest(client, forDeclaration(TestServer.scopeOfBar("cases", "java.util.List<java.lang.String>")));
            // Exactly one proposal comes back, and its variable is string, taken from the element
            // type.
            assertEquals(List.of("for (String string:cases){}"), loops);
        }
    }

    @Test
    void variableOrMemberNameComesFromTheDeclaredTypeAndIsNumberedWhenTaken() throws Exception {
        try (RemoteSuggestionService client = TestServer.connect()) {
            // For a List<String> the first name starts with strings, the pluralised element type.
            // A name not derived from the type, suggestions, is also offered.
            List<String> names = suggest(client, varName("java.util.List<java.lang.String>", "", TestServer.scopeOfBar()));
            assertTrue(names.get(0).startsWith("strings"), names.toString());
            assertTrue(names.contains("suggestions"), names.toString());
            names = suggest(client, varName("java.util.List<java.lang.String>", "",
                    TestServer.scopeOfBar("strings", "java.util.List<java.lang.String>")));
            // Once strings is taken, numbering starts at 1, giving strings1 rather than strings2.
            assertEquals("strings1", names.get(0), names.toString());

            names = suggest(client, varName("java.io.File", "", TestServer.scopeOfBar()));
            assertEquals("file", names.get(0), names.toString());
            // A singular type gives its lower-cased name first, and a name unrelated to the type,
            // root, is offered as well.
            assertTrue(names.contains("root"), names.toString());
            names = suggest(client, varName("java.io.File", "", TestServer.scopeOfBar("file", "java.io.File")));
            assertEquals("file1", names.get(0), names.toString());
            // When file is taken, the bare form is removed entirely, not just ranked below file1.
            assertFalse(names.contains("file"), names.toString());

            // a method name completes the last typed word; no method word fits "xq" and no variable name is offered
            names = suggest(client, methodName("getNa"));
            assertTrue(names.contains("getName"), names.toString());
            // Every method name keeps the typed prefix verbatim, capital letter included.
            assertTrue(names.stream().allMatch(n -> n.startsWith("getNa")), names.toString());
            // An exact empty list, not merely one without variable names.
            assertEquals(List.of(), suggest(client, methodName("xq")));
        }
    }

    @Test
    void resultTypeProposesWhatTheScopeReachesOfTheWantedType() throws Exception {
        try (RemoteSuggestionService client = TestServer.connect()) {
            // Wanting an int, a List local is reached through a call returning int, such as
            // size().
            List<String> right = suggest(client, ExecutableInvocationContext.createAssignment("int", "n",
                    TestServer.scopeOfBar("names", "java.util.List<java.lang.String>")));
            assertTrue(right.contains("names.size()"), right.toString());
            // a call of a common name such as toString is divided by its count once, not twice
            List<String> text = suggest(client, ExecutableInvocationContext.createAssignmentWithPrefix("java.lang.String", "",
                    TestServer.scopeOfBar("sb", "java.lang.StringBuilder", "list", "java.util.List<java.lang.String>")));
            // sb.toString() must rank first, ahead of list's toString, which shows the common-name
            // penalty is applied only once.
            assertEquals("sb.toString()", text.get(0), text.toString());

            // an Object argument of add takes the element type of the enclosing call's receiver
            for (String element : new String[] {"java.lang.String", "java.io.File"}) {
                BasicScope scope = TestServer.scopeOfBar("name", "java.lang.String", "file", "java.io.File");
                scope.setOuterCallName("add");
                scope.setOuterType("java.util.List<" + element + ">");
                List<String> args = suggest(client, wanted("java.lang.Object", "", scope, ContextType.IS_IN_NESTED_CALL));
                // Each assertEquals compares two booleans, so one line checks both presence and
                // absence: List<String> offers only name, and List<File> offers only file.
                assertEquals(element.equals("java.io.File"), args.contains("file"), args.toString());
                assertEquals(element.equals("java.lang.String"), args.contains("name"), args.toString());
            }

            List<String> returned = suggest(client, wanted("java.lang.String", "",
                    TestServer.scopeOfBar("file", "java.io.File"), ContextType.IS_IN_RETURN));
            assertTrue(returned.contains("file.getName()"), returned.toString());
            // The return position with one File local and a String wanted must yield exactly three
            // proposals, file.getName() among them.
            assertEquals(3, returned.size(), returned.toString());
            // a returned boolean gets a fourth slot
            returned = suggest(client, wanted("boolean", "", TestServer.scopeOfBar("file", "java.io.File",
                    "names", "java.util.List<java.lang.String>"), ContextType.IS_IN_RETURN));
            // The same position with a boolean wanted and an extra List local must yield exactly
            // four.
            assertEquals(4, returned.size(), returned.toString());

            List<String> condition = suggest(client, wanted("boolean", "fi",
                    TestServer.scopeOfBar("file", "java.io.File"), ContextType.IS_IN_BOOLEAN_CONDITION));
            // The lower-case prefix fi matches the local file, so the condition offers its boolean
            // calls and both null comparisons.
            assertTrue(condition.contains("file.exists()"), condition.toString());
            assertTrue(condition.containsAll(List.of("file == null", "file != null")), condition.toString());
            // no null check for a type-like prefix or a variable known not to be null
            condition = suggest(client, wanted("boolean", "Fi",
                    TestServer.scopeOfBar("file", "java.io.File"), ContextType.IS_IN_BOOLEAN_CONDITION));
            // The capitalised prefix Fi still matches file but drops the null check.
            assertFalse(condition.contains("file != null"), condition.toString());
            BasicScope notNull = TestServer.scopeOfBar("file", "java.io.File");
            // Nullity NOTNULL on file removes the null checks while keeping the boolean calls.
            notNull.markNullity("file", Nullity.NOTNULL);
            condition = suggest(client, wanted("boolean", "fi", notNull, ContextType.IS_IN_BOOLEAN_CONDITION));
            assertTrue(condition.contains("file.exists()"), condition.toString());
            assertFalse(condition.contains("file != null"), condition.toString());

            // a String operand with a prefix and few String options also takes ints, booleans and Objects
            List<String> operand = suggest(client, ExecutableInvocationContext.builder().withResultType("java.lang.String")
                    .withBinaryOp(true).withPrefix("fl").withScope(TestServer.scopeOfBar("flag", "boolean")).create());
            // The result is exactly one proposal: the boolean local flag, offered as an operand of
            // a String binary expression.
            assertEquals(List.of("flag"), operand);
        }
    }
}
