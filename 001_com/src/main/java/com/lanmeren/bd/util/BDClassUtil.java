package com.lanmeren.bd.util;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;

/**
 * Class Util class
 */
public class BDClassUtil {

    /**
     * Primitive classes have no methods, so cast swaps them for their wrapper class before it
     * looks up valueOf(String).
     */
    private static Map<Class<?>, Class<?>> primitiveMap = new HashMap<Class<?>, Class<?>>();

    static {
        primitiveMap.put(boolean.class, Boolean.class);
        primitiveMap.put(byte.class, Byte.class);
        primitiveMap.put(char.class, Character.class);
        primitiveMap.put(short.class, Short.class);
        primitiveMap.put(int.class, Integer.class);
        primitiveMap.put(long.class, Long.class);
        primitiveMap.put(float.class, Float.class);
        primitiveMap.put(double.class, Double.class);
    }

    /**
     * Casting method<br>
     * Can be cast value follow the class.
     * @param value Variant value
     * @param destClass Destination class
     * @return Cast value
     */
    public static Object cast(String value, Class<?> destClass) {

        // null and "" are returned unchanged, so an empty string stays a String even when the
        // target type is numeric.
        if(value == null || "".equals(value)) return value;
        if(destClass.isPrimitive()) {
            destClass = primitiveMap.get(destClass);
        }

        try {
            // e.g. Integer.valueOf("42") yields 42; enum types also match, because they have a
            // static valueOf(String).
            Method m = destClass.getMethod("valueOf", String.class);
            int mods = m.getModifiers();
            if(Modifier.isStatic(mods) && Modifier.isPublic(mods)) {

                // A parse failure such as NumberFormatException arrives wrapped in
                // InvocationTargetException, and the original string is then returned.
                return m.invoke(null, value);
            }
            else {

                return value;
            }
        }
        catch (NoSuchMethodException e) {

            // Character has no valueOf(String), so the first character is taken, e.g. "xyz" gives
            // 'x'.
            if(destClass == Character.class){
                return value.charAt(0);
            }
        } catch (IllegalAccessException e) {
            return value;
        } catch (InvocationTargetException e) {
            return value;
        }
        return value;
    }

    /**
     * Invoke setter method
     * @param parentClass Target class
     * @param targetClass Current class
     * @param target Target object
     * @param castingValues Variant value
     * @return Casted object
     * @throws Throwable Reflection Util throwable expection
     */
    @SuppressWarnings("unchecked")
    public static <P, T extends P> T invokeMethod(Class<P> parentClass, Class<?> targetClass, T target, Map<String, String> castingValues) throws Throwable {

        for(Method method: targetClass.getDeclaredMethods()) {

            if(!method.getName().startsWith("set")) continue;

            // A setter name becomes its key, e.g. "setUserName" gives "userName".
            String key = method.getName().substring(3, 4).toLowerCase() + method.getName().substring(4);

            Class<?>[] clzs = method.getParameterTypes();

            // Only single-argument setters whose derived key is present in the map are called.
            if(clzs.length == 1 && castingValues.containsKey(key)) {

                Object value = null;

                try {
                    value = cast(castingValues.get(key), clzs[0]);

                } catch(Exception e) {
                    continue;
                }

                try {
                    method.invoke(target, value);
                    // Consumed keys are removed from the caller's map, which shrinks as values are
                    // applied; whatever is left when this returns was accepted by no setter.
                    castingValues.remove(key);
                }
                catch(Exception e1) {
                    // A setter that rejects its value is skipped and its key stays in the map, so
                    // a superclass setter may still take it.
                    if(castingValues.size() < 1) return target;

                    continue;
                }
                catch(Throwable e2) {
                    if(castingValues.size() < 1) return target;

                    throw e2;
                }

                if(castingValues.size() < 1) return target;
            }
        }

        // parentClass must be targetClass or one of its superclasses, because the recursion up the
        // hierarchy stops only on reaching it.
        return targetClass.equals(parentClass) ? target : invokeMethod(parentClass, targetClass.getSuperclass(), target, castingValues);
    }

