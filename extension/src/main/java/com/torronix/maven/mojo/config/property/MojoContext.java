package com.torronix.maven.mojo.config.property;

import com.torronix.maven.extension.internal.dep.com.google.common.reflect.TypeToken;
import com.torronix.maven.caching.disabled.Normalizer;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.apache.maven.execution.MavenSession;
import org.apache.maven.plugin.MojoExecution;
import org.apache.maven.project.MavenProject;

/**
 * Provides information about a mojo execution.
 */
public interface MojoContext<T> {

    /**
     * The object described by this context.
     */
    T getSource();

    /**
     * Metadata of the current mojo execution.
     */
    MojoExecution getMojoExecution();

    /**
     * The Maven project of the current mojo execution
     */
    MavenProject getProject();

    /**
     * The Maven session of the current mojo execution
     */
    MavenSession getSession();

    /**
     * Declares a skip property: it is ignored as an input, and when true the execution is skipped.
     */
    void addNullProperty(String propertyName);

    /**
     * Allows to declare the properties that should be used as inputs for the mojo.
     *
     * @return the input builder
     */
    InputBuilder inputs();

    /**
     * Allows to declare the properties that should be used as outputs for the mojo.
     *
     * @return the output builder
     */
    OutputBuilder outputs();

    /**
     * Allows to declare the local state of the mojo.
     *
     * @return the local state builder
     */
    LocalStateBuilder localState();

    /**
     * Resolves objects to files.
     */
    FileResolver fileResolver();

    /**
     * Nested configuration of property declaration and read. The passed action
     * is only invoked if the property is accessible on the current context.
     *
     * Example:
     *      Class Author {
     *          Address address
     *          String name
     *      }
     *      Class Address {
     *          String street
     *      }
     *      MojoContext<Author> root
     *      // root.getSource() is an an Author
     *
     *      root.forProperty('name', nested -> {
     *      // nested.getSource() is a String.
     *      })
     *      root.forProperty('address', nested -> {
     *      // nested.getSource() is an Address.
     *          nested.forProperty('street', child -> {
     *              // child.getSource() is a String.
     *          })
     *      })
     *
     * @param propertyName the name of the property
     * @param action       the further configuration of the associated property
     */
    void forProperty(String propertyName, Consumer<? super MojoContext<?>> action);

    /**
     * Nested configuration of property declaration and read. The passed action
     * is only invoked if the property with the specific name and type is accessible
     * on the current context.
     *
     * @param propertyName the name of the property
     * @param type         the type of the property
     * @param action       the nested configuration of the property
     */
    <S> void forTypedProperty(String propertyName, Class<S> type, Consumer<? super MojoContext<S>> action);

    /**
     * Nested configuration of property declaration and read. The passed action
     * is only invoked if the property with the specific name and type is accessible
     * on the current context.
     *
     * @param propertyName the name of the property
     * @param type         the type of the property
     * @param action       the nested configuration of the property
     */
    <S> void forTokenProperty(String propertyName, TypeToken<S> type, Consumer<? super MojoContext<S>> action);

    /**
     * Nested configuration of property declaration and read. The passed action
     * is invoked with the provided value.
     *
     * @param name   the name of the property
     * @param value  the value of the property
     * @param action the further configuration of the associated property
     */
    <S> void withValue(String name, S value, Consumer<? super MojoContext<S>> action);

    /**
     * Traverses the values of the property if the property is an iterable
     * or an array, and invokes the passed action with a context where the
     * source converted to the given component type.
     * Providing the component type allows access to the properties of those
     * component types inside the action block.
     *
     * @param propertyName  the name of the property
     * @param componentType the expected type of the traversed elements
     * @param action        the nested configuration of the values for the property
     */
    <S> void forEachProperty(String propertyName, Class<S> componentType, Consumer<? super MojoContext<S>> action);

    /**
     * Iterates over the elements of the given data structure.
     * For each element it invokes the action with a {@link MojoContext} where
     * the index of the element is used as the property name, allowing to declare
     * properties for a specific index, or to extract the properties of a component
     * type inside the iterable.
     *
     * @param propertyName the name of the property whose value corresponds the passed iterable
     * @param items        the iterable representing the items
     * @param action       the nested configuration of each item of the iterable
     */
    <S> void forIterableProperty(String propertyName, Iterable<S> items, Consumer<? super MojoContext<S>> action);

    /**
     * Iterates over the elements of the given array.
     * For each element it invokes the action with a {@link MojoContext} where
     * the index of the element is used as the property name, allowing to declare
     * properties for a specific index, or to extract the properties of a component
     * type inside the array.
     *
     * @param propertyName the name of the property whose value corresponds the passed array
     * @param items        the array representing the items
     * @param action       the nested configuration of each item of the array
     */
    <S> void forArrayProperty(String propertyName, S[] items, Consumer<? super MojoContext<S>> action);

