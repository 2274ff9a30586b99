// Writes the untrained (randomly initialised, fixed seeds) neural models the server loads from the classpath root,
// plus a small word-vector file, into the directory given as the only argument (normally src/main/resources):
//   callnn.zip                         input [1,42,30]   -> reshape 1260 -> softmax 30        (NNInferenceEngineSingleton)
//   nn2.zip                            input [1,nIn]     -> sigmoid, one per @Out field       (ProposalEstimatorEngine)
//   checkpoint_13_ComputationGraph.zip input [1,nIn]     -> sigmoid, one per @Out field       (RefEstimatorEngine)
//   w2v.bin                            word2vec C binary without line breaks, DIM floats per word; words =
//                                      "<unk>", "\0", java.lang.Object and the class names of java/javax/org.bndl
//   type_completion_1st_level.zip      input [1,1,10,DIM+6] -> softmax over the w2v.bin words, in file order
//   type_completion_2nd_level.zip      input [1,1,30,F]     -> softmax 30 (F = encoded L2TypeRankerSample width)
// Bean input widths come from the BeanSample encoder, so the models follow the feature classes.
// Run: java -cp target/classes:$(cat target/cp.txt) tools/GenerateModels.java src/main/resources
import com.huawei.code.complete.bundle.ClassDeclaration;
import com.huawei.code.complete.bundle.ClassInformationBundle;
import com.huawei.code.complete.features.ProposalEvaluationFeatures;
import com.huawei.code.complete.features.ReferenceSelectionFeatures;
import com.huawei.code.types.L2TypeRankerSample;
import com.huawei.musket.core.extractors.BeanSample;
import com.huawei.musket.core.extractors.annotations.Out;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.TreeSet;

import org.deeplearning4j.nn.conf.ComputationGraphConfiguration.GraphBuilder;
import org.deeplearning4j.nn.conf.NeuralNetConfiguration;
import org.deeplearning4j.nn.conf.graph.ReshapeVertex;
import org.deeplearning4j.nn.conf.inputs.InputType;
import org.deeplearning4j.nn.conf.layers.OutputLayer;
import org.deeplearning4j.nn.graph.ComputationGraph;
import org.deeplearning4j.nn.weights.WeightInit;
import org.deeplearning4j.util.ModelSerializer;
import org.nd4j.linalg.activations.Activation;
import org.nd4j.linalg.lossfunctions.LossFunctions.LossFunction;

public class GenerateModels {
    static final int DIM = 16;          // word-vector size
    static final int CONTEXT_LEN = 10;  // TypeSuggestService.CONTEXT_LEN
    static final int FLAGS = 6;         // TypeFlags.getBasicFlags().length
    static final int RERANK = 30;       // TypeSuggestService.ITEMS_TO_RERANK

    public static void main(String[] args) throws IOException {
        File dir = new File(args.length > 0 ? args[0] : "src/main/resources");

        // callnn.zip: [1,42,30] -> flatten -> softmax over the 30 candidate columns.
        save(dir, "callnn.zip", graph(101).addInputs("in")
                .addVertex("flat", new ReshapeVertex(-1, 42 * 30), "in")
                .addLayer("out", out(42 * 30, 30, Activation.SOFTMAX, LossFunction.MCXENT), "flat")
                .setOutputs("out"));

        // Bean models: nIn from the stubs' encoder, nOut = number of @Out fields, sigmoid outputs.
        save(dir, "nn2.zip", beanGraph(102, new ProposalEvaluationFeatures()));
        save(dir, "checkpoint_13_ComputationGraph.zip", beanGraph(103, new ReferenceSelectionFeatures()));

        // w2v.bin: vocabulary in file order = the 1st-level model's output order.
        TreeSet<String> types = new TreeSet<>();
        types.add("java.lang.Object");
        for (String bucket : new String[] {"java", "javax", "org"}) {
            for (ClassDeclaration d : new ClassInformationBundle(new File(dir, bucket + ".bndl"))) {
                String name = d.getName();
                if (name != null && !name.contains("$") && name.matches("[\\w.]+")) {
                    types.add(name);
                }
            }
        }
        List<String> words = new ArrayList<>(List.of("<unk>", "\0"));
        words.addAll(types);
        writeW2v(new File(dir, "w2v.bin"), words, new Random(104));

        // 1st level: [1,1,10,DIM+6] -> softmax over the vocabulary.
        save(dir, "type_completion_1st_level.zip", graph(105).addInputs("in")
                .setInputTypes(InputType.convolutional(CONTEXT_LEN, DIM + FLAGS, 1))
                .addLayer("out", out(CONTEXT_LEN * (DIM + FLAGS), words.size(), Activation.SOFTMAX,
                        LossFunction.MCXENT), "in")
                .setOutputs("out"));

        // 2nd level (reranker): [1,1,30,F] -> softmax over the 30 rows.
        L2TypeRankerSample sample = new L2TypeRankerSample();
        sample.wordVector = new double[DIM];
        int f = new BeanSample<>(sample).getInputFeatures().length;
        save(dir, "type_completion_2nd_level.zip", graph(106).addInputs("in")
                .setInputTypes(InputType.convolutional(RERANK, f, 1))
                .addLayer("out", out(RERANK * f, RERANK, Activation.SOFTMAX, LossFunction.MCXENT), "in")
                .setOutputs("out"));
        System.out.println("vocabulary " + words.size() + " words x " + DIM + ", reranker F=" + f);
    }

    static GraphBuilder graph(long seed) {
        return new NeuralNetConfiguration.Builder().seed(seed).weightInit(WeightInit.XAVIER).graphBuilder();
    }

    static OutputLayer out(int nIn, int nOut, Activation activation, LossFunction loss) {
        return new OutputLayer.Builder(loss).nIn(nIn).nOut(nOut).activation(activation).build();
    }

    static GraphBuilder beanGraph(long seed, Object bean) {
        int nIn = new BeanSample<>(bean).getInputFeatures().length;
        int nOut = (int) Arrays.stream(bean.getClass().getDeclaredFields())
                .filter(field -> field.isAnnotationPresent(Out.class)).count();
        System.out.println(bean.getClass().getSimpleName() + ": nIn=" + nIn + " nOut=" + nOut);
        return graph(seed).addInputs("in").setInputTypes(InputType.feedForward(nIn))
                .addLayer("out", out(nIn, nOut, Activation.SIGMOID, LossFunction.XENT), "in")
                .setOutputs("out");
    }

    static void save(File dir, String name, GraphBuilder builder) throws IOException {
        ComputationGraph graph = new ComputationGraph(builder.build());
        graph.init();
        File file = new File(dir, name);
        ModelSerializer.writeModel(graph, file, false);
        System.out.println(name + ": " + graph.numParams() + " params, " + file.length() + " bytes");
    }

    /** "numWords dim\n", then per word: UTF-8 bytes, ' ', dim little-endian float32 (no line breaks). */
    static void writeW2v(File file, List<String> words, Random random) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {
            out.write((words.size() + " " + DIM + "\n").getBytes(StandardCharsets.US_ASCII));
            for (String word : words) {
                out.write((word + " ").getBytes(StandardCharsets.UTF_8));
                for (int i = 0; i < DIM; i++) {
                    out.writeInt(Integer.reverseBytes(Float.floatToIntBits((float) (random.nextGaussian() / 4))));
                }
            }
        }
        System.out.println("w2v.bin: " + words.size() + " words, " + file.length() + " bytes");
    }
}
