/*
 * Runs a product from Ant. The subclass supplies the product, which is created lazily and then
 * reused, and execute sends its messages to the Ant log through an error handler. Errors thrown as
 * ProductError land in the same handler as those reported during the run, so the build fails in
 * one place with the first error text. addPropertySets turns Ant property sets into
 * PropertyDefinition entries.
 */
package com.bravetor.soar.support;

import SOAR2R.lang.annotation.Nullable;

import com.bravetor.soar.Options;
import com.bravetor.soar.util.PropertyDefinition;
import com.fenreren.product.Product;
import com.fenreren.product.error.ErrorHandler;
import com.fenreren.product.error.ProductError;

import java.util.List;
import java.util.Properties;
import java.util.TreeSet;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.PropertySet;

/**
 * Ant task running a product: the attributes set its options, errors and log lines go to the Ant
 * log, and the build fails when an error was reported.
 */
public abstract class AbstractSoarTask extends Task {

    @Nullable private Product product;

    protected abstract Product createProduct();

    /** @return the product, created on first use */
    protected Product getProduct() {
        Product result = product;
        if (result == null) {
            // Created on the first call and cached in the field, so getOptions and execute share
            // one product.
            result = product = createProduct();
        }
        return result;
    }

    public Options getOptions() {
        return (Options) getProduct().getOptions();
    }

    /**
     * Runs the product; fails with the text of the first error when errors were reported (warnings
     * do not fail).
     */
    @Override
    public void execute() {
        ErrorHandler errors = new ErrorHandler() {
            @Override
            protected void print(int level, String text) {
                // The handler levels are Ant's message levels.
                AbstractSoarTask.this.log(text, level);
            }
        };
        try {
            getProduct().execute(errors);
        } catch (ProductError e) {
            // Routing the thrown error through the handler lets the single hasErrors check below
            // fail the build for both thrown and reported errors.
            errors.report(e);
        }
        if (errors.hasErrors()) {
            throw new BuildException(errors.getFirstError());
        }
    }

    /**
     * Adds the properties of each set, in set order and sorted by name within a set.
     */
    protected void addPropertySets(List<PropertyDefinition> into, List<PropertySet> sets) {
        for (PropertySet set : sets) {
            Properties p = set.getProperties();
            // stringPropertyNames also includes default properties. The TreeSet sorts the names so
            // the order is stable, and a name found in two sets is added once per set.
            for (String name : new TreeSet<>(p.stringPropertyNames())) {
                into.add(new PropertyDefinition(name, p.getProperty(name)));
            }
        }
    }
}
