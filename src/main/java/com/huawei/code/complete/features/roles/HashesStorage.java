/*
 * Scores completion candidates by looking up probabilities keyed by a role hash, a string such as
 * CLASS->GET(0) built from the semantic roles of a call chain. The single shared instance lazily
 * reads four line-based tables of hash-to-probability entries from classpath resources, caching
 * each by its path. It also loads one serialized SemanticRolesStorage for parameter scoring.
 * roleHash derives the key from a completion option, and the static role derives a key of the same
 * shape from a parsed JavaParser expression, so keys from source text and keys from options can be
 * compared. The assign, cond and call prob methods return -1 when no key can be built.
 */
package com.huawei.code.complete.features.roles;

import com.carrotsearch.hppc.ObjectDoubleHashMap;
import com.github.javaparser.JavaParser;
import com.github.javaparser.ParseResult;
import com.github.javaparser.ast.expr.Expression;
import com.github.javaparser.ast.expr.MethodCallExpr;
import com.huawei.code.complete.bundle.MethodDeclaration;
import com.huawei.code.complete.context.IAccessOption;
import com.huawei.code.complete.context.options.BaseRef;
import com.huawei.code.complete.context.options.CallAccess;
import com.huawei.code.complete.context.options.FieldAccess;
import com.huawei.code.complete.context.options.LiteralAccess;
import com.huawei.code.complete.context.options.MethodAccess;
import com.huawei.code.complete.context.options.NewAccess;
import com.huawei.code.complete.context.options.NewAnonAccess;
import com.huawei.code.complete.context.options.RefAccess;
import com.huawei.code.complete.context.options.StaticCallAccess;
import com.huawei.code.complete.util.ObjectUtil;
import com.huawei.code.words.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

public class HashesStorage {

    private static final String ASSIGN_PATH = "/ex_assign_hashes.dat";
    private static final String COND_PATH = "/ex_cond_hashes.dat";
    private static final String CALL_PATH = "/ex_call_hashes.dat";
    private static final String PARAM_PATH = "/ex_param_hashes.dat";
    private static final String PARAM_ROUGH_PATH = "/rolemapp.obj";
    /**
     * Tables already read, keyed by resource path; each is filled on its first lookup and reused
     * afterwards.
     */
    private final Map<String, ObjectDoubleHashMap<String>> hasheMaps = new HashMap<>();
    /**
     * Loaded on the first parameterProb call by getParameterStorage, then kept.
     */
    private SemanticRolesStorage pStorage;

    /**
     * Deserializes the role co-occurrence storage from the rolemapp.obj resource on first use. An
     * IOException, for example when closing the stream, becomes an IllegalStateException.
     */
    private SemanticRolesStorage getParameterStorage() {
        if (pStorage == null) {
            try (BufferedInputStream objectReader =
                     new BufferedInputStream(HashesStorage.class.getResourceAsStream(PARAM_ROUGH_PATH))) {
                pStorage = (SemanticRolesStorage) ObjectUtil.loadFromStreamQuietly(objectReader);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return pStorage;
    }

    /**
     * Single instance created when the class loads and handed out by getInstance, so all callers
     * share its caches.
     */
    private final static HashesStorage INSTANCE = new HashesStorage();
    private JavaParser parser;

    /**
     * Reads a table in which every line after the first holds a key before its first colon and a
     * probability after its last colon. For a line a:x:0.25 the key is a and the value is 0.25. A
     * line with no colon or with a non-numeric tail throws while reading, and in that case the
     * table is not cached.
     */
    private ObjectDoubleHashMap<String> getMap(String key) {
        if (hasheMaps.containsKey(key)) {
            return hasheMaps.get(key);
        }
        try (InputStream rs = HashesStorage.class.getResourceAsStream(key)) {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(rs))) {
                reader.readLine(); // the first line is skipped
                ObjectDoubleHashMap<String> hashes = new ObjectDoubleHashMap<>();
                while (true) {
                    String line = reader.readLine();
                    if (line == null) break;
                    String callHash = line.substring(0, line.indexOf(':'));
                    String probText = line.substring(line.lastIndexOf(':') + 1);
                    double propValue = Double.parseDouble(probText);
                    hashes.put(callHash, propValue);
                }
                hasheMaps.put(key, hashes);
                return hashes;
            }
        } catch (IOException e) {
            throw new IllegalStateException();
        }
    }

    public ObjectDoubleHashMap<String> getAssignMap() {
        return getMap(ASSIGN_PATH);
    }

    public ObjectDoubleHashMap<String> getCondMap() {
        return getMap(COND_PATH);
    }

    public ObjectDoubleHashMap<String> getCallMap() {
        return getMap(CALL_PATH);
    }

    public ObjectDoubleHashMap<String> getArgMap() {
        return getMap(PARAM_PATH);
    }

    /**
     * Parses expression text with a parser created on the first call and turns the result into a
     * role hash. Returns null when parsing fails or when role finds no role for the expression.
     */
    String parseRoleHash(String expText) {
        if (parser == null) {
            parser = new JavaParser();
        }
        String otherRole = null;
        ParseResult<Expression> expressionParseResult = parser.parseExpression(expText);
        if (expressionParseResult.isSuccessful() && expressionParseResult.getResult().isPresent()) {
            Expression expression = expressionParseResult.getResult().get();
            otherRole = role(expression);
        }
        return otherRole;
    }

