/*
 * Covers the call-completion, type-name, new-instance and repeat-throttling modes of content
 * assist against the shared in-JVM server, and checks IdentifierSuggestion formatting directly.
 * Helpers turn replies into display strings or type identifiers, build contexts on a qualifier,
 * and attach nearby types so the type models have context. Tests whose answers depend on those
 * models first poll TypeSuggestService.isReady. Several checks load the proposed names with
 * Class.forName and test them with reflection against the running JDK, so every proposal must be a
 * loadable class name.
 */
package com.huawei.code.complete.suggestions.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.code.complete.context.BasicScope;
import com.huawei.code.complete.context.BasicTypesInformation;
import com.huawei.code.complete.context.ContextType;
import com.huawei.code.complete.context.ExecutableInvocationContext;
import com.huawei.code.complete.context.IScope;
import com.huawei.code.complete.context.TypeWithFlags;
import com.huawei.code.complete.remote.server.RemoteSuggestionService;
import com.huawei.code.complete.remote.server.TestServer;
import com.huawei.code.complete.suggestions.AssignmentSuggestion;
import com.huawei.code.complete.suggestions.ISuggestion;
import com.huawei.code.complete.suggestions.IdentifierSuggestion;
import com.huawei.code.complete.suggestions.InvocationSuggestion;
import com.huawei.code.complete.suggestions.VarExtractSuggestion;
import com.huawei.code.inference.TypeSuggestService;
import com.huawei.code.types.TypeFlags;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * Call completion, type name and new instance modes of content assist, through the real server.
 */
class ContentAssistModesTest {

    /**
     * Keeps reply order for assertions on first entries and sequences.
     */
    private static List<String> texts(List<ISuggestion> suggestions) {
        return suggestions.stream().map(ISuggestion::suggestionString).collect(Collectors.toList());
    }

    /**
     * Casts each suggestion to IdentifierSuggestion, so a reply holding any other kind throws
     * ClassCastException. The "<>" diamond is removed so the name can go to Class.forName.
     */
    private static List<String> identifiers(List<ISuggestion> suggestions) {
        return suggestions.stream().map(s -> ((IdentifierSuggestion) s).getIdentifier().replace("<>", ""))
                .collect(Collectors.toList());
    }

    /**
     * baseName and baseType describe the qualifier before the dot, as in list., and prefix is what
     * was typed after it.
     */
    private static ExecutableInvocationContext onBase(String name, String type, String prefix, IScope scope) {
        return ExecutableInvocationContext.builder().withBaseName(name).withBaseType(type).withPrefix(prefix)
                .withScope(scope).create();
    }

    /**
     * Every nearby type carries TypeFlags.inBody(), and java.util.List is passed as the previous
     * type. A scope without this information leaves the models with no context.
     */
    private static BasicScope withTypesNearby(String... types) {
        BasicScope scope = TestServer.scopeOfBar();
        List<TypeWithFlags> nearby = Arrays.stream(types).map(t -> new TypeWithFlags(t, TypeFlags.inBody())).collect(Collectors.toList());
        scope.setTypesInformation(new BasicTypesInformation(nearby, "java.util.List", TypeFlags.inBody()));
        return scope;
    }

    /**
     * Only the part after the last dot is compared, so the package is ignored. An empty reply
     * fails, since the loop would otherwise pass vacuously.
     */
    private static void assertSimpleNamesStartWith(String prefix, List<String> names) {
        assertFalse(names.isEmpty());
        for (String name : names) {
            assertTrue(name.substring(name.lastIndexOf('.') + 1).startsWith(prefix), names.toString());
        }
    }

