package com.huawei.code.complete.naming;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.code.complete.context.NewMemberType;
import com.huawei.code.complete.matching.CamelHumpMatcher;
import com.huawei.code.models.BigramWithUnigramFallback;
import com.huawei.code.other.TrieHelper;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.trie.PatriciaTrie;
import org.junit.jupiter.api.Test;

class NamingAndTypeModelsTest {

    @Test
    void namesComeFromTypesCallsAndNameStatistics() {
        assertEquals("arrayList", VariableNameGuesser.suggestName("java.util.ArrayList", null));
        assertEquals(List.of("userName", "name"), VariableNameGuesser.suggestForMethod("getUserName"));

        List<String> methodNames = MemberNameSuggester.getInstance().suggest("getNa", "java.lang.String", NewMemberType.METHOD);
        assertTrue(methodNames.contains("getName"), methodNames.toString());
        assertTrue(methodNames.stream().allMatch(name -> name.startsWith("getNa")), methodNames.toString());
    }

    @Test
    void variableNameRules() {
        // a class qualifier and arguments are dropped, as are verbs such as get
        assertEquals(List.of("userName", "name"), VariableNameGuesser.suggestForMethod("Util.getUserName(x)"));
        // a visible name is not offered; a keyword is never offered
        assertEquals(List.of("userName"), VariableNameGuesser.suggestForMethod("getUserName", "name"::equals));
        assertEquals(List.of(), VariableNameGuesser.suggestForMethod("getDefault"));
        // only verbs: their passive form
        assertEquals(List.of("added"), VariableNameGuesser.suggestForMethod("add"));

        // an interface's I is dropped; taken names go to the shorter option, then get a suffix
        assertEquals("userService", VariableNameGuesser.suggestName("p.IUserService", null));
        assertEquals("list", VariableNameGuesser.suggestName("java.util.ArrayList", "arrayList"::equals));
        assertEquals("arrayList1", VariableNameGuesser.suggestName("java.util.ArrayList", Set.of("arrayList", "list")::contains));
        assertEquals(2, VariableNameGuesser.segmentCount("java.util.Map$EntrySet"));
    }

    @Test
    void memberNameRules() {
        MemberNameSuggester suggester = MemberNameSuggester.getInstance();
        // fields, and names whose words are not method words, get nothing
        assertEquals(List.of(), suggester.suggest("na", "java.lang.String", NewMemberType.FIELD));
        assertEquals(List.of(), suggester.suggest("xyzq", "java.lang.String", NewMemberType.UNKNOWN));
        // typed method words make an unknown member a method
        assertEquals(suggester.suggest("getNa", "java.lang.String", NewMemberType.METHOD),
                suggester.suggest("getNa", "java.lang.String", NewMemberType.UNKNOWN));
        // words by the result type come first and are not capped; by frequency at most five
        List<String> byType = suggester.suggest("", "java.util.List<java.lang.String>", NewMemberType.METHOD);
        assertTrue(byType.size() > 5 && byType.contains("get"), byType.toString());
        assertEquals(5, suggester.suggest("getNa", "p.Unheard", NewMemberType.METHOD).size());
    }

    @Test
    void typeLanguageModelPredictsTypesMatchingThePrefix() {
        BigramWithUnigramFallback model = new BigramWithUnigramFallback();
        model.fit(List.of(
                List.of("java.util.List", "java.util.ArrayList", "java.lang.String"),
                List.of("java.util.List", "java.util.ArrayList"),
                List.of("java.lang.String", "p.ArrayLike")));
        assertEquals(Map.of("java.util.ArrayList", 2 / 3.0, "p.ArrayLike", 1 / 3.0), model.predict(new CamelHumpMatcher("Arr"), ""));

        PatriciaTrie<List<String>> trie = TrieHelper.buildPrefixTreeForTypes(
                List.of("java.util.List", "java.awt.List", "List", "java.util.List", "java.util.Map"));
        assertEquals(List.of("java.util", "java.awt", ""), trie.get("List"));
        assertEquals(Set.of("List"), trie.prefixMap("Li").keySet());
    }

    @Test
    void typeLanguageModelRules() {
        BigramWithUnigramFallback model = new BigramWithUnigramFallback();
        model.fit(List.of(
                List.of("java.util.List", "java.util.ArrayList", "java.lang.String"),
                List.of("java.lang.String", "p.ArrayLike")));
        // a seen previous type: its own followers only
        assertEquals(Map.of("java.util.ArrayList", 1.0, "p.ArrayLike", 0.0), model.predict(new CamelHumpMatcher("Arr"), "java.util.List"));
        // an unseen previous type: single counts
        assertEquals(Map.of("java.util.ArrayList", 0.5, "p.ArrayLike", 0.5), model.predict(new CamelHumpMatcher("Arr"), "q.Unseen"));
        // each typed hump must start the candidate's hump at the same place
        assertEquals(Set.of("p.ArrayLike"), model.predict(new CamelHumpMatcher("ArLik"), "").keySet());

        CamelHumpMatcher http = new CamelHumpMatcher("getHTTPRes");
        assertEquals("get", http.getFirstPreffix());
        assertTrue(http.matches("getHTTPResponse"));
        assertFalse(http.matches("getHTTP"));
        assertFalse(new CamelHumpMatcher("arr").matches("ArrayList"));
        assertTrue(new CamelHumpMatcher("").matches("Anything"));
    }
}
