/*
 * Suggests fully qualified type names for a typed prefix by blending a neural classifier over a
 * word2vec vocabulary with per-project bigram statistics, and can rerank the top candidates with a
 * second network. One lazily created instance starts loading both networks, the embeddings and a
 * prefix trie on a background thread; isReady reports when the trie exists, and prepare loads on
 * the caller's thread if needed. suggest encodes the context types and their flags into a fixed
 * window and scores trie entries that pass the camel-hump matcher. It scales the local estimator's
 * output by the classifier's unknown-token probability, and when both come up empty it falls back
 * to class declarations from the bundle manager. suggestAndRerank sends the best entries from
 * suggest through the second network, while the fit methods and dropCache fill and clear the
 * per-project estimators.
 */
package com.huawei.code.inference;

import com.huawei.code.complete.bundle.BundleManager;
import com.huawei.code.complete.bundle.IClassDeclaration;
import com.huawei.code.complete.context.ITypesInformation;
import com.huawei.code.complete.context.InstanceAccessCollector;
import com.huawei.code.complete.context.LocalFileData;
import com.huawei.code.complete.context.TypeWithFlags;
import com.huawei.code.complete.context.collectors.Types;
import com.huawei.code.complete.matching.CamelHumpMatcher;
import com.huawei.code.complete.util.StatsUtil;
import com.huawei.code.complete.util.TempFileUtil;
import com.huawei.code.complete.util.TypeNameUtil;
import com.huawei.code.data.collection.partial.ast.ProjectBundle;
import com.huawei.code.models.BigramWithUnigramFallback;
import com.huawei.code.models.Text;
import com.huawei.code.other.TrieHelper;
import com.huawei.code.types.L2TypeRankerSample;
import com.huawei.code.types.TypeFlags;
import com.huawei.musket.core.extractors.BeanSample;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.SortedMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.collections4.trie.PatriciaTrie;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.deeplearning4j.models.embeddings.loader.WordVectorSerializer;
import org.deeplearning4j.models.word2vec.Word2Vec;
import org.deeplearning4j.nn.graph.ComputationGraph;
import org.deeplearning4j.util.ModelSerializer;
import org.nd4j.linalg.api.ndarray.INDArray;
import org.nd4j.linalg.cpu.nativecpu.NDArray;
import org.nd4j.linalg.factory.Nd4j;
import org.slf4j.LoggerFactory;

/**
 * Type suggestion service combining a neural network model with a local language model.
 * suggest() returns type predictions; local bigram statistics are fitted via fitLocalUsageStats.
 *
 * The local model computes bigram frequencies of project types and is used
 * when the neural network predicts the unknown token.
 */
public class TypeSuggestService {

    /**
     * Number of context rows the first network takes; the flag list is padded or cut to the last
     * ten entries to match.
     */
    private static final int CONTEXT_LEN = 10;
    /**
     * Upper bound on the number of top suggestions sent to the reranker; its input is always
     * padded to exactly this many rows, so the second network's input shape depends on this value.
     */
    private static final int ITEMS_TO_RERANK = 30;
    /**
     * Vocabulary entry whose classifier probability is treated as the chance that the answer is
     * outside the known types; it is removed from the final result.
     */
    private static final String UNK_TOKEN = "<unk>";
    private static final String PAD_TOKEN = "\0";
    private static final String TYPE_FIRST_MODEL_PATH = "/type_completion_1st_level.zip";
    private static final String TYPE_SECOND_MODEL_PATH = "/type_completion_2nd_level.zip";
    private static final String WORD2VEC_PATH = "/w2v.bin";
    /**
     * With a value of 1, the classifier is skipped only when the context list is empty.
     */
    private static final int MIN_CONTEXT_FOR_CNN = 1;
    /**
     * The bundle fallback in suggest runs only when the unknown-token probability is above this
     * value and the local estimator returned nothing.
     */
    private static final double USE_LOCAL_THRESHOLD = 0.9;

