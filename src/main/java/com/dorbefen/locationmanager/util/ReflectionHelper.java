package com.dorbefen.locationmanager.util;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;

import unnamed.DiagnosticLog;

/// Cached reflective access to fields and constructors, plus shared lock objects keyed by name.
public class ReflectionHelper {

    public static class Replacements {

    }

    /// Lock objects handed out by [getOrCreateLock], keyed by name.
    public static final ConcurrentHashMap<String, Object> lockCache = new ConcurrentHashMap<>();
    public static final ConcurrentHashMap<String, Field> fieldCache = new ConcurrentHashMap<>();
    public static final ConcurrentHashMap<String, Constructor<?>> constructorCache = new ConcurrentHashMap<>();
    public static final ConcurrentHashMap<String, FieldAccessor> fieldAccessorCache = new ConcurrentHashMap<>();

    /// Find a declared field in the given class or one of its superclasses.
    /// @param type Class to start the search from.
    /// @param name Declared field name.
    /// @throws NoSuchFieldException when no class in the hierarchy declares the field.
    public static Field findField(Class<?> type, String name) throws NoSuchFieldException {
        // The search starts at the given class and moves up one superclass at a time. The nearest
        // declaration wins, so a field shadowed in a subclass hides the one with the same name in
        // a superclass.
        Class<?> current = type;
        while (current != null) {
            try {
                // getDeclaredField also finds private fields, but only those declared in this
                // exact class, which is why the loop walks the hierarchy.
                return current.getDeclaredField(name);
            } catch (NoSuchFieldException ignored) {
                current = current.getSuperclass();
            }
        }
        throw new NoSuchFieldException("Field " + name + " not found in " + type.getName() + " hierarchy");
    }

    /// Wrap an already-declared [Field] with access enabled.
    /// @param field Declared reflective field.
    /// @param logLabel Cache key of the accessor; not used.
    ///
    public static FieldAccessor wrapField(Field field, String logLabel) {
        // Not cached. Every call builds a new accessor and calls setAccessible again;
        // createFieldAccessor is the memoized route.
        return new FieldAccessorImpl(field);
    }

    /// Get or compute a cached value atomically.
    ///
    /// @param <K> Cache key type.
    /// @param <V> Cache value type.
    /// @param cache Cache keyed by reflection identity.
    /// @param key Cache key for the reflective value.
    /// @param mapper Computes the value when the key is absent.
    /// @return The cached or computed value, or `null` when the mapper returns `null`.
    public static <K, V> V getOrComputeCached(ConcurrentHashMap<K, V> cache, K key, ValueMapper<K, V> mapper) {
        // computeIfAbsent runs the mapper at most once per absent key, atomically. A null result
        // or a thrown exception stores nothing, so the next call for that key computes again.
        return cache.computeIfAbsent(key, mapper::apply);
    }

    /// Resolve a field in the class hierarchy and wrap it in an accessor.
    ///
    /// @param clazz Class containing the field
    /// @param fieldName Name of the field to resolve
    /// @param label Cache key of the accessor; not used.
    /// @return Accessor for the field.
    /// @throws RuntimeException when the field is not found
    ///
    public static FieldAccessor createNamedFieldAccessor(Class clazz, String fieldName, String label) {
        try {
            Field field = findField(clazz, fieldName);
            return new FieldAccessorImpl(field);
        } catch (NoSuchFieldException e) {
            // Rethrown unchecked so this method can serve as a ValueMapper inside computeIfAbsent,
            // whose mapping function cannot throw checked exceptions.
            throw new RuntimeException("Field not found: " + fieldName + " in " + clazz.getName(), e);
        }
    }

    /// Find a declared constructor, logging when it is missing.
    /// @param clazz Class used for reflective lookup.
    /// @param paramTypes Constructor parameter types.
    /// @param label Cache key of the constructor; not used.
    /// @return The constructor, or `null` when it is not found.
    ///
    public static Constructor findConstructor(Class clazz, Class[] paramTypes, String label) {
        try {
            return clazz.getDeclaredConstructor(paramTypes);
        } catch (NoSuchMethodException e) {
            DiagnosticLog.log("Constructor not found in " + clazz.getName(), e);
            // A null result is not kept by getOrComputeCached, so a missing constructor is looked
            // up and logged again on every call.
            return null;
        }
    }

    /// Create a new lock object.
    /// @param name Lock key; not used.
    public static Object newToken(String name) {
        return new Object();
    }

    /// Always returns `null`.
    public static Object nullValue(Object _k) {
        return null;
    }

    /// Create a chained accessor from two field accessors.
    /// @param first First value.
    /// @param second Second value.
    ///
    public static ChainedAccessor createChainedAccessor(FieldAccessor first, FieldAccessor second) {
        return new ChainedAccessorImpl(first, second);
    }

    /// Create a chained accessor that reads a field from the result of another chained accessor.
    /// @param chain Accessor invoked first.
    /// @param next Field accessor applied to the chain's result.
    ///
    public static ChainedAccessor createChainedAccessor(ChainedAccessor chain, FieldAccessor next) {
        // The chain runs again on every invoke. Nothing is captured from earlier reads.
        return (target) -> getChainedValue(chain, next, target);
    }