    /**
     * Invoke field value<br>
     * Can be direct setting the values of field.
     * @param parentClass Target class
     * @param targetClass Current class
     * @param target Target object
     * @param values Variant values
     * @return Casted object
     * @throws Throwable Reflection Util throwable expection
     */
    @SuppressWarnings("unchecked")
    public static <P, T extends P> T invokeField(Class<P> parentClass, Class<?> targetClass, T target, Map<String, String> values) throws Throwable {

        for(Field field: targetClass.getDeclaredFields()) {

            String key = field.getName();

            Object value;

            // Only fields annotated with InjectField that have a non-null entry in the map are
            // set.
            if(!field.isAnnotationPresent(InjectField.class) || (value = values.get(key)) == null) continue;

            // This allows private fields to be written.
            field.setAccessible(true);

            try {
                value = cast(value.toString(), field.getType());
                field.set(target, value);
                values.remove(key);
            }
            catch(Exception e) {
                if(values.size() < 1) return target;

                continue;
            }
            catch(Throwable e) {
                if(values.size() < 1) return target;

                throw e;
            }

            if(values.size() < 1) return target;
        }

        return targetClass.equals(parentClass) ? target : invokeField(parentClass, targetClass.getSuperclass(), target, values);
    }

    /**
     * Inject Field value<br>
     * Performs field value setting and setter method function.
     * @param parentClass Target class
     * @param target Target object
     * @param values Variant values
     * @return Casted object
     * @throws Throwable BDClassUtil throwable expection
     */
    public static <P, T extends P> T injectVariable(Class<P> parentClass, T target, Map<String, String> values) throws Throwable {
        // Fields are filled first, and each consumed key is removed, so a key taken by an
        // annotated field is never passed to its setter as well.
        T next = invokeField(parentClass, target.getClass(), target, values);

        return invokeMethod(parentClass, next.getClass(), next, values);
    }

    /**
     * Invoke Field value<br>
     * Performs field value setting only function.
     * @param parentClass Target class
     * @param targetClass Current class
     * @param target Target class
     * @param fieldName field name
     * @param newValue new value
     * @param forceOverwrite Over write data
     * @return Casted object
     * @throws Throwable BDClassUtil throwable expection
     */
    @SuppressWarnings("unchecked")
    public static <P, T extends P> T invokeField(Class<P> parentClass,
                                                 Class<?> targetClass,
                                                 T target,
                                                 String fieldName,
                                                 Object newValue,
                                                 boolean forceOverwrite) throws Throwable {
        String key = fieldName;

        Field field = null;

        try {
            field = targetClass.getDeclaredField(key);
        }
        catch (SecurityException e) {
            ;
        }
        catch (NoSuchFieldException e) {

            return targetClass.equals(parentClass) ? target : invokeField(parentClass, targetClass.getSuperclass(), target, fieldName, newValue, forceOverwrite);
        }

        if(field.isAnnotationPresent(InjectField.class)) {

            field.setAccessible(true);

            try {
                // Unless forceOverwrite is set, only fields that are currently null are written; a
                // primitive field reads back boxed and never null, so it is written only when
                // forced.
                if(forceOverwrite || field.get(target) == null) {
                    // A String is converted to a non-String field type; any other value is set as
                    // given.
                    if(newValue != null && newValue instanceof String && !field.getType().equals(String.class)) {
                        field.set(target, cast(newValue.toString(), field.getType()));
                    }
                    else {
                        field.set(target, newValue);
                    }
                }
            }
            catch (IllegalArgumentException e) {
                // A value that does not fit the field type is dropped silently and the target is
                // returned unchanged.
                ;
            }
            catch (IllegalAccessException e) {
                ;
            }
        }

        return target;
    }

    /**
     * Get Field value
     * @param target Target object
     * @param targetClass Target class
     * @param fieldName Field name
     * @param clz Class
     * @return Field value
     */
    @SuppressWarnings("unchecked")
    public static <T> T getFieldValue(Object target, Class<?> targetClass, String fieldName, Class<T> clz) {
        try {
            Field field = targetClass.getDeclaredField(fieldName);

            field.setAccessible(true);
            Object obj = field.get(target);

            // For a primitive clz the cast is unchecked, because clz.cast would reject the boxed
            // value that field.get returns.
            if(clz.isPrimitive())
                return (T)obj;
            else
                return obj == null ? null : clz.cast(obj);
        } catch (SecurityException e) {
        } catch (NoSuchFieldException e) {
        } catch (IllegalArgumentException e) {
        } catch (IllegalAccessException e) {
        } catch (ClassCastException e) {
            e.printStackTrace();
        }

        // A failure at this level, including a missing field, retries in the superclass; the
        // search ends with null at a direct subclass of Object.
        return targetClass.getSuperclass().equals(Object.class) ? null : getFieldValue(target, targetClass.getSuperclass(), fieldName, clz);
    }

    /**
     * Load class to workspace<br>
     * @param parent Target class
     * @param className Load class name
     * @param paths Class path
     * @return Targeted class
     * @throws ClassNotFoundException BDClassUtil not found exception
     */
    @SuppressWarnings("unchecked")
    public static <T> Class<? extends T> loadClass(Class<T> parent, String className, String ... paths) throws ClassNotFoundException {
        return (Class<? extends T>) loadClass(parent, className, BDClassUtil.classLoader(paths));
    }