    /**
     * Collects input declarations for one context. Methods return the builder for chaining, except
     * fileSet, which opens a FileSetBuilder that withNormalizer closes again.
     */
    interface InputBuilder {

        /**
         * Declares the value of the property with the given name as an input.
         *
         * @param name the name of the property
         */
        InputBuilder property(String name);

        /**
         * Declares the value of the property with the given name and type as an input, and hands
         * a present value to the action.
         */
        <T> InputBuilder property(String name, Class<T> type, Consumer<T> action);

        /**
         * Declares the value of the given name to be used as an input.
         *
         * @param name  the name of the input
         * @param value the value of the input
         */
        InputBuilder property(String name, Object value);

        /**
         * Declares the entry for the given name as fileSet, to be used
         * as an input.
         *
         * @param name the name of the input file set
         * @return a constrainer for the declared file set
         */
        FileSetBuilder fileSet(String name);

        /**
         * Declares the value of the given name as fileSet, to be used
         * as an input providing the value directly.
         *
         * @param name  the name of the input file set
         * @param value the value of the input
         * @return a constrainer for the declared file set
         */
        FileSetBuilder fileSet(String name, Object value);

        /**
         * Marks a property as ignored.
         *
         * @param name the name of the property to ignore
         * @return the current builder
         */
        InputBuilder ignore(String name);

    }

    /**
     * Refines one declared input file set. Pattern lists and pattern properties may both be set.
     * withNormalizer returns the parent InputBuilder, so it is the call that ends the chain.
     */
    interface FileSetBuilder {

        /**
         * Marks that a property should be used as the specifying the file patterns to be included.
         */
        FileSetBuilder includesFromProperty(String includePropertyName);

        /**
         * Specifies the file patterns to be included.
         *
         * @param includes the list of file patterns
         */
        FileSetBuilder includes(List<String> includes);

        /**
         * Marks that a property should be used as the specifying the file patterns to be excluded.
         */
        FileSetBuilder excludesFromProperty(String excludePropertyName);

        /**
         * Specifies the file patterns to be excluded.
         *
         * @param excludes the list of file patterns
         */
        FileSetBuilder excludes(List<String> excludes);

        /**
         * Specifies the {@link Normalizer} used to normalize the inputs.
         *
         * @param normalization the normalization strategy
         * @return the builder representing the parent properties
         */
        InputBuilder withNormalizer(Normalizer normalization);

    }

    /**
     * Collects output declarations and the cacheability decision of a context. Files and
     * directories take either a name alone or a name with a resolvable path.
     */
    interface OutputBuilder {

        /**
         * Creates a file reference corresponding to the given file name.
         *
         * @param name the name of the file
         */
        OutputBuilder file(String name);

        /**
         * Creates a file reference corresponding to the given name and path.
         *
         * @param name the name of the output property
         * @param path the resolvable path of the file
         */
        OutputBuilder file(String name, Object path);

        /**
         * Creates a directory reference corresponding to the given name.
         *
         * @param name the name of the directory
         */
        OutputBuilder directory(String name);

        /**
         * Creates a directory reference corresponding to the given name and path.
         *
         * @param name the name of the output property
         * @param path the resolvable path of the directory
         */
        OutputBuilder directory(String name, Object path);

        /**
         * Performs the associated action when the outputs were loaded from the cache.
         */
        OutputBuilder onLoad(Runnable action);

        /**
         * Declares that the task is not cacheable because the given
         * property was set to the given value.
         *
         * @param property the name of the property
         * @param value    the value of the property
         */
        default OutputBuilder value(String property, String value) {
            // Builds the reason from both parts. For example, property skipTests with value true
            // gives: 'skipTests' was set to 'true'.
            return notCacheable(String.format("'%s' was set to '%s'.", property, value));
        }

        /**
         * Declares that task is not cacheable for the given reason.
         */
        OutputBuilder notCacheable(String reason);

        /**
         * Refines why the goal is not supported, as long as no extractor has supported it.
         */
        OutputBuilder notSupported(String message);

        /**
         * Declares that the goal is supported, and so cacheable unless marked otherwise.
         */
        OutputBuilder clearIfNotSupported();

        /**
         * Declares that the task is not cacheable for the given reason if the condition holds
         * after the execution.
         *
         * @param reason    the reason
         * @param condition the condition
         * @return The current builder
         */
        OutputBuilder notCacheableIf(String reason, Supplier<Boolean> condition);

    }

    /**
     * Declares local state file sets by name alone or by name and path. Unlike input file sets,
     * there are no patterns or normalization.
     */
    interface LocalStateBuilder {

        /**
         * Creates a file reference corresponding to the given name.
         *
         * @param name the name of the property
         * @return the localState builder
         */
        LocalStateBuilder files(String name);

        /**
         * Creates a file reference corresponding to the given name and path.
         *
         * @param name the name of the property
         * @param path the path of the property
         * @return the localState builder
         */
        LocalStateBuilder files(String name, Object path);
    }

}