    /// Invoke a chained accessor and read a field from its result.
    /// @param chain Chained accessor to invoke.
    /// @param next Field accessor applied to the chain's result.
    /// @param target Object receiving the reflective operation.
    /// @return The field value, or `null` when the chain returns `null`.
    ///
    public static Object getChainedValue(ChainedAccessor chain, FieldAccessor next, Object target) {
        Object intermediate = chain.invoke(target);
        if (intermediate == null) {
            return null;
        }
        return next.get(intermediate);
    }

    /// Create a [ConstructorInvoker] for a constructor, caching the constructor lookup.
    /// @param clazz Target type.
    /// @param paramTypes Constructor parameter types.
    /// @throws RuntimeException when the constructor is not found
    ///
    public static ConstructorInvoker createConstructorInvoker(Class<?> clazz, Class<?>... paramTypes) {
        // Arrays.toString prints each Class through toString. For example, Foo(String, int) gives
        // "Foo.[class java.lang.String, int]" and a no-arg constructor gives "Foo.[]", both
        // prefixed with Foo's full name.
        String cacheKey = clazz.getName() + "." + Arrays.toString(paramTypes);
        Constructor<?> ctor = getOrComputeCached(constructorCache, cacheKey,
                k -> findConstructor(clazz, paramTypes, k));

        if (ctor == null) {
            throw new RuntimeException("Constructor not found: " + cacheKey);
        }
        return createConstructorInvoker(ctor);
    }

    /// Create a [ConstructorInvoker] for an already-located constructor.
    /// @param constructor Constructor to invoke.
    ///
    public static ConstructorInvoker createConstructorInvoker(Constructor<?> constructor) {
        return new ConstructorInvokerImpl(constructor);
    }

    /// Create a cached [FieldAccessor] for the given class and field name.
    /// The accessor is memoized per (Class, fieldName).
    ///
    /// @param clazz Class used for reflective lookup.
    /// @param fieldName Declared field name.
    /// @return Accessor for the field.
    /// @throws RuntimeException if the field is not found
    ///
    public static FieldAccessor createFieldAccessor(Class<?> clazz, String fieldName) {
        // The key uses the class passed in, not the declaring class. For a field declared in A and
        // read through subclass B, the key is "B.f", so it does not share an entry with
        // createFieldAccessor(Field), which uses "A.f".
        String cacheKey = clazz.getName() + "." + fieldName;
        return getOrComputeCached(fieldAccessorCache, cacheKey,
                k -> createNamedFieldAccessor(clazz, fieldName, k));
    }

    /// Create a [FieldAccessor] backed by an already-located field.
    ///
    /// @param field The [Field] to access.
    /// @return FieldAccessor wrapping the field.
    ///
    public static FieldAccessor createFieldAccessor(Field field) {
        // The key uses the declaring class, so it matches the other overload only when that one is
        // called with the declaring class itself.
        String cacheKey = field.getDeclaringClass().getName() + "." + field.getName();
        return getOrComputeCached(fieldAccessorCache, cacheKey,
                k -> new FieldAccessorImpl(field));
    }

    /// Create a constant provider.
    /// @param clazz Class of the constant; not used.
    /// @param constant Constant object returned by the provider.
    ///
    public static ConstantProvider createConstantProvider(Class<?> clazz, Object constant) {
        return new ConstantProviderImpl(constant);
    }

    /// Create a chained accessor that always returns `null`.
    public static ChainedAccessor nullChainedAccessor() {
        return (_target) -> {
            return null;
        };
    }

    /// Get or create a monitor lock for the given key.
    /// Useful for synchronizing code across multiple invocations with a shared key.
    ///
    /// @param key Unique identifier for the lock
    /// @return A monitor object for use in synchronized blocks
    ///
    public static Object getOrCreateLock(String key) {
        // The same key always yields the same monitor object. Entries are never removed, so the
        // map grows with every distinct key.
        return lockCache.computeIfAbsent(key, k -> new Object());
    }

    /// Lifts a FieldAccessor to a ChainedAccessor so it can be composed with other accessors.
    ///
    /// @param fieldAccessor The FieldAccessor to lift
    /// @return A ChainedAccessor that invokes the field accessor
    ///
    public static ChainedAccessor lift(FieldAccessor fieldAccessor) {
        return (target) -> {
            return readWithAccessor(fieldAccessor, target);
        };
    }

    /// Reads a value using the provided FieldAccessor.
    ///
    /// @param fieldAccessor The FieldAccessor to use
    /// @param target        The object to read from
    /// @return The field value
    ///
    public static Object readWithAccessor(FieldAccessor fieldAccessor, Object target) {
        return fieldAccessor.get(target);
    }

