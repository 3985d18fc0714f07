package com.taldenex.devspore.swagger.extension;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings bound from {@code devspore.swagger-extension}.
 */
public class SwaggerProperties {

    /**
     * Maven coordinates (group:artifact:version) that generated code should depend on, given in
     * the document's x-pom-gav.
     */
    private List<String> additionalPomGav = new ArrayList<>();

    /**
     * The package in which generated code keeps its models.
     */
    private String modelPackage;

    public List<String> getAdditionalPomGav() {
        return additionalPomGav;
    }

    public void setAdditionalPomGav(List<String> additionalPomGav) {
        this.additionalPomGav = additionalPomGav == null ? new ArrayList<>() : additionalPomGav;
    }

    public String getModelPackage() {
        return modelPackage;
    }

    public void setModelPackage(String modelPackage) {
        this.modelPackage = modelPackage;
    }
}
