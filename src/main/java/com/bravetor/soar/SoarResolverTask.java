/*
 * Exposes the resolver as an Ant task. Ant calls the setters for the task's attributes, and each
 * setter writes straight into the ResolverOptions returned by getOptions. Nested classpath and
 * property-set elements are collected into fields. execute copies those collected elements into
 * the options, forwards one project property to the JVM system properties, and then leaves the run
 * to the base class. The product the base class runs is the ResolverProduct made by createProduct.
 */
package com.bravetor.soar;

import SOAR2R.lang.annotation.Nullable;

import com.fenreren.product.Product;
import com.bravetor.soar.support.AbstractSoarTask;

import java.util.ArrayList;
import java.util.List;

import org.apache.tools.ant.types.Path;
import org.apache.tools.ant.types.PropertySet;

/**
 * Ant task running the SOAR resolver.
 */
public class SoarResolverTask extends AbstractSoarTask {

    @Nullable private Path classpath;
    private final List<PropertySet> propertySets = new ArrayList<>();

    @Override
    protected Product createProduct() {
        return new ResolverProduct();
    }

    @Override
    public ResolverOptions getOptions() {
        // The cast holds only while the base class's options object is a ResolverOptions. Any
        // other type throws ClassCastException here and in every setter below.
        return (ResolverOptions) super.getOptions();
    }
    @Override
    public void execute() {
        ResolverOptions options = getOptions();

        // Forwards the project property to the system properties
        String propName = "licenses.working.dir";
        // An undefined project property returns null, and the JVM property is then left as it was.
        // Once set, the value stays in the system properties for the rest of the JVM, beyond this
        // task.
        String value = getProject().getProperty(propName);
        if (value != null) {
            System.setProperty(propName, value);
        }
        
        if (classpath != null) {
            // The Path's string form is passed only when a nested classpath was given. Otherwise
            // the options keep whatever classpath they already had.
            options.setClasspath(classpath.toString());
        }

        addPropertySets(options.systemProperties, propertySets);
        // Runs last, so the base sees the options with the classpath and the property sets already
        // applied.
        super.execute();
    }

    public Path createClasspath() {
        // Ant calls this for a nested classpath element and fills the returned Path afterwards,
        // which is why execute reads it only later. A second nested element replaces the first.
        classpath = new Path(getProject());
        return classpath;
    }

    /**
     * Adds a set of properties passed to the resolver.
     * 
     * @param propertySet
     *            the set of properties to add
     */
    public void addPropertySet(PropertySet propertySet) {
        propertySets.add(propertySet);
    }

    public void setMainClass(String mainClass) {
        getOptions().setMainClass(mainClass);
    }

    public void setKernelFilename(String filename) {
        getOptions().setKernelFilename(filename);
    }

    public void setEndianness(String endianness) {
        getOptions().setEndianness(endianness);
    }

    public void setExecuteAssertions(boolean value) {
        getOptions().setExecuteAssertions(value);
    }

    public void setOutputDir(String outputDir) {
        getOptions().setOutputDir(outputDir);
    }

    public void setOutputName(String outputName) {
        getOptions().setOutputName(outputName);
    }

    public void setExternalResourcesDir(String externalResourcesDir) {
        getOptions().setExternalResourcesDir(externalResourcesDir);
    }

    public void setRootTypes(String types) {
        getOptions().setRootTypes(types);
    }

    public void setRootResources(String resources) {
        getOptions().setRootResources(resources);
    }

    public void setRootImmutables(String immutables) {
        getOptions().setRootImmutables(immutables);
    }

    public void setNIFiles(String nifiles) {
        getOptions().setNIFiles(nifiles);
    }

    public void setFloatingRepresentation(String floatingRepresentation) {
        getOptions().setFloatingRepresentation(floatingRepresentation);
    }

    public void setDisableStringCompaction(boolean disableStringCompaction) {
        // Inverted: disableStringCompaction=true turns string compaction off in the options.
        getOptions().setStringCompaction(!disableStringCompaction);
    }

    public void setSymbolPrefix(String symbolsPrefix) {
        getOptions().setSymbolPrefix(symbolsPrefix);
    }

    public void setis13Compliance(boolean is13Compliance) {
        getOptions().setIs13Compliance(is13Compliance);
    }

    public void setGenerateAllClassnames(boolean generateAllClassnames) {
        getOptions().setGenerateAllClassnames(generateAllClassnames);
    }

    public void setGenerateDebugLines(boolean generateDebugLines) {
        getOptions().setGenerateDebugLines(generateDebugLines);
    }

}
