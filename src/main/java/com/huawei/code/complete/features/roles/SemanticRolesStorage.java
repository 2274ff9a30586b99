/*
 * Counts how often one method role is paired with another and turns the counts into conditional
 * frequencies. The counts survive Java serialization, which is how HashesStorage and RolesAccess
 * load their copies. Up to six recent example calls per pair are kept only in memory, because that
 * map is transient and readObject resets it to empty.
 */
package com.huawei.code.complete.features.roles;

import com.huawei.code.data.collection.partial.ast.ASTElement;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class SemanticRolesStorage implements Serializable {

    /**
     * Maps an outer role to inner roles and their counts. After a probability query, it also holds
     * the outer role's total under a null inner key.
     */
    public final Map<SemanticMethodRole, Map<SemanticMethodRole, Integer>> roleMap = new HashMap<>();
    @SuppressFBWarnings(value = "SE_TRANSIENT_FIELD_NOT_RESTORED", justification = "Workis. Don't touch it.")
    private transient Map<SemanticMethodRole, Map<SemanticMethodRole, List<String>>> examplesRoleMap = new HashMap<>();

    /**
     * Serialized resources load only if they were written with this id, so changing it breaks
     * their deserialization.
     */
    static final long serialVersionUID = 42L;

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        examplesRoleMap = new HashMap<>();
    }

    /**
     * Adds one to the count for the pair and records a text form of the use as scope.name([args]).
     * When six examples exist, the oldest is dropped before the new one is added, so at most six
     * are kept.
     */
    public void register(@Nonnull SemanticMethodRole r1, @Nonnull SemanticMethodRole r2, @Nonnull ASTElement use) {
        Objects.requireNonNull(r1);
        Objects.requireNonNull(r2);
        Objects.requireNonNull(use);
        Map<SemanticMethodRole, Integer> map = roleMap.computeIfAbsent(r1, x -> new HashMap<>());
        Integer integer = map.get(r2);
        if (integer == null) {
            integer = 0;
        }
        Map<SemanticMethodRole, List<String>> examples = examplesRoleMap.computeIfAbsent(r1, x -> new HashMap<>());
        List<String> examplesText = examples.computeIfAbsent(r2, y -> new ArrayList<>());
        if (examplesText.size() > 5) {
            examplesText.remove(0);
        }
        examplesText.add(use.scope() + "." + use.name() + "(" + Arrays.toString(use.arguments()) + ")");
        map.put(r2, integer + 1);
    }

    /**
     * Returns the pair's count divided by the outer role's total, or -1 when the outer role was
     * never registered; an unseen inner role gives 0. With counts GET 3 and SET 1, SET gives 1 / 4
     * = 0.25.
     */
    public double getParameterWithRoleProbability(@Nullable SemanticMethodRole outerRole,
                                                  @Nullable SemanticMethodRole innerRole) {
        if (roleMap.containsKey(outerRole)) {
            Map<SemanticMethodRole, Integer> counts = roleMap.get(outerRole);
            // the null key caches the total count
            if (!counts.containsKey(null)) {
                int sum = 0;
                for (Integer integer : counts.values()) {
                    sum += integer;
                }
                counts.put(null, sum);
            }
            Integer integer = counts.get(null);
            double count = counts.getOrDefault(innerRole, 0);
            return count / integer;
        }
        return -1;
    }

    /**
     * Returns the examples recorded for this outer role, or null if none were registered since
     * loading.
     */
    public Map<SemanticMethodRole, List<String>> getExamplesRole(@Nonnull SemanticMethodRole role) {
        return examplesRoleMap.get(Objects.requireNonNull(role));
    }
}