    /**
     * Set in LazyHolder right after the warmup task is submitted, so a true value does not mean
     * the models have loaded; isReady reports that.
     */
    private boolean warmedUp = false;
    /**
     * Maps simple type names to the package locations they occur in, where an empty location means
     * no package. It is assigned last in warmup, after the networks and embeddings, and is read
     * without a lock by isReady, so a non-null value marks a finished load.
     */
    private volatile PatriciaTrie<List<String>> trie;
    private Word2Vec word2Vec;
    private ComputationGraph computationGraph;
    private ComputationGraph reRankerComputationGraph;
    /**
     * Keyed by project name in suggest and by the bundle root's absolute path in
     * fitLocalUsageStats, so fitted stats reach suggest only when the caller passes the same
     * string. A null project name is a valid key in this HashMap.
     */
    private final Map<String, BigramWithUnigramFallback> localEstimators = new HashMap<>();

    /**
     * The first call to getInstance also starts the holder's background load.
     */
    public static void prepare() {
        // This runs warmup on the calling thread whenever the trie is still null. If the background
        // load is in progress, warmup waits for it and does not load again.
        if (!isReady()) {
            getInstance().warmup();
        }
    }

    /**
     * Holder idiom: the JVM runs this initializer once, on the first getInstance call, so the
     * instance and its background load are created lazily and only once.
     */
    private static class LazyHolder {
        private static final TypeSuggestService INSTANCE;
        static {
            TypeSuggestService instance = new TypeSuggestService();
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(instance::warmup);
            // shutdown stops new submissions but still runs the queued warmup, after which the
            // executor's thread exits.
            executor.shutdown();
            instance.warmedUp = true;
            INSTANCE = instance;
        }

    }

    public static TypeSuggestService getInstance() {
        return LazyHolder.INSTANCE;
    }

    private TypeSuggestService() {
    }

    /**
     * Synchronized so the background task and prepare never load twice: the later caller waits,
     * then returns at the null check. On any exception the error is logged and trie stays null, so
     * isReady stays false and a later prepare tries the load again.
     */
    protected synchronized void warmup() {
        if (trie != null) {
            return;
        }
        try {
            computationGraph = ModelSerializer.restoreComputationGraph(
                    TypeCompletion.class.getResourceAsStream(TYPE_FIRST_MODEL_PATH), false
            );
            reRankerComputationGraph = ModelSerializer.restoreComputationGraph(
                    TypeCompletion.class.getResourceAsStream(TYPE_SECOND_MODEL_PATH), false
            );
            // The word2vec reader takes a file, so the bundled resource is first copied to a
            // temporary file.
            File tempFile = TempFileUtil.createTempFile("w2v", ".bin");
            FileUtils.copyInputStreamToFile(
                    TypeCompletion.class.getResourceAsStream(WORD2VEC_PATH),
                    tempFile
            );

            word2Vec = WordVectorSerializer.readAsBinaryNoLineBreaks(tempFile);
            // Built from the whole embedding vocabulary, so the classifier can only propose types
            // that have an embedding.
            trie = TrieHelper.buildPrefixTreeForTypes(word2Vec.getVocab().words());
        } catch (Exception e) {
            LoggerFactory.getLogger(getClass()).error("Error loading Type Suggestion model", e);
        }
    }

    /**
     * predictions maps type names to scores; locallyKnownTypes holds the names that came from the
     * local estimator or the bundle fallback; isPatched is true only when the bundle fallback ran.
     */
    public static class TypeSuggestionsResult {
        public final Map<String, Double> predictions;
        public final Set<String> locallyKnownTypes;
        public final boolean isPatched;

        public TypeSuggestionsResult(@Nullable Map<String, Double> predictions,
                                     boolean isPatched,
                                     @Nullable Set<String> locallyKnownTypes) {
            this.predictions = predictions;
            this.isPatched = isPatched;
            this.locallyKnownTypes = locallyKnownTypes;
        }
    }