    /**
     * Load class to workspace<br>
     * @param parent Target class
     * @param className Load class name
     * @param loader Class loader
     * @return Targeted class
     * @throws ClassNotFoundException BDClassUtil not found exception
     */
    @SuppressWarnings("unchecked")
    public static <T> Class<? extends T> loadClass(Class<T> parent, String className, ClassLoader loader) throws ClassNotFoundException {
        // The class is not initialized here, so its static initializers run only on first active
        // use. There is no check that it extends parent.
        return (Class<? extends T>) Class.forName(className, false, loader);
    }

    /**
     * Load class to workspace
     * @param className Load class name
     * @param paths Class path
     * @return Targeted class
     * @throws ClassNotFoundException Class not found exception
     */
    public static Class<?> loadClass(String className, String ... paths) throws ClassNotFoundException {
        return loadClass(className, BDClassUtil.classLoader(paths));
    }

    /**
     * Load class to workspace
     * @param className Load class name
     * @param loader Target class loader
     * @return Targeted class
     * @throws ClassNotFoundException
     */
    public static Class<?> loadClass(String className, ClassLoader loader) throws ClassNotFoundException {
        // Unlike the parent-typed overload, this runs the class's static initializers right away.
        return Class.forName(className, true, loader);
    }

    /**
     * Create class loader<br>
     * @param paths Load classpath
     * @return Targeted class loader
     */
    public static ClassLoader classLoader(String ... paths) {
        return classLoader(BDClassUtil.class.getClassLoader(), paths);
    }

    /**
     * Create class loader<br>
     * @param rootClassLoader Parent class loader
     * @param paths Load classpath
     * @return Targeted class loader
     */
    public static ClassLoader classLoader(ClassLoader rootClassLoader, String ... paths) {
        URL[] url = new URL[0];

        for(String path : paths) {
            // Each path adds its URLs to the array built so far, keeping the order of paths.
            url = BDUtil.buildJarUrl(new File(path), url);
        }


        // The loader is not closed here; the caller owns it and can release its jar files with
        // close.
        @SuppressWarnings("resource")
        URLClassLoader urlClassLoader = new URLClassLoader(url, rootClassLoader);

        return urlClassLoader;
    }

    /**
     * Create URL class loader
     * @param rootClassLoader Parent class loader
     * @param paths Load classpath
     * @return Targeted class loader
     * @throws Exception BDClassUtil exception
     */
    @SuppressWarnings("resource")
    public static URLClassLoader createURLClassLoader(ClassLoader rootClassLoader, String ... paths) throws Exception {
        URL[] url = BDUtil.convertToURL(paths);

        URLClassLoader urlClassLoader = new URLClassLoader(url, rootClassLoader);

        return urlClassLoader;
    }

    /**
     * Create Jar class loader
     * @param rootClassLoader Parent class loader
     * @param paths Load classpath
     * @return Targeted class loader
     */
    @SuppressWarnings("resource")
    public static JarClassLoader createJarClassLoader(ClassLoader rootClassLoader, String ... paths) {
        List<File> files = BDUtil.convertToFiles(paths);

        JarClassLoader jarClassLoader = new JarClassLoader(rootClassLoader, files);

        return jarClassLoader;
    }

    /**
     * Concat string words
     * @param delimiter Delimitor
     * @param paths Target list
     * @return Concated string
     */
    public static String concatString(String delimiter, String ... paths) {
        StringBuilder builder = new StringBuilder();

        // An empty paths array gives "", and (",", "a", "b") gives "a,b".
        if(paths.length > 0)
            builder.append(paths[0]);

        for(int pos = 1; pos < paths.length; pos++) {
            builder.append(delimiter);
            builder.append(paths[pos]);
        }

        return builder.toString();
    }

    /**
     * Unlock file locked information
     * @param cl Target class loader
     * @param paths Path list
     * @throws Exception Exception
     */
    public static void close(URLClassLoader cl, String ... paths) throws Exception {
        // The jars opened by the loader's own class path are closed first, then the matching
        // entries in the shared jar connection cache, so that neither still holds the files open.
        closeUcp(cl);
        closeFactory(cl, BDUtil.convertToURL(paths));
    }

