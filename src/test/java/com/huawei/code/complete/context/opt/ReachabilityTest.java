package com.huawei.code.complete.context.opt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.code.complete.bundle.BundleManager;
import com.huawei.code.complete.context.BasicScope;
import com.huawei.code.complete.remote.server.TestServer;

import org.junit.jupiter.api.Test;

class ReachabilityTest {

    /** Inside method p.A.run, with the given local variables (name, type, name, type, ...). */
    private static BasicScope scope(String... locals) {
        return TestServer.scopeIn("p.A", "run", locals);
    }

    @Test
    void aTypeHeldInScopeIsMoreReachableThanOneThatMustBeBuilt() {
        BundleManager manager = BundleManager.getInstance();
        double held = new BundleBasedReachabilityProvider(manager, scope("file", "java.io.File")).getReachability("java.io.File");
        double built = new BundleBasedReachabilityProvider(manager, scope()).getReachability("java.io.File");
        assertTrue(built > 0, "a File can be constructed: " + built);
        assertTrue(held > built, held + " <= " + built);
    }

    @Test
    void pathOptionsTellHowATypeIsProduced() {
        ReachabilityTester tester = new ReachabilityTester(BundleManager.getInstance());

        // a local, and calls on it: direct paths of two steps, no constructor
        ReachabilityTester.PathOptions string = tester.getOptions(scope("name", "java.lang.String"), "java.lang.String");
        assertTrue(string.hasReferences);
        assertFalse(string.hasConstructor);
        assertEquals(2, string.minDirectLenth);
        assertEquals(Integer.MAX_VALUE, string.minStaticLength);

        // constructors, the default one among them, and a one-step static call (Collections.list)
        ReachabilityTester.PathOptions list = tester.getOptions(scope(), "java.util.ArrayList");
        assertFalse(list.hasReferences);
        assertTrue(list.hasConstructor && list.hasDefaultConstructor && list.hasCompleteConstructorWithGoodArgs);
        assertTrue(list.hasStaticMethods);
        assertEquals(1, list.minStaticLength);
        assertTrue(list.maxScore > 0);

        // File has no default constructor; new File(name) takes a reference, a good argument
        ReachabilityTester.PathOptions file = tester.getOptions(scope("name", "java.lang.String"), "java.io.File");
        assertTrue(file.hasCompleteConstructor && file.hasCompleteConstructorWithGoodArgs);
        assertFalse(file.hasDefaultConstructor);

        // declared static methods count even when nothing in the scope produces the type
        ReachabilityTester.PathOptions integer = tester.getOptions(scope(), "java.lang.Integer");
        assertTrue(integer.hasStaticMethods);
        assertFalse(integer.hasReferences || integer.hasConstructor);
        assertEquals(0.0, integer.maxScore);

        // no bundles, no answer
        assertThrows(NullPointerException.class,
                () -> new BundleBasedReachabilityProvider(null, scope()).getReachability("java.io.File"));
    }
}