    public TypeSuggestionsResult suggest(@Nonnull String prefix,
                                         @Nullable InstanceAccessCollector instanceAccessCollector,
                                         @Nonnull List<TypeWithFlags> context,
                                         @Nullable String projectName,
                                         @Nonnull String previousToken) {
        Objects.requireNonNull(previousToken);
        Objects.requireNonNull(prefix);
        Objects.requireNonNull(context);

        CamelHumpMatcher camelHumpMatcher = new CamelHumpMatcher(
                StringUtils.stripToEmpty(prefix)
        );

        // The classifier's scores are normalized over the matched candidates plus the unknown
        // token.
        Map<String, Double> predictionsCNN =  context.size() >= MIN_CONTEXT_FOR_CNN ?
                predictFromCNN(context, camelHumpMatcher): Collections.emptyMap();
        // A project name seen for the first time gets a fresh estimator that has not been fitted.
        Map<String, Double> predictionsLocal = localEstimators.computeIfAbsent(
                projectName, name -> new BigramWithUnigramFallback()
        ).predict(camelHumpMatcher, previousToken);
        boolean patched = false;
        // Example: with unknown probability 0.6 and local output {A: 0.5, B: 0.5}, local becomes
        // {A: 0.3, B: 0.3}. This puts local scores on the same scale as the classifier scores,
        // which together with the unknown token summed to one.
        if (predictionsCNN.containsKey(UNK_TOKEN)) {
            double unkProba = predictionsCNN.get(UNK_TOKEN);
            predictionsLocal.replaceAll((k, v) -> predictionsLocal.get(k) * unkProba);
            predictionsCNN.remove(UNK_TOKEN);
            //nothing on local, i'm unsure with CNN too
            if (unkProba > USE_LOCAL_THRESHOLD && predictionsLocal.isEmpty()
                    && prefix.length() > 2 && instanceAccessCollector != null) {
                BundleManager manager = instanceAccessCollector.manager();
                // Same two-step filtering as predictFromCNN: a cheap lookup on the first prefix,
                // then a full camel-hump match on each simple name.
                List<IClassDeclaration> allStarting = manager.findAllStarting(
                        camelHumpMatcher.getFirstPreffix()
                );
                allStarting = allStarting.stream().filter(
                        declaration -> camelHumpMatcher.matches(declaration.getSimpleName()))
                        .collect(Collectors.toList());

                double sum = 0.0;
                LocalFileData localFileData = instanceAccessCollector.getLocalFileData();
                Map<String, Integer> importedPackageCounts = localFileData.importedPackageMap();
                // Only user-defined or third-party declarations are scored; others are skipped.
                for(IClassDeclaration classDeclaration: allStarting) {
                    if (!(classDeclaration.isUserDefined() || classDeclaration.isThirdPartyDefined())) {
                        continue;
                    }
                    int count = manager.getPackageUsageCount(classDeclaration);
                    int thirdsPartyUsageCount = manager.getThirdsPartyUsageCount(classDeclaration);
                    String aPackage = classDeclaration.getPackage();
                    // Adds the file's import counts for the declaration's package and each parent
                    // package that still has a dot. For a.b.c it adds the counts for a.b.c and
                    // then a.b; after cutting to a, the loop stops, so a single-segment package is
                    // never looked up.
                    while(aPackage != null) {
                        int pkgUsage = importedPackageCounts.getOrDefault(aPackage, 0);
                        count += pkgUsage;
                        int i = aPackage.lastIndexOf('.');
                        if (i == -1) {
                            break;
                        }
                        aPackage = aPackage.substring(0, i);
                        if (aPackage.indexOf('.') == -1) {
                            break;
                        }
                    }
                    // A declaration is kept only if both counts are positive; for example, count 3
                    // and third-party usage 16 give 3 + 4 = 7.
                    if (count > 0 && thirdsPartyUsageCount > 0) {
                        double value = count + Math.sqrt(thirdsPartyUsageCount);
                        predictionsLocal.put(classDeclaration.getName(), value);
                        sum += value;
                    }
                }
                double finalSum = sum;
                patched = true;
                // The local map was empty on entry to this branch, so it now holds only fallback
                // entries, and dividing by their sum makes them add up to one: values 7 and 3
                // become 0.7 and 0.3.
                predictionsLocal.replaceAll((k, v) -> predictionsLocal.get(k) / finalSum);
            }
        }

        // Merged result: classifier scores, overwritten by local scores only where the local score
        // for the same key is higher.
        HashMap<String, Double> result = new HashMap<>(predictionsCNN);
        for (Map.Entry<String, Double> entry: predictionsLocal.entrySet()) {
            result.put(
                    entry.getKey(),
                    Math.max(
                            entry.getValue(),
                            predictionsCNN.getOrDefault(entry.getKey(), 0.0)
                    )
            );
        }
        removeDeprecatedClasses(result);
        // locallyKnownTypes is a read-only view over the local map's key set.
        return new TypeSuggestionsResult(result, patched,  Collections.unmodifiableSet(predictionsLocal.keySet()));
    }

