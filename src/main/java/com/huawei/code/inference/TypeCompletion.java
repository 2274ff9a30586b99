package com.huawei.code.inference;

import com.huawei.code.complete.matching.CamelHumpMatcher;
import com.huawei.code.complete.util.StatsUtil;
import com.huawei.code.models.BigramWithUnigramFallback;
import com.huawei.code.other.TrieHelper;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;

import org.apache.commons.collections4.trie.PatriciaTrie;
import org.deeplearning4j.models.embeddings.loader.WordVectorSerializer;
import org.deeplearning4j.models.word2vec.Word2Vec;
import org.deeplearning4j.nn.graph.ComputationGraph;
import org.deeplearning4j.util.ModelSerializer;
import org.nd4j.linalg.api.ndarray.INDArray;

/**
 * Scores type names by combining a CNN over word2vec context embeddings with a per-project bigram
 * model.
 */
public class TypeCompletion {
    private final ComputationGraph computationGraph;
    private final Word2Vec word2Vec;
    private final PatriciaTrie<List<String>> trie;
    private final Map<String, BigramWithUnigramFallback> localEstimators = new HashMap<>();
    private static final String UNK_TOKEN = "<unk>";

    public TypeCompletion() throws IOException {
        // Both model files are read from paths relative to the working directory, with backslash
        // separators.
        this.computationGraph = ModelSerializer.restoreComputationGraph("src\\main\\resources\\CNN.zip", false);
        this.word2Vec = WordVectorSerializer.readWord2VecModel("src\\main\\resources\\w2v.bin");
        // Trie keys are simple names and values are package locations; an empty location means no
        // package. For example, key "List" with location "java.util" yields "java.util.List".
        this.trie = TrieHelper.buildPrefixTreeForTypes(word2Vec.getVocab().words());
    }

    /**
     * Fits a local bigram model for the given project
     *
     * @param name project name
     * @param data list of sequences of type names
     */
    void fitLocal(String name,
                  List<List<String>> data) {
        BigramWithUnigramFallback localModel = new BigramWithUnigramFallback();
        localModel.fit(data);
        localEstimators.put(name, localModel);
    }

    /**
     * Predicts type names matching the prefix by combining CNN and local model scores
     *
     * @param context      list of previous types
     * @param projectName  name of project
     * @param prefix       prefix of desired name
     * @param previousType previous type identifier
     * @return map of predictions with desired name as key and probabilities as values
     */
    Map<String, Double> predict(List<String> context,
                                String projectName,
                                String prefix,
                                String previousType) {
        HashMap<String, Double> result = new HashMap<>();
        CamelHumpMatcher camelHumpMatcher = new CamelHumpMatcher(prefix);

        Map<String, Double> predictionsCNN = predictFromCNN(context, camelHumpMatcher);
        // fitLocal must have been called for projectName first, or there is no estimator to call.
        Map<String, Double> predictionsLocal = localEstimators.get(projectName).predict(camelHumpMatcher, previousType);

        // scale local model probabilities by the cnn <unk> token probability
        double unkProba = predictionsCNN.get(UNK_TOKEN);
        predictionsLocal.replaceAll((k, v) -> predictionsLocal.get(k) * unkProba);

        predictionsCNN.remove(UNK_TOKEN);
        result.putAll(predictionsCNN);
        // Local scores are added to CNN scores for the same name.
        predictionsLocal.forEach((k, v) -> result.merge(k, v, Double::sum));
        return result;
    }

    /**
     * Forward pass to trained CNN with softmax and return probabilities
     */
    private Map<String, Double> predictFromCNN(List<String> context, CamelHumpMatcher camelHumpMatcher) {
        INDArray contextEmbedding = word2Vec.getWordVectors(context);
        // The input shape is batch 1, channel 1, one row per context type, and one column per
        // embedding dimension.
        INDArray softmax = computationGraph.output(contextEmbedding.reshape(1, 1, context.size(), word2Vec.getLayerSize()))[0];
        SortedMap<String, List<String>> prefixMatches = trie.prefixMap(camelHumpMatcher.getFirstPreffix());

        HashMap<String, Double> candidate2Score = new HashMap<>();
        for (Map.Entry<String, List<String>> entry : prefixMatches.entrySet()) {
            String candidate = entry.getKey();
            // The trie narrows by the first prefix only; the full camel-hump match is checked
            // here.
            if (!camelHumpMatcher.matches(candidate)) continue;

            for (String location : entry.getValue()) {
                candidate = location.isEmpty() ? entry.getKey() : location + '.' + entry.getKey();

                int candidateIdx = word2Vec.getVocab().indexOf(candidate);
                double candidateScore = softmax.getFloat(0L, candidateIdx);
                candidate2Score.put(candidate, candidateScore);
            }
        }

        // "<unk>" is added before normalizing so that its share is scaled together with the
        // candidates.
        candidate2Score.put(UNK_TOKEN, (double) softmax.getFloat(0L, word2Vec.getVocab().indexOf(UNK_TOKEN)));
        return StatsUtil.normalize(candidate2Score);
    }
}
