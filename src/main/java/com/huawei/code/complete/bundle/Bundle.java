/*
 * Reads class declarations from a shared ByteBuffer in which each class is a record at an address,
 * and strings are stored as int indexes into a StringStore. Fields and methods are decoded on
 * demand into declaration objects and kept per class address in three LRU caches of 50 entries
 * each. getAllMethods merges a class's own methods with those reached through its superclasses
 * and, for interfaces and abstract classes, its superinterfaces. The template resolver, usage
 * resolver and parameter map are only stored and returned here.
 */
package com.huawei.code.complete.bundle;

import com.carrotsearch.hppc.IntArrayList;
import com.carrotsearch.hppc.IntObjectHashMap;
import com.huawei.code.complete.context.IClassResolver;
import com.huawei.code.complete.util.BoundUtil;

import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The class storing all {@link IClassDeclaration} information.
 */
public class Bundle {
	/**
	 * Fixed byte length of one field entry in a class record.
	 */
	private static final int FIELD_SIZE = 9;
	private static final int METHOD_CACHE_CAPACITY = 50;
	private static final int ALL_METHOD_CACHE_CAPACITY = 50;
	private static final int FIELD_CACHE_CAPACITY = 50;

	protected final ByteBuffer pool;
	protected final StringStore store;
	protected ClassInformationBundle owner;
	/**
	 * Keyed by class address; an entry holds the array returned to callers, so later calls share
	 * it.
	 */
	private final Map<Integer, MethodDeclaration[]> methodsCache = new LRUCache<>(METHOD_CACHE_CAPACITY);
	private final Map<Integer, MethodDeclaration[]> allMethodsCache = new LRUCache<>(ALL_METHOD_CACHE_CAPACITY);
	private final Map<Integer, FieldDeclaration[]> fieldsCache = new LRUCache<>(FIELD_CACHE_CAPACITY);

	private ITemplateResolver resolver;
	private Function<IClassDeclaration, TypeUsageFeatures> usageResolver;
	private IntObjectHashMap<IntArrayList> parameterMap;

	/**
	 * Construct the bundle for the ByteBuffer <code>pool</code> and
	 * <code>store</code>.
	 * 
	 * @param pool
	 *            the pool with data of the bundle
	 * @param store
	 *            the store with all strings used by bundles
	 */
	public Bundle(@Nonnull ByteBuffer pool, @Nonnull StringStore store) {
		this.pool = Objects.requireNonNull(pool);
		this.store = Objects.requireNonNull(store);
	}

	/**
	 * @return the resolver
	 */
	public ITemplateResolver getResolver() {
		return resolver;
	}

	/**
	 * @param resolver
	 *            the resolver to set
	 */
	public Bundle setResolver(@Nullable ITemplateResolver resolver) {
		this.resolver = resolver;
		return this;
	}

	/**
	 * @param address
	 * @return Get the string from store for address
	 */
	public String getString(int address) {
		BoundUtil.checkIndex(address);
		// The int stored at address is an index into the string store.
		return store.get(pool.getInt(address));
	}

	/**
	 * @return the store
	 */
	public StringStore stringStore() {
		return store;
	}

	/**
	 * Return the flag <code>flag</code> for node <code>address</code>.
	 * 
	 * @param address
	 *            the node's address to check the flag
	 * @param flag
	 *            the flag to check
	 * @return <code>true</code> if the flag is set for the node, and
	 *         <code>false</code> otherwise
	 */
	public boolean getFlag(int address, byte flag) {
		BoundUtil.checkIndex(address);
		// flag is a bit mask: with flag 0x04 the result is true only when bit 2 of the byte at
		// address is set.
		return (pool.get(address) & flag) != 0;
	}

	@SuppressWarnings("null")
	FieldDeclaration[] getFields(ClassDeclaration clazz, int address) {
		FieldDeclaration[] result = fieldsCache.get(address);
		if (result == null) {
			// The record is read through the class's own bundle, while the result is cached in
			// this bundle's cache.
			Bundle bundle = clazz.bundle;
			Objects.requireNonNull(bundle);
			int fieldOffset = bundle.getFieldOffset(address);
			result = new FieldDeclaration[bundle.getShort(fieldOffset, address)];
			for (int i = 0; i < result.length; i++) {
				// The 2-byte field count comes first, so field i starts 2 + i * 9 bytes into the
				// field area.
				FieldDeclaration field = new FieldDeclaration(bundle, clazz, address + fieldOffset + 2
						+ i * FIELD_SIZE);
				result[i] = field;
			}

			fieldsCache.put(address, result);
		}

		return result;
	}