    /**
     * Uses the nearest type references as context and the previous type as the bigram token. The
     * returned scores come only from the second network and cover at most the 30 best entries;
     * lower-ranked suggestions are dropped.
     */
    public TypeSuggestionsResult suggestAndRerank(@Nonnull String prefix,
                                                  @Nullable InstanceAccessCollector instanceAccessCollector,
                                                  @Nonnull ITypesInformation typesInformation,
                                                  @Nullable String projectName,
                                                  @Nullable String packageName) {
        Objects.requireNonNull(prefix);
        Objects.requireNonNull(typesInformation);

        TypeSuggestionsResult typeSuggestionsResult = suggest(
                prefix,
                instanceAccessCollector,
                typesInformation.getNearestTypeRefs(),
                projectName,
                typesInformation.getPreviousType()
        );
        Map<String, Double> suggested = typeSuggestionsResult.predictions;
        Objects.requireNonNull(suggested);
        // With fewer than two suggestions there is nothing to rank, so suggest's result is
        // returned unchanged.
        if (suggested.size() < 2) {
            return typeSuggestionsResult;
        }
        // Sorts by descending score; Math.signum turns the double difference into -1, 0 or 1
        // before the int cast, so small differences are not truncated to zero.
        List<Map.Entry<String, Double>> toRerank = suggested.entrySet().stream()
                .sorted(Map.Entry.comparingByValue(
                        (d1, d2) -> (int) Math.signum(d2 - d1)
                ))
                .limit(ITEMS_TO_RERANK)
                .collect(Collectors.toList());
        List<float[]> inputVectors = toRerank.stream()
                .map(entry -> createReRankerInputArray(
                        entry.getKey(),
                        entry.getValue(),
                        typesInformation.getFlagsAtOffset(),
                        packageName
                )).collect(Collectors.toList());
        // Padding rows are all-zero feature vectors of the same length as the first real row.
        float[] original = inputVectors.get(0);
        while (inputVectors.size() < ITEMS_TO_RERANK) {
            inputVectors.add(new float[original.length]);
        }
        float[][] inputArr = inputVectors.toArray(new float[inputVectors.size()][]);
        INDArray array = new NDArray(inputArr);
        // Shape (1, 1, 30, features): one sample, one channel, one row per candidate.
        array = array.reshape(1, 1, ITEMS_TO_RERANK, original.length);
        INDArray[] output = reRankerComputationGraph.output(array);
        Map<String, Double> result = new HashMap<>();
        // Only the real rows are read back; outputs for padding rows are ignored.
        for (int i = 0; i < toRerank.size(); ++i) {
            result.put(toRerank.get(i).getKey(), output[0].getDouble(i));
        }
        return new TypeSuggestionsResult(
                result, typeSuggestionsResult.isPatched,
                typeSuggestionsResult.locallyKnownTypes
        );
    }

    /**
     * Folds StringBuffer's score into StringBuilder: 0.2 and 0.1 become StringBuilder 0.3, with
     * StringBuffer removed. Nothing changes when StringBuffer's score is zero or absent.
     */
    private static void removeDeprecatedClasses(Map<String, Double> result) {
        double v1 = result.getOrDefault(StringBuilder.class.getName(), 0.0);
        double v2 = result.getOrDefault(StringBuffer.class.getName(), 0.0);
        if (v2 > 0) {
            result.remove(StringBuffer.class.getName());
            result.put(StringBuilder.class.getName(), v1 + v2);
        }
    }