    /**
     * Close and unlock file
     * @param cl Target class loader
     * @throws Exception Exception
     */
    @SuppressWarnings("unchecked")
    private static void closeUcp(URLClassLoader cl) throws Exception  {
        // locate the ucp field on URLClassLoader -- type: sun.misc.URLClassPath
        Field ucp = URLClassLoader.class.getDeclaredField("ucp");
        // This relies on private JDK fields, so it throws where the runtime refuses reflective
        // access to them.
        ucp.setAccessible(true);
        Object urlClassPath = ucp.get(cl);
        // locate the loaders field on URLClassPath
        Field loaders = urlClassPath.getClass().getDeclaredField("loaders");
        loaders.setAccessible(true);
        Object loaderCollection = loaders.get(urlClassPath);
        // loop over all loaders and locate and close any opened JAR files
        for (Object jarLoader : ((Collection) loaderCollection).toArray()) {
            try {
                // close the jar field of the loader
                Field jarField = jarLoader.getClass().getDeclaredField("jar");
                jarField.setAccessible(true);
                Object jarFileObject = jarField.get(jarLoader);
                ((JarFile)jarFileObject).close();
            }
            catch (Exception e) {
                // if we got this far, this is probably not a JAR loader we are interested in
            }
        }
    }

    /**
     * Close file
     * @param cl Target class loader
     * @param url Path list
     * @throws Exception Exception
     */
    private static void closeFactory(URLClassLoader cl, URL[] url) throws Exception {
        // The factory field is contained in sun.net.www.protocol.jar.JarURLConnection
       Class<?> classJarURLConnection = null;

       // Loading through cl delegates to the parent loaders, which resolves the JDK's own class.
       classJarURLConnection = cl.loadClass("sun.net.www.protocol.jar.JarURLConnection");

       Field f = classJarURLConnection.getDeclaredField("factory");
       f.setAccessible(true);
       // factory is a static field, so it is read with a null instance; fileCache and urlCache
       // below are read the same way.
       Object obj = f.get(null);

       // Find cache fields within Factory
       Class<?> classJarFileFactory = obj.getClass();

       HashMap fileCache = null;

       try {
          f = classJarFileFactory.getDeclaredField("fileCache");
          f.setAccessible(true);
          obj = f.get(null);
          if (obj instanceof HashMap<?, ?>) {
              fileCache = (HashMap<?, ?>) obj;
          }
       }
       catch (Exception e) {
          ;
       }

       HashMap urlCache = null;

       try {
           f = classJarFileFactory.getDeclaredField("urlCache");
           f.setAccessible(true);
           obj = f.get(null);
           if(obj instanceof HashMap<?, ?>) {
               urlCache = (HashMap<?, ?>) obj;
           }
       }
       catch (Exception e) {
            ;
       }

       if(urlCache != null) {
           // urlCache is keyed by JarFile
           HashMap urlCacheTmp = (HashMap) urlCache.clone();

           Iterator<?> it = urlCacheTmp.keySet().iterator();

           while (it.hasNext()) {
              obj = it.next();

              if (obj instanceof JarFile) {
                 JarFile jarFile = (JarFile) obj;

                 if (remove(url, jarFile.getName())) {
                     try {
                         jarFile.close();
                     } catch (Exception e) {
                        // if we got this far, this is probably not a JAR loader so skip it
                     }
                     // clean up the cache
                     if (fileCache != null) {
                        // Every fileCache entry holding this JarFile is removed by value, whatever
                        // the key type, before the urlCache entry itself is dropped.
                        while (fileCache.values().remove(jarFile)) {
                        }
                     }

                     urlCache.remove(jarFile);
                 }
              }
           }
       } else if (fileCache != null) {
           // fileCache holds JarFile values
           HashMap fileCacheTmp= (HashMap) fileCache.clone();

           Iterator<?> it = fileCacheTmp.keySet().iterator();

           while (it.hasNext()) {
              Object key = it.next();
              // Values are read from the live fileCache because its entries are removed during the
              // loop.
              obj = fileCache.get(key);

              if (obj instanceof JarFile) {
                 JarFile jarFile = (JarFile) obj;

                 // Only cached jars whose path matches one of the given URLs are closed and
                 // evicted; all others stay open in the cache.
                 if (remove(url, jarFile.getName())) {
                     try {
                        jarFile.close();
                     } catch (Exception e) {
                         // if we got this far, this is probably not a JAR loader so skip it
                     }

                     fileCache.remove(key);
                 }
              }
           }
       }
    }

    /**
     * Remove path
     * @param list Variant paths
     * @param target Target path
     * @return true(contain target), false(no contain)
     */
    private static boolean remove(URL[] list, String target) {
        URL u = null;

        try {
            // The cached jar's name is converted the same way as the given paths, so both sides of
            // the comparison have the same form.
            u = BDUtil.convertPath2JarUrl(new File(target));
        }
        catch (MalformedURLException e) {
            return false;
        }

        for(URL url : list) {
            // Paths match on the URL file part only, so the protocol and host are ignored.
            if(url.getFile().equals(u.getFile())) return true;
        }

        return false;
    }
}
