/*
 * Offers cast-and-assign completions for variables whose inferred type differs from their declared
 * type. Each entry of the scope's inferred-type map that passes the prefix filter becomes an
 * AssignmentSuggestion. It declares a new variable of the inferred type, named by
 * VariableNameGuesser, and assigns it the original variable cast to that type. How many are
 * returned depends on the typed prefix.
 */
package com.huawei.code.complete.suggestions.impl;

import com.huawei.code.ast.usagedata.UsageDataService;
import com.huawei.code.complete.context.ExecutableInvocationContext;
import com.huawei.code.complete.context.IScope;
import com.huawei.code.complete.context.IVisibleVariablesProvider;
import com.huawei.code.complete.naming.VariableNameGuesser;
import com.huawei.code.complete.suggestions.AssignmentSuggestion;
import com.huawei.code.complete.suggestions.ISuggestion;
import com.huawei.code.complete.suggestions.ISuggestionService;
import com.huawei.code.complete.suggestions.IdentifierSuggestion;
import com.huawei.code.complete.suggestions.TypeCastSuggestion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;

public class DynamicTypeCastSuggester implements ISuggestionService {

    @Override
    public List<ISuggestion> suggest(@Nonnull ExecutableInvocationContext ctx) {
        Objects.requireNonNull(ctx);
        // No cast suggestions in an instanceof operand position.
        if (ctx.getInstanceOfOperand() != null) return Collections.emptyList();

        String prefix = StringUtils.stripToEmpty(ctx.prefix());


        // An empty prefix allows 1 suggestion and an upper-case first letter allows 2; any other
        // prefix allows 0, so the loop never runs. For example "Str" gives 2 and "str" gives 0.
        int maxSuggestions = 0;
        if (prefix.isEmpty()) {
            maxSuggestions = 1;
        } else if (Character.isUpperCase(prefix.charAt(0))) {
            maxSuggestions = 2;
        }

        List<ISuggestion> suggestions = new ArrayList<>();

        try {
            if (maxSuggestions > 0) {
                final IScope scope = ctx.scope();

                for (Map.Entry<String, String> entry : scope.getReferenceInferredTypes().entrySet()) {
                    final String varName = entry.getKey();
                    final String type = entry.getValue();

                    // A case-sensitive substring test, so "Str" matches "java.lang.String".
                    if (!prefix.isEmpty() && !type.contains(prefix)) continue;
                    // An inferred type equal to the declared type needs no cast.
                    if (type.equals(scope.getReferenceType(varName))) continue;

                    final TypeCastSuggestion castSuggestion = new TypeCastSuggestion(new IdentifierSuggestion(type, 1, true),
                            new IdentifierSuggestion(varName, 1, false), true);
                    // The scope is passed as a visible-variables provider only when it implements
                    // that interface, otherwise null.
                    final String newVar = VariableNameGuesser.suggestName(type, scope instanceof IVisibleVariablesProvider ? (IVisibleVariablesProvider)scope : null);
                    final AssignmentSuggestion assignmentSuggestion = new AssignmentSuggestion(type, newVar, castSuggestion);
                    suggestions.add(assignmentSuggestion);
                }
            }
        } catch (Exception e) {
            // Any failure is reported, and suggestions built before it are still returned.
            UsageDataService.reportError(e);
        }

        // The cap applies after collecting, in the map's iteration order.
        return suggestions
                .stream()
                .limit(maxSuggestions)
                .collect(Collectors.toList());
    }

}