    /**
     * Fits the estimator for this project on the bundle's type-name sequences, keyed by the root's
     * absolute path.
     */
    public void fitLocalUsageStats(@Nonnull ProjectBundle projectBundle) {
        Objects.requireNonNull(projectBundle);
        List<List<String>> typesSequencesFromBundle = Fetcher.getTypesSequencesFromBundle(
                projectBundle
        );
        String key = projectBundle.getRoot().getAbsolutePath();
        localEstimators.computeIfAbsent(
                key, name -> new BigramWithUnigramFallback()
        ).fit(typesSequencesFromBundle);
    }

    /**
     * Same as fitLocalUsageStats, but with caller-supplied sequences and a caller-chosen key.
     */
    void fitLocalUsageStatsFromList(List<List<String>> data, String name) {
        BigramWithUnigramFallback localEstimator = localEstimators.computeIfAbsent(
                name, x -> new BigramWithUnigramFallback()
        );
        localEstimator.fit(data);
    }

    /**
     * Returns a copy with pad tokens appended up to ten entries; a list of seven gets three pads,
     * and a longer list is returned uncut.
     */
    protected static List<String> padContext(List<String> context) {
        List<String> paddedCtx = new ArrayList<>(context);
        for (int i = paddedCtx.size(); i < CONTEXT_LEN; ++i) {
            paddedCtx.add(PAD_TOKEN);
        }
        return paddedCtx;
    }

    /**
     * The softmax row is indexed by vocabulary position. Each trie location is joined to the
     * simple name, so location java.util and key List score the entry java.util.List.
     */
    private Map<String, Double> predictFromCNN(
            List<TypeWithFlags> contextWithFlags,
            CamelHumpMatcher matcher
    ) {
        INDArray xVec = createInput(contextWithFlags);
        INDArray softmax = computationGraph.output(xVec)[0];
        SortedMap<String, List<String>> prefixMatches = trie.prefixMap(matcher.getFirstPreffix());
        HashMap<String, Double> candidate2Score = new HashMap<>();
        for (Map.Entry<String, List<String>> entry: prefixMatches.entrySet()) {
            String candidate = entry.getKey();
            if (!matcher.matches(candidate)) {
                continue;
            }
            for (String location: entry.getValue()) {
                candidate = location.isEmpty() ? entry.getKey() : location + "." + entry.getKey();
                int candidateIdx = word2Vec.getVocab().indexOf(candidate);
                double candidateScore = softmax.getFloat(0, candidateIdx);
                candidate2Score.put(candidate, candidateScore);
            }
        }
        // The unknown token is always added before normalizing, so its share is relative to the
        // matched candidates only.
        candidate2Score.put(
                UNK_TOKEN,
                (double) softmax.getFloat(0, word2Vec.getVocab().indexOf(UNK_TOKEN))
        );
        return StatsUtil.normalize(candidate2Score);
    }

    /**
     * Builds the reranker's feature vector by passing the sample through BeanSample.
     */
    private float[] createReRankerInputArray(String suggestion, double probability,
                                             TypeFlags targetFlags, String enclosingPackageName) {
        L2TypeRankerSample rankerSample = createRankerSample(
                suggestion, probability,
                targetFlags, enclosingPackageName
        );
        BeanSample<L2TypeRankerSample> beanSample = new BeanSample<>(rankerSample);
        return beanSample.getInputFeatures();
    }