	@SuppressWarnings("boxing")
	MethodDeclaration[] getMethods(ClassDeclaration owner) {
		MethodDeclaration[] result = methodsCache.get(owner.address);

		if (result == null) {
			Bundle bundle = owner.bundle;
			Objects.requireNonNull(bundle);
			int fieldOffset = bundle.getFieldOffset(owner.address);
			// Skips the field area to reach the method count; for example, byte 9 equal to 2 gives
			// fieldOffset 18, and 3 fields move it to 18 + 3 * 9 + 2 = 47.
			fieldOffset += bundle.getShort(fieldOffset, owner.address) * FIELD_SIZE + 2;
			result = new MethodDeclaration[bundle.getShort(fieldOffset, owner.address)];
			fieldOffset += 2;
			for (short i = 0; i < result.length; i++) {
				MethodDeclaration md = new MethodDeclaration(owner, bundle, owner.address + fieldOffset, i);
				result[i] = md;
				// Method entries differ in length, so each start offset depends on the size of the
				// one before, and they must be decoded in order.
				fieldOffset += md.size();
			}

			methodsCache.put(owner.address, result);
		}

		return result;
	}

	@SuppressWarnings("null")
	MethodDeclaration[] getAllMethods(ClassDeclaration owner, IClassResolver resolver) {
		MethodDeclaration[] result = allMethodsCache.get(owner.address);

		if (result == null) {
			Map<String, MethodDeclaration> map = new LinkedHashMap<>();
			fillMethods(owner, map, 0, resolver);
			// LinkedHashMap keeps insertion order, so own methods come first, followed by
			// inherited ones in the order they were visited.
			result = map.values().toArray(new MethodDeclaration[0]);
			allMethodsCache.put(owner.address, result);
		}

		return result;
	}

	int getFieldOffset(int address) {
		// A record has 10 fixed bytes, then as many 4-byte entries as the byte at offset 9 says,
		// then the field area.
		return 10 + getByte(9, address) * 4;
	}

	int getByte(int offset, int address) {
		return pool.get(offset + address);
	}

	int getShort(int offset, int address) {
		return pool.getShort(offset + address);
	}

	private void fillMethods(IClassDeclaration owner, Map<String, MethodDeclaration> map, int level,
			IClassResolver resolver) {
		// Level 0 is the starting class, so at most six levels of ancestors are merged and deeper
		// ones are ignored.
		if (level > 5) {
			return;
		}
		// Declarations of any other type add nothing, and the walk does not continue past them.
		if (!(owner instanceof ClassDeclaration)) {
			return;
		}

		for (MethodDeclaration md : getMethods((ClassDeclaration) owner)) {
			// The first method seen with a given short signature hash is kept, so a subclass
			// method hides the inherited one with the same hash.
			if (!map.containsKey(md.getShortSignatureHash())) {
				map.put(md.getShortSignatureHash(), md);
			}
		}

		String superClass = owner.getSuperClass();
		if (superClass != null) {
			if (!"java.lang.Object".equals(superClass)) {
				fillMethods(resolver.resolve(superClass), map, level + 1, resolver);
			}
		}

		// Superinterfaces are visited only for interfaces and abstract classes; for concrete
		// classes only the superclass chain is searched.
		if (owner.isInterface() || owner.isAbstract()) {
			String[] interfaces = owner.getSuperInterfaces();
			for (String iff : interfaces) {
				fillMethods(resolver.resolve(iff), map, level + 1, resolver);
			}
		}
	}

	/**
	 * @return the usageResolver
	 */
	public Function<IClassDeclaration, TypeUsageFeatures> getUsageResolver() {
		return usageResolver;
	}

	/**
	 * @param usageResolver the usageResolver to set
	 */
	public void setUsageResolver(@Nullable Function<IClassDeclaration, TypeUsageFeatures> usageResolver) {
		this.usageResolver = usageResolver;
	}

	/**
	 * @return the parameterMap
	 */
	IntObjectHashMap<IntArrayList> getParameterMap() {
		return parameterMap;
	}

	/**
	 * @param parameterMap the parameterMap to set
	 */
	public void setParameterMap(@Nullable IntObjectHashMap<IntArrayList> parameterMap) {
		this.parameterMap = parameterMap;
	}
}