    /**
     * Polls every 100 ms for up to 60 seconds, then asserts readiness so a test never silently
     * runs against the fallback.
     */
    private static void awaitTypeModels() throws InterruptedException {
        long end = System.currentTimeMillis() + 60_000;
        while (!TypeSuggestService.isReady() && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertTrue(TypeSuggestService.isReady());
    }

    /** Every invocation proposed is a method of the type, best rated first. */
    private static void assertRankedMethodsOf(Class<?> type, List<ISuggestion> suggestions) {
        // Only method names are compared, so overloads collapse. getMethods includes inherited
        // public methods, such as those from Object.
        Set<String> methods = Arrays.stream(type.getMethods()).map(Method::getName).collect(Collectors.toSet());
        // Assignment and extract proposals are skipped, and only InvocationSuggestion entries are
        // checked.
        List<ISuggestion> calls = suggestions.stream().filter(s -> s instanceof InvocationSuggestion).collect(Collectors.toList());
        // At least two calls are required, or the ordering check would be trivial.
        assertTrue(calls.size() > 1, texts(suggestions).toString());
        for (int i = 0; i < calls.size(); i++) {
            assertTrue(methods.contains(((InvocationSuggestion) calls.get(i)).name()), texts(suggestions).toString());
            // Scores must be non-increasing, and equal neighbours are allowed.
            assertTrue(i == 0 || calls.get(i - 1).score() >= calls.get(i).score(), texts(suggestions).toString());
        }
    }

    @Test
    void callCompletionProposesTheRankedMethodsOfTheQualifierOrOfTheLocalsNamedByThePrefix() throws Exception {
        try (RemoteSuggestionService client = TestServer.connect()) {
            BasicScope scope = TestServer.scopeOfBar("list", "java.util.List<java.lang.String>", "sb", "java.lang.StringBuilder");
            List<ISuggestion> onList = client.suggest(onBase("list", "java.util.List<java.lang.String>", "", scope));
            assertRankedMethodsOf(List.class, onList);
            List<ISuggestion> onBuilder = client.suggest(onBase("sb", "java.lang.StringBuilder", "", scope));
            assertRankedMethodsOf(StringBuilder.class, onBuilder);
            assertFalse(texts(onBuilder).equals(texts(onList)), texts(onBuilder).toString());

            // The bare prefix li names the local itself first, and every further entry is one of
            // its calls, written as list.something.
            List<String> bare = texts(client.suggest(ExecutableInvocationContext.createPlain("li", scope)));
            assertEquals("list", bare.get(0), bare.toString());
            assertTrue(bare.size() > 1 && bare.subList(1, bare.size()).stream().allMatch(s -> s.startsWith("list.")), bare.toString());

            // a qualifier in a parameter declaration has nothing to complete
            assertTrue(client.suggest(ExecutableInvocationContext.builder().withBaseName("list").withBaseType("java.util.List<java.lang.String>")
                    .withPrefix("").withContext(ContextType.IS_IN_PARAMETERS).withScope(scope).create()).isEmpty());
        }
    }

    @Test
    void callCompletionAssignsFieldsOfTheBaseFromParametersAndOffersToExtractAShortResult() throws Exception {
        try (RemoteSuggestionService client = TestServer.connect()) {
            // x and gridx are registered as int parameters, matching the public int fields Point.x
            // and GridBagConstraints.gridx.
            BasicScope scope = TestServer.scopeOfBar("point", "java.awt.Point", "c", "java.awt.GridBagConstraints");
            scope.register("x", "int", IScope.ReferenceKind.PARAMETER);
            scope.register("gridx", "int", IScope.ReferenceKind.PARAMETER);
            List<ISuggestion> onPoint = client.suggest(onBase("point", "java.awt.Point", "", scope));
            // On point., the top proposal is an AssignmentSuggestion setting field x from the
            // same-named parameter, ranked above every call.
            assertTrue(onPoint.get(0) instanceof AssignmentSuggestion && texts(onPoint).get(0).equals("x=x"), texts(onPoint).toString());
            // the constants GridBagConstraints declares before its fields do not hide them
            List<String> onConstraints = texts(client.suggest(onBase("c", "java.awt.GridBagConstraints", "", scope)));
            assertEquals("gridx=gridx", onConstraints.get(0), onConstraints.toString());
            // Without a qualifier, the same assignment carries the receiver, as c.gridx=gridx.
            List<String> bare = texts(client.suggest(ExecutableInvocationContext.createPlain("c", scope)));
            assertTrue(bare.contains("c.gridx=gridx"), bare.toString());

            List<ISuggestion> reverse = client.suggest(onBase("sb", "java.lang.StringBuilder", "rev",
                    TestServer.scopeOfBar("sb", "java.lang.StringBuilder")));
            // Prefix rev on a StringBuilder ranks reverse() first, and an extract-to-variable
            // proposal is offered alongside it.
            assertTrue(reverse.get(0) instanceof InvocationSuggestion && texts(reverse).get(0).equals("reverse()"), texts(reverse).toString());
            assertTrue(reverse.stream().anyMatch(s -> s instanceof VarExtractSuggestion), texts(reverse).toString());
        }
    }

    @Test
    void anUpperCasePrefixIsCompletedToTypeNamesRankedByTheTypeModels() throws Exception {
        awaitTypeModels();
        try (RemoteSuggestionService client = TestServer.connect()) {
            // Two nearby types are enough context for the models to rank the candidates.
            List<ISuggestion> arr = client.suggest(ExecutableInvocationContext.createTypeName("Arr", withTypesNearby("java.util.List", "java.lang.String")));
            assertSimpleNamesStartWith("Arr", identifiers(arr));
            List<ISuggestion> li = client.suggest(ExecutableInvocationContext.createTypeName("Li", withTypesNearby("java.util.List", "java.lang.String")));
            assertSimpleNamesStartWith("Li", identifiers(li));
            // a context longer than the models' window of 10 types is cut to its last 10
            List<ISuggestion> longContext = client.suggest(ExecutableInvocationContext.createTypeName("Arr", withTypesNearby(
                    "java.util.List", "java.lang.String", "java.io.File", "java.util.Map", "java.util.Set", "java.lang.Integer",
                    "java.util.Date", "java.lang.Long", "java.net.URL", "java.util.Random", "java.lang.Thread", "java.lang.Object")));
            // Twelve types are sent here, so two are dropped before ranking. Only the prefix of
            // the results is checked, not which types were dropped.
            assertSimpleNamesStartWith("Arr", identifiers(longContext));
            for (List<ISuggestion> ranked : List.of(arr, li, longContext)) {
                // the trivial ranking of the fallback gives 1 or 0; the reranker gives neither
                assertTrue(ranked.get(0).score() > 0 && ranked.get(0).score() < 1, ranked.get(0).score() + "");
            }
            // without types nearby the models have no context and the basic suggester answers
            List<ISuggestion> basic = client.suggest(ExecutableInvocationContext.createTypeName("Arr", TestServer.scopeOfBar()));
            assertSimpleNamesStartWith("Arr", identifiers(basic));
            // A score of exactly 1.0 marks the answer of the basic suggester, as opposed to the
            // reranker.
            assertEquals(1.0, basic.get(0).score());

            // The prefix Zq matches no type, and the reply is an empty list rather than an error.
            assertTrue(client.suggest(ExecutableInvocationContext.createTypeName("Zq", withTypesNearby("java.util.List", "java.lang.String"))).isEmpty());
        }
    }

    @Test
    void aProposedTypeImportsItsOuterClassAndKeepsItsArrayAfterItsArguments() {
        IdentifierSuggestion entry = new IdentifierSuggestion("java.util.Map$Entry<>", 1, true);
        // The $ nested-class separator makes the import the outer class Map, while the display
        // uses a dot and keeps the diamond.
        assertEquals(Set.of("java.util.Map"), entry.imports());
        assertEquals("Map.Entry<>", entry.suggestionString());
        IdentifierSuggestion lists = new IdentifierSuggestion("java.util.List<java.lang.String>[]", 1, true);
        assertEquals(Set.of("java.util.List"), lists.imports());
        // The array suffix stays after the type arguments, and the import drops both arguments and
        // array.
        assertEquals("List<String>[]", lists.suggestionString());
    }

    @Test
    void typeNamesInThrowsCatchImplementsAndExtendsAreFiltered() throws Exception {
        try (RemoteSuggestionService client = TestServer.connect()) {
            // In a plain type position, Th offers Thread.
            assertTrue(identifiers(client.suggest(ExecutableInvocationContext.createTypeName("Th", TestServer.scopeOfBar())))
                    .contains("java.lang.Thread"));
            // After throws, the same prefix leaves exactly one name, Throwable, so Thread and the
            // other non-throwable matches are filtered out.
            assertEquals(List.of("java.lang.Throwable"), identifiers(client.suggest(ExecutableInvocationContext.builder()
                    .withPrefix("Th").withContext(ContextType.IS_IN_THROWS).withScope(TestServer.scopeOfBar()).create())));
            List<String> caught = identifiers(client.suggest(ExecutableInvocationContext.builder()
                    .withPrefix("Co").withInCatch(true).withScope(TestServer.scopeOfBar()).create()));
            assertFalse(caught.isEmpty());
            for (String name : caught) {
                // Every name proposed in a catch must load and be Throwable or a subtype of it.
                assertTrue(Throwable.class.isAssignableFrom(Class.forName(name)), caught.toString());
            }

            List<String> plain = identifiers(client.suggest(ExecutableInvocationContext.createTypeName("Co", TestServer.scopeOfBar())));
            List<String> implemented = identifiers(client.suggest(ExecutableInvocationContext.builder()
                    .withPrefix("Co").withContext(ContextType.IS_IN_IMPLEMENTS).withScope(TestServer.scopeOfBar()).create()));
            List<String> extended = identifiers(client.suggest(ExecutableInvocationContext.builder()
                    .withPrefix("Co").withContext(ContextType.IS_IN_EXTEND).withScope(TestServer.scopeOfBar()).create()));
            // In a plain position, Co offers both the interface Collection and the class
            // Collections.
            assertTrue(plain.contains("java.util.Collection") && plain.contains("java.util.Collections"), plain.toString());
            // Both filtered lists must be non-empty, so the loops below cannot pass vacuously.
            assertFalse(implemented.isEmpty() || extended.isEmpty());
            for (String name : implemented) {
                assertTrue(Class.forName(name).isInterface(), implemented.toString());
            }
            for (String name : extended) {
                assertFalse(Class.forName(name).isInterface(), extended.toString());
            }
        }
    }

    @Test
    void newProposesAConcreteClassWithAPublicConstructor() throws Exception {
        try (RemoteSuggestionService client = TestServer.connect()) {
            // For each prefix, exactly one type comes back. It must load, keep the prefix in its
            // simple name, be neither an interface nor abstract, and have a constructor that
            // getConstructors reports, which lists public ones only.
            for (String prefix : List.of("Arr", "Li", "Ha", "Abs")) {
                List<String> created = identifiers(client.suggest(ExecutableInvocationContext.createNewInvocation(prefix, TestServer.scopeOfBar())));
                assertEquals(1, created.size(), created.toString());
                Class<?> type = Class.forName(created.get(0));
                assertTrue(type.getSimpleName().startsWith(prefix), created.toString());
                assertFalse(type.isInterface() || Modifier.isAbstract(type.getModifiers()), created.toString());
                assertTrue(type.getConstructors().length > 0, created.toString());
            }
            assertTrue(client.suggest(ExecutableInvocationContext.createNewInvocation("Zq", TestServer.scopeOfBar())).isEmpty());
        }
    }

    @Test
    void moreThanTenRapidRepeatsOfAContextAreDroppedUntilTheUserPauses() throws Exception {
        try (RemoteSuggestionService client = TestServer.connect()) {
            BasicScope scope = TestServer.scopeOfBar("list", "java.util.List<java.lang.String>");
            // Eleven requests, i from 0 to 10, alternate li and lis on one scope, and each must
            // still be answered.
            for (int i = 0; i <= 10; i++) {
                assertFalse(client.suggest(ExecutableInvocationContext.createPlain(i % 2 == 0 ? "li" : "lis", scope)).isEmpty(), "request " + i);
            }
            // The twelfth and thirteenth rapid repeats of the same contexts come back empty, which
            // shows they are dropped.
            assertTrue(client.suggest(ExecutableInvocationContext.createPlain("li", scope)).isEmpty());
            assertTrue(client.suggest(ExecutableInvocationContext.createPlain("lis", scope)).isEmpty());
            // A pause of 2.1 seconds must make the server answer li again.
            Thread.sleep(2_100);
            assertFalse(client.suggest(ExecutableInvocationContext.createPlain("li", scope)).isEmpty());
        }
    }

    @Test
    void aRequestThatFailsGetsAnEmptyListAndTheConnectionGoesOn() throws Exception {
        awaitTypeModels();
        try (RemoteSuggestionService client = TestServer.connect()) {
            // A null scope makes the request fail, which must still be answered with an empty
            // list.
            assertTrue(client.suggest(ExecutableInvocationContext.createPlain("li", null)).isEmpty());
            BasicScope noPreviousType = TestServer.scopeOfBar();
            // No nearby types and a null previous type, once the models are ready, are expected to
            // make this type-name request fail inside the server.
            noPreviousType.setTypesInformation(new BasicTypesInformation(List.of(), null, new TypeFlags()));
            assertTrue(client.suggest(ExecutableInvocationContext.createTypeName("Arr", noPreviousType)).isEmpty());
            // The same connection must still answer normally after both failures.
            assertEquals("list", texts(client.suggest(ExecutableInvocationContext.createPlain("li",
                    TestServer.scopeOfBar("list", "java.util.List<java.lang.String>")))).get(0));
        }
    }
}