    @Nonnull
    private L2TypeRankerSample createRankerSample(String suggestion, double probability, TypeFlags targetFlags, String enclosingPackageName) {
        L2TypeRankerSample sample = new L2TypeRankerSample();
        sample.probability = probability;
        sample.isInBody = targetFlags.isInBody;
        sample.isInMemberType = targetFlags.isInMemberType;
        sample.isInParamType = targetFlags.isInParamType;
        sample.isInGenerics = targetFlags.isInGenerics;
        // Suggestions without an embedding use the unknown token's vector.
        sample.wordVector = word2Vec.hasWord(suggestion) ? word2Vec.getWordVector(
                suggestion
        ) : word2Vec.getWordVector(UNK_TOKEN);
        sample.isInBody = targetFlags.isInBody;
        // Distance between the suggestion's package and the package being edited.
        sample.packageDist = TypeNameUtil.getPackageNameDistance(
                TypeNameUtil.getPackageName(suggestion),
                enclosingPackageName
        );
        return sample;
    }

    /**
     * Builds a (1, 1, 10, vectorSize + 6) tensor: each row is a context type's embedding followed
     * by its flags. Types without an embedding are replaced with java.lang.Object before padding.
     */
    private INDArray createInput(List<TypeWithFlags> contextWithFlags) {
        // Each flag row is expected to hold six booleans, matching the six columns appended to
        // each embedding.
        int wantedFlagsCnt = 6;
        List<String> context = new ArrayList<>();
        List<boolean[]> flags = new ArrayList<>();
        for (TypeWithFlags item : contextWithFlags) {
            context.add(item.type);
            flags.add(item.flags.getBasicFlags());
        }
        for (int k = 0; k < context.size(); ++k) {
            if (!word2Vec.hasWord(context.get(k))) {
                context.set(k, "java.lang.Object");
            }
        }
        context = Text.padContext(context, CONTEXT_LEN, PAD_TOKEN);
        // Flag rows are padded with all-false rows to CONTEXT_LEN, or cut to the last CONTEXT_LEN,
        // so they line up with the padded context.
        while (flags.size() < CONTEXT_LEN) {
            flags.add(new boolean[wantedFlagsCnt]);
        }
        flags = flags.subList(flags.size() - CONTEXT_LEN, flags.size());
        boolean[][] flagArray = new boolean[flags.size()][wantedFlagsCnt];
        for (int k = 0; k < flags.size(); ++k) {
            flagArray[k] = flags.get(k);
        }
        INDArray wordVectors = word2Vec.getWordVectors(context);

        if (wordVectors.shape()[0] != flagArray.length) {
            // some context types have no word vector: replace them with Object or the unknown token
            context = patchUnknowns(context, word2Vec);
            wordVectors = word2Vec.getWordVectors(context);
        }
        // Flags become extra columns, cast to the embedding data type so the two can be stacked.
        INDArray extendedVectors = Nd4j.hstack(wordVectors, Nd4j.create(flagArray).castTo(wordVectors.dataType()));
        INDArray toPut = Nd4j.zeros(1, CONTEXT_LEN, word2Vec.vectorSize() + wantedFlagsCnt);
        toPut.putRow(0, extendedVectors);
        // Adds the batch and channel dimensions the first network expects.
        return toPut.reshape(1, 1, context.size(), word2Vec.vectorSize() + wantedFlagsCnt);
    }

    /**
     * Can be true before loading ends; see the warmedUp field.
     */
    public static boolean isWarmedUp() {
        return getInstance().warmedUp;
    }

    public static boolean isReady() {
        return getInstance().trie != null;
    }

    /**
     * Clears every project's stats; until a fit runs again, suggest uses fresh, unfitted
     * estimators.
     */
    public void dropCache() {
        localEstimators.clear();
    }

    /**
     * Null until warmup has read the embeddings.
     */
    public Word2Vec getWord2Vec() {
        return word2Vec;
    }

    /**
     * Keeps types that have a vector, maps JDK types without one to java.lang.Object, and maps all
     * other types to the unknown token.
     */
    private static List<String> patchUnknowns(List<String> context, Word2Vec wordVectors) {
        List<String> result = new ArrayList<>();
        for (String curType: context) {
            double[] vectors = wordVectors.getWordVector(curType);
            if (vectors != null) {
                result.add(curType);
                continue;
            }
            if (Types.isJDKType(curType)) {
                result.add(Object.class.getName());
                continue;
            }
            result.add(UNK_TOKEN);
        }
        return result;
    }
}