    /// Read a field value and check its type.
    ///
    /// @param target The object to read from
    /// @param fieldName The name of the field to read
    /// @param valueClass The expected type of the field value
    /// @param <T> The return type
    /// @return The field value cast to T, or null when the field holds null
    /// @throws ClassCastException when the value is not of the expected type
    ///
    public static <T> T getFieldValue(Object target, String fieldName, Class<T> valueClass) {
        Object value = getFieldValue(target, fieldName);
        if (value == null) {
            return null;
        }

        // A primitive valueClass such as int.class never matches a boxed value, so it always
        // throws here. Pass Integer.class instead.
        if (!valueClass.isInstance(value)) {
            throw new ClassCastException("Field " + fieldName + " value is not of type " + valueClass.getName());
        }

        @SuppressWarnings("unchecked")
        T result = (T) value;
        return result;
    }

    /// Get field value from object using the cached accessor.
    ///
    /// @param target Object to read from.
    /// @param fieldName Name of the declared field.
    /// @return The field value.
    ///
    public static Object getFieldValue(Object target, String fieldName) {
        // The lookup uses the runtime class. A null target throws NullPointerException before any
        // reflection happens.
        return createFieldAccessor(target.getClass(), fieldName)
                .get(target);
    }

    /// Set field value on object using the cached accessor.
    ///
    /// @param target Object receiving the reflective operation.
    /// @param fieldName Name of the declared field.
    /// @param newValue Replacement value.
    ///
    public static void setFieldValue(Object target, String fieldName, Object newValue) {
        createFieldAccessor(target.getClass(), fieldName)
                .set(target, newValue);
    }

    @FunctionalInterface
    public interface ConstructorInvoker {
        /// Invoke the constructor with supplied arguments.
        /// @param args Reflective operation input arguments.
        ///
        Object invoke(Object... args);
    }

    public interface ValueMapper<T, R> {
        /// @param value Reflective value.
        ///
        R apply(T value);
    }

    @FunctionalInterface
    public interface ConstantProvider {
        /// Return the provided constant.
        /// @param args Ignored arguments.
        ///
        Object invoke(Object... args);
    }

    @FunctionalInterface
    public interface ChainedAccessor {
        /// Read a value from the target.
        /// @param target Object receiving the reflective operation.
        /// @return The value read, or `null` when a step yields `null`.
        ///
        Object invoke(Object target);
    }

    public static class ConstructorInvokerImpl implements ConstructorInvoker {
        public final Constructor<?> constructor;

        /// @param constructor Constructor targeted by the reflective operation.
        ///
        public ConstructorInvokerImpl(Constructor<?> constructor) {
            this.constructor = constructor;

            // Access is enabled once, here, so every later invoke can reach private constructors.
            this.constructor.setAccessible(true);
        }

        @Override
        public Object invoke(Object... args) {
            try {
                return constructor.newInstance(args);
            } catch (Exception e) {
                // newInstance's checked exceptions are wrapped. When the constructor itself
                // throws, that exception is the cause of the InvocationTargetException inside.
                throw new RuntimeException("Constructor invocation failed: " + constructor + " with "
                        + (args == null ? 0 : args.length) + " args", e);
            }
        }
    }

    public static class ConstantProviderImpl implements ConstantProvider {
        public final Object constant;

        /// @param constant Constant object returned by the provider.
        ///
        public ConstantProviderImpl(Object constant) {
            this.constant = constant;
        }

        @Override
        public Object invoke(Object... _args) {
            return constant;
        }
    }

    public static class ChainedAccessorImpl implements ChainedAccessor {
        public final FieldAccessor first;
        public final FieldAccessor second;

        /// @param first First accessor to invoke.
        /// @param second Second accessor to invoke.
        ///
        public ChainedAccessorImpl(FieldAccessor first, FieldAccessor second) {
            this.first = first;
            this.second = second;
        }

        @Override
        public Object invoke(Object target) {
            Object intermediate = first.get(target);

            if (intermediate == null) {
                return null;
            }

            // The null check means the second accessor never receives a null target; Field.get on
            // an instance field throws when given null.
            return second.get(intermediate);
        }
    }

    public static class FieldAccessorImpl implements FieldAccessor {
        public final Field field;

        /// @param field Declared reflective field.
        ///
        public FieldAccessorImpl(Field field) {
            this.field = field;

            // Access is enabled once per accessor, so get and set can reach private fields.
            this.field.setAccessible(true);
        }

        @Override
        public Object get(Object target) {
            try {
                return field.get(target);
            } catch (IllegalAccessException e) {
                throw new RuntimeException("Field get failed: " + field.getName(), e);
            }
        }

        @Override
        public void set(Object target, Object value) {
            try {
                field.set(target, value);
            } catch (IllegalAccessException e) {
                throw new RuntimeException("Field set failed: " + field.getName(), e);
            }
        }
    }

    @FunctionalInterface
    public interface FieldAccessor {
        /// @param target Object receiving the reflective operation.
        /// @return The field value.
        ///
        Object get(Object target);

        /// @param newValue Replacement value.
        ///
        default void set(Object target, Object newValue) {
            // Lambda implementations of this interface are read-only. Only FieldAccessorImpl
            // overrides set.
            throw new UnsupportedOperationException("set not supported");
        }
    }
}
