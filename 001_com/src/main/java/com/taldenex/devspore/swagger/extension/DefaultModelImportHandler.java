package com.taldenex.devspore.swagger.extension;

import org.springframework.util.StringUtils;

/**
 * Imports a model class from the package in which the generated code keeps its models, as
 * {@link SwaggerProperties#getModelPackage()} sets it; with no package set, from the class's own
 * package.
 */
public class DefaultModelImportHandler implements ModelImportHandler {

    private final SwaggerProperties swaggerProperties;

    public DefaultModelImportHandler(SwaggerProperties swaggerProperties) {
        this.swaggerProperties = swaggerProperties;
    }

    @Override
    public String getModelClassImport(Class<?> clazz) {
        String modelPackage = swaggerProperties.getModelPackage();
        if (!StringUtils.hasText(modelPackage)) {
            return clazz.getName() + ";";
        }
        return modelPackage + "." + clazz.getSimpleName() + ";";
    }
}
