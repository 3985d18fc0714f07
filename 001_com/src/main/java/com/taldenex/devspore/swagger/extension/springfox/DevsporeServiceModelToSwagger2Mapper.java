/*
 * Extends Springfox's Swagger 2 service mapper. After each operation is mapped, it uses the
 * x-return-generic-class extension to repoint the success response schema at the generic class's
 * definition. The extension is then dropped from the output.
 */
package com.taldenex.devspore.swagger.extension.springfox;

import io.swagger.models.Model;
import io.swagger.models.Operation;
import io.swagger.models.RefModel;
import io.swagger.models.properties.Property;
import io.swagger.models.properties.RefProperty;

import springfox.documentation.service.ModelNamesRegistry;
import springfox.documentation.swagger2.mappers.ServiceModelToSwagger2MapperImpl;

public class DevsporeServiceModelToSwagger2Mapper extends ServiceModelToSwagger2MapperImpl {

    /**
     * Only the response under this status code is rewritten; other codes keep their resolved
     * schema.
     */
    private static final String HTTP_SUCCESS_CODE = "200";

    @Override
    protected Operation mapOperation(springfox.documentation.service.Operation from, ModelNamesRegistry modelNames) {
        Operation operation = super.mapOperation(from, modelNames);
        // A null operation from the base mapper is returned unchanged.
        if (operation == null) {
            return null;
        }
        return processGenericReturnType(operation);
    }

    // points the success response reference at the generic class instead of the resolved one
    public Operation processGenericReturnType(Operation operation) {
        // Operations without a generic return type keep their responses unchanged.
        if (!operation.getVendorExtensions().containsKey("x-return-generic-class")) {
            return operation;
        }
        String genericReturnType = (String)operation.getVendorExtensions().get("x-return-generic-class");
        // The extension is removed once read, so it is not published with the operation.
        operation.getVendorExtensions().remove("x-return-generic-class");
        operation.getResponses().forEach((code, response) -> {
            if (!code.equals(HTTP_SUCCESS_CODE)) {
                return;
            }
            Model model = response.getResponseSchema();
            // Both the response schema model and the schema property are updated, since either may
            // carry the reference. The simple generic class name, such as Result for Result<User>,
            // becomes the referenced definition.
            if (model instanceof RefModel) {
                ((RefModel) model).asDefault(genericReturnType);
            }
            Property property = response.getSchema();
            if (property instanceof RefProperty) {
                ((RefProperty) property).asDefault(genericReturnType);
            }
        });
        return operation;
    }
}
