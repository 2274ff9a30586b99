/*
 * Ranks class declarations for completion by a computed score, highest first. The score starts
 * from the usage count that fits the cursor context: if-condition, nested call, right side of an
 * assignment, or else the total count, with Throwable subtypes cut tenfold outside throw, catch
 * and throws. For types seen fewer than 100 times it is blended toward the raw total. It is then
 * adjusted for a matching package, name similarity to the enclosing class in extends or implements
 * clauses, and an "Impl" suffix. The enclosing class and package are read once from ctx.scope when
 * the sorter is built.
 */
package com.huawei.code.complete.context;

import com.huawei.code.complete.bundle.IClassDeclaration;
import com.huawei.code.complete.bundle.TypeUsageFeatures;
import com.huawei.code.words.BasicWordExtractor;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class BasicTypeSorter implements Comparator<IClassDeclaration>, Serializable {
    private static final long serialVersionUID = 8231961771823785726L;
    public static final int MATCH_PACKAGE_BONUS = 2000;
    private static final int MATCH_WORDS_BONUS = 3000;

    private final String outerClazz;
    private final String outerPackage;

    @SuppressFBWarnings(value = "SE_BAD_FIELD", justification = "Works. Don't touch it.")
    private final IClassResolver resolver;
    private final ExecutableInvocationContext ctx;

    public BasicTypeSorter(@Nonnull ExecutableInvocationContext ctx, @Nullable IClassResolver resolver) {
        this.ctx = ctx;
        outerClazz = Optional.ofNullable(ctx.scope).map(IScope::getEnclosingClassName).orElse(null);
        outerPackage = Optional.ofNullable(ctx.scope).map(IScope::getEnclosingPackage).orElse(null);
        this.resolver = resolver;
    }

    @Override
    public int compare(@Nonnull IClassDeclaration declaration1, @Nonnull IClassDeclaration declaration2) {
        Objects.requireNonNull(declaration2);
        Objects.requireNonNull(declaration1);
        // Swapping the arguments gives descending order. Scores are recomputed on every
        // comparison.
        return Integer.compare(score(declaration2), score(declaration1));
    }

    private int score(IClassDeclaration declaration) {
        TypeUsageFeatures usage = declaration.usage();

        double total = usage.totalCount;
        int score = contextualScore(declaration, usage);

        // Blends toward the raw total: with score 40 and total 50, hundredth is 0.5, giving 40 ×
        // 0.5 + 50 × 1.5 = 95. Totals of 100 or more keep the contextual score.
        if (total < 100) {
            double hundredth = total / 100;
            score = (int) Math.round(score * hundredth + total * (1 + hundredth));
        }

        score = adaptToLocalFeatures(score, declaration);
        // In extends or implements clauses, types rarely extended are cut: with extendsCount 0 and
        // total 5000, 1000 < 5000, so the score is divided by 1000 using integer division.
        if (
            (ctx.isInExtendClause() || ctx.isInImplementClause()) && (usage.extendsCount + 1) * 1000 < total
        ) {
            score /= 1000;
        }
        return score;
    }

    private int contextualScore(IClassDeclaration clazz, TypeUsageFeatures features) {
        // The first matching context wins, so a nested call inside a condition uses ifCount.
        if (ctx.isInBooleanCondition()) {
            return features.ifCount;
        }

        if (ctx.isInNestedCall()) {
            return features.nestedCount;
        }

        if (ctx.isAsRightSideOfAssignment()) {
            return features.assignCount;
        }

        int totalCount = features.totalCount;

        if (
            !ctx.isInThrowClause()
                && !ctx.isInCatchClause()
                && !ctx.isInThrowsClause()
                && resolver != null
                && resolver.isSubtype(clazz.getName(), "java.lang.Throwable") //$NON-NLS-1$
        ) {
            totalCount /= 10;
        }

        return totalCount;
    }

    private int adaptToLocalFeatures(int score, IClassDeclaration declaration) {
        String aPackage = declaration.getPackage();

        if (aPackage != null && aPackage.equals(outerPackage)) {
            // Adds 40000.
            score += MATCH_PACKAGE_BONUS * 20;
        }

        if (
            outerClazz != null
                && (ctx.isInExtendClause() || ctx.isInImplementClause())
                && !(declaration.getName().equals(outerClazz))
                && (BasicWordExtractor.match(declaration.getName(), outerClazz, null) > 0.3)
        ) {
            // Triples the score and adds 150000, unless the name equals the enclosing class.
            score = score * 3 + MATCH_WORDS_BONUS * 50;
        }

        if (declaration.getName().endsWith("Impl")) { //$NON-NLS-1$
            // Applied last, so it also shrinks earlier bonuses: 300 becomes 101.
            score = score / 3 + 1;
        }
        return score;
    }
}
