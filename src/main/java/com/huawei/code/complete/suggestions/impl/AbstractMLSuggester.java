/*
 * Ranks candidate names with a pluggable inference engine. doInfer runs the engine on the features
 * and pairs each name with the probability at the same index. It keeps the names whose last dotted
 * segment starts with the prefix and sorts them.
 */
package com.huawei.code.complete.suggestions.impl;

import com.huawei.code.complete.suggestions.NameAndProb;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;

public class AbstractMLSuggester {

    /**
     * Used as is by the no-argument constructor; the other constructor replaces it.
     */
    private ICallSuggestionInference inference = new TrivialInferenceEngine();

    public AbstractMLSuggester(@Nonnull ICallSuggestionInference nnInferenceEngine) {
        this.inference = Objects.requireNonNull(nnInferenceEngine);
    }

    public AbstractMLSuggester() {
    }

    protected List<NameAndProb> doInfer(float[][] inputFeatures, List<String> names,
            String prefix) {
        if (prefix == null) {
            prefix = "";
        }

        float[] probabilities = inference.probabilities(inputFeatures);

        ArrayList<NameAndProb> lst = new ArrayList<>();
        for (int i = 0; i < names.size(); i++) {
            String name = names.get(i);
            if (testPrefix(name, prefix)) {
                lst.add(new NameAndProb(name, probabilities[i]));
            }
        }
        Collections.sort(lst);

        return lst;
    }

    private boolean testPrefix(String name, String prefix) {
        // For "java.util.List" and prefix "Li", only "List" is tested, so it matches; a null
        // prefix has become "", which matches every name.
        int i = name.lastIndexOf('.');
        if (i >= 0) {
            name = name.substring(i + 1);
        }
        return name.startsWith(prefix);
    }

}