    /**
     * Builds a role hash recursively. A method call becomes its role name plus its argument count,
     * prefixed with its scope's role and an arrow when the scope has one. If MethodRoles maps add
     * to ADD, list.add(x) gives REF->ADD(1), because list is a lowercase name. Literals, names and
     * object creations map to fixed roles, and any other expression gives null, so a call on such
     * a scope keeps only its own part.
     */
    protected static String role(Expression expression) {
        if (expression.isMethodCallExpr()) {
            MethodCallExpr methodCallExpr = expression.asMethodCallExpr();
            int size = methodCallExpr.getArguments().size();
            String name = MethodRoles.role(methodCallExpr.getName().asString(), size).name() + "(" + size + ")";
            if (methodCallExpr.getScope().isPresent()) {
                Expression scope = methodCallExpr.getScope().get();
                String role = HashesStorage.role(scope);
                if (role == null) {
                    return name;
                }
                return role + "->" + name;
            } else {
                return name;
            }
        }
        if (expression.isLiteralExpr()) {
            return SemanticMethodRole.LITERAL.name();
        }
        if (expression.isNameExpr()) {
            String string = expression.asNameExpr().toString();
            // An all-uppercase name is taken as a constant, a capitalized one as a class, and any
            // other as a plain reference.
            if (Utils.isAllUpperCaseLetters(string)) {
                return SemanticMethodRole.CONST.name();
            }
            if (Character.isUpperCase(string.charAt(0)) && !Utils.isAllUpperCaseLetters(string)) {
                return SemanticMethodRole.CLASS.name();
            }
            return SemanticMethodRole.REF.name();
        }
        if (expression.isObjectCreationExpr()) {
            return SemanticMethodRole.CONSTRUCTOR.name();
        }
        return null;
    }

    /**
     * Probability of the option's role hash in the assignment table, or -1 when the option has no
     * hash. A key missing from the table yields the map's default value.
     */
    public double assignProb(@Nullable IAccessOption option) {
        String key = roleHash(option);
        if (key == null) return -1;
        // A chain of three argumentless CREATE calls on a class is looked up as the two-call chain
        // instead.
        if (key.equals("CLASS->CREATE(0)->CREATE(0)->CREATE(0)")) {
            key = "CLASS->CREATE(0)->CREATE(0)";
        }
        return getAssignMap().get(key);
    }

    /**
     * Same lookup as assignProb, against the condition table and without key rewriting.
     */
    public double condProb(@Nullable IAccessOption option) {
        String key = roleHash(option);
        if (key == null) return -1;
        return getCondMap().get(key);
    }

    /**
     * Same lookup as condProb, against the call table.
     */
    public double callProb(@Nullable IAccessOption option) {
        String key = roleHash(option);
        if (key == null) return -1;
        return getCallMap().get(key);
    }

    /**
     * Scores an option used as an argument of the method called name, which is classified as a
     * one-argument call. Only method options are scored, from the storage's frequency of the
     * option's own role paired with that outer role. Every other option gets 1.
     */
    public double parameterProb(@Nullable String name, @Nullable IAccessOption option) {
        final SemanticMethodRole parentRole = MethodRoles.role(name, 1);
        SemanticRolesStorage parameterStorage = getParameterStorage();
        if (option instanceof MethodAccess) {
            MethodAccess methodAccess = (MethodAccess) option;
            MethodDeclaration declaration = methodAccess.declaration();
            SemanticMethodRole innerRole = MethodRoles.role(declaration.getName(), declaration.parameterCount());
            double res = parameterStorage.getParameterWithRoleProbability(innerRole, parentRole);
            // A modifying call (ADD, REMOVE, SET, MODIFY) passed as an argument to a non-modifying
            // method gets half the score, so 0.4 becomes 0.2.
            if (innerRole.isModifyRole() && !parentRole.isModifyRole()) {
                res /= 2;
            }
            return res;
        }
        return 1;
    }

    /**
     * Builds an option's role hash in the same shape that role produces for expressions.
     * Constructor options give CONSTRUCTOR, static calls give CLASS->ROLE(n), and instance calls
     * give the parent's hash followed by ->ROLE(n), so a zero-argument GET call on a reference
     * gives REF->GET(0). References, literals and field accesses give REF, CONST or LITERAL, and
     * anything else gives null.
     */
    private String roleHash(IAccessOption option) {
        if (option instanceof MethodAccess) {
            MethodAccess methodAccess = (MethodAccess) option;
            MethodDeclaration declaration = methodAccess.declaration();
            int pcount = declaration.parameterCount();
            // NewAccess is tested before the two call kinds. A method option of none of these
            // three kinds falls through to the checks below.
            if (option instanceof NewAccess) {
                return SemanticMethodRole.CONSTRUCTOR.name();
            } else if (option instanceof StaticCallAccess) {
                return SemanticMethodRole.CLASS.name() + "->" + MethodRoles.role(declaration.getName(), pcount)
                        + "(" + pcount + ")";
            } else if (option instanceof CallAccess) {
                CallAccess parent = (CallAccess) option;
                return roleHash(parent.parent()) + "->" + MethodRoles.role(declaration.getName(), pcount)
                        + "(" + pcount + ")";
            }
        }
        if (option instanceof NewAnonAccess) {
            return SemanticMethodRole.CONSTRUCTOR.name();
        }
        if (option instanceof RefAccess) {
            if (option instanceof BaseRef) return SemanticMethodRole.REF.name();
            // A non-base reference whose text is all uppercase counts as a constant.
            if (Utils.isAllUpperCaseLetters(option.toString())) {
                return SemanticMethodRole.CONST.name();
            }
            return SemanticMethodRole.REF.name();
        }
        if (option instanceof LiteralAccess) {
            return SemanticMethodRole.LITERAL.name();
        }
        if (option instanceof FieldAccess) {
            return SemanticMethodRole.REF.name();
        }
        return null;
    }

    public static HashesStorage getInstance() {
        return INSTANCE;
    }
}
