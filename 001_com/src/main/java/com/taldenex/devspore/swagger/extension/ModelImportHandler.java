package com.taldenex.devspore.swagger.extension;

/**
 * Gives the import of a project model class in generated code.
 */
public interface ModelImportHandler {

    /**
     * @param clazz a model class of the project
     * @return its import, in the form {@code a.b.C;}
     */
    String getModelClassImport(Class<?> clazz);
}
